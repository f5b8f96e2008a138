/*
 * Builds a report of shifts grouped by employer from a ReportParams bundle, loading the rows in a
 * background loader and showing them in a NetpayAdapter list. The period spinner, the custom
 * period dialog and the tuning screen each edit reportParams and then restart loader 0 with its
 * bundle. ShiftLogLoader passes that bundle to buildRows, which queries ShiftTable once per
 * employer and sums each employer's shifts. onLoadFinished then puts a title row and a total row
 * in front of the loaded rows. filterPeriod, periodStart and periodEnd are shared by the spinner
 * listener, the dialog callback, the preferences and the saved instance state; onCreate starts no
 * load, so the first rows come from the spinner's selection in onCreateOptionsMenu.
 */
package com.nortaria.timesheet.reports.shiftlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodListener;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.ReportRow;
import com.nortaria.timesheet.reports.TuningActivity;
import com.nortaria.timesheet.reports.netpay.NetpayAdapter;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ShiftTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The shift log report: the shifts of the filtered period, grouped by employer, each with its
 * worked hours and pay. The period filter, the custom period dialog and the tuning screen work as
 * in the sibling reports. Opened from the reports list, or from the work log's menu with the work
 * log's employer, employee and period (filterPeriod 9, the custom range).
 *
 * Rows use the report row types of the siblings: 4 title, 5 total, 1 employer, 2 shift.
 */
public class ReportShiftLogActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<ReportRow>>, PeriodListener {

    /**
     * The one bundle handed to every loader restart and to the tuning screen: title, filter,
     * startDate, endDate, and employer and employee ids and names. It is created in onCreate, and
     * onRestoreInstanceState and onActivityResult replace its contents.
     */
    private ReportParams reportParams;
    private NetpayAdapter reportAdapter;
    /**
     * Spinner position and filter code at once; the listener stores the position here and the same
     * number goes into the "filter" key that buildRows reads.
     */
    private int filterPeriod;
    /**
     * Custom range bounds in epoch milliseconds, kept in preferences and in the saved state, and
     * put into every bundle whatever the filter.
     */
    private long periodStart;
    private long periodEnd;
    /**
     * Set while code, not the user, fills or re-selects the filter spinner. The listener then
     * keeps filterPeriod and opens no dialog.
     */
    private boolean initialSelection;

    /**
     * Builds the rows off the main thread from the bundle it was created with.
     */
    public static class ShiftLogLoader extends ListLoader<List<ReportRow>> {
        /**
         * Each restartLoader call creates a new loader, so args is the bundle of the restart that
         * made it.
         */
        private Bundle args;

        public ShiftLogLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ReportRow> loadData() {
            return buildRows(args);
        }
    }

    /**
     * Employer rows (type 1), each followed by its shifts (type 2), newest first. Employers
     * without shifts in the period give no rows. Returns null for an unusable period.
     */
    static List<ReportRow> buildRows(Bundle args) {
        // Only the ids are read through ReportParams; the filter is read straight from args, where
        // Bundle.getInt gives 0 if the key is missing.
        ReportParams params = new ReportParams();
        params.setBundle(args);
        long employerId = params.getLong("employerId");
        long employeeId = params.getLong("employeeId");

        long start;
        long end;
        // An employerId of 0 or less means every employer; employeeId goes unchanged into each
        // shift query.
        int filter = args.getInt("filter");
        // Filter 8 covers all dates, from 1970 to a hundred years ahead, as in the sibling
        // reports.
        if (filter == 8) {
            // Start is 1 February 1970, at the current time of day, because the calendar begins at
            // now.
            Calendar c = GregorianCalendar.getInstance();
            c.set(Calendar.YEAR, 1970);
            c.set(Calendar.MONTH, Calendar.FEBRUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);
            start = c.getTimeInMillis();
            // A fresh calendar, so the end is now plus a hundred years, not the start plus a
            // hundred.
            c = GregorianCalendar.getInstance();
            c.add(Calendar.YEAR, 100);
            end = c.getTimeInMillis();
        } else {
            start = PeriodUtils.getRangeStart(filter, args);
            end = PeriodUtils.getRangeEnd(filter, args);
        }
        // A zero bound from PeriodUtils makes the builder return null, which onLoadFinished shows
        // as the title and a zero total.
        if (start == 0 || end == 0) {
            return null;
        }

        List<Employer> employers = new ArrayList<>();
        // If the chosen employer's record is gone, the list stays empty and the result is an empty
        // list, not null.
        if (employerId > 0) {
            Employer employer = new EmployerTable().getRecord(employerId);
            if (employer != null) {
                employers.add(employer);
            }
        } else {
            List<Employer> all = new EmployerTable().getAllRecords(null);
            if (all != null) {
                employers.addAll(all);
            }
        }

        // The static builder has no activity, so the date formats use the application context.
        Context context = App.getInstance();
        // Weekday abbreviation in the app's locale; the formatter is local to this call, so
        // concurrent loads don't share it.
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", new LocaleHelper().getLocale());
        List<ReportRow> rows = new ArrayList<>();
        for (Employer employer : employers) {
            // A fresh query per employer; only employerId changes between iterations.
            Bundle query = new Bundle();
            query.putLong("employerId", employer.getId());
            query.putLong("employeeId", employeeId);
            query.putLong("startDate", start);
            query.putLong("endDate", end);
            List<ShiftDetails> shifts = new ShiftTable().getShiftsInRange(query);
            // Only a null list skips the employer; an empty list still adds its row, with zero
            // hours and pay.
            if (shifts == null) {
                continue;
            }

            // Added before its shifts so it sits above them; the same object receives the sums
            // after the loop.
            ReportRow employerRow = new ReportRow(employer.getName(), 0, null, 0, "", 1);
            rows.add(employerRow);
            long employerHours = 0;
            long employerAmount = 0;
            for (ShiftDetails shift : shifts) {
                // Worked time: regular plus both overtime buckets.
                long hours = shift.getRegularHours() + shift.getOtHours() + shift.getOtHours2();
                // Pay: regular and overtime pay plus extra pays less deductions.
                long amount = shift.getRegularPay().getValue() + shift.getOvertimePay().getValue()
                        + shift.getDoubleTimePay().getValue() + shift.getEpTotal().getValue()
                        - shift.getDTotal().getValue();

                // e.g. "12 Mar 2024 Tue, 09:00 - 17:30, Day shift, Site A"
                String name = DateFormat.getMediumDateFormat(context).format(shift.getStartDate()) + " "
                        + weekday.format(shift.getStartDate()) + ", "
                        + DateFormat.getTimeFormat(context).format(shift.getStartDate()) + " - "
                        + DateFormat.getTimeFormat(context).format(shift.getEndDate());
                // The employee is named per shift only when no single employee is filtered, since
                // shifts of several people may then be mixed.
                if (employeeId <= 0 && shift.getEmployeeName() != null && !shift.getEmployeeName().isEmpty()) {
                    name += ", " + shift.getEmployeeName();
                }
                if (shift.getShiftTypeName() != null && !shift.getShiftTypeName().isEmpty()) {
                    name += ", " + shift.getShiftTypeName();
                }
                if (shift.getProjectName() != null && !shift.getProjectName().isEmpty()) {
                    name += ", " + shift.getProjectName();
                }

                // Type 2 row; hours and amount are set afterwards, as the constructor is given
                // zero and null.
                ReportRow shiftRow = new ReportRow(name, 0, null, 0, "", 2);
                shiftRow.setHours(hours);
                shiftRow.setAmount(new Money(amount));
                rows.add(shiftRow);
                employerHours += hours;
                employerAmount += amount;
            }
            // Set after the loop, when the sums over all shifts of this employer are complete.
            employerRow.setHours(employerHours);
            employerRow.setAmount(new Money(employerAmount));
        }
        return rows;
    }

    @Override
    public Loader<List<ReportRow>> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is used, so the id is not checked.
        return new ShiftLogLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<List<ReportRow>> loader) {
        // Empties the list when the loader is released, so no rows of a discarded load stay on
        // screen.
        if (reportAdapter != null) {
            reportAdapter.setRows(new ArrayList<ReportRow>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ReportRow>> loader, List<ReportRow> data) {
        // The title row (employer and employee of the filter), the total, then the loaded rows.
        ArrayList<ReportRow> rows = new ArrayList<>();
        // Empty unless an employer name is set; the employee is shown only together with an
        // employer, e.g. " • X • Y".
        String title = "";
        if (!reportParams.getString("employerName").isEmpty()) {
            title = " \u2022 " + reportParams.getString("employerName");
            if (!reportParams.getString("employeeName").isEmpty()) {
                title += " \u2022 " + reportParams.getString("employeeName");
            }
        }
        rows.add(new ReportRow(title, 0, null, 0, "", 4));

        // The total row goes in second and is filled through the same reference once the loop has
        // summed the rows.
        ReportRow total = new ReportRow(getString(R.string.total), 0, null, 0, "", 5);
        rows.add(total);
        long totalHours = 0;
        Money totalAmount = new Money(0);
        if (data != null) {
            for (ReportRow row : data) {
                rows.add(row);
                // Employer rows already hold the sums of their shifts.
                if (row.getType() == 1) {
                    // Only type 1 rows are counted; adding type 2 rows as well would count each
                    // shift twice, e.g. one shift of 540 would total 1080.
                    totalHours += row.getHours();
                    if (row.getAmount() != null) {
                        totalAmount.add(row.getAmount().getValue());
                    }
                }
            }
        }
        total.setHours(totalHours);
        total.setAmount(totalAmount);

        if (reportAdapter != null) {
            reportAdapter.setRows(rows);
        }
    }

    @Override
    public void onPeriodSelected(DialogFragment fragment) {
        // The fragment is the CustomPeriodDialog shown by the spinner listener for filter 9.
        PeriodUtils.CustomPeriodDialog dialog = (PeriodUtils.CustomPeriodDialog) fragment;
        if (dialog != null) {
            long start = dialog.getStartDate();
            long end = dialog.getEndDate();
            // A zero start or end means no range was chosen.
            if (start != 0 && end != 0 && reportParams != null) {
                periodStart = start;
                periodEnd = end;
                // Stored in preferences so the next opening of the report starts with this range,
                // and in the params so the reload below uses it.
                TimesheetUtils.putLongPref("ReportsPeriodStart", periodStart);
                TimesheetUtils.putLongPref("ReportsPeriodEnd", periodEnd);
                reportParams.putLong("startDate", periodStart);
                reportParams.putLong("endDate", periodEnd);

                SpinnerPlus spinner = dialog.getSpinner();
                if (spinner != null) {
                    // Re-setting the adapter redraws the range; the flag keeps the selection from
                    // reopening the dialog.
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    initialSelection = true;
                    spinner.setAdapter(adapter);
                    spinner.setSelection(filterPeriod);
                }
                // Reloads with the chosen range; when the dialog returns no range, nothing is
                // stored and the previous rows stay.
                getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 is the tuning screen; its bundle replaces the report params.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // The tuning screen got the whole bundle at launch, so its returned bundle replaces
            // every key, filter and dates included.
            reportParams.setBundle(data.getBundleExtra("tuning"));
            getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_shift_log);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Preferences first, then the intent's range, then the saved instance state, each
        // overriding the one before, so a recreated activity keeps its own state over the
        // intent's.
        filterPeriod = TimesheetUtils.getIntPref("ReportsPeriod");
        periodStart = TimesheetUtils.getLongPref("ReportsPeriodStart");
        periodEnd = TimesheetUtils.getLongPref("ReportsPeriodEnd");

        reportParams = new ReportParams();
        reportParams.putString("title", getString(R.string.shift_log));
        // The tuning screen offers only the employer and employee here. The work log hands over
        // its employer and employee; from the reports list there are none.
        Intent intent = getIntent();
        // An employee is taken only when an employer is also given; without an employer both stay
        // unset and all employers are listed.
        if (intent.getLongExtra("employerId", 0) > 0) {
            reportParams.putLong("employerId", intent.getLongExtra("employerId", 0));
            reportParams.putString("employerName", intent.getStringExtra("employerName"));
            if (intent.getLongExtra("employeeId", 0) > 0) {
                reportParams.putLong("employeeId", intent.getLongExtra("employeeId", 0));
                reportParams.putString("employeeName", intent.getStringExtra("employeeName"));
            }
        }

        // The work log hands over its own period as a custom range. It is stored like a range
        // chosen in the custom period dialog, since the filter listener saves the filter too.
        if (intent.getLongExtra("startDate", 0) > 0) {
            periodStart = intent.getLongExtra("startDate", 0);
            periodEnd = intent.getLongExtra("endDate", 0);
            // Without a filterPeriod extra the stored filter is kept.
            filterPeriod = intent.getIntExtra("filterPeriod", filterPeriod);
            TimesheetUtils.putLongPref("ReportsPeriodStart", periodStart);
            TimesheetUtils.putLongPref("ReportsPeriodEnd", periodEnd);
        }

        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // NetpayAdapter is used for the shared report row types 1, 2, 4 and 5.
        reportAdapter = new NetpayAdapter(this);
        rv.setAdapter(reportAdapter);

        setTitle(getString(R.string.shift_log));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Raised before the adapter is set, so the first callback keeps the stored filterPeriod.
        initialSelection = true;
        getMenuInflater().inflate(R.menu.report_menu_no_preview, menu);
        View view = menu.findItem(R.id.nortaria_filter).getActionView();
        // Without a SpinnerPlus action view no listener is set and no selection is made, so
        // nothing loads.
        if (!(view instanceof SpinnerPlus)) {
            return true;
        }
        final SpinnerPlus spinner = (SpinnerPlus) view;
        // The option order must match the filter codes: position 8 is all dates and 9 the custom
        // range in buildRows and the listener.
        spinner.setAdapter(new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
                R.layout.nortaria_spinner_item, PeriodUtils.getPeriodOptions()));
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // During a code-driven selection the position is ignored, so a stored filter such
                // as 9 survives even if the spinner reports another position.
                if (initialSelection) {
                    reportParams.putInt("filter", filterPeriod);
                } else {
                    reportParams.putInt("filter", position);
                    filterPeriod = position;
                }
                // Saved at every selection, so the next opening of the report restores this
                // filter.
                TimesheetUtils.putIntPref("ReportsPeriod", filterPeriod);
                reportParams.putLong("startDate", periodStart);
                reportParams.putLong("endDate", periodEnd);
                // Position 9 opens the custom period dialog on a user choice; the dialog reloads
                // through onPeriodSelected.
                if (filterPeriod == 9 && !initialSelection) {
                    PeriodUtils.CustomPeriodDialog dialog = new PeriodUtils.CustomPeriodDialog();
                    dialog.setListener(ReportShiftLogActivity.this);
                    // The dialog gets the spinner so onPeriodSelected can reset its adapter and
                    // selection.
                    dialog.setHostIsActivity(false);
                    dialog.setSavedState(reportParams.getBundle());
                    dialog.setStartDate(periodStart);
                    dialog.setEndDate(periodEnd);
                    dialog.setSpinner(spinner);
                    dialog.show(getSupportFragmentManager(), "CustomPeriod");
                } else {
                    getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), ReportShiftLogActivity.this);
                }
                // Cleared after the first callback, so every later selection counts as the user's.
                if (initialSelection) {
                    initialSelection = false;
                }
                // Hands the current range to the spinner adapter on every selection.
                SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                if (adapter != null) {
                    adapter.setRange(periodStart, periodEnd);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (initialSelection) {
            // The listener fires even for an unchanged position, so this selection makes the first
            // load with the stored filter.
            spinner.setSelection(filterPeriod);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_tune) {
            Intent intent = new Intent(this, TuningActivity.class);
            // The current bundle is sent out; the result comes back under request code 3 in
            // onActivityResult.
            intent.putExtra("tuning", reportParams.getBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                // A failed launch is logged and the menu handling goes on.
                TimesheetUtils.logErrorEvent("ReportShiftLogActivity.onOptionsItemSelected", e);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Same keys as onCreate reads, plus the tuning bundle, which replaces the params built
        // there from the intent.
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        reportParams.setBundle(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate and onRestoreInstanceState.
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", reportParams.getBundle());
        super.onSaveInstanceState(outState);
    }
}
