/*
 * Tests of an employer's expense types on the record's Expenses tab. The FAB and row taps open
 * ExpenseActivity through runEditor, and a swipe deletes a type. list reads the stored types of
 * the shared employer to check each step. The second test checks the form's two save errors, and
 * that a type used by an expense line cannot be deleted.
 */
package com.nortaria.timesheet.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.shift_types.RecordTabs;
import com.nortaria.timesheet.tables.ECatTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ExpenseTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** An employer's expense types, from the record's Expenses tab (shown when it tracks expenses). */
public class ExpensesTest extends RecordTabs {

    @Test
    public void manageExpenseTypes() {
        EmployerRecordActivity record = openTab(true, R.string.expenses);
        RecyclerView rv = record.findViewById(R.id.rv);
        // Rows and types are counted first, so later checks hold whatever the employer starts
        // with.
        int rows = rv.getChildCount();
        int types = list().size();
        record.findViewById(R.id.fab).performClick();
        runEditor(record, ExpenseActivity.class, form -> {
            type(form, R.id.name_edit, "Parking");
            // Focusing the category field shows its choices, and pick takes the first, which the
            // check below matches to the first stored category.
            form.findViewById(R.id.ecat_edit).requestFocus();
            pick(form, 0);
        });
        assertEquals(types + 1, list().size());
        Expense parking = named(list(), "Parking");
        assertEquals(((ECat) new ECatTable().getAll(null).get(0)).getId(), parking.getEcatId());
        assertEquals(1, parking.getEmployerId());

        tapRow(rv, rowOf(rv, "Parking"));
        // Renaming keeps the category and adds no type.
        runEditor(record, ExpenseActivity.class, form -> type(form, R.id.name_edit, "Tolls"));
        assertEquals(parking.getEcatId(), named(list(), "Tolls").getEcatId());
        assertEquals(types + 1, list().size());

        swipe(record, rv, rowOf(rv, "Tolls"));
        assertEquals(types, list().size());
        // After the swipe both the stored types and the shown rows are back to their starting
        // counts.
        assertEquals(rows, rv.getChildCount());
    }

    @Test
    public void formErrorsAndTypeInUse() {
        EmployerRecordActivity record = openTab(true, R.string.expenses);
        record.findViewById(R.id.fab).performClick();
        ExpenseActivity form = startedForm(record, ExpenseActivity.class);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_name), fieldError(form, R.id.input_layout_name));
        type(form, R.id.name_edit, "Parking");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // With a name but no category, save shows a toast and the form stays open.
        assertEquals(form.getString(R.string.fill_field) + " " + form.getString(R.string.ecat), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        Expense used = list().get(0);
        // An expense line that refers to the first type puts that type in use.
        new ExpTable().add(new ExpItem(1, 1000, used.getRowId(), false, 1f, new Money(0), new Money(0), "", "", 0));
        RecyclerView rv = record.findViewById(R.id.rv);
        swipe(record, rv, rowOf(rv, used.getName()));
        // The refused delete names what still refers to the type, after the unable-delete text, a
        // space and a blank line.
        assertEquals(record.getString(R.string.unable_delete) + " \n\n" + record.getString(R.string.expenses), dialogMessage());
        // Two types remain, so nothing was deleted.
        assertEquals(2, list().size());
    }

    static List<Expense> list() {
        // Every expense type of the employer the tests share.
        return new ExpenseTable().listAll(employer());
    }
}
