package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user's name and real name, as the web shows them.
 */
@Getter
@AllArgsConstructor
public class UserDto {

    private String userName;
    private String firstName;
    private String lastName;

    /** The user of that name, or null. */
    public static UserDto get(String userName) {
        User user = ServiceFactory.getUserService().getUser(userName);
        return user == null ? null : new UserDto(user.getUserName(), user.getFirstName(), user.getLastName());
    }
}
