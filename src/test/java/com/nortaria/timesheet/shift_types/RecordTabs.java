package com.nortaria.timesheet.shift_types;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.tables.EmployerTable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the employer record's tabs, reached as a person does: drawer, Employers, a row, a tab. */
public abstract class RecordTabs extends AppTest {

    /** Adds an employer through the app's table, opens it from the drawer's Employers list and picks a tab. */
    protected static EmployerRecordActivity openTab(boolean trackExpenses, int tabRes) {
        new EmployerTable().add(new Employer("Acme", trackExpenses, 0));
        idle();
        MainActivity main = startMain();
        openDrawerItem(main, R.string.employers);
        RecyclerView employers = main.findViewById(R.id.rv);
        tapRow(employers, 0);
        Intent record = shadowOf(main).getNextStartedActivity();
        EmployerRecordActivity activity = Robolectric.buildActivity(EmployerRecordActivity.class, record).setup().visible().get();
        idle();
        clickText(activity.findViewById(R.id.tab_layout), activity.getString(tabRes));
        idle();
        return activity;
    }

    /** Clicks the first view inside root whose text is the given one. */
    protected static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final java.util.Map<Activity, Intent> started = new java.util.HashMap<>();

    /** The editor the caller started for a result, created and shown. */
    protected static <T extends Activity> T startedForm(Activity caller, Class<T> editor) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        T form = Robolectric.buildActivity(editor, intent).setup().get();
        started.put(form, intent);
        idle();
        return form;
    }

    /** Taps Save (or the close arrow) on the form hands its result back to the caller. */
    protected static void finishForm(Activity caller, Activity form, boolean save) {
        shadowOf(form).clickMenuItem(save ? R.id.action_save : android.R.id.home);
        idle();
        shadowOf(caller).receiveResult(started.remove(form), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    /** Runs the editor the caller started for a result, lets fill type into it, saves and hands the result back. */
    protected static <T extends Activity> T runEditor(Activity caller, Class<T> editor, java.util.function.Consumer<T> fill) {
        T form = startedForm(caller, editor);
        fill.accept(form);
        finishForm(caller, form, true);
        return form;
    }

    /** Runs the picker list the caller started, taps its row and hands the pick back. */
    protected static void pick(Activity caller, int row) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, started.intent).setup().get();
        idle();
        tapRow(picker.findViewById(R.id.rv), row);
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    protected static void tapRow(RecyclerView rv, int row) {
        rv.getChildAt(row).findViewById(R.id.swipable_content).performClick();
        idle();
    }

    /** Swipes a row of rv to the start, as a finger does, on an activity laid out at phone size. */
    protected static void swipe(Activity activity, RecyclerView rv, int row) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        View child = rv.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        int width = rv.getWidth();
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width - 10 - i * (width - 20) / 5f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The error a TextInputLayout shows under its field, null if none. */
    protected static String fieldError(Activity activity, int layoutId) {
        ViewGroup layout = activity.findViewById(layoutId);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof android.widget.EditText ? null : textOf(last);
    }

    /** The position of the row of rv that shows the given text. */
    protected static int rowOf(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (hasText(rv.getChildAt(i), text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
