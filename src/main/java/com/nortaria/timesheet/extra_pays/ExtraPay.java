package com.nortaria.timesheet.extra_pays;

import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A list row for an extra pay. A row with item id -1 is a category title, not a stored record.
 */
public class ExtraPay extends ListItem2 {
    /**
     * These codes are plain ints. The constructor stores the calculation method and unit type as
     * given, without checking them against these values.
     */
    public static int MODE_FIXED = 0;
    public static int MODE_PERCENT = 1;

    public static int SIGN_POSITIVE = 0;
    public static int SIGN_NEGATIVE = 1;

    public static int STATE_OPEN = 0;
    public static int STATE_CLOSED = 1;
    public static int STATE_PENDING = 2;
    public static int STATE_APPROVED = 3;
    public static int STATE_REJECTED = 4;

    public static int KIND_ITEM = 0;
    public static int KIND_TITLE = 1;

    private int ecatId;
    private int calcMethod;
    private float rate;
    private int unitType;
    private long unitId;
    private boolean paid;
    private long categoryId;
    private long valueId;
    private boolean taxable;
    private boolean fixed;
    private boolean hourly;
    private boolean mandatory;
    private boolean nightShift;
    private boolean weekend;
    private boolean holiday;
    private boolean overtime;
    private boolean rounded;
    private boolean capped;
    private long maxValue;
    private long minValue;
    private boolean recurring;
    private String note;
    /**
     * This is separate from the inherited itemId, and the constructor sets both.
     */
    private long id;
    private Employer employer;

    /**
     * The parameter order differs from the field order: calcMethod comes before ecatId, and rate
     * comes after unitId. Swapping neighbouring arguments of the same type still compiles, so
     * check the order at every call.
     */
    public ExtraPay(long id, String name, int calcMethod, int ecatId, int unitType, long unitId,
                    float rate, boolean paid, long categoryId, long valueId, boolean taxable,
                    boolean fixed, boolean hourly, boolean mandatory, boolean nightShift,
                    boolean weekend, boolean holiday, boolean overtime, boolean rounded,
                    boolean capped, long maxValue, long minValue, boolean recurring,
                    long itemId) {
        super();
        // name and itemId are inherited fields and are assigned directly.
        this.name = name;
        this.calcMethod = calcMethod;
        this.ecatId = ecatId;
        this.itemId = itemId;
        this.id = id;
        this.unitType = unitType;
        this.unitId = unitId;
        this.rate = rate;
        this.paid = paid;
        this.categoryId = categoryId;
        this.valueId = valueId;
        this.taxable = taxable;
        this.fixed = fixed;
        this.hourly = hourly;
        this.mandatory = mandatory;
        this.nightShift = nightShift;
        this.weekend = weekend;
        this.holiday = holiday;
        this.overtime = overtime;
        this.rounded = rounded;
        this.capped = capped;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.recurring = recurring;
    }

    public int getCalcMethod() {
        return calcMethod;
    }

    /**
     * employer and note are not part of the constructor and stay null until these setters run.
     */
    public void setEmployer(Employer employer) {
        this.employer = employer;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getEcatId() {
        return ecatId;
    }

    public long getId() {
        return id;
    }

    public int getUnitType() {
        return unitType;
    }

    public long getUnitId() {
        return unitId;
    }

    public float getRate() {
        return rate;
    }
    public long getCategoryId() {
        return categoryId;
    }

    public long getValueId() {
        return valueId;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isHourly() {
        return hourly;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isNightShift() {
        return nightShift;
    }

    public boolean isWeekend() {
        return weekend;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public boolean isRounded() {
        return rounded;
    }

    public boolean isCapped() {
        return capped;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public long getMinValue() {
        return minValue;
    }

    public String getNote() {
        return note;
    }

    public boolean isRecurring() {
        return recurring;
    }

}
