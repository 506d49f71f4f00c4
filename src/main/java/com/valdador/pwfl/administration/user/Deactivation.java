package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Deactivating a user: his open activities of each listed definition go to the users or groups
 * listed there; his substitutions, notifications, reports, views and other activities go to the
 * users named for them; extraTransfers holds the users chosen for the hooks' offers (by their id).
 */
@Getter
@Setter
@RequiredArgsConstructor(staticName = "create")
public class Deactivation {

    private final String userName;

    private final List<DeactivationProcess> processes;

    private User substitutionUser;

    private User notificationUser;

    private User reportUser;

    private User viewUser;

    private User otherAcitivitiesUser;

    private Map<String, User> extraTransfers;

    /** Whether the user is admin or one of the users of the system parameter emptyTaskUserName. */
    public static boolean isEmptyTaskUserNameOrAdmin(String userName) {
        return "admin".equals(userName) || Arrays.asList(SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME).split(";")).contains(userName);
    }
}
