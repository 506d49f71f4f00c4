package com.valdador.pwfl.administration.user.security.captcha.service;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

/**
 * Counts failed logins per session and per user; past the threshold a login needs the text of a
 * captcha challenge. Failures of REST logins count apart from those of the login form.
 */
@Service
public class CaptchaService {

    public static final int FAILED_LOGINS_BEFORE_CAPTCHA = 3;

    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    public boolean requireCaptcha(HttpSession session) {
        return failures.getOrDefault("session:" + session.getId(), 0) >= FAILED_LOGINS_BEFORE_CAPTCHA;
    }

    public boolean requireCaptcha(String userName) {
        return failures.getOrDefault("user:" + userName, 0) >= FAILED_LOGINS_BEFORE_CAPTCHA;
    }

    public void registerFailedLoginAttempt(String sessionId) {
        failures.merge("session:" + sessionId, 1, Integer::sum);
    }

    public void registerFailedLoginAttempt(String sessionId, String userName) {
        registerFailedLoginAttempt(sessionId, userName, false);
    }

    public void registerFailedLoginAttempt(String sessionId, String userName, boolean rest) {
        registerFailedLoginAttempt(sessionId);
        failures.merge((rest ? "rest:" : "user:") + userName, 1, Integer::sum);
    }

    public void invalidateFailedLogins(String sessionId, String userName) {
        invalidateFailedLogins(sessionId, userName, false);
    }

    public void invalidateFailedLogins(String sessionId, String userName, boolean rest) {
        failures.remove("session:" + sessionId);
        failures.remove((rest ? "rest:" : "user:") + userName);
    }

    /**
     * A new challenge under the id; answers its text, which the challenge image shows.
     */
    public String newChallenge(String captchaId) {
        String text = String.valueOf(10000 + random.nextInt(90000));
        challenges.put(captchaId, text);
        return text;
    }

    /**
     * True when the text answers the challenge; a challenge is good for one try.
     */
    public boolean validateCaptcha(String captchaId, String captcha) {
        String text = captchaId == null ? null : challenges.remove(captchaId);
        return text != null && text.equalsIgnoreCase(captcha);
    }
}
