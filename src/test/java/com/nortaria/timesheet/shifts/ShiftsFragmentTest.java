/*
 * Checks the work log on the main screen. It covers listing, adding, editing, viewing,
 * recalculating and deleting shifts, choosing the employer and employee from the toolbar, the
 * screen with no or a missing employer, weekly overtime, editor refusals and the gate after the
 * trial. Most tests seed data and two shifts through WorkLogTest, act through the screen, then
 * read stored shifts back with shiftAt by start hour. The pay figures fit 2000 per hour regular,
 * 3000 for the first overtime level and 4000 for the second.
 */
package com.nortaria.timesheet.shifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.pick_item.PickDialog;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shifts and their documents from the work log. */
public class ShiftsFragmentTest extends WorkLogTest {

    @Test
    public void viewWorkLog() {
        seed();
        twoShifts();
        assertEquals("Acme", String.valueOf(main.getTitle()));
        assertEquals(2, rows().getChildCount());
        assertTrue(((TextView) main.findViewById(R.id.period_button)).getText().length() > 0);
        // the row of the long shift shows its pay with both overtime levels
        java.util.List<String> totals = new java.util.ArrayList<>();
        // Row order is not assumed: both rows' totals are collected, and one must hold the long
        // shift's pay, 16000 + 3000 + 4000 = 23000.
        for (int i = 0; i < 2; i++) {
            totals.add(String.valueOf(((TextView) rows().getChildAt(i).findViewById(R.id.total_amount)).getText()));
        }
        assertTrue(totals.toString(), totals.contains(new Money(23000).format()));
    }

    /** No employer: the toolbar's actions are hidden; a stored employer that is gone: the choose-employer hint. */
    @Test
    public void workLogStates() {
        // With no employer stored, the employer action is hidden.
        main = startMain();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_employer).isVisible());
        new EmployerTable().add(new Employer("Acme", false, 0));
        // Pointing the saved work log employer at 5, which matches none of the stored employers
        // here, brings up the choose-employer title and hint.
        TimesheetUtils.putLongPref("employerIdPager", 5);
        main = startMain();
        assertEquals(main.getString(R.string.choose_employer), String.valueOf(main.getTitle()));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.empty_employer).getVisibility());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_employer).isVisible());
    }

    @Test
    public void addShift() {
        seed();
        twoShifts();
        ShiftDetails longShift = shiftAt(8);
        // The shift at 8 has a 60-minute break, 480 regular minutes, then 60 minutes at each
        // overtime level. 480 minutes at 2000 per hour give 16000, and the two overtime hours give
        // 3000 and 4000.
        assertEquals(60, longShift.getBreaks());
        assertEquals(480, longShift.getRegularHours());
        assertEquals(60, longShift.getOtHours());
        assertEquals(60, longShift.getOtHours2());
        assertEquals(16000, longShift.getRegularPay().getValue());
        assertEquals(3000, longShift.getOvertimePay().getValue());
        assertEquals(4000, longShift.getDoubleTimePay().getValue());
        ShiftDetails nightShift = shiftAt(20);
        // The shift at 20 stays within regular time: 480 minutes, no overtime.
        assertEquals(480, nightShift.getRegularHours());
        assertEquals(0, nightShift.getOtHours() + nightShift.getOtHours2());
        assertEquals(16000, nightShift.getRegularPay().getValue());
    }

    /** Weekly overtime above 10 h: a shift added before a later one pushes the later one into overtime. */
    @Test
    public void weeklyOvertime() {
        Employer weekly = new Employer("Acme", false, 0);
        // 600 is the 10 h weekly limit in minutes; the 1.5 rate shows in the overtime pay below.
        weekly.setOtSettings(0, 1, 0, 0, 0, false, 1.5f, 2f, 600, 0, false, 0);
        seed(weekly);
        addShift(20, -1);
        assertEquals(480, shiftAt(20).getRegularHours());
        // The shift at 8 is added after the night shift yet keeps 480 regular minutes. That leaves
        // 600 − 480 = 120 regular minutes for the night shift, and its other 360 minutes become
        // overtime. 120 minutes at 2000 per hour is 4000, and 360 minutes at 3000 per hour is
        // 18000.
        addShift(-1, -1);
        assertEquals(480, shiftAt(8).getRegularHours());
        ShiftDetails night = shiftAt(20);
        assertEquals(120, night.getRegularHours());
        assertEquals(360, night.getOtHours());
        assertEquals(4000, night.getRegularPay().getValue());
        assertEquals(18000, night.getOvertimePay().getValue());
    }

    @Test
    public void chooseEmployer() {
        seed();
        // Beta is the second employer added, and choosing it stores 2 as the work log employer.
        new EmployerTable().add(new Employer("Beta", false, 0));
        shadowOf(main).clickMenuItem(R.id.action_employer);
        PickDialog dialog = startedPicker();
        tap(rowWith(dialog.findViewById(R.id.rv), "Beta"));
        handBack(dialog);
        assertEquals("Beta", String.valueOf(main.getTitle()));
        assertEquals(2, TimesheetUtils.getLongPref("employerIdPager"));
    }

    @Test
    public void chooseEmployee() {
        seed();
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee("Bob", null, 0), false);
        // Bob is assigned to employer 1, so he appears in the employee picker. Choosing him shows
        // his name as subtitle and stores his id 2.
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 2, new Money(2500), null, 0));
        shadowOf(main).clickMenuItem(R.id.action_employee);
        PickDialog dialog = startedPicker();
        tap(rowWith(dialog.findViewById(R.id.rv), "Bob"));
        handBack(dialog);
        assertEquals("Bob", String.valueOf(main.getActionBar().getSubtitle()));
        assertEquals(2, TimesheetUtils.getLongPref("employeeIdPager"));
    }

    /**
     * Request that started the picker dialog; handBack returns the dialog's result against it, so
     * each startedPicker must be followed by its handBack.
     */
    private ShadowActivity.IntentForResult picking;

    private PickDialog startedPicker() {
        idle();
        picking = shadowOf(main).getNextStartedActivityForResult();
        PickDialog dialog = Robolectric.buildActivity(PickDialog.class, picking.intent).setup().get();
        idle();
        return dialog;
    }

    private void handBack(Activity picker) {
        shadowOf(main).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    @Test
    public void editShift() {
        seed();
        twoShifts();
        // The night shift's row is found by its start time rather than by position.
        int row = rowOf(shiftAt(20));
        rowMenu(row, R.id.action_edit);
        // The edit action starts the editor for a result, and that request is kept in the
        // inherited pending field before save.
        pending = shadowOf(main).getNextStartedActivityForResult();
        ShiftActivity editor = Robolectric.buildActivity(ShiftActivity.class, pending.intent).setup().get();
        // The end time field is clicked first, so the time set next, 7:00, is entered as the
        // shift's end.
        editor.findViewById(R.id.end_time_edit).performClick();
        editor.onTimeSet(null, 7, 0);
        save(editor);
        ShiftDetails shift = shiftAt(20);
        // The edited shift now has 600 minutes across regular and both overtime levels, 60 of them
        // overtime. The count stays 2, so the edit replaced the shift instead of adding one.
        assertEquals(600, shift.getRegularHours() + shift.getOtHours() + shift.getOtHours2());
        assertEquals(60, shift.getOtHours());
        assertEquals(2, shifts().size());
    }

    @Test
    public void viewShift() {
        seed();
        twoShifts();
        rows().getChildAt(rowOf(shiftAt(8))).performClick();
        // A plain row click starts the shift view without asking for a result.
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity view = Robolectric.buildActivity(ShiftViewActivity.class, started).setup().get();
        assertEquals("Ann", String.valueOf(((TextView) view.findViewById(R.id.employee_name)).getText()));
        assertEquals(new Money(4000).format(), String.valueOf(((TextView) view.findViewById(R.id.ot_pay2)).getText()));
        assertEquals(new Money(16000).format(), String.valueOf(((TextView) view.findViewById(R.id.regular_pay)).getText()));
    }

    @Test
    public void recalculateShift() {
        seed();
        twoShifts();
        // The assignment's rate is raised to 3000 per hour, and recalculation applies it to the
        // shift at 8. 480 minutes give 24000, 60 minutes at 1.5 times give 4500, and 60 minutes at
        // 2 times give 6000.
        new EmployeeATable().updateAsync(new com.nortaria.timesheet.employees_a.Employee(1, 1, new Money(3000), new Money(0), 1), done());
        idle();
        rowMenu(rowOf(shiftAt(8)), R.id.action_recalc);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.recalculated)));
        ShiftDetails shift = shiftAt(8);
        assertEquals(24000, shift.getRegularPay().getValue());
        assertEquals(4500, shift.getOvertimePay().getValue());
        assertEquals(6000, shift.getDoubleTimePay().getValue());
    }

    @Test
    public void deleteShift() {
        seed();
        twoShifts();
        rowMenu(0, R.id.action_delete);
        // Cancelling the confirmation keeps both shifts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, shifts().size());
        long nightId = shiftAt(20).getRecordId();
        // An extra pay of 500 is attached to the night shift first, so the delete must remove it
        // too: its total falls to 0 once the shift is gone.
        new EpdTable().insert(new ShiftEpd(nightId, 1, 0, 0, new Money(0), new Money(500), "", 0));
        rowMenu(rowOf(shiftAt(20)), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shifts().size());
        assertNull(shiftAt(20));
        assertEquals(0, new EpdTable().getTotals(nightId).getLong("epTotal"));
        assertEquals(1, rows().getChildCount());
    }

    /** Empty field, a shift already at that start, start after end. */
    @Test
    public void editorRefusals() {
        seed();
        twoShifts();
        // A shift type alone is refused for the missing project. With a project added, the start
        // is refused because a shift already starts there, and the editor stays open.
        ShiftActivity editor = newShift();
        pick(editor, R.id.shift_type_edit);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.project), ShadowToast.getTextOfLatestToast());
        pick(editor, R.id.project_edit);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.shift_start_date), ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());
        editor.findViewById(R.id.end_date_edit).performClick();
        idle();
        // Setting the end date to yesterday puts the end before the start, which is answered with
        // the date range dialog.
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        editor.onDateSet(null, yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH), yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        idle();
        assertEquals(main.getString(R.string.err_msg_date_range), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Inside the trial, with two people assigned, a shift saved in the editor is stored. */
    @Test
    public void twoPeopleInTheTrial() {
        seed();
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee("Bob", null, 0), false);
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 2, new Money(2500), null, 0));
        // During the trial the second assigned person does not block adding a shift.
        addShift(-1, -1);
        assertEquals(1, shifts().size());
    }

    /** After the trial, with more people than the free plan allows, "shift" opens the purchase screen. */
    @Test
    public void gateAfterTrial() {
        seed();
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee("Bob", null, 0), false);
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 2, new Money(2500), null, 0));
        // Moves the trial start 30 days back: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, beyond the
        // int range, hence the long literal 30L. commit writes it synchronously before the click.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        main.findViewById(R.id.fab_sheet_item_shift).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds a shift's row by searching each row's date and time text for the start time in the
     * device's time format; the texts seen go into the failure message.
     */
    private int rowOf(ShiftDetails shift) {
        java.util.List<String> seen = new java.util.ArrayList<>();
        String time = android.text.format.DateFormat.getTimeFormat(main).format(shift.getStartDate());
        for (int i = 0; i < rows().getChildCount(); i++) {
            String text = String.valueOf(((TextView) rows().getChildAt(i).findViewById(R.id.date_time)).getText());
            seen.add(text);
            if (text.contains(time)) {
                return i;
            }
        }
        throw new AssertionError("no row at " + time + " in " + seen);
    }
}
