package com.nortaria.timesheet.employers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees.EmployeeActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.PayPeriodTable;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the welcome screen's start button creates the first employer. */
public class OnboardingTest extends AppTest {

    @Test
    public void welcomeCreatesFirstEmployer() {
        MainActivity main = startMain();
        main.findViewById(R.id.start_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EmployerActivity.class.getName(), started.intent.getComponent().getClassName());

        EmployerActivity editor = Robolectric.buildActivity(EmployerActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.name_edit)).setText("Acme");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        assertEquals(1, new EmployerTable().getCount());
        long id = new EmployerTable().getAllRecords(null).get(0).getId();
        Employer acme = new EmployerTable().getRecord(id);
        assertEquals("Acme", acme.getName());
        assertEquals(1, TimesheetUtils.getIntPref("audience"));
        assertEquals(0, acme.getOtType());
        assertEquals(Arrays.asList(720L, 480L, 2400L),
                Arrays.asList(acme.getOtMultiplier2Hour(), acme.getOtMultiplierHour(), acme.getOtMultiplierPeriodHour()));
        assertTrue(acme.isTrackExpenses() && acme.isOtSeventhDay());
        assertEquals(id, TimesheetUtils.getLongPref("employerIdPager"));
        assertEquals(1, new PayPeriodTable().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.pay_period_created)));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmployeeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("newRecord", false));
    }

    @Test
    public void employeeButtonEntersOvertimeByHand() {
        MainActivity main = startMain();
        main.findViewById(R.id.start_button_employee).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EmployerActivity editor = Robolectric.buildActivity(EmployerActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.name_edit)).setText("Self");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertEquals(0, TimesheetUtils.getIntPref("audience"));
        assertEquals(1, new EmployerTable().getAllRecords(null).get(0).getOtType());
    }
}
