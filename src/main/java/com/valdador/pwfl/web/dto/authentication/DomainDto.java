package com.valdador.pwfl.web.dto.authentication;

import com.valdador.pwfl.administration.user.Domain;

import lombok.Getter;

/**
 * A domain a user may log in through; the internal one has no id.
 */
@Getter
public class DomainDto {

    private Long id;

    private final String name;

    public DomainDto(String name) {
        this.name = name;
    }

    public DomainDto(Domain domain) {
        this(domain.getDomainName());
        this.id = domain.getId();
    }
}
