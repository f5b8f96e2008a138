package com.nortaria.timesheet.munits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the classifier list tests: editors, rows, swipe and undo. */
public abstract class ClassifierCase extends AppTest {

    /** Taps the view (the FAB or a row) and builds the editor it started, as the system would. */
    protected static Activity openEditor(Activity caller, View tapped) {
        tapped.performClick();
        idle();
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        try {
            Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity editor = Robolectric.buildActivity(cls, started).setup().get();
            idle();
            return editor;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /** Taps Save; when the editor finished with a result, hands it back to the caller. */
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

    /** The names the list's rows show, in order. */
    protected static List<String> rows(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(textOf(rv.getChildAt(i).findViewById(R.id.name)));
        }
        return texts;
    }

    /** The row whose first text is the given one. */
    protected static View row(RecyclerView rv, String text) {
        int i = rows(rv).indexOf(text);
        if (i < 0) {
            throw new AssertionError("no row " + text + " in " + rows(rv));
        }
        return rv.getChildAt(i);
    }

    /** Swipes the row with this text to the start, as a finger does. */
    protected static void swipe(Activity activity, RecyclerView rv, String text) {
        swipe(activity, rv, rv.indexOfChild(row(rv, text)));
    }

    /** The error a TextInputLayout shows under its field, or null. */
    protected static String error(Activity editor, int inputLayoutId) {
        ViewGroup layout = editor.findViewById(inputLayoutId);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof EditText || !(last instanceof TextView) ? null : String.valueOf(((TextView) last).getText());
    }

    /** The message of the latest alert dialog (as the refused delete shows). */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the Snackbar's action (Undo). */
    protected static void undo(Activity activity) {
        TextView label = findText(activity.getWindow().getDecorView(), activity.getString(R.string.undo));
        if (label == null) {
            throw new AssertionError("no Undo shown");
        }
        label.performClick();
        idle();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
