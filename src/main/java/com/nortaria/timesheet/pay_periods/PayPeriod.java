/*
 * A list item holding one pay period's employer id and its start and end times as long values,
 * with the row id kept in the inherited id field. The static helpers save and read an employer id
 * as a long preference whose key is "EID" followed by the given key, so key 7 uses "EID7".
 */
package com.nortaria.timesheet.pay_periods;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class PayPeriod extends ListItem2 {
    private long employerId;
    private long startDate;
    private long endDate;

    public static void saveEmployerId(long key, long eid) {
        TimesheetUtils.putLongPref("EID" + Long.toString(key), eid);
    }
    public static long loadEmployerId(long key) {
        return TimesheetUtils.getLongPref("EID" + Long.toString(key));
    }

    public PayPeriod(long employerId, long startDate, long endDate, long id) {
        super();
        this.employerId = employerId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.id = id;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
