package com.valdador.pwfl.administration.configuration;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A system parameter set to other than its default.
 */
@Entity
@Table(name = "pwfl_system_parameter")
@Getter
@Setter
public class SystemParameter {

    @Id
    private String name;

    private String parameterValue;
}
