package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The value of a variable in an extended activity context.
 */
@Getter
@AllArgsConstructor
public class FieldDto {

    private Object value;
}
