package com.nortaria.timesheet.time_types;

import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A kind of working time (day, night, sick, vacation, ...) with a short code and a colour. Name and
 * id live in the inherited ListItem2 fields.
 */
public class TimeType extends ListItem2 {
    private String code;
    private int color;

    public TimeType(String name, String code, int color, long id) {
        this.name = name;
        this.code = code;
        this.color = color;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public int getColor() {
        return color;
    }
}
