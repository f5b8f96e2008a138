/*
 * Drives MainActivity through startMain and the drawer helpers of AppTest. Fragment items are
 * checked by the title they give the activity, and activity items by the intent they start for
 * result. Launch prompts are checked by the latest AlertDialog after launchCount, appVersion or
 * trialStart is written to the default preferences before another startMain. Within one test every
 * startMain builds a new activity over the same preferences, so the order of the writes and
 * launches matters.
 */
package com.nortaria.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.nortaria.timesheet.nortaria.about.AboutActivity;
import com.nortaria.timesheet.nortaria.apps.AppsActivity;
import com.nortaria.timesheet.nortaria.backups.BackupsActivity;
import com.nortaria.timesheet.offers.SimpleOfferActivity;
import com.nortaria.timesheet.purchase.PurchaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer opens each screen, back closes it, and the launch prompts. */
public class MainActivityTest extends AppTest {

    @Test
    public void drawerOpensEveryScreen() {
        MainActivity activity = startMain();
        // These items replace the screen's fragment and set the activity's title to their own
        // label instead of starting an activity.
        int[] fragments = {R.string.time_tracker, R.string.employers, R.string.reports, R.string.people,
                R.string.time_types, R.string.ecats, R.string.m_units, R.string.taxes, R.string.workLog};
        for (int label : fragments) {
            openDrawerItem(activity, label);
            assertEquals(activity.getString(label), String.valueOf(activity.getTitle()));
        }
        int[] labels = {R.string.backups, R.string.action_settings, R.string.upgrade, R.string.about, R.string.apps};
        Class<?>[] screens = {BackupsActivity.class, SettingsActivity.class, PurchaseActivity.class,
                AboutActivity.class, AppsActivity.class};
        // labels and screens are parallel arrays; each item starts its screen for result, and
        // every loop pass consumes the next recorded start, so item and screen stay paired.
        for (int i = 0; i < labels.length; i++) {
            openDrawerItem(activity, labels[i]);
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void backClosesOpenDrawer() {
        MainActivity activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes the drawer, and the activity keeps running.
        activity.onBackPressed();
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchPromptsFollowTheLaunchCount() {
        startMain();
        assertNull("a fresh install shows no what's new", ShadowAlertDialog.getLatestAlertDialog());

        // Written before the next startMain, so that launch reads 9; the dialog it shows becomes
        // the latest one.
        setLaunchCount(9);
        startMain();
        assertEquals(App.getInstance().getString(R.string.hint_st), latestMessage());

        setLaunchCount(13);
        startMain();
        assertEquals(App.getInstance().getString(R.string.hint_widget), latestMessage());

        // With appVersion stored as 123, the next launch shows the what's-new dialog; only the end
        // of its message is checked, because other text may come before whatsnew_text.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt("appVersion", 123).commit();
        startMain();
        assertTrue(latestMessage().endsWith(App.getInstance().getString(R.string.whatsnew_text)));
    }

    @Test
    public void halfPriceOfferOpensOnceInTheTrialsSecondWeek() {
        // The trial is set to have begun six days ago; the first launch starts the offer, and a
        // second launch over the same preferences starts nothing.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit();
        MainActivity first = startMain();
        Intent offer = shadowOf(first).getNextStartedActivity();
        assertEquals(SimpleOfferActivity.class.getName(), offer.getComponent().getClassName());
        MainActivity second = startMain();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    private static void setLaunchCount(int count) {
        // commit writes the count synchronously, before the caller's next startMain.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt("launchCount", count).commit();
    }

    private static String latestMessage() {
        // Needs a dialog to have been shown; String.valueOf turns the message into plain text for
        // the comparison.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
