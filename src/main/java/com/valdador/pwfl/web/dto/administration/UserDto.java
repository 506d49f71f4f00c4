/*
 * Looks up a user by name through the user service and copies the names into a display object.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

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

    /** The user of that name, or null. */
    public static UserDto get(String userName) {
        User user = ServiceFactory.getUserService().getUser(userName);
        if (user == null) {
            return null;
        }
        UserDto dto = new UserDto();
        // Only the user name, first name and last name are filled; email and number stay null.
        dto.setUserName(user.getUserName());
        dto.setFirstName(user.getFirstName());
        dto.setLastName(user.getLastName());
        return dto;
    }
}
