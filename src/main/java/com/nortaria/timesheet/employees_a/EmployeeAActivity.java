/*
 * Edits one employee entry for an employer: the person is chosen through PickActivity, rate and
 * balance are edited, and all are returned to the caller as extras with RESULT_OK. Every value
 * lives in the activityData bundle, which is saved and restored across recreation, and the rate
 * and balance fields are given that bundle and their key through bindDurationEditText. The
 * employer comes from the "id" and "name" extras, while a nonzero "_id" extra marks an existing
 * record to edit and zero a new one. Saving refuses an empty employee field and any pairing
 * EmployeeATable reports as already existing.
 */
package com.nortaria.timesheet.employees_a;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EmployeeATable;

/**
 * Activity to edit an employer's employee record.
 */
public class EmployeeAActivity extends AppCompatActivity {

    /**
     * Holds the keys employerId, _id, employeeId, rate and balance; it is replaced as a whole by
     * the saved bundle on recreation.
     */
    Bundle activityData;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Return from selecting an employee
                if (activityData != null) activityData.putLong("employeeId", data.getLongExtra("id", 0));
                EditText et = (EditText)findViewById(R.id.employee_edit);
                et.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_a);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // Created before the extras are read so the employer id has a place to go.
        activityData = new Bundle();
        final Bundle extras = getIntent().getExtras();

        // Read input
        if (extras != null) {
            // "name" is the employer's name used as title and "id" is the employer id; this
            // record's own id arrives separately as "_id".
            setTitle(extras.getString("name"));
            activityData.putLong("employerId", extras.getLong("id"));
        }

        final EditText rateEdit = (EditText)findViewById(R.id.rate_edit);
        final EditText balanceEdit = (EditText)findViewById(R.id.balance_edit);
        final ImageButton balanceHelpButton = (ImageButton)findViewById(R.id.balance_help_button);

        // Restore previously saved state
        if (savedInstanceState != null) {
            // The saved bundle replaces the one just filled, and it already holds the employer id
            // and any picked employee from before, so the fields are rebound from its values.
            if (savedInstanceState.containsKey("activityData")) {
                activityData = savedInstanceState.getBundle("activityData");
                TimesheetUtils.bindDurationEditText(rateEdit, activityData.getLong("rate"), activityData, "rate", null);
                TimesheetUtils.bindDurationEditText(balanceEdit, activityData.getLong("balance"), activityData, "balance", null);
            }
        } else {
            Intent intent = getIntent();
            activityData.putLong("_id", intent.getLongExtra("_id", 0));
            // A nonzero "_id" means an existing record, whose employee name, rate, balance and
            // employee id come from the intent.
            if (intent.getLongExtra("_id", 0) != 0) {
                EditText et = (EditText)findViewById(R.id.employee_edit);
                et.setText(intent.getStringExtra("employeeName"));

                activityData.putLong("rate", intent.getLongExtra("rate", 0));
                activityData.putLong("balance", intent.getLongExtra("balance", 0));
                activityData.putLong("employeeId", intent.getLongExtra("employeeId", 0));

                // The employer name stays the title and the subtitle says an existing employee is
                // being edited.
                TimesheetUtils.setTitleAndSubtitle(EmployeeAActivity.this, extras.getString("name"), getString(R.string.employee) +" - " + getString(R.string.editing_item));
            } else {
                activityData.putLong("rate", 0);
                activityData.putLong("balance", 0);
                TimesheetUtils.setTitleAndSubtitle(EmployeeAActivity.this, extras.getString("name"), getString(R.string.employee) +" - " + getString(R.string.new_item));
            }
            // Both branches bind from the intent extras, which are 0 for a new record and so match
            // the zeros stored above.
            TimesheetUtils.bindDurationEditText(rateEdit, intent.getLongExtra("rate", 0), activityData, "rate", null);
            TimesheetUtils.bindDurationEditText(balanceEdit, intent.getLongExtra("balance", 0), activityData, "balance", null);
        }

        final EditText employeeEdit = findViewById(R.id.employee_edit);
        // The employee field is not typed into: each time it gains focus the picker opens.
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employeeEdit) {
                    if (hasFocus) selectEmployee(null);
                }
            }
        });

        balanceHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimesheetUtils.showMessageDialog(
                        EmployeeAActivity.this,
                        getString(R.string.beginning_balance),
                        getString(R.string.beginning_balance_tip)
                );
            }
        });

        // Both icons are tinted through TimesheetUtils.tintImageIcon.
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.employee_arrow));
        TimesheetUtils.tintImageIcon(this, balanceHelpButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home closes without setResult, so the caller sees RESULT_CANCELED and saves nothing.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            EditText et = (EditText)findViewById(R.id.employee_edit);
            // Only the visible name text is checked, not whether an employee id was stored.
            if (et.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.employee), Toast.LENGTH_SHORT).show();
                return true;
            }

            EmployeeATable plan = new EmployeeATable();
            // The test entry carries only the employer, employee and record ids, with rate and
            // balance left null.
            Employee testEmployee = new Employee(activityData.getLong("employerId"), activityData.getLong("employeeId"), null, null, activityData.getLong("_id"));
            if (plan.exists(testEmployee)) {
                Toast.makeText(this, getResources().getString(R.string.same_record_plan), Toast.LENGTH_SHORT).show();
                return true;
            }

            EditText rateEdit = (EditText)findViewById(R.id.rate_edit);
            Intent intent = new Intent();

            // The result holds the record id (0 for a new one), the employee id, rate and balance
            // from activityData; the employer id is not included.
            intent.putExtra("_id", activityData.getLong("_id"));
            intent.putExtra("employeeId", activityData.getLong("employeeId"));
            intent.putExtra("rate", activityData.getLong("rate"));
            intent.putExtra("balance", activityData.getLong("balance"));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the bundle keeps a picked employee and edited values through recreation, where
        // onCreate reads it back.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }

    /**
     * The View argument is not read, so the focus listener can pass null.
     */
    public void selectEmployee(View v) {
        // Open the employee picker
        Intent intent = new Intent(this, PickActivity.class);
        try {
            // Resolve the activity for the Intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 0);
                // Request code 1 sends the picker's result to onActivityResult.
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeAActivity.selectEmployee", e);
        }
    }
}
