/*
 * Decides where a login request goes: signed-in users are redirected to a checked target,
 * auto-login sends others to the /sso/login.do path, a sole authenticator's button URL is followed
 * directly, and otherwise the login page is filled with domains and button definitions.
 * getValidRedirectUrl picks the target once from the request attribute and parameter. The target
 * then travels as a request attribute, and also in the session when authenticators exist.
 * Authenticators come from a registry looked up in the Spring context when the action is
 * constructed.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class LoginAction extends Action {

    private static final Logger log = Logger.getLogger(LoginAction.class);

    // predefined URLs
    private static final String LOGIN_URL = "/Login.do";
    private static final String LOGIN_MANUAL_URL = "/LoginManual.do";
    private static final String LOGOUT_URL = "/Logout.do";
    private static final String DEFAULT_LOGIN_REDIRECT = "/ShowUserDefaultView.do";
    /**
     * A request-attribute target containing any of these, ignoring case, is replaced by the
     * parameter or the default.
     */
    private static final String[] excludedUrls = { LOGIN_URL, LOGIN_MANUAL_URL, LOGOUT_URL };

    /**
     * Serialises the button definitions to JSON for the login page.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private AuthenticatorRegistry authenticatorRegistry;

    public LoginAction() {
        // The Spring context must already be running when Struts creates this action.
        this.authenticatorRegistry = SpringContext.getBean(AuthenticatorRegistry.class);
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.trace("******************** LoginAction ********************");
        
        // Get redirect url from request attribute and request parameter
        String originalRedirectUrl = (String) request.getAttribute("redirectUrl");
        String originalRedirectUrlParam = request.getParameter("redirectUrl");
        
        // Check if any redirect url is correct and set it into variable
        String redirectUrl = getValidRedirectUrl(originalRedirectUrl, originalRedirectUrlParam);
        
        // Check if user is logged in, yes redirect him to the redirect url
        if (isAuthenticated(request)) {
            log.info(String.format("Użytkownik jest zalogowany. Następuje przekierowanie do strony: %s", redirectUrl));
            // Marks the request as a successful login for whatever reads "auditSuccess".
            request.setAttribute("auditSuccess", true);
            return new ActionForward(redirectUrl, true);
        }


        log.debug("Ustawiony adres przekierowania po zalogowaniu: " + redirectUrl);

        request.setAttribute("redirectUrl", redirectUrl);

        final boolean autoLogin = SystemProperties.getBoolean(DefinedSystemParameter.AUTO_LOGIN);
        // Manual mode is detected from the raw attribute, not the chosen target. Example:
        // attribute "/app/LoginManual.do" sets manual mode, while the target falls back to the
        // parameter or the default.
        final boolean isLoginManual = originalRedirectUrl != null ? originalRedirectUrl.toUpperCase().contains( LOGIN_MANUAL_URL.toUpperCase()) : false;
        
        // jeśli logowanie automatyczne jest aktywne, przekieruj
        if (autoLogin && !isLoginManual) {
            log.info("Użytkownk ma włączone logowanie automatyczne. Po przekierowaniu nastąpi próba zalogowania automatycznego.");
            //Redirect to LoginAutomatic
            UriComponents uri = UriComponentsBuilder.newInstance().path("/sso/login.do").queryParam("redirectUrl", redirectUrl).build().encode();
            return new ActionForward(uri.toUriString(), true);
        }
        
        log.info("Użytkownk ma wyłączone logowanie automatyczne lub wywołano akcję \"LoginManual.do\". Przeprowadzone zostanie logowanie manualne.");
        
        // jesli automatyczne jest wylaczone lub wywolana akcja LoginManual.do 
        request.setAttribute("showAutoLogin", autoLogin);

        // wybieramy wszystkie authentikatory
        final List<Authenticator> authenticators = authenticatorRegistry.getAllAuthenticators();
        if (authenticators.size() > 0) {
            // Saved in the session before any button redirect, so it is still there after the
            // external authentication round trip.
            request.getSession().setAttribute("redirectUrl", redirectUrl);
            final Optional<AuthenticationButton> button = getDefaultAuthenticationButton(authenticators, isLoginManual);
            if (button.isPresent()) {
                return new ActionForward(button.get().getUrl(), true);
            }
        }

        DBManagement dbm = new DBManagement(request);
        ArrayList<DomainTable> alDomains = dbm.GetAllDomains();

        HashMap<String, String> hmDomain = new HashMap<String, String>();
        ArrayList<DomainTable> alNewDomain = new ArrayList<DomainTable>();

        // The login page gets a flag for whether any domains exist at all.
        if (alDomains == null || alDomains.size() == 0) {
            request.setAttribute("setDomain", "FALSE");
        } else {
            request.setAttribute("setDomain", "TRUE");
        }
        // Domains with a repeated name are dropped, keeping the first occurrence in list order.
        for (int i = 0; alDomains != null && i < alDomains.size(); i++) {
            DomainTable domain = alDomains.get(i);
            if (!hmDomain.containsKey(domain.getDomainName())) {
                alNewDomain.add(domain);
                hmDomain.put(domain.getDomainName(), "true");
            }
        }
        // Authenticators whose button definition throws yield null and are left out of the page.
        List<AuthenticationButton> authenticationButtons = authenticators
                .stream()
                .map(this::getAuthenticationButton)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        request.setAttribute("alDomains", alNewDomain);
        request.setAttribute("authenticationButtons", mapper.writeValueAsString(authenticationButtons));
        // Echoes the "message" parameter, such as a login error, back to the page.
        request.setAttribute("message", request.getParameter("message"));

        return mapping.findForward("login");
    }

    /**
     * getSession() creates a session when none exists; a null or empty username counts as not
     * signed in.
     */
    private boolean isAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession();
        final String username = (String) session.getAttribute("username");
        return !StringUtils.isEmpty(username);
    }

    private String getValidRedirectUrl(String redirectUrl, String redirectUrlParam) {
        // jesli nie ma redirectUrl lub jest pusty
        if (StringUtils.isBlank(redirectUrl)) {
            // wykonaj przekierowanie na strone zawierajaca redirectUrl
            if (StringUtils.isNotBlank(redirectUrlParam) && isLocalPath(redirectUrlParam)) {
                return redirectUrlParam;
            }        
            return DEFAULT_LOGIN_REDIRECT;
        }

        // jeli wystepuje ktorys z URL do wyklucznia
        for (final String excluded : excludedUrls) {
            if (redirectUrl.toUpperCase().contains(excluded.toUpperCase())) {
                if (StringUtils.isNotBlank(redirectUrlParam) && isLocalPath(redirectUrlParam)) {
                    return redirectUrlParam;
                }
                return DEFAULT_LOGIN_REDIRECT;
            }            
        }
        
        // jesli jest inny URL zwracamy bez zmian
        return redirectUrl;
    }

    private boolean isLocalPath(String url) {
        String trimmed = url.trim();
        // "/a" passes; "//host", "/\host" and "a/b" fail. Leading spaces are trimmed for the
        // check, but callers return the untrimmed value.
        return trimmed.startsWith("/") && !trimmed.startsWith("//") && !trimmed.startsWith("/\\");
    }

    // wybierz domyslny autoryzator na podstawie wielkosci listy, jesli jest klika, wyswietla mozliwosc wyboru
    private Optional<AuthenticationButton> getDefaultAuthenticationButton(List<Authenticator> authenticators, boolean isLoginManual) {
        // Only outside manual mode and with exactly one authenticator; if its button fails, the
        // caller falls through to the login page.
        if (!isLoginManual && authenticators.size() == 1) {
            try {
                return Optional.of(authenticators.get(0).authenticationButtonDefinition());
            } catch (Exception e) {
                log.error("Could not get authentication button from " + authenticators.get(0).getName());
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private AuthenticationButton getAuthenticationButton(Authenticator authenticator) {
        try {
            // A failure is logged and becomes null, which the stream filter drops.
            return authenticator.authenticationButtonDefinition();
        } catch (Exception e) {
            log.error("Could not get authentication button from " + authenticator.getName());
            return null;
        }
    }

}
