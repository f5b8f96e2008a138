package com.nortaria.timesheet.purchase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.reports.ReportChecker;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;

import java.util.Calendar;
import java.util.Date;

/**
 * The trial and the gates in front of new records. The first start of the app (App.onCreate ->
 * initTrial) stores the trial's start in the default SharedPreferences, and later starts keep it.
 * While the trial runs every gate passes. After it, what is bought decides, with the tiers of
 * reports/ReportChecker: 3 (pro) has no limit, 2 (standard) allows one employer, 1 (basic) allows
 * one person, 0 (nothing bought) allows one of each.
 */
public class TrialManager {

    /**
     * Length of the trial in days. Nothing in the code or its strings names it. MainActivity
     * offers the half-price plan on days 5 to 12 of the trial, and only before the trial's end day,
     * so the trial runs past day 12: two weeks is taken.
     */
    private static final int TRIAL_DAYS = 14;

    /** Preference holding the trial's start (epoch milliseconds). */
    private static final String TRIAL_START_KEY = "trialStart";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /**
     * Records now as the trial's start, unless a start is already stored.
     */
    public void initTrial() {
        SharedPreferences preferences = getPreferences();
        if (!preferences.contains(TRIAL_START_KEY)) {
            preferences.edit().putLong(TRIAL_START_KEY, System.currentTimeMillis()).commit();
        }
    }

    /**
     * 0 when no trial has been started.
     */
    private long getTrialStart() {
        return getPreferences().getLong(TRIAL_START_KEY, 0);
    }

    /**
     * The moment the trial ends: its start plus TRIAL_DAYS calendar days.
     */
    public long getTrialEnd() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTrialStart());
        c.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
        return c.getTimeInMillis();
    }

    /**
     * Calendar days from the trial's start day to today; 0 on the day it starts.
     */
    public long getDaysSinceStart() {
        long startDay = PeriodUtils.startOfDay(getTrialStart());
        long today = PeriodUtils.startOfDay(System.currentTimeMillis());
        // Rounded, because a day across a daylight-saving change has 23 or 25 hours.
        return Math.round((double) (today - startDay) / DAY_MILLIS);
    }

    /**
     * From the stored start until the end. Without a stored start there is no trial, and a clock
     * set back before the start does not count as inside it.
     */
    private boolean isTrialRunning() {
        long start = getTrialStart();
        long now = System.currentTimeMillis();
        return start > 0 && now >= start && now < getTrialEnd();
    }

    /**
     * The gate in front of new shifts and documents: inside the trial, or while the stored
     * employers and employees fit what is bought (ReportChecker).
     */
    public boolean checkLimit() {
        return isTrialRunning() || new ReportChecker().isWithinFreeLimit();
    }

    /**
     * Whether one more may be added: kind 1 an employer, kind 2 a person. Inside the trial always;
     * after it, while the plan bought leaves room for one more.
     */
    public boolean isAllowed(int kind) {
        if (isTrialRunning())
            return true;
        int tier = new ReportChecker().getPurchaseTier();
        if (tier == 3)
            return true;
        if (kind == 1) {
            // Basic limits only people; standard and nothing bought allow one employer.
            return tier == 1 || new EmployerTable().getCount() < 1;
        } else if (kind == 2) {
            // Standard limits only employers; basic and nothing bought allow one person.
            return tier == 2 || new EmployeeTable().getCount() < 1;
        }
        return false;
    }

    /**
     * The plan bought, else the trial with its end date, else the free plan.
     */
    public String getPlanName() {
        App app = App.getInstance();
        int tier = new ReportChecker().getPurchaseTier();
        if (tier == 3)
            return app.getString(R.string.plan_name_pro);
        if (tier == 2)
            return app.getString(R.string.plan_name_standard);
        if (tier == 1)
            return app.getString(R.string.plan_name_basic);
        if (isTrialRunning())
            return app.getString(R.string.plan_name_trial) + " " +
                    DateFormat.getMediumDateFormat(app).format(new Date(getTrialEnd()));
        return app.getString(R.string.plan_name_free);
    }
}
