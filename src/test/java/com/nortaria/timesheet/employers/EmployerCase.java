package com.nortaria.timesheet.employers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the employer and assignment tests. */
public abstract class EmployerCase extends AppTest {

    /** Stores an employer through the app's table and returns it as read back. */
    protected static Employer seed(String name, boolean trackExpenses) {
        return seed(new Employer(name, trackExpenses, 0));
    }

    protected static Employer seed(Employer employer) {
        new EmployerTable().add(employer);
        for (Employer e : new EmployerTable().getAllRecords(null)) {
            if (e.getName().equals(employer.getName())) {
                return e;
            }
        }
        throw new AssertionError("not stored: " + employer.getName());
    }

    /** MainActivity with the drawer's Employers item picked. */
    protected static MainActivity employersScreen() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.employers);
        lastStarted();
        return main;
    }

    /** The names shown in the list's rows, in order. */
    protected static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(String.valueOf(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText()));
        }
        return names;
    }

    /** Taps the view and builds the activity it started for a result, as the system would. */
    protected static Activity openEditor(Activity caller, View tapped) {
        tapped.performClick();
        idle();
        return build(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    protected static Activity build(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps Save; when the editor finished, hands its result back to the caller. */
    protected static boolean save(Activity caller, Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        if (!editor.isFinishing()) {
            return false;
        }
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        idle();
        return true;
    }

    /** The newest activity started (the record of started ones is emptied), or null. */
    protected static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older ones are dropped
        }
        return last;
    }

    /** Stores a person through the app's table and returns its id. */
    protected static long person(String name) {
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee(name, null, 0), false);
        return new EmployeeTable().getCount();
    }

    /** The first TextView under the view whose text contains the given one, or null. */
    protected static TextView shown(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)
                && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = shown(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
