package com.valdador.pwfl.web.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A plain JSON answer: whether the operation succeeded, with an optional message.
 */
@Getter
@AllArgsConstructor
public class JsonMessage {

    private boolean success;

    private String message;

    public JsonMessage() {
        this(true, null);
    }
}
