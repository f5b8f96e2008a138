/*
 * Exercises the work log's pay period bar against the first employer's weekly periods. The arrows
 * step to neighbouring periods and create one when none exists. The period button opens a picker
 * that selects or deletes periods. The period menu item opens an editor whose bounds are checked
 * against neighbours. Each test adds the employer Acme first and reads the current period back
 * through PayPeriodTable from the stored selection for employer 1, so assertions go through the
 * same store the screen writes.
 */
package com.nortaria.timesheet.pay_periods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.pick_item.PickDialog;
import com.nortaria.timesheet.shift_types.RecordTabs;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.PayPeriodTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** The work log's period bar steps, picks and customises the employer's pay periods (weekly). */
public class PayPeriodsTest extends RecordTabs {

    /**
     * Adds the employer before MainActivity starts so the work log has someone to show; idle()
     * runs pending work in between.
     */
    private static MainActivity openWorkLog() {
        new EmployerTable().add(new Employer("Acme", false, 0));
        idle();
        return startMain();
    }

    /**
     * The period currently selected for employer 1, as stored rather than as shown.
     */
    private static PayPeriod current() {
        return new PayPeriodTable().getRecord(PayPeriod.loadEmployerId(1));
    }

    private static String range(Activity activity, PayPeriod p) {
        return PeriodUtils.formatDateRange(activity, p.getStartDate(), p.getEndDate());
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.period_button)).getText().toString();
    }

    private static List<PayPeriod> periods() {
        return new PayPeriodTable().getAllRecords(employer());
    }

    @Test
    public void stepPayPeriods() {
        MainActivity main = openWorkLog();
        PayPeriod first = current();
        assertEquals(range(main, first), label(main));

        // Stepping left from the first period creates an earlier one. It must end one minute
        // (60,000 ms) before the first starts and announce itself in a toast.
        main.findViewById(R.id.toLeft).performClick();
        idle();
        PayPeriod before = current();
        assertEquals(first.getStartDate() - 60_000, before.getEndDate());
        assertEquals(range(main, before), label(main));
        assertEquals(main.getString(R.string.pay_period_created) + "\n" + range(main, before), ShadowToast.getTextOfLatestToast());

        // Stepping back right lands on the existing first period, and the unchanged toast count
        // shows an existing period is reused without a toast.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.toRight).performClick();
        idle();
        assertEquals(first.getId(), current().getId());
        assertEquals(toasts, ShadowToast.shownToastCount());

        main.findViewById(R.id.toRight).performClick();
        idle();
        // The next step right creates a later period starting one minute after the first ends,
        // making three in all: earlier, first and later.
        assertEquals(first.getEndDate() + 60_000, current().getStartDate());
        assertEquals(3, periods().size());
    }

    @Test
    public void pickOrDeletePayPeriod() {
        MainActivity main = openWorkLog();
        PayPeriod first = current();
        main.findViewById(R.id.toLeft).performClick();
        idle();
        main.findViewById(R.id.period_button).performClick();
        PickDialog dialog = startedForm(main, PickDialog.class);
        RecyclerView rv = dialog.findViewById(R.id.rv);
        // With two stored periods the picker lists two rows; tapping the first's range selects it
        // again and updates the button label.
        assertEquals(2, rv.getChildCount());
        tapRow(rv, rowOf(rv, range(main, first)));
        handBack(main, dialog);
        assertEquals(first.getId(), current().getId());
        assertEquals(range(main, first), label(main));

        // Takes whichever stored period is not the first one, whatever order the table returns
        // them in.
        PayPeriod other = periods().get(0).getId() == first.getId() ? periods().get(1) : periods().get(0);
        main.findViewById(R.id.period_button).performClick();
        dialog = startedForm(main, PickDialog.class);
        rv = dialog.findViewById(R.id.rv);
        // Swiping that row deletes the period, leaving the first as the only record.
        swipe(dialog, rv, rowOf(rv, range(main, other)));
        assertEquals(1, rv.getChildCount());
        assertEquals(1, periods().size());
        assertEquals(first.getId(), periods().get(0).getId());
    }

    @Test
    public void customisePayPeriod() {
        MainActivity main = openWorkLog();
        PayPeriod first = current();
        shadowOf(main).clickMenuItem(R.id.action_period);
        runEditor(main, PayPeriodActivity.class, form -> {
            form.findViewById(R.id.end_time_edit).performClick();
            // Taps the end time field and answers the time picker with 12:00, which moves only the
            // end; the id and start stay.
            form.onTimeSet(null, 12, 0);
        });
        PayPeriod custom = current();
        assertEquals(first.getId(), custom.getId());
        assertEquals(first.getStartDate(), custom.getStartDate());
        assertEquals(12, hourOf(custom.getEndDate()));
        assertEquals(main.getString(R.string.period_customized), ShadowToast.getTextOfLatestToast());
        assertEquals(range(main, custom), label(main));
    }

    @Test
    public void customBoundsMustKeepClearOfNeighbours() {
        MainActivity main = openWorkLog();
        // Left, right, right, left creates an earlier and a later period and returns to the first,
        // which then has neighbours on both sides.
        for (int arrow : new int[]{R.id.toLeft, R.id.toRight, R.id.toRight, R.id.toLeft}) {
            main.findViewById(arrow).performClick();
            idle();
        }
        PayPeriod middle = current();
        shadowOf(main).clickMenuItem(R.id.action_period);
        PayPeriodActivity form = startedForm(main, PayPeriodActivity.class);
        // An end one minute past the middle period's end is the next period's start, so this day
        // reaches into the next period and is refused with err_msg_next.
        pickDate(form, R.id.end_date_edit, middle.getEndDate() + 60_000);
        assertEquals(form.getString(R.string.err_msg_next), dialogMessage());
        pickDate(form, R.id.start_date_edit, middle.getStartDate() - 60_000);
        assertEquals(form.getString(R.string.err_msg_prev), dialogMessage());
        // An end before the start is refused with the range error instead.
        pickDate(form, R.id.end_date_edit, middle.getStartDate() - 60_000);
        assertEquals(form.getString(R.string.err_msg_date_range), dialogMessage());

        // After three refused picks, finishing the form leaves both stored bounds untouched.
        finishForm(main, form, true);
        assertEquals(middle.getStartDate(), current().getStartDate());
        assertEquals(middle.getEndDate(), current().getEndDate());
    }

    /** Taps a date field and picks the day of the given time, as the date picker does. */
    private static void pickDate(PayPeriodActivity form, int field, long time) {
        // Only year, month and day of the time reach the form; the time of day is dropped.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        form.findViewById(field).performClick();
        form.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Hour of day in the default time zone, used to check the customised end time.
     */
    private static int hourOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY);
    }
}
