package com.valdador.pwfl.administration.user.security;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The password rules of the users it is given to.
 */
@Entity
@Table(name = "pwfl_password_profile")
@Getter
@Setter
public class PasswordPolicyProfile {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private int minLength;

    /** Days a password stays valid; 0 for ever. */
    private int expirationDays;

    /** The password set by an administrator must be changed at the first login. */
    private Boolean forcePassChange = false;

    private Boolean sendUnblockingEmail = false;
}
