package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity to accept with an action, and its variables.
 */
@Getter
@Setter
public class AcceptActivityDto extends ActivityContextDto {

    private String actionName;
}
