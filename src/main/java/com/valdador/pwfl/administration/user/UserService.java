package com.valdador.pwfl.administration.user;

import com.google.common.hash.Hashing;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.nio.charset.StandardCharsets;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserService {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The user of that id with the named associations loaded, or null.
     */
    public User getUser(Long objectId, String... fetch) {
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.idEq(objectId)), fetch);
    }

    /**
     * The user of that name with the named associations loaded, or null.
     */
    public User getUser(String userName, String... fetch) {
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.eq("userName", userName)), fetch);
    }

    private User fetched(Criteria criteria, String... fetch) {
        for (String path : fetch) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        return (User) criteria.uniqueResult();
    }

    public UserGroup getGroup(Long id) {
        return sessionFactory.getCurrentSession().get(UserGroup.class, id);
    }

    private UserGroup findGroup(String name) {
        return (UserGroup) sessionFactory.getCurrentSession().createCriteria(UserGroup.class).add(Restrictions.eq("name", name)).uniqueResult();
    }

    public void addUserToGroup(String userName, String groupName) throws GroupNotFoundException {
        UserGroup group = findGroup(groupName);
        if (group == null) {
            throw new GroupNotFoundException(groupName);
        }
        getUser(userName).getGroups().add(group);
    }

    public void removeUserFromGroup(String userName, String groupName) {
        getUser(userName).getGroups().removeIf(group -> group.getName().equals(groupName));
    }

    public void createGroup(UserGroup group) throws GroupAlreadyExistException {
        if (findGroup(group.getName()) != null) {
            throw new GroupAlreadyExistException(group.getName());
        }
        sessionFactory.getCurrentSession().save(group);
    }

    public void updateGroup(UserGroup group) {
        sessionFactory.getCurrentSession().update(group);
    }

    /**
     * Deletes the group and its memberships.
     */
    public void deleteGroup(String groupName) {
        UserGroup group = findGroup(groupName);
        group.getUsers().forEach(user -> user.getGroups().remove(group));
        sessionFactory.getCurrentSession().delete(group);
    }

    public String hashPassword(String password) {
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }
}
