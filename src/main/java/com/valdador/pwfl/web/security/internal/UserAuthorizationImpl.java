/*
 * Authenticates a login attempt by running a fixed sequence of gates before the authenticator
 * itself: license validity, a concurrent-session limit and, for logins without a domain, captcha
 * demands, account blocking and password-policy checks. Each gate either returns a translated
 * message, throws a specific exception, or lets the attempt through to the Authenticator built
 * from a WorkflowPrincipal. Success records the result in the HTTP session and returns the user
 * id, while failure throws UserAuthorizationException. For logins without a domain, the
 * blocked-user and captcha services receive failed-login records that this class clears on success
 * and adds to on failure.
 */
package com.valdador.pwfl.web.security.internal;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.ChangePasswordRequiredException;
import com.valdador.pwfl.web.security.exception.PasswordExpiredException;
import com.valdador.pwfl.web.security.exception.PasswordProfileRequirementsException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.util.Optional;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Main authorization service
 */
@Component
public class UserAuthorizationImpl implements UserAuthorization {
    private static final Logger log = LoggerFactory.getLogger(UserAuthorizationImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private DomainService ds;

    @Autowired
    private CaptchaService captchaService;

    @Autowired
    private BlockedUserService blockedUserService;

    @Autowired
    private PasswordPolicyResolverService passwordProfileResolver;

    @Autowired
    private SelfUnblockUserService selfUnblockUserService;

    @Autowired
    private UserPasswordHistoryService passwordHistoryService;

    /**
     * Tries to authorize user
     *
     * @param userName      user login
     * @param password      user password
     *
     * @return {@code String} - logged user id
     */
    @Override
    public String authorizeUser(String userName, String password, HttpSession session) {
        // Passing a null domain selects the local path, where the captcha, blocking and
        // password-policy checks run.
        return authorizeUser(userName, password, null, session);
    }

    /**
     * Tries to authorize user in specific domain
     *
     * @param userName      user login
     * @param password      user password
     * @param domainId      domain id
     * @param session       current {@link HttpSession} object
     *
     * @return {@code String} - logged user id
     */
    @Override
    public String authorizeUser(String userName, String password, Long domainId, HttpSession session) {
        // Defaults the rest flag to false; that flag only reaches the captcha service's
        // failed-login bookkeeping.
        return authorizeUser(userName, password, domainId, session, false);
    }

    @Override
    public String authorizeUser(String userName, String password, Long domainId, HttpSession session, boolean rest) {
        // Computed before any check because the admin exemption, the captcha, blocking and history
        // lookups and the failure records all key on it.
        String userId = getUserId(userName, domainId);
        String licenseValidationMessage = LicenseVerificator.validateOnLogin();
        boolean licenseValidationError = StringUtils.isNotEmpty(licenseValidationMessage);
        // Only an id exactly equal to admin may log in despite a license problem; with a domain
        // the id carries a prefix, so a domain user named admin is not exempt.
        if (licenseValidationError && !userId.equals("admin")) {
            String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". " + MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
            log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
            // The translated message is returned in place of a user id rather than thrown, so
            // callers receive a String either way.
            return msg;
        }
        // There is no admin exemption here: once the session limit is reached, every user gets the
        // translated exception message as the return value.
        if (!LicenseVerificator.isNextSessionAllowed()) {
            NextSessionNotAllowedException exception = new NextSessionNotAllowedException();
            log.debug(exception.getMessageTranslated());
            log.warn("Limit zalogowanych użytkowników wykorzystany.");
            return exception.getMessageTranslated();
        }
        WorkflowPrincipal principal;
        if (domainId == null) {
            principal = new WorkflowPrincipal(userName, password);
        } else {
            // The domain is loaded again here, after getUserId already loaded it, and its id and
            // name are carried in the principal.
            Domain domain = ds.getDomain(domainId);
            principal = new WorkflowPrincipal(userName, password, domain.getId().toString(), domain.getDomainName());
        }

        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, session);
        // All local checks and the failure bookkeeping below apply only when no domain is given;
        // domain logins go straight to the authenticator.
        if (domainId == null) {
            // Session-level and user-level captcha demands are checked separately, so switching
            // user names in one session does not skip the first, and a new session does not skip
            // the second.
            if (captchaService.requireCaptcha(session)) {
                String msg = "Captcha is required for current session";
                log.debug(msg);
                throw new CaptchaRequiredException(msg);
            }
            if (captchaService.requireCaptcha(userId)) {
                String msg = "Captcha is required for user " + userId;
                log.debug(msg);
                throw new CaptchaRequiredException(msg);
            }
            User user = userService.getUser(userId, "groups");
            // A missing user is not rejected here; the attempt still reaches the authenticator,
            // and a failure is recorded under the given id.
            if (user != null) {
                Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
                log.debug("Checking if user {} is blocked", userId);
                if (blockedUserService.isUserBlocked(user)) {
                    String msg = "User " + userId + " is blocked";
                    log.warn(msg);
                    // The unblock e-mail goes out when the resolved profile asks for it, or always
                    // for admin even when no profile is found.
                    if ((optionalProfile.isPresent() && optionalProfile.get().getSendUnblockingEmail()) || userId.equals("admin")) {
                        // Sends the unblocking e-mail in the background
                        new Thread(() -> {
                            try {
                                selfUnblockUserService.sendSelfUnblockEmail(user);
                            } catch (Exception ex) {
                                log.error("Error while sending self unblock email to user " + userId, ex);
                            }
                        }).start();
                    }
                    throw new BlockedUserException(msg);
                }
                if (optionalProfile.isPresent()) {
                    PasswordPolicyProfile passwordProfile = optionalProfile.get();
                    //Checking if password is fulfilling profile requirements
                    if (user.getPassword().equals(userService.hashPassword(password))) {
                        // No password history entry is taken as a first login; with forced change
                        // on, login stops here before the requirement check runs.
                        if (!passwordHistoryService.findLast(user.getObjectId()).isPresent() && passwordProfile.getForcePassChange()) {
                            String msg = "This is the first login for the user "
                                    + userId + ". The password must be changed when logging in for the first time";
                            log.warn(msg);
                            // The attribute records in the session which user must change
                            // password; it is set before each of the three password exceptions.
                            session.setAttribute("changePasswordUser", userId);
                            throw new ChangePasswordRequiredException(msg);
                        }
                        log.debug("Checking requirements with current password for user {}", userId);
                        try {
                            // A failed profile rule is signalled by IllegalArgumentException and
                            // turned here into PasswordProfileRequirementsException.
                            passwordProfileResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
                        } catch (IllegalArgumentException ex) {
                            String msg = "Current password for user " + userId + " is not fulfilling password profile requirements";
                            log.warn(msg);
                            session.setAttribute("changePasswordUser", userId);
                            throw new PasswordProfileRequirementsException(msg);
                        }
                    }
                    // Expiration is checked only when the password matched the stored hash; a wrong
                    // password goes on to the authenticator, which refuses it and counts the failure.
                    log.debug("Checking password expiration for user {}", userId);
                    if (user.getPassword().equals(userService.hashPassword(password))
                            && passwordHistoryService.hasExpiredPassword(passwordProfile, user)) {
                        String msg = "User " + userId + " has expired password";
                        log.warn(msg);
                        session.setAttribute("changePasswordUser", userId);
                        throw new PasswordExpiredException(msg);
                    }
                }
            } else {
                log.warn("User {} not found", userId);
            }
        }
        AbstractAuthenticator.InternalAuthenticationResult authenticationResult = authenticator.authenticate();
        if (authenticationResult.authenticated()) {
            // Registration in the session happens for domain logins too, and before the failure
            // records are cleared.
            authenticationResult.registrateInSession();
            if (domainId == null) {
                // Clearing both services' records after success means earlier failures no longer
                // count toward blocking or captcha; rest is passed through to the captcha service.
                blockedUserService.invalidateFailedLogins(userId);
                captchaService.invalidateFailedLogins(session.getId(), userId, rest);
            }
            log.debug("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " powiodło się.");
            return userId;
        } else {
            if (domainId == null) {
                // Each failed local attempt is added to both services' records; failed domain
                // logins are not recorded here.
                blockedUserService.registerFailedLoginAttempt(userId);
                captchaService.registerFailedLoginAttempt(session.getId(), userId, rest);
            }
            log.warn("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " nie powiodło się.");
            // The same exception is thrown whether the user was not found or the password was
            // wrong.
            throw new UserAuthorizationException();
        }
    }

    /**
     * Without a domain the id is the user name as given; with a domain named corp, user jdoe
     * becomes corp/jdoe.
     */
    public String getUserId(String userName, Long domainId) {
        if (domainId == null) {
            return userName;
        }
        Domain domain = ds.getDomain(domainId);
        return domain.getDomainName() + "/" + userName;
    }
}
