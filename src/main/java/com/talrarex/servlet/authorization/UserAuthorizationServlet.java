/*
 * Handles a login request: takes credentials from request parameters, or the username from an
 * external authentication result, and checks license limits. It then authenticates through the
 * authenticator that AuthenticatorFactory picks. For the built-in domain it also applies captcha,
 * blocking and password-policy checks before the login is registered in the session. Every
 * UserAuthorizationResponse that authorizeUser returns is paired with an audit record from
 * createAudit, which adds User-Agent details and any LDAP error details filled in by
 * buildUserAuthorizationResponse. GET and POST both write the response as JSON, and a successful
 * login may store the browser language as the user's setting in a separate transaction.
 */
package com.talrarex.servlet.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.notifications.Notification;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.servlet.authorization.UserAuthorizationResponse.UserAuthorizationResponseBuilder;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds no per-request state; all logic is in static methods, so authorizeUser can also be called
 * directly with an external authentication result.
 */
public class UserAuthorizationServlet extends HttpServlet {

	private final static Logger log = LoggerFactory.getLogger(UserAuthorizationServlet.class);
	/**
	 * Shared by all requests and used only by writeResponse to serialize the response object.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is routed to POST, so both methods accept the same parameters and return the same
		// JSON.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Passing null as the external result makes authorizeUser read the username and password
		// from request parameters.
		writeResponse(response, authorizeUser(request, response, null));
	}

	public static UserAuthorizationResponse authorizeUser(HttpServletRequest request,
			HttpServletResponse response, AuthenticationResult externalAuthenticationResult) {
		UserPasswordHistoryService passwordHistoryService = SpringContext.getBean(UserPasswordHistoryService.class);
		UserService userService = ServiceFactory.getUserService();
		CaptchaService captchaService = SpringContext.getBean(CaptchaService.class);
		PasswordPolicyResolverService passwordProfileResolver = SpringContext.getBean(PasswordPolicyResolverService.class);
		BlockedUserService blockedUserService = SpringContext.getBean(BlockedUserService.class);
		SelfUnblockUserService selfUnblockUserService = SpringContext.getBean(SelfUnblockUserService.class);

		HttpSession session = request.getSession();
		String sessionId = session.getId();

		// A non-null external result replaces the username parameter, and later the principal's
		// password and the domainId.
		boolean useExternalAuthentication = (externalAuthenticationResult != null);

		String username = useExternalAuthentication ? externalAuthenticationResult.getUserName() : request.getParameter("username");
		String password = request.getParameter("password");
		String domainId = request.getParameter("domainId");
		String captchaId = request.getParameter("captchaId");
		String captcha = request.getParameter("captcha");
		Boolean requireCaptcha = false;
		// True only for a non-blank domainId other than the built-in literal; a null or blank
		// domainId gives the built-in path with a plain principal.
		Boolean isExternalDomain = !StringUtils.isBlank(domainId) && !domainId.equals("plusworkflow");
		String domainName = "";
		if (isExternalDomain) {
			DomainTable domainTable = getDomainTable(domainId);
			domainName = domainTable.getDomainName();
		}
		// Becomes "domain/username" in the external-domain branch, e.g. domain "sales" and user
		// "kim" give "sales/kim"; captcha per-user checks and logs use this form.
		String fullUsername = username;
		// Declared outside the try so the catch block can undo the session registration once
		// authenticate has run.
		AbstractAuthenticator.InternalAuthenticationResult authenticationResult = null;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			WorkflowPrincipal principal;
			if (useExternalAuthentication) {
				principal = new WorkflowPrincipal(externalAuthenticationResult.getUserName(), "");
				// From here on domainId holds the external authenticator's value, which the logs,
				// the audit records and isLdapOverSsl use.
				domainId = externalAuthenticationResult.getAuthenticator();
			} else if (!isExternalDomain) {
				principal = new WorkflowPrincipal(username, password);
			} else {
				principal = new WorkflowPrincipal(username, password, domainId, domainName);
				fullUsername = domainName + "/" + fullUsername;
			}

			String licenseValidationMessage = LicenseVerificator.validateOnLogin();
			boolean licenseValidationError = StringUtils.isNotEmpty(licenseValidationMessage);
			// A license error stops every username except "admin"; that user continues and, if
			// authenticated, gets success with license=false at the branch further down.
			if (licenseValidationError && !username.equals("admin")) {
				String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". "
									+ MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
				log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
				createAudit(request, false, null, domainName, domainId, null);
				return UserAuthorizationResponse.builder()
												.success(false)
												.license(false)
												.msg(msg)
												.build();
			}

			// The session-limit check has no username exception, so it can refuse "admin" too.
			if (!LicenseVerificator.isNextSessionAllowed()) {
				NextSessionNotAllowedException exception = new NextSessionNotAllowedException();
				log.warn("Limit zalogowanych użytkowników wykorzystany.");
				createAudit(request, false, null, domainName, domainId, null);
				return UserAuthorizationResponse.builder()
												.success(false)
												.license(false)
												.msg(exception.getMessageTranslated())
												.build();
			}

			log.debug("fullUsername: " + fullUsername);

			// Authentication runs before the captcha checks, so authenticationResult already
			// exists for the audit login type, but its outcome is only acted on after the captcha
			// passes.
			Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, session, externalAuthenticationResult);
			authenticationResult = authenticator.authenticate();

			if (!isExternalDomain) {
				//capcha validation
				if (captchaService.requireCaptcha(session)) {
					log.debug("Captcha is required for current session");
					if (!captchaService.validateCaptcha(captchaId, captcha)) {
						log.warn("Captcha is invalid");
						createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
						return UserAuthorizationResponse.builder()
						   .success(false)
						   .license(true)
						   .incorrectCaptcha(true)
						   .requireCaptcha(captchaService.requireCaptcha(session))
						   .build();
					}
				} else if(captchaService.requireCaptcha(fullUsername)) {
					// Under the per-user requirement a missing captchaId also fails, but with
					// incorrectCaptcha=false, so the client can show the captcha without marking
					// an error.
					if (StringUtils.isEmpty(captchaId) || !captchaService.validateCaptcha(captchaId, captcha)) {
						log.debug("Captcha is required for {}", fullUsername);
						createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
						return UserAuthorizationResponse.builder()
						   .success(false)
						   .license(true)
						   .incorrectCaptcha(false)
						   .requireCaptcha(captchaService.requireCaptcha(fullUsername))
						   .build();
					}
				}
			}

			// An existing user who fails authentication raises both the per-user and the session
			// counters below; an unknown user raises only the session counter.
			if (authenticationResult.userExists()) {
				// Reloads the user with its "groups" loaded; the blocking and policy checks below
				// work on this object.
				User user = userService.getUser(authenticationResult.getUser().getObjectId(), new String[]{"groups"});

				if (!isExternalDomain) {
					Optional<PasswordPolicyProfile> optionalProfile = Optional.empty();
					// SSO logins leave the profile empty, which skips the unblocking email and all
					// password checks for them.
					if (authenticationResult.getAuthenticationMethod() != LoginType.SSO) {
						optionalProfile = passwordProfileResolver.getForUser(user);
					}

					//check for blocking
					log.debug("Checking if user {} is blocked", fullUsername);
					if (blockedUserService.isUserBlocked(user)) {
						log.warn("User {} is blocked", fullUsername);
						// The unblocking email needs a profile that enables it, or the username
						// "admin"; it is sent on a new thread so the response is not delayed, and
						// errors there are only logged.
						if (optionalProfile.isPresent() && (optionalProfile.get().getSendUnblockingEmail() || username.equals("admin"))) {
							Thread selfUnblockerThread = new Thread( () -> {
								try {
									selfUnblockUserService.sendSelfUnblockEmail(user);
								} catch (Exception ex) {
									log.error("Error while sending self unblock email to user " + username, ex);
								}
							});
							selfUnblockerThread.start();
						}
						createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
						return UserAuthorizationResponse.builder()
								.success(false)
								.license(true)
								.userBlocked(true)
								.requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
								.build();
					}

					if (optionalProfile.isPresent()) {
						PasswordPolicyProfile passwordProfile = optionalProfile.get();
						// The profile checks for forced change and weak passwords run only when
						// the submitted password hashes to the stored one, and so does the expiry
						// check below; a wrong password is refused and counted as a failed login.
						if (user.getPassword().equals(userService.hashPassword(password))) {
							// A forced change applies only when no password history entry exists;
							// the username saved under "changePasswordUser" is what the
							// password-change step reads from the session.
							if (passwordProfile.getForcePassChange() && !passwordHistoryService.findLast(user.getObjectId()).isPresent()) {
								log.debug("First logging in for user {} and parameter 'force password change for first login' = true ", fullUsername);
								createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
								session.setAttribute("changePasswordUser", user.getUserName());
								return UserAuthorizationResponse.builder()
										.success(false)
										.license(true)
										.passwordChangeRequired(true)
										.requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
										.build();
							}

							log.debug("Checking requirements with current password for user {}", fullUsername);
							// The resolver signals an unmet requirement by throwing
							// IllegalArgumentException, which is turned into a weakPassword
							// response.
							try {
								passwordProfileResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
							} catch (IllegalArgumentException ex) {
								log.warn("Current password for user {} is not fulfilling password profile requirements", fullUsername);
								session.setAttribute("changePasswordUser", user.getUserName());
								createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
								return UserAuthorizationResponse.builder()
										.success(false)
										.license(true)
										.weakPassword(true)
										.requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
										.build();
							}
						}

						log.debug("Checking password expiration for user {}", fullUsername);
						// The hash is compared again because this expiry check sits outside the
						// block above and must also apply only to the correct password.
						if (user.getPassword().equals(userService.hashPassword(password))
								&& passwordHistoryService.hasExpiredPassword(passwordProfile, user)) {
							log.warn("User {} has expired password", username);
							session.setAttribute("changePasswordUser", fullUsername);
							createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
							return UserAuthorizationResponse.builder()
									.success(false)
									.license(true)
									.expiredPassword(true)
									.requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
									.build();
						}
					}
				}

				// Only the authenticator's own result decides success; the policy checks above run
				// whether or not it succeeded.
				if (authenticationResult.authenticated()) {
					//reset counters
					blockedUserService.invalidateFailedLogins(user.getUserName());
					captchaService.invalidateFailedLogins(sessionId, user.getUserName());

					UserAuthorizationResponse resp = null;
					// The "admin" login that got past the license error gets success=true,
					// license=false and the raw license message.
					if (licenseValidationError && username.equals("admin")) {
						resp = UserAuthorizationResponse.builder().success(true).license(false).msg(licenseValidationMessage).build();
					} else {
						UserAuthorizationResponseBuilder userAuthorizationResponseBuilder = UserAuthorizationResponse.builder()
																														.success(true)
																														.license(true);
						// The order of these conditions matters: willLdapPasswordExpireSoon casts
						// to LdapAuthenticator and is only reached after the instanceof check, and
						// isLdapOverSsl parses domainId only for LDAP logins.
						if (isLoginThroughLdap(authenticator)
								&& willLdapPasswordExpireSoon(authenticator)
								&& isLdapOverSsl(domainId)) {
							userAuthorizationResponseBuilder.ldapError(LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON.name());
						}
						resp = userAuthorizationResponseBuilder.build();
					}

					// The session is registered only after the response is built; for SSO the
					// provider name is stored as well.
					authenticationResult.registrateInSession();
					if (authenticationResult.getAuthenticationMethod() == LoginType.SSO) {
						session.setAttribute("ssoProvider", externalAuthenticationResult.getAuthenticator());
					}
					
					log.info("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " powiodło się.");
					
					// A failure while storing the language is logged and does not turn the login
					// into a failure.
					try {
						processLocaleForNewUser(user.getUserName(), AbstractI18N.getFromBrowserSettings(request));
					} catch (Exception ex) {
						log.error("Nie można ustawić języka użytkownikowi: " + fullUsername, ex);
					}
					createAudit(request, true, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
					return resp;
				} else if (!isExternalDomain) {
					blockedUserService.registerFailedLoginAttempt(user.getUserName());
					captchaService.registerFailedLoginAttempt(sessionId, user.getUserName());
					requireCaptcha = captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName());
				}
			} else {
				// With no user object there is no per-user count to raise, so only the session
				// counter grows.
				captchaService.registerFailedLoginAttempt(sessionId);
				log.warn("User {} not found", fullUsername);
			}

			// Filled by buildUserAuthorizationResponse, so it must be built before createAudit
			// reads it on the next lines.
			Map<String, Object> ldapError = new HashMap<String, Object>();
			UserAuthorizationResponse authResponse = buildUserAuthorizationResponse(authenticator, requireCaptcha, ldapError).build();
			log.warn("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " nie powiodło się.");
			createAudit(request, false, principal, domainName, domainId, ldapError, authenticationResult.getAuthenticationMethod());
			return authResponse;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			createAudit(request, false, null, domainName, domainId, null);
			if(authenticationResult != null) authenticationResult.invalidateInSession();

			return UserAuthorizationResponse.builder()
											.success(false)
											.requireCaptcha(captchaService.requireCaptcha(session))
											.build();
		}
	}

	/**
	 * Overload for outcomes with no LDAP error details.
	 */
	private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal, String domainName, String domainId, LoginType loginType) {
		createAudit(request, success, principal, domainName, domainId, null, loginType);
	}

	private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal, String domainName, String domainId, Map<String, Object> ldapError, LoginType loginType) {

		// Insertion order is kept: username, domainId, the User-Agent fields, then any error
		// fields.
		Map<String, Object> params = new LinkedHashMap<>();
		String userName = getAuditUserId(request, principal, domainName);

		params.put("username", userName);
		params.put("domainId", domainId == null ? "" : domainId);
		params.putAll(resolveUserAgentAuditParam(request));

		// The error keys are added only when buildUserAuthorizationResponse put an LDAP error into
		// the map.
		if(ldapError != null && !ldapError.isEmpty()) {
			params.put("error_code", ldapError.get("errorCode"));
			params.put("error_message", ldapError.get("rawErrorMessage"));
			params.put("error_explanation", ldapError.get("errorExplanation"));
		}

		// The audit is stored on the request under "audit"; this method itself writes nothing.
		request.setAttribute("audit", ManualAuditBuilder.getInstance()
														.username(userName)
														.type(getAuditType(loginType))
														.success(success)
														.params(params)
														.build());
	}

	/**
	 * Maps a null login type, and every type other than UNIVERSAL_PASSWORD and SSO, to the plain
	 * login audit type.
	 */
	private static AuditTypes getAuditType(LoginType loginType) {
		if (loginType == null) return AuditTypes.AUDIT_LOG_IN;
		if (loginType == LoginType.UNIVERSAL_PASSWORD) return AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD;
		if (loginType == LoginType.SSO) return AuditTypes.AUDIT_AUTO_LOG_IN;
		return AuditTypes.AUDIT_LOG_IN;
	}

	/**
	 * Prefers the raw "username" parameter and falls back to the principal, so an externally
	 * authenticated login without the parameter still gets a name; a domain name adds a prefix,
	 * e.g. "sales/kim".
	 */
	private static String getAuditUserId(HttpServletRequest request, WorkflowPrincipal principal, String domainName) {
		String userName = request.getParameter("username");
		if (StringUtils.isBlank(userName)){
			userName = principal == null ? "" : principal.getUsername();
		}

		if (StringUtils.isNotBlank(domainName)) {
			userName = domainName + "/" + userName;
		}

		return userName;
	}

	/**
	 * The raw header is always recorded, even when it is missing (null) or cannot be parsed; a
	 * parse error is only logged, and any fields put before it remain.
	 */
	public static Map<String, Object> resolveUserAgentAuditParam(HttpServletRequest request) {
		final String rawUserAgent = request.getHeader("User-Agent");

		Map<String, Object> params = new HashMap<>();
		params.put("useragent", rawUserAgent);

		try {
			UserAgent userAgent = UserAgent.parseUserAgentString(rawUserAgent);
			Browser browser = userAgent.getBrowser();
			Version browserVersion = userAgent.getBrowserVersion();
			OperatingSystem operatingSystem = userAgent.getOperatingSystem();

			params.put("browser", browser.getName());
			params.put("browserVersion", browserVersion.getVersion());
			params.put("operatingSystem", operatingSystem.getName());
		} catch (Exception ex) {
			log.warn("Cannot parse User-Agent", ex);
		}

		return params;
	}

	/**
	 * Builds a new DBManagement on every call.
	 */
	private static DomainTable getDomainTable(String domain) {
		DBManagement dbManagement = new DBManagement();
		return dbManagement.getDomain(domain);
	}

	/**
	 * Runs in its own Hibernate transaction and writes only when the browser locale is non-null
	 * and supported and the user has no language yet, so an existing choice is never overwritten.
	 */
	private static void processLocaleForNewUser(final String username, final Locale browserLocale) {
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		template.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				if (browserLocale != null
						&& AbstractI18N.isLocaleSupported(browserLocale)
						&& !hasLanguageSetting(username)) {
					log.debug("Brak ustawień języka dla użytkownika: " + username);
					setUserLocale(username, browserLocale);
					notifyUserAboutLanguage(username);
					log.debug("Ustawiono język \"" + browserLocale.getLanguage() + "\" użytkownikowi \"" + username + "\"");
				}
			}
		});
	}

	/**
	 * A null or empty LANGUAGE setting counts as no setting.
	 */
	private static boolean hasLanguageSetting(String username) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		String lang = userSettingsService.getSetting(username, UserSetting.LANGUAGE);
		return StringUtils.isNotEmpty(lang);
	}

	private static void setUserLocale(String username, Locale locale) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		// Only the language code is stored, e.g. a pl_PL locale is saved as "pl".
		userSettingsService.setUserSetting(username, UserSetting.LANGUAGE, locale.getLanguage());
	}

	/**
	 * Sends one non-failure notification from the sender "System" to the single named user, with
	 * the language name filled into the "newLanguageForUser" message.
	 */
	private static void notifyUserAboutLanguage(String username) {
		Notification notification = new Notification();
		String languageTranslation = MessageHelper.getMessage("languageName");
		notification.setFailure(false);
		notification.setMessage(MessageHelper.getMessage("newLanguageForUser", languageTranslation));
		notification.setSender("System");

		NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, username);
		NotificationManager.add(notification, receiver);
	}

	/**
	 * Returns a builder for a failed login with license=true; the caller adds nothing and builds
	 * it, and ldapError is filled only in the LDAP branch.
	 */
	private static UserAuthorizationResponseBuilder buildUserAuthorizationResponse(Authenticator authenticator, Boolean requireCaptcha, Map<String, Object> ldapError) {
		UserAuthorizationResponseBuilder uasr = UserAuthorizationResponse.builder().success(false).license(true).requireCaptcha(requireCaptcha);
		LdapErrorCodes error;

		// The instanceof test guards the casts; an UNKNOWN or null error code falls through to the
		// generic failure message, and the assignment to error happens inside the condition.
		if (authenticator instanceof LdapAuthenticator
				&& ((LdapAuthenticator)authenticator).getErrorCode() != LdapErrorCodes.UNKNOWN
				&& (error = ((LdapAuthenticator)authenticator).getErrorCode()) != null) {

			String rawErrorMessage = ((LdapAuthenticator)authenticator).getErrorMessage();
			String errorExplnation = MessageHelper.getMessage(error.getErrorMessage());

			ldapError.put("errorCode", error.toString());
			// Drops the first character and the last two; for a message of length n it keeps
			// indices 1 to n-3, so the range is valid only for at least three characters.
			ldapError.put("rawErrorMessage", rawErrorMessage.substring(1, rawErrorMessage.length() - 2));
			ldapError.put("errorExplanation", errorExplnation);

			// The client gets the error code name plus a message that joins the generic domain
			// failure text with the error's own explanation.
			uasr.ldapError(error.name()).msg(MessageHelper.getMessage("Nie_powiodla_sie_autoryzacja_w_serwerze_domenowym") + ". "
																	+ MessageHelper.getMessage(error.getErrorMessage()) + ".");
		} else {
			uasr.msg(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
		}

		return uasr;
	}

	/**
	 * Writes the JSON with the shared mapper; the content type and encoding were already set in
	 * authorizeUser.
	 */
	private static void writeResponse(HttpServletResponse response, UserAuthorizationResponse responseObject) throws IOException {
		response.getWriter().write(mapper.writeValueAsString(responseObject));
	}

	private static boolean isLoginThroughLdap(Authenticator authenticator) {
		return authenticator instanceof LdapAuthenticator;
	}

	/**
	 * Casts without checking, so callers must first confirm an LdapAuthenticator, as the success
	 * branch does.
	 */
	private static boolean willLdapPasswordExpireSoon(Authenticator authenticator) {
		LdapErrorCodes error = ((LdapAuthenticator)authenticator).getErrorCode();
		return error == LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON;
	}

	/**
	 * Parses domainId as a long; a non-numeric value throws NumberFormatException, which
	 * authorizeUser's catch block turns into a failed login.
	 */
	private static boolean isLdapOverSsl(String domainId) {
		return SpringContext.getBean(DomainService.class)
							.getDomain(Long.parseLong(domainId))
							.isLdapOverSsl();
	}
}
