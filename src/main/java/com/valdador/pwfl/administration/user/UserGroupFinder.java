/*
 * Spring repository that points the generic Hibernate finder at the UserGroup entity.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.search.hibernate.HibernateFinder;

import org.springframework.stereotype.Repository;

@Repository
public class UserGroupFinder extends HibernateFinder<UserGroup> {

    public UserGroupFinder() {
        super(UserGroup.class);
    }
}
