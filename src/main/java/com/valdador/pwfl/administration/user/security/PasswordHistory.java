/*
 * Persistent record of one password change. The newest changedAt per user is what the expiration
 * check reads.
 */
package com.valdador.pwfl.administration.user.security;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * One change of a user's password.
 */
@Entity
@Table(name = "pwfl_password_history")
@Getter
@Setter
public class PasswordHistory {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * The user's object id as a plain value, not a mapped association.
     */
    private Long userObjectId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date changedAt;
}
