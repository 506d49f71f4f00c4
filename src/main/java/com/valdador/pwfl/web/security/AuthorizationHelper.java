/*
 * Spring helper for rights checks around controller work. It can run a callable only for a user
 * allowed to see a process, or abort a caller lacking the system.admin right.
 */
package com.valdador.pwfl.web.security;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationHelper {

    
    @Autowired
    private CheckProcessAccess checkProcessAccess;
    
    @SneakyThrows
    public <T> ResponseEntity<T> ensureProcessAccess(String processId, String rightKey, Callable<T> callable) {

        // Without an active user context or process access, the callable never runs and a 401 with
        // no body is returned. Exceptions from the callable propagate unchecked.
        if (UserContext.isActive() && checkProcessAccess.canUserViewProcessHistory(UserContext.current().getUser().getUserName(), processId, rightKey)) {
            return new ResponseEntity<>(callable.call(), HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
    }

    @SneakyThrows
    public void assertFullAdministrationRights(Runnable callbackIfHasNoRights) {
    	String name = UserContext.current().getUser().getUserName();
    	int right = Authorization.checkRight("system.admin", name, false, false);
        // Any non-zero result counts as lacking the right. The callback runs before
        // NotFullRightsException is thrown.
        if (right != 0) {
            callbackIfHasNoRights.run();
            throw new NotFullRightsException();
        }
    }
}
