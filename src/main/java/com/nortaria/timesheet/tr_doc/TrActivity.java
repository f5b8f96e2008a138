/*
 * Edits a timesheet entry that spans a start day and an end day, and hands it back to the calling
 * activity as a result Intent. All form values (employer, employee and time-type ids, startDate,
 * endDate) live in the formData Bundle. onCreate seeds that Bundle from the launching Intent or
 * restores it from saved state, and onSaveInstanceState writes it back. Focusing a lookup field
 * starts PickActivity with a request code that onActivityResult uses to route the chosen id and
 * name. The date fields open a DatePickerFragment whose onDateSet callback checks the range, and
 * save checks the three lookup fields for text before returning the values.
 */
package com.nortaria.timesheet.tr_doc;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Builds the label shown in both date fields: the system medium date format for this context,
     * a space, then the abbreviated weekday name ("EEE") in the locale given by LocaleHelper. The
     * date part follows device settings, while the weekday follows the helper's locale.
     */
    private String formatDate(long date) {
        Locale locale = new LocaleHelper().getLocale();
        SimpleDateFormat format2;
        format2 = new SimpleDateFormat("EEE", locale);
        return DateFormat.getMediumDateFormat(this).format(date) + " " + format2.format(date);
    }

    /**
     * The one store of the form's values; the edit texts only show names and formatted dates. The
     * keys read elsewhere are employerId, employeeId, timeTypeId, startDate and endDate, and any
     * key never stored reads back as 0 through Bundle.getLong.
     */
    private Bundle formData;

    /**
     * Returns false, after showing a message dialog with an empty title, only when start falls
     * after end as compared through PeriodUtils.toDate. Equal values pass, so a one-day range is
     * accepted. Callers apply the new date only on true, so formData and the field stay unchanged
     * otherwise.
     */
    private boolean isDateRangeValid(long start, long end) {
        boolean result = true;
        if (PeriodUtils.toDate(start).after(PeriodUtils.toDate(end))) {
            TimesheetUtils.showMessageDialog(this, "", getString(R.string.err_msg_date_range));
            result = false;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored and the form keeps its previous selection. The request code
        // says which picker answered: 1 from selectEmployer, 2 from selectEmployee, 3 from
        // selectTimeType. A missing id extra is stored as 0.
        if (resultCode == RESULT_OK) {
            final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
            if (requestCode == 1) {
                if (formData != null)
                    formData.putLong("employerId", data.getLongExtra("id", 0));
                EditText employer = (EditText) findViewById(R.id.employer_edit);
                employer.setText(data.getStringExtra("name"));
                // A new employer resets the employee, because selectEmployee launches its picker
                // with the current employer's id and name. With the employee text cleared, save is
                // blocked until an employee is picked again under the new employer.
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
        setContentView(R.layout.activity_tr);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.new_item_fm));
        // Created before the listeners are attached, and replaced below by the saved Bundle when
        // one exists. The click listeners read this field at click time, so they see whichever
        // Bundle ends up here.
        formData = new Bundle();
        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // Each lookup field opens its picker as soon as it gains focus, whether by touch or by
        // focus navigation; losing focus does nothing. The selector is called with a null View,
        // which it does not use.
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
        // On recreation the form values come back from the Bundle written in onSaveInstanceState,
        // and the launching Intent is not read again. If that key is absent, the empty Bundle
        // created above stays in place.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData"))
                formData = savedInstanceState.getBundle("activityData");
        } else {
            final Intent intent = getIntent();
            long currDate = PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis());
            // compareTo returns a negative, zero or positive value. Example: for a period from the
            // 1st to the 31st with today the 15th, dsc is positive and dec is negative, so today
            // is used. On the 2nd of the following month dec is positive, so the startDate extra
            // is used instead. A missing extra reads as 0.
            long dsc = PeriodUtils.toDate(currDate).compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
            long dec = PeriodUtils.toDate(currDate).compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));
            // Use today if it lies within the given period, otherwise the period start
            if ((dsc > 0 || dsc == 0) && (dec < 0 || dec == 0))
                formData.putLong("startDate", currDate);
            else
                formData.putLong("startDate", intent.getLongExtra("startDate", 0));
            // The end starts equal to the start, so the first range covers a single day, which
            // isDateRangeValid accepts.
            formData.putLong("endDate", formData.getLong("startDate"));
            // Employer and employee come preselected from the caller. timeTypeId is not read from
            // the Intent, so a time type must be picked before save passes.
            formData.putLong("employerId", intent.getLongExtra("employerId", 0));
            EditText employer = (EditText) findViewById(R.id.employer_edit);
            employer.setText(intent.getStringExtra("employerName"));
            formData.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employeeEdit.setText(intent.getStringExtra("employeeName"));
        }

        // editingStartDate is set before the dialog is shown because the single onDateSet callback
        // serves both date fields and uses the flag to decide which end to change. The picker
        // receives the current start value under mDate.
        final EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStartDate = true;
                DatePickerFragment picker = new DatePickerFragment();
                picker.setOnDateSetListener(TrActivity.this);
                picker.setContext(TrActivity.this);
                Bundle args = new Bundle();
                if (formData != null)
                    args.putLong("mDate", formData.getLong("startDate", 0));
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "start date picker");
            }
        });
        final EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
        endDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editingStartDate = false;
                DatePickerFragment picker = new DatePickerFragment();
                picker.setOnDateSetListener(TrActivity.this);
                picker.setContext(TrActivity.this);
                Bundle args = new Bundle();
                if (formData != null)
                    args.putLong("mDate", formData.getLong("endDate", 0));
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "end date picker");
            }
        });
        // Runs on both fresh starts and restores, so the date labels are rebuilt from formData
        // each time onCreate runs.
        startDateEdit.setText(formatDate(formData.getLong("startDate")));
        endDateEdit.setText(formatDate(formData.getLong("endDate")));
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

    /**
     * Records which date field the open picker belongs to: true for start, false for end. The
     * click listeners set it just before showing the picker. It is not part of the saved instance
     * state, so it is false after recreation.
     */
    private boolean editingStartDate;

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Builds local midnight of the picked day in the default time zone. The date picker
        // delivers the month zero-based, which matches Calendar.MONTH. Example: picking 3 March
        // yields 3 March 00:00:00.000.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The candidate is checked against the other end before it is stored. Example: with
        // endDate on 5 March, a start of 7 March is rejected with the dialog and the old start
        // stays.
        if (editingStartDate) {
            if (isDateRangeValid(cal.getTimeInMillis(), formData.getLong("endDate"))) {
                formData.putLong("startDate", cal.getTimeInMillis());
                EditText edit = (EditText) findViewById(R.id.start_date_edit);
                edit.setText(formatDate(formData.getLong("startDate")));
            }

        } else if (isDateRangeValid(formData.getLong("startDate"), cal.getTimeInMillis())) {
            formData.putLong("endDate", cal.getTimeInMillis());
            EditText edit = (EditText) findViewById(R.id.end_date_edit);
            edit.setText(formatDate(formData.getLong("endDate")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int id = item.getItemId();

        // Up/close finishes without calling setResult, so the caller receives no data.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // Fields are checked by their visible text, in the order employer, employee, time
            // type. The first empty one shows a toast and the form stays open; the ids in formData
            // are not checked themselves.
            if (((EditText) findViewById(R.id.employer_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
            } else if (((EditText) findViewById(R.id.employee_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employee), Toast.LENGTH_SHORT).show();
            } else if (((EditText) findViewById(R.id.time_type_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.time_type), Toast.LENGTH_SHORT).show();
            } else {
                EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
                Intent intent = new Intent();
                // Nothing in this activity stores an id in formData, so this extra is 0.
                intent.putExtra("id", formData.getLong("id"));
                intent.putExtra("employerId", formData.getLong("employerId"));
                intent.putExtra("employeeId", formData.getLong("employeeId"));
                intent.putExtra("timeTypeId", formData.getLong("timeTypeId"));
                intent.putExtra("startDate", formData.getLong("startDate"));
                intent.putExtra("endDate", formData.getLong("endDate"));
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
        // Stores the whole form Bundle under activityData, the key onCreate looks for on restore.
        outState.putBundle("activityData", formData);
        super.onSaveInstanceState(outState);
    }

    public void selectEmployee(View v) {
        // Starts PickActivity with fragment_type 3 and request code 2, passing the current
        // employer's id and visible name; onActivityResult stores the chosen employee. Nothing is
        // launched when no activity resolves, and any exception is logged rather than shown to the
        // user.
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
        // Launches PickActivity with fragment_type 2 under request code 1. Its result sets the
        // employer and also clears the chosen employee.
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
        // Launches PickActivity with fragment_type 1 under request code 3. Its result sets
        // timeTypeId and the time type text.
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
