/*
 * Covers the Projects tab of an employer record. It adds projects through the editor, renames one,
 * swipes to delete with an undo, rejects a blank name, and refuses to delete a project that a
 * shift uses. list() and names() read the employer's projects straight from ProjectATable, so
 * assertions check stored records rather than rows on screen.
 */
package com.nortaria.timesheet.projects_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.shift_types.RecordTabs;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.ProjectATable;
import com.nortaria.timesheet.tables.ShiftTable;

import org.junit.Test;

import java.util.List;

/** An employer's projects, from the record's Projects tab. */
public class ProjectsTest extends RecordTabs {

    @Test
    public void manageProjects() {
        EmployerRecordActivity record = openTab(false, R.string.projects);
        // With no projects yet the tab shows its empty state, which hides once rows exist.
        assertEquals(View.VISIBLE, record.findViewById(R.id.empty_state_common).getVisibility());
        RecyclerView rv = record.findViewById(R.id.rv);
        for (String name : new String[]{"Alpha", "Beta"}) {
            record.findViewById(R.id.fab).performClick();
            runEditor(record, ProjectAActivity.class, form -> type(form, R.id.name_edit, name));
        }
        assertEquals(2, rv.getChildCount());
        assertEquals(View.GONE, record.findViewById(R.id.empty_state_common).getVisibility());

        tapRow(rv, rowOf(rv, "Alpha"));
        runEditor(record, ProjectAActivity.class, form -> type(form, R.id.name_edit, "Gamma"));
        // Renaming Alpha to Gamma keeps two projects, and the expected order puts Beta first.
        assertEquals("[Beta, Gamma]", names());

        swipe(record, rv, rowOf(rv, "Beta"));
        assertEquals("[Gamma]", names());
        // The undo action shown after the swipe brings Beta back, both stored and as a row.
        shown(record.getWindow().getDecorView(), record.getString(R.string.undo)).performClick();
        idle();
        assertEquals("[Beta, Gamma]", names());
        assertEquals(2, rv.getChildCount());
    }

    @Test
    public void emptyNameAndProjectInUse() {
        EmployerRecordActivity record = openTab(false, R.string.projects);
        // In this record the tab bar carries no Expenses tab.
        assertNull(shown(record.findViewById(R.id.tab_layout), record.getString(R.string.expenses)));
        record.findViewById(R.id.fab).performClick();
        ProjectAActivity form = startedForm(record, ProjectAActivity.class);
        // A name of only a space counts as empty: the field shows an error and the form stays
        // open.
        type(form, R.id.name_edit, " ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_name), fieldError(form, R.id.input_layout_name));
        assertFalse(form.isFinishing());
        type(form, R.id.name_edit, "Alpha");
        finishForm(record, form, true);

        // A shift that points at the new project's id, so the project is in use.
        new ShiftTable().addShift(new ShiftDetails(1000, 2000, 1, 0, 1, list().get(0).getId(), "", 0));
        swipe(record, record.findViewById(R.id.rv), 0);
        // Deleting a project in use is refused with a dialog that names shifts as what still uses
        // it, and the project stays.
        assertEquals(record.getString(R.string.unable_delete) + " \n\n" + record.getString(R.string.shifts), dialogMessage());
        assertEquals("[Alpha]", names());
    }

    static List<Project> list() {
        return new ProjectATable().getAllRecords(employer());
    }

    static String names() {
        List<String> names = new java.util.ArrayList<>();
        for (Project p : list()) {
            names.add(p.getName());
        }
        return names.toString();
    }
}
