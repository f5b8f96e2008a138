/*
 * Collects the start and duration of a shift made from a template. The incoming extras are copied
 * into activityData, which also holds the start timestamp and is saved whole across recreation.
 * The date and time pickers change that start, and showStart redisplays it. On save, the hour and
 * minute fields become a duration in minutes, and the end is the start plus that duration. The
 * values then go back to the caller as a result or straight to ShiftActivity.
 */
package com.nortaria.timesheet.shift_templates;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shifts.ShiftActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Second step of adding a shift from a template: the start date and time and the duration of the
 * shift. The start defaults to today at the shift type's start time and the duration to the shift
 * type's duration.
 *
 * Opened by ShiftsFragment (request 15), it returns the template's fields with startDate, endDate
 * and duration (minutes). Opened from the template widget ("widgetCopy" = true) there is no caller
 * to take a result, so it opens ShiftActivity itself with "notificationCopy", which makes the
 * shift editor store the shift on save.
 */
public class StDurationActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * All state of the screen: the template's extras plus startDate. The duration lives only in
     * the hour and minute fields.
     */
    Bundle activityData;

    /**
     * The device's medium date format followed by the short weekday in the LocaleHelper locale.
     */
    private String formatDate(long date) {
        // The weekday name uses the app locale from LocaleHelper, while the date part follows the
        // device's medium format.
        SimpleDateFormat sdfDay = new SimpleDateFormat("EEE", new LocaleHelper().getLocale());
        return DateFormat.getMediumDateFormat(this).format(date) + " " + sdfDay.format(date);
    }

    private void showStart() {
        // Called after every change of the start, so both fields always match activityData.
        long startDate = activityData.getLong("startDate");
        ((EditText) findViewById(R.id.start_date_edit)).setText(formatDate(startDate));
        ((EditText) findViewById(R.id.start_time_edit)).setText(DateFormat.getTimeFormat(this).format(startDate));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_st_duration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // A restored bundle wins over the intent, so a start changed before recreation survives
        // it.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            activityData = savedInstanceState.getBundle("activityData");
        } else {
            // Every extra of the template is kept, so it can be handed on unchanged.
            activityData = new Bundle();
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                activityData.putAll(intent.getExtras());
            }

            // Today at the shift type's start time. A template without a shift type (the widget's
            // "new shift" row) starts now.
            long now = PeriodUtils.truncateSeconds(Calendar.getInstance().getTimeInMillis());
            // A startTime of 0 means the template has no start time.
            long startTime = intent.getLongExtra("startTime", 0);
            long startDate = startTime != 0 ? PeriodUtils.mergeDateAndTime(now, startTime) : now;
            activityData.putLong("startDate", startDate);

            // The duration in minutes is split into the two fields: 510 gives 8 and 30. On
            // recreation these fields are not refilled from the intent.
            long duration = intent.getLongExtra("shiftTypeDuration", 0);
            ((EditText) findViewById(R.id.hour_edit)).setText(Long.toString(duration / 60));
            ((EditText) findViewById(R.id.min_edit)).setText(Long.toString(duration % 60));
        }

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.shift_template),
                activityData.getString("employerName") + ", " + activityData.getString("employeeName"));

        // Shift type and project of the template, as far as it has them.
        String details = activityData.getString("shiftTypeName", "");
        String projectName = activityData.getString("projectName", "");
        // Shift type "Day" with project "P" gives "Day, P"; a project alone gives "P"; a shift
        // type alone is shown as it is.
        if (projectName != null && !projectName.isEmpty()) {
            details = (details == null || details.isEmpty()) ? projectName : details + ", " + projectName;
        }
        ((TextView) findViewById(R.id.template_details)).setText(details);

        showStart();

        findViewById(R.id.start_date_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current startDate, passed as mDate.
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setOnDateSetListener(StDurationActivity.this);
                datePicker.setContext(StDurationActivity.this);
                Bundle bundle = new Bundle();
                bundle.putLong("mDate", activityData.getLong("startDate"));
                datePicker.setArguments(bundle);
                datePicker.show(getSupportFragmentManager(), "start date picker");
            }
        });

        findViewById(R.id.start_time_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment timePicker = new TimePickerFragment();
                timePicker.setOnTimeSetListener(StDurationActivity.this);
                timePicker.setContext(StDurationActivity.this);
                Bundle bundle = new Bundle();
                bundle.putLong("mDate", activityData.getLong("startDate"));
                timePicker.setArguments(bundle);
                timePicker.show(getSupportFragmentManager(), "start time picker");
            }
        });
    }

    /**
     * Replaces the day of the start and keeps its time.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar start = GregorianCalendar.getInstance();
        start.setTimeInMillis(activityData.getLong("startDate"));
        // The month is 0-based, as DatePicker gives it and Calendar expects it.
        start.set(Calendar.YEAR, year);
        start.set(Calendar.MONTH, month);
        start.set(Calendar.DAY_OF_MONTH, day);
        activityData.putLong("startDate", start.getTimeInMillis());
        showStart();
    }

    /**
     * Replaces the hour and minute of the start and keeps its day.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar start = GregorianCalendar.getInstance();
        start.setTimeInMillis(activityData.getLong("startDate"));
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the start falls on a whole minute, as the
        // truncated default in onCreate does.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        activityData.putLong("startDate", start.getTimeInMillis());
        showStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // Empty or unreadable fields count as 0.
            int hours = 0;
            int minutes = 0;
            try {
                hours = Integer.parseInt(((EditText) findViewById(R.id.hour_edit)).getText().toString().trim());
            } catch (Exception ex) {
            }
            try {
                minutes = Integer.parseInt(((EditText) findViewById(R.id.min_edit)).getText().toString().trim());
            } catch (Exception ex) {
            }
            // Only minutes above 59 are refused, and the screen stays open for a correction.
            if (minutes > 59) {
                Toast.makeText(this, getString(R.string.err_msg_min59), Toast.LENGTH_SHORT).show();
                return true;
            }

            // Example: 8 h and 30 min give 510 minutes; multiplying by 60L keeps the product a
            // long, and addMinutes takes it back as an int.
            long duration = hours * 60L + minutes;
            long startDate = activityData.getLong("startDate");
            long endDate = PeriodUtils.addMinutes(startDate, (int) duration);

            // A missing widgetCopy reads as false, so any caller that does not set it gets the
            // result path.
            if (activityData.getBoolean("widgetCopy")) {
                openShiftEditor(startDate, endDate, duration);
            } else {
                Intent result = new Intent();
                // Only these keys are returned; employerId, employerName and comment are not part
                // of the result.
                result.putExtra("id", activityData.getLong("id"));
                result.putExtra("employeeId", activityData.getLong("employeeId"));
                result.putExtra("employeeName", activityData.getString("employeeName"));
                result.putExtra("shiftTypeId", activityData.getLong("shiftTypeId"));
                result.putExtra("shiftTypeName", activityData.getString("shiftTypeName"));
                result.putExtra("projectId", activityData.getLong("projectId"));
                result.putExtra("projectName", activityData.getString("projectName"));
                result.putExtra("hourlyRate", activityData.getLong("hourlyRate"));
                result.putExtra("shiftTypeDuration", activityData.getLong("shiftTypeDuration"));
                result.putExtra("startDate", startDate);
                result.putExtra("endDate", endDate);
                result.putExtra("duration", duration);
                setResult(RESULT_OK, result);
            }
            // Both paths close this screen; on the widget path ShiftActivity has already been
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The widget path: the third step that ShiftsFragment would take on request 15. The
     * employer's overtime settings and the employee's rate are read here, since the widget does not
     * send them. "notificationCopy" makes ShiftActivity store the shift itself.
     */
    private void openShiftEditor(long startDate, long endDate, long duration) {
        long employerId = activityData.getLong("employerId");
        long employeeId = activityData.getLong("employeeId");

        Intent intent = new Intent(this, ShiftActivity.class);
        intent.putExtra("notificationCopy", true);
        intent.putExtra("employerId", employerId);
        intent.putExtra("employerName", activityData.getString("employerName"));

        // The employer and employee are read again from the tables; if either record is missing,
        // its extras are left out of the intent.
        Employer employer = new EmployerTable().getRecord(employerId);
        if (employer != null) {
            intent.putExtra("ot_type", employer.getOtType());
            intent.putExtra("ot_auto_type", employer.getOtAutoType());
            intent.putExtra("ot_multiplier", employer.getOtMultiplier());
            intent.putExtra("ot_multiplier2", employer.getOtMultiplier2());
            intent.putExtra("ot_multiplier2Hour", employer.getOtMultiplier2Hour());
            intent.putExtra("ot_multiplier_period", employer.getOtMultiplierPeriod());
            intent.putExtra("ot_multiplier2_period", employer.getOtMultiplier2Period());
            intent.putExtra("ot_multiplierPeriodHour", employer.getOtMultiplierPeriodHour());
            intent.putExtra("ot_multiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
            intent.putExtra("ot_count", employer.isOtCount());
            intent.putExtra("ot_seventhDay", employer.isOtSeventhDay());
            intent.putExtra("ot_multiplierHour", employer.getOtMultiplierHour());
        }

        Employee employee = new EmployeeATable().get(employerId, employeeId);
        if (employee != null) {
            // The rate comes from the employee record, not from the hourlyRate extra of the
            // template.
            intent.putExtra("hourlyRate", employee.getRate().getValue());
        }

        // The template id travels as stId; ShiftActivity copies the template's extra pays when it
        // is above 0. The widget's "new shift" row carries -1.
        intent.putExtra("stId", activityData.getLong("id"));
        intent.putExtra("employeeId", employeeId);
        intent.putExtra("employeeName", activityData.getString("employeeName"));
        intent.putExtra("shiftTypeId", activityData.getLong("shiftTypeId"));
        intent.putExtra("shiftTypeName", activityData.getString("shiftTypeName"));
        intent.putExtra("projectId", activityData.getLong("projectId"));
        intent.putExtra("projectName", activityData.getString("projectName"));
        intent.putExtra("comment", activityData.getString("comment"));
        intent.putExtra("shiftTypeDuration", activityData.getLong("shiftTypeDuration"));
        // The start, end and duration go under st-prefixed keys here, whereas the result path uses
        // startDate, endDate and duration.
        intent.putExtra("stStartDate", startDate);
        intent.putExtra("stEndDate", endDate);
        intent.putExtra("stDuration", duration);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the whole state bundle, including startDate as the pickers changed it.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }
}
