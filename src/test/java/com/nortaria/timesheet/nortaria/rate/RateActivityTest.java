/*
 * Records a bought "pro" purchase by replacing ReportCalculator's static purchases map. It then
 * reloads the work log from the drawer, up to five times, until RateActivity is started. That
 * intent builds two separate rating screens. The good-mood answer must finish the screen and open
 * this app's store page, and the bad-mood answer must start some activity for feedback.
 */
package com.nortaria.timesheet.nortaria.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.g;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.reports.ReportCalculator;
import com.nortaria.timesheet.tables.EmployerTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * With a subscription bought, the fifth work-log load asks for a rating; a happy answer
 * opens the store page, an unhappy one the feedback mail. Billing answers unpaid, so the purchase
 * is recorded here, in the test alone.
 */
public class RateActivityTest extends AppTest {

    @Test
    public void fifthWorkLogLoadOfAPayingUserAsksForARating() {
        // An employer exists before the main screen starts.
        new EmployerTable().add(new Employer("Acme", false, 0));
        MainActivity main = startMain();
        Map<String, g> bought = new HashMap<>();
        bought.put("pro", ReflectionHelpers.callConstructor(g.class, ClassParameter.from(String.class, "pro")));
        // The map is written through reflection into the private static field.
        ReflectionHelpers.setStaticField(ReportCalculator.class, "purchases", bought);

        Intent rate = null;
        // The loop stops as soon as the rating intent is seen. Five loads without it make the
        // assertNotNull below fail.
        for (int load = 0; load < 5 && rate == null; load++) {
            openDrawerItem(main, R.string.workLog);
            // Every intent this load started is drained, because the rating screen need not be the
            // first one started or the only one.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (RateActivity.class.getName().equals(started.getComponent().getClassName())) {
                    rate = started;
                }
            }
        }
        assertNotNull(rate);

        RateActivity happy = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        happy.findViewById(R.id.mood).performClick();
        happy.findViewById(R.id.rate).performClick();
        assertTrue(happy.isFinishing());
        Intent store = shadowOf(happy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is identified by this app's package name.
        assertTrue(store.getDataString().endsWith("id=" + happy.getPackageName()));

        // A second instance is built from the same intent, so the bad-mood path starts from a
        // fresh screen.
        RateActivity unhappy = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        unhappy.findViewById(R.id.mood_bad).performClick();
        unhappy.findViewById(R.id.report).performClick();
        assertNotNull(shadowOf(unhappy).getNextStartedActivity());
    }
}
