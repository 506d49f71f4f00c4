package com.valdador.pwfl.workflow.activity.sequential;

/**
 * How an accepted activity leads on to the next one.
 */
public enum SequentialMode {
    DEFAULT
}
