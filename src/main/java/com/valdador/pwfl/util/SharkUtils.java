package com.valdador.pwfl.util;

import org.enhydra.shark.Shark;

/**
 * Short ways to the workflow engine's administration.
 */
public final class SharkUtils {

    private SharkUtils() {
    }

    public static Shark.ExecutionAdministration getExecutionAdministration() {
        return Shark.getInstance().getAdminInterface().getExecutionAdministration();
    }
}
