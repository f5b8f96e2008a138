package com.nortaria.timesheet.shift_types;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.time_types.TimeType;

/**
 * A kind of shift of one employer: its duration (minutes), start time and time type. Name and id
 * live in the inherited ListItem2 fields. The TimeType itself is attached after loading with
 * setTimeType and is null until then.
 */
public class ShiftType extends ListItem2 {
    private long employerId;
    private long duration;
    private long timeTypeId;
    private long startTime;
    private TimeType timeType;

    public ShiftType(String name, long employerId, long duration, long timeTypeId, long startTime, long id) {
        this.name = name;
        this.employerId = employerId;
        this.duration = duration;
        this.timeTypeId = timeTypeId;
        this.startTime = startTime;
        this.id = id;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getDuration() {
        return duration;
    }

    public long getTimeTypeId() {
        return timeTypeId;
    }

    public long getStartTime() {
        return startTime;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }
}
