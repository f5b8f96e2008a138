/*
 * Exercises the Shift types tab through the RecordTabs helpers. Each test opens employer 1's
 * record on that tab, starts an editor from the add button or a row, fills and saves it, then
 * checks both the visible rows and what the tables hold. types and breaksOf read stored records
 * directly, so each assertion after a UI step checks what was written, not only what is shown. Row
 * positions come from indexOf over types, which relies on the list showing types in the table's
 * order.
 */
package com.nortaria.timesheet.shift_types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.shift_types.breaks.Break;
import com.nortaria.timesheet.shift_types.breaks.BreakActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.BreakDao;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.ShiftTypeTable;
import com.nortaria.timesheet.tables.TimeTypeTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Shift types tab of an employer's record (seeded with "day", 9 h, one break at 4 h). */
public class ShiftTypesTest extends RecordTabs {

    @Test
    public void manageShiftTypes() {
        EmployerRecordActivity record = openTab(false, R.string.shiftTypes);
        RecyclerView rv = record.findViewById(R.id.rv);
        record.findViewById(R.id.fab).performClick();
        // Focusing the time type field starts the picker that pick answers with its first row. 8 h
        // and 30 min are stored as 8 × 60 + 30 = 510 minutes.
        runEditor(record, ShiftTypeActivity.class, form -> {
            type(form, R.id.name_edit, "Night");
            type(form, R.id.hour_edit, "8");
            type(form, R.id.min_edit, "30");
            form.findViewById(R.id.time_type_edit).requestFocus();
            pick(form, 0);
        });
        // Two rows: the seeded day type plus Night.
        assertEquals(2, rv.getChildCount());
        ShiftType night = named(types(), "Night");
        assertEquals(510, night.getDuration());
        // Picker row 0 is the first time type the table lists.
        assertEquals(new TimeTypeTable().listTimeTypes(null).get(0).getId(), night.getTimeTypeId());

        tapRow(rv, indexOf(types(), "Night"));
        // Changing only the name keeps the stored 510, so the editor loads the existing duration
        // before saving.
        runEditor(record, ShiftTypeActivity.class, form -> type(form, R.id.name_edit, "Late"));
        assertEquals(510, named(types(), "Late").getDuration());

        // Swiping Late deletes it from the table as well as the list, leaving only the seeded
        // type.
        swipe(record, rv, indexOf(types(), "Late"));
        assertEquals(1, types().size());
        assertEquals(1, rv.getChildCount());
    }

    @Test
    public void manageBreaks() {
        EmployerRecordActivity record = openTab(false, R.string.shiftTypes);
        tapRow(record.findViewById(R.id.rv), 0);
        // Tapping the type's row starts its editor, which lists that type's breaks and can add
        // more.
        ShiftTypeActivity form = startedForm(record, ShiftTypeActivity.class);
        long day = types().get(0).getId();
        RecyclerView breaks = form.findViewById(R.id.rv);
        form.findViewById(R.id.fab).performClick();
        // Two hours thirty minutes after the start is stored as 2 × 60 + 30 = 150 minutes, and the
        // break is marked paid.
        runEditor(form, BreakActivity.class, b -> {
            type(b, R.id.min_edit, "15");
            type(b, R.id.after_hour_edit, "2");
            type(b, R.id.after_min_edit, "30");
            ((CheckBox) b.findViewById(R.id.paid_box)).setChecked(true);
        });
        assertEquals(2, breaks.getChildCount());
        // get(0) must be the new 150-minute break, so it is listed before the seeded break at 4 h.
        Break added = breaksOf(day).get(0);
        assertEquals(15, added.getDuration());
        assertEquals(150, added.getAfterHours());
        assertTrue(added.isPaid());

        tapRow(breaks, 0);
        // The editor reopens with paid already checked, and saving only a new duration keeps the
        // break paid.
        BreakActivity edited = runEditor(form, BreakActivity.class, b -> type(b, R.id.min_edit, "20"));
        assertTrue(((CheckBox) edited.findViewById(R.id.paid_box)).isChecked());
        assertEquals(20, breaksOf(day).get(0).getDuration());
        assertTrue(breaksOf(day).get(0).isPaid());

        // Row 1 is now the seeded 4 h break; swiping it leaves just the edited 20-minute one.
        swipe(form, breaks, 1);
        assertEquals(1, breaksOf(day).size());
        assertEquals(20, breaksOf(day).get(0).getDuration());
    }

    /** A new type's breaks are saved under a reserved id: a cancelled type leaves none behind. */
    @Test
    public void newTypeKeepsItsBreaksOnlyWhenSaved() {
        EmployerRecordActivity record = openTab(false, R.string.shiftTypes);
        // Each pass creates a Short type holding one 10-minute break. The first pass closes the
        // form with the home arrow and the second saves it.
        for (boolean save : new boolean[]{false, true}) {
            record.findViewById(R.id.fab).performClick();
            ShiftTypeActivity form = startedForm(record, ShiftTypeActivity.class);
            form.findViewById(R.id.fab).performClick();
            runEditor(form, BreakActivity.class, b -> type(b, R.id.min_edit, "10"));
            assertEquals(1, ((RecyclerView) form.findViewById(R.id.rv)).getChildCount());
            type(form, R.id.name_edit, "Short");
            form.findViewById(R.id.time_type_edit).requestFocus();
            pick(form, 0);
            finishForm(record, form, save);
        }
        // Only the saved Short remains, and it owns exactly one break, so the cancelled pass
        // attached nothing to it.
        List<Break> breaks = breaksOf(named(types(), "Short").getId());
        assertEquals(1, breaks.size());
        assertEquals(10, breaks.get(0).getDuration());
    }

    @Test
    public void formErrorsAndTypeInUse() {
        EmployerRecordActivity record = openTab(false, R.string.shiftTypes);
        record.findViewById(R.id.fab).performClick();
        ShiftTypeActivity form = startedForm(record, ShiftTypeActivity.class);
        // A name of only spaces counts as empty and is shown as an error under the name field, not
        // as a toast.
        type(form, R.id.name_edit, "  ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_name), fieldError(form, R.id.input_layout_name));
        type(form, R.id.name_edit, "Night");
        // Minutes must stay within 0 to 59, so 60 is refused with a toast.
        type(form, R.id.min_edit, "60");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        // With the minutes cleared, the refusal names the missing time type instead, so an empty
        // minutes field passes the minutes check.
        type(form, R.id.min_edit, "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.fill_field) + " " + form.getString(R.string.time_type), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.fab).performClick();
        // A break editor started from the still-open type form. Saving with no duration is
        // refused, and 60 minutes after the start fails the same 0 to 59 rule.
        BreakActivity b = startedForm(form, BreakActivity.class);
        shadowOf(b).clickMenuItem(R.id.action_save);
        assertEquals(b.getString(R.string.fill_field) + " " + b.getString(R.string.duration), ShadowToast.getTextOfLatestToast());
        type(b, R.id.min_edit, "10");
        type(b, R.id.after_min_edit, "60");
        shadowOf(b).clickMenuItem(R.id.action_save);
        assertEquals(b.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        // Refusals keep both the break editor and the type form open.
        assertFalse(b.isFinishing() || form.isFinishing());

        // A stored shift that uses the seeded type makes its delete refused with a dialog naming
        // Shifts, and the type stays.
        new ShiftTable().addShift(new ShiftDetails(1000, 2000, 1, 0, types().get(0).getId(), 0, "", 0));
        swipe(record, record.findViewById(R.id.rv), 0);
        assertEquals(record.getString(R.string.unable_delete) + " \n\n" + record.getString(R.string.shifts), dialogMessage());
        assertEquals(1, types().size());
    }

    /**
     * Shift types of employer 1, read straight from the table.
     */
    static List<ShiftType> types() {
        return new ShiftTypeTable().getAllRecords(employer());
    }

    /**
     * Breaks stored under one shift type id, the key the break query takes.
     */
    static List<Break> breaksOf(long shiftTypeId) {
        Bundle args = new Bundle();
        args.putLong("shiftTypeId", shiftTypeId);
        return new BreakDao().getBreaksForShiftType(args);
    }
}
