/*
 * Edits one break of a shift type: its length in minutes, when it starts as a number of minutes
 * into the shift, and whether it is paid. On first open the intent fills the fields when a
 * non-zero "_id" marks an existing break, and the title switches to editing. A "state" bundle
 * keeps "_id" and "shiftTypeId" across rotation. Save validates the input and returns "_id",
 * "duration", "afterHours" (total minutes) and "paid" with RESULT_OK; the home button closes the
 * screen without a result.
 */
package com.nortaria.timesheet.shift_types.breaks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class BreakActivity extends AppCompatActivity {

    /**
     * Holds the break's "_id" (0 for a new break) and "shiftTypeId"; it is saved in
     * onSaveInstanceState and restored in onCreate, so both survive rotation.
     */
    Bundle state;

    /**
     * Only a minute value above 59 fails; text that cannot be parsed counts as 0 and passes.
     */
    private boolean validateAfterMinutes() {
        boolean isValid = true;
        EditText afterMinEdit = (EditText) findViewById(R.id.after_min_edit);
        int mins = 0;
        try {
            mins = Integer.parseInt(afterMinEdit.getText().toString().trim());
        } catch(Exception e) {
        }
        if (mins > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59),
                        Toast.LENGTH_SHORT).show();
            afterMinEdit.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string._break),
                getString(R.string.new_item));
        state = new Bundle();
        // restore state after device rotation
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                state = savedInstanceState.getBundle("activityData");
            }
            // A restored non-zero _id means an existing break, so the subtitle goes back to
            // editing, because setContentView starts over with the new-item subtitle.
            if (state.getLong("_id") != 0) {
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string._break),
                        getString(R.string.editing_item));
            }
        } else {   //first open of the activity
            Intent intent = getIntent();
            if (intent != null) {
                // The shift type id is kept in state but not sent back in the result.
                state.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
            }
            EditText afterHoursEdit = (EditText) findViewById(R.id.after_hour_edit);
            EditText afterMinEdit = (EditText) findViewById(R.id.after_min_edit);

            Intent receivedData = getIntent();
            state.putLong("_id", receivedData.getLongExtra("_id", 0));
            if (receivedData.getLongExtra("_id", 0) != 0) {

                EditText minEdit = (EditText) findViewById(R.id.min_edit);
                minEdit.setText(Integer.toString(receivedData.getIntExtra("duration", 0)));

                int afterHours = receivedData.getIntExtra("afterHours", 0);
                // The "afterHours" extra is a total of minutes split into the two fields, for
                // example 135 gives 2 hours and 15 minutes.
                int hours = afterHours / 60;
                int minutes = afterHours % 60;
                afterHoursEdit.setText(Integer.toString(hours));
                afterMinEdit.setText(Integer.toString(minutes));

                // The paid flag is stored as 1 or 0, and only 1 checks the box.
                boolean isPaid = receivedData.getIntExtra("paid", 0) == 1;
                ((CheckBox)findViewById(R.id.paid_box)).setChecked(isPaid);
                TimesheetUtils.setTitleAndSubtitle(this, getString(R.string._break),
                        getString(R.string.editing_item));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Closing this way sets no result, so the caller gets the default cancelled result.
            finish();
            return true;
        } else if (id == R.id.action_save) {
            EditText minEdit = (EditText) findViewById(R.id.min_edit);
            int duration = TimesheetUtils.parseIntSafe(minEdit.getText().toString());

            EditText afterHoursEdit = (EditText) findViewById(R.id.after_hour_edit);
            int afterHours = TimesheetUtils.parseIntSafe(afterHoursEdit.getText().toString());
            EditText afterMinEdit = (EditText) findViewById(R.id.after_min_edit);
            int afterMinutes = TimesheetUtils.parseIntSafe(afterMinEdit.getText().toString());

            int paid = ((CheckBox)findViewById(R.id.paid_box)).isChecked() ? 1 : 0;

            // A blank, zero or negative duration blocks saving and moves focus to the duration
            // field.
            if (duration <= 0) {
                Toast.makeText(this, getString(R.string.fill_field) + " " +
                        getResources().getString(R.string.duration),
                        Toast.LENGTH_SHORT).show();
                minEdit.requestFocus();
            } else if (!validateAfterMinutes()) {
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("_id", state.getLong("_id"));
                returnIntent.putExtra("duration", duration);
                // The two fields are joined back into one minute count, for example 2 hours and 15
                // minutes give 2 * 60 + 15 = 135.
                returnIntent.putExtra("afterHours", afterHours * 60 + afterMinutes);
                returnIntent.putExtra("paid", paid);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state bundle is stored under "activityData", the key onCreate looks for after
        // rotation.
        outState.putBundle("activityData", state);
        super.onSaveInstanceState(outState);
    }
}
