/*
 * Runs the net pay report screen. The toolbar period spinner, a custom-period dialog and the
 * tuning screen each update reportParams and restart loader 0. NetpayLoader builds rows through
 * NetpayTable in the background, and onLoadFinished puts a title row and a grand total row in
 * front before handing the list to NetpayAdapter. The chosen period is kept both in preferences
 * and in saved instance state.
 */
package com.nortaria.timesheet.reports.netpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.nortaria.timesheet.R;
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

import java.util.ArrayList;
import java.util.List;

public class ReportNetpayActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<ReportRow>>, PeriodListener {

    /**
     * True while the spinner's selection is being set by code rather than by the user. The
     * listener then uses the stored filterPeriod instead of the position and never opens the
     * custom dialog.
     */
    private boolean initialSelection;
    /**
     * The position in the period options. 9 opens the custom dialog, and 8 is treated by
     * NetpayTable as all time.
     */
    private int filterPeriod;
    private ReportParams reportParams;
    private NetpayAdapter reportAdapter;
    /**
     * The bounds of a custom period, saved to preferences when chosen and sent with every reload
     * as startDate and endDate.
     */
    private long periodStart;
    private long periodEnd;

    @Override
    public Loader<List<ReportRow>> onCreateLoader(int id, Bundle args) {
        return new NetpayLoader(this, args);
    }

    @Override
    public void onPeriodSelected(android.support.v4.app.DialogFragment fragment) {

        // The dialog carries the chosen dates and the spinner that opened it. Nothing changes
        // unless both dates are non-zero and reportParams exists.
        PeriodUtils.CustomPeriodDialog dialog = (PeriodUtils.CustomPeriodDialog)fragment;
        if( null != dialog) {
            long start = dialog.getStartDate();
            long end = dialog.getEndDate();
            if( 0 != start && 0 != end ) {
                if (null != reportParams) {
                    periodStart = start;
                    periodEnd = end;
                    TimesheetUtils.putLongPref("ReportsPeriodStart", periodStart);
                    TimesheetUtils.putLongPref("ReportsPeriodEnd", periodEnd);

                    reportParams.put("startDate", periodStart);
                    reportParams.put("endDate", periodEnd);

                    SpinnerPlus spinner = dialog.getSpinner();
                    if (null != spinner) {

                        SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                        // Resetting the adapter and selection with initialSelection set makes the
                        // listener fire again without reopening the dialog, so it refreshes the
                        // range shown in the spinner.
                        initialSelection = true;
                        spinner.setAdapter(adapter);
                        spinner.setSelection(filterPeriod);
                    }

                    // Reloads with the new startDate and endDate already stored in reportParams.
                    getSupportLoaderManager().restartLoader(0, reportParams.toBundle(), this);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ReportRow>> loader) {
        // Clears the list so the adapter keeps no rows from a loader that is being reset.
        if( null != reportAdapter ) {
            reportAdapter.setRows(new ArrayList<ReportRow>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ReportRow>> loader, List<ReportRow> data) {

        long totalHours = 0;
        ArrayList<ReportRow> rows = new ArrayList<>();

        // General title about report's filter between employer and employee
        String txt = "";
        // The employee name is shown only when an employer name is present.
        if( ! reportParams.getString("employerName").isEmpty() ) {
            txt = " \u2022 " + reportParams.getString("employerName");
            if( ! reportParams.getString("employeeName").isEmpty() ) {
                txt += " \u2022 " + reportParams.getString("employeeName");
            }
        }
        // The title row (type 4) and the grand total row (type 5) always come first, even when
        // data is null.
        ReportRow title = new ReportRow(txt, 0, null, 0, "", 4);
        rows.add(title);

        // Total value
        ReportRow total = new ReportRow(this.getString(R.string.total), 0, null, 0, "", 5);
        rows.add(total);
        Money totalValue = new Money("0");

        if(data != null) {
            for(ReportRow r : data) {
                rows.add(r);
                // Only employer rows (type 1) feed the grand total, because they already sum their
                // period rows; counting types 2 or 3 as well would count the same pay twice. For
                // example, employers at 1000 and 2500 give a total of 3500.
                if(r.getType() == 1) {
                    if(r.getAmount() != null) {
                        totalValue.add(r.getAmount().getValue());
                    }
                    totalHours += r.getHours();
                }
            }
        }

        total.setAmount(totalValue);
        total.setHours(totalHours);

        if( null != reportAdapter ) {
            reportAdapter.setRows(rows);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the tuning screen started from onOptionsItemSelected. Its "tuning"
        // bundle is merged into reportParams and the report reloads.
        if( resultCode == RESULT_OK ) {
            if (requestCode == 3) {
                reportParams.loadFrom(data.getBundleExtra("tuning"));
                getSupportLoaderManager().restartLoader(0, reportParams.toBundle(), this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_netpay);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Preferences supply the last period used, and saved instance state overrides them after a
        // recreation.
        filterPeriod = TimesheetUtils.getIntPref("ReportsPeriod");
        periodStart = TimesheetUtils.getLongPref("ReportsPeriodStart");
        periodEnd = TimesheetUtils.getLongPref("ReportsPeriodEnd");

        if( null != savedInstanceState ) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(lm);

        reportAdapter = new NetpayAdapter(this);
        rv.setAdapter(reportAdapter);

        // reportParams is rebuilt on every create. showEmployeesValue starts at 10, so
        // per-employee rows stay off until tuning changes it.
        reportParams = new ReportParams();
        reportParams.put("title", getString(R.string.report_netpay));
        reportParams.put("showEmployeesValue", 10);
        setTitle(getString(R.string.report_netpay));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The flag is set before the spinner is set up, so the first selection callback reapplies
        // the stored period instead of treating it as a user choice.
        initialSelection = true;
        getMenuInflater().inflate(R.menu.report_menu_no_preview, menu);
        View view = menu.findItem(R.id.nortaria_filter).getActionView();
        if( view instanceof SpinnerPlus ) {

            SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> options = PeriodUtils.getPeriodOptions();
            spinner.setAdapter(new SpinAdapterPlus(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, options));
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // First iteration just fires due to adapter initialization
                    if( initialSelection ) {
                        reportParams.put("filter", filterPeriod);
                    }else{
                        reportParams.put("filter", position);
                        filterPeriod = position;
                    }
                    TimesheetUtils.putIntPref("ReportsPeriod", filterPeriod);
                    reportParams.put("startDate", periodStart);
                    reportParams.put("endDate", periodEnd);
                    // The custom dialog opens only when the user picks option 9. The dialog is
                    // given the spinner so that onPeriodSelected can reset it; every other choice
                    // reloads at once.
                    if (9 == filterPeriod && !initialSelection) {
                        PeriodUtils.CustomPeriodDialog dlg = new PeriodUtils.CustomPeriodDialog();
                        dlg.setListener(ReportNetpayActivity.this);
                        dlg.setHostIsActivity(false);
                        dlg.setSavedState(reportParams.toBundle());
                        dlg.setStartDate(periodStart);
                        dlg.setEndDate(periodEnd);
                        dlg.setSpinner(spinner);
                        dlg.show(getSupportFragmentManager(), "CustomPeriod");
                    } else {
                        getSupportLoaderManager().restartLoader(0, reportParams.toBundle(), ReportNetpayActivity.this);
                    }

                    // Initial selection is handled only once
                    if (initialSelection) {
                        initialSelection = false;
                    }

                    // Show selected period range to be formatted in the adapter
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    if (null != adapter) {
                        adapter.setRange(periodStart, periodEnd);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            if( initialSelection ) {
                spinner.setSelection(filterPeriod);
            }
            return super.onCreateOptionsMenu(menu);
        }
        // Returns true without calling super when the filter item's view is not a SpinnerPlus.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if( id == R.id.action_tune ) {
            Intent intent = new Intent(this, TuningActivity.class);
            // showEmployees is set to 1 before the parameters are sent to the tuning screen; its
            // result returns through onActivityResult with code 3.
            reportParams.put("showEmployees", 1);
            intent.putExtra("tuning", reportParams.toBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ReportNetpayActivity.onOptionsItemSelected", e);
            }
        }
        // Also reached after starting the tuning screen, so that case returns whatever super
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so it overwrites the period fields read there. It also merges
        // the saved tuning parameters into the fresh reportParams.
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        reportParams.loadFrom(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate and onRestoreInstanceState; renaming one side
        // alone would lose the period after a recreation.
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", reportParams.toBundle());
        super.onSaveInstanceState(outState);
    }

    /*------------------------------------------------------------------------------------------------------------------
     | Loader
     -----------------------------------------------------------------------------------------------------------------*/
    static public class NetpayLoader extends ListLoader<List<ReportRow>> {

        /**
         * The parameter bundle passed to restartLoader. buildRecords may return null, and
         * onLoadFinished handles that.
         */
        Bundle args;

        public NetpayLoader(Context ctx, Bundle args) {
            super(ctx);
            this.args = args;
        }

        @Override
        protected List<ReportRow> loadData() {
            NetpayTable reportNetpayTable = new NetpayTable();
            return reportNetpayTable.buildRecords(args);
        }
    }
}
