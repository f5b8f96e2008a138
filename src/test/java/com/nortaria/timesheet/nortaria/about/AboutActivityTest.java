/*
 * Opens About from the drawer and checks the version and plan labels, the share action and the
 * licences dialog. Each check goes through Robolectric shadows of the started intents and the
 * shown dialogs.
 */
package com.nortaria.timesheet.nortaria.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.purchase.TrialManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** About shows the version and plan, shares the app and lists the licences. */
public class AboutActivityTest extends AppTest {

    @Test
    public void aboutShowsVersionPlanShareAndLicences() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.about);
        // The drawer starts About for result, so the intent comes from the for-result queue and is
        // used to build the real activity.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();

        assertTrue(((TextView) about.findViewById(R.id.app_ver)).getText().toString().endsWith("1.24"));
        // The plan label must match whatever a fresh TrialManager reports, not a fixed string.
        assertEquals(new TrialManager().getPlanName(), ((TextView) about.findViewById(R.id.app_fversion)).getText().toString());

        about.findViewById(R.id.share_text).performClick();
        Intent share = shadowOf(about).getNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing may start a chooser that carries the send intent in EXTRA_INTENT, or the send
        // intent itself. Either way the action must be ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, (sent != null ? sent : share).getAction());

        about.findViewById(R.id.license_text).performClick();
        // The dialog shows only after the queued work on the main looper has run.
        idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertNotNull(licences);
        assertTrue(licences.isShowing());
    }
}
