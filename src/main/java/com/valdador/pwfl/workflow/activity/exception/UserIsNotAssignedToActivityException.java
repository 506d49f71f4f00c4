package com.valdador.pwfl.workflow.activity.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The user is not assigned to the activity.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class UserIsNotAssignedToActivityException extends RuntimeException {
}
