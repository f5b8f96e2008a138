/*
 * Edits one payout, either a new one or an existing one, and returns it to the caller as a result
 * intent. All form values except the two names and the comment live in the formData bundle, which
 * is saved and restored across recreation under "activityData". On first start the values come
 * from intent extras; a new payout gets a default document date inside the period the caller
 * gives. Employer and employee are chosen in PickActivity (request codes 1 and 2), and the result
 * comes back through onActivityResult. The date and time pickers each change their own part of the
 * single "docDate" timestamp.
 */
package com.nortaria.timesheet.payout;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.PeriodUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PayoutActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityResultListener {
    Bundle formData;

    private String formatDocDate(long millis) {
        // Gives the long date format followed by the short weekday name in the LocaleHelper
        // locale.
        Locale locale = new LocaleHelper().getLocale();
        SimpleDateFormat sdf_day_week = new SimpleDateFormat("EEE", locale);

        return (DateFormat.getLongDateFormat(this).format(millis) + " "
                + sdf_day_week.format(millis));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.payout),
                getString(R.string.new_item_fm));

        formData = new Bundle();

        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // When the employer field gains focus, the employer picker opens instead of letting the
        // user type. The employee field below works the same way.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if ((view == employerEdit) && (focus)) {
                    selectEmployer(null);
                }
            }
        });

        final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if ((view == employeeEdit) && (focus)) {
                    selectEmployee(null);
                }
            }
        });

        EditText amountEdit = (EditText) findViewById(R.id.amount_edit);
        // Restore UI from saved instance
        if (savedInstanceState != null) {
            // After recreation only formData is restored here. The amount field is bound again to
            // the stored amount, with formData and the key "amount" as its target.
            if (savedInstanceState.containsKey("activityData")) {
                formData = savedInstanceState.getBundle("activityData");
                TimesheetUtils.bindDurationEditText(amountEdit, formData.getLong("amount"),
                        formData, "amount", this);
            }
        } else {
            final Intent intent = getIntent();
            // An id of 0, or no id extra at all, marks a new payout. The id is stored either way
            // so that save returns it.
            formData.putLong("id", intent.getLongExtra("id", 0));
            if (intent.getLongExtra("id", 0) != 0) {
                // existing item
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.payout),
                        getString(R.string.editing_item));
                formData.putLong("docDate", intent.getLongExtra("docDate",
                        0));
                formData.putLong("amount", intent.getLongExtra("amount",
                        0));

                Handler handler = new Handler();
                // The comment is filled from the intent 150 ms later on the main thread, not at
                // once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText comment = (EditText) findViewById(R.id.comment_edit);
                        comment.setText(intent.getStringExtra("comment"));
                    }
                }, 150);
            } else {
                // new item is creating
                long current_date = PeriodUtils.startOfDay(GregorianCalendar.getInstance().
                        getTimeInMillis());
                // The comparisons check whether today lies in the period, both ends included.
                // Example: for a period from the 1st to the 15th, opening on the 10th gives
                // diffTimeStart > 0 and diffTimeEnd < 0, so today is used. Opening on the 20th
                // gives diffTimeEnd > 0, so the period's start date is used.
                long diffTimeStart = PeriodUtils.toDate(current_date).
                        compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
                long diffTimeEnd = PeriodUtils.toDate(current_date).
                        compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));

                if (((diffTimeStart > 0) || (diffTimeStart == 0)) &&
                        ((diffTimeEnd < 0) || (diffTimeEnd == 0)))
                    // sure, current date within the period
                    formData.putLong("docDate", current_date);
                else
                    // out of the range: use the start date of the period
                    formData.putLong("docDate", intent.getLongExtra("startDate", 0));
            }
            // Employer and employee ids and names come from the intent for both new and existing
            // payouts.
            formData.putLong("employerId", intent.getLongExtra("employerId",
                    0));
            employerEdit.setText(intent.getStringExtra("employerName"));
            formData.putLong("employeeId", intent.getLongExtra("employeeId",
                    0));
            employeeEdit.setText(intent.getStringExtra("employeeName"));
            // A missing amount extra gives 0. The bound field writes later changes to formData
            // under "amount".
            TimesheetUtils.bindDurationEditText(amountEdit, intent.getLongExtra("amount", 0),
                    formData, "amount", this);
        }

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        docDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment df = new DatePickerFragment();
                df.setOnDateSetListener(PayoutActivity.this);
                df.setResultListener(PayoutActivity.this);
                Bundle arg = new Bundle();
                // The picker opens on the current document date under the key "mDate". The time
                // picker below does the same.
                if (formData != null)
                    arg.putLong("mDate", formData.getLong("docDate",
                            0));
                df.setArguments(arg);
                df.show(getSupportFragmentManager(), "doc date picker");
            }
        });

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment tf = new TimePickerFragment();
                tf.setOnTimeSetListener(PayoutActivity.this);
                tf.setResultListener(PayoutActivity.this);
                Bundle arg = new Bundle();
                if (formData != null)
                    arg.putLong("mDate", formData.getLong("docDate",
                            0));
                tf.setArguments(arg);
                tf.show(getSupportFragmentManager(), "doc time picker");
            }
        });
        
        // Both fields are filled from the same timestamp, whichever branch above set it.
        docTimeEdit.setText(DateFormat.getTimeFormat(this).
                format(formData.getLong("docDate")));
        docDateEdit.setText(formatDocDate(formData.getLong("docDate")));

        ((ScrollView) findViewById(R.id.sv)).setBackgroundColor(
                TimesheetUtils.getBackgroundColor(this));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employee_arrow));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day_of_month) {
        // The stored timestamp is the base, so the hour and minute the user chose survive a date
        // change. Seconds and milliseconds are zeroed. DatePicker months are 0-based, the same as
        // Calendar.MONTH.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(formData.getLong("docDate"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", calendar.getTimeInMillis());

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        docDateEdit.setText(formatDocDate(formData.getLong("docDate")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        // Handle item selection
        int id = item.getItemId();
        // Leaving through the home button sets no result, so the caller gets RESULT_CANCELED and
        // no change.
        if (id == android.R.id.home) {
            finish();
            rc = true;
        } else if (id == R.id.action_save) {
            // The check looks at the visible names, not the stored ids. The employer is checked
            // first. On failure a toast is shown and the form stays open.
            if (((EditText) findViewById(R.id.employer_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " +
                                getResources().getString(R.string.employer),
                        Toast.LENGTH_SHORT).show();
                rc = true;
            } else if (((EditText) findViewById(R.id.employee_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " +
                                getResources().getString(R.string.employee),
                        Toast.LENGTH_SHORT).show();
                rc = true;
            } else {
                EditText commEdit = (EditText) findViewById(R.id.comment_edit);

                // The result carries the ids, the timestamp and the amount from formData, and the
                // comment from its field. The names are not returned.
                Intent intent = new Intent();
                intent.putExtra("id", formData.getLong("id"));
                intent.putExtra("employerId", formData.getLong("employerId"));
                intent.putExtra("employeeId", formData.getLong("employeeId"));
                intent.putExtra("docDate", formData.getLong("docDate"));
                intent.putExtra("comment", commEdit.getText().toString());
                intent.putExtra("amount", formData.getLong("amount"));
                setResult(RESULT_OK, intent);
                finish();
                rc = true;
            }
        } else
            rc = super.onOptionsItemSelected(item);

        return rc;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save UI state changes
        outState.putBundle("activityData", formData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        // The time is set on the stored date, so the day stays the same. Seconds and milliseconds
        // are zeroed to match onDateSet.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(formData.getLong("docDate"));
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", calendar.getTimeInMillis());

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setText(DateFormat.getTimeFormat(this).
                format(formData.getLong("docDate")));
    }

    public void selectEmployee(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                // The employee picker gets the current employer's id and visible name along with
                // fragment type 3. Request code 2 matches the employee branch of onActivityResult.
                pickIntent.putExtra("fragment_type", 3);
                pickIntent.putExtra("employerId", formData.getLong("employerId"));
                EditText employerName = (EditText) findViewById(R.id.employer_edit);
                pickIntent.putExtra("employerName", employerName.getText().
                        toString());

                startActivityForResult(pickIntent, 2);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayoutActivity.selectEmployee", e);
        }
    }

    public void selectEmployer(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                // Fragment type 2 with request code 1 opens the employer picker, whose result goes
                // to the employer branch of onActivityResult.
                pickIntent.putExtra("fragment_type", 2);
                startActivityForResult(pickIntent, 1);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayoutActivity.selectEmployer", e);
        }
    }

    /**
     * No field change needs any action here.
     */
    @Override
    public void onFieldChanged(int code) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);

        // A cancelled pick changes nothing in the form.
        if (resultCode == RESULT_OK) {
            EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
            if (requestCode == 1) // pick employer
            {
                if (formData != null)
                    formData.putLong("employerId", dataIntent.getLongExtra("id", 0));
                EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
                employerEdit.setText(dataIntent.getStringExtra("name"));
                // A new employer clears the employee's name and id, because the employee picker is
                // given the employer.
                employeeEdit.setText("");
                formData.putLong("employeeId", 0);
            } else if (requestCode == 2) { // pick employee
                if (formData != null)
                    formData.putLong("employeeId", dataIntent.getLongExtra("id", 0));
                employeeEdit.setText(dataIntent.getStringExtra("name"));
            }
        }
    }

}
