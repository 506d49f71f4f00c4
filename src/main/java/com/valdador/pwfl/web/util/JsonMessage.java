package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A plain JSON answer: whether the operation succeeded, with an optional message and data.
 */
@Getter
public class JsonMessage {

    private boolean success;

    private String message;

    @Setter
    private Object data;

    public JsonMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public JsonMessage() {
        this(true, null);
    }
}
