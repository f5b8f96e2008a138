package com.nortaria.timesheet.shifts.epd;

import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * Shift extra pay item
 */
public class ShiftEpd extends ListItem2 {
private long id;
private long shiftId;
private long hours;
private Money rate;
private Money amount;
private String comment;
private float quantity;
/**
 * Not set by the constructor. It stays null until setExtraPay is called.
 */
private ExtraPay extraPay;

    public ShiftEpd(long id,
                    long shiftId,
                    long hours,
                    float qty,
                    Money rate,
                    Money amount,
                    String comment,
                    long extraPayId) {
        this.id = id;
        this.shiftId = shiftId;
        this.hours = hours;
        this.rate = rate;
        this.amount = amount;
        this.comment = comment;
        // The extra pay id is stored as the list item id. The adapter treats -1 as a category
        // title row.
        this.itemId = extraPayId;
        this.quantity = qty;
    }

    public ExtraPay getExtraPay() {
        return extraPay;
    }
    public void setExtraPay(ExtraPay epd) {
        extraPay = epd;
    }
    public void setAmount(Money newAmount) { amount = newAmount; }
    public long getId() {
        return id;
    }
    public long getShiftId() {
        return shiftId;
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
    public float getQuantity() { return quantity; }
}
