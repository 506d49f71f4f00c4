package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A delegation: the substitute does the substituted user's work in a process (in one of its
 * roles, when given) from the start date; dates are epoch milliseconds, no finish date means
 * open-ended.
 */
@Entity
@Table(name = "pwfl_substitution")
@Getter
@Setter
public class Substitution {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(optional = false)
    private User substituted;

    @ManyToOne(optional = false)
    private User substitute;

    @ManyToOne
    private Role role;

    private String processDefId;

    private Long startDate;

    private Long finishDate;
}
