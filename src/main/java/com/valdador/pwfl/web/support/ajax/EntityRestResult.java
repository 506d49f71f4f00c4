package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.Setter;

/**
 * A RestResult that carries the entity the call made or changed.
 */
@Getter
@Setter
public class EntityRestResult<T> extends RestResult {

    private T entity;

    public EntityRestResult(boolean success) {
        super(success);
    }
}
