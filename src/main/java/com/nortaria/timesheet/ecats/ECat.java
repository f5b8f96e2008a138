/*
 * List item holding a category name and its record id.
 */
package com.nortaria.timesheet.ecats;

import com.nortaria.timesheet.nortaria.ListItem2;

public class ECat extends ListItem2 {
    public ECat(String name, long id) {
        this.name = name;
        this.id = id;
    }
}
