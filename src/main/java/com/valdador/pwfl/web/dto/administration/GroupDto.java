/*
 * Carries a group's id, name and description between UserGroup and the REST API. fromDomain copies
 * those three fields, and the no-arg constructor with setters lets JSON bind incoming groups.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.user.UserGroup;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group as the REST API shows and takes it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GroupDto {

    private Long id;

    private String name;

    private String description;

    public static GroupDto fromDomain(UserGroup group) {
        return new GroupDto(group.getId(), group.getName(), group.getDescription());
    }
}
