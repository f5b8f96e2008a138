/*
 * Runs each report from the drawer's Reports list on ReportData's two employers and checks the
 * rows, totals and exports they show. openReport launches MainActivity, taps a list entry and
 * builds the started report activity. pickPeriod chooses a period in the report's filter spinner.
 * rows flattens each list row to its visible texts joined by "|", so expected rows read like
 * "Acme|18h 00m|<money>". Tuning and pick screens are driven by hand: their started intents are
 * built into activities, and their results are handed back with receiveResult.
 */
package com.nortaria.timesheet.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.reports.expenses.ReportExpensesActivity;
import com.nortaria.timesheet.reports.netpay.ReportNetpayActivity;
import com.nortaria.timesheet.reports.paycheck.ReportPaycheckActivity;
import com.nortaria.timesheet.reports.shiftlog.ReportShiftLogActivity;
import com.nortaria.timesheet.reports.worktime.ReportWorktimeActivity;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import java.util.ArrayList;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import java.util.List;

/** The reports list and the reports it opens, on two employers' shifts and documents. */
public class ReportsTest extends AppTest {

    /** Opens the drawer's Reports and taps the report at this position; the started report, set up. */
    static Activity openReport(int position) {
        // Every call launches a fresh MainActivity, so one test may open several reports.
        MainActivity main = startMain();
        openDrawerItem(main, R.string.reports);
        RecyclerView list = main.findViewById(R.id.reports_rv);
        list.getChildAt(position).findViewById(R.id.swipable_content).performClick();
        // The tap only records an intent; the report is built from it, and idle() lets its loading
        // finish.
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity report = Robolectric.buildActivity(classOf(started), started).setup().get();
        idle();
        return report;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a period of the report's filter spinner, as a tap on it does. */
    static void pickPeriod(Activity report, int position) {
        // The spinner is the action view of the filter menu item, so setup() must already have
        // created the options menu.
        SpinnerPlus spinner = (SpinnerPlus) shadowOf(report).getOptionsMenu().findItem(R.id.nortaria_filter).getActionView();
        spinner.setSelection(position);
        idle();
    }

    /** The rows of the report's list, each as its texts joined by "|". */
    static List<String> rows(Activity report) {
        // Only the children the RecyclerView has laid out are read.
        RecyclerView rv = report.findViewById(R.id.rv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(texts(rv.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Walks depth first: a visible TextView gives its text, a hidden one gives "", and a group
     * joins its children's non-empty texts with "|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String t = texts(((android.view.ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    // Skipping empty parts keeps hidden or blank views from leaving double
                    // separators; for example, "Acme", "" and "18h 00m" give "Acme|18h 00m".
                    out.append(out.length() > 0 ? "|" : "").append(t);
                }
            }
        }
        return out.toString();
    }

    /**
     * Expected money text, formatted the way the app formats amounts.
     */
    static String money(long cents) {
        return new Money(cents).format();
    }

    @Test
    public void reportsList() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.reports);
        RecyclerView list = main.findViewById(R.id.reports_rv);
        int[] names = {R.string.shift_log, R.string.paycheck, R.string.report_netpay, R.string.report_worktime, R.string.expenses};
        Class<?>[] reports = {ReportShiftLogActivity.class, ReportPaycheckActivity.class, ReportNetpayActivity.class,
                ReportWorktimeActivity.class, ReportExpensesActivity.class};
        assertEquals(5, list.getChildCount());
        // Each entry's text and the activity its tap starts are checked in list order.
        for (int i = 0; i < 5; i++) {
            assertEquals(main.getString(names[i]), texts(list.getChildAt(i)));
            list.getChildAt(i).findViewById(R.id.swipable_content).performClick();
            assertEquals(reports[i], classOf(shadowOf(main).getNextStartedActivity()));
        }
    }

    @Test
    public void shiftLogReport() {
        ReportData.seed();
        Activity report = openReport(0);
        // The same spinner position is used by every seeded test in this class.
        pickPeriod(report, 8);
        // The rows are a leading row, Total, Acme, its two shifts, Birch and its two shifts, eight
        // in all. Total 28300 = Acme 19300 (8300 + 8000 + 3000) + Birch 9000, over 18 h + 12 h.
        List<String> rows = rows(report);
        // a shift's pay: regular + overtime + its extra pays - its deductions (8000 + 500 - 200)
        assertEquals("Total|30h 00m|" + money(28300), rows.get(1));
        assertEquals("Acme|18h 00m|" + money(19300), rows.get(2));
        assertTrue(rows.get(4), rows.get(4).startsWith("Mar 3, 2025") && rows.get(4).endsWith("Ann|08h 00m|" + money(8300)));
        assertEquals("Birch|12h 00m|" + money(9000), rows.get(5));
        assertEquals(8, rows.size());
    }

    @Test
    public void paycheckReport() throws Exception {
        ReportData.seed();
        Activity report = openReport(1);
        pickPeriod(report, 8);
        // 27450 cents: Acme 19500 plus Birch 7950, from ReportData.
        long net = ReportData.ACME_NET + ReportData.BIRCH_NET;
        assertTrue(texts(report.findViewById(R.id.paycheck_table)).contains("Net pay|" + money(net) + "|"));

        // With the storage permission granted, the fab writes Paycheck.xls into the files dir and
        // offers it through a chooser.
        shadowOf(report.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.fab).performClick();
        idle();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Workbook book = Workbook.getWorkbook(new File(report.getFilesDir(), "Paycheck.xls"));
        Sheet sheet = book.getSheet(0);
        Cell netCell = sheet.findCell("Net pay");
        // The amount sits in column 2 of the row labelled "Net pay"; the tax row sums 1500 + 900 =
        // 2400.
        assertEquals(money(net), sheet.getCell(2, netCell.getRow()).getContents());
        assertEquals(money(2400), sheet.getCell(2, sheet.findCell("Personal income tax").getRow()).getContents());
        book.close();
        shadowOf(report).clickMenuItem(R.id.action_preview);
        idle();
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Preview opens the same file through the app's file provider URI.
        assertEquals("content://com.nortaria.timesheet.fileprovider/files/Paycheck.xls", view.getDataString());
    }

    @Test
    public void netpayReport() {
        ReportData.seed();
        Activity report = openReport(2);
        pickPeriod(report, 8);
        // Net pay rows go per employer, then per month. The leading row is empty here, while after
        // tuning it names the filter.
        assertEquals(Arrays.asList("", "Total|30h 00m|" + money(ReportData.ACME_NET + ReportData.BIRCH_NET),
                "Acme|18h 00m|" + money(ReportData.ACME_NET), "March 2025|18h 00m|" + money(ReportData.ACME_NET),
                "Birch|12h 00m|" + money(ReportData.BIRCH_NET), "March 2025|12h 00m|" + money(ReportData.BIRCH_NET)),
                rows(report));
    }

    @Test
    public void worktimeReport() {
        ReportData.seed();
        Activity report = openReport(3);
        pickPeriod(report, 8);
        List<String> rows = rows(report);
        // Acme's 18 h splits into 16 h regular and 2 h on the next row, whose label the test
        // leaves open; Birch's 12 h is all regular.
        assertEquals(Arrays.asList("", "Total|30h 00m", "Acme|18h 00m", "Regular hours|16h 00m"), rows.subList(0, 4));
        assertTrue(rows.get(4), rows.get(4).endsWith("|02h 00m"));
        assertEquals(Arrays.asList("Birch|12h 00m", "Regular hours|12h 00m"), rows.subList(5, 7));
    }

    @Test
    public void expensesReport() {
        ReportData.seed();
        Activity report = openReport(4);
        pickPeriod(report, 8);
        // Acme 1000 = 10 miles × 30 (300) plus tips 700, and Birch has 250; the total counts
        // reimbursable and other lines alike.
        assertEquals(Arrays.asList("", "Total|" + money(1250), "Acme|" + money(1000), "Miles|10.0 Mile|" + money(300),
                "Tips|1.0 Mile|" + money(700), "Birch|" + money(250), "Tips|1.0 Mile|" + money(250)), rows(report));
    }

    @Test
    public void reportTuning() {
        ReportData.seed();
        Activity report = openReport(2);
        pickPeriod(report, 8);
        TuningActivity tuning = tune(report);
        ((CheckBox) tuning.findViewById(R.id.showEmployees)).setChecked(true);
        // Focusing the employer field starts the picker, and pick() answers it with Acme.
        tuning.findViewById(R.id.employer_edit).requestFocus();
        assertEquals(2, pick(tuning, "Acme").getIntExtra("fragment_type", 0));
        assertEquals("Acme", ((TextView) tuning.findViewById(R.id.employer_edit)).getText().toString());
        // Saving hands the tuning result back, and the report reloads with the filter applied.
        save(report, tuning);
        // Only Acme, its period and, under it, its one person's figures
        assertEquals(Arrays.asList(" \u2022 Acme", "Total|18h 00m|" + money(ReportData.ACME_NET),
                "Acme|18h 00m|" + money(ReportData.ACME_NET), "March 2025|18h 00m|" + money(ReportData.ACME_NET),
                "Ann|18h 00m|" + money(ReportData.ACME_NET)), rows(report));
    }

    /** A custom period whose start is picked after its end: the end moves to the start (and back). */
    @Test
    public void customPeriodStartAfterEnd() {
        ReportData.seed();
        Activity report = openReport(0);
        // This position opens the custom range dialog instead of filtering at once.
        pickPeriod(report, 9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking the 4th as end pulls the start to the 4th too; picking the 5th as start then
        // pushes the end to the 5th.
        pickDate(dialog, R.id.endDateEdit, 4);
        assertEquals(dateText(4), ((TextView) dialog.findViewById(R.id.startDateEdit)).getText().toString());
        pickDate(dialog, R.id.startDateEdit, 5);
        assertEquals(dateText(5), ((TextView) dialog.findViewById(R.id.endDateEdit)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmed bounds are stored as preferences and compared by day, so their time of day
        // does not matter.
        assertTrue(PeriodUtils.isSameDay(ReportData.day(5, 0), TimesheetUtils.getLongPref("ReportsPeriodStart")));
        assertTrue(PeriodUtils.isSameDay(ReportData.day(5, 0), TimesheetUtils.getLongPref("ReportsPeriodEnd")));
        SpinnerPlus spinner = (SpinnerPlus) shadowOf(report).getOptionsMenu().findItem(R.id.nortaria_filter).getActionView();
        assertEquals(dateText(5) + "\n" + dateText(5), texts(spinner.getSelectedView()));
        List<String> rows = rows(report);
        // Only Birch's March 5 shift (8 h, 6000) lies in the range, giving four rows: leading row,
        // Total, Birch and the shift.
        assertEquals("Birch|08h 00m|" + money(6000), rows.get(2));
        assertEquals(4, rows.size());
    }

    /** The report's "tune" menu item, and the tuning screen it starts. */
    private static TuningActivity tune(Activity report) {
        shadowOf(report).clickMenuItem(R.id.action_tune);
        // The tune item starts TuningActivity for a result; its intent is built here into a real
        // activity.
        Intent toTuning = shadowOf(report).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TuningActivity.class, toTuning).setup().get();
    }

    /** Taps the tuning's save and hands its result back to the report. */
    private static void save(Activity report, TuningActivity tuning) {
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        // The tuning's own intent is passed as the request, together with its result code and
        // data, as the framework would deliver them.
        shadowOf(report).receiveResult(tuning.getIntent(), shadowOf(tuning).getResultCode(), shadowOf(tuning).getResultIntent());
        idle();
    }

    /** Focusing a tuning field opens the picker; taps the named row there and hands the pick back. */
    private static Intent pick(Activity tuning, String name) {
        // A field must already have been focused so that the picker was started; this reads that
        // pending request.
        Intent toPick = shadowOf(tuning).getNextStartedActivityForResult().intent;
        Activity pick = Robolectric.buildActivity(PickActivity.class, toPick).setup().get();
        idle();
        RecyclerView list = pick.findViewById(R.id.rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row with exactly this name is tapped; if none matches, nothing is tapped and
            // the picker's result is handed back as it is.
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.swipable_content).performClick();
            }
        }
        shadowOf(tuning).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Returns the picker's request so callers can check its extras.
        return toPick;
    }

    /** Tuning: a person picked under one employer is cleared when another employer is picked. */
    @Test
    public void tuningNewEmployerClearsPerson() {
        ReportData.seed();
        Activity report = openReport(0);
        pickPeriod(report, 8);
        TuningActivity tuning = tune(report);
        tuning.findViewById(R.id.employer_edit).requestFocus();
        pick(tuning, "Acme");
        tuning.findViewById(R.id.employee_edit).requestFocus();
        assertEquals(3, pick(tuning, "Ann").getIntExtra("fragment_type", 0));
        assertEquals("Ann", ((TextView) tuning.findViewById(R.id.employee_edit)).getText().toString());
        tuning.findViewById(R.id.employer_edit).requestFocus();
        pick(tuning, "Birch");
        assertEquals("", ((TextView) tuning.findViewById(R.id.employee_edit)).getText().toString());
        save(report, tuning);
        List<String> rows = rows(report);
        // Five rows: the filter label, Total, Birch and Birch's two shifts. Birch's 12 h pay 6000
        // + 3000 = 9000.
        assertEquals(Arrays.asList(" \u2022 Birch", "Total|12h 00m|" + money(9000), "Birch|12h 00m|" + money(9000)), rows.subList(0, 3));
        assertEquals(5, rows.size());
    }

    /** Storage permission refused: a message, and no workbook is shared. */
    @Test
    public void paycheckExportRefusedWithoutStorage() {
        Activity report = openReport(1);
        // Without the permission granted, the fab only requests storage access, which shows as the
        // request-permissions intent.
        report.findViewById(R.id.fab).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(report).getNextStartedActivity().getAction());
        // The denial is delivered by hand with request code 100, and the report answers it with
        // the explanatory dialog.
        report.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(report.getString(R.string.message_permissionExternal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The permission request was already consumed, so null here means no share intent
        // followed.
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    /** Tuning "reimbursable only" and "show employees": the expense sums keep the reimbursable lines, with a row per person. */
    @Test
    public void expensesReimbursableOnlyWithPeople() {
        ReportData.seed();
        Activity report = openReport(4);
        pickPeriod(report, 8);
        TuningActivity tuning = tune(report);
        ((CheckBox) tuning.findViewById(R.id.reim)).setChecked(true);
        ((CheckBox) tuning.findViewById(R.id.showEmployees)).setChecked(true);
        save(report, tuning);
        // Reimbursable only drops the miles: Acme 700 and Birch 250, for a total of 950. Each
        // employer's expenses then get a row for its person.
        assertEquals(Arrays.asList("", "Total|" + money(950), "Acme|" + money(700), "Tips|1.0 Mile|" + money(700),
                "Ann|" + money(700), "Birch|" + money(250), "Tips|1.0 Mile|" + money(250), "Bob|" + money(250)), rows(report));
    }

    /** Net pay counts only pay periods lying wholly inside the range; the shift log counts the shifts. */
    @Test
    public void netpayLeavesOutPeriodsPartlyOutsideTheRange() {
        ReportData.seed();
        // Writes the custom range straight to the preferences before the report opens: March 2
        // noon to March 31 noon.
        TimesheetUtils.putIntPref("ReportsPeriod", 9);
        TimesheetUtils.putLongPref("ReportsPeriodStart", ReportData.day(2, 12));
        TimesheetUtils.putLongPref("ReportsPeriodEnd", ReportData.day(31, 12));
        // Both pay periods run March 1 00:00 to March 31 23:59, so they stick out at both ends,
        // and net pay shows only a zero total.
        assertEquals(Arrays.asList("", "Total|00h 00m|" + money(0)), rows(openReport(2)));
        // The shift log filters shifts instead, and all four, March 3 to 6, lie inside the range.
        assertEquals("Total|30h 00m|" + money(28300), rows(openReport(0)).get(1));
    }

    /** "This week" on a Sunday, with weeks starting on Monday: the week ends that day, without Monday's expense. */
    @Test
    public void thisWeekEndsOnSunday() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // Locale.UK makes weeks start on Monday.
            Locale.setDefault(Locale.UK);
            // the local clock shows noon of a Sunday
            long now = System.currentTimeMillis(), day = 24 * 3600_000L;
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(now);
            int toSunday = (Calendar.SUNDAY - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            // The offset puts local time at noon of the current or coming Sunday: local = UTC
            // midnight today + toSunday days + 12 h. For example, UTC Wednesday 15:00 gives
            // toSunday = (1 - 4 + 7) % 7 = 4 and an offset of 4 d + 12 h - 15 h = 3 d 21 h, so
            // local time reads Sunday 12:00.
            TimeZone.setDefault(new SimpleTimeZone((int) (toSunday * day + day / 2 - now % day), "sunday"));
            ReportData.seed();
            // Noon of the local Sunday; the two expenses fall then and 24 h later, at Monday noon
            // of the next week.
            long sunday = PeriodUtils.startOfDay(now) + day / 2;
            for (long[] expense : new long[][]{{sunday, 700}, {sunday + day, 250}}) {
                long doc = new ExpDocTable().add(new ExpDocRecord(expense[0], 1, 1, "", 0));
                new ExpTable().add(new ExpItem(doc, expense[0], ReportData.tips, true, 1,
                        new Money(expense[1]), new Money(expense[1]), "", "", 0));
            }
            Activity report = openReport(4);
            // With the week ending on that Sunday, only its 700 is counted; Monday's 250 and the
            // March 2025 seed fall outside.
            pickPeriod(report, 1);
            assertEquals("Total|" + money(700), rows(report).get(1));
        } finally {
            // Restores the JVM-wide zone and locale so later tests do not run on the shifted
            // clock.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    /**
     * Opens the date picker of a field in the custom range dialog and confirms the given day of
     * March 2025.
     */
    private static void pickDate(Dialog dialog, int field, int dayOfMarch) {
        dialog.findViewById(field).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, Calendar.MARCH, dayOfMarch);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String dateText(int dayOfMarch) {
        // Expected text of a date field: the app's date format of that March day at midnight.
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(ReportData.day(dayOfMarch, 0));
    }
}
