/*
 * Edits the start and end of one pay period, each a millisecond time, all held in the args Bundle,
 * which survives rotation through onSaveInstanceState. onCreate fills args from the saved bundle
 * or the launching intent, shows the four date and time fields, and starts BoundariesTask, which
 * looks up the neighbouring periods in PayPeriodTable and stores their edges as "nextBoundary" and
 * "prevBoundary". Each field opens a picker; editingStart tells the shared onDateSet and onTimeSet
 * callbacks which end to change, and each new value must pass isValidRange before it is kept.
 * Saving returns startDate and endDate to the caller with RESULT_OK.
 */
package com.nortaria.timesheet.pay_periods;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.PayPeriodTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PayPeriodActivity extends AppCompatActivity
        implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Set by each field's click listener just before its picker is shown, then read by onDateSet
     * and onTimeSet to decide whether the start or the end is being changed.
     */
    private Boolean editingStart;
    /**
     * Holds employerId, _id, startDate, endDate and, once BoundariesTask finishes, the two
     * boundaries; every read uses getLong, which yields 0 for a missing key.
     */
    private Bundle args;

    /**
     * Formats a millisecond time into a date, adding the day of week
     * @param mDateTime - date/time value as milliseconds
     * @return - date text formatted using system locale including day of week
     */
    private String formatDate(long mDateTime) {
        // The long date comes from Android's DateFormat for this context, while the appended
        // weekday abbreviation ("EEE") uses the locale from LocaleHelper.
        String mDateText;
        LocaleHelper locale = new LocaleHelper();
        Locale appLocale = locale.getLocale();
        SimpleDateFormat dateFormatter;
        dateFormatter = new SimpleDateFormat("EEE", appLocale);
        mDateText = DateFormat.getLongDateFormat(this).format(mDateTime);
        mDateText = mDateText + " " + dateFormatter.format(mDateTime);
        return mDateText;
    }

    /**
     * Test the start time and end time for the current pay period - forces correct user entry
     * @param startMillis - start time as milliseconds
     * @param endMillis - end time as milliseconds
     * @return - true only if times are valid, otherwise false
     */
    private boolean isValidRange(long startMillis, long endMillis) {
        // Checks run in order and the first failure shows its dialog and returns false: start
        // after end, then end at or past the next period's start, then start at or before the
        // previous period's end. Equal start and end pass; with prevBoundary 1000, a start of 1000
        // is rejected but 1001 passes.
        boolean retVal = false;
        // A boundary of 0 means no neighbour was found or BoundariesTask has not finished yet, and
        // then that check is skipped.
        long nextBoundary = args.getLong("nextBoundary");
        long prevBoundary = args.getLong("prevBoundary");

        if (PeriodUtils.toDate(startMillis).after(PeriodUtils.toDate(endMillis))) {
            TimesheetUtils.showMessageDialog(this, "",
                    getString(R.string.err_msg_date_range));
        } else if (nextBoundary != 0 && (PeriodUtils.toDate(endMillis).after(PeriodUtils.toDate(nextBoundary))
                || PeriodUtils.toDate(endMillis).equals(PeriodUtils.toDate(nextBoundary)))) {
            TimesheetUtils.showMessageDialog(this, "",
                    getString(R.string.err_msg_next));
        } else if (prevBoundary != 0 && (PeriodUtils.toDate(startMillis).before(PeriodUtils.toDate(prevBoundary))
                || PeriodUtils.toDate(startMillis).equals(PeriodUtils.toDate(prevBoundary)))) {
            TimesheetUtils.showMessageDialog(this, "",
                    getString(R.string.err_msg_prev));
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Runs the neighbour lookup through AsyncTask; doInBackground and onPostExecute only delegate
     * to computeBoundaries and showBoundaries.
     */
    private class BoundariesTask extends AsyncTask<Void, Void, PayPeriod[]> {
        /**
         * Looks up the next and previous pay periods around the one being edited
         *
         * @param params - non specific parameters
         * @return - array containing the next and previous pay periods, either may be null
         */
        @Override
        protected PayPeriod[] doInBackground(Void... params) {
            return computeBoundaries(params);
        }

        protected PayPeriod[] computeBoundaries(Void... params) {
            PayPeriod [] periods;

            periods = new PayPeriod[2];
            // Builds the probe period from the current args; a new period carries _id 0, and
            // employerId is 0 when no employer bundle was passed.
            PayPeriod newPeriod = new PayPeriod(args.getLong("employerId"),
                    args.getLong("startDate"), args.getLong("endDate"),
                    args.getLong("_id"));
            PayPeriodTable employersTable = new PayPeriodTable();
            // Index 0 holds the next period and index 1 the previous one; showBoundaries reads the
            // same order.
            periods[0] = employersTable.getNextPeriod(newPeriod);
            periods[1] = employersTable.getPrevPeriod(newPeriod);
            return periods;
        }

        /**
         * Update UI
         *
         * @param payPeriods - array of next and prev pay periods, either or both may be null
         */
        @Override
        protected void onPostExecute(PayPeriod[] payPeriods) {
            // AsyncTask calls this on the main thread, so the view and args updates in
            // showBoundaries happen there.
            showBoundaries(payPeriods);
        }

        protected void showBoundaries(PayPeriod[] payPeriods) {
            // A null array leaves both labels and boundary fields as they were.
            if (null != payPeriods) {
                TextView prevLabel = (TextView) findViewById(R.id.prev_period);
                TextView prevBoundView = (TextView) findViewById(R.id.prev_period_bound);
                prevLabel.setText(getString(R.string.prev_period_str));

                TextView nextLabel = (TextView) findViewById(R.id.next_period);
                TextView nextBoundView = (TextView) findViewById(R.id.next_period_bound);
                nextLabel.setText(getString(R.string.next_period_str));
                if (null != payPeriods[0]) {
                    // The next boundary is the next period's start, shown as short date and time
                    // separated by three spaces.
                    nextBoundView.setText(DateFormat.getDateFormat(PayPeriodActivity.this).format(payPeriods[0].getStartDate())
                            + "   " + DateFormat.getTimeFormat(PayPeriodActivity.this).format(payPeriods[0].getStartDate()));
                    // Storing it in args makes isValidRange enforce it and saves it with the
                    // instance state.
                    args.putLong("nextBoundary", payPeriods[0].getStartDate());
                } else {
                    nextBoundView.setText(getString(R.string.none));
                }
                if (null != payPeriods[1]) {
                    prevBoundView.setText(DateFormat.getDateFormat(PayPeriodActivity.this).format(payPeriods[1].getEndDate())
                            + "   " + DateFormat.getTimeFormat(PayPeriodActivity.this).format(payPeriods[1].getEndDate()));
                    // The previous boundary is the previous period's end.
                    args.putLong("prevBoundary", payPeriods[1].getEndDate());
                } else {
                    prevBoundView.setText(getString(R.string.none));
                }
                super.onPostExecute(payPeriods);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_period);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // Starts empty; employerId is added from the employer bundle, and the whole bundle may be
        // replaced by saved state below.
        args = new Bundle();
        Intent intent = getIntent();
        // The employer bundle supplies both the employer id and the screen title; without it no
        // title is set and employerId reads as 0.
        Bundle employerBundle = intent.getBundleExtra("employerBundle");
        if (null != employerBundle) {
            args.putLong("employerId", employerBundle.getLong("id"));
            TimesheetUtils.setTitleAndSubtitle(this, employerBundle.getString("name"),
                    getString(R.string.pay_period));
        }

        final EditText sTimeEditText = (EditText) findViewById(R.id.start_time_edit);
        sTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the picker opens so onTimeSet changes the start rather than
                // the end.
                editingStart = true;

                TimePickerFragment timePickerFragment =
                        new TimePickerFragment();
                timePickerFragment.setOnTimeSetListener(PayPeriodActivity.this);
                timePickerFragment.setContext(PayPeriodActivity.this);

                Bundle arg = new Bundle();
                if (null != args) {
                    // The picker receives the current start time as "mDate", or 0 if none is set.
                    arg.putLong("mDate", args.getLong("startDate", 0));
                }
                timePickerFragment.setArguments(arg);

                timePickerFragment.show(getSupportFragmentManager(), "start time picker");
            }
        });

        final EditText eTimeEditText = (EditText) findViewById(R.id.end_time_edit);
        eTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the end as the value the next onTimeSet call changes.
                editingStart = false;

                TimePickerFragment timePickerFragment =
                        new TimePickerFragment();
                timePickerFragment.setOnTimeSetListener(PayPeriodActivity.this);
                timePickerFragment.setContext(PayPeriodActivity.this);

                Bundle arg = new Bundle();
                if (null != args) {
                    arg.putLong("mDate", args.getLong("endDate", 0));
                }
                timePickerFragment.setArguments(arg);

                timePickerFragment.show(getSupportFragmentManager(), "end time picker");
            }
        });

        final EditText sDateEditText = (EditText) findViewById(R.id.start_date_edit);
        sDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the start as the value the next onDateSet call changes.
                editingStart = true;

                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setOnDateSetListener(PayPeriodActivity.this);
                datePickerFragment.setContext(PayPeriodActivity.this);

                Bundle arg = new Bundle();
                if (null != args) {
                    arg.putLong("mDate", args.getLong("startDate", 0));
                }
                datePickerFragment.setArguments(arg);

                datePickerFragment.show(getSupportFragmentManager(), "start date picker");
            }
        });

        final EditText eDateEditText = (EditText) findViewById(R.id.end_date_edit);
        eDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the end as the value the next onDateSet call changes.
                editingStart = false;

                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setOnDateSetListener(PayPeriodActivity.this);
                datePickerFragment.setContext(PayPeriodActivity.this);

                Bundle arg = new Bundle();
                if (null != args) {
                    arg.putLong("mDate", args.getLong("endDate", 0));
                }
                datePickerFragment.setArguments(arg);

                datePickerFragment.show(getSupportFragmentManager(), "end date picker");
            }
        });

        // restore state
        if (null != savedInstanceState) {
            // The saved bundle replaces args entirely, keeping edited times and known boundaries
            // across a rotation.
            if (savedInstanceState.containsKey("activityData")) {
                args = savedInstanceState.getBundle("activityData");
            }
        } else {
            intent = getIntent();
            // An _id of 0 means a new period; only an existing one copies its start and end from
            // the intent, so a new period starts with both at 0 ms.
            args.putLong("_id", intent.getLongExtra("_id", 0));
            if (0 != intent.getLongExtra("_id", 0)) {
                args.putLong("startDate", intent.getLongExtra("startDate", 0));
                args.putLong("endDate", intent.getLongExtra("endDate", 0));
            }
        }

        sTimeEditText.setText(DateFormat.getTimeFormat(this).format(args.getLong("startDate")));
        eTimeEditText.setText(DateFormat.getTimeFormat(this).format(args.getLong("endDate")));
        sDateEditText.setText(formatDate(args.getLong("startDate")));
        eDateEditText.setText(formatDate(args.getLong("endDate")));

        // Runs on every onCreate, including after rotation, so the boundaries are looked up again.
        new BoundariesTask().execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The calendar starts from the stored value so its time of day is kept and only the year,
        // month and day change.
        Calendar calendar = GregorianCalendar.getInstance();

        // The candidate is checked against the stored other end; if rejected, args and the field
        // keep their old value.
        if (editingStart) {
            // update the underlying start date time
            calendar.setTimeInMillis(args.getLong("startDate"));
            calendar.set(Calendar.YEAR, year);
            // DatePicker months are zero-based, matching Calendar.MONTH, so the value is used
            // unchanged.
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (isValidRange(calendar.getTimeInMillis(), args.getLong("endDate"))) {
                args.putLong("startDate", calendar.getTimeInMillis());
                // display the date
                EditText editText = (EditText) findViewById(R.id.start_date_edit);
                editText.setText(formatDate(args.getLong("startDate")));
            }
        } else { // editingEnd
            // update the underlying end date time
            calendar.setTimeInMillis(args.getLong("endDate"));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // For the end, the stored start is the fixed side of the range check.
            if (isValidRange(args.getLong("startDate"), calendar.getTimeInMillis())) {
                args.putLong("endDate", calendar.getTimeInMillis());
                // display the date
                EditText editText = (EditText) findViewById(R.id.end_date_edit);
                editText.setText(formatDate(args.getLong("endDate")));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            case R.id.action_save:
                // Only startDate and endDate are returned, taken from args as stored, 0 if never
                // set.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("startDate", args.getLong("startDate"));
                resultIntent.putExtra("endDate", args.getLong("endDate"));
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole args bundle is saved under "activityData", the key onCreate restores from.
        outState.putBundle("activityData", args);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Keeps the stored date and replaces only hour and minute, zeroing seconds and
        // milliseconds; with start 09:00 and end moved to 08:00 on the same day, the range check
        // fails and the end stays unchanged.
        Calendar calendar = GregorianCalendar.getInstance();

        if (editingStart) {
            // update underlying start time
            calendar.setTimeInMillis(args.getLong("startDate"));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (isValidRange(calendar.getTimeInMillis(), args.getLong("endDate"))) {
                args.putLong("startDate", calendar.getTimeInMillis());
                // display start time
                EditText editText = (EditText) findViewById(R.id.start_time_edit);
                editText.setText(DateFormat.getTimeFormat(this).format(args.getLong("startDate")));
            }
        } else {
            // update underlying end time
            calendar.setTimeInMillis(args.getLong("endDate"));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Changing the end is checked against the stored start and the next boundary, as in
            // onDateSet.
            if (isValidRange(args.getLong("startDate"), calendar.getTimeInMillis())) {
                args.putLong("endDate", calendar.getTimeInMillis());
                // display end time
                EditText editText = (EditText) findViewById(R.id.end_time_edit);
                editText.setText(DateFormat.getTimeFormat(this).format(args.getLong("endDate")));
            }
        }
    }
}
