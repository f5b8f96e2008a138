/*
 * Holds one payout record: its document date, employer and employee ids, Money amount, comment and
 * optional display names. The constructor takes everything except the names. The getters only
 * return the stored values, and setNames is the only way to change anything after construction.
 */
package com.nortaria.timesheet.payout;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * One payout entry. The row id is kept in the inherited rowId field. Names stay null until
 * setNames is called.
 */
public class PayoutItem extends ListItem2 {
    private long docDate;
    private long employerId;
    private long employeeId;
    private Money amount;
    private String employeeName;
    private String employerName;
    private String comment;

    public PayoutItem(long docDate, long employerId, long employeeId, Money amount,
                      String comment, long rowId) {
        // The last argument is the row id.
        this.rowId = rowId;
        this.docDate = docDate;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.amount = amount;
        this.comment = comment;
    }

    public long getDocDate() {
        return docDate;
    }

    /**
     * Both names are replaced together, so passing null for one clears it.
     */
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

    public Money getAmount() {
        return amount;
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
