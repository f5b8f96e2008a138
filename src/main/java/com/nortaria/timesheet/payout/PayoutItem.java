package com.nortaria.timesheet.payout;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * One payout entry. The amount is kept in the inherited value field. Names stay null until
 * setNames is called.
 */
public class PayoutItem extends ListItem2 {
    private long id;
    private long employerId;
    private long employeeId;
    private Money employer;
    private String employeeName;
    private String employerName;
    private String comment;

    public PayoutItem(long id, long employerId, long employeeId, Money employer,
                      String comment, long amount) {
        // The last argument is the row id.
        rowId = amount;
        this.id = id;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.employer = employer;
        this.comment = comment;
    }

    public long getId() {
        return id;
    }

    public void setNames(String employerName, String employeeName) {
        this.employerName = employerName;
        this.employeeName = employeeName;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public Money getEmployer() {
        return employer;
    }

    public String getComment() {
        return comment;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployerName() {
        return employerName;
    }
}
