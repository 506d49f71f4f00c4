package com.valdador.pwfl.administration.user;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An LDAP domain users may log in through: they bind as uid=login,baseDn to the server's URL.
 */
@Entity
@Table(name = "pwfl_domain")
@Getter
@Setter
public class Domain {

    @Id
    @GeneratedValue
    private Long id;

    private String domainName;

    private String serverUrl;

    private String baseDn;

    private boolean ldapOverSsl;
}
