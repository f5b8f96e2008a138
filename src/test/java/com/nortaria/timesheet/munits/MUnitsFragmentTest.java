/*
 * Drives the measurement-units list opened from the drawer's classifiers. Units are added through
 * the FAB editor, renamed by opening a row, removed by swiping with an undo, and checked both in
 * the list and in MUnitTable. The second test shows that a unit in use survives a swipe and that
 * the editor will not save without a code, just as the first test shows for a missing name.
 */
package com.nortaria.timesheet.munits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.tables.MUnitTable;

import org.junit.Test;

/** Measurement units from the drawer's Classifiers. */
public class MUnitsFragmentTest extends ClassifierCase {

    /**
     * Opens the FAB editor, fills in name and code, and requires the save to succeed. The units
     * list must already be showing.
     */
    private static void add(MainActivity main, String name, String code) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        type(editor, R.id.code_edit, code);
        assertTrue(save(main, editor));
    }

    @Test
    public void measurementUnits() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.m_units);
        RecyclerView rv = main.findViewById(R.id.rv);
        add(main, "Box", "bx");
        add(main, "Litre", "l");
        // A fresh database holds four units, as the count of 4 in the second test shows, so two
        // additions give 6 rows.
        assertEquals(6, rv.getChildCount());

        Activity editor = openEditor(main, row(rv, "Box").findViewById(R.id.swipable_content));
        assertEquals("bx", textOf(editor.findViewById(R.id.code_edit)));
        type(editor, R.id.name_edit, "Crate");
        assertTrue(save(main, editor));
        assertTrue(rows(rv).contains("Crate"));
        assertFalse(rows(rv).contains("Box"));

        swipe(main, rv, "Litre");
        assertFalse(rows(rv).contains("Litre"));
        // The swipe deletes the record from the table at once, so 6 records minus Litre leaves 5.
        // Undo then brings the row back.
        assertEquals(5, new MUnitTable().getAllRecords(null).size());
        undo(main);
        assertTrue(rows(rv).contains("Litre"));

        editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.code_edit, "x");
        // Only a code is typed, so the save fails and the name field shows the required-name
        // error.
        assertFalse(save(main, editor));
        assertEquals(main.getString(R.string.err_msg_name), error(editor, R.id.input_layout_name));
    }

    @Test
    public void unitInUseIsNotDeletedAndCodeIsRequired() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.m_units);
        RecyclerView rv = main.findViewById(R.id.rv);
        String pc = main.getString(R.string.m_unit_pc);
        // Swiping the unit named by R.string.m_unit_pc keeps its row and all 4 records, and opens
        // a dialog whose message contains the R.string.extra_p_d text.
        swipe(main, rv, pc);
        assertTrue(rows(rv).contains(pc));
        assertEquals(4, new MUnitTable().getAllRecords(null).size());
        assertTrue(dialogMessage().contains(main.getString(R.string.extra_p_d)));

        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, "Box");
        assertFalse(save(main, editor));
        assertEquals(main.getString(R.string.err_msg_code), error(editor, R.id.input_layout_code));
    }
}
