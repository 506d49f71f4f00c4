/*
 * How a group filter joins its filters: every one, or any one.
 */
package com.valdador.pwfl.search;

public enum LogicOperator {
    AND, OR
}
