/*
 * Checks the work log's period summary for Ann, set up through WorkLogCase. Money is counted in
 * hundredths, so the 20000 given to seedShift appears as 200.00. openPeriod's seeds give net pay
 * 200.00 − 20.00 = 180.00 and a balance of 180.00 − 50.00 = 130.00. The summary is read from the
 * TextViews on screen, and the exports are read from the XLS files written to the app's files
 * directory, opened with jxl. Storage permission is handled by answering the request that the
 * activity starts for result.
 */
package com.nortaria.timesheet.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.payout.PayoutItem;
import com.nortaria.timesheet.reports.shiftlog.ReportShiftLogActivity;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EpdDocTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.PayoutTable;
import com.nortaria.timesheet.tables.TaxDocTable;
import com.nortaria.timesheet.tables.TrDocTable;
import com.nortaria.timesheet.tax_doc.TaxDoc;
import com.nortaria.timesheet.tr_doc.TimeRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

/** The period's summary sheet, its XLS export, and the shift-log shortcut. */
public class PeriodSheetTest extends WorkLogCase {

    /** Ann's period: a shift of 200.00, a vacation day, tax 20.00 withheld, 50.00 paid out. */
    private void openPeriod() {
        long now = System.currentTimeMillis();
        seedShift(1, 20000);
        // startOfDay dates the time record at midnight today, so it falls in the same period as
        // the other documents, which are dated now.
        new TrDocTable().addTrDoc(new TimeRecord(PeriodUtils.startOfDay(now), 1, 1, 6, "", 0));
        new TaxDocTable().add(new TaxDoc(now, 1, 1, 2, new Money(2000), "", 0));
        new PayoutTable().add(new PayoutItem(now, 1, 1, new Money(5000), "", 0));
        openWorkLog(false);
    }

    private String shown(int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    /** The cell right of the first cell that holds label. */
    private static String beside(Sheet sheet, String label) {
        jxl.Cell cell = sheet.findCell(label);
        // The value is two columns right of the label; a label that is not on the sheet makes
        // findCell return null, and the next call then throws.
        return sheet.getCell(cell.getColumn() + 2, cell.getRow()).getContents();
    }

    @Test
    public void periodSummarySheet() {
        openPeriod();
        assertEquals(main.getString(R.string.net_pay), shown(R.id.title));
        // 180.00 is the shift's 200.00 less the 20.00 tax; the 50.00 payout is not taken off net
        // pay.
        assertEquals("180.00", shown(R.id.subTitle));

        main.findViewById(R.id.imgArrow).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        String paycheck = texts(main.findViewById(R.id.paycheck_table));
        // The joined text shows empty cells as ", , "; the balance is the beginning balance 0.00 +
        // net pay 180.00 − payouts 50.00 = 130.00.
        assertTrue(paycheck, paycheck.contains("Net pay, , 180.00, Beginning balance, , 0.00, Payouts, , 50.00, Balance, , 130.00"));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_container_bottom1).getVisibility());
        String timesheet = texts(main.findViewById(R.id.tl_time_types_timesheet));
        assertTrue(timesheet, timesheet.contains("Vacation"));
    }

    /** A bonus of 10.00 on the shift and a bonus document of 10.00 with the same comment both count. */
    @Test
    public void equalExtraPays() {
        seedShift(1, 20000);
        long bonus = 4; // the seeded Bonus; the shift is shift 1
        new EpdTable().insert(new ShiftEpd(1, bonus, 0, 0, new Money(0), new Money(1000), "tips", 0));
        new EpdDocTable().insert(new EpdDocValues(System.currentTimeMillis(), 1, 1, bonus, new Money(1000), "tips", 0));
        openWorkLog(false);
        // 200.00 + 10.00 + 10.00 = 220.00: the two extras with the same amount and the same
        // comment are counted separately, not merged.
        assertEquals("220.00", shown(R.id.subTitle));
    }

    @Test
    public void exportPeriod() throws Exception {
        openPeriod();
        // Granted before the tap, so preview goes straight to the export without the request flow
        // that storagePermission covers.
        shadowOf((Application) App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.preview_button).performClick();
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File paycheck = new File(App.getInstance().getFilesDir(), "Paycheck.xls");
        // The file is written as Paycheck.xls under getFilesDir, and the view intent points at
        // that path.
        assertTrue(view.getData().toString().endsWith("/files/Paycheck.xls"));
        Sheet sheet = Workbook.getWorkbook(paycheck).getSheet(0);
        assertEquals("200.00", beside(sheet, main.getString(R.string.paycheck_regular)));
        assertEquals("180.00", beside(sheet, main.getString(R.string.net_pay)));
        assertEquals("130.00", beside(sheet, main.getString(R.string.paycheck_balance)));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        main.findViewById(R.id.send_button).performClick();
        idle();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so it is
        // unwrapped before its type and subject are checked.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.timesheet_of)));
        sheet = Workbook.getWorkbook(new File(App.getInstance().getFilesDir(), "Timesheet.xls")).getSheet(0);
        // Column 0, row 5 holds Ann's line with V(1d) after her name; (?s) lets .* run across line
        // breaks within the cell. The legend is searched for in columns 0 to 7 and rows 0 to 60.
        assertTrue(sheet.getCell(0, 5).getContents(), sheet.getCell(0, 5).getContents().matches("(?s)Ann.*V\\(1d\\).*"));
        assertTrue(sheet.findCell(java.util.regex.Pattern.compile(".*V - Vacation.*"), 0, 0, 7, 60, false) != null);
    }

    /** The export asks for storage first: refused, it says why; granted, it goes on with the export. */
    @Test
    public void storagePermission() {
        openPeriod();
        // Denied first: the activity explains with message_permissionExternal in a dialog.
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.message_permissionExternal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Granted on the second tap, the export goes on; no tab was changed in this test, so the
        // paycheck is sent.
        answerStorage(PackageManager.PERMISSION_GRANTED);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.paycheck_of)));
    }

    /** Taps send and answers the storage request it makes, as the system's dialog does. */
    private void answerStorage(int answer) {
        main.findViewById(R.id.send_button).performClick();
        idle();
        // The permission request is recorded as an activity started for result, and its intent
        // names the permissions asked for.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is given before the result is delivered, so a permission check made while
            // the activity handles the result agrees with the answer.
            shadowOf((Application) App.getInstance()).grantPermissions(asked);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer});
        // Hands the answer back against the request's own intent, as the system's permission
        // dialog would.
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void shiftLogShortcut() {
        openPeriod();
        shadowOf(main).clickMenuItem(R.id.action_report);
        idle();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportShiftLogActivity.class.getName(), report.getComponent().getClassName());
        // The shortcut passes the sheet's period code, employee and employer, and a date range
        // that contains the current time.
        assertEquals(9, report.getIntExtra("filterPeriod", 0));
        assertEquals(1, report.getLongExtra("employeeId", 0));
        assertEquals("Acme", report.getStringExtra("employerName"));
        assertTrue(report.getLongExtra("startDate", 0) <= System.currentTimeMillis());
        assertTrue(report.getLongExtra("endDate", 0) >= System.currentTimeMillis());
        // Built from the shortcut's intent; it must not finish itself on these extras.
        ReportShiftLogActivity shiftLog = org.robolectric.Robolectric.buildActivity(ReportShiftLogActivity.class, report).setup().get();
        idle();
        assertTrue(!shiftLog.isFinishing());
    }

    private static String texts(View root) {
        java.util.List<String> all = new java.util.ArrayList<>();
        collect(root, all);
        // Empty TextViews still count, so they appear as empty entries between separators.
        return String.join(", ", all);
    }

    /**
     * Walks depth first with children in index order, so the joined text follows the order of the
     * layout.
     */
    private static void collect(View view, java.util.List<String> out) {
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
