package com.nortaria.timesheet.shift_types.breaks;

import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A break of a shift type: it lasts duration minutes and starts afterHours minutes into the
 * shift; paid is 1 for a paid break and 0 for an unpaid one. The id lives in the inherited
 * ListItem2 field.
 */
public class Break extends ListItem2 {
    private long shiftTypeId;
    private int duration;
    private int afterHours;
    private int paid;

    public Break(long shiftTypeId, int duration, int afterHours, int paid, long id) {
        this.shiftTypeId = shiftTypeId;
        this.duration = duration;
        this.afterHours = afterHours;
        this.paid = paid;
        this.id = id;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    public int getDuration() {
        return duration;
    }

    public int getAfterHours() {
        return afterHours;
    }

    public int getPaid() {
        return paid;
    }

    public boolean isPaid() {
        return paid != 0;
    }
}
