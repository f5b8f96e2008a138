/*
 * Holds one employer's name, id and expense-tracking flag, together with two groups of numeric
 * settings: the pp group and the overtime group. The constructor sets only name, id and
 * trackExpenses. The other fields stay at zero or false until setPpSettings and setOtSettings are
 * called. EmployerRecordActivity calls both right after construction, saves the object, and then
 * copies its values back into its extras bundle through the getters.
 */
package com.nortaria.timesheet.employers;

import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * Extends ListItem2, whose name and id fields the constructor fills, so callers can read getName
 * on an Employer as on any list item.
 */
public class Employer extends ListItem2 {
    private int ppType;
    private int ppStartType;
    private int ppStartValue;
    private int ppStartValue2;
    private long ppTime;
    private long ppDate;
    //overtime settings
    private int otType;
    private int otAutoType;
    private float otMultiplier;
    private float otMultiplier2;
    private long otMultiplier2Hour;
    private boolean otCount;
    //OT settings for the period
    private float otMultiplierPeriod;
    private float otMultiplier2Period;
    private long otMultiplierPeriodHour;
    private long otMultiplier2PeriodHour;
    private boolean otSeventhDay;
    private long otMultiplierHour;
    /**
     * Package-private, unlike the other fields; code outside the package reads it through
     * isTrackExpenses.
     */
    boolean trackExpenses;

    /**
     * In EmployerRecordActivity the matching track_expenses value decides whether the expenses tab
     * is added.
     */
    public Employer(String employerName, boolean trackExpenses, long id) {
        name = employerName;
        this.id = id;
        this.trackExpenses = trackExpenses;
    }

    public int getPpType() {
        return ppType;
    }

    /**
     * Replaces all twelve overtime values at once; there are no single-field setters, so a caller
     * changing one value must pass all the others again.
     */
    public void setOtSettings(int otType, int otAutoType, float otMultiplier, float otMultiplier2, long otMultiplier2Hour, boolean otCount,
                              float otMultiplierPeriod,
                              float otMultiplier2Period,
                              long otMultiplierPeriodHour,
                              long otMultiplier2PeriodHour,
                              boolean otSeventhDay,
                              long otMultiplierHour) {
        this.otType = otType;
        this.otAutoType = otAutoType;
        this.otMultiplier = otMultiplier;
        this.otMultiplier2 = otMultiplier2;
        this.otMultiplier2Hour = otMultiplier2Hour;
        this.otCount = otCount;

        this.otMultiplierPeriod = otMultiplierPeriod;
        this.otMultiplier2Period = otMultiplier2Period;
        this.otMultiplierPeriodHour = otMultiplierPeriodHour;
        this.otMultiplier2PeriodHour = otMultiplier2PeriodHour;
        this.otSeventhDay = otSeventhDay;
        this.otMultiplierHour = otMultiplierHour;
    }

    /**
     * Likewise sets all six pp values together; until it runs, each of them reads as zero.
     */
    public void setPpSettings(int ppType, int ppStartType, int ppStartValue, int ppStartValue2, long ppTime, long ppDate) {
        this.ppType = ppType;
        this.ppStartType = ppStartType;
        this.ppStartValue = ppStartValue;
        this.ppStartValue2 = ppStartValue2;
        this.ppTime = ppTime;
        this.ppDate = ppDate;
    }

    public int getPpStartType() {
        return ppStartType;
    }

    public int getPpStartValue() {
        return ppStartValue;
    }

    public int getPpStartValue2() {
        return ppStartValue2;
    }

    public long getPpTime() {
        return ppTime;
    }

    public int getOtType() {
        return otType;
    }

    public int getOtAutoType() {
        return otAutoType;
    }

    public float getOtMultiplier() {
        return otMultiplier;
    }

    public float getOtMultiplier2() {
        return otMultiplier2;
    }

    public long getOtMultiplier2Hour() {
        return otMultiplier2Hour;
    }

    public boolean isOtCount() {
        return otCount;
    }

    public float getOtMultiplierPeriod() {
        return otMultiplierPeriod;
    }

    public float getOtMultiplier2Period() {
        return otMultiplier2Period;
    }

    public long getOtMultiplierPeriodHour() {
        return otMultiplierPeriodHour;
    }

    public long getOtMultiplier2PeriodHour() {
        return otMultiplier2PeriodHour;
    }

    public long getPpDate() {
        return ppDate;
    }

    public boolean isOtSeventhDay() {
        return otSeventhDay;
    }

    public long getOtMultiplierHour() {
        return otMultiplierHour;
    }

    public boolean isTrackExpenses() {
        return trackExpenses;
    }
}
