/*
 * Checked exception carrying the missing group's name as its message.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupNotFoundException extends Exception {

    public GroupNotFoundException(String groupName) {
        super(groupName);
    }
}
