/*
 * Edit screen for one extra pay document, covering employer, employee, extra pay, date and time,
 * amount and comment, with all working values kept in the acd bundle. onCreate fills acd from
 * saved instance state, or otherwise from the launching intent. PickActivity selections come back
 * through onActivityResult under request codes 1, 2 and 3, and date or time picks arrive in
 * onDateSet and onTimeSet. When the chosen extra pay has a nonzero percent, recalculateAmount
 * derives the amount from net pay and the update menu item is shown. Save checks the three name
 * fields and returns acd's values to the caller as the result intent.
 */
package com.nortaria.timesheet.epd_doc;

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
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EpdDocTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Receives date and time picks directly as dialog listeners, and is also passed to the picker
 * fragments as their ActivityResultListener.
 */
public class EpdDocActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        ActivityResultListener {

    private Menu options_menu;
    /**
     * Working state for the screen, stored under the keys id, employerId, employeeId, extraPayId,
     * percent, docDate and amount. A missing key reads as 0, so 0 means not chosen. The whole
     * bundle survives rotation through onSaveInstanceState under "activityData".
     */
    Bundle acd;

    /**
     * Builds the long date in the device's date format and appends the short weekday name in the
     * locale from LocaleHelper.
     */
    private String formatDate (long date) {
        Locale locale = new LocaleHelper().getLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);
        String cur_date;
        cur_date = DateFormat.getLongDateFormat(this).format(date) + " " + sdf.format(date);
        return  cur_date;
    }

    /**
     * Safe to call before the menu exists, because it just returns. onCreateOptionsMenu calls it
     * again once the menu is inflated, so the first visibility is set there.
     */
    private void updateUpdateMenuItem() {
        if (options_menu == null) {
            return;
        }
        MenuItem update_item = options_menu.findItem(R.id.action_update);
        if (update_item == null) {
            return;
        }
        // The recalculate action only makes sense for percent-based extra pays, so it is hidden
        // whenever percent is 0.
        update_item.setVisible(acd.getFloat("percent") != 0);
    }

    /**
     * Refreshes the menu first, then stops until employer, employee and extra pay are all chosen.
     * The new amount is the net pay times percent divided by 100, done in two Money steps. For
     * example, a net pay of 150000 at 13 percent gives 1950000 and then 19500.
     */
    private void recalculateAmount( ) {
        updateUpdateMenuItem();
        if (acd.getLong("employerId") == 0 || acd.getLong("employeeId") == 0 ||
                acd.getLong("extraPayId") == 0) {
            return;
        }
        EditText amount_edit = (EditText) findViewById(R.id.amount_edit);
        EditText comment_edit = (EditText) findViewById(R.id.comment_edit);
        // Net pay is looked up with the whole acd bundle, so it is computed from the ids and
        // docDate held in acd at the moment of the call.
        long base_value = new EpdDocTable().showNetPay(this, acd);
        long percent_value = new Money(base_value).multiply(acd.getFloat("percent"));
        long new_value = new Money(percent_value).divide(100.0);
        // The result goes both into acd, which Save sends back, and into the visible amount field.
        acd.putLong("amount", new_value);
        TimesheetUtils.setDurationText(amount_edit, new_value);
        // The formatted net pay overwrites whatever comment the user had typed.
        comment_edit.setText(new Money(base_value).format());
    }

    /**
     * Callback from the date and time picker fragments; this screen takes no action on it.
     */
    @Override
    public void onFieldChanged(int source_type) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves acd and all fields unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        EditText employee_edit = (EditText) findViewById(R.id.employee_edit);
        EditText extra_pay_edit = (EditText) findViewById(R.id.extra_pay_edit);
        final TextView percent_label = (TextView) findViewById(R.id.percent_label);
        // Request code 1 is the employer pick. It clears the employee and extra pay, because both
        // pickers are opened with the current employerId.
        if (requestCode == 1) {
            if (acd != null) {acd.putLong("employerId", data.getLongExtra("id", 0));}
            EditText employer_edit = (EditText) findViewById(R.id.employer_edit);
            employer_edit.setText(data.getStringExtra("name"));
            employee_edit.setText("");
            acd.putLong("employeeId", 0);
            extra_pay_edit.setText("");
            acd.putLong("extraPayId", 0);
        } else if (requestCode == 2) {
            if (acd != null) {
                acd.putLong("employeeId", data.getLongExtra("id", 0));
            }
            employee_edit.setText(data.getStringExtra("name"));
        } else if (requestCode == 3) {
            if (acd != null) {
                acd.putLong("extraPayId", data.getLongExtra("id", 0));
                // The extra pay pick also carries its percent. The label is hidden first and shown
                // again only when the percent is nonzero, which is also the only case that
                // recalculates the amount.
                float p = data.getFloatExtra("percent", 0);
                acd.putFloat("percent", p);
                updateUpdateMenuItem();
                percent_label.setText(Float.toString(acd.getFloat("percent")) + "%");
                percent_label.setVisibility(View.GONE);
                if (p != 0) {
                    recalculateAmount();
                    percent_label.setVisibility(View.VISIBLE);
                }
            }
            extra_pay_edit.setText(data.getStringExtra("name"));
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epd_doc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.epd), getString(R.string.new_item));

        // Starts empty; on restore it is replaced by the saved bundle below.
        acd = new Bundle();
        final EditText employer_edit = (EditText) findViewById(R.id.employer_edit);
        // Gaining focus opens the employer picker, so the field acts as a button instead of taking
        // typed text.
        employer_edit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange (View v, boolean hasFocus){
                if (v == employer_edit && hasFocus) {
                    selectEmployer(null);
                }
            }
        });

        final EditText employee_edit = (EditText) findViewById(R.id.employee_edit);
        employee_edit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange (View v, boolean hasFocus){
                if (v == employee_edit && hasFocus) {
                    selectEmployee(null);
                }
            }
        });

        final EditText extra_pay_edit = (EditText) findViewById(R.id.extra_pay_edit);
        extra_pay_edit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange (View v, boolean hasFocus){
                if (v == extra_pay_edit && hasFocus) {
                    selectExtraPay(null);
                }
            }
        });

        EditText comment_edit    = (EditText) findViewById(R.id.comment_edit);
        EditText amount_edit    = (EditText) findViewById(R.id.amount_edit);
        final TextView percent_label    = (TextView) findViewById(R.id.percent_label);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                acd = savedInstanceState.getBundle("activityData");
                // Rebinds the amount field to the "amount" key of the restored bundle; the percent
                // label is shown again only when both an extra pay and a nonzero percent were
                // saved.
                TimesheetUtils.bindDurationEditText(amount_edit, acd.getLong("amount"), acd, "amount", this);
                float p = acd.getFloat("percent");
                if (acd.getLong("extraPayId") != 0 && p != 0) {
                    percent_label.setText(Float.toString(p) + "%");
                    percent_label.setVisibility(View.VISIBLE);
                }
            }
        }  else {
            final Intent intent = getIntent();
            acd.putLong("id", intent.getLongExtra("id", 0));
            // A nonzero id means an existing document is being edited, so its stored values and
            // the percent label are loaded from the intent.
            if (intent.getLongExtra("id", 0) != 0) {
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.epd), getString(R.string.editing_item));
                acd.putLong("extraPayId", intent.getLongExtra("extraPayId", 0));
                extra_pay_edit.setText(intent.getStringExtra("extraPayName"));
                acd.putFloat("percent", intent.getFloatExtra("percent", 0));
                if (acd.getFloat("percent") != 0) {
                    percent_label.setText(Float.toString(acd.getFloat("percent")) + "%");
                    percent_label.setVisibility(View.VISIBLE);
                }
                acd.putLong("docDate", intent.getLongExtra("docDate", 0));
                acd.putLong("amount", intent.getLongExtra("amount", 0));
                (new Handler()).postDelayed(new Runnable() {public void run() {
                    EditText comment_edit    = (EditText) findViewById(R.id.comment_edit);
                    comment_edit.setText(intent.getStringExtra("comment"));
                    }}, 150);
            } else {
                // A new document starts at the current time with seconds truncated. It keeps that
                // time only when its day lies within startDate..endDate inclusive, which is
                // checked as c1 >= 0 and c2 <= 0 on the PeriodUtils.toDate values.
                long date = PeriodUtils.truncateSeconds(GregorianCalendar.getInstance().getTimeInMillis());
                long c1 = PeriodUtils.toDate(date).compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
                long c2 = PeriodUtils.toDate(date).compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));
                // Outside the period the document date falls back to the period start
                if (!((c1 > 0 || c1 == 0) && (c2 < 0 || c2 == 0))) {
                    date = intent.getLongExtra("startDate", 0);
                }
                acd.putLong("docDate", date);
                percent_label.setVisibility(View.GONE);
            }
            // Employer and employee come from the intent for both new and edited documents.
            acd.putLong("employerId", intent.getLongExtra("employerId", 0));
            employer_edit.setText(intent.getStringExtra("employerName"));
            acd.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employee_edit.setText(intent.getStringExtra("employeeName"));
            // For a new document the amount extra is normally absent, so the field binds to 0.
            TimesheetUtils.bindDurationEditText(amount_edit, intent.getLongExtra("amount", 0), acd, "amount", this);
        }

        // Both pickers open on the current docDate, passed as "mDate".
        EditText doc_date_edit = (EditText) findViewById(R.id.doc_date_edit);
        doc_date_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment md = new DatePickerFragment();
                md.setOnDateSetListener(EpdDocActivity.this);
                md.setResultListener(EpdDocActivity.this);
                Bundle arg = new Bundle();
                if (acd != null) {
                    arg.putLong("mDate", acd.getLong("docDate", 0));
                }
                md.setArguments(arg);
                md.show(getSupportFragmentManager(), "doc date picker");
            }
        });
        EditText doc_time_edit = (EditText) findViewById(R.id.doc_time_edit);
        doc_time_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment tm = new TimePickerFragment();
                tm.setOnTimeSetListener(EpdDocActivity.this);
                tm.setResultListener(EpdDocActivity.this);
                Bundle arg = new Bundle();
                if (acd != null) {
                    arg.putLong("mDate", acd.getLong("docDate", 0));
                }
                tm.setArguments(arg);
                tm.show(getSupportFragmentManager(), "doc time picker");
            }
        });
        // Both fields are rendered once from docDate here; onTimeSet and onDateSet refresh them
        // after each change.
        doc_time_edit.setText(DateFormat.getTimeFormat(this).format(acd.getLong("docDate")));
        doc_date_edit.setText(formatDate(acd.getLong("docDate")));

        ScrollView ly = (ScrollView)  findViewById(R.id.sv);
        ly.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        ImageView img_view = (ImageView) findViewById(R.id.employer_arrow);
        TimesheetUtils.tintImageIcon(this, img_view);

        img_view = (ImageView) findViewById(R.id.employee_arrow);
        TimesheetUtils.tintImageIcon(this, img_view);

        img_view = (ImageView) findViewById(R.id.extra_pay_arrow);
        TimesheetUtils.tintImageIcon(this, img_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_tax_doc_menu, menu);
        // Kept so updateUpdateMenuItem can toggle the update item later.
        options_menu = menu;
        updateUpdateMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces only the calendar day and keeps the time of day already in docDate. Seconds and
     * milliseconds are zeroed.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        Calendar new_date = GregorianCalendar.getInstance();
        new_date.setTimeInMillis(acd.getLong("docDate"));
        new_date.set(Calendar.YEAR, year);
        new_date.set(Calendar.MONTH, monthOfYear);
        new_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        new_date.set(Calendar.SECOND, 0);
        new_date.set(Calendar.MILLISECOND, 0);
        acd.putLong("docDate", new_date.getTimeInMillis());
        EditText doc_date_edit = (EditText)findViewById(R.id.doc_date_edit);
        doc_date_edit.setText(formatDate(acd.getLong("docDate")));

        // The amount is recomputed for percent-based extra pays only, since net pay is obtained
        // from the bundle that now holds the new docDate.
        if (acd.getFloat("percent") != 0) {
            recalculateAmount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

            // Validation checks the visible name fields, not the ids. The first empty field shows
            // a toast and keeps the screen open.
            if (id == R.id.action_save) {
            EditText employer_edit = (EditText) findViewById(R.id.employer_edit);
            if (employer_edit.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + ' ' + getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText employee_edit = (EditText) findViewById(R.id.employee_edit);
            if (employee_edit.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + ' ' + getResources().getString(R.string.employee), Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText extra_pay_edit = (EditText) findViewById(R.id.extra_pay_edit);
            if (extra_pay_edit.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + ' ' + getResources().getString(R.string.epd), Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText comment_edit = (EditText) findViewById(R.id.comment_edit);
            // The caller receives ids, date, comment and amount; percent is not returned.
            Intent data = new Intent();
            data.putExtra("id", acd.getLong("id"));
            data.putExtra("employerId", acd.getLong("employerId"));
            data.putExtra("employeeId", acd.getLong("employeeId"));
            data.putExtra("extraPayId", acd.getLong("extraPayId"));
            data.putExtra("docDate", acd.getLong("docDate"));
            data.putExtra("comment", comment_edit.getText().toString());
            data.putExtra("amount", acd.getLong("amount"));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        // Manual recalculation, offered only while the percent is nonzero.
        if (id == R.id.action_update) {
            recalculateAmount();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole bundle is stored, so the restore path in onCreate needs no per-key handling.
        outState.putBundle("activityData", acd);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces hour and minute while keeping the date in docDate, and zeroes seconds and
     * milliseconds. It then recalculates under the same percent rule as onDateSet.
     */
    @Override
    public void onTimeSet (TimePicker view, int hourOfDay, int minute) {

        Calendar new_date = GregorianCalendar.getInstance();
        new_date.setTimeInMillis(acd.getLong("docDate"));
        new_date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        new_date.set(Calendar.MINUTE, minute);
        new_date.set(Calendar.SECOND, 0);
        new_date.set(Calendar.MILLISECOND, 0);
        acd.putLong("docDate", new_date.getTimeInMillis());
        EditText doc_time_edit = (EditText)findViewById(R.id.doc_time_edit);
        doc_time_edit.setText(DateFormat.getTimeFormat(this).format(acd.getLong("docDate")));

        if (acd.getFloat("percent") != 0) {
            recalculateAmount();
        }
    }

    /**
     * Opens PickActivity with fragment_type 3 and the current employer id and name; the pick
     * returns under request code 2.
     */
    public void selectEmployee(View vv) {
        Intent intent = new Intent(EpdDocActivity.this, PickActivity.class);
        try {
            // The picker is started only if the intent resolves; any exception is logged instead
            // of thrown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 3);
                intent.putExtra("employerId", acd.getLong("employerId"));
                final EditText employer_edit = (EditText) findViewById(R.id.employer_edit);
                intent.putExtra("employerName", employer_edit.getText().toString());
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdDocActivity.selectEmployee", e);
        }
    }
    /**
     * Opens PickActivity with fragment_type 2 and no filter; the pick returns under request code
     * 1, which resets the employee and extra pay.
     */
    public void selectEmployer(View vv) {
        Intent intent = new Intent(EpdDocActivity.this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 2);
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdDocActivity.selectEmployer", e);
        }

    }
    /**
     * Opens PickActivity with fragment_type 6 for the current employer, limited by kind_period to
     * ExtraPay.SIGN_NEGATIVE. The result under request code 3 carries the percent that
     * onActivityResult reads.
     */
    public void selectExtraPay(View vv) {
        Intent intent = new Intent(EpdDocActivity.this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 6);
                intent.putExtra("employerId", acd.getLong("employerId"));
                final EditText employer_edit = (EditText) findViewById(R.id.employer_edit);
                intent.putExtra("employerName", employer_edit.getText().toString());
                intent.putExtra("kind_period", ExtraPay.SIGN_NEGATIVE);
                startActivityForResult(intent, 3);
            }
        }
        catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdDocActivity.selectShiftType", e);
        }

    }

}
