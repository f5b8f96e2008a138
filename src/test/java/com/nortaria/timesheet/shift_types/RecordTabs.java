package com.nortaria.timesheet.shift_types;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.tables.EmployerTable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.Consumer;

/** Drives the employer record's tabs and their editors as a person does (employer "Acme", id 1). */
public abstract class RecordTabs extends AppTest {

    /** Adds the employer through its table, opens it from the drawer's Employers list and picks a tab. */
    protected static EmployerRecordActivity openTab(boolean trackExpenses, int tabRes) {
        new EmployerTable().add(new Employer("Acme", trackExpenses, 0));
        idle();
        MainActivity main = startMain();
        openDrawerItem(main, R.string.employers);
        tapRow(main.findViewById(R.id.rv), 0);
        Intent record = shadowOf(main).getNextStartedActivity();
        EmployerRecordActivity activity = Robolectric.buildActivity(EmployerRecordActivity.class, record).setup().visible().get();
        idle();
        shown(activity.findViewById(R.id.tab_layout), activity.getString(tabRes)).performClick();
        idle();
        return activity;
    }

    /** The screen the caller started for a result, created and shown. */
    protected static <T extends Activity> T startedForm(Activity caller, Class<T> screen) {
        T form = Robolectric.buildActivity(screen, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return form;
    }

    /** Hands the screen's result back to the caller, as the system does when it finishes. */
    protected static void handBack(Activity caller, Activity form) {
        shadowOf(caller).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    /** Taps Save (or the close arrow) on the form and hands its result back. */
    protected static void finishForm(Activity caller, Activity form, boolean save) {
        shadowOf(form).clickMenuItem(save ? R.id.action_save : android.R.id.home);
        idle();
        handBack(caller, form);
    }

    /** Runs the editor the caller started: fill types into it, then Save. */
    protected static <T extends Activity> T runEditor(Activity caller, Class<T> editor, Consumer<T> fill) {
        T form = startedForm(caller, editor);
        fill.accept(form);
        finishForm(caller, form, true);
        return form;
    }

    /** Runs the picker list the caller started and taps its row. */
    protected static void pick(Activity caller, int row) {
        PickActivity picker = startedForm(caller, PickActivity.class);
        tapRow(picker.findViewById(R.id.rv), row);
        handBack(caller, picker);
    }

    protected static void tapRow(RecyclerView rv, int row) {
        rv.getChildAt(row).findViewById(R.id.swipable_content).performClick();
        idle();
    }

    /** The position of the row showing the text. */
    protected static int rowOf(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shown(rv.getChildAt(i), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The first TextView inside root showing the text, or null. */
    protected static TextView shown(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The error a TextInputLayout shows under its field, null if none. */
    protected static String fieldError(Activity activity, int layoutId) {
        ViewGroup layout = activity.findViewById(layoutId);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof EditText ? null : textOf(last);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Loader arguments naming employer 1. */
    protected static Bundle employer() {
        Bundle args = new Bundle();
        args.putLong("employerId", 1);
        return args;
    }

    protected static <T extends ListItem2> T named(List<T> items, String name) {
        return items.get(indexOf(items, name));
    }

    protected static int indexOf(List<? extends ListItem2> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
