package com.valdador.pwfl.datasource.rest;

import lombok.Getter;
import lombok.Setter;

/**
 * One sort of a REST list, as JSON: {"property": "name", "direction": "DESC"}.
 */
@Getter
@Setter
public class SortDto {

    private String property;

    private String direction;
}
