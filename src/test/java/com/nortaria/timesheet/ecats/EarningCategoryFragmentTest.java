/*
 * Drives the expense-category list opened from the drawer's classifiers through a running
 * MainActivity. The first test adds two categories with the floating button, renames one through
 * its editor, swipes another away and restores it with undo, then checks that a blank name is
 * refused. The second test checks that the seeded meals category stays in the list and in the
 * table after a swipe, with a dialog whose message starts with the unable-delete text. Counts are
 * taken relative to the rows present at start, so the seeded categories need not be known.
 */
package com.nortaria.timesheet.ecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.ClassifierCase;
import com.nortaria.timesheet.tables.ECatTable;

import org.junit.Test;

/** Expense categories from the drawer's Classifiers. */
public class EarningCategoryFragmentTest extends ClassifierCase {

    /**
     * Returns the editor whether or not the save succeeded, so callers read the outcome from
     * isFinishing: true after an accepted name, false when the editor stayed open.
     */
    private static Activity add(MainActivity main, String name) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        save(main, editor);
        return editor;
    }

    @Test
    public void expenseCategories() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.ecats);
        RecyclerView rv = main.findViewById(R.id.rv);
        int seeded = rv.getChildCount();
        assertTrue(add(main, "Parking").isFinishing());
        assertTrue(add(main, "Tolls").isFinishing());
        assertEquals(seeded + 2, rv.getChildCount());

        Activity editor = openEditor(main, row(rv, "Tolls").findViewById(R.id.swipable_content));
        assertEquals("Tolls", textOf(editor.findViewById(R.id.name_edit)));
        type(editor, R.id.name_edit, "Road tolls");
        assertTrue(save(main, editor));
        assertTrue(rows(rv).contains("Road tolls"));
        assertFalse(rows(rv).contains("Tolls"));

        swipe(main, rv, "Parking");
        assertFalse(rows(rv).contains("Parking"));
        // The table already lacks Parking before undo: the seeded rows plus Road tolls give seeded
        // + 1.
        assertEquals(seeded + 1, new ECatTable().getAll(null).size());
        undo(main);
        assertTrue(rows(rv).contains("Parking"));

        // Two spaces count as a blank name, so the editor stays open and its name layout shows the
        // name error.
        editor = add(main, "  ");
        assertFalse(editor.isFinishing());
        assertEquals(main.getString(R.string.err_msg_name), error(editor, R.id.input_layout_name));
    }

    @Test
    public void categoryInUseIsNotDeleted() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.ecats);
        RecyclerView rv = main.findViewById(R.id.rv);
        String meals = main.getString(R.string.ecat_meals);
        int seeded = rv.getChildCount();
        swipe(main, rv, meals);
        assertTrue(rows(rv).contains(meals));
        assertEquals(seeded, new ECatTable().getAll(null).size());
        assertTrue(dialogMessage().startsWith(main.getString(R.string.unable_delete)));
    }
}
