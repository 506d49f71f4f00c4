package sso.standin;

import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * STAND-IN for an outside single sign-on provider (none can be had here). It signs in the user the
 * system property pwfl.sso.standin.user names, as a provider would after its own login. It is
 * registered only when pwfl.sso.providers names this class.
 */
public class StandInAuthenticator implements Authenticator {

    @Override
    public String getName() {
        return "standin";
    }

    @Override
    public AuthenticationResult authenticate(HttpServletRequest request) {
        String user = System.getProperty("pwfl.sso.standin.user");
        return new AuthenticationResult(getName(), StringUtils.isNotBlank(user), user, null);
    }

    @Override
    public AuthenticationButton authenticationButtonDefinition() {
        return new AuthenticationButton("Stand-in SSO", "/api/authentication/sso/login?provider=" + getName());
    }

    @Override
    public Map<RedirectEvent, String> getRedirections() {
        return Collections.emptyMap();
    }
}
