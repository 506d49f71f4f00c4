package com.valdador.pwfl.web.dto.userdeactivation;

import lombok.Getter;
import lombok.Setter;

/**
 * The user (value: his name) chosen for the extra transfer of that id.
 */
@Getter
@Setter
public class ExtraTransferDto {

    private String id;

    private String value;
}
