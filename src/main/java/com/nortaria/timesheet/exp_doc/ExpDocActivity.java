/*
 * Edits the header of an expense document (date and time, employer, employee, comment) and shows
 * the document's expense lines in a nested ExpListFragment. All editable values live in the
 * docData Bundle: onCreate fills it from the launching Intent or from saved state, the pickers and
 * onActivityResult update it, and Save copies it into the result Intent. Reimbursable and total
 * amounts are read from ExpTable into the toolbar subtitle on start and again on each
 * "updateTotals" broadcast. Employer and employee are chosen in PickActivity, and choosing an
 * employer clears the employee.
 */
package com.nortaria.timesheet.exp_doc;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.exp_doc.exp.ExpListFragment;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ExpDocActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Listens for the "updateTotals" action while the activity exists; it is registered at the end
     * of onCreate and unregistered and set to null in onDestroy.
     */
    private BroadcastReceiver totalsReceiver;

    /**
     * Working state that survives rotation through onSaveInstanceState, with keys "id", "docDate"
     * (epoch milliseconds), "employerId", "employeeId", "totalAmount" and "reimAmount"; an id of 0
     * means a new document.
     */
    Bundle docData;


    /**
     * Joins the system's long date format with the short weekday name ("EEE") in the locale from
     * LocaleHelper, so the date field shows the full date followed by the abbreviated day.
     */
    private String formatDocDate(long milliseconds) {
        Locale loc = new LocaleHelper().getLocale();
        SimpleDateFormat sdFormat = new SimpleDateFormat("EEE", loc);
        return android.text.format.DateFormat.getLongDateFormat(this).format(milliseconds) + " " + sdFormat.format(milliseconds);
    }

    /**
     * Puts the given fragment into fragment_container in place of any fragment already there; an
     * exception is logged under the "insertFragment" tag instead of being thrown.
     */
    private void showFragment(Fragment f) {
        try {
            FragmentTransaction fTransaction;
            fTransaction = getSupportFragmentManager().beginTransaction();
            fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fTransaction.replace(R.id.fragment_container, f);
            fTransaction.commit();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpDocActivity.insertFragment", e);
        }
    }

    /**
     * Reads the totals for the current document from ExpTable, stores them in docData and shows
     * them as the subtitle, reimbursable amount first and total second.
     */
    private void refreshTotals() {
        long docId = docData.getLong("id");
        // For an unsaved document (id 0), a blank record is added and deleted at once, and the
        // totals are then read under the id that add returned.
        if (docId == 0) {
            docId = new ExpDocTable().add(new ExpDocRecord(0, 0, 0, "", 0));
            new ExpDocTable().delete(new ExpDocRecord(0, 0, 0, "", docId));
        }

        Bundle expDocInfo = new ExpTable().getTotals(docId);

        docData.putLong("totalAmount", expDocInfo.getLong("totalAmount"));
        docData.putLong("reimAmount", expDocInfo.getLong("reimAmount"));

        String subtitleText = new Money(docData.getLong("reimAmount")).format() + " / " +
                new Money(docData.getLong("totalAmount")).format();

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses), subtitleText);
    }

    /**
     * Handles the two PickActivity requests; cancelled or failed picks leave the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            return;
        }

        EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);

        // Request 1 comes from selectEmployer: the new employer replaces the old one, and the
        // employee text and id are reset because the previous employee was picked for the previous
        // employer.
        if (requestCode == 1) {
            if (docData != null) {
                docData.putLong("employerId", intent.getLongExtra("id", 0));
            }

            EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
            employerEdit.setText(intent.getStringExtra("name"));
            employeeEdit.setText("");
            docData.putLong("employeeId", 0);
        } else if (requestCode == 2) {
            if (docData != null) {
                docData.putLong("employeeId", intent.getLongExtra("id", 0));
            }

            employeeEdit.setText(intent.getStringExtra("name"));
        }
    }

    /**
     * Builds the form, seeds docData, wires the pickers, attaches the expense list and registers
     * the totals receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exp_doc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses), getString(R.string.new_item));

        docData = new Bundle();

        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // Gaining focus opens the employer picker, so the field is filled by picking rather than
        // by typing.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == employerEdit && b) {
                    selectEmployer(null);
                }
            }
        });


        final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == employeeEdit && b) {
                    selectEmployee(null);
                }
            }
        });


        // A fresh start reads everything from the Intent; a recreated activity restores docData
        // from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            docData.putLong("id", intent.getLongExtra("id", 0));

            // A nonzero id means an existing document: the title switches to editing, the stored
            // date is used and the totals are loaded at once.
            if (intent.getLongExtra("id", 0) != 0) {
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses), getString(R.string.editing_item));
                docData.putLong("docDate", intent.getLongExtra("docDate", 0));

                Handler handler = new Handler();
                final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                };
                // The comment is not set here; the Runnable writes it into comment_edit 150 ms
                // later on the thread that created this Handler.
                handler.postDelayed(mRunnable, 150);

                refreshTotals();
            } else {
                //default datetime assignment

                long todayMidnight;

                // For a new document the date defaults to the start of today.
                todayMidnight = PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis());


                long hasStartCompare = PeriodUtils.toDate(todayMidnight)
                        .compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
                long hasEndCompare = PeriodUtils.toDate(todayMidnight)
                        .compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));

                // Today is kept only if it lies inside the Intent's period, on or after startDate
                // (compare result ≥ 0) and on or before endDate (≤ 0); for example, with a period
                // of days 1 to 31 and today on day 10 both tests pass, but if today were past
                // endDate the date would fall back to startDate.
                if ((hasStartCompare > 0 || hasStartCompare == 0) && (hasEndCompare < 0 || hasEndCompare == 0)) {
                    docData.putLong("docDate", todayMidnight);
                } else {
                    docData.putLong("docDate", intent.getLongExtra("startDate", 0));
                }
            }

            docData.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));

            docData.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employeeEdit.setText(intent.getStringExtra("employeeName"));

        } else {
            // If the saved bundle lacks "activityData", the empty Bundle created above stays in
            // use, and every value then reads as 0.
            if (savedInstanceState.containsKey("activityData")) {
                docData = savedInstanceState.getBundle("activityData");
            }

        }

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        // Opens a date picker seeded with the current docDate through the "mDate" argument; the
        // picked date comes back in onDateSet.
        docDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment mDateFragment = new DatePickerFragment();
                mDateFragment.setOnDateSetListener(ExpDocActivity.this);
                mDateFragment.setContext(ExpDocActivity.this);

                Bundle data = new Bundle();
                if (docData != null) {
                    data.putLong("mDate", docData.getLong("docDate", 0));
                }
                mDateFragment.setArguments(data);

                mDateFragment.show(getSupportFragmentManager(), "doc date picker");
            }
        });

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        // Same as the date picker, but the picked hour and minute come back in onTimeSet.
        docTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment mDateFragment = new TimePickerFragment();
                mDateFragment.setOnTimeSetListener(ExpDocActivity.this);
                mDateFragment.setContext(ExpDocActivity.this);

                Bundle data = new Bundle();
                if (docData != null) {
                    data.putLong("mDate", docData.getLong("docDate", 0));
                }
                mDateFragment.setArguments(data);
                mDateFragment.show(getSupportFragmentManager(), "doc time picker");
            }
        });


        // Both fields are filled after docData is final for this start, so a restored state shows
        // the restored date rather than the Intent's.
        docTimeEdit.setText(
                android.text.format.DateFormat.getTimeFormat(this)
                        .format(docData.getLong("docDate"))
        );

        docDateEdit.setText(formatDocDate(docData.getLong("docDate")));

        NestedScrollView nsv = (NestedScrollView) findViewById(R.id.nsv);
        nsv.setBackgroundColor(TimesheetUtils.getBackgroundColor(this));

        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employee_arrow));

        // The expense list receives the document id, its date and the employer chosen at creation
        // time; later changes to the employer are not passed on to it.
        ExpListFragment expFragment = new ExpListFragment();
        Bundle expFragmentInput = new Bundle();

        expFragmentInput.putLong("id", docData.getLong("id"));
        expFragmentInput.putLong("expDocDate", docData.getLong("docDate"));
        expFragmentInput.putLong("employerId", docData.getLong("employerId"));
        expFragmentInput.putString("employerName", employerEdit.getText().toString());
        expFragment.setArguments(expFragmentInput);
        showFragment(expFragment);

        String iFilter = "updateTotals";
        IntentFilter intentFilter = new IntentFilter(iFilter);
        // refreshTotals runs on each "updateTotals" broadcast, so the subtitle follows changes to
        // the expense lines.
        totalsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshTotals();
            }
        };
        this.registerReceiver(totalsReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces only year, month and day, keeping the hour and minute already in docDate, and
     * clears seconds and milliseconds; the month arrives zero-based, as Calendar.MONTH expects.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(docData.getLong("docDate"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        c.set(GregorianCalendar.SECOND, 0);
        c.set(GregorianCalendar.MILLISECOND, 0);

        docData.putLong("docDate", c.getTimeInMillis());

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        docDateEdit.setText(formatDocDate(docData.getLong("docDate")));
    }

    @Override
    public void onDestroy() {
        // The null check and reset stop the receiver from being unregistered twice, which would
        // throw.
        if (totalsReceiver != null) {
            this.unregisterReceiver(totalsReceiver);
            totalsReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Home closes without a result, so the caller sees RESULT_CANCELED; Save validates the form
     * and returns it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else {
            if (id == R.id.action_save) {
                EditText employerNameEdit;
                employerNameEdit = (EditText) findViewById(R.id.employer_edit);
                // Save is refused with a toast while the employer or the employee is empty;
                // returning true consumes the click and keeps the screen open.
                if (employerNameEdit.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.fill_field) + " "
                            + getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
                    return true;
                }

                EditText employeeNameEdit;
                employeeNameEdit = (EditText) findViewById(R.id.employee_edit);
                if (employeeNameEdit.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.fill_field) + " "
                            + getResources().getString(R.string.employee), Toast.LENGTH_SHORT).show();
                    return true;
                }

                EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

                // The result carries ids and the date from docData, but the comment is taken from
                // the text field, since the comment is never stored in docData.
                Intent result = new Intent();
                result.putExtra("id", docData.getLong("id"));
                result.putExtra("employerId", docData.getLong("employerId"));
                result.putExtra("employeeId", docData.getLong("employeeId"));
                result.putExtra("docDate", docData.getLong("docDate"));
                result.putExtra("comment", commentEdit.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Stores docData under "activityData", the key onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("activityData", docData);

        super.onSaveInstanceState(outState);
    }

    /**
     * Counterpart of onDateSet: keeps the calendar date and replaces only the hour and minute,
     * with seconds and milliseconds cleared, so a date-only change and a time-only change never
     * overwrite each other.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(docData.getLong("docDate"));
        c.set(GregorianCalendar.HOUR_OF_DAY, hour);
        c.set(GregorianCalendar.MINUTE, minute);
        c.set(GregorianCalendar.SECOND, 0);
        c.set(GregorianCalendar.MILLISECOND, 0);

        docData.putLong("docDate", c.getTimeInMillis());

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setText(
                android.text.format.DateFormat.getTimeFormat(this)
                        .format(docData.getLong("docDate"))
        );
    }

    /**
     * Opens PickActivity with fragment type 3, passing the current employer's id and name so the
     * list can depend on it; the result arrives as request 2. The View argument is not used, and
     * the focus listener passes null.
     */
    public void selectEmployee(View view) {
        Intent personListIntent = new Intent(this, PickActivity.class);
        try {
            // The picker starts only when resolveActivity finds a handler; otherwise the call does
            // nothing, and any exception is logged.
            if (personListIntent.resolveActivity(getPackageManager()) != null) {
                personListIntent.putExtra("fragment_type", 3);
                personListIntent.putExtra("employerId", docData.getLong("employerId"));
                EditText employerNameEdit;
                employerNameEdit = (EditText) findViewById(R.id.employer_edit);
                personListIntent.putExtra("employerName", employerNameEdit.getText().toString());
                startActivityForResult(personListIntent, 2);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpDocActivity.selectEmployee", e);
        }

    }

    /**
     * Opens PickActivity with fragment type 2 and no other extras; the chosen employer arrives as
     * request 1 in onActivityResult.
     */
    public void selectEmployer(View view) {
        Intent personListIntent = new Intent(this, PickActivity.class);
        try {
            if (personListIntent.resolveActivity(getPackageManager()) != null) {
                personListIntent.putExtra("fragment_type", 2);
                startActivityForResult(personListIntent, 1);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpDocActivity.selectEmployer", e);
        }
    }
}
