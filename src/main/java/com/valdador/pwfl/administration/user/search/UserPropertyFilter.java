package com.valdador.pwfl.administration.user.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user properties the users map filters by, as paths under the joins that
 * UserFinder.findByFilters makes.
 */
@Getter
@AllArgsConstructor
public enum UserPropertyFilter {
    USERNAME("userName"),
    FIRSTNAME("firstName"),
    LASTNAME("lastName"),
    GROUP_NAME("groups.name"),
    POSITION_NAME("positions.name"),
    POSITION_SYMBOL("positions.symbol"),
    ORGANIZATIONALUNIT_NAME("organizationalUnit.name"),
    ORGANIZATIONALUNIT_SYMBOL("organizationalUnit.symbol"),
    ROLEID("roles.roleId");

    private final String property;
}
