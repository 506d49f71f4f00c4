/*
 * Finds the organizational units a user reaches: first the units of the positions he holds, then
 * every unit below them in the parent tree.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.hibernate.HibernateFinder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class OrganizationalUnitFinder extends HibernateFinder<OrganizationalUnit> {

    public OrganizationalUnitFinder() {
        super(OrganizationalUnit.class);
    }

    /**
     * The units in which the user holds a position.
     */
    public List<OrganizationalUnit> findByUserName(String userName) {
        return session().createQuery("select distinct p.organizationalUnit from User u join u.positions p"
                + " where u.userName = :user", OrganizationalUnit.class).setParameter("user", userName).list();
    }

    /**
     * The user's units with all the units below them.
     */
    public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName) {
        // Walks the tree one level per query. With the user in A, where B and C have parent A and
        // D has parent B, the levels are [B,C], then [D], then [], giving [A,B,C,D]. A user with
        // no units gets an empty list and no query is run.
        List<OrganizationalUnit> units = new ArrayList<>(findByUserName(userName));
        List<OrganizationalUnit> level = units;
        while (!level.isEmpty()) {
            level = session().createQuery("from OrganizationalUnit where parent in (:units)", OrganizationalUnit.class)
                    .setParameterList("units", level).list();
            // Dropping units already collected keeps a unit from being visited twice, so the loop
            // also ends if parents form a cycle.
            level.removeAll(units);
            units.addAll(level);
        }
        return units;
    }
}
