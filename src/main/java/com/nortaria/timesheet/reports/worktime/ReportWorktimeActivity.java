/*
 * Builds and shows the work time report. The spinner listener, the custom period dialog callback
 * and the tuning result each write the filter into reportParams and restart loader 0 with its
 * bundle. WorktimeLoader then runs buildRows off the main thread, which asks DashboardQueries for
 * shift totals per employer and, when tuning asks for it, per employee. onLoadFinished wraps those
 * rows in a title row and a total row and hands them to WorktimeAdapter. filterPeriod, periodStart
 * and periodEnd are kept in preferences and in the saved instance state, and reportParams is saved
 * too, so tuning survives recreation.
 */
package com.nortaria.timesheet.reports.worktime;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.DashboardQueries;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.PeriodListener;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.ReportRow;
import com.nortaria.timesheet.reports.TuningActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The work time report: for each employer, the time worked in the filtered period (regular and
 * overtime hours) with its parts, the unpaid breaks and the time over or under the shift types'
 * durations, and on request (tuning "show employees") each employee's worked time. Figures come
 * from the shift totals of DashboardQueries. Period filter and tuning work as in the sibling
 * reports.
 *
 * Row types: 4 title, 5 total, 1 employer, 2 part of the employer's time, 3 employee.
 */
public class ReportWorktimeActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<ReportRow>>, PeriodListener {

    /**
     * Filter and tuning values for the report; its bundle is what each loader restart receives, so
     * a change here shows only after restartLoader.
     */
    private ReportParams reportParams;
    private WorktimeAdapter reportAdapter;
    /**
     * Selected position of the period spinner; stored in the ReportsPeriod preference and written
     * into reportParams as "filter".
     */
    private int filterPeriod;
    /**
     * Bounds of the custom range, written into reportParams as startDate and endDate; set by the
     * custom period dialog and restored from preferences or saved state.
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
    public static class WorktimeLoader extends ListLoader<List<ReportRow>> {
        /**
         * The reportParams bundle that was given to restartLoader, passed whole to buildRows.
         */
        private Bundle args;

        public WorktimeLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ReportRow> loadData() {
            return buildRows(args);
        }
    }

    /**
     * Worked minutes of shift totals: regular plus both overtime buckets.
     */
    private static long workedTime(Bundle totals) {
        // Example: regular 480, otHours 60 and otHours2 0 give 540. Breaks and over/under time are
        // not counted.
        return totals.getLong("regularHours") + totals.getLong("otHours") + totals.getLong("otHours2");
    }

    /**
     * The shift totals of one employer (and employee, when above 0) for the params' filter.
     */
    private static Bundle totalsFor(Bundle args, long employerId, long employeeId) {
        // The copy keeps the per-employer ids out of the caller's bundle and out of the next
        // employer's query. Both ids are always written, overriding any ids the params held; an
        // employee id of 0 keeps the totals at employer level.
        Bundle query = new Bundle(args);
        query.putLong("employerId", employerId);
        query.putLong("employeeId", employeeId);
        query.putBoolean("updateBottomSheet", false);
        return new DashboardQueries().getData(query);
    }

    /**
     * Employer rows (type 1) with their parts (type 2) and, when tuning set showEmployeesValue to
     * 20, employee rows (type 3). Employers with no shift time in the period give no rows. Returns
     * null for an unusable period.
     */
    static List<ReportRow> buildRows(Bundle args) {
        // A value of 0 or less for employerId or employeeId means that filter is off.
        ReportParams params = new ReportParams();
        params.setBundle(args);
        long employerId = params.getLong("employerId");
        long employeeId = params.getLong("employeeId");

        List<Employer> employers = new ArrayList<>();
        // With an employer filter only that record is used; if it no longer exists the list stays
        // empty and the method returns an empty list, not null.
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

        // buildRows is static and runs in the loader, so strings come from the application
        // context.
        Context context = App.getInstance();
        List<ReportRow> rows = new ArrayList<>();
        // Rows follow the order of the employer list: each employer row, then its part rows, then
        // its employee rows.
        for (Employer employer : employers) {
            Bundle totals = totalsFor(args, employer.getId(), employeeId);
            // A null answer for any employer ends the build and drops the rows already made for
            // earlier employers.
            if (totals == null) {
                // The filter gives no usable period.
                return null;
            }
            long worked = workedTime(totals);
            // An employer with breaks but no worked time still gets a row, so its break part is
            // shown: worked 0 with breaks 30 is kept, worked 0 with breaks 0 is skipped.
            if (worked == 0 && totals.getLong("breaks") == 0) {
                continue;
            }

            // Type 1 row holding the worked minutes; onLoadFinished sums only these rows into the
            // total.
            ReportRow employerRow = new ReportRow(employer.getName(), 0, null, 0, "", 1);
            employerRow.setHours(worked);
            rows.add(employerRow);

            addPart(rows, context.getString(R.string.worktime_regular), totals.getLong("regularHours"));
            // The overtime labels carry the multiplier: a multiplier of 1.5 gives the short
            // overtime name followed by " ×1.5". Unused buckets hold 0 and are dropped by addPart.
            addPart(rows, context.getString(R.string.overtime_pay_short) + " \u00d7" + totals.getFloat("otMultiplier"),
                    totals.getLong("otHours"));
            addPart(rows, context.getString(R.string.overtime_pay_short) + " \u00d7" + totals.getFloat("otMultiplier2"),
                    totals.getLong("otHours2"));
            addPart(rows, context.getString(R.string.unpaid_breaks), totals.getLong("breaks"));
            // addPart tests only for != 0, so a negative value, if the totals give one, is still
            // listed.
            addPart(rows, context.getString(R.string.worktime_over_under), totals.getLong("overUnderTime"));

            // Each employee costs one more DashboardQueries call, so this branch multiplies the
            // queries by the number of employees the employer has.
            if (params.getInt("showEmployeesValue") == 20) {
                Bundle employerArgs = new Bundle();
                employerArgs.putLong("employerId", employer.getId());
                // Employees are looked up by employer id alone; the employee filter is applied
                // inside the loop.
                List<Employee> employees = new EmployeeATable().getAll(employerArgs);
                if (employees != null) {
                    for (Employee employee : employees) {
                        // An employee filter keeps only that employee.
                        if (employeeId > 0 && employee.getId() != employeeId) {
                            continue;
                        }
                        Bundle employeeTotals = totalsFor(args, employer.getId(), employee.getId());
                        // Here a null answer only skips that employee, unlike the employer query
                        // above. Employees with no worked time are left out even if they had
                        // breaks.
                        if (employeeTotals != null && workedTime(employeeTotals) != 0) {
                            // Type 3 rows are not added into the report total, which sums type 1
                            // rows only.
                            ReportRow employeeRow = new ReportRow(employee.getEmployee().getName(), 0, null, 0, "", 3);
                            employeeRow.setHours(workedTime(employeeTotals));
                            rows.add(employeeRow);
                        }
                    }
                }
            }
        }
        // Empty when no employer has time; onLoadFinished then shows just the title and a total of
        // 0.
        return rows;
    }

    /**
     * Adds a part row unless its time is zero.
     */
    private static void addPart(List<ReportRow> rows, String name, long minutes) {
        // Zero parts are left out, so an employer whose time is all regular shows one part row.
        if (minutes != 0) {
            ReportRow row = new ReportRow(name, 0, null, 0, "", 2);
            row.setHours(minutes);
            rows.add(row);
        }
    }

    @Override
    public Loader<List<ReportRow>> onCreateLoader(int id, Bundle args) {
        // The id is not looked at; the shown code starts only loader 0, always with the
        // reportParams bundle as args.
        return new WorktimeLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<List<ReportRow>> loader) {
        // Clears the list when the loader's data is reset, so the adapter keeps no rows from the
        // old result.
        if (reportAdapter != null) {
            reportAdapter.setRows(new ArrayList<ReportRow>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ReportRow>> loader, List<ReportRow> data) {
        // The title row (employer and employee of the filter), the total, then the loaded rows.
        ArrayList<ReportRow> rows = new ArrayList<>();
        String title = "";
        // The employee is named only together with an employer: employer "A" and employee "B" give
        // " • A • B". With no employer name the title stays empty and the adapter hides it.
        if (!reportParams.getString("employerName").isEmpty()) {
            title = " \u2022 " + reportParams.getString("employerName");
            if (!reportParams.getString("employeeName").isEmpty()) {
                title += " \u2022 " + reportParams.getString("employeeName");
            }
        }
        rows.add(new ReportRow(title, 0, null, 0, "", 4));

        ReportRow total = new ReportRow(getString(R.string.total), 0, null, 0, "", 5);
        rows.add(total);
        long totalHours = 0;
        // A null result (unusable period) still shows the title and a total of 0.
        if (data != null) {
            for (ReportRow row : data) {
                rows.add(row);
                // Only employer rows are summed; the other rows are their parts.
                if (row.getType() == 1) {
                    totalHours += row.getHours();
                }
            }
        }
        // The total row is already in the list; setting its hours after the loop works because the
        // list holds the same object.
        total.setHours(totalHours);

        if (reportAdapter != null) {
            reportAdapter.setRows(rows);
        }
    }

    @Override
    public void onPeriodSelected(DialogFragment fragment) {
        // The cast relies on this listener being given only to CustomPeriodDialog, as the spinner
        // listener does.
        PeriodUtils.CustomPeriodDialog dialog = (PeriodUtils.CustomPeriodDialog) fragment;
        if (dialog != null) {
            long start = dialog.getStartDate();
            long end = dialog.getEndDate();
            // A zero start or end means no range was chosen.
            if (start != 0 && end != 0 && reportParams != null) {
                periodStart = start;
                periodEnd = end;
                // Stored in preferences so that onCreate starts the next report with the same
                // custom range.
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
                // Reloads only after a complete range; a bound left at 0 keeps the data already
                // shown.
                getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 is the tuning screen; its bundle replaces the report params.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // The whole params are replaced by the returned bundle, and the reload makes the new
            // tuning show at once.
            reportParams.setBundle(data.getBundleExtra("tuning"));
            getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_worktime);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Preferences give the starting filter; saved state, when present, overrides them, so a
        // recreated screen keeps its own choice.
        filterPeriod = TimesheetUtils.getIntPref("ReportsPeriod");
        periodStart = TimesheetUtils.getLongPref("ReportsPeriodStart");
        periodEnd = TimesheetUtils.getLongPref("ReportsPeriodEnd");

        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        reportAdapter = new WorktimeAdapter(this);
        rv.setAdapter(reportAdapter);

        reportParams = new ReportParams();
        // The title travels in the params bundle, so it goes to the tuning screen and into saved
        // state with the rest.
        reportParams.putString("title", getString(R.string.report_worktime));
        // Employee rows appear only when tuning changes this to 20.
        reportParams.putInt("showEmployeesValue", 10);
        setTitle(getString(R.string.report_worktime));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Raised before the adapter is set, so the first callback keeps the stored filterPeriod.
        initialSelection = true;
        getMenuInflater().inflate(R.menu.report_menu_no_preview, menu);
        View view = menu.findItem(R.id.nortaria_filter).getActionView();
        // Without a spinner view no listener is set, and nothing here starts a load.
        if (!(view instanceof SpinnerPlus)) {
            return true;
        }
        final SpinnerPlus spinner = (SpinnerPlus) view;
        spinner.setAdapter(new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
                R.layout.nortaria_spinner_item, PeriodUtils.getPeriodOptions()));
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On the programmatic selection the spinner's position is ignored and the stored
                // filterPeriod is kept; a user choice becomes the new filterPeriod.
                if (initialSelection) {
                    reportParams.putInt("filter", filterPeriod);
                } else {
                    reportParams.putInt("filter", position);
                    filterPeriod = position;
                }
                // Saved on every selection, the programmatic one included.
                TimesheetUtils.putIntPref("ReportsPeriod", filterPeriod);
                reportParams.putLong("startDate", periodStart);
                reportParams.putLong("endDate", periodEnd);
                // Position 9 opens the custom period dialog on a user choice; the dialog reloads
                // through onPeriodSelected.
                if (filterPeriod == 9 && !initialSelection) {
                    PeriodUtils.CustomPeriodDialog dialog = new PeriodUtils.CustomPeriodDialog();
                    dialog.setListener(ReportWorktimeActivity.this);
                    dialog.setHostIsActivity(false);
                    dialog.setSavedState(reportParams.getBundle());
                    dialog.setStartDate(periodStart);
                    dialog.setEndDate(periodEnd);
                    dialog.setSpinner(spinner);
                    dialog.show(getSupportFragmentManager(), "CustomPeriod");
                } else {
                    getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), ReportWorktimeActivity.this);
                }
                // Cleared after the first callback, so later selections count as the user's.
                if (initialSelection) {
                    initialSelection = false;
                }
                SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                // The adapter gets the current bounds on every selection, even when the filter is
                // not the custom one.
                if (adapter != null) {
                    adapter.setRange(periodStart, periodEnd);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // initialSelection is still true here, so the listener this selection triggers keeps the
        // stored filterPeriod and loads with it.
        if (initialSelection) {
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
            // Offers the "show employees" choice on the tuning screen.
            reportParams.putInt("showEmployees", 1);
            intent.putExtra("tuning", reportParams.getBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Request code 3 matches the check in onActivityResult.
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                // A failure to start is logged, and the item does nothing more.
                TimesheetUtils.logErrorEvent("ReportWorktimeActivity.onOptionsItemSelected", e);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate. It reads the same keys as onCreate's saved-state branch and also
        // puts the saved tuning back into reportParams, which onCreate rebuilt with defaults.
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        reportParams.setBundle(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", reportParams.getBundle());
        super.onSaveInstanceState(outState);
    }
}
