package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The colour of a process's tasks in the calendar.
 */
@Getter
@AllArgsConstructor
public class CalendarLegend {

    private String color;
    private String processName;
}
