/*
 * Form for creating or editing a tax document: employer, employee, tax with its percent, document
 * date and time, amount and comment. All form state lives in the formData bundle, which is saved
 * in onSaveInstanceState and restored in onCreate. Employer, employee and tax are chosen through
 * PickActivity with request codes 1, 2 and 3, and the date and time dialogs rewrite docDate. After
 * a pick, a date or time change, or the update action, updateAmount recomputes the amount as a
 * percentage of a tax base from TaxTable. This happens only once all three ids are set. Save
 * checks the three text fields and returns the form values to the caller as result extras.
 */
package com.nortaria.timesheet.tax_doc;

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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.TaxTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TaxDocActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        ActivityResultListener {

    /**
     * Keys used: id, employerId, employeeId, taxId, percent, docDate, amount. Created in onCreate
     * and replaced by the saved copy when the activity is recreated.
     */
    Bundle formData;

    /**
     * Produces the system long date followed by the abbreviated weekday name in the LocaleHelper
     * locale, in the form "<long date> <short weekday>".
     */
    private String formatDate(long time) {
        LocaleHelper helper = new LocaleHelper();
        Locale locale = helper.getLocale();
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEE", locale);

        String result = DateFormat.getLongDateFormat(this).format(time)
                + " " + dateFormatDay.format(time);
        return result;
    }

    private void updateAmount() {
        // Only runs once employer, employee and tax all have non-zero ids; otherwise the amount
        // and comment stay as they are.
        if (formData.getLong("employerId") != 0
                && formData.getLong("employeeId") != 0
                && formData.getLong("taxId") != 0) {
            EditText amount = (EditText) findViewById(R.id.amount_edit);
            EditText comment = (EditText) findViewById(R.id.comment_edit);
            // The tax base is computed from the whole formData bundle, so it can change with the
            // employer, employee or docDate.
            long taxBase = (new TaxTable()).showPaySummary(this, formData);

            // Applies the percent to the base and divides by 100. A 12.5 percent tax on a base of
            // 100000 raw units gives 1250000, then 12500, subject to Money's rounding.
            long percentValue = (new Money(taxBase)).multiply(formData.getFloat("percent"));
            long value = (new Money(percentValue)).divide(100.0);

            formData.putLong("amount", value);
            TimesheetUtils.setDurationText(amount, value);

            // Overwrites the comment field with the tax-base label and amount, replacing any
            // comment already typed.
            comment.setText(getString(R.string.tax_base)
                    + " "
                    + new Money(taxBase).format());
        }
    }

    @Override
    public void onFieldChanged(int fragmentType) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results update the form; the three request codes match selectEmployer,
        // selectEmployee and selectTax.
        if (resultCode == RESULT_OK) {
            EditText employer = (EditText) findViewById(R.id.employer_edit);
            EditText employee = (EditText) findViewById(R.id.employee_edit);
            EditText tax = (EditText) findViewById(R.id.tax_edit);
            TextView percent = (TextView) findViewById(R.id.percent_label);

            if (requestCode == 1) {
                if (formData != null) {
                    formData.putLong("employerId", data.getLongExtra("id", 0));
                }
                employer.setText(data.getStringExtra("name"));

                // Changing the employer clears the employee, since the employee picker is filtered
                // by employer. updateAmount then skips its calculation until a new employee is
                // picked.
                employee.setText("");
                formData.putLong("employeeId", 0);

            }
            else if (requestCode == 2) {
                if (formData != null) {
                    formData.putLong("employeeId", data.getLongExtra("id", 0));
                }
                employee.setText(data.getStringExtra("name"));
            }
            else if (requestCode == 3) {
                if (formData != null) {
                    formData.putLong("taxId", data.getLongExtra("id", 0));
                    // The percent comes from the picked tax and drives the next calculation. The
                    // label shows Float.toString, for example "12.5%".
                    formData.putFloat("percent", data.getFloatExtra("percent", 0));

                    percent.setText(Float.toString(formData.getFloat("percent")) + "%");
                    percent.setVisibility(View.VISIBLE);

                }
                tax.setText(data.getStringExtra("name"));
            }

            // Runs after every successful pick, but computes nothing until all three ids are set.
            updateAmount();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_doc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this,
                getString(R.string.tax),
                getString(R.string.new_item));

        // Starts empty; it is replaced below when restoring saved state.
        formData = new Bundle();

        EditText employer = (EditText) findViewById(R.id.employer_edit);
        // The employer, employee and tax fields act as buttons: gaining focus opens the matching
        // picker.
        employer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (view == employer && isFocused) {
                    selectEmployer(null);
                }
            }
        });

        EditText employee = (EditText) findViewById(R.id.employee_edit);
        employee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (view == employee && isFocused) {
                    selectEmployee(null);
                }
            }
        });

        EditText tax = (EditText) findViewById(R.id.tax_edit);
        tax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (view == tax && isFocused) {
                    selectTax(null);
                }
            }
        });

        final EditText amount = (EditText) findViewById(R.id.amount_edit);
        final TextView percent = (TextView) findViewById(R.id.percent_label);

        // Restore path: formData comes back whole, the amount field is rebound to it, and the
        // percent label is shown only if a tax was already chosen.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                formData = savedInstanceState.getBundle("activityData");
                TimesheetUtils.bindDurationEditText(amount, formData.getLong("amount"), formData, "amount", this);

                if (formData.getLong("taxId") != 0) {
                    percent.setText(Float.toString(formData.getFloat("percent"))
                            + "%");
                    percent.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // set default value start and employer
            final Intent intent = getIntent();
            formData.putLong("id", intent.getLongExtra("id", 0));
            // A non-zero "id" extra means an existing document is being edited; the tax, percent,
            // date and amount are then taken from the intent.
            if (intent.getLongExtra("id", 0) != 0) {
                // edit existing tax doc
                TimesheetUtils.setTitleAndSubtitle(this,
                        getString(R.string.tax),
                        getString(R.string.editing_item));

                formData.putLong("taxId", intent.getLongExtra("taxId", 0));
                tax.setText(intent.getStringExtra("taxName"));

                formData.putFloat("percent", intent.getFloatExtra("percent", 0.0f));
                percent.setText(Float.toString(formData.getFloat("percent")) + "%");
                percent.setVisibility(View.VISIBLE);

                formData.putLong("docDate", intent.getLongExtra("docDate", 0));
                formData.putLong("amount", intent.getLongExtra("amount", 0));

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                }, 150);

            }
            else {
                // For a new document, docDate is now (seconds cut off) when today falls inside the
                // caller's startDate..endDate range, compared as dates, ends included. Otherwise
                // it is startDate. With a range from the 1st to the 15th and today on the 20th,
                // docDate becomes startDate.
                long t = PeriodUtils.truncateSeconds(
                        GregorianCalendar.getInstance().getTimeInMillis());
                boolean contains0 = (PeriodUtils.toDate(t))
                        .compareTo(
                                PeriodUtils.toDate(intent.getLongExtra("startDate", 0))
                        ) >= 0
                        ;
                boolean contains1 = (PeriodUtils.toDate(t))
                        .compareTo(
                                PeriodUtils.toDate(intent.getLongExtra("endDate", 0))
                        ) <= 0
                        ;
                if (contains0 && contains1) {
                    formData.putLong("docDate", t);
                }
                else {
                    formData.putLong("docDate", intent.getLongExtra("startDate", 0));
                }
                // The percent label stays hidden until a tax is picked.
                percent.setVisibility(View.GONE);
            }

            // Employer and employee defaults come from the intent for both new and edited
            // documents.
            formData.putLong("employerId", intent.getLongExtra("employerId", 0));
            employer.setText(intent.getStringExtra("employerName"));

            formData.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employee.setText(intent.getStringExtra("employeeName"));

            // Binds the amount field to formData's "amount" key, starting from the intent's
            // amount.
            TimesheetUtils.bindDurationEditText(amount, intent.getLongExtra("amount", 0), formData, "amount", this);

        }

        // Both pickers open on the current docDate, passed as "mDate". Their results arrive in
        // onDateSet and onTimeSet.
        EditText docDate = (EditText) findViewById(R.id.doc_date_edit);
        docDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment fragment = new DatePickerFragment();
                fragment.setOnDateSetListener((DatePickerDialog.OnDateSetListener) TaxDocActivity.this);
                fragment.setResultListener(TaxDocActivity.this);
                Bundle args = new Bundle();
                if (formData != null) {
                    args.putLong("mDate", formData.getLong("docDate", 0));
                }
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(),"doc date picker");
            }
        });

        EditText docTime = (EditText) findViewById(R.id.doc_time_edit);
        docTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setOnTimeSetListener((TimePickerDialog.OnTimeSetListener) TaxDocActivity.this);
                fragment.setResultListener(TaxDocActivity.this);
                Bundle args = new Bundle();
                if (formData != null) {
                    args.putLong("mDate", formData.getLong("docDate", 0));
                }
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(),"doc time picker");
            }
        });

        // Both fields are drawn from docDate after the new, edit or restore path has set it.
        docTime.setText(
                DateFormat.getTimeFormat(this).format(formData.getLong("docDate")));
        docDate.setText(formatDate(formData.getLong("docDate")));

        ScrollView sv = (ScrollView) findViewById(R.id.sv);
        sv.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        ImageView employerArrow = (ImageView) findViewById(R.id.employer_arrow);
        TimesheetUtils.tintImageIcon(this, employerArrow);

        ImageView employeeArrow = (ImageView) findViewById(R.id.employee_arrow);
        TimesheetUtils.tintImageIcon(this, employeeArrow);

        ImageView taxArrow = (ImageView) findViewById(R.id.tax_arrow);
        TimesheetUtils.tintImageIcon(this, taxArrow);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_tax_doc_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Replaces only year, month and day, so the chosen time of day is kept; seconds and
        // milliseconds are zeroed. The month is the 0-based value the DatePicker passes.
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(formData.getLong("docDate"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", c.getTimeInMillis());
        EditText docDate = (EditText) findViewById(R.id.doc_date_edit);
        docDate.setText(formatDate(formData.getLong("docDate")));

        // Recomputes because formData, which the tax-base lookup reads, now holds the new date.
        updateAmount();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the form without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_save) {
            EditText employer = (EditText) findViewById(R.id.employer_edit);
            if (employer.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field)
                        + " "
                        + getResources().getString(R.string.employer), Toast.LENGTH_SHORT)
                        .show();
                return true;
            }
            EditText employee = (EditText) findViewById(R.id.employee_edit);
            if (employee.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field)
                        + " "
                        + getResources().getString(R.string.employee), Toast.LENGTH_SHORT)
                        .show();
                return true;
            }
            EditText tax = (EditText) findViewById(R.id.tax_edit);
            if (tax.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field)
                        + " "
                        + getResources().getString(R.string.tax), Toast.LENGTH_SHORT)
                        .show();
                return true;
            }

            EditText comment = (EditText) findViewById(R.id.comment_edit);

            Intent data = new Intent();

            data.putExtra("id", formData.getLong("id"));
            data.putExtra("employerId", formData.getLong("employerId"));
            data.putExtra("employeeId", formData.getLong("employeeId"));
            data.putExtra("taxId", formData.getLong("taxId"));
            data.putExtra("docDate", formData.getLong("docDate"));
            // The comment is read from the field, because formData does not hold it.
            data.putExtra("comment", comment.getText().toString());
            data.putExtra("amount", formData.getLong("amount"));

            // Returns every form value to the caller as extras; amounts and docDate are raw longs.
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        else if (id == R.id.action_update) {
            // Recomputes on demand, for example after pay data behind the tax base has changed.
            updateAmount();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stores formData under "activityData", the key onCreate checks when restoring.
        bundle.putBundle("activityData", formData);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Replaces only the hour and minute, keeping the date; seconds and milliseconds are
        // zeroed. updateAmount then runs again with the new time.
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(formData.getLong("docDate"));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", c.getTimeInMillis());
        EditText docTime = (EditText) findViewById(R.id.doc_time_edit);
        docTime.setText(
                DateFormat.getTimeFormat(this).format(formData.getLong("docDate")));

        updateAmount();
    }

    public void selectEmployee(View view) {
        // Picker type 3 receives the current employer id and name so it can filter employees; the
        // result returns as request 2.
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 3);
                intent.putExtra("employerId", formData.getLong("employerId"));
                EditText employer = (EditText) findViewById(R.id.employer_edit);
                intent.putExtra("employerName", employer.getText().toString());
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception e) {
            // Any exception while starting the picker is logged instead of closing the form.
            TimesheetUtils.logErrorEvent("TaxDocActivity.selectEmployee", e);
        }

    }

    public void selectEmployer(View view) {
        // Picker type 2 lists employers; the result returns as request 1, which also clears the
        // employee.
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 2);
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception e) {
            TimesheetUtils.logErrorEvent("TaxDocActivity.selectEmployer", e);
        }
    }

    public void selectTax(View view) {
        // Picker type 10 receives the employer id and name; the chosen tax and its percent return
        // as request 3.
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 10);
                intent.putExtra("employerId", formData.getLong("employerId"));
                EditText employer = (EditText) findViewById(R.id.employer_edit);
                intent.putExtra("employerName", employer.getText().toString());
                startActivityForResult(intent, 3);
            }
        }
        catch (Exception e) {
            TimesheetUtils.logErrorEvent("TaxDocActivity.selectShiftType", e);
        }
    }

}
