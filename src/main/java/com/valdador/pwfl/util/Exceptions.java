package com.valdador.pwfl.util;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Helpers for calls whose checked exceptions the caller does not want to handle.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Returns the action's result, or the fallback's when the action throws.
     */
    public static <T> T safe(Callable<T> action, Supplier<T> fallback) {
        try {
            return action.call();
        } catch (Exception e) {
            return fallback.get();
        }
    }
}
