/*
 * Checks that a launch seven days into the trial opens the half-price offer, that its text starts
 * with the half-price plan, and that tapping its buy button closes the offer and starts the
 * purchase screen.
 */
package com.nortaria.timesheet.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.purchase.PurchaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The half-price offer shown on a launch in the trial's second week. */
public class SimpleOfferActivityTest extends AppTest {

    @Test
    public void offerLeadsToTheUpgradeScreen() {
        // Backdates the trial start by exactly seven days so the launch falls in the trial's
        // second week.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000).commit();
        MainActivity main = startMain();
        // The launch only records the offer intent, so it is built here into a fresh activity and
        // set up.
        Intent offerIntent = shadowOf(main).getNextStartedActivity();
        SimpleOfferActivity offer = Robolectric.buildActivity(SimpleOfferActivity.class, offerIntent).setup().get();
        String text = ((TextView) offer.findViewById(R.id.str)).getText().toString();
        assertTrue(text, text.startsWith(offer.getString(R.string.plan_pro_halfprice)));

        offer.findViewById(R.id.buyPro_halfprice).performClick();
        // The offer closes itself before the purchase screen is checked.
        assertTrue(offer.isFinishing());
        assertEquals(PurchaseActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
    }
}
