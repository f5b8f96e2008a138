package com.nortaria.timesheet.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The work log with employer Acme chosen (and its only employee Ann, id 1, or all of the given people),
 * and the document editors it opens. Billing answers unpaid: inside the trial new documents are
 * stored; after it, only while there is one employer and one employee.
 */
public abstract class WorkLogCase extends AppTest {

    protected MainActivity main;
    private IntentForResult pending;

    /** Seeds the employer and its people, chooses the employer and opens the work log. */
    protected MainActivity openWorkLog(boolean trackExpenses, String... people) {
        new EmployerTable().add(new Employer("Acme", trackExpenses, 0));
        String[] names = people.length > 0 ? people : new String[]{"Ann"};
        for (int i = 0; i < names.length; i++) {
            new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee(names[i], null, 0), false);
            new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, i + 1, new Money(2000), null, 0));
        }
        TimesheetUtils.putLongPref("employerIdPager", 1);
        main = startMain();
        return main;
    }

    /** A shift of the employee today from 1:00 to 8:00, 7 h of regular pay. */
    protected static void seedShift(long employeeId, long pay) {
        long end = com.nortaria.timesheet.nortaria.PeriodUtils.startOfDay(System.currentTimeMillis()) + 8 * 3600_000L;
        com.nortaria.timesheet.shifts.ShiftDetails shift = new com.nortaria.timesheet.shifts.ShiftDetails(
                end - 7 * 3600_000L, end, 1, employeeId, 1, 0, "", 0);
        shift.setRegularValues(7 * 3600_000L, new Money(pay / 7), new Money(pay), 0, 0, 0);
        shift.setOvertimeValues(1.5f, 2f, 0, 0, 0, new Money(0), new Money(0), new Money(0), new Money(0),
                true, 0, 0, 0, 0, 0, 0, false, false, 0);
        new com.nortaria.timesheet.tables.ShiftTable().addShift(shift);
    }

    /** Taps a FAB sheet item and builds the editor it starts with the given request code. */
    protected <T extends Activity> T fabItem(int itemId, Class<T> editor, int requestCode) {
        main.findViewById(itemId).performClick();
        idle();
        return started(editor, requestCode);
    }

    /** Taps the view that listens for clicks around the text in row (the row itself if none). */
    protected static void click(View row, String text) {
        View view = textView(row, text);
        while (view != row && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View textView(View view, String text) {
        if (view instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) view).getText()).startsWith(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps row i of the work log and builds the editor it starts. */
    protected <T extends Activity> T tapRow(int i, Class<T> editor, int requestCode) {
        rows().getChildAt(i).performClick();
        idle();
        return started(editor, requestCode);
    }

    private <T extends Activity> T started(Class<T> editor, int requestCode) {
        pending = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(editor.getName(), pending.intent.getComponent().getClassName());
        assertEquals(requestCode, pending.requestCode);
        T activity = Robolectric.buildActivity(editor, pending.intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the editor's save and hands its result back to the work log, as the system does. */
    protected void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        shadowOf(main).receiveResult(pending.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** Leaves the editor by its home button and hands the cancel back to the work log. */
    protected void cancel(Activity editor) {
        shadowOf(editor).clickMenuItem(android.R.id.home);
        shadowOf(main).receiveResult(pending.intent, shadowOf(editor).getResultCode(), null);
        idle();
    }

    /** Taps the view that opens a picker in host, then the picker's row that shows text. */
    protected static void pick(Activity host, int opener, String text) {
        host.findViewById(opener).performClick();
        idle();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, started.intent).setup().get();
        idle();
        RecyclerView rv = picker.findViewById(R.id.rv);
        click(rv.getChildAt(find(rv, text)), text);
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    protected static void type(Activity host, int editId, String text) {
        ((EditText) host.findViewById(editId)).setText(text);
    }

    /** The filter of all Acme's documents, for reading them back through the tables. */
    protected static android.os.Bundle all() {
        android.os.Bundle filter = new android.os.Bundle();
        filter.putLong("employerId", 1);
        filter.putLong("startDate", 1);
        filter.putLong("endDate", Long.MAX_VALUE);
        return filter;
    }

    /** The work log's row with a text that starts with text. */
    protected int row(String text) {
        return find(rows(), text);
    }

    /** The last child of list with a text that starts with text (an item, not its group's title). */
    protected static int find(android.view.ViewGroup list, String text) {
        java.util.List<String> all = new java.util.ArrayList<>();
        int last = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            texts(list.getChildAt(i), texts);
            for (String shown : texts) {
                if (shown.startsWith(text)) {
                    last = i;
                }
            }
            all.add(texts.toString().replace(' ', '_'));
        }
        if (last < 0) {
            throw new AssertionError("no row with " + text + " in " + all);
        }
        return last;
    }

    private static void texts(View view, java.util.List<String> out) {
        if (view instanceof android.widget.TextView) {
            out.add(String.valueOf(((android.widget.TextView) view).getText()));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected RecyclerView rows() {
        return main.findViewById(R.id.rv);
    }

    /** Row i's menu: picks delete and confirms. */
    protected void deleteRow(int i) {
        rowMenu(i, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void rowMenu(int i, int actionId) {
        rows().getChildAt(i).findViewById(R.id.button_frame).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View root, int id) {
        return textOf(root.findViewById(id));
    }
}
