/*
 * Robolectric tests that drive the welcome screen through each of its two start buttons. Each
 * button opens the employer editor, a name is typed, and Save hands the editor's result back to
 * the main screen. The tests then check the one stored employer and the preferences, pay period
 * and next screen that saving it produced. startWith holds these shared steps and returns the
 * stored employer, so each test checks only what its own button changes.
 */
package com.nortaria.timesheet.employers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees.EmployeeActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.PayPeriodTable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The welcome screen's start buttons create the first employer. */
public class OnboardingTest extends EmployerCase {

    /**
     * Exactly one employer must exist after the save, so this relies on an empty employer table at
     * the start, and get(0) is then the employer just made.
     */
    private static Employer startWith(int button) {
        MainActivity main = startMain();
        Activity editor = openEditor(main, main.findViewById(button));
        assertTrue(editor instanceof EmployerActivity);
        ((EditText) editor.findViewById(R.id.name_edit)).setText("Acme");
        assertTrue(save(main, editor));
        assertEquals(1, new EmployerTable().getCount());
        // Once an employer exists, the main screen's empty state is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
        return new EmployerTable().getAllRecords(null).get(0);
    }

    @Test
    public void welcomeCreatesFirstEmployer() {
        Employer acme = startWith(R.id.start_button);
        assertEquals("Acme", acme.getName());
        assertEquals(1, TimesheetUtils.getIntPref("audience"));
        assertEquals(0, acme.getOtType());
        // The three overtime fields are compared as one list, so a failure shows all three values
        // at once.
        assertEquals(Arrays.asList(720L, 480L, 2400L),
                Arrays.asList(acme.getOtMultiplier2Hour(), acme.getOtMultiplierHour(), acme.getOtMultiplierPeriodHour()));
        assertTrue(acme.isTrackExpenses() && acme.isOtSeventhDay());
        // The new employer's id is stored as the pager preference.
        assertEquals(acme.getId(), TimesheetUtils.getLongPref("employerIdPager"));
        assertEquals(1, new PayPeriodTable().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                RuntimeEnvironment.getApplication().getString(R.string.pay_period_created)));
        // Saving the first employer goes on to an employee editor flagged as a new record.
        Intent next = lastStarted();
        assertEquals(EmployeeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("newRecord", false));
    }

    @Test
    public void employeeButtonEntersOvertimeByHand() {
        // The employee button gives overtime type 1 and audience 0, where the welcome button gives
        // 0 and 1.
        assertEquals(1, startWith(R.id.start_button_employee).getOtType());
        assertEquals(0, TimesheetUtils.getIntPref("audience"));
    }
}
