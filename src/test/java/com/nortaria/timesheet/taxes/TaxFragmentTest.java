/*
 * Tests the tax list opened from the drawer: adding, editing and swipe-deleting with undo, and the
 * list used as a picker. It also checks three refusals: a zero percent, a blank name, and deleting
 * a tax that a document uses. add returns the editor so that callers can check isFinishing,
 * because a refused save leaves the editor open. Rows are found by their text, the name followed
 * by the percent printed as a float, so 4 shows as "4.0%".
 */
package com.nortaria.timesheet.taxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.ClassifierCase;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.tables.TaxDocTable;
import com.nortaria.timesheet.tables.TaxTable;
import com.nortaria.timesheet.tax_doc.TaxDoc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Taxes from the drawer's Classifiers. */
public class TaxFragmentTest extends ClassifierCase {

    /** Fills a new tax in its editor and taps Save; the editor stays open when it refuses. */
    private static Activity add(MainActivity main, String name, String percent) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        type(editor, R.id.percent_edit, percent);
        // The boolean that save returns is ignored here; callers read isFinishing on the returned
        // editor instead.
        save(main, editor);
        return editor;
    }

    @Test
    public void taxes() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.taxes);
        RecyclerView rv = main.findViewById(R.id.rv);
        assertTrue(add(main, "City", "2.5").isFinishing());
        assertTrue(add(main, "State", "4").isFinishing());
        assertTrue(rows(rv).toString(), rows(rv).contains("City, 2.5%"));
        // Six rows: the four seeded taxes plus the two just added.
        assertEquals(6, rv.getChildCount());

        Activity editor = openEditor(main, row(rv, "State, 4.0%").findViewById(R.id.swipable_content));
        type(editor, R.id.percent_edit, "5");
        assertTrue(save(main, editor));
        assertTrue(rows(rv).contains("State, 5.0%"));
        // Editing replaces the row's text rather than adding a second row.
        assertFalse(rows(rv).contains("State, 4.0%"));

        swipe(main, rv, "City, 2.5%");
        // The swipe deletes from the table at once, leaving 5 of the 6 taxes before undo.
        assertEquals(5, new TaxTable().listTaxes(null).size());
        undo(main);
        assertTrue(rows(rv).contains("City, 2.5%"));

        // A percent of 0 counts as an empty field, so the save is refused with the fill-field
        // toast naming the percent.
        assertFalse(add(main, "Zero", "0").isFinishing());
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.percent),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taxInUseIsNotDeletedAndNameIsRequired() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.taxes);
        RecyclerView rv = main.findViewById(R.id.rv);
        Tax used = new TaxTable().listTaxes(null).get(0);
        // A tax document that refers to the first tax, which must block that tax's deletion.
        new TaxDocTable().add(new TaxDoc(1L, 1, 1, used.getId(), new Money(100), "", 0));
        String text = used.getName() + ", " + used.getPercent() + "%";
        swipe(main, rv, text);
        assertTrue(rows(rv).contains(text));
        // Still the four seeded taxes: the swipe deleted nothing, and a dialog gives the reason.
        assertEquals(4, new TaxTable().listTaxes(null).size());
        assertTrue(dialogMessage().startsWith(main.getString(R.string.unable_delete)));

        // A name of a single space is refused in the same way as an empty one.
        Activity editor = add(main, " ", "3");
        assertFalse(editor.isFinishing());
        assertEquals(main.getString(R.string.err_msg_name), error(editor, R.id.input_layout_name));
    }

    @Test
    public void asPickerATapHandsTheTaxBack() {
        // The picker is started with fragment_type 10, and the test expects its first row to be
        // the first stored tax.
        Intent intent = new Intent(App.getInstance(), PickActivity.class).putExtra("fragment_type", 10);
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, intent).setup().get();
        idle();
        assertTrue(String.valueOf(picker.getTitle()).endsWith(" - " + picker.getString(R.string.choose)));
        Tax first = new TaxTable().listTaxes(null).get(0);
        RecyclerView rv = picker.findViewById(R.id.rv);
        // In picker mode, a tap finishes the activity with the tax's id, name and percent instead
        // of opening an editor.
        rv.getChildAt(0).findViewById(R.id.swipable_content).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(first.getId(), result.getLongExtra("id", 0));
        assertEquals(first.getName(), result.getStringExtra("name"));
        assertEquals(first.getPercent(), result.getFloatExtra("percent", 0), 0);
    }
}
