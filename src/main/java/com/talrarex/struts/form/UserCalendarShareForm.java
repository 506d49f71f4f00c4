package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * The user or group to share one's calendar with.
 */
public class UserCalendarShareForm extends ActionForm {

    @Getter
    @Setter
    private String userName;

    private boolean isGroup;

    public boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
}
