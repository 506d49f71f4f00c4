package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An activity definition of a deactivation: the users or groups its open activities go to.
 */
@Getter
@RequiredArgsConstructor
public class DeactivationActivity {

    private final String name;

    private final String activityDefId;

    private final boolean assigned;

    private final List<User> users = new ArrayList<>();

    private final List<UserGroup> groups = new ArrayList<>();

    public void addUser(User user) {
        users.add(user);
    }

    public void addGroup(UserGroup group) {
        groups.add(group);
    }
}
