/*
 * Checked exception carrying the existing group's name as its message.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupAlreadyExistException extends Exception {

    public GroupAlreadyExistException(String groupName) {
        super(groupName);
    }
}
