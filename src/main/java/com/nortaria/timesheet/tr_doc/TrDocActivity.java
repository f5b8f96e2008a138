/*
 * Edits a single timesheet record stamped with one date and time, either new or existing, and
 * returns it to the caller as a result Intent. The form values (id, employer, employee and
 * time-type ids, docDate) sit in the formData Bundle. onCreate seeds that Bundle from the
 * launching Intent or restores it from saved state, and onSaveInstanceState writes it back. Lookup
 * fields start PickActivity on focus, and onActivityResult routes each answer by request code. The
 * date and time fields open pickers whose callbacks each change only their own part of docDate,
 * and save checks the three lookup fields for text before returning the values.
 */
package com.nortaria.timesheet.tr_doc;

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
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrDocActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Produces the date label: the system long date format, a space, and the abbreviated weekday
     * ("EEE") in LocaleHelper's locale. It contains no time of day; the time appears separately in
     * doc_time_edit.
     */
    private String formatDate(long date) {
        Locale locale = new LocaleHelper().getLocale();
        SimpleDateFormat format2;
        format2 = new SimpleDateFormat("EEE", locale);
        return DateFormat.getLongDateFormat(this).format(date) + " " + format2.format(date);
    }

    /**
     * Holds the form values. docDate carries both the day and the time of day in one millisecond
     * value, which onDateSet and onTimeSet each update in part. Keys never stored read back as 0
     * through Bundle.getLong.
     */
    Bundle formData;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results leave the form unchanged. Request codes match the selectors: 1 employer,
        // 2 employee, 3 time type. A missing id extra is stored as 0.
        if (resultCode == RESULT_OK) {
            final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
            if (requestCode == 1) {
                if (formData != null)
                    formData.putLong("employerId", data.getLongExtra("id", 0));
                EditText employer = (EditText) findViewById(R.id.employer_edit);
                employer.setText(data.getStringExtra("name"));
                // Changing the employer clears the employee, because the employee picker is
                // launched for a specific employer. With the employee text empty, save is blocked
                // until a matching employee is picked.
                employeeEdit.setText("");
                formData.putLong("employeeId", 0);
                return;
            }
            if (requestCode == 2) {
                if (formData != null)
                    formData.putLong("employeeId", data.getLongExtra("id", 0));
                employeeEdit.setText(data.getStringExtra("name"));
                return;
            }
            if (requestCode == 3) {

                if (formData != null)
                    formData.putLong("timeTypeId", data.getLongExtra("id", 0));
                EditText timeTypeEdit = (EditText) findViewById(R.id.time_type_edit);
                timeTypeEdit.setText(data.getStringExtra("name"));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tr_doc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.new_item_fm));
        formData = new Bundle();
        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // Gaining focus opens the matching picker at once; losing focus does nothing. The same
        // pattern is used for the employee and time type fields below.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      if (v == employerEdit) {
                                                          if (hasFocus) {
                                                              selectEmployer(null);
                                                              return;
                                                          }
                                                      }
                                                      return;
                                                  }
                                              }
        );

        final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      if (v == employeeEdit) {
                                                          if (hasFocus) {
                                                              selectEmployee(null);
                                                              return;
                                                          }
                                                      }
                                                      return;
                                                  }
                                              }
        );

        final EditText timeTypeEdit = (EditText) findViewById(R.id.time_type_edit);
        timeTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      if (v == timeTypeEdit) {
                                                          if (hasFocus) {
                                                              selectTimeType(null);
                                                              return;
                                                          }
                                                      }
                                                      return;
                                                  }
                                              }
        );
        final EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
        // When restoring, the saved Bundle replaces the fresh one and the Intent is ignored. If
        // the key is missing, the empty Bundle stays and docDate reads as 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData"))
                formData = savedInstanceState.getBundle("activityData");
        } else {
            final Intent intent = getIntent();
            // The id is copied in both branches and returned on save. A non-zero id takes the
            // editing branch; zero takes the new-entry branch.
            formData.putLong("id", intent.getLongExtra("id", 0));
            if (intent.getLongExtra("id", 0) != 0) {
                // Editing an existing record
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.editing_item));
                // Only the editing branch reads the time type and docDate from the Intent. A new
                // entry starts with no time type, so one must be picked before save passes.
                formData.putLong("timeTypeId", intent.getLongExtra("timeTypeId", 0));
                timeTypeEdit.setText(intent.getStringExtra("timeTypeName"));
                formData.putLong("docDate", intent.getLongExtra("docDate", 0));
                // The comment text is posted through a Handler on this thread and set 150 ms
                // later, after onCreate has returned. The final locals intent and commentEdit are
                // captured for that delayed run.
                new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         commentEdit.setText(intent.getStringExtra("comment"));
                     }
                 }, 150);
            } else {
                long currDate = PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis());
                // compareTo returns a negative, zero or positive value. Example: for a period from
                // the 1st to the 31st with today the 10th, dsc > 0 and dec < 0, so docDate becomes
                // currDate. If today is before the 1st, dsc < 0 and the startDate extra is used.
                long dsc = PeriodUtils.toDate(currDate).compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
                long dec = PeriodUtils.toDate(currDate).compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));
                // Use now if it lies within the given period, otherwise the period start
                if ((dsc > 0 || dsc == 0) && (dec < 0 || dec == 0))
                    formData.putLong("docDate", currDate);
                else
                    formData.putLong("docDate", intent.getLongExtra("startDate", 0));
            }
            // Employer and employee are taken from the Intent in both branches, after the new/edit
            // split.
            formData.putLong("employerId", intent.getLongExtra("employerId", 0));
            EditText employer = (EditText) findViewById(R.id.employer_edit);
            employer.setText(intent.getStringExtra("employerName"));
            formData.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employeeEdit.setText(intent.getStringExtra("employeeName"));
        }

        final EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        // Both pickers receive the current docDate under mDate and report back through this
        // activity's onDateSet or onTimeSet.
        docDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment picker = new DatePickerFragment();
                picker.setOnDateSetListener(TrDocActivity.this);
                picker.setContext(TrDocActivity.this);
                Bundle args = new Bundle();
                if (formData != null)
                    args.putLong("mDate", formData.getLong("docDate", 0));
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "doc date picker");
            }
        });
        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment picker = new TimePickerFragment();
                picker.setOnTimeSetListener(TrDocActivity.this);
                picker.setContext(TrDocActivity.this);
                Bundle args = new Bundle();
                if (formData != null)
                    args.putLong("mDate", formData.getLong("docDate", 0));
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "doc time picker");
            }
        });
        // Rebuilt from docDate on every onCreate, fresh or restored. The time uses the device's
        // time format, which follows its 12/24-hour setting, and the date uses formatDate.
        docTimeEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(formData.getLong("docDate")));
        docDateEdit.setText(formatDate(formData.getLong("docDate")));
        ScrollView sv = (ScrollView) findViewById(R.id.sv);
        sv.setBackgroundColor(TimesheetUtils.getBackgroundColor(this));
        ImageView iv;
        iv = (ImageView) findViewById(R.id.employer_arrow);
        TimesheetUtils.tintImageIcon(this, iv);
        iv = (ImageView) findViewById(R.id.employee_arrow);
        TimesheetUtils.tintImageIcon(this, iv);
        iv = (ImageView) findViewById(R.id.time_type_arrow);
        TimesheetUtils.tintImageIcon(this, iv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        // The inflated menu supplies action_save, which onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = GregorianCalendar.getInstance();
        // Starts from the stored docDate, so the time of day is kept and only the day changes. The
        // month is zero-based in both the picker callback and Calendar. Example: with docDate 5
        // March 14:30, picking 9 March gives 9 March 14:30:00.000. No range check applies here.
        cal.setTimeInMillis(formData.getLong("docDate"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", cal.getTimeInMillis());
        EditText edit = (EditText) findViewById(R.id.doc_date_edit);
        // Only the date label is refreshed, since the hour and minute are unchanged and so is the
        // time label.
        edit.setText(formatDate(formData.getLong("docDate")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int id = item.getItemId();

        // Closing finishes with no result set, so nothing is returned to the caller.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // Checks visible text in the order employer, employee, time type. The first empty
            // field shows a toast and the activity stays open; the ids themselves are not checked.
            if (((EditText) findViewById(R.id.employer_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
            } else if (((EditText) findViewById(R.id.employee_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employee), Toast.LENGTH_SHORT).show();
            } else if (((EditText) findViewById(R.id.time_type_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.time_type), Toast.LENGTH_SHORT).show();
            } else {
                EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
                Intent intent = new Intent();
                intent.putExtra("id", formData.getLong("id"));
                intent.putExtra("employerId", formData.getLong("employerId"));
                intent.putExtra("employeeId", formData.getLong("employeeId"));
                intent.putExtra("timeTypeId", formData.getLong("timeTypeId"));
                // A single docDate is returned in place of the startDate and endDate pair that
                // TrActivity returns.
                intent.putExtra("docDate", formData.getLong("docDate"));
                intent.putExtra("comment", commentEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();

            }
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the form Bundle under activityData, where onCreate looks for it on recreation.
        outState.putBundle("activityData", formData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = GregorianCalendar.getInstance();
        // Keeps the date from docDate and replaces only the hour and minute. Example: with docDate
        // 9 March 14:30, choosing 08:05 gives 9 March 08:05:00.000, so only the time label needs
        // refreshing.
        cal.setTimeInMillis(formData.getLong("docDate"));
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        formData.putLong("docDate", cal.getTimeInMillis());
        EditText edit = (EditText) findViewById(R.id.doc_time_edit);
        edit.setText(android.text.format.DateFormat.getTimeFormat(this).format(formData.getLong("docDate")));
    }

    public void selectEmployee(View v) {
        // Launches PickActivity with fragment_type 3 and request code 2, passing the employer's id
        // and the employer field's text. Nothing starts if no activity resolves, and exceptions
        // are only logged.
        Intent pickEmployeeActivity = new Intent(this, PickActivity.class);
        try {
            if (pickEmployeeActivity.resolveActivity(getPackageManager()) != null) {
                pickEmployeeActivity.putExtra("fragment_type", 3);
                pickEmployeeActivity.putExtra("employerId", formData.getLong("employerId"));
                EditText employer = (EditText) findViewById(R.id.employer_edit);
                pickEmployeeActivity.putExtra("employerName", employer.getText().toString());
                startActivityForResult(pickEmployeeActivity, 2);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrDocActivity.selectEmployee", ex);
        }
    }

    public void selectEmployer(View v) {
        // Uses request code 1 with fragment_type 2. The answer sets the employer and clears the
        // employee.
        Intent pickEmployerActivity = new Intent(this, PickActivity.class);
        try {
            if (pickEmployerActivity.resolveActivity(getPackageManager()) != null) {
                pickEmployerActivity.putExtra("fragment_type", 2);
                startActivityForResult(pickEmployerActivity, 1);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrDocActivity.selectEmployer", ex);
        }
    }

    public void selectTimeType(View v) {
        // Uses request code 3 with fragment_type 1. The answer sets timeTypeId and the time type
        // text.
        Intent pickTimeTypeActivity = new Intent(this, PickActivity.class);
        try {
            if (pickTimeTypeActivity.resolveActivity(getPackageManager()) != null) {
                pickTimeTypeActivity.putExtra("fragment_type", 1);
                startActivityForResult(pickTimeTypeActivity, 3);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrDocActivity.selectTimeType", ex);
        }
    }
}
