/*
 * Drives the employer list, its editor and the employer record through MainActivity and activities
 * built from the intents they start. Employers, people, assignments and shifts are stored straight
 * into the tables. The list is read back by row name, the editor is filled and saved with the
 * EmployerCase helpers, and the stored records are compared field by field. The checks cover sort
 * order and a refresh by broadcast, a picker showing the same list, and validation of the name,
 * the minutes and the pay period. They also cover the anchor-date weekday, the trial limit, the
 * record's tabs, editing with a change warning, and deletion with its confirmation and cascade.
 */
package com.nortaria.timesheet.employers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.PayPeriodTable;
import com.nortaria.timesheet.tables.ShiftTable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The employer list, editor and record. */
public class EmployerTest extends EmployerCase {

    private static RecyclerView rv(Activity activity) {
        return activity.findViewById(R.id.rv);
    }

    /**
     * Before building the record, checks that the started intent targets the record activity;
     * lastStarted also empties older starts so later reads begin fresh.
     */
    private static Activity openRecord(MainActivity main, int row) {
        rv(main).getChildAt(row).findViewById(R.id.swipable_content).performClick();
        idle();
        Intent started = lastStarted();
        assertEquals(EmployerRecordActivity.class.getName(), started.getComponent().getClassName());
        return build(started);
    }

    /**
     * Reads the tab titles from the TabLayout's first child, the strip with one view per tab; the
     * loop stops at the first index for which getTabAt returns null.
     */
    private static List<String> tabs(Activity record) {
        TabLayout tabLayout = record.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; tabLayout.getTabAt(i) != null; i++) {
            names.add(textOf(((android.view.ViewGroup) tabLayout.getChildAt(0)).getChildAt(i)));
        }
        return names;
    }

    @Test
    public void listEmployers() {
        seed("Beta", false);
        seed("Alpha", false);
        MainActivity main = employersScreen();
        // Beta was stored before Alpha, yet Alpha is listed first: the list is ordered by name,
        // not by insertion.
        assertEquals(Arrays.asList("Alpha", "Beta"), names(rv(main)));

        seed("Gamma", false);
        // Gamma shows up only after the updateEmployers broadcast is sent and the looper idles.
        main.sendBroadcast(new Intent("updateEmployers"));
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(rv(main)));

        // fragment_type 2 opens the picker on the employer list; tapping row 1 returns Beta's name
        // in the result intent.
        Intent pick = new Intent(main, PickActivity.class).putExtra("fragment_type", 2);
        Activity picker = build(pick);
        rv(picker).getChildAt(1).findViewById(R.id.swipable_content).performClick();
        assertEquals("Beta", shadowOf(picker).getResultIntent().getStringExtra("name"));
        assertEquals(rv(main).getChildCount(), rv(picker).getChildCount());
    }

    @Test
    public void addEmployer() {
        seed("Alpha", false);
        MainActivity main = employersScreen();
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        ((EditText) editor.findViewById(R.id.name_edit)).setText("Beta");
        assertTrue(save(main, editor));

        assertEquals(Arrays.asList("Alpha", "Beta"), names(rv(main)));
        // Saving a new employer goes on to start its record with name and id extras; the id is
        // checked against the table.
        Intent record = lastStarted();
        assertEquals(EmployerRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("Beta", record.getStringExtra("name"));
        assertEquals("Beta", new EmployerTable().getRecord(record.getLongExtra("id", 0)).getName());
    }

    @Test
    public void editorRefusesBadInput() {
        MainActivity main = employersScreen();
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        EditText name = editor.findViewById(R.id.name_edit);

        // A blank name fails first, with the error shown under the name field rather than as a
        // toast.
        name.setText("   ");
        assertFalse(save(main, editor));
        assertNotNull(shown(editor.findViewById(R.id.input_layout_name), editor.getString(R.string.err_msg_name)));

        name.setText("Acme");
        ((EditText) editor.findViewById(R.id.min_edit)).setText("75");
        assertFalse(save(main, editor));
        assertEquals(editor.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.min_edit)).setText("");

        ((Spinner) editor.findViewById(R.id.pp_type)).setSelection(2);
        // Idling after choosing pay period type 2 lets the start-value spinners settle before both
        // are set to position 3; that pair is refused with the err_msg_max toast.
        idle();
        ((Spinner) editor.findViewById(R.id.pp_start_value)).setSelection(3);
        ((Spinner) editor.findViewById(R.id.pp_start_value2)).setSelection(3);
        idle();
        assertFalse(save(main, editor));
        assertEquals(editor.getString(R.string.err_msg_max), ShadowToast.getTextOfLatestToast());
        // None of the three refused saves stored an employer.
        assertEquals(0, new EmployerTable().getCount());
    }

    @Test
    public void anchorDateMustFallOnTheStartDay() {
        MainActivity main = employersScreen();
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        EditText date = editor.findViewById(R.id.pp_date_edit);
        String before = date.getText().toString();
        // Position plus one is compared with Calendar.DAY_OF_WEEK values, which run from 1 for
        // Sunday to 7 for Saturday.
        int weekday = ((Spinner) editor.findViewById(R.id.pp_start_value)).getSelectedItemPosition() + 1;
        Calendar day = Calendar.getInstance();
        // A day about a month ahead, moved off the selected weekday, is picked first; it must be
        // refused with the weekday toast and leave the field text unchanged.
        day.add(Calendar.MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) == weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        pickDate(editor, day);
        assertEquals(editor.getString(R.string.err_msg_dow), ShadowToast.getTextOfLatestToast());
        assertEquals(before, date.getText().toString());

        // Moving ahead to the next matching weekday makes the pick valid, and the field shows it
        // in the locale's date format.
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        pickDate(editor, day);
        assertEquals(android.text.format.DateFormat.getDateFormat(editor).format(day.getTime()),
                date.getText().toString());
    }

    /**
     * Opens the date dialog from the field, sets the day and presses the positive button;
     * Calendar's 0-based month matches what updateDate takes.
     */
    private static void pickDate(Activity editor, Calendar day) {
        editor.findViewById(R.id.pp_date_edit).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void expiredTrialOpensPurchaseInsteadOfEditor() {
        seed("Alpha", false);
        // 30 days is 2,592,000,000 ms; the trial start is set that far back before the screen
        // starts.
        long month = 30L * 24 * 60 * 60 * 1000;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("trialStart", System.currentTimeMillis() - month).commit();
        MainActivity main = employersScreen();
        // With one employer stored and the trial over, the floating button starts the purchase
        // screen in place of the editor.
        main.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void openEmployerRecord() {
        seed("Alpha", false);
        seed("Beta", true);
        MainActivity main = employersScreen();
        String employees = main.getString(R.string.employees);
        String shiftTypes = main.getString(R.string.shiftTypes);
        String extra = main.getString(R.string.extra_p_d);
        String projects = main.getString(R.string.projects);

        // Alpha does not track expenses and shows four tabs; Beta does and gets an expenses tab in
        // fourth place, five in all.
        Activity alpha = openRecord(main, 0);
        assertEquals("Alpha", String.valueOf(alpha.getTitle()));
        assertEquals(Arrays.asList(employees, shiftTypes, extra, projects), tabs(alpha));
        assertNotNull(alpha.findViewById(R.id.fab));

        Activity beta = openRecord(main, 1);
        assertEquals("Beta", String.valueOf(beta.getTitle()));
        assertEquals(Arrays.asList(employees, shiftTypes, extra, main.getString(R.string.expenses), projects),
                tabs(beta));
    }

    @Test
    public void editEmployerSettings() {
        Employer settings = new Employer("Alpha", false, 0);
        // The pay period and overtime values checked below, such as 720, 2400 and 480 and the 1.25
        // multiplier, must survive an edit that changes only the name and the expenses switch.
        settings.setPpSettings(1, 0, 3, 0, 0, 0);
        settings.setOtSettings(0, 1, 1.5f, 2f, 720, true, 1.25f, 0f, 2400, 0, true, 480);
        Employer alpha = seed(settings);
        seed("Beta", false);
        long now = System.currentTimeMillis();
        // Alpha gets a one-hour shift (3,600,000 ms). Saving Alpha's edit shows the
        // employer-changed warning, while an unchanged save of Beta, which has no shift, shows
        // none.
        new ShiftTable().addShift(new ShiftDetails(now, now + 3600000, alpha.getId(), 0, 0, 0, "", 0));
        MainActivity main = employersScreen();

        Activity record = openRecord(main, 0);
        Activity editor = editorOf(record);
        assertEquals("Alpha", ((EditText) editor.findViewById(R.id.name_edit)).getText().toString());
        ((EditText) editor.findViewById(R.id.name_edit)).setText("Alpha Ltd");
        // Turning on the expenses switch is why the record then shows five tabs.
        editor.findViewById(R.id.expenses_switch).performClick();
        assertTrue(save(record, editor));

        Employer stored = new EmployerTable().getRecord(alpha.getId());
        assertEquals("Alpha Ltd", stored.getName());
        assertTrue(stored.isTrackExpenses() && stored.isOtCount() && stored.isOtSeventhDay());
        assertEquals(Arrays.asList(1, 3, 1), Arrays.asList(stored.getPpType(), stored.getPpStartValue(), stored.getOtAutoType()));
        assertEquals(Arrays.asList(720L, 2400L, 480L),
                Arrays.asList(stored.getOtMultiplier2Hour(), stored.getOtMultiplierPeriodHour(), stored.getOtMultiplierHour()));
        assertEquals(1.25f, stored.getOtMultiplierPeriod(), 0);
        assertEquals("Alpha Ltd", String.valueOf(record.getTitle()));
        assertEquals(5, tabs(record).size());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(record.getString(R.string.employer_changed), String.valueOf(shadowOf(warning).getMessage()));
        assertEquals(Arrays.asList("Alpha Ltd", "Beta"), names(rv(main)));

        // Reset so that the null check below sees only dialogs raised by Beta's save.
        ShadowAlertDialog.reset();
        Activity beta = openRecord(main, 1);
        assertTrue(save(beta, editorOf(beta)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Taps the record's edit action and builds the editor it starts for a result.
     */
    private static Activity editorOf(Activity record) {
        shadowOf(record).clickMenuItem(R.id.action_edit);
        return build(shadowOf(record).getNextStartedActivityForResult().intent);
    }

    @Test
    public void deleteEmployer() {
        Employer alpha = seed("Alpha", false);
        Employer beta = seed("Beta", false);
        long ann = person("Ann");
        // Ann is assigned to both employers, so the delete can be seen to remove only Alpha's
        // assignment.
        new EmployeeATable().add(new Employee(alpha.getId(), ann, new Money(0), new Money(0), 0));
        new EmployeeATable().add(new Employee(beta.getId(), ann, new Money(0), new Money(0), 0));
        // The table holds one pay period here and none after Alpha's delete.
        assertEquals(1, new PayPeriodTable().getCount());
        MainActivity main = employersScreen();

        // Swiping Beta and pressing the negative button of the delete-employer dialog cancels,
        // leaving both rows.
        swipe(main, rv(main), 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.delete_employer), String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta"), names(rv(main)));

        swipe(main, rv(main), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Beta"), names(rv(main)));
        assertNull(new EmployerTable().getRecord(alpha.getId()));
        // getAll for the deleted employer's id returns null rather than an empty list, while Beta
        // keeps its single assignment.
        assertNull(allOf(alpha.getId()));
        assertEquals(0, new PayPeriodTable().getCount());
        assertEquals(1, allOf(beta.getId()).size());
        // Alpha's name still appears in a visible text somewhere in the window after its row is
        // gone.
        assertNotNull(shown(main.getWindow().getDecorView(), "Alpha"));
    }

    private static List<Employee> allOf(long employerId) {
        Bundle args = new Bundle();
        args.putLong("employerId", employerId);
        return new EmployeeATable().getAll(args);
    }
}
