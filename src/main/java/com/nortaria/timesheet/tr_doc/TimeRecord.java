/*
 * Holds one timesheet entry: a long docDate, employer, employee and time-type ids, and a comment,
 * all set through the constructor. Display names and a TimeType object stay null until setDetails
 * supplies them. Only docDate has a setter, and the inherited id field also serves as the total
 * for summary rows.
 */
package com.nortaria.timesheet.tr_doc;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.time_types.TimeType;

public class TimeRecord extends ListItem2 {

    private long docDate;
    private long employerId;
    private long employeeId;
    private long timeTypeId;
    private String comment;

    // extended data
    private TimeType timeType;
    private String employeeName;
    private String employerName;


    public long getDocDate() {
        return docDate;
    }

    public void setDocDate(long docDate) {
        this.docDate = docDate;
    }

    /**
     * Fills the display data that the constructor leaves null: the two names and the TimeType
     * object. The stored ids are left as they were constructed.
     */
    public void setDetails(String employerName, String employeeName, TimeType timeType) {
        this.employerName = employerName;
        this.employeeName = employeeName;
        this.timeType = timeType;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getTimeTypeId() {
        return timeTypeId;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The id argument comes last and goes into the id field from ListItem2, which getTotal also
     * reads.
     */
    public TimeRecord(long docDate, long employerId, long employeeId, long timeTypeId, String comment, long id) {
        this.id = id;
        this.docDate = docDate;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.timeTypeId = timeTypeId;
        this.comment = comment;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    /**
     * The summary rows of TimesheetQueries carry their total in the id slot.
     */
    public long getTotal() {
        return id;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployerName() {
        return employerName;
    }
}
