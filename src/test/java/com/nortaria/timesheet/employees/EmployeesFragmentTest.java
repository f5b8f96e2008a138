package com.nortaria.timesheet.employees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.ClassifierCase;
import com.nortaria.timesheet.tables.EmployeeTable;

import org.junit.Test;

/** Job 55: people from the drawer's Classifiers. */
public class EmployeesFragmentTest extends ClassifierCase {

    private static Activity add(MainActivity main, String name) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        save(main, editor);
        return editor;
    }

    @Test
    public void people() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        RecyclerView rv = main.findViewById(R.id.clients_rv);
        assertTrue(add(main, "Ann Lee").isFinishing());
        assertTrue(add(main, "Bob Ray").isFinishing());
        assertEquals("[Ann Lee, Bob Ray]", rows(rv).toString());

        Activity editor = openEditor(main, row(rv, "Bob Ray").findViewById(R.id.swipable_content));
        assertEquals("Bob Ray", textOf(editor.findViewById(R.id.name_edit)));
        type(editor, R.id.name_edit, "Bob Roy");
        assertTrue(save(main, editor));
        assertEquals("[Ann Lee, Bob Roy]", rows(rv).toString());

        swipe(main, rv, "Ann Lee");
        assertEquals("[Bob Roy]", rows(rv).toString());
        assertEquals(1, new EmployeeTable().getCount());
        undo(main);
        assertEquals("[Ann Lee, Bob Roy]", rows(rv).toString());

        editor = add(main, " ");
        assertFalse(editor.isFinishing());
        assertEquals(main.getString(R.string.err_msg_name), error(editor, R.id.input_layout_name));
    }

    @Test
    public void assignedPersonIsNotDeleted() {
        new EmployeeTable().add(new Employee("Ann Lee", Uri.EMPTY, 1500), true);
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        RecyclerView rv = main.findViewById(R.id.clients_rv);
        swipe(main, rv, "Ann Lee");
        assertEquals("[Ann Lee]", rows(rv).toString());
        assertEquals(1, new EmployeeTable().getCount());
        assertTrue(dialogMessage().startsWith(main.getString(R.string.unable_delete)));
    }
}
