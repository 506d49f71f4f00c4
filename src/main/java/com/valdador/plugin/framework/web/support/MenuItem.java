package com.valdador.plugin.framework.web.support;

import lombok.Value;

/**
 * A link an active plugin adds to a menu of the application. The condition, if any, is
 * "property=value" on the section the menu is shown for.
 */
@Value
public class MenuItem {

    private String menuId;
    private String label;
    private String url;
    private String condition;
}
