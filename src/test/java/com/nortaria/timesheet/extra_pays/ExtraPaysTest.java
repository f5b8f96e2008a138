/*
 * Tests of an employer's extra pays and deductions on the record's Extra pay tab. The FAB and row
 * taps open ExtraPayActivity through runEditor, and a swipe deletes an entry. list reads the
 * stored entries to check each step. The second test walks the form's save errors, a time range
 * that crosses midnight, and the refused delete of an entry used by a shift. The time pickers are
 * answered by calling onTimeSet on the form.
 */
package com.nortaria.timesheet.extra_pays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.shift_types.RecordTabs;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExtraPayTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** An employer's extra pays and deductions, from the record's Extra pay tab. */
public class ExtraPaysTest extends RecordTabs {

    @Test
    public void manageExtraPays() {
        EmployerRecordActivity record = openTab(false, R.string.extra_p_d);
        RecyclerView rv = record.findViewById(R.id.rv);
        // Rows are counted first, so later checks hold whatever the employer starts with.
        int rows = rv.getChildCount();
        record.findViewById(R.id.fab).performClick();
        runEditor(record, ExtraPayActivity.class, form -> {
            type(form, R.id.name_edit, "Tips");
            type(form, R.id.value_float_edit, "2.5");
        });
        assertEquals(rows + 1, rv.getChildCount());
        ExtraPay tips = named(list(), "Tips");
        assertEquals(2.5f, tips.getValueFloat(), 0);
        // A new extra pay is an addition and taxable unless the form changes that.
        assertEquals(ExtraPay.KIND_ADDITION, tips.getKind());
        assertTrue(tips.isTaxable());

        tapRow(rv, rowOf(rv, "Tips"));
        runEditor(record, ExtraPayActivity.class, form -> {
            type(form, R.id.name_edit, "Fine");
            ((Spinner) form.findViewById(R.id.extra_kind)).setSelection(1);
        });
        assertEquals(1, named(list(), "Fine").getKind());
        // Changing the name and kind keeps the stored value of 2.5.
        assertEquals(2.5f, named(list(), "Fine").getValueFloat(), 0);

        swipe(record, rv, rowOf(rv, "Fine"));
        assertEquals(rows, rv.getChildCount());
        // The list view shows two more rows than there are stored extra pays.
        assertEquals(rows - 2, list().size());
    }

    @Test
    public void formErrorsAndTypeInUse() {
        EmployerRecordActivity record = openTab(false, R.string.extra_p_d);
        record.findViewById(R.id.fab).performClick();
        ExtraPayActivity form = startedForm(record, ExtraPayActivity.class);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_name), fieldError(form, R.id.input_layout_name));
        type(form, R.id.name_edit, "Late night");
        // 75 minutes is over the 59 the form accepts, so save shows an error toast.
        type(form, R.id.min_edit, "75");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        type(form, R.id.min_edit, "");
        form.findViewById(R.id.start_time_edit).performClick();
        // The time callback is called directly after each tap, rather than through the dialog.
        form.onTimeSet(null, 22, 0);
        form.findViewById(R.id.end_time_edit).performClick();
        form.onTimeSet(null, 6, 0);
        shadowOf(form).clickMenuItem(R.id.action_save);
        // 22:00 to 06:00 without next day is refused with a range error, and the form stays open.
        assertEquals(form.getString(R.string.err_msg_date_range), dialogMessage());
        assertFalse(form.isFinishing());
        ((CheckBox) form.findViewById(R.id.next_day_check)).setChecked(true);
        finishForm(record, form, true);
        assertTrue(named(list(), "Late night").isCondNextDay());

        long used = list().get(0).getId();
        // A shift extra pay that refers to the first stored entry puts it in use.
        new EpdTable().insert(new ShiftEpd(1, used, 0, 1f, new Money(0), new Money(0), "", 0));
        RecyclerView rv = record.findViewById(R.id.rv);
        // Row 1, not 0, is swiped, and the refusal shows it holds the referenced entry.
        swipe(record, rv, 1);
        assertEquals(record.getString(R.string.unable_delete) + " \n\n" + record.getString(R.string.shifts), dialogMessage());
        // Thirteen entries remain, Late night included, so the swipe deleted nothing.
        assertEquals(13, list().size());
    }

    static List<ExtraPay> list() {
        // Every extra pay of the employer the tests share.
        return new ExtraPayTable().listAll(employer());
    }
}
