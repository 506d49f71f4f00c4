package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user or group allowed to use a search view.
 */
@Entity
@Table(name = "pwfl_search_view_protection")
@Getter
@Setter
public class UserSearchViewProtectionTable {

    @Id
    @GeneratedValue
    private Long id;

    private Long viewId;

    private String userId;

    private boolean isGroup;
}
