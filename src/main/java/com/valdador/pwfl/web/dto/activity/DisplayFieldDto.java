package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;

/**
 * A variable's value with the text to show for it (a user's real name for a user name).
 */
@Getter
public class DisplayFieldDto extends FieldDto {

    private String displayValue;

    public DisplayFieldDto(String value, String displayValue) {
        super(value);
        this.displayValue = displayValue;
    }
}
