/*
 * Shows a work log for one selected employer, and optionally one employee, over one pay period.
 * Shifts and five document kinds are merged into one list and handed to ShiftAdapter. The current
 * selection lives in the args Bundle, which is restored from saved state or from preferences.
 * EmployerLoadTask and EmployeeLoadTask fill it, reloadContent sets the toolbar and picks a screen
 * state, and PeriodLoadTask resolves the period and restarts loader 0, whose ShiftsLoader queries
 * the tables. Editors started from the FAB sheet, list items and menu report back through
 * onActivityResult, which writes to the tables and passes loader 0 along. Export actions set
 * exportMode and check the storage permission (request 100) before ExportTask or ExpenseExportTask
 * runs.
 */
package com.nortaria.timesheet.shifts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.nortaria.timesheet.App;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.BottomFragment;
import com.nortaria.timesheet.dashboard.BottomSheetController;
import com.nortaria.timesheet.dashboard.TimesheetFragment;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerActivity;
import com.nortaria.timesheet.epd_doc.EpdDocActivity;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.exp_doc.ExpDocActivity;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.exp_doc.ExpenseReportXls;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.pay_periods.PayPeriodActivity;
import com.nortaria.timesheet.payout.PayoutActivity;
import com.nortaria.timesheet.payout.PayoutItem;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.pick_item.PickDialog;
import com.nortaria.timesheet.nortaria.Fab;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.RoundImageView;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AttachmentTable;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.attachments.Attachment;
import com.nortaria.timesheet.nortaria.attachments.AttachmentsActivity;
import com.nortaria.timesheet.nortaria.rate.RateActivity;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.ProductIds;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.reports.ReportCalculator;
import com.nortaria.timesheet.reports.ReportChecker;
import com.nortaria.timesheet.reports.shiftlog.ReportShiftLogActivity;
import com.nortaria.timesheet.shift_templates.StDurationActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EpdDocTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.PayPeriodTable;
import com.nortaria.timesheet.tables.PayoutTable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.TaxDocTable;
import com.nortaria.timesheet.tables.TrDocTable;
import com.nortaria.timesheet.tax_doc.TaxDoc;
import com.nortaria.timesheet.tax_doc.TaxDocActivity;
import com.nortaria.timesheet.tr_doc.TimeRecord;
import com.nortaria.timesheet.tr_doc.TrActivity;
import com.nortaria.timesheet.tr_doc.TrDocActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The fragment is its own loader callback and its own click and action listener, and it hands
 * itself to ShiftAdapter for both. Every record editor is launched with startActivityForResult,
 * and its request code selects the branch in onActivityResult that saves the result. Three
 * broadcast receivers are registered in onActivityCreated and unregistered in onDestroyView.
 */
public class ShiftsFragment extends android.support.v4.app.Fragment implements
        LoaderManager.LoaderCallbacks<List<ListItem>>, ItemClickListener, ItemActionListener
{
    /**
     * Shared selection state. It holds employerId, employerName, employeeId, employeeName,
     * hourlyRate, employeeImageUri, the startDate and endDate of the current period, and the
     * employer's pp_* and ot_* settings, plus the old* keys written before a shift is edited. It
     * is created in onActivityCreated and is null before then, which is why many methods test args
     * != null. It is saved under "activityData" and restored from that key.
     */
    Bundle args;

    // 1 = send timesheet, 2 = preview timesheet, 3 = send expense report, 4 = preview expense report
    private int exportMode = 1;

    /**
     * Rebuilt on every onLoadFinished and handed to bottomSheetController. ExportTask calls
     * getOutputFile on it for any tab other than 0. While it is still null, export yields no file
     * and nothing is shared or opened.
     */
    private TimesheetFragment periodExporter;
    /**
     * Rebuilt with periodExporter on each load. ExportTask uses it for tab 0 through
     * createReportFile.
     */
    private BottomFragment shiftExporter;

    /**
     * Set in onCreateOptionsMenu only when the employee action view is a RoundImageView, and null
     * otherwise. Every write to it therefore checks for null first.
     */
    private RoundImageView avatarView;
    /**
     * Created in onActivityCreated. The loader callbacks skip the adapter until it exists.
     */
    private ShiftAdapter shiftAdapter;
    /**
     * Listens for "updateWorkLog" and re-runs loadSelection. Like the other two receivers, it is
     * set to null after being unregistered so that onDestroyView does not unregister it twice.
     */
    private BroadcastReceiver employeeReceiver;
    private BroadcastReceiver bottomSheetReceiver;
    private BroadcastReceiver progressReceiver;
    /**
     * Used only to build bottomSheetController. onSaveInstanceState reads the live values from the
     * controller, not from these fields.
     */
    private boolean bottomSheetCollapsed;
    private boolean bottomSheetHidden;
    BottomSheetController bottomSheetController;
    private MaterialSheetFab materialSheet;
    /**
     * Kept so that updateMenuItems can change item visibility after each reloadContent. It stays
     * null until onCreateOptionsMenu has run.
     */
    private Menu menu;
    /**
     * The expense record chosen for preview or send. It is stored in a field so that it outlives
     * the permission dialog round trip before ExpenseExportTask reads it. If it is null, that task
     * produces no file.
     */
    private ExpDocRecord pendingExpDoc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shifts, container, false);
    }

    /**
     * Request codes map to their launch points as follows. 1 and 2 are the employee and employer
     * pickers, 3 is EmployerActivity from the welcome buttons, 4 is the period picker and 5 is
     * PayPeriodActivity. 6 and 7 add and edit a shift, 8/9 extra pay, 10/11 expense, 12/13 time
     * record, 16/17 tax and 18/19 payout. 14 and 15 are the template chain. Only the add branches
     * (6, 8, 10, 12, 16, 18) consult ReportChecker.isAllowed() before writing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();

        // Only RESULT_OK results are saved. Any other result code falls through to the else
        // branch, which acts only for requests 6 and 10.
        if (resultCode == Activity.RESULT_OK)
        {

            // Result of the employer picker (fragment_type 0). The employee is reset to 0 and ""
            // because EmployeeLoadTask looks employees up by employer and employee id together, so
            // an employee kept from the previous employer would not be found.
            if (requestCode == 2)
            {
                if (args != null)
                {
                    args.putLong("employerId", data.getLongExtra("id", 0));
                    args.putString("employerName", data.getStringExtra("name"));

                    args.putLong("employeeId", 0);
                    args.putString("employeeName", "");

                    if (avatarView != null)
                    {
                        avatarView.setImageURI(null);
                        avatarView.setImageResource(R.drawable.ic_person_white_24px);
                    }

                    // EmployerLoadTask fills employerName, pp_* and ot_* from the table and then
                    // calls reloadContent, which starts PeriodLoadTask for the new employer.
                    new EmployerLoadTask().execute();

                    // loadSelection reads this preference back, so the chosen employer survives a
                    // cold start that has no saved state.
                    TimesheetUtils.putLongPref("employerIdPager", data.getLongExtra("id", 0));
                }
            }

            else if (requestCode == 1)
            {
                if (args != null)
                {
                    // Result of the employee picker. Only the id and name are taken from the
                    // result; hourlyRate and the photo path come from EmployeeLoadTask.
                    args.putLong("employeeId", data.getLongExtra("id", 0));
                    args.putString("employeeName", data.getStringExtra("name"));

                    new EmployeeLoadTask().execute();

                    // Stored for loadSelection, in the same way as employerIdPager.
                    TimesheetUtils.putLongPref("employeeIdPager", data.getLongExtra("id", 0));
                }
            }

            else if (requestCode == 3)
            {
                // Result of EmployerActivity opened from the welcome screen. Its extras are
                // rebuilt into an Employer and inserted. ot_count, ot_seventhDay and
                // track_expenses default to true when an extra is missing, and every number
                // defaults to 0.
                String employerName = data.getStringExtra("name");
                int employerPpType = data.getIntExtra("pp_type", 0);
                int employerPpStartType = data.getIntExtra("pp_start_type", 0);
                int employerPpStartValue = data.getIntExtra("pp_start_value", 0);
                int employerPpStartValue2 = data.getIntExtra("pp_start_value2", 0);
                long employerPpTime = data.getLongExtra("ppTime", 0);
                long employerPpDate = data.getLongExtra("ppDate", 0);

                int employerOtType = data.getIntExtra("ot_type", 0);
                int employerOtAutoType = data.getIntExtra("ot_auto_type", 0);
                float employerOtMultiplier = data.getFloatExtra("ot_multiplier", 0);
                float employerOtMultiplier2 = data.getFloatExtra("ot_multiplier2", 0);
                long employerOtMultiplier2Hour = data.getLongExtra("ot_multiplier2Hour", 0);
                boolean employerOtCount = data.getBooleanExtra("ot_count", true);

                float employerOtMultiplierPeriod = data.getFloatExtra("ot_multiplier_period", 0);
                float employerOtMultiplier2Period = data.getFloatExtra("ot_multiplier2_period", 0);
                long employerOtMultiplierPeriodHour = data.getLongExtra("ot_multiplierPeriodHour", 0);
                long employerOtMultiplier2PeriodHour = data.getLongExtra("ot_multiplier2PeriodHour", 0);
                boolean employerOtSeventhDay = data.getBooleanExtra("ot_seventhDay", true);
                long employerOtMultiplierHour = data.getLongExtra("ot_multiplierHour", 0);
                boolean employerTrackExpenses = data.getBooleanExtra("track_expenses", true);

                Employer employer = new Employer(employerName, employerTrackExpenses, 0);
                employer.setPpSettings(employerPpType, employerPpStartType, employerPpStartValue,
                        employerPpStartValue2, employerPpTime, employerPpDate);
                employer.setOtSettings(employerOtType, employerOtAutoType, employerOtMultiplier,
                        employerOtMultiplier2, employerOtMultiplier2Hour, employerOtCount,
                        employerOtMultiplierPeriod, employerOtMultiplier2Period, employerOtMultiplierPeriodHour,
                        employerOtMultiplier2PeriodHour, employerOtSeventhDay, employerOtMultiplierHour);

                new EmployerTable().add(employer);

                // After the insert, EmployerTable.getCount() is above 0 while employerId is still
                // 0, so reloadContent switches from the welcome state to the choose-employer
                // state: emptyEmployer is shown, and the FAB, list and bottom sheet are hidden.
                reloadContent();
            }

            else if (requestCode == 4)
            {
                if (args != null)
                {
                    // The chosen period id becomes the employer's current period. PeriodLoadTask
                    // reads it back through PayPeriod.loadEmployerId during the reload.
                    long periodId = data.getLongExtra("id", 0);

                    PayPeriod.saveEmployerId(
                            args.getLong("employerId"), periodId);

                    reloadContent();
                }
            }

            else if (requestCode == 5)
            {
                if (args != null)
                {
                    // Result of PayPeriodActivity. The current period row, whose id comes from
                    // loadEmployerId, is updated in place with the new bounds rather than added as
                    // a new row. If either date comes back as 0, nothing is written, nothing is
                    // reloaded and no toast appears.
                    long periodStart = data.getLongExtra("startDate", 0);
                    long periodEnd = data.getLongExtra("endDate", 0);

                    long periodId = PayPeriod.loadEmployerId(
                            args.getLong("employerId"));

                    if (periodStart != 0 && periodEnd != 0) {

                        PayPeriod period = new PayPeriod(args.getLong("employerId"),
                                periodStart, periodEnd, periodId);
                        new PayPeriodTable().update(period);

                        reloadContent();

                        Toast.makeText(getActivity(), getString(R.string.period_customized), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            else if (requestCode == 6)
            {
                // New shift from ShiftActivity, started either from the FAB sheet or through
                // request 15. These extra keys are the same ones onItemAction writes for
                // action_edit, so renaming a key in one place means renaming it in the other as
                // well. The local names do not match the keys; what matters is the argument order
                // given to setOvertimeValues.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                String name = data.getStringExtra("comment");
                long regularHours = data.getLongExtra("regularHours", 0);
                Money hourlyRate = new Money(data.getLongExtra("hourlyRate", 0));
                Money regularPay = new Money(data.getLongExtra("regularPay", 0));
                long breaks = data.getLongExtra("breaks", 0);
                long duration = data.getLongExtra("shiftTypeDuration", 0);
                long grace = data.getLongExtra("shiftTypeBreaks", 0);

                float otMultiplier = data.getFloatExtra("otMultiplier", 0);
                float otMultiplier2 = data.getFloatExtra("otMultiplier2", 0);
                long otHours = data.getLongExtra("otHours", 0);
                long otHours2 = data.getLongExtra("otHours2", 0);
                long nightStart = data.getLongExtra("otMultiplier2Hour", 0);
                Money otPay = new Money(data.getLongExtra("otRate", 0));
                Money otPay2 = new Money(data.getLongExtra("otRate2", 0));
                Money otTotal = new Money(data.getLongExtra("otPay", 0));
                Money otTotal2 = new Money(data.getLongExtra("otPay2", 0));
                boolean active = data.getBooleanExtra("overtimePay", true);
                long combiType = data.getLongExtra("otCombiType", 0);
                long totalRegular = data.getLongExtra("overUnderTime", 0);

                float payRate = data.getFloatExtra("otMultiplierPeriod", 0);
                float overtimeRate = data.getFloatExtra("otMultiplier2Period", 0);
                long shiftStart = data.getLongExtra("otMultiplierPeriodHour", 0);
                long shiftEnd = data.getLongExtra("otMultiplier2PeriodHour", 0);
                boolean split = data.getBooleanExtra("otCount", false);
                boolean holiday = data.getBooleanExtra("otSeventhDay", false);
                long breakLength = data.getLongExtra("otMultiplierHour", 0);

                // Constructor order is start, end, employer, employee, shift type, project,
                // comment text, then record id.
                ShiftDetails shiftDetails = new ShiftDetails(startDate, endDate,
                        employerId, employeeId, shiftTypeId, projectId, name, id);

                shiftDetails.setRegularValues(regularHours, hourlyRate, regularPay, breaks, duration, grace);
                shiftDetails.setOvertimeValues(otMultiplier, otMultiplier2, otHours, otHours2,
                        nightStart, otPay, otPay2, otTotal, otTotal2, active, combiType, totalRegular,
                        payRate, overtimeRate, shiftStart, shiftEnd, split, holiday, breakLength);

                ReportChecker reportChecker = new ReportChecker();
                // When ReportChecker refuses, the result is dropped without any message. The
                // loader passed here, like in every other table write in this class, is loader 0,
                // the ShiftsLoader started by PeriodLoadTask.
                if (reportChecker.isAllowed())
                    new ShiftTable().addShiftAsync(shiftDetails,
                            getLoaderManager().getLoader(0));
            }

            else if (requestCode == 7)
            {
                // Edited shift. The mapping is identical to request 6, but the row is updated
                // instead of added.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);;
                long projectId = data.getLongExtra("projectId", 0);;
                String name = data.getStringExtra("comment");
                long duration = data.getLongExtra("shiftTypeDuration", 0);
                long grace = data.getLongExtra("shiftTypeBreaks", 0);

                long regularHours = data.getLongExtra("regularHours", 0);
                Money hourlyRate = new Money(data.getLongExtra("hourlyRate", 0));
                Money regularPay = new Money(data.getLongExtra("regularPay", 0));
                long breaks = data.getLongExtra("breaks", 0);

                float otMultiplier = data.getFloatExtra("otMultiplier", 0);
                float otMultiplier2 = data.getFloatExtra("otMultiplier2", 0);
                long otHours = data.getLongExtra("otHours", 0);
                long otHours2 = data.getLongExtra("otHours2", 0);
                long nightStart = data.getLongExtra("otMultiplier2Hour", 0);
                Money otPay = new Money(data.getLongExtra("otRate", 0));
                Money otPay2 = new Money(data.getLongExtra("otRate2", 0));
                Money otTotal = new Money(data.getLongExtra("otPay", 0));
                Money otTotal2 = new Money(data.getLongExtra("otPay2", 0));
                boolean active = data.getBooleanExtra("overtimePay", true);
                long combiType = data.getLongExtra("otCombiType", 0);
                long totalRegular = data.getLongExtra("overUnderTime", 0);
                
                float payRate = data.getFloatExtra("otMultiplierPeriod", 0);
                float overtimeRate = data.getFloatExtra("otMultiplier2Period", 0);
                long shiftStart = data.getLongExtra("otMultiplierPeriodHour", 0);
                long shiftEnd = data.getLongExtra("otMultiplier2PeriodHour", 0);
                boolean split = data.getBooleanExtra("otCount", false);
                boolean holiday = data.getBooleanExtra("otSeventhDay", false);
                long breakLength = data.getLongExtra("otMultiplierHour", 0);

                ShiftDetails shiftDetails = new ShiftDetails(startDate, endDate,
                        employerId, employeeId, shiftTypeId, projectId, name, id);

                shiftDetails.setRegularValues(regularHours, hourlyRate, regularPay, breaks, duration, grace);
                shiftDetails.setOvertimeValues(otMultiplier, otMultiplier2, otHours, otHours2,
                        nightStart, otPay, otPay2, otTotal, otTotal2, active, combiType, totalRegular,
                        payRate, overtimeRate, shiftStart, shiftEnd, split, holiday, breakLength);
                // args still holds oldEmployerId, oldEmployeeId, oldStartDate, oldEndDate and
                // oldOtCombiType, written by onItemAction just before the editor opened. They
                // describe the shift as it was before the edit.
                shiftDetails.setSavedState(args);

                new ShiftTable().updateShiftAsync(shiftDetails,
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 8)
            {
                // New extra pay or deduction document. The amount arrives as the raw long value of
                // a Money.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long extraPayId = data.getLongExtra("extraPayId", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                ReportChecker reportChecker = new ReportChecker();
                if (reportChecker.isAllowed())
                    new EpdDocTable().insertAsync(new EpdDocValues(docDate,
                        employerId, employeeId, extraPayId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 9)
            {
                // Edited extra pay document, reopened from onItemClick with the same keys.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long extraPayId = data.getLongExtra("extraPayId", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                new EpdDocTable().updateAsync(new EpdDocValues(docDate,
                                employerId, employeeId, extraPayId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 10)
            {
                // New expense document. Its expense lines live in ExpTable keyed by the document
                // id, which is why a cancel is handled in the else branch.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                String comment = data.getStringExtra("comment");

                ReportChecker reportChecker = new ReportChecker();
                if (reportChecker.isAllowed())
                    new ExpDocTable().addAsync(new ExpDocRecord(docDate, employerId, employeeId, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 11)
            {
                // Edited expense document.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                String comment = data.getStringExtra("comment");

                new ExpDocTable().updateAsync(new ExpDocRecord(docDate, employerId, employeeId, comment, id), getLoaderManager().getLoader(0));
            }

            else if (requestCode == 12)
            {
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                // Both ends are snapped to the start of their day. createRecordsForRange receives
                // the template record plus the day range. For example, a 10:30 start three days
                // before a 16:00 end becomes two midnights three days apart.
                long startDate = PeriodUtils.startOfDay(data.getLongExtra("startDate", 0));
                long endDate = PeriodUtils.startOfDay(data.getLongExtra("endDate", 0));
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                String comment = data.getStringExtra("comment");

                ReportChecker reportChecker = new ReportChecker();
                if (reportChecker.isAllowed())
                    new TrDocTable().createRecordsForRange(new TimeRecord(startDate, employerId, employeeId, timeTypeId, comment, id),
                            startDate, endDate, getLoaderManager().getLoader(0));
            }

            else if (requestCode == 13)
            {
                // Edited single time record. Unlike request 12, there is no range and no
                // start-of-day snapping.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                String comment = data.getStringExtra("comment");

                new TrDocTable().updateTrDocAsync(new TimeRecord(docDate,
                                employerId, employeeId, timeTypeId, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 14)
            {
                // A shift template was picked in PickActivity (fragment_type 9). Its fields are
                // forwarded unchanged to StDurationActivity, whose result arrives as request 15.
                Intent intent = new Intent(getActivity(), StDurationActivity.class);
                intent.putExtra("employerId", data.getLongExtra("employerId", 0));
                intent.putExtra("employerName", data.getStringExtra("employerName"));
                intent.putExtra("employeeId", data.getLongExtra("employeeId", 0));
                intent.putExtra("employeeName", data.getStringExtra("employeeName"));
                intent.putExtra("shiftTypeId", data.getLongExtra("shiftTypeId", 0));
                intent.putExtra("shiftTypeName", data.getStringExtra("shiftTypeName"));
                intent.putExtra("startTime", data.getLongExtra("startTime", 0));
                intent.putExtra("shiftTypeDuration", data.getLongExtra("shiftTypeDuration", 0));
                intent.putExtra("projectName", data.getStringExtra("projectName"));
                intent.putExtra("projectId", data.getLongExtra("projectId", 0));
                intent.putExtra("comment", data.getStringExtra("comment"));
                intent.putExtra("id", data.getLongExtra("id", 0));
                intent.putExtra("hourlyRate", data.getLongExtra("hourlyRate", 0));
                startActivityForResult(intent, 15);
            }

            else if (requestCode == 15)
            {
                // Last step of the template chain. Employer and overtime settings come from args,
                // and template values come from the result. The result's id, startDate, endDate
                // and duration are renamed to stId, stStartDate, stEndDate and stDuration. The
                // editor returns as request 6, so the shift is saved exactly as one started from
                // the FAB.
                Intent intent = new Intent(getActivity(), ShiftActivity.class);
                intent.putExtra("employerId", args.getLong("employerId", 0));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("ot_type", args.getInt("ot_type"));
                intent.putExtra("ot_auto_type", args.getInt("ot_auto_type"));
                intent.putExtra("ot_multiplier", args.getFloat("ot_multiplier"));
                intent.putExtra("ot_multiplier2", args.getFloat("ot_multiplier2"));
                intent.putExtra("ot_multiplier2Hour", args.getLong("ot_multiplier2Hour"));

                intent.putExtra("ot_multiplier_period", args.getFloat("ot_multiplier_period"));
                intent.putExtra("ot_multiplier2_period", args.getFloat("ot_multiplier2_period"));
                intent.putExtra("ot_multiplierPeriodHour", args.getLong("ot_multiplierPeriodHour"));
                intent.putExtra("ot_multiplier2PeriodHour", args.getLong("ot_multiplier2PeriodHour"));
                intent.putExtra("ot_count", args.getBoolean("ot_count"));
                intent.putExtra("ot_seventhDay", args.getBoolean("ot_seventhDay"));
                intent.putExtra("ot_multiplierHour", args.getLong("ot_multiplierHour"));

                intent.putExtra("stId", data.getLongExtra("id", 0));
                intent.putExtra("employeeId", data.getLongExtra("employeeId", 0));
                intent.putExtra("employeeName", data.getStringExtra("employeeName"));
                intent.putExtra("shiftTypeId", data.getLongExtra("shiftTypeId", 0));
                intent.putExtra("shiftTypeName", data.getStringExtra("shiftTypeName"));
                intent.putExtra("projectId", data.getLongExtra("projectId", 0));
                intent.putExtra("projectName", data.getStringExtra("projectName"));
                intent.putExtra("hourlyRate", data.getLongExtra("hourlyRate", 0));

                intent.putExtra("shiftTypeDuration", data.getLongExtra("shiftTypeDuration", 0));
                intent.putExtra("stStartDate", data.getLongExtra("startDate", 0));
                intent.putExtra("stEndDate", data.getLongExtra("endDate", 0));
                intent.putExtra("stDuration", data.getLongExtra("duration", 0));
                startActivityForResult(intent, 6);
            }

            else if (requestCode == 16)
            {
                // New tax document.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long taxId = data.getLongExtra("taxId", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                ReportChecker reportChecker = new ReportChecker();
                if (reportChecker.isAllowed())
                    new TaxDocTable().addAsync(new TaxDoc(docDate, employerId, employeeId, taxId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 17)
            {
                // Edited tax document.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long taxId = data.getLongExtra("taxId", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                new TaxDocTable().updateAsync(new TaxDoc(docDate, employerId, employeeId, taxId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 18)
            {
                // New payout.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                ReportChecker reportChecker = new ReportChecker();
                if (reportChecker.isAllowed())
                    new PayoutTable().addAsync(new PayoutItem(docDate, employerId, employeeId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

            else if (requestCode == 19)
            {
                // Edited payout. Its id is the row id that onItemClick sent with getRowId.
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                new PayoutTable().updateAsync(new PayoutItem(docDate, employerId, employeeId, amount, comment, id),
                        getLoaderManager().getLoader(0));
            }

        }
        else
        {
            // Cancelled: clean up the child rows tied to the id a new record would have received
            if (requestCode == 6)
            {
                // The probe insert returns the next row id, and the blank probe row is deleted
                // right away so no empty shift remains. Extra-pay rows that the cancelled editor
                // may already have saved under that id are then removed.
                long id = new ShiftTable().addShift(new ShiftDetails(0, 0, 0, 0, 0, 0, "", 0));
                new ShiftTable().deleteShift(new ShiftDetails(0, 0, 0, 0,0, 0, "", id));
                new EpdTable().deleteForShiftAsync(id, getLoaderManager().getLoader(0));
            }

            else if (requestCode == 10)
            {
                // Same probe for expense documents. Expense lines already stored under the id the
                // cancelled document would have had are deleted.
                long id = new ExpDocTable().add(new ExpDocRecord(0, 0, 0, "", 0));
                new ExpDocTable().delete(new ExpDocRecord(0, 0, 0, "", id));
                new ExpTable().deleteForExpDoc(id, getLoaderManager().getLoader(0));
            }
        }
    }

    /**
     * The id is ignored because only loader 0 is created. The bundle is the four-key one built in
     * PeriodLoadTask.onPostExecute, not the fragment's args.
     */
    @Override
    public android.support.v4.content.Loader<List<ListItem>> onCreateLoader(int id, final Bundle args)
    {
        return new ShiftsLoader(getActivity(), args);
    }

    /**
     * Runs for each finished query. It updates the first-time empty hint, passes the items to the
     * adapter, rebuilds both bottom sheet exporters, and may open the rating screen.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<ListItem>> loader, List<ListItem> data)
    {
        LinearLayout emptyState = (LinearLayout) getActivity().findViewById(R.id.empty_state_common);

        if( data == null || data.size() == 0 )
        {
            // The counter is incremented on every empty load, and the hint is shown only when it
            // returns 1. On the second empty load it returns 2 and the hint keeps whatever
            // visibility it had, while any non-empty load hides it.
            if (TimesheetUtils.incrementCounterPref("worklogEmptyState") == 1)
            {
                TextView emptyText = (TextView) getActivity().findViewById(R.id.empty_state_text);

                emptyState.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            emptyState.setVisibility(View.GONE);
        }

        // The items are copied into a new list owned by the adapter. A null result becomes an
        // empty list.
        ArrayList<ListItem> items = new ArrayList<>();

        if (data != null)
            for (ListItem item : data)
            {
                items.add(item);
            }

        if (shiftAdapter != null)
            shiftAdapter.setItems(items, args);

        if (bottomSheetController != null) {
            // New exporter fragments are created on each load so that they are built with the args
            // of this period and selection.
            shiftExporter = new BottomFragment();
            periodExporter = new TimesheetFragment();

            bottomSheetController.loadBottomFragment(shiftExporter, periodExporter, args);
        }

        ReportCalculator billing = MainActivity.getBilling();
        // The counter is incremented only when billing exists and some subscription SKU is
        // purchased, because && stops at the first false condition. RateActivity opens only when
        // the counter reaches exactly 5. For example, the fifth qualifying load opens it and the
        // sixth does not.
        if (billing != null && ProductIds.getSubscriptionSkus().stream().anyMatch(billing::isPurchased)
                && TimesheetUtils.incrementCounterPref("showRateDialog") == 5)
        {
            try {
                Intent markActivity = new Intent(getActivity(), RateActivity.class);
                startActivity(markActivity);
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ShiftsFragment.rateActivity", e);
            }
        }
    }

    /**
     * 100 is the request code every export path uses when asking for WRITE_EXTERNAL_STORAGE. The
     * exportMode set before the request decides what runs once permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantAccess)
    {
        switch (requestCode)
        {
            case 100:
                // A cancelled dialog delivers an empty results array, which is handled like a
                // denial.
                if (grantAccess.length > 0 && grantAccess[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Modes 3 and 4 export pendingExpDoc. Modes 1 and 2 export the bottom sheet
                    // report of the currently selected tab.
                    if (exportMode == 3 || exportMode == 4)
                    {
                        new ExpenseExportTask().execute();
                    }
                    else
                        new ExportTask().execute(((TabLayout) getActivity().findViewById(R.id.tab_layout)).getSelectedTabPosition());
                }
                else
                {
                    TimesheetUtils.showMessageDialog(getActivity(), "",
                            getActivity().getString(R.string.message_permissionExternal));
                }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the employer, employee,
        // period and report actions never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<ListItem>> loader)
    {
        // The adapter gets an empty list so it no longer shows items from the reset loader.
        if (shiftAdapter != null)
            shiftAdapter.setItems(new ArrayList<>(), args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.shifts_menu, menu);

        this.menu = menu;

        // The employee action uses a custom action view. A click on such a view does not reach
        // onOptionsItemSelected by itself, so the listener below forwards it with the same
        // MenuItem.
        final MenuItem item = menu.findItem(R.id.action_employee);
        View view = item.getActionView();

        if (view instanceof RoundImageView)
        {
            avatarView = (RoundImageView) view;
            avatarView.setImageResource(R.drawable.ic_person_white_24px);
            avatarView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onOptionsItemSelected(item);
                }
            });

            // A stored photo is loaded only when a specific employee is selected. With employeeId
            // 0 the placeholder set above remains.
            if (args != null && args.getLong("employeeId") != 0)
            {
                Uri uri = TimesheetUtils.parseUri(args.getString("employeeImageUri"));
                if (uri != null)
                    new AvatarLoadTask().execute(uri.getPath());
            }

            // Visibility is set here on first inflate because reloadContent may already have run
            // before the menu existed.
            updateMenuItems();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Anything not matched goes to the superclass.
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.action_employer)
        {
            Intent pickEmployer = new Intent(getActivity(), PickDialog.class);

            try {
                // Each picker starts only if resolveActivity finds a handler. Exceptions are
                // logged, not thrown, so a failed launch leaves the screen unchanged.
                if (pickEmployer.resolveActivity(
                        getActivity().getPackageManager()) != null) {
                    pickEmployer.putExtra("fragment_type", 0);

                    startActivityForResult(pickEmployer, 2);
                }
            } catch (Exception e)
            {
                TimesheetUtils.logErrorEvent("ShiftsFragment.selectEmployer", e);
            }
        }
        else if (id == R.id.action_employee)
        {
            // The employee picker receives the current employer as employerBundle (id and name).
            // Its result arrives as request 1.
            Intent pickEmployee = new Intent(getActivity(), PickDialog.class);

            try {
                if (pickEmployee.resolveActivity(
                        getActivity().getPackageManager()) != null) {
                    pickEmployee.putExtra("fragment_type", 1);

                    Bundle bundle = new Bundle();
                    bundle.putLong("id", args.getLong("employerId", 0));
                    bundle.putString("name", args.getString("employerName"));
                    pickEmployee.putExtra("employerBundle", bundle);

                    startActivityForResult(pickEmployee, 1);
                }
            } catch (Exception e)
            {
                TimesheetUtils.logErrorEvent("ShiftsFragment.selectEmployee", e);
            }
        }
        else if (id == R.id.action_period)
        {
            // The editor receives the current period row id as _id together with the current
            // bounds. Its result arrives as request 5, which updates that same row.
            Intent intent = new Intent(getActivity(), PayPeriodActivity.class);

            try {
                if (intent.resolveActivity(
                        getActivity().getPackageManager()) != null) {

                    Bundle bundle = new Bundle();
                    bundle.putLong("id", args.getLong("employerId", 0));
                    bundle.putString("name", args.getString("employerName"));
                    intent.putExtra("employerBundle", bundle);

                    intent.putExtra("_id", PayPeriod.loadEmployerId(args.getLong("employerId")));
                    intent.putExtra("startDate", args.getLong("startDate"));
                    intent.putExtra("endDate", args.getLong("endDate"));

                    startActivityForResult(intent, 5);
                }
            } catch (Exception e)
            {
                TimesheetUtils.logErrorEvent("ShiftsFragment.customizePeriod", e);
            }
        }
        else if (id == R.id.action_report)
        {
            // The report is opened without expecting a result. The selection and period are passed
            // both as an employerBundle and as flat extras.
            Intent intent = new Intent(getActivity(), ReportShiftLogActivity.class);

            try {
                if (intent.resolveActivity(
                        getActivity().getPackageManager()) != null) {

                    Bundle bundle = new Bundle();
                    bundle.putLong("id", args.getLong("employerId", 0));
                    bundle.putString("name", args.getString("employerName"));
                    intent.putExtra("employerBundle", bundle);

                    intent.putExtra("employerId", args.getLong("employerId", 0));
                    intent.putExtra("employeeId", args.getLong("employeeId", 0));

                    intent.putExtra("employerName", args.getString("employerName"));
                    intent.putExtra("employeeName", args.getString("employeeName"));
                    intent.putExtra("startDate", args.getLong("startDate"));
                    intent.putExtra("endDate", args.getLong("endDate"));
                    intent.putExtra("filterPeriod", 9);

                    startActivity(intent);
                }
            } catch (Exception e)
            {
                TimesheetUtils.logErrorEvent("ShiftsFragment.report", e);
            }
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Builds args first, because every listener and task set up below reads it. After a
     * configuration change the saved bundle is reused and only reloadContent runs. On a fresh
     * start, loadSelection restores ids from preferences and reloads the employer and employee
     * from the database.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        args = new Bundle();

        // If the saved state lacks "activityData", the empty bundle created above is kept, and
        // reloadContent shows the choose-employer state for employerId 0.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("activityData"))
                args = savedInstanceState.getBundle("activityData");

            reloadContent();
        }
        else
        {
            loadSelection();
        }

        Fab fab = getActivity().findViewById(R.id.fab);
        View sheet = getActivity().findViewById(R.id.fab_sheet);
        View overlay = getActivity().findViewById(R.id.overlay);

        int sheetColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorAccent, null);

        // All FAB sheet items below follow one pattern. They copy the current selection and period
        // into the editor's extras, and open the editor only if TrialManager.checkLimit passes,
        // otherwise PurchaseActivity. They then post materialSheet.hideSheet() to run 200 ms after the
        // click.
        materialSheet = new MaterialSheetFab<>(fab, sheet, overlay,
                -1, sheetColor);

        RelativeLayout itemShift = getActivity().findViewById(R.id.fab_sheet_item_shift);
        itemShift.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the other sheet items, the shift editor also receives hourlyRate and all
                // ot_* settings from args. The editor therefore opens with the employee's rate and
                // the employer's overtime rules already filled in. Its result is request 6.
                Intent intent = new Intent(getActivity(), ShiftActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));
                intent.putExtra("hourlyRate", args.getLong("hourlyRate"));
                intent.putExtra("ot_type", args.getInt("ot_type"));
                intent.putExtra("ot_auto_type", args.getInt("ot_auto_type"));
                intent.putExtra("ot_multiplier", args.getFloat("ot_multiplier"));
                intent.putExtra("ot_multiplier2", args.getFloat("ot_multiplier2"));
                intent.putExtra("ot_multiplier2Hour", args.getLong("ot_multiplier2Hour"));

                intent.putExtra("ot_multiplier_period", args.getFloat("ot_multiplier_period"));
                intent.putExtra("ot_multiplier2_period", args.getFloat("ot_multiplier2_period"));
                intent.putExtra("ot_multiplierPeriodHour", args.getLong("ot_multiplierPeriodHour"));
                intent.putExtra("ot_multiplier2PeriodHour", args.getLong("ot_multiplier2PeriodHour"));
                intent.putExtra("ot_count", args.getBoolean("ot_count"));
                intent.putExtra("ot_seventhDay", args.getBoolean("ot_seventhDay"));
                intent.putExtra("ot_multiplierHour", args.getLong("ot_multiplierHour"));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 6);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemEpd = getActivity().findViewById(R.id.fab_sheet_item_epd);
        TextView itemEpdText = getActivity().findViewById(R.id.fab_sheet_item_epd_text);
        // The label is built at run time as the extra_pay string, a comma, and the lower-cased
        // deduction string.
        itemEpdText.setText(getString(R.string.extra_pay) + ", " + getString(R.string.deduction).toLowerCase());
        itemEpd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), EpdDocActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 8);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemExp = getActivity().findViewById(R.id.fab_sheet_item_exp);
        itemExp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), ExpDocActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 10);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemTr = getActivity().findViewById(R.id.fab_sheet_item_tr);
        itemTr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), TrActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 12);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemSt = getActivity().findViewById(R.id.fab_sheet_item_st);
        itemSt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the other items, this one opens PickActivity with fragment_type 9, checks
                // resolveActivity and logs exceptions. Request 14 starts the template chain 14,
                // then 15, then 6.
                Intent intent = new Intent(getActivity(), PickActivity.class);

                try
                {
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        intent.putExtra("fragment_type", 9);

                        intent.putExtra("employerId", args.getLong("employerId"));
                        intent.putExtra("employerName", args.getString("employerName"));
                        intent.putExtra("employeeId", args.getLong("employeeId"));
                        intent.putExtra("employeeName", args.getString("employeeName"));
                        intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                        intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                        TrialManager trialManager = new TrialManager();
                        if (trialManager.checkLimit())
                            startActivityForResult(intent, 14);
                        else
                        {
                            Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                            startActivity(purchaseIntent);
                        }
                    }
                }
                catch (Exception e)
                {
                    TimesheetUtils.logErrorEvent("ShiftsFragment", e);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemTax = getActivity().findViewById(R.id.fab_sheet_item_tax);
        itemTax.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), TaxDocActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 16);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RelativeLayout itemPayout = getActivity().findViewById(R.id.fab_sheet_item_payout);
        itemPayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), PayoutActivity.class);

                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                intent.putExtra("startDate", PeriodUtils.truncateSeconds(args.getLong("startDate")));
                intent.putExtra("endDate", PeriodUtils.truncateSeconds(args.getLong("endDate")));

                TrialManager trialManager = new TrialManager();
                if (trialManager.checkLimit())
                    startActivityForResult(intent, 18);
                else
                {
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(purchaseIntent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialSheet.hideSheet();
                    }
                }, 200);
            }
        });

        RecyclerView recyclerView = getActivity().findViewById(R.id.rv);
        // Layouts that set large_layout get a two-column staggered grid; all others get a
        // single-column list.
        if (getResources().getBoolean(R.bool.large_layout)) {
            StaggeredGridLayoutManager staggeredGridLayoutManager =
                    new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
        }
        else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        // The fragment is passed as both listeners, so taps arrive in onItemClick and menu actions
        // in onItemAction.
        shiftAdapter = new ShiftAdapter(getActivity(),
                this, this);
        recyclerView.setAdapter(shiftAdapter);

        ImageButton previousButton = getActivity().findViewById(R.id.toLeft);
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // false steps to the previous period and true to the next. PeriodNavTask saves the
                // new period id and reloads.
                new PeriodNavTask().execute(false);
            }
        });

        ImageButton nextButton = getActivity().findViewById(R.id.toRight);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PeriodNavTask().execute(true);
            }
        });

        Button periodButton = getActivity().findViewById(R.id.period_button);
        periodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Period picker (fragment_type 2) scoped to the current employer. Its result is
                // request 4.
                Intent intent = new Intent(getActivity(), PickDialog.class);

                try
                {
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        intent.putExtra("fragment_type", 2);

                        Bundle bundle = new Bundle();
                        bundle.putLong("id", args.getLong("employerId", 0));
                        bundle.putString("name", args.getString("employerName"));
                        intent.putExtra("employerBundle", bundle);

                        startActivityForResult(intent, 4);
                    }
                }
                catch (Exception e)
                {
                    TimesheetUtils.logErrorEvent("ShiftsFragment.period_button", e);
                }
            }
        });

        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator);
        coordinatorLayout.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(getActivity()));

        // "updateWorkLog" is also sent by ShiftRecalcTask. Receiving it re-reads the selection
        // from preferences and reloads the employer, the employee and then the list.
        IntentFilter intentFilter = new IntentFilter("updateWorkLog");
        employeeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loadSelection();
            }
        };
        // Each receiver registered here is unregistered in onDestroyView(). Registering a second time without
        // that would leave the earlier receiver active.
        getActivity().registerReceiver(employeeReceiver, intentFilter);

        // On a first start the bottom sheet is visible and collapsed. After recreation it keeps
        // the state the controller reported in onSaveInstanceState.
        if (savedInstanceState != null) {
            bottomSheetHidden = savedInstanceState.getBoolean("bottomSheetHidden");
            bottomSheetCollapsed = savedInstanceState.getBoolean("bottomSheetCollapsed");
        }
        else
        {
            bottomSheetHidden = false;
            bottomSheetCollapsed = true;
        }
        bottomSheetController = new BottomSheetController(this, bottomSheetHidden, bottomSheetCollapsed);

        intentFilter = new IntentFilter("updateBottomSheet");
        // Forwards the broadcast's extras to the bottom sheet header without reloading the list.
        bottomSheetReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (bottomSheetController != null)
                    bottomSheetController.updateHeader(intent);
            }
        };
        getActivity().registerReceiver(bottomSheetReceiver, intentFilter);

        intentFilter = new IntentFilter("updateProgressBar");
        progressReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (bottomSheetController != null)
                    bottomSheetController.showTimesheetContainer();
            }
        };
        getActivity().registerReceiver(progressReceiver, intentFilter);

        // The selected tab picks the exporter: tab 0 uses shiftExporter and any other tab uses
        // periodExporter.
        final TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);

        Button previewButton = getActivity().findViewById(R.id.preview_button);
        previewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preview mode (2) opens the generated file instead of sharing it. On API 23 and
                // above the runtime permission may be requested first, with the export resuming in
                // onRequestPermissionsResult; on older versions the export runs at once.
                exportMode = 2;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getActivity().checkSelfPermission(Manifest.permission.
                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else
                    new ExportTask().execute(tabLayout.getSelectedTabPosition());
            }
        });

        Button sendButton = getActivity().findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Send mode (1) shares the file. The permission path is the same as for preview.
                exportMode = 1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getActivity().checkSelfPermission(Manifest.permission.
                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else
                    new ExportTask().execute(tabLayout.getSelectedTabPosition());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        // onActivityCreated restores args from this key, so the selection and period survive
        // recreation without a database reload.
        outstate.putBundle("activityData", args);
        // Read from the controller because the fields hold only the state the controller was
        // created with.
        outstate.putBoolean("bottomSheetHidden", bottomSheetController.isSheetHidden());
        outstate.putBoolean("bottomSheetCollapsed", bottomSheetController.isCollapsed());

        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onDestroyView()
    {
        // Each receiver is unregistered and its field set to null. A later call then skips it,
        // whereas calling unregisterReceiver again for a receiver that is no longer registered
        // throws IllegalArgumentException.
        if (employeeReceiver != null)
        {
            getActivity().unregisterReceiver(employeeReceiver);
            employeeReceiver = null;
        }

        if (bottomSheetReceiver != null)
        {
            getActivity().unregisterReceiver(bottomSheetReceiver);
            bottomSheetReceiver = null;
        }

        if (progressReceiver != null)
        {
            getActivity().unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }

        super.onDestroyView();
    }

    /**
     * Moves one period back or forward in the background, starting from the employer's saved
     * period id. onPostExecute expects an array of exactly two periods. Element 0 becomes the new
     * current period, and element 1 is only listed in the message when PeriodUtils reports that it
     * had to create periods.
     */
    private class PeriodNavTask extends AsyncTask <Boolean, Void, PayPeriod[]>
    {
        @Override
        protected PayPeriod[] doInBackground(Boolean... values)
        {
            PayPeriod[] periods;

            long periodId = PayPeriod.loadEmployerId(
                        args.getLong("employerId"));

                // true (the next button) asks getPeriodsFromStart; false (the previous button)
                // asks getPeriodsFromEnd.
                if (values[0]) {
                    periods = PeriodUtils.getPeriodsFromStart(periodId);
                } else {
                    periods = PeriodUtils.getPeriodsFromEnd(periodId);
                }

            return periods;
        }

        protected void onPostExecute(PayPeriod[] result)
        {
            // Any other array length leaves the saved period and the screen unchanged.
            if (result != null && result.length == 2) {

                // If element 0 is null, no new id is saved, and the reload below shows the same
                // period again.
                if (result[0] != null) {
                    PayPeriod.saveEmployerId(
                            args.getLong("employerId"), result[0].getId());
                }

                reloadContent();

                // fallbackUsed is a static flag in PeriodUtils that is read after the background
                // call. When it is set, the toast lists the created range of element 0 and, if
                // present, of element 1, one range per line.
                if (PeriodUtils.fallbackUsed)
                {
                    String message = "";

                    message += getActivity().getString(R.string.pay_period_created);
                    message += System.getProperty("line.separator");

                        message += PeriodUtils.formatDateRange(getActivity(),
                                result[0].getStartDate(), result[0].getEndDate());

                    if (result[1] != null)
                    {
                        message += System.getProperty("line.separator");

                        message += PeriodUtils.formatDateRange(getActivity(),
                                result[1].getStartDate(), result[1].getEndDate());
                    }

                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Resolves which period to show, in this order: the employer's saved period id, then the
     * employer's last period row, then a new period built from the employer's settings around the
     * current time and inserted. Once resolved, it writes the bounds into args, labels the period
     * button and restarts loader 0.
     */
    class PeriodLoadTask extends AsyncTask <Void, Void, PayPeriod>
    {
        @Override
        protected PayPeriod doInBackground(Void... voids)
        {
            PayPeriod period = new PayPeriodTable().getRecord(
                    PayPeriod.loadEmployerId(
                            args.getLong("employerId")));

            if (period == null) {
                period = new PayPeriodTable().
                        getLastRecord(args.getLong("employerId"));

                if (period == null)
                {
                    Employer employer = new EmployerTable().getRecord(args.getLong("employerId"));
                    Calendar calendar = GregorianCalendar.getInstance();
                    // The new period is inserted so the next lookup by last record finds it,
                    // instead of building another one.
                    period = PeriodUtils.buildPayPeriod(employer, calendar.getTimeInMillis(), 1, false);
                    
                    new PayPeriodTable().add(period);
                }
            }

            return period;
        }

        protected void onPostExecute(PayPeriod result)
        {
            // The result is ignored if the employer changed while the query ran. For example, a
            // task started for employer 3 that finishes after switching to employer 5 neither
            // overwrites the dates nor restarts the loader.
            if (result != null && result.getEmployerId() == args.getLong("employerId")) {
                args.putLong("startDate", PeriodUtils.truncateSeconds(result.getStartDate()));
                args.putLong("endDate", PeriodUtils.truncateSeconds(result.getEndDate()));

                if (getActivity() != null)
                {
                    Button button = getActivity().findViewById(R.id.period_button);
                    String label = PeriodUtils.formatDateRange(getActivity(),
                            result.getStartDate(), result.getEndDate());

                    button.setText(label);
                }

                try {
                    // A separate four-key bundle goes to the loader. Later writes to args, such as
                    // the old* keys, therefore do not change the query of a loader already
                    // running.
                    Bundle bundle = new Bundle();

                    bundle.putLong("startDate", args.getLong("startDate"));
                    bundle.putLong("endDate", args.getLong("endDate"));
                    bundle.putLong("employerId", args.getLong("employerId"));
                    bundle.putLong("employeeId", args.getLong("employeeId"));

                    getLoaderManager().restartLoader(0, bundle, ShiftsFragment.this);

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ShiftsFragment.asyncLoadPeriod.onPostExecute", e);
                }

            }

            super.onPostExecute(result);
        }
    }

    /**
     * Loads the employer named by args. On success it copies the name and pay period and overtime
     * settings into args and shows or hides the expense FAB item according to isTrackExpenses. If
     * no row is found, the selection falls back to employerId 0. Both paths end in reloadContent.
     */
    private class EmployerLoadTask extends AsyncTask <Void, Void, Employer>
    {
        @Override
        protected Employer doInBackground(Void... voids)
        {
            Employer employer = new EmployerTable().getRecord(args.getLong("employerId"));

            return employer;
        }

        protected void onPostExecute(Employer result)
        {
            if (result != null)
            {
                // Skipped when the fragment is detached (getActivity() null), because the FAB item
                // lookup needs the activity.
                if (args != null && getActivity() != null) {
                    args.putString("employerName", result.getName());
                    args.putInt("pp_type", result.getPpType());
                    args.putInt("pp_start_type", result.getPpStartType());
                    args.putInt("pp_start_value", result.getPpStartValue());
                    args.putInt("pp_start_value2", result.getPpStartValue2());
                    args.putLong("ppTime", result.getPpTime());
                    args.putLong("ppDate", result.getPpDate());

                    args.putInt("ot_type", result.getOtType());
                    args.putInt("ot_auto_type", result.getOtAutoType());
                    args.putFloat("ot_multiplier", result.getOtMultiplier());
                    args.putFloat("ot_multiplier2", result.getOtMultiplier2());
                    args.putLong("ot_multiplier2Hour", result.getOtMultiplier2Hour());
                    args.putBoolean("ot_count", result.isOtCount());

                    args.putFloat("ot_multiplier_period", result.getOtMultiplierPeriod());
                    args.putFloat("ot_multiplier2_period", result.getOtMultiplier2Period());
                    args.putLong("ot_multiplierPeriodHour", result.getOtMultiplierPeriodHour());
                    args.putLong("ot_multiplier2PeriodHour", result.getOtMultiplier2PeriodHour());
                    args.putBoolean("ot_seventhDay", result.isOtSeventhDay());
                    args.putLong("ot_multiplierHour", result.getOtMultiplierHour());

                    RelativeLayout itemExp = (RelativeLayout) getActivity().findViewById(R.id.fab_sheet_item_exp);
                    if (result.isTrackExpenses())
                    {
                        itemExp.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        itemExp.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                // A missing employer, for example one that was deleted, resets the selection.
                // reloadContent then shows the choose-employer state, or the welcome state if no
                // employers remain.
                if (args != null)
                {
                    args.putLong("employerId", 0);
                    args.putString("employerName", "");
                }
            }

            reloadContent();

            super.onPostExecute(result);
        }
    }

    /**
     * Looks up the employee by employer id and employee id together. On success it stores the
     * name, the rate's raw value and the photo path in args. When there is no match it resets to
     * employeeId 0 and rate 0, which reloadContent shows as "all employees" with the placeholder
     * avatar.
     */
    private class EmployeeLoadTask extends AsyncTask <Void, Void, Employee>
    {
        @Override
        protected Employee doInBackground(Void... voids)
        {
            Employee employee = new EmployeeATable().get(
                    args.getLong("employerId"), args.getLong("employeeId"));

            return employee;
        }

        protected void onPostExecute(Employee result)
        {
            if (result != null)
            {
                if (args != null) {
                    args.putString("employeeName", result.getPerson().getName());
                    args.putLong("hourlyRate", result.getRate().getValue());
                    args.putString("employeeImageUri", result.getPerson().getPhotoUri().getPath());
                }
            }
            else
            {
                if (args != null)
                {
                    args.putLong("employeeId", 0);
                    args.putString("employeeName", "");
                    args.putLong("hourlyRate", 0);
                }
            }

            reloadContent();

            super.onPostExecute(result);
        }
    }

    /**
     * Decodes the employee photo on a background thread, downsampled toward 50 by 50. The argument
     * is a path string that is parsed back into a Uri. Any exception leaves the bitmap null, and
     * the placeholder icon is shown instead.
     */
    class AvatarLoadTask extends AsyncTask <String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... strings)
        {
            Bitmap bitmap = null;

            try {
                Uri uri = Uri.parse(strings[0]);
                bitmap = TimesheetUtils.decodeSampledBitmap(uri, 50, 50);
            }
            catch (Exception e) {}

            return bitmap;
        }

        protected void onPostExecute(Bitmap result)
        {
            if (avatarView != null)
            {
                if (result != null)
                {
                    try
                    {
                        // If setting the bitmap throws, the placeholder is shown instead.
                        avatarView.setImageBitmap(result);
                    } catch (Exception e)
                    {
                        avatarView.setImageURI(null);
                        avatarView.setImageResource(R.drawable.ic_person_white_24px);
                    }
                }
                else
                {
                    avatarView.setImageURI(null);
                    avatarView.setImageResource(R.drawable.ic_person_white_24px);
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Recalculates one shift in ShiftTable off the main thread. It then shows a toast made of the
     * shift_of string, the start date in the device date format, and the recalculated string. The
     * broadcast afterwards reaches employeeReceiver, which reloads the list.
     */
    private class ShiftRecalcTask extends AsyncTask <ShiftDetails, Void, ShiftDetails>
    {
        @Override
        protected ShiftDetails doInBackground(ShiftDetails... values)
        {
            ShiftDetails shift = values[0];

            new ShiftTable().recalculateShift(shift);

            return shift;
        }

        protected void onPostExecute(ShiftDetails shift)
        {
            String message = getString(R.string.shift_of) + " ";
            message += DateFormat.getDateFormat(getActivity()).format(shift.getStartDate()) + " ";
            message += getString(R.string.recalculated);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            getActivity().sendBroadcast(new Intent("updateWorkLog"));
            super.onPostExecute(shift);
        }
    }

    /**
     * Builds an Excel report for pendingExpDoc in the background. Mode 3 shares it with the title
     * "<expense_report>, <date>". Any other mode, which in practice is 4 from the preview action,
     * opens it. exportMode is read when the task finishes, not when it starts.
     */
    private class ExpenseExportTask extends AsyncTask <Void, Void, File>
    {
        @Override
        protected File doInBackground(Void... voids)
        {
            File exportFile = null;

            if (pendingExpDoc == null)
                exportFile = null;
            else
            {
                ExpenseReportXls reportXls = new ExpenseReportXls(pendingExpDoc);
                exportFile = reportXls.buildReport();
            }

            return exportFile;
        }

        protected void onPostExecute(File result)
        {
            super.onPostExecute(result);

            if (exportMode == 3) {
                String monthString = DateFormat.getDateFormat(App.getInstance()).
                        format(pendingExpDoc.getDocDate());
                String title = getActivity().getString(R.string.expense_report) + ", " + monthString;
                TimesheetUtils.shareFile(getActivity(), result, title, "application/vnd.ms-excel");
            }
            else
            {
                try {
                    TimesheetUtils.openFile(getActivity(), result);
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ShiftsFragment.onPostExecute", e);
                }
            }
        }
    }

    /**
     * Produces the report file of the selected bottom sheet tab and then shares it (mode 1) or
     * opens it (any other mode). When no exporter exists or it returns null, nothing happens.
     */
    class ExportTask extends AsyncTask <Integer, Void, File>
    {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes values written in
         * doInBackground visible to onPostExecute.
         */
        int tabIndex;

        @Override
        protected File doInBackground(Integer... values)
        {
            File result = null;

            if (values.length != 0) {
                tabIndex = values[0];

                if (tabIndex == 0)
                {
                    if (shiftExporter != null)
                        result = shiftExporter.createReportFile();
                }
                else
                {
                    if (periodExporter != null)
                        result = periodExporter.getOutputFile();
                }
            }

            return result;
        }

        protected void onPostExecute(File result)
        {
            if (result != null) {

                if (exportMode == 1)
                {
                    // The share title is "<paycheck_of> <range>" for tab 0 and "<timesheet_of>
                    // <range>" for tab 1. The employer name is appended after a comma only when an
                    // employer is selected (id above 0).
                    String title = PeriodUtils.formatDateRange(getActivity(),
                            args.getLong("startDate"), args.getLong("endDate"));
                    String name = getString(R.string.paycheck_of) + " " + title;

                    if (tabIndex == 1)
                    {
                        name = getString(R.string.timesheet_of) + " " + title;
                    }
                    if (args.getLong("employerId") > 0)
                        name += ", " + args.getString("employerName");

                    TimesheetUtils.shareFile(getActivity(), result, name, "application/vnd.ms-excel");
                }
                else
                {
                    try {
                        TimesheetUtils.openFile(getActivity(), result);
                    } catch (Exception e) {
                        TimesheetUtils.logErrorEvent("ShiftsFragment.onPostExecute2", e);
                    }
                }
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Static, so the loader holds no reference to the fragment while it runs in the background. It
     * merges shifts and the five document kinds for the bundle's employer, employee and period
     * into ListItems, then sorts them. A null list from any table adds nothing.
     */
    public static class ShiftsLoader extends ListLoader<List<ListItem>>
    {
        /**
         * The four-key bundle from PeriodLoadTask: startDate, endDate, employerId, employeeId.
         */
        Bundle args;

        public ShiftsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ListItem> loadData()
        {
            List<ListItem> items = new ArrayList<>();

            List<ShiftDetails> result = new ShiftTable().getShiftsInRange(args);

            if (result != null)
            {
                for (ShiftDetails item : result)
                {
                    // Shifts are wrapped with their start date and every document with its
                    // document date. Those are the dates the merged list is ordered by.
                    items.add(new ListItem(item, item.getStartDate()));
                }
            }

            List<EpdDocValues> docs = new EpdDocTable().getAllRecords(args);

            if (docs != null)
            {
                for (EpdDocValues item : docs)
                {
                    items.add(new ListItem(item, item.getDocDate()));
                }
            }

            List<ExpDocRecord> exps = new ExpDocTable().getAllRecords(args);

            if (exps != null)
            {
                for (ExpDocRecord item : exps)
                {
                    items.add(new ListItem(item, item.getDocDate()));
                }
            }

            List<TimeRecord> trDocs = new TrDocTable().listTrDocs(args);

            if (trDocs != null)
            {
                for (TimeRecord item : trDocs)
                {
                    items.add(new ListItem(item, item.getDocDate()));
                }
            }

            List<TaxDoc> taxDocs = new TaxDocTable().getAllRecords(args);

            if (taxDocs != null)
            {
                for (TaxDoc item : taxDocs)
                {
                    items.add(new ListItem(item, item.getDocDate()));
                }
            }

            List<PayoutItem> payoutItems = new PayoutTable().getAllRecords(args);

            if (payoutItems != null)
            {
                for (PayoutItem item : payoutItems)
                {
                    items.add(new ListItem(item, item.getDocDate()));
                }
            }

            // The order comes from ListItem's own comparison, so entries from all six sources are
            // mixed together rather than grouped by kind.
            Collections.sort(items);

            return items;
        }
    }

    /**
     * Opens the record behind a tapped row, chosen by its runtime type. Shifts open the read-only
     * ShiftViewActivity without expecting a result. Each document kind opens its editor with the
     * edit request code (9, 11, 13, 17 or 19), which onActivityResult turns into an update.
     */
    @Override
    public void onItemClick(final int position, long id, final ListItem2 item)
    {
        if (item instanceof ShiftDetails)
        {
            final ShiftDetails shift = (ShiftDetails) item;

            if (shift != null)
            {
                Intent intent = new Intent(getActivity(), ShiftViewActivity.class);

                intent.putExtra("employeeName", shift.getEmployeeName());
                intent.putExtra("employerName", shift.getEmployerName());
                intent.putExtra("shiftTypeName", shift.getShiftTypeName());
                intent.putExtra("projectName", shift.getProjectName());
                intent.putExtra("employeeId", shift.getEmployeeId());
                intent.putExtra("employerId", shift.getEmployerId());

                intent.putExtra("startDate", shift.getStartDate());
                intent.putExtra("endDate", shift.getEndDate());
                intent.putExtra("breaks", shift.getBreaks());
                intent.putExtra("overUnderTime", shift.getOverUnderTime());
                intent.putExtra("comment", shift.getComment());

                intent.putExtra("regularHours", shift.getRegularHours());
                intent.putExtra("hourlyRate", shift.getHourlyRate().getValue());
                intent.putExtra("regularPay", shift.getRegularPay().getValue());

                intent.putExtra("otHours", shift.getOtHours());
                intent.putExtra("otRate", shift.getOtRate().getValue());
                intent.putExtra("otPay", shift.getOvertimePay().getValue());
                intent.putExtra("otMultiplier", shift.getOtMultiplier());

                intent.putExtra("otHours2", shift.getOtHours2());
                intent.putExtra("otRate2", shift.getOtRate2().getValue());
                intent.putExtra("otPay2", shift.getDoubleTimePay().getValue());
                intent.putExtra("otMultiplier2", shift.getOtMultiplier2());

                intent.putExtra("id", shift.getRecordId());

                startActivity(intent);
            }
        }

        else if (item instanceof EpdDocValues)
        {
            final EpdDocValues doc = (EpdDocValues) item;

            Intent intent = new Intent(getActivity(), EpdDocActivity.class);

            // Besides the ids, the editor receives the extra pay's name and its float value under
            // "percent".
            intent.putExtra("id", doc.getRecordId());
            intent.putExtra("employerId", doc.getEmployerId());
            intent.putExtra("employeeId", doc.getEmployeeId());
            intent.putExtra("extraPayId", doc.getExtraPayId());
            intent.putExtra("extraPayName", doc.getExtraPay().getName());
            intent.putExtra("docDate", doc.getDocDate());
            intent.putExtra("amount", doc.getAmount().getValue());
            intent.putExtra("comment", doc.getComment());
            intent.putExtra("employerName", doc.getEmployerName());
            intent.putExtra("employeeName", doc.getEmployeeName());
            intent.putExtra("percent", doc.getExtraPay().getValueFloat());

            startActivityForResult(intent, 9);
        }

        else if (item instanceof ExpDocRecord)
        {
            final ExpDocRecord doc = (ExpDocRecord) item;

            Intent intent = new Intent(getActivity(), ExpDocActivity.class);

            intent.putExtra("id", doc.getRecordId());
            intent.putExtra("employerId", doc.getEmployerId());
            intent.putExtra("employeeId", doc.getEmployeeId());
            intent.putExtra("docDate", doc.getDocDate());
            intent.putExtra("employerName", doc.getEmployerName());
            intent.putExtra("employeeName", doc.getEmployeeName());
            intent.putExtra("comment", doc.getComment());

            startActivityForResult(intent, 11);
        }

        else if (item instanceof TimeRecord)
        {
            final TimeRecord doc = (TimeRecord) item;

            Intent intent = new Intent(getActivity(), TrDocActivity.class);

            intent.putExtra("id", doc.getRecordId());
            intent.putExtra("employerId", doc.getEmployerId());
            intent.putExtra("employeeId", doc.getEmployeeId());
            intent.putExtra("timeTypeId", doc.getTimeTypeId());
            intent.putExtra("timeTypeName", doc.getTimeType().getName());
            intent.putExtra("docDate", doc.getDocDate());
            intent.putExtra("comment", doc.getComment());
            intent.putExtra("employerName", doc.getEmployerName());
            intent.putExtra("employeeName", doc.getEmployeeName());

            startActivityForResult(intent, 13);
        }

        else if (item instanceof TaxDoc)
        {
            final TaxDoc doc = (TaxDoc) item;

            Intent intent = new Intent(getActivity(), TaxDocActivity.class);

            intent.putExtra("id", doc.getRecordId());
            intent.putExtra("employerId", doc.getEmployerId());
            intent.putExtra("employeeId", doc.getEmployeeId());
            intent.putExtra("taxId", doc.getTaxId());
            // The tax editor also receives the tax's name and its percent.
            intent.putExtra("taxName", doc.getTaxRecord().getName());
            intent.putExtra("docDate", doc.getDocDate());
            intent.putExtra("amount", doc.getAmount().getValue());
            intent.putExtra("comment", doc.getComment());
            intent.putExtra("employerName", doc.getEmployerName());
            intent.putExtra("employeeName", doc.getEmployeeName());
            intent.putExtra("percent", doc.getTaxRecord().getPercent());

            startActivityForResult(intent, 17);
        }

        else if (item instanceof PayoutItem)
        {
            final PayoutItem doc = (PayoutItem) item;

            Intent intent = new Intent(getActivity(), PayoutActivity.class);

            // The payout editor receives getRowId as its id, and its result is saved under that id
            // in request 19.
            intent.putExtra("id", doc.getRowId());
            intent.putExtra("employerId", doc.getEmployerId());
            intent.putExtra("employeeId", doc.getEmployeeId());
            intent.putExtra("docDate", doc.getDocDate());
            intent.putExtra("amount", doc.getAmount().getValue());
            intent.putExtra("comment", doc.getComment());
            intent.putExtra("employerName", doc.getEmployerName());
            intent.putExtra("employeeName", doc.getEmployeeName());

            startActivityForResult(intent, 19);
        }
    }

    /**
     * Handles per-row menu actions. Shifts support edit, recalculate, attachments and delete.
     * Expense documents support preview, send and delete. The other kinds support delete only, and
     * any other action is ignored.
     */
    @Override
    public void onItemAction(final int position, final int action, final ListItem2 item)
    {
        if (item instanceof ShiftDetails)
        {
            final ShiftDetails shift = (ShiftDetails) item;

            if (shift != null)
            {
                switch (action)
                {
                    case R.id.action_edit:
                    {
                        // The keys written here must stay in step with the ones the request 7
                        // branch of onActivityResult reads back.
                        Intent intent = new Intent(getActivity(), ShiftActivity.class);

                        intent.putExtra("id", shift.getRecordId());
                        intent.putExtra("name", shift.getName());
                        intent.putExtra("startDate", shift.getStartDate());
                        intent.putExtra("endDate", shift.getEndDate());
                        intent.putExtra("employerId", shift.getEmployerId());
                        intent.putExtra("employerName", shift.getEmployerName());
                        intent.putExtra("employeeId", shift.getEmployeeId());
                        intent.putExtra("employeeName", shift.getEmployeeName());
                        intent.putExtra("shiftTypeId", shift.getShiftTypeId());
                        intent.putExtra("shiftTypeName", shift.getShiftTypeName());
                        intent.putExtra("projectId", shift.getProjectId());
                        intent.putExtra("projectName", shift.getProjectName());
                        intent.putExtra("comment", shift.getComment());

                        intent.putExtra("hourlyRate", shift.getHourlyRate().getValue());
                        intent.putExtra("regularHours", shift.getRegularHours());
                        intent.putExtra("regularPay", shift.getRegularPay().getValue());
                        intent.putExtra("breaks", shift.getBreaks());
                        intent.putExtra("shiftTypeDuration", shift.getStDuration());
                        intent.putExtra("shiftTypeBreaks", shift.getStBreaks());

                        intent.putExtra("otMultiplier", shift.getOtMultiplier());
                        intent.putExtra("otMultiplier2", shift.getOtMultiplier2());
                        intent.putExtra("otHours", shift.getOtHours());
                        intent.putExtra("otHours2", shift.getOtHours2());
                        intent.putExtra("otMultiplier2Hour", shift.getOtMultiplier2Hour());
                        intent.putExtra("otRate", shift.getOtRate().getValue());
                        intent.putExtra("otRate2", shift.getOtRate2().getValue());
                        intent.putExtra("otPay", shift.getOvertimePay().getValue());
                        intent.putExtra("otPay2", shift.getDoubleTimePay().getValue());
                        intent.putExtra("overtimePay", shift.isActive());

                        intent.putExtra("otCombiType", shift.getCombiType());
                        intent.putExtra("overUnderTime", shift.getOverUnderTime());

                        intent.putExtra("otMultiplierPeriod", shift.getOtMultiplierPeriod());
                        intent.putExtra("otMultiplier2Period", shift.getOtMultiplier2Period());
                        intent.putExtra("otMultiplierPeriodHour", shift.getOtMultiplierPeriodHour());
                        intent.putExtra("otMultiplier2PeriodHour", shift.getOtMultiplier2PeriodHour());
                        intent.putExtra("otCount", shift.isOtCount());
                        intent.putExtra("otSeventhDay", shift.isOtSeventhDay());
                        intent.putExtra("otMultiplierHour", shift.getOtMultiplierHour());

                        // The shift's values before the edit are stored in args, so that the
                        // request 7 result can pass them to setSavedState. They stay in args until
                        // the next edit overwrites them.
                        args.putLong("oldEmployerId", shift.getEmployerId());
                        args.putLong("oldEmployeeId", shift.getEmployeeId());
                        args.putLong("oldStartDate", shift.getStartDate());
                        args.putLong("oldEndDate", shift.getEndDate());
                        args.putLong("oldOtCombiType", shift.getCombiType());

                        startActivityForResult(intent, 7);
                        break;
                    }

                    case R.id.action_recalc:
                    {
                        new ShiftRecalcTask().execute(shift);
                        break;
                    }

                    case R.id.action_attach:
                    {
                        Intent intent = new Intent(getActivity(), AttachmentsActivity.class);

                        // Attachments are keyed by the ShiftA source ordinal plus the shift id.
                        // The delete action uses the same pair to remove the files.
                        intent.putExtra("attachmentKind", Attachment.ItemSource.ShiftA.ordinal());
                        intent.putExtra("attachmentId", shift.getRecordId());

                        String dateString = DateFormat.getDateFormat(getActivity()).format(shift.getStartDate());
                        intent.putExtra("attachmentName1", getActivity().getString(R.string.shift_of) + " " + dateString);
                        intent.putExtra("attachmentName2", shift.getEmployeeName());
                        startActivity(intent);

                        break;
                    }

                    case R.id.action_delete:
                    {
                        // Removes the shift's attachment files and its extra-pay rows first, then
                        // the shift row itself, so that no child record keeps an id whose shift is
                        // gone.
                        AttachmentTable.deleteFiles(Attachment.ItemSource.ShiftA.ordinal(),
                                shift.getRecordId(), getLoaderManager().getLoader(0));
                        new EpdTable().deleteForShiftAsync(shift.getRecordId(), getLoaderManager().getLoader(0));
                        new ShiftTable().deleteShiftAsync(shift, getLoaderManager().getLoader(0));

                        break;
                    }
                }
            }
        }

        else if (item instanceof EpdDocValues)
        {
            final EpdDocValues doc = (EpdDocValues) item;

            if (doc != null)
            {
                switch (action)
                {
                    case R.id.action_delete:
                    {
                        new EpdDocTable().deleteAsync(doc, getLoaderManager().getLoader(0));
                        break;
                    }
                }
            }
        }

        else if (item instanceof ExpDocRecord)
        {
            final ExpDocRecord doc = (ExpDocRecord) item;

            if (doc != null)
            {
                switch (action)
                {
                    case R.id.action_preview:
                    {
                        // Stored before the permission check, so that ExpenseExportTask can find
                        // it either immediately or after the grant callback.
                        pendingExpDoc = doc;
                        exportMode = 4;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && getActivity().checkSelfPermission(Manifest.permission.
                                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                        else
                        {
                            new ExpenseExportTask().execute();
                        }

                        break;
                    }

                    case R.id.action_send:
                    {
                        pendingExpDoc = doc;
                        exportMode = 3;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && getActivity().checkSelfPermission(Manifest.permission.
                                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                        else
                        {
                            new ExpenseExportTask().execute();
                        }

                        break;
                    }

                    case R.id.action_delete:
                    {
                        // Expense lines are removed before their document, mirroring the shift
                        // delete order.
                        new ExpTable().deleteForExpDoc(doc.getRecordId(), getLoaderManager().getLoader(0));
                        new ExpDocTable().deleteAsync(doc, getLoaderManager().getLoader(0));
                        break;
                    }
                }
            }
        }

        else if (item instanceof TimeRecord)
        {
            final TimeRecord doc = (TimeRecord) item;

            if (doc != null)
            {
                switch (action)
                {
                    case R.id.action_delete:
                    {
                        new TrDocTable().deleteTrDocAsync(doc, getLoaderManager().getLoader(0));
                        break;
                    }
                }
            }
        }

        else if (item instanceof TaxDoc)
        {
            final TaxDoc doc = (TaxDoc) item;

            if (doc != null)
            {
                switch (action)
                {
                    case R.id.action_delete:
                    {
                        new TaxDocTable().deleteAsync(doc, getLoaderManager().getLoader(0));
                        break;
                    }
                }
            }
        }

        else if (item instanceof PayoutItem)
        {
            final PayoutItem doc = (PayoutItem) item;

            if (doc != null)
            {
                switch (action)
                {
                    case R.id.action_delete:
                    {
                        new PayoutTable().deleteAsync(doc, getLoaderManager().getLoader(0));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called from onCreateOptionsMenu and at the end of every reloadContent, so the toolbar
     * actions follow the employer count each time the screen reloads.
     */
    private void updateMenuItems()
    {
        if (menu != null) {
            MenuItem periodItem = menu.findItem(R.id.action_period);
            MenuItem employerItem = menu.findItem(R.id.action_employer);
            MenuItem employeeItem = menu.findItem(R.id.action_employee);
            MenuItem reportItem = menu.findItem(R.id.action_report);

            if (periodItem != null && employerItem != null &&
                    employeeItem != null && reportItem != null) {
                // All four toolbar actions are hidden when EmployerTable.getCount() returns 0 and
                // shown otherwise. Null menu items leave visibility unchanged.
                if (new EmployerTable().getCount() == 0) {
                    periodItem.setVisible(false);
                    employerItem.setVisible(false);
                    employeeItem.setVisible(false);
                    reportItem.setVisible(false);
                } else {
                    periodItem.setVisible(true);
                    employerItem.setVisible(true);
                    employeeItem.setVisible(true);
                    reportItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Restores the employer and employee ids saved by the picker results. With an employer set,
     * both load tasks run, and each one ends in reloadContent. With employerId 0, for example
     * before any employer was ever picked, it reloads directly into the choose-employer or welcome
     * state.
     */
    private void loadSelection()
    {
        if (args != null) {
            args.putLong("employerId", TimesheetUtils.getLongPref("employerIdPager"));
            args.putLong("employeeId", TimesheetUtils.getLongPref("employeeIdPager"));

            if (args.getLong("employerId") > 0) {
                new EmployerLoadTask().execute();
                new EmployeeLoadTask().execute();
            } else {
                reloadContent();
            }
        }
    }

    /**
     * Applies args to the screen. The title shows the employer name or the choose_employer prompt,
     * and the subtitle shows the employee name or all_employees. It then picks one of three
     * layouts: the full work log when an employer is selected, the choose-employer panel when
     * employers exist but none is selected, and the welcome screen when the employer table is
     * empty.
     */
    private void reloadContent()
    {
        // Nothing happens before args exists or while getActivity() returns null. updateMenuItems still
        // runs.
        if (args != null && getActivity() != null) {

            if (args.getLong("employerId") == 0) {
                TimesheetUtils.setActivityTitle(getActivity(), getString(R.string.choose_employer));
            } else {
                TimesheetUtils.setActivityTitle(getActivity(), args.getString("employerName"));
            }

            if (args.getLong("employeeId") == 0) {
                TimesheetUtils.setToolbarSubtitle(getActivity(), getString(R.string.all_employees));
                if (avatarView != null)
                {
                    avatarView.setImageURI(null);
                    avatarView.setImageResource(R.drawable.ic_person_white_24px);
                }
            } else {
                TimesheetUtils.setToolbarSubtitle(getActivity(), args.getString("employeeName"));

                // The avatar is reloaded from the stored photo path on each reload for a specific
                // employee.
                Uri uri = TimesheetUtils.parseUri(args.getString("employeeImageUri"));
                if (uri != null)
                    new AvatarLoadTask().execute(uri.getPath());
            }

            Fab fab = getActivity().findViewById(R.id.fab);
            LinearLayout emptyState = getActivity().findViewById(R.id.empty_state);
            LinearLayout emptyEmployer = getActivity().findViewById(R.id.empty_employer);
            RelativeLayout periodBar = getActivity().findViewById(R.id.periodBar);
            RecyclerView rv = getActivity().findViewById(R.id.rv);
            NestedScrollView bottomSheet = getActivity().findViewById(R.id.bottom_sheet);

            if (new EmployerTable().getCount() > 0) {

                if (args.getLong("employerId") > 0) {
                    fab.setVisibility(View.VISIBLE);
                    emptyState.setVisibility(View.GONE);
                    emptyEmployer.setVisibility(View.GONE);
                    periodBar.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.VISIBLE);
                    bottomSheet.setVisibility(View.VISIBLE);

                    // Only this state loads a period, and through it the list. In the other two
                    // states loader 0 is not restarted.
                    new PeriodLoadTask().execute();

                } else {
                    fab.setVisibility(View.GONE);
                    emptyState.setVisibility(View.GONE);
                    emptyEmployer.setVisibility(View.VISIBLE);
                    periodBar.setVisibility(View.GONE);
                    rv.setVisibility(View.GONE);
                    bottomSheet.setVisibility(View.GONE);
                }
            } else {
                // The welcome state resets the audience preference to 0. Its two buttons record 1
                // (employer) or 0 (employee) and both open EmployerActivity with request 3. The
                // listeners are re-set on every reload in this state, replacing the earlier ones.
                TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.workLog), "");
                fab.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
                emptyEmployer.setVisibility(View.GONE);
                periodBar.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);

                TextView welcome = getActivity().findViewById(R.id.welcome);
                welcome.setText(getString(R.string.welcome) + " " + getString(R.string.app_name) + "!");
                TimesheetUtils.putIntPref("audience", 0);
                Button teButton = getActivity().findViewById(R.id.start_button);
                teButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimesheetUtils.putIntPref("audience", 1);
                        TimesheetUtils.logSelectContent("audience_type", "employer");

                        Intent intent = new Intent(getActivity(), EmployerActivity.class);
                        startActivityForResult(intent, 3);
                    }
                });

                Button emButton = getActivity().findViewById(R.id.start_button_employee);
                emButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimesheetUtils.putIntPref("audience", 0);
                        TimesheetUtils.logSelectContent("audience_type", "employee");

                        Intent intent = new Intent(getActivity(), EmployerActivity.class);
                        startActivityForResult(intent, 3);
                    }
                });
            }
        }

        updateMenuItems();
    }
}
