package com.talrarex.servlet.authorization;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Getter;

/**
 * The JSON answer to a login: success, the licence state, the message, and what the login page
 * must ask for next.
 */
@Getter
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserAuthorizationResponse {

    private Boolean success;

    private Boolean license;

    private String msg;

    private Boolean incorrectCaptcha;

    private Boolean requireCaptcha;

    private Boolean userBlocked;

    private Boolean passwordChangeRequired;

    private Boolean weakPassword;

    private Boolean expiredPassword;

    private String ldapError;
}
