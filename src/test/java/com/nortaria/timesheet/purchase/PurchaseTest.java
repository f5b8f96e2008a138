/*
 * Tests the trial kept by TrialManager and the gates placed in front of new records. The trial
 * start lives in default shared preferences under trialStart, and tests move it back in time to
 * end the trial. Past the trial, the free limit is one employer and adding another leads to
 * PurchaseActivity. The upgrade screen lists every subscription and one-time product and, with
 * nothing bought, reports purchase tier 0.
 */
package com.nortaria.timesheet.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerActivity;
import com.nortaria.timesheet.reports.ReportChecker;
import com.nortaria.timesheet.tables.EmployerTable;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** The trial and the gates in front of new records. */
public class PurchaseTest extends AppTest {

    /**
     * One day in milliseconds, used to push the trial start 15 days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void freshStartBeginsATwoWeekTrial() {
        TrialManager trial = new TrialManager();
        long start = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong("trialStart", 0);
        assertTrue(start > 0);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        end.add(Calendar.DAY_OF_MONTH, 14);
        // The trial ends 14 calendar days after its start; they are added with Calendar, so a
        // daylight-saving change in between is counted as the calendar counts it.
        assertEquals(end.getTimeInMillis(), trial.getTrialEnd());
        assertEquals(0, trial.getDaysSinceStart());
        assertTrue(trial.isAllowed(1));
        // A second initTrial leaves the stored start unchanged, so a repeated call cannot restart
        // the trial.
        new TrialManager().initTrial();
        assertEquals(start, PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong("trialStart", 0));
    }

    @Test
    public void addingASecondEmployerPastTheTrialOpensTheUpgradeScreen() {
        new EmployerTable().add(new Employer("Acme", false, 0));
        MainActivity main = startMain();
        openDrawerItem(main, R.string.employers);
        main.findViewById(R.id.fab).performClick();
        // Within the trial a second employer is allowed, and the fab opens the employer editor.
        assertEquals(EmployerActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        endTrial();
        main.findViewById(R.id.fab).performClick();
        assertEquals(PurchaseActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void pastTheTrialTheFreeLimitIsOneEmployer() {
        EmployerTable employers = new EmployerTable();
        employers.add(new Employer("Acme", false, 0));
        endTrial();
        // With one employer the limit check passes after the trial; a second employer breaks it,
        // and ReportChecker reports the same.
        assertTrue(new TrialManager().checkLimit());
        employers.add(new Employer("Globex", false, 0));
        assertFalse(new ReportChecker().isWithinFreeLimit());
        assertFalse(new TrialManager().checkLimit());
    }

    @Test
    public void upgradeScreenListsThePlansAndBuysNothing() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.upgrade);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, nextStarted(main)).setup().get();
        LinearLayout plans = purchase.findViewById(R.id.plan_list);
        assertEquals(ProductIds.getSubscriptionSkus().size() + ProductIds.getOnetimeSkus().size(), plans.getChildCount());
        // Tapping a plan in the test runtime ends in the not-bought status and leaves tier 0.
        plans.getChildAt(0).performClick();
        idle();
        assertEquals(purchase.getString(R.string.purchase_not_bought),
                ((TextView) purchase.findViewById(R.id.purchase_status)).getText().toString());
        assertEquals(0, new ReportChecker().getPurchaseTier());
    }

    private static void endTrial() {
        // Fifteen days back is past the 14-day trial.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 15 * DAY).commit();
    }

    private static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }
}
