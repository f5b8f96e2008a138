/*
 * Tests the time type list opened from the drawer: adding two types, editing one's code and
 * colour, swipe-deleting with undo, and refusing an empty code. A second test checks that the
 * seeded day type, which the default shift type uses, cannot be deleted. Counts are taken against
 * the rows shown at start, so the tests do not depend on how many types are seeded.
 */
package com.nortaria.timesheet.time_types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.ClassifierCase;
import com.nortaria.timesheet.tables.TimeTypeTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Time types from the drawer's Classifiers. */
public class TimeTypeFragmentTest extends ClassifierCase {

    private static Activity add(MainActivity main, String name, String code) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        type(editor, R.id.code_edit, code);
        save(main, editor);
        return editor;
    }

    @Test
    public void timeTypes() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.time_types);
        RecyclerView rv = main.findViewById(R.id.rv);
        // The rows laid out at start; the later table counts are compared against this number.
        int seeded = rv.getChildCount();
        assertTrue(add(main, "Training", "TR").isFinishing());
        assertTrue(add(main, "Standby", "SB").isFinishing());
        assertEquals(seeded + 2, rv.getChildCount());

        Activity editor = openEditor(main, row(rv, "Standby").findViewById(R.id.swipable_content));
        assertEquals("SB", textOf(editor.findViewById(R.id.code_edit)));
        type(editor, R.id.code_edit, "ST");
        editor.findViewById(R.id.colorButton).performClick();
        // The colour button opens an alert dialog whose view holds the palette; its first child is
        // the swatch that gets picked.
        ViewGroup palette = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        palette.getChildAt(0).performClick();
        assertTrue(save(main, editor));
        View standby = row(rv, "Standby");
        assertEquals("ST", textOf(standby.findViewById(R.id.code)));
        // The row's colour marker is a ColorDrawable background, so its colour is compared as an
        // ARGB int.
        assertEquals(0xFFF44336, ((ColorDrawable) standby.findViewById(R.id.time_type_color).getBackground()).getColor());

        swipe(main, rv, "Training");
        assertFalse(rows(rv).contains("Training"));
        // The table lost Training before the undo, leaving the seeded count plus 2 less 1.
        assertEquals(seeded + 1, new TimeTypeTable().listTimeTypes(null).size());
        undo(main);
        assertTrue(rows(rv).contains("Training"));

        editor = add(main, "Leave", "");
        assertFalse(editor.isFinishing());
        // An empty code refuses the save and shows the error on the code's input layout.
        assertEquals(main.getString(R.string.err_msg_code), error(editor, R.id.input_layout_code));
    }

    @Test
    public void typeOfAShiftTypeIsNotDeleted() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.time_types);
        RecyclerView rv = main.findViewById(R.id.rv);
        String day = main.getString(R.string.time_type_day);
        int seeded = rv.getChildCount();
        swipe(main, rv, day);
        assertTrue(rows(rv).contains(day));
        assertEquals(seeded, new TimeTypeTable().listTimeTypes(null).size());
        // The refusal dialog names shift types as what still uses this time type.
        assertTrue(dialogMessage().contains(main.getString(R.string.shiftTypes)));
    }
}
