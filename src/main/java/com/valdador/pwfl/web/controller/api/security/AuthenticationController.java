/*
 * Serves JSON endpoints under /authentication for logging a user in and out, and for listing the
 * domains a login form can offer. login hands the credentials, the optional domain id and the
 * current HTTP session to the injected UserAuthorization, then stores the requested language
 * through UserLocaleResolver if one was given. Any authorization failure becomes a 403 response
 * whose body is the error text. logout only discards a session that already exists, and domains
 * puts a fixed default entry ahead of the domains returned by DomainService.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.web.dto.authentication.DomainDto;
import com.valdador.pwfl.web.exception.TranslatedException;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.util.JsonMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/authentication")
public class AuthenticationController {

    private static Logger log = Logger.getLogger(AuthenticationController.class);

    @Autowired
    private DomainService domainService;
    @Autowired
    private UserAuthorization userAuthorization;
    @Autowired
    private UserLocaleResolver resolver;

    @RequestMapping(value = "logout")
    @ResponseBody
    public JsonMessage logout(HttpServletRequest request) {
        // getSession(false) avoids creating a session just to invalidate it; when there is no
        // session the call does nothing and still returns an empty JsonMessage.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        return new JsonMessage();
    }

    @RequestMapping(value = "domains", method = RequestMethod.GET)
    @ResponseBody
    public List<DomainDto> getDomainList() {
        List<Domain> domains = domainService.getDomainList();
        
        // The default entry is built from a name alone and always comes first, so an empty domain
        // list still yields one element; two stored domains give a three-element list.
        DomainDto defaultDomain = new DomainDto("PlusWorkflow");
        
        List<DomainDto> domainsDto = new ArrayList<DomainDto>();
        domainsDto.add(defaultDomain);
        for(Domain domain : domains) {
            domainsDto.add(new DomainDto(domain));
        }
        
        return domainsDto;
    }
    
    @RequestMapping(value = "login", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String login(@RequestParam String userName, @RequestParam String password, @RequestParam(required = false) Long domainId, @RequestParam(required=false) String language,
            HttpServletRequest request, HttpServletResponse response) {
        
        try{
            // getSession() creates a session if none exists, and that session is passed to
            // authorizeUser; on success the returned user id is sent as the response body as-is.
            String userId = userAuthorization.authorizeUser(userName, password, domainId, request.getSession(), true);
            // The locale is set only after authorization succeeds, because an exception skips this
            // line, so a failed login leaves the locale unchanged.
            this.setLocale(request, language);
            return userId;
        }
        catch (TranslatedException e){
            // Both failure branches answer 403 with the message text as the body and log it at
            // warn level; TranslatedException supplies its already-translated text.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            String msg = e.getMessageTranslated();
            log.warn(msg);
            return msg;
        }
        catch (UserAuthorizationException e){
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            String msg = e.getLocalizedMessage();
            log.warn(msg);
            return msg;
        }
    }
    
    private void setLocale(HttpServletRequest request, String language) {
        // A null, empty or whitespace-only language leaves the locale untouched; otherwise the
        // string is used as the language code with no country, and null is passed in place of the
        // response.
        if (StringUtils.isBlank(language)) {
            return;
        }
        resolver.setLocale(request, null, new Locale(language));
    }
}
