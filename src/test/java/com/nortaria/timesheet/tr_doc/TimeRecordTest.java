/*
 * Drives the time-record editor of the work log under Robolectric and checks what TrDocTable holds
 * afterwards. Each test opens the work log and opens TrActivity from the action sheet. It sets a
 * type and dates through pick and pickDate, then saves. timeRecord goes on to edit and delete
 * rows, rangeOverClockChange runs under a zone with a clock change, and refusals checks the
 * messages for a missing type and a bad range.
 */
package com.nortaria.timesheet.tr_doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.WorkLogCase;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.tables.TrDocTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Time records (absence, vacation) from the work log. */
public class TimeRecordTest extends WorkLogCase {

    /** Taps a date field and sets its picker to today plus days. */
    private static void pickDate(TrActivity editor, int field, int days) {
        editor.findViewById(field).performClick();
        idle();
        // Counted from now in the default time zone, so a zone set by the test applies.
        // Calendar.add carries into month and year, so a negative count such as -40 reaches back
        // over month ends.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, as Calendar's are, so the month passes through
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void timeRecord() {
        openWorkLog(false);
        TrActivity editor = fabItem(R.id.fab_sheet_item_tr, TrActivity.class, 12);
        pick(editor, R.id.time_type_arrow, "Vacation");
        pickDate(editor, R.id.end_date_edit, 2);
        save(editor);
        editor = fabItem(R.id.fab_sheet_item_tr, TrActivity.class, 12);
        pick(editor, R.id.time_type_arrow, "Sick leave");
        save(editor);
        List<TimeRecord> records = new TrDocTable().listTrDocs(all());
        // The vacation ending today plus two is stored as one record per day, and the sick leave
        // as one: 3 + 1 = 4.
        assertEquals(4, records.size());
        // The window below counts days as fixed 86 400 000 ms steps from the start of today.
        long today = PeriodUtils.startOfDay(System.currentTimeMillis());
        assertEquals(3, records.stream().filter(r -> "Vacation".equals(r.getTimeType().getName())
                && r.getDocDate() >= today && r.getDocDate() < today + 3 * 86400_000L).count());

        TrDocActivity doc = tapRow(row("Sick leave"), TrDocActivity.class, 13);
        type(doc, R.id.comment_edit, "flu");
        save(doc);
        row("Sick leave, flu");
        // Deleting one vacation row takes away a single record, not the whole range: 4 becomes 3.
        deleteRow(row("Vacation"));
        assertEquals(3, new TrDocTable().listTrDocs(all()).size());
    }

    /** In the Azores clocks go back at midnight on 29 Oct 2023: Friday to that Sunday is three days. */
    @Test
    public void rangeOverClockChange() {
        TimeZone zone = TimeZone.getDefault();
        // Set before LocalDate.now below, so both the day count and the pickers use Azores days.
        TimeZone.setDefault(TimeZone.getTimeZone("Atlantic/Azores"));
        try {
            openWorkLog(false);
            TrActivity editor = fabItem(R.id.fab_sheet_item_tr, TrActivity.class, 12);
            pick(editor, R.id.time_type_arrow, "Vacation");
            // Negative once today is past that Sunday: three days after it, sunday is -3, so the
            // Friday start is -5 and the end is -3.
            int sunday = (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2023, 10, 29));
            pickDate(editor, R.id.start_date_edit, sunday - 2);
            pickDate(editor, R.id.end_date_edit, sunday);
            save(editor);
            // That Sunday lasts 25 hours, yet the range must still give exactly one record for
            // each of the three days.
            assertEquals(3, new TrDocTable().listTrDocs(all()).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void refusals() {
        openWorkLog(false);
        TrActivity editor = fabItem(R.id.fab_sheet_item_tr, TrActivity.class, 12);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(editor.getString(R.string.fill_field) + " " + editor.getString(R.string.time_type), toast());
        // A start of tomorrow is expected to fall after the editor's end date, and this is
        // reported in an alert dialog rather than a toast.
        pickDate(editor, R.id.start_date_edit, 1);
        assertEquals(editor.getString(R.string.err_msg_date_range),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
