package com.valdador.pwfl.workflow.activity.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The activity is suspended.
 */
@ResponseStatus(HttpStatus.CONFLICT)
public class ActivityIsSuspendedException extends RuntimeException {
}
