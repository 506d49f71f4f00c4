package com.valdador.pwfl.web.security.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The user lacks the administration rights the operation needs.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class NotFullRightsException extends RuntimeException {
}
