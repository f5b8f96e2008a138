/*
 * Opens Other apps from the drawer and checks that tapping the one listed app starts an
 * ACTION_VIEW intent for that app's store page.
 */
package com.nortaria.timesheet.nortaria.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Other apps lists the apps and opens the tapped one's store page. */
public class AppsActivityTest extends AppTest {

    @Test
    public void tappingAnAppOpensItsStorePage() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.apps);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, started).setup().get();
        // The list fills after setup, so the queued work must run before its rows are counted.
        idle();
        RecyclerView list = apps.findViewById(R.id.rv);
        assertEquals(1, list.getChildCount());

        // The click listener sits on the row's swipable_content view, not on the row root.
        list.getChildAt(0).findViewById(R.id.swipable_content).performClick();
        Intent view = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("id=com.nortaria.worklog"));
    }
}
