package com.valdador.pwfl.util.exception;

/**
 * A deactivated user's other open activities could not go to anyone.
 */
public class CouldNotTransferOtherActivitiesException extends Exception {
}
