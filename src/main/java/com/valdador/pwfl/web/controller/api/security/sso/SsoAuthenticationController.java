/*
 * Completes a single sign-on login: the authenticator named by the request's provider parameter
 * checks the request, and its result goes to UserAuthorizationServlet to authorize the user. On
 * success the browser is redirected to the URL saved in the old session's redirectUrl attribute,
 * or to /ShowDefaultView.do when none was saved. On failure, the provider's configured
 * AUTHENTICATION_FAILED redirect is used when present. Otherwise a JSON-serialized failure result
 * is forwarded to /Login.do. Provider lookup goes through AuthenticatorRegistry, and a lookup
 * error is logged and treated the same as an unregistered provider.
 */
package com.valdador.pwfl.web.controller.api.security.sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.authorization.UserAuthorizationResponse;
import com.talrarex.servlet.authorization.UserAuthorizationServlet;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.RedirectEvent;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/authentication/sso")
public class SsoAuthenticationController {

    private static final Logger log = LoggerFactory.getLogger(SsoAuthenticationController.class);
    /**
     * Shared mapper used only to serialize the failure authorization result into a request
     * attribute.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;

    @RequestMapping(value = "login")
    @ResponseBody
    public void login(HttpServletRequest request,
                      HttpServletResponse response,
                      HttpSession session) throws ServletException, IOException {
        // The redirect target has to be read before invalidate(), because the servlet API does not
        // allow reading attributes from an invalidated session.
        String redirectUrl = (String) session.getAttribute("redirectUrl");
        // The pre-login session is discarded here, so nothing stored in it before sign-on carries
        // past this point except the redirect URL held in the local variable.
        session.invalidate();
        // Never null: a missing or unknown provider yields a failed result carrying the
        // providerNotRegistered message.
        AuthenticationResult authenticationResult = getAuthenticationResult(request);

        UserAuthorizationResponse authorizationResult;
        try {
            if (!authenticationResult.isSuccess()) {
                // Authentication failed
                createAudit(request, authenticationResult);
                throw new AuthenticationException();
            } else {

                authorizationResult = UserAuthorizationServlet.authorizeUser(request,
                        response,
                        authenticationResult);

                // If authorization returns without success and without throwing, control skips the
                // catch block and reaches the failure handling below with the servlet's own
                // result.
                if (authorizationResult.getSuccess()) {
                    if (StringUtils.isBlank(redirectUrl)) {
                        redirectUrl = "/ShowDefaultView.do";
                    }
                    response.sendRedirect(request.getContextPath() + redirectUrl);
                    return;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Prefers the authenticator's own failure message; otherwise it uses a generic
            // localized message naming the provider parameter. The result built below has success
            // false and license true.
            String failureMessage = StringUtils.isNotBlank(authenticationResult.getFailureMessage())
                    ? authenticationResult.getFailureMessage()
                    : MessageHelper.getMessage("authentication.sso.failure",
                    new Object[]{request.getParameter("provider")});

            authorizationResult = UserAuthorizationResponse.builder()
                    .success(false)
                    .license(true)
                    .msg(failureMessage)
                    .build();
        }
        // The provider is looked up a second time. If it is missing or has no
        // AUTHENTICATION_FAILED entry, the value is empty or null and the login-page branch is
        // taken.
        String failedAuthUrl = getAuthenticationFailedRedirectUrl(request);
        if (StringUtils.isNotBlank(failedAuthUrl)) {
            response.sendRedirect(request.getContextPath() + failedAuthUrl);
            return;
        } else {
            // The serialized result and a /LoginManual.do redirect target are handed as request
            // attributes to the login page, which is reached by a server-side forward rather than
            // a redirect.
            request.setAttribute("externalAuthorizationResult", mapper.writeValueAsString(authorizationResult));
            request.setAttribute("redirectUrl", "/LoginManual.do");
            request.getRequestDispatcher("/Login.do").forward(request, response);
        }
    }

    private AuthenticationResult getAuthenticationResult(HttpServletRequest request) {
        AuthenticationResult authenticationResult = null;
        String provider = request.getParameter("provider");

        Authenticator authenticator = getAuthenticator(request);

        if (authenticator == null) {
            log.error("Provider {} has not been registered.", provider);
            // Failure result carrying the provider name, success false, a null third argument and
            // the localized not-registered message.
            authenticationResult = new AuthenticationResult(
                    provider,
                    false,
                    null,
                    MessageHelper.getMessage("authentication.sso.providerNotRegistered", new Object[]{provider})
            );
        } else {
            authenticationResult = authenticator.authenticate(request);
            // The request's provider name overwrites the authenticator name held in the result, so
            // the audit's domainId shows the provider that was requested.
            authenticationResult.setAuthenticator(provider);
        }
        return authenticationResult;
    }

    private Authenticator getAuthenticator(HttpServletRequest request) {
        String provider = request.getParameter("provider");
        try {
            if (StringUtils.isBlank(provider)) {
                log.error("Provider has not been specified in request.");
                return null;
            }

            return authenticatorRegistry.getAuthenticator(provider);
        } catch (Throwable e) {
            log.error("Could not authenticate with {}.", provider);
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private String getAuthenticationFailedRedirectUrl(HttpServletRequest request) {
        Authenticator authenticator = getAuthenticator(request);

        if (authenticator == null) {
            return "";
        } else {
            return authenticator.getRedirections().get(RedirectEvent.AUTHENTICATION_FAILED);
        }
    }

    private void createAudit(HttpServletRequest request, AuthenticationResult authenticationResult) {
        Map<String, Object> params = new LinkedHashMap<>();

        String userName = authenticationResult.getUserName();
        // A missing user name is stored as an empty string in the params, while the audit builder
        // below receives the raw value, which may be null.
        params.put("username", userName == null ? "" : userName);
        params.put("domainId", authenticationResult.getAuthenticator());
        // User-agent details resolved by UserAuthorizationServlet are added after the username and
        // domainId entries, and the LinkedHashMap keeps that insertion order.
        params.putAll(UserAuthorizationServlet.resolveUserAgentAuditParam(request));

        request.setAttribute("audit",
                ManualAuditBuilder.getInstance()
                        .username(userName)
                        .type(AuditTypes.AUDIT_AUTO_LOG_IN)
                        .success(authenticationResult.isSuccess())
                        .params(params)
                        .build());
    }

}
