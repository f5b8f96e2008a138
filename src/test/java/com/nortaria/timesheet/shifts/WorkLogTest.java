package com.nortaria.timesheet.shifts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ProjectATable;
import com.nortaria.timesheet.tables.ShiftTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/**
 * Work-log fixture: one employer paying overtime per shift (x1.5 for the first hour beyond the
 * shift type's 8 h net, x2 after), one person at 20.00/h, one project; the default "day" shift
 * type (08:00, 9 h, 60 min unpaid break after 4 h) belongs to employer 1.
 */
public abstract class WorkLogTest extends AppTest {

    protected MainActivity main;
    protected ShadowActivity.IntentForResult pending;

    protected void seed() {
        Employer employer = new Employer("Acme", false, 0);
        employer.setOtSettings(0, 0, 1.5f, 2f, 60, false, 0, 0, 0, 0, false, 0);
        seed(employer);
    }

    protected void seed(Employer employer) {
        new EmployerTable().add(employer);
        new EmployeeTable().add(new Employee("Ann", null, 0), false);
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 1, new Money(2000), null, 0));
        new ProjectATable().add(new Project("Site", 1, 0, 0), done());
        idle();
        main = startMain();
    }

    /** A loader for the tables' async writes, which run only when given one. */
    protected static android.support.v4.content.Loader<Object> done() {
        return new android.support.v4.content.Loader<Object>(RuntimeEnvironment.getApplication()) {
            @Override
            public Object loadInBackground() {
                return null;
            }
        };
    }

    /** Opens the FAB sheet's "shift" item and builds the editor it starts. */
    protected ShiftActivity newShift() {
        main.findViewById(R.id.fab_sheet_item_shift).performClick();
        pending = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ShiftActivity.class, pending.intent).setup().get();
    }

    /** Taps a picker field of an activity, picks the first row of the list it opens, hands back the result. */
    protected static void pick(Activity from, int fieldId) {
        pick(from, fieldId, null);
    }

    /** Taps an opener, then the row of the picker it starts that shows text (the first row for null). */
    protected static void pick(Activity from, int fieldId, String text) {
        from.findViewById(fieldId).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, started.intent).setup().get();
        idle();
        RecyclerView rv = picker.findViewById(R.id.rv);
        tap(text == null ? rv.getChildAt(0) : rowWith(rv, text));
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Clicks the first view in a row that listens for clicks, as a tap on the row does. */
    protected static boolean tap(android.view.View view) {
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row of a list that shows text in one of its views. */
    protected static android.view.View rowWith(RecyclerView rv, String text) {
        java.util.List<String> seen = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            texts(rv.getChildAt(i), texts);
            if (texts.contains(text)) {
                return rv.getChildAt(i);
            }
            seen.addAll(texts);
        }
        throw new AssertionError("no row " + text + " in " + seen);
    }

    static void texts(android.view.View view, java.util.List<String> out) {
        if (view instanceof android.widget.TextView) {
            out.add(String.valueOf(((android.widget.TextView) view).getText()));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Fills person, shift type (08:00, 9 h) and project. */
    protected static void fill(ShiftActivity editor) {
        pick(editor, R.id.employee_edit);
        pick(editor, R.id.shift_type_edit);
        pick(editor, R.id.project_edit);
    }

    /** Taps save and hands the editor's result back to the work log. */
    protected void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(pending.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** A shift of 08:00-19:00 (1 h over: 1 h x1.5, 1 h x2) and one of 20:00-05:00, made in the editor. */
    protected void twoShifts() {
        addShift(-1, 19);
        addShift(20, -1);
    }

    /** Adds a day-shift-type shift in the editor, its start or end moved to the given hour unless -1. */
    protected void addShift(int startHour, int endHour) {
        ShiftActivity editor = newShift();
        fill(editor);
        if (startHour >= 0) {
            editor.findViewById(R.id.start_time_edit).performClick();
            editor.onTimeSet(null, startHour, 0);
        }
        if (endHour >= 0) {
            editor.findViewById(R.id.end_time_edit).performClick();
            editor.onTimeSet(null, endHour, 0);
        }
        save(editor);
    }

    /** Swipes a row of a list to the start, as a finger does. */
    protected static void swipe(Activity activity, RecyclerView rv, android.view.View row) {
        swipe(activity, rv, rv.indexOfChild(row));
    }

    /** Opens the menu of work-log row i and picks an item. */
    protected void rowMenu(int i, int itemId) {
        rows().getChildAt(i).findViewById(R.id.button_frame).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The stored shift that starts at hour:00 today. */
    protected static ShiftDetails shiftAt(int hour) {
        for (ShiftDetails shift : shifts()) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(shift.getStartDate());
            if (c.get(java.util.Calendar.HOUR_OF_DAY) == hour) {
                return shift;
            }
        }
        return null;
    }

    protected static List<ShiftDetails> shifts() {
        Bundle range = new Bundle();
        range.putLong("employerId", 1);
        range.putLong("startDate", 1);
        range.putLong("endDate", Long.MAX_VALUE);
        return new ShiftTable().getShiftsInRange(range);
    }

    protected RecyclerView rows() {
        return main.findViewById(R.id.rv);
    }
}
