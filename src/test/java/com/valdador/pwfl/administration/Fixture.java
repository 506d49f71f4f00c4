/*
 * Creates and persists the administration rows that tests need: groups, users in groups and
 * positions, positions in units with roles, units with a parent, and roles of a package. Each
 * builder fills a new entity and passes it to save. save stores it in its own Hibernate
 * transaction and returns the same instance. A row made by one call can therefore go straight into
 * the next, such as a role into position or a group into user.
 */
package com.valdador.pwfl.administration;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;

/**
 * Rows the tests insert: users in groups and positions, positions in units with roles.
 */
public final class Fixture {

    private Fixture() {
    }

    /**
     * Returns the argument itself. After the transaction has saved it, it carries its generated
     * identifier, which callers read for request parameters and later lookups.
     */
    public static <T> T save(T entity) {
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(entity);
        });
        return entity;
    }

    public static UserGroup group(String name) {
        return save(new UserGroup(name));
    }

    public static User user(String name, String firstName, String lastName, Object... groupsAndPositions) {
        User user = new User();
        user.setUserName(name);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        // Each extra argument that is a UserGroup becomes a group membership. Any other argument
        // is cast to Position, so passing a different type fails with a ClassCastException.
        for (Object held : groupsAndPositions) {
            if (held instanceof UserGroup) {
                user.getGroups().add((UserGroup) held);
            } else {
                user.getPositions().add((Position) held);
            }
        }
        return save(user);
    }

    public static Position position(String name, OrganizationalUnit unit, Role... roles) {
        Position position = new Position();
        position.setName(name);
        // The symbol is the name in upper case, so "ab" gives "AB"; unit derives its symbol the
        // same way.
        position.setSymbol(name.toUpperCase());
        position.setOrganizationalUnit(unit);
        position.getRoles().addAll(Arrays.asList(roles));
        return save(position);
    }

    public static OrganizationalUnit unit(String name, OrganizationalUnit parent) {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setName(name);
        unit.setSymbol(name.toUpperCase());
        unit.setParent(parent);
        return save(unit);
    }

    public static Role role(String roleId, String packageId) {
        Role role = new Role();
        role.setRoleId(roleId);
        // The display name repeats the role id.
        role.setRoleName(roleId);
        role.setPackageId(packageId);
        return save(role);
    }
}
