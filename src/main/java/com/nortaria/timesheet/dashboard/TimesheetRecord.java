/*
 * Holds one dashboard day entry as built by TimesheetQueries.getRecords. The constructor fixes the
 * date, ids, hours and comment, and setTypes attaches the time type, shift type and project
 * afterwards.
 */
package com.nortaria.timesheet.dashboard;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.time_types.TimeType;

public class TimesheetRecord extends ListItem2 {
    private long date;
    private long employerId;
    private long employeeId;
    private long hours;
    private TimeType timeType;
    private ShiftType shiftType;
    private Project project;

    private String comment;

    public TimesheetRecord(long date, long employerId, long employeeId, long hours, String comment, long id) {
        // id is the field inherited from ListItem2 and holds the source row's _id, taken from
        // either shifts or tr_doc.
        this.id = id;
        this.date = date;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.hours = hours;
        this.comment = comment;
    }

    public long getHours()
    {
        return hours;
    }

    /**
     * Until this is called, all three types are null; time-record entries pass a null shift type
     * and a null project.
     */
    public void setTypes(TimeType timeType, ShiftType shiftType, Project project) {
        this.timeType = timeType;
        this.shiftType = shiftType;
        this.project = project;
    }

    public String getComment()
    {
        return this.comment;
    }

    public TimeType getTimeType() {
        return this.timeType;
    }

    public ShiftType getShiftType()  {
        return this.shiftType;
    }

    public Project getProject() {
        return project;
    }
}
