/*
 * Hosts the expense report screen. A toolbar spinner picks the period, a custom-period dialog sets
 * explicit dates, and a tuning screen edits the report options. Each change is written into the
 * shared reportParams bundle, and loader 0 is restarted with it. The loader passes that bundle to
 * ExpenseReportBuilder, and onLoadFinished wraps the result in a title row and a total row before
 * handing it to the adapter. The period choice and custom dates are kept both in preferences and
 * in saved instance state. spinnerInitializing separates a selection made while the spinner is
 * being set up from one made by the user.
 */
package com.nortaria.timesheet.reports.expenses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.nortaria.timesheet.nortaria.PeriodUtils.CustomPeriodDialog;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.ReportRow;
import com.nortaria.timesheet.reports.TuningActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportExpensesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<ReportRow>>, PeriodListener {


    /**
     * Holds the bundle it was created with. A restartLoader call with a new bundle makes
     * LoaderManager build a new loader through onCreateLoader, so each reload sees the current
     * options.
     */
    public static class ExpenseRecordLoader extends ListLoader<List<ReportRow>> {

        Bundle args;

        public ExpenseRecordLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ReportRow> loadData() {
            return new ExpenseReportBuilder().loadRecords(args);
        }
    }

    private ExpensesAdapter expensesAdapter;
    private ReportParams reportParams;
    /**
     * True while the spinner is being set up from code, so that the selection callback reapplies
     * filterPeriod instead of taking the position or opening the custom dialog.
     */
    private boolean spinnerInitializing;

    private long periodStart;
    private long periodEnd;
    /**
     * Both the spinner position and the "filter" value read by the builder; 8 means all dates and
     * 9 means a custom range.
     */
    private int filterPeriod;


    @Override
    public Loader<List<ReportRow>> onCreateLoader(int id, Bundle args) {
        return new ExpenseRecordLoader(this, args);
    }


    @Override
    public void onPeriodSelected(android.support.v4.app.DialogFragment currentFragment) {
        CustomPeriodDialog dialog = (CustomPeriodDialog) currentFragment;
        if (dialog != null){
            long startDate = dialog.getStartDate();
            long endDate = dialog.getEndDate();
            // A dialog result with either date at zero is ignored, leaving the previous range and
            // report in place.
            if (startDate != 0 && endDate != 0){
                if (reportParams != null) {
                    periodStart = startDate;
                    periodEnd = endDate;
                    TimesheetUtils.putLongPref("ReportsPeriodStart", periodStart);
                    TimesheetUtils.putLongPref("ReportsPeriodEnd", periodEnd);
                    reportParams.putLong("startDate", periodStart);
                    reportParams.putLong("endDate", periodEnd);
                    SpinnerPlus spinnerPlus = dialog.getSpinner();
                    if (spinnerPlus != null) {
                        SpinAdapterPlus spinAdapterPlus = (SpinAdapterPlus)spinnerPlus.getAdapter();
                        // The adapter is reset and filterPeriod is re-selected with the setup flag
                        // on, so that if the listener runs it keeps filterPeriod and updates the
                        // range shown, without opening the dialog again.
                        spinnerInitializing = true;
                        spinnerPlus.setAdapter(spinAdapterPlus);
                        spinnerPlus.setSelection(filterPeriod);

                    }
                    getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
                }

            }
        }
    }


    @Override
    public void onLoaderReset(Loader<List<ReportRow>> loader) {
        // Clears the adapter when the loader's data is discarded, so the list does not keep rows
        // from a released result.
        if (expensesAdapter != null)
            expensesAdapter.setRows(new ArrayList<ReportRow>());
    }

    @Override
    public void onLoadFinished(Loader<List<ReportRow>>
                                       loader, List<ReportRow> data) {
        long totalAmount = 0;
        ArrayList<ReportRow> out = new ArrayList<>();
        String title = "";
        // The employee name is added only after an employer name; employer A and employee B give "
        // • A • B".
        if (!reportParams.getString("employerName").isEmpty()){
            title = " • " + reportParams.getString("employerName");
            if (!reportParams.getString("employeeName").isEmpty())
                title += " • " + reportParams.getString("employeeName");
        }
        // The title row (type 4) comes first and the total row (type 5) second, followed by the
        // builder's rows.
        out.add(new ReportRow(title, 0, null, 0.0f, "", 4));

        ReportRow totalRow = new ReportRow(getString(R.string.total), 0, null, 0.0f, "", 5);
        out.add(totalRow);

        Money totalAmountMoney = new Money("0");
        if (data != null){
            for (ReportRow row : data){
                out.add(row);
                // Only employer headings (type 1) are totalled, because their amounts already
                // include their expense and employee rows; headings of 500 and 250 give a total of
                // 750.
                if (row.getType() == 1){
                    if (row.getAmount() != null)
                        totalAmountMoney.add(row.getAmount().getValue());
                    totalAmount += row.getHours();
                }
            }
        }
        // When data is null, because the range was unresolved or nothing was found, the title and
        // a zero total are still shown.
        totalRow.setAmount(totalAmountMoney);
        totalRow.setHours(totalAmount);

        if (expensesAdapter != null)
            expensesAdapter.setRows(out);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 3 is the one used when the tuning screen is started; the returned
            // "tuning" bundle is passed to reportParams before the reload.
            if (requestCode == 3) {
                Bundle extras = data.getBundleExtra("tuning");
                reportParams.setBundle(extras);
                getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_expenses);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preferences give the starting values, and saved instance state overrides them after a
        // recreation.
        filterPeriod = TimesheetUtils.getIntPref("ReportsPeriod");
        periodStart = TimesheetUtils.getLongPref("ReportsPeriodStart");
        periodEnd = TimesheetUtils.getLongPref("ReportsPeriodEnd");

        if (savedInstanceState != null){
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }

        RecyclerView rv = (RecyclerView)findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(lm);
        expensesAdapter = new ExpensesAdapter(this);
        rv.setAdapter(expensesAdapter);

        reportParams = new ReportParams();
        reportParams.putString("title", getString(R.string.expenses));
        // A value of 10 for both options means the builder neither filters by reim nor adds the
        // employee breakdown, since it acts only on 20.
        reportParams.putInt("showEmployeesValue", 10);
        reportParams.putInt("reimValue", 10);
        setTitle(getString(R.string.expenses));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set before the spinner is built, so that the initial setSelection below is handled as
        // setup rather than as a user choice.
        spinnerInitializing = true;
        getMenuInflater().inflate(R.menu.report_menu_no_preview, menu);

        Boolean result = true;
        View actionView = menu.findItem(R.id.nortaria_filter).getActionView();
        // Without a SpinnerPlus, no listener is attached and no load is started from the menu.
        if (!(actionView instanceof SpinnerPlus))
            return result;

        final SpinnerPlus spinnerPlus = (SpinnerPlus) actionView;
        final ArrayList<String> periodOptions = PeriodUtils.getPeriodOptions();

        SpinAdapterPlus sAdapter =
                new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
                        R.layout.nortaria_spinner_item, periodOptions);
        spinnerPlus.setAdapter(sAdapter);

        spinnerPlus.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the spinner is being set up, keep the stored period instead of the selected position
                if (spinnerInitializing)
                    reportParams.putInt("filter", filterPeriod);
                else {
                    reportParams.putInt("filter", position);
                    filterPeriod = position;
                }
                // Runs on every selection, including the setup one, so the stored period always
                // matches filterPeriod.
                TimesheetUtils.putIntPref("ReportsPeriod", filterPeriod);
                // The current dates are copied on every selection; the builder uses them through
                // PeriodUtils only for periods that need explicit dates.
                reportParams.putLong("startDate", periodStart);
                reportParams.putLong("endDate", periodEnd);
                // A custom choice opens the dialog instead of loading; the reload then happens in
                // onPeriodSelected once both dates are set.
                if (filterPeriod == 9 && !spinnerInitializing){ // custom period
                    CustomPeriodDialog dlg = new CustomPeriodDialog();
                    dlg.setListener(ReportExpensesActivity.this);
                    dlg.setHostIsActivity(false);
                    dlg.setSavedState(reportParams.getBundle());
                    dlg.setStartDate(periodStart);
                    dlg.setEndDate(periodEnd);
                    dlg.setSpinner(spinnerPlus);
                    dlg.show(getSupportFragmentManager(), "CustomPeriod");

                } else {
                    getSupportLoaderManager().restartLoader(0, reportParams.getBundle(), ReportExpensesActivity.this);
                }
                // Only the first callback after setup is treated as setup; later selections come
                // from the user.
                if (spinnerInitializing)
                    spinnerInitializing = false;

                // Passes the current range to the spinner adapter so it can show the dates next to
                // the period.
                SpinAdapterPlus ad = (SpinAdapterPlus)spinnerPlus.getAdapter();
                if (ad != null)
                    ad.setRange(periodStart, periodEnd);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        if (spinnerInitializing)
            spinnerPlus.setSelection(filterPeriod);


        result = super.onCreateOptionsMenu(menu);
        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            // Before opening the tuning screen, showEmployees and reim are set to 1 in the bundle
            // it receives; its result returns through onActivityResult with code 3.
            if (id == R.id.action_tune) {
                Intent intent = new Intent(this, TuningActivity.class);
                reportParams.putInt("showEmployees", 1);
                reportParams.putInt("reim", 1);
                intent.putExtra("tuning", reportParams.getBundle());
                try {
                    // The screen is started only when the intent resolves, and any exception while
                    // starting it is logged instead of propagated.
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivityForResult(intent, 3);
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ReportExpensesActivity.onOptionsItemSelected", e);
                }

            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // reportParams already exists here because onCreate runs before onRestoreInstanceState, so
        // the saved options can be passed to it.
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        reportParams.setBundle(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate and onRestoreInstanceState, so the period, dates
        // and options survive a recreation.
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", reportParams.getBundle());
        super.onSaveInstanceState(outState);
    }

}
