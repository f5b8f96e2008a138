package com.nortaria.timesheet.reports;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * One row of a report result. total and summary are set only by the constructor.
 */
public class ReportRow extends ListItem2 {

    private long periodId;
    private Money filter;
    private int type;
    private float total;
    private String summary;

    /**
     * The paycheckId argument is stored as periodId.
     */
    public ReportRow(String name, long paycheckId, Money filter, float total, String summary, int type) {

        this.name = name;
        this.periodId = paycheckId;
        this.filter = filter;
        this.type = type;
        this.total = total;
        this.summary = summary;
    }

    public int getType() {
        return type;
    }

    public void setPeriodId(long paycheckId) {

        this.periodId = paycheckId;
    }

    public void setFilter(Money filter) {

        this.filter = filter;
    }

    public long getPeriodId() {

        return this.periodId;
    }

    public Money getFilter() {

        return this.filter;
    }

    public float getTotal() {

        return total;
    }

    public String getSummary() {

        return summary;
    }
}
