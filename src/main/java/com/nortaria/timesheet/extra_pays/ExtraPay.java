/*
 * Holds one employer's extra-pay rule as a list item: its kind and period, how the amount is
 * computed, the conditions under which it applies (a time window, days of the week, after an
 * hour), its unit and whether it is taxable. Every field except employer and unitName is set once
 * by the constructor and only read back through getters. The item id is copied into both itemId
 * and id from ListItem2; in the extra-pay list an item id of -1 marks a title row rather than a
 * real rule.
 */
package com.nortaria.timesheet.extra_pays;

import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.ListItem2;

public class ExtraPay extends ListItem2 {
    /**
     * These codes are plain ints. The constructor stores the kind and calculation method as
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

    /**
     * The kind column: 0 adds to the pay, anything else is a deduction.
     */
    public static int KIND_ADDITION = 0;

    private int kind;
    /**
     * Stored and returned unchanged; no constants in this class describe its values.
     */
    private int kindPeriod;
    private int calcMethod;
    /**
     * Both a long and a float value are kept side by side; nothing here ties either one to
     * calcMethod.
     */
    private long valueLong;
    private float valueFloat;
    private boolean condTime;
    /**
     * Start and end times are plain longs with no unit or range enforced here; condNextDay is a
     * separate flag stored alongside them.
     */
    private long condStartTime;
    private long condEndTime;
    private boolean condNextDay;
    /**
     * The master days flag and the seven per-day flags are stored independently; nothing in this
     * class keeps them consistent.
     */
    private boolean condDays;
    private boolean condDay1;
    private boolean condDay2;
    private boolean condDay3;
    private boolean condDay4;
    private boolean condDay5;
    private boolean condDay6;
    private boolean condDay7;
    private boolean condAfter;
    /**
     * Paired with condAfter; both are stored as given with no check that the hour is set when the
     * flag is true.
     */
    private long condAfterHour;
    private long mUnitId;
    private boolean taxable;
    private String unitName;
    private long employerId;
    private Employer employer;

    /**
     * The parameters follow the extra_pays columns; cond_day1 to cond_day7 are Sunday to
     * Saturday. Swapping neighbouring arguments of the same type still compiles, so
     * check the order at every call.
     */
    public ExtraPay(long employerId, String name, int kind, int kindPeriod, int calcMethod, long valueLong,
                    float valueFloat, boolean condTime, long condStartTime, long condEndTime, boolean condNextDay,
                    boolean condDays, boolean condDay1, boolean condDay2, boolean condDay3,
                    boolean condDay4, boolean condDay5, boolean condDay6, boolean condDay7,
                    boolean condAfter, long condAfterHour, long mUnitId, boolean taxable,
                    long itemId) {
        // name, itemId and id are fields inherited from ListItem2 and are assigned directly after
        // the superclass constructor runs.
        super();
        this.name = name;
        this.kind = kind;
        this.kindPeriod = kindPeriod;
        this.itemId = itemId;
        // id and itemId always hold the same value after construction, so code reading either sees
        // the same row id.
        this.id = itemId;
        // Only the employer id is kept; the Employer object itself arrives later through
        // setEmployer.
        this.employerId = employerId;
        this.calcMethod = calcMethod;
        this.valueLong = valueLong;
        this.valueFloat = valueFloat;
        this.condTime = condTime;
        this.condStartTime = condStartTime;
        this.condEndTime = condEndTime;
        this.condNextDay = condNextDay;
        this.condDays = condDays;
        this.condDay1 = condDay1;
        this.condDay2 = condDay2;
        this.condDay3 = condDay3;
        this.condDay4 = condDay4;
        this.condDay5 = condDay5;
        this.condDay6 = condDay6;
        this.condDay7 = condDay7;
        this.condAfter = condAfter;
        this.condAfterHour = condAfterHour;
        this.mUnitId = mUnitId;
        this.taxable = taxable;
    }

    public int getKind() {
        return kind;
    }

    /**
     * employer and unitName are not part of the constructor and stay null until these setters run.
     */
    public void setEmployer(Employer employer) {
        this.employer = employer;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getKindPeriod() {
        return kindPeriod;
    }

    public long getEmployerId() {
        return employerId;
    }

    public int getCalcMethod() {
        return calcMethod;
    }

    public long getValueLong() {
        return valueLong;
    }

    public float getValueFloat() {
        return valueFloat;
    }
    public long getCondStartTime() {
        return condStartTime;
    }

    public long getCondEndTime() {
        return condEndTime;
    }

    public boolean isCondTime() {
        return condTime;
    }

    public boolean isCondNextDay() {
        return condNextDay;
    }

    public boolean isCondDays() {
        return condDays;
    }

    public boolean isCondDay1() {
        return condDay1;
    }

    public boolean isCondDay2() {
        return condDay2;
    }

    public boolean isCondDay3() {
        return condDay3;
    }

    public boolean isCondDay4() {
        return condDay4;
    }

    public boolean isCondDay5() {
        return condDay5;
    }

    public boolean isCondDay6() {
        return condDay6;
    }

    public boolean isCondDay7() {
        return condDay7;
    }

    public boolean isCondAfter() {
        return condAfter;
    }

    public long getCondAfterHour() {
        return condAfterHour;
    }

    /**
     * Returns the unit id from the constructor, while getUnitName returns whatever setUnitName
     * stored, so the two match only if the caller sets the matching name.
     */
    public long getMUnitId() {
        return mUnitId;
    }

    /**
     * Null until setUnitName has been called.
     */
    public String getUnitName() {
        return unitName;
    }

    public boolean isTaxable() {
        return taxable;
    }

}
