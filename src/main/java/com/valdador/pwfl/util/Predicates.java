/*
 * Wraps Predicate.negate in a static call, so a negated predicate reads as one method call.
 */
package com.valdador.pwfl.util;

import java.util.function.Predicate;

/**
 * Helpers for predicates.
 */
public final class Predicates {

    private Predicates() {
    }

    public static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }
}
