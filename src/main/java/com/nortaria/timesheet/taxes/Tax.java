/*
 * Holds a named tax rate as a float percent, with the name and id kept in fields inherited from
 * ListItem2.
 */
package com.nortaria.timesheet.taxes;

import com.nortaria.timesheet.nortaria.ListItem2;

public class Tax extends ListItem2 {

    private float percent;

    public Tax(String name,float percent,long id)
    {
        this.name=name;
        this.percent=percent;
        this.id=id;
    }

    public float getPercent() {
        return percent;
    }
}
