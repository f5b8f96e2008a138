/*
 * A project list entry: the name and id fields inherited from ListItem2, plus the owning
 * employer's id and a display color int.
 */
package com.nortaria.timesheet.projects_a;

import com.nortaria.timesheet.nortaria.ListItem2;

public class Project extends ListItem2 {
    private int color;
    private long employerId;

    public Project(String name, long employerId, int color, long id) {
        this.name = name;
        this.id = id;
        this.employerId = employerId;
        this.color = color;
    }

    public long getEmployerId() {
        return employerId;
    }

    public int getColor() {
        return color;
    }
}
