package com.valdador.pwfl.administration.structure;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A unit of the organization; units form a tree through their parent.
 */
@Entity
@Table(name = "pwfl_org_unit")
@Getter
@Setter
public class OrganizationalUnit {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String symbol;

    @ManyToOne
    private OrganizationalUnit parent;
}
