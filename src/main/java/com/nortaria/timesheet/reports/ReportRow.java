package com.nortaria.timesheet.reports;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * One row of a report result. qty and unit are set only by the constructor.
 */
public class ReportRow extends ListItem2 {

    private long hours;
    private Money amount;
    private int type;
    private float qty;
    private String unit;

    /**
     * hours is a duration in minutes.
     */
    public ReportRow(String name, long hours, Money amount, float qty, String unit, int type) {

        this.name = name;
        this.hours = hours;
        this.amount = amount;
        this.type = type;
        this.qty = qty;
        this.unit = unit;
    }

    public int getType() {
        return type;
    }

    public void setHours(long hours) {

        this.hours = hours;
    }

    public void setAmount(Money amount) {

        this.amount = amount;
    }

    public long getHours() {

        return this.hours;
    }

    public Money getAmount() {

        return this.amount;
    }

    public float getQty() {

        return qty;
    }

    public String getUnit() {

        return unit;
    }
}
