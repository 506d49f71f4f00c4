package com.valdador.pwfl.web.support.ajax;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON answer of a REST call: whether it succeeded, and a message to show.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RestResult {

    private boolean success;
    private String message;

    public RestResult(boolean success) {
        this.success = success;
    }
}
