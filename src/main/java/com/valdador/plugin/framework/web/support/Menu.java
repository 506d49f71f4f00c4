package com.valdador.plugin.framework.web.support;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The items of one menu.
 */
@Value
public class Menu {

    private List<MenuItem> items;

    /**
     * The items whose condition the section meets, e.g. "type=PROCESS" when its getType() is PROCESS.
     */
    public Menu applyConditions(Object section) {
        return new Menu(items.stream().filter(item -> meets(section, item.getCondition())).collect(Collectors.toList()));
    }

    @SneakyThrows
    private static boolean meets(Object section, String condition) {
        if (condition == null) {
            return true;
        }
        Object value = PropertyUtils.getProperty(section, StringUtils.substringBefore(condition, "=").trim());
        return Objects.toString(value).equals(StringUtils.substringAfter(condition, "=").trim());
    }
}
