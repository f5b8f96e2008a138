/*
 * Tests assigning people to employer Alpha from the employee list of its record. Each assignment
 * is made with the floating button, a person picked from the People list that the employee field
 * opens, and a typed rate, then saved through EmployerCase.save, which reports whether the editor
 * finished. alphaRecord must run before stored, since it sets the alpha field whose id stored
 * filters by. The checks cover rate and balance edits, the employeeIdPager preference, trackers
 * created and removed with assignments, refusal of a missing or repeated person, and a delete
 * blocked by an existing payout.
 */
package com.nortaria.timesheet.employees_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerCase;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.payout.PayoutItem;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.PayoutTable;
import com.nortaria.timesheet.tracker.TrackerQueries;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** A person's assignment to an employer, with rate and balance. */
public class EmployeeRateTest extends EmployerCase {

    /**
     * Set by alphaRecord, or directly by a test, before any call to stored, which reads its id.
     */
    private Employer alpha;

    /** The record of employer Alpha, opened from the Employers list, on its Employees tab. */
    private Activity alphaRecord() {
        alpha = seed("Alpha", false);
        MainActivity main = employersScreen();
        ((RecyclerView) main.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.swipable_content).performClick();
        // The tap starts the record from the main activity; lastStarted takes the newest started
        // intent and build creates and sets it up.
        idle();
        return build(lastStarted());
    }

    private static RecyclerView rv(Activity activity) {
        return activity.findViewById(R.id.rv);
    }

    /** Focuses the employee field, which opens the People list, and taps the person's row there. */
    private static void pickPerson(Activity editor, String name) {
        EditText field = editor.findViewById(R.id.employee_edit);
        // Clearing focus first makes requestFocus a real focus gain even if the field already had
        // focus.
        field.clearFocus();
        field.requestFocus();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // fragment_type 0 asks the picker for the People list; EmployerTest uses 2 for employers.
        assertEquals(0, pick.intent.getIntExtra("fragment_type", -1));
        Activity picker = build(pick.intent);
        RecyclerView people = picker.findViewById(R.id.clients_rv);
        // Finds the row whose displayed name matches and taps its content, as a user would.
        people.getChildAt(names(people).indexOf(name)).findViewById(R.id.swipable_content).performClick();
        idle();
        // Hands the picker's result code and intent back to the editor by hand, completing the
        // pick.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private Activity assign(Activity record, String name, String rate) {
        Activity editor = openEditor(record, record.findViewById(R.id.fab));
        pickPerson(editor, name);
        ((EditText) editor.findViewById(R.id.rate_edit)).setText(rate);
        // Returned unsaved, so the test can save it or check a refusal.
        return editor;
    }

    private List<Employee> stored() {
        Bundle args = new Bundle();
        args.putLong("employerId", alpha.getId());
        return new EmployeeATable().getAll(args);
    }

    @Test
    public void assignPersonToEmployer() {
        person("Ann");
        person("Bob");
        Activity record = alphaRecord();

        assertTrue(save(record, assign(record, "Ann", "15.50")));
        long annId = stored().get(0).getId();
        // Saving the first assignment stores its id in the employeeIdPager preference; Bob's later
        // save leaves it on Ann.
        assertEquals(annId, TimesheetUtils.getLongPref("employeeIdPager"));
        assertTrue(save(record, assign(record, "Bob", "20")));
        assertEquals(Arrays.asList("Ann", "Bob"), names(rv(record)));
        // Each new assignment gets a tracker, looked up by the assignment's id.
        assertNotNull(new TrackerQueries().getTracker(stored().get(1).getId()));
        assertEquals(annId, TimesheetUtils.getLongPref("employeeIdPager"));

        Activity editor = openEditor(record, rv(record).getChildAt(0).findViewById(R.id.swipable_content));
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.employee_edit)).getText().toString());
        ((EditText) editor.findViewById(R.id.rate_edit)).setText("17");
        ((EditText) editor.findViewById(R.id.balance_edit)).setText("5");
        assertTrue(save(record, editor));
        Employee ann = stored().get(0);
        // Compared through Money values, so the typed 17 and 5 match whatever scale Money stores.
        assertEquals(new Money("17").getValue(), ann.getRate().getValue());
        assertEquals(new Money("5").getValue(), ann.getBalance().getValue());
        assertEquals(new Money("20").getValue(), stored().get(1).getRate().getValue());
        assertEquals(Arrays.asList("Ann", "Bob"), names(rv(record)));
    }

    @Test
    public void assignmentNeedsANewPerson() {
        person("Ann");
        Activity record = alphaRecord();
        Activity editor = openEditor(record, record.findViewById(R.id.fab));
        // With no person picked, save is refused and a toast names the missing employee field.
        assertFalse(save(record, editor));
        assertEquals(record.getString(R.string.fill_field) + " " + record.getString(R.string.employee),
                ShadowToast.getTextOfLatestToast());

        assertTrue(save(record, assign(record, "Ann", "10")));
        // Ann is already assigned to Alpha, so a second assignment of her is refused with the
        // same-record toast and the table keeps one row.
        assertFalse(save(record, assign(record, "Ann", "12")));
        assertEquals(record.getString(R.string.same_record_plan), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
    }

    @Test
    public void removeAssignment() {
        Employer alphaSeed = seed("Alpha", false);
        long ann = person("Ann");
        long bob = person("Bob");
        // Both assignments are stored straight into the table with Money(1000) and a zero balance;
        // alpha is set afterwards so stored can read them.
        new EmployeeATable().add(new Employee(alphaSeed.getId(), ann, new Money(1000), new Money(0), 0));
        new EmployeeATable().add(new Employee(alphaSeed.getId(), bob, new Money(1000), new Money(0), 0));
        alpha = alphaSeed;
        long annAssignment = stored().get(0).getId();
        // A payout tied to Ann's assignment is what blocks her removal below.
        new PayoutTable().add(new PayoutItem(System.currentTimeMillis(), alpha.getId(), annAssignment,
                new Money(500), "", 0));
        MainActivity main = employersScreen();
        rv(main).getChildAt(0).findViewById(R.id.swipable_content).performClick();
        idle();
        Activity record = build(lastStarted());

        // Swiping Ann's row shows a dialog naming payouts as the reason; its positive button
        // closes it and both rows remain.
        swipe(record, rv(record), 0);
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(message, message.startsWith(record.getString(R.string.unable_delete)));
        assertTrue(message, message.contains(record.getString(R.string.payouts)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Ann", "Bob"), names(rv(record)));

        long bobAssignment = stored().get(1).getId();
        assertNotNull(new TrackerQueries().getTracker(bobAssignment));
        // Bob has no payouts, so his swipe removes the row, the stored assignment and its tracker
        // before any undo.
        swipe(record, rv(record), 1);
        assertEquals(Arrays.asList("Ann"), names(rv(record)));
        assertEquals(1, stored().size());
        assertNull(new TrackerQueries().getTracker(bobAssignment));

        // shown searches the whole window for visible undo text; tapping it restores the row and
        // the stored assignment, and the tracker is then looked up by the id now stored.
        shown(record.getWindow().getDecorView(), record.getString(R.string.undo)).performClick();
        idle();
        assertEquals(Arrays.asList("Ann", "Bob"), names(rv(record)));
        assertEquals(2, stored().size());
        assertNotNull(new TrackerQueries().getTracker(stored().get(1).getId()));
    }
}
