/*
 * Holds one extra pay entry of a shift: its ids, duration, quantity, rate, amount and comment,
 * plus the ExtraPay it refers to. The constructor stores the row id in the inherited itemId, and
 * getId returns that same value. The ExtraPay is not set by the constructor, so it stays null
 * until setExtraPay is called; the adapter checks for that null before reading it.
 */
package com.nortaria.timesheet.shifts.epd;

import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * Shift extra pay item
 */
public class ShiftEpd extends ListItem2 {
private long shiftId;
private long extraPayId;
private long hours;
private Money rate;
private Money amount;
private String comment;
private float qty;
private ExtraPay extraPay;

    public ShiftEpd(long shiftId,
                    long extraPayId,
                    long hours,
                    float qty,
                    Money rate,
                    Money amount,
                    String comment,
                    long rowId) {
        this.shiftId = shiftId;
        this.extraPayId = extraPayId;
        this.hours = hours;
        this.rate = rate;
        this.amount = amount;
        this.comment = comment;
        // The row id is stored as the list item id. The adapter treats -1 as a category
        // title row.
        this.itemId = rowId;
        this.qty = qty;
    }

    public ExtraPay getExtraPay() {
        return extraPay;
    }
    public void setExtraPay(ExtraPay epd) {
        extraPay = epd;
    }
    /**
     * The only setter for stored values; the amount is the one value that can change after
     * construction.
     */
    public void setAmount(Money newAmount) { amount = newAmount; }
    public long getId() {
        return itemId;
    }
    public long getShiftId() {
        return shiftId;
    }
    public long getExtraPayId() {
        return extraPayId;
    }

    public long getHours() {
        return hours;
    }
    public Money getRate() {
        return rate;
    }
    public Money getAmount() {
        return amount;
    }
    public String getComment() {
        return comment;
    }
    public float getQty() { return qty; }
}
