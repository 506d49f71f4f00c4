/*
 * Keeps per-user settings as rows keyed by user name and the setting's enum name. Reads look a row
 * up and give null when there is none. Writes change the row found or create it.
 */
package com.valdador.pwfl.administration.user;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-user settings, one row per user and setting.
 */
@Service
@Transactional
public class UserSettingsService {

    /**
     * Stored by name(), so renaming a constant leaves its rows unread.
     */
    public enum UserSetting {
        LANGUAGE, PAGE_SIZE
    }

    @Autowired
    private SessionFactory sessionFactory;

    public String getSetting(String userName, UserSetting setting) {
        UserSettingValue value = find(userName, setting);
        return value == null ? null : value.getSettingValue();
    }

    public void setUserSetting(String userName, UserSetting setting, String settingValue) {
        UserSettingValue value = find(userName, setting);
        // Upsert: the existing row is changed in place; otherwise a new row is filled, and
        // saveOrUpdate inserts it.
        if (value == null) {
            value = new UserSettingValue();
            value.setUserName(userName);
            value.setSetting(setting.name());
        }
        value.setSettingValue(settingValue);
        sessionFactory.getCurrentSession().saveOrUpdate(value);
    }

    private UserSettingValue find(String userName, UserSetting setting) {
        // At most one row per user and setting is expected, since uniqueResult throws on more.
        return sessionFactory.getCurrentSession()
                .createQuery("from UserSettingValue where userName = :user and setting = :setting", UserSettingValue.class)
                .setParameter("user", userName).setParameter("setting", setting.name()).uniqueResult();
    }

    @Entity(name = "UserSettingValue")
    @Table(name = "pwfl_user_setting")
    @Getter
    @Setter
    public static class UserSettingValue {

        @Id
        @GeneratedValue
        private Long id;

        private String userName;

        private String setting;

        private String settingValue;
    }
}
