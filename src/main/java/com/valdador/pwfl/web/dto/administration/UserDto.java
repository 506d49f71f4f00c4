package com.valdador.pwfl.web.dto.administration;

import lombok.Data;

/**
 * A user's details for display.
 */
@Data
public class UserDto {

    private String userName;

    private String firstName;

    private String lastName;

    private String email;

    private String number;
}
