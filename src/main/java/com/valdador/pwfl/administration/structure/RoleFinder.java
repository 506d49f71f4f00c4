/*
 * Looks up the stored Role for an XPDL activity by reading the activity's performer from
 * XpdlPackageManager and matching it with roleId and packageId.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.search.hibernate.HibernateFinder;

import org.enhydra.shark.xpdl.elements.Activity;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Finds roles.
 */
@Repository
public class RoleFinder extends HibernateFinder<Role> {

    public RoleFinder() {
        super(Role.class);
    }

    /** The role of the package or of the process that performs the activity (its XPDL performer), or null. */
    public Role findByActivity(String packageId, String processDefId, String activityDefId) {
        // The activity is looked up only by process and activity definition ids; packageId is used
        // only in the role query.
        Activity activity = XpdlPackageManager.getInstance().getActivity(processDefId, activityDefId);
        if (activity == null) {
            return null;
        }
        // A package role (null processDefId) and a process role may both match; setMaxResults(1)
        // keeps one row so uniqueResult does not throw.
        return (Role) session().createCriteria(Role.class).add(Restrictions.eq("roleId", activity.getPerformer())).add(Restrictions.eq("packageId", packageId))
                .add(Restrictions.or(Restrictions.isNull("processDefId"), Restrictions.eq("processDefId", processDefId))).setMaxResults(1).uniqueResult();
    }
}
