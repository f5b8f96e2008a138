/*
 * Lets the user adjust report parameters carried in a Bundle and hands the edited Bundle back to
 * the caller. onCreate wraps the "tuning" extra in a ReportParams and fills the employer and
 * employee fields and two optional checkboxes from it. Choosing a field starts PickActivity for
 * result with request code 1 or 2, and onActivityResult writes the chosen ids into the Bundle at
 * once, while names stay in the text fields until save. Save copies names and visible checkbox
 * values into the Bundle and returns it under "tuning" with RESULT_OK; the same key carries it
 * across recreation.
 */
package com.nortaria.timesheet.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class TuningActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so every other method assumes onCreate has already run.
     */
    ReportParams store;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled pick leaves store and fields unchanged.
        if (resultCode == Activity.RESULT_OK) {

            EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
            EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);

            // Code 1 comes from selectEmployer. The employee id and text are cleared, so an
            // employee picked under the previous employer is not kept with the new one.
            if (requestCode == 1) {
                store.putLong("employerId", data.getLongExtra("id", 0));
                employerEdit.setText(data.getStringExtra("name"));
                employeeEdit.setText("");
                store.putLong("employeeId", 0);
            } else if (requestCode == 2) {
                store.putLong("employeeId", data.getLongExtra("id", 0));
                employeeEdit.setText(data.getStringExtra("name"));
                if (employerEdit.getText().toString().isEmpty()) {
                    store.putLong("employerId", data.getLongExtra("employerId", 0));
                    employerEdit.setText(data.getStringExtra("employerName"));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tuning);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        Intent intent = getIntent();
        store = new ReportParams();
        // The extra Bundle is used directly, so all later puts go into it.
        store.setBundle(intent.getBundleExtra("tuning"));

        setTitle("");

        String title = store.getString("title");
        TextView heading = (TextView) findViewById(R.id.tune_details);
        // The heading puts the action_settings string and the title on two lines; an absent title
        // key leaves the second line empty.
        heading.setText(getString(R.string.action_settings) + System.getProperty("line.separator") + title);

        EditText employerEdit = (EditText) findViewById(R.id.employer_edit);

        // Gaining focus opens the employer picker, so the field works as a button; v always equals
        // employerEdit because the listener is set only on that view.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employerEdit) {
                    if (hasFocus) {
                        selectEmployer(null);
                    }
                }
            }
        });

        employerEdit.setText(store.getString("employerName"));

        EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);

        // Same pattern for the employee field, opening the employee picker on focus.
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employeeEdit) {
                    if (hasFocus) {
                        selectEmployee(null);
                    }
                }
            }
        });

        employeeEdit.setText(store.getString("employeeName"));

        ImageView employerDelete = (ImageView) findViewById(R.id.employer_delete);

        // Clearing the employer also clears the employee, matching onActivityResult, where a new
        // employer clears the employee.
        employerDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.putLong("employerId", 0);
                store.putLong("employeeId", 0);
                employerEdit.setText("");
                employeeEdit.setText("");
            }
        });

        ImageView employeeDelete = (ImageView) findViewById(R.id.employee_delete);

        // Clears only the employee; the employer stays.
        employeeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.putLong("employeeId", 0);
                employeeEdit.setText("");
            }
        });

        // Option values: 20 means checked, 10 means unchecked
        int showEmployees = store.getInt("showEmployees");
        CheckBox showEmployeesBox = (CheckBox) findViewById(R.id.showEmployees);
        // A 0 or absent showEmployees flag hides the box; otherwise it is checked only when
        // showEmployeesValue is 20, so an absent value shows it unchecked.
        if (showEmployees == 0) {
            showEmployeesBox.setVisibility(View.GONE);
        } else {
            int showEmployeesValue = store.getInt("showEmployeesValue");
            showEmployeesBox.setChecked(showEmployeesValue == 20);
        }

        int reim = store.getInt("reim");
        CheckBox reimBox = (CheckBox) findViewById(R.id.reim);
        // reim follows the same rule, with reimValue.
        if (reim == 0) {
            reimBox.setVisibility(View.GONE);
        } else {
            int reimValue = store.getInt("reimValue");
            reimBox.setChecked(reimValue == 20);
        }

        ImageView employerArrow = (ImageView) findViewById(R.id.employer_arrow);
        TimesheetUtils.tintImageIcon(this, employerArrow);
        ImageView employeeArrow = (ImageView) findViewById(R.id.employee_arrow);
        TimesheetUtils.tintImageIcon(this, employeeArrow);
        TimesheetUtils.tintImageIcon(this, employerDelete);
        TimesheetUtils.tintImageIcon(this, employeeDelete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();
        // Home finishes without setResult, so the caller receives RESULT_CANCELED and no result
        // data.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else if (id == R.id.action_save) {
            EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
            EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
            // Names reach the bundle only here, so text changed by a pick or a delete button is
            // saved only when the user taps save.
            store.putString("employerName", employerEdit.getText().toString());
            store.putString("employeeName", employeeEdit.getText().toString());

            CheckBox showEmployeesBox = (CheckBox) findViewById(R.id.showEmployees);
            // A hidden box writes nothing, so the caller's value for that option is kept.
            if (showEmployeesBox.getVisibility() == View.VISIBLE) {
                int showEmployeesValue = showEmployeesBox.isChecked() ? 20 : 10;
                store.putInt("showEmployeesValue", showEmployeesValue);
            }

            CheckBox reimBox = (CheckBox) findViewById(R.id.reim);
            if (reimBox.getVisibility() == View.VISIBLE) {
                int reimValue = reimBox.isChecked() ? 20 : 10;
                store.putInt("reimValue", reimValue);
            }

            Intent intent = new Intent();
            // Returned under the same "tuning" key the caller used to pass it in.
            intent.putExtra("tuning", store.getBundle());
            setResult(Activity.RESULT_OK, intent);
            finish();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Runs after onCreate, so store exists; the saved Bundle replaces the intent's and brings
        // back picked ids, while super restores the field texts.
        if (savedInstanceState.containsKey("tuning")) {
            store.setBundle(savedInstanceState.getBundle("tuning"));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves the working Bundle, including ids picked but not yet confirmed by save.
        outState.putBundle("tuning", store.getBundle());

        super.onSaveInstanceState(outState);
    }

    public void selectEmployee(View view) {

        Intent intent = new Intent(this, PickActivity.class);
        try {
            // When resolveActivity gives null nothing starts; exceptions are only logged.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // fragment_type 3 with the current employerId and employer text; request code 2
                // routes the result to the employee branch of onActivityResult.
                intent.putExtra("fragment_type", 3);
                intent.putExtra("employerId", store.getLong("employerId"));
                EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
                intent.putExtra("employerName", employerEdit.getText().toString());
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("TuningActivity.selectEmployee", e);
        }
    }

    public void selectEmployer(View view) {

        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                // fragment_type 2 with request code 1 routes the result to the employer branch,
                // which also clears the employee.
                intent.putExtra("fragment_type", 2);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("TuningActivity.selectEmployer", e);
        }
    }
}
