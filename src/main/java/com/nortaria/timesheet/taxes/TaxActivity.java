/*
 * Edits one tax's name and percent and returns them to the caller as an activity result. An
 * incoming "id" extra other than 0 switches the screen to editing and fills the fields from the
 * "name" and "percent" extras; with no id the percent field starts at 0. The record id is kept in
 * the state bundle, which onSaveInstanceState stores under "activityData" and
 * onRestoreInstanceState reads back, so a recreated screen still returns the same id. Saving needs
 * a non-blank name and a nonzero percent before "name", "id" and "percent" are sent back with
 * RESULT_OK.
 */
package com.nortaria.timesheet.taxes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class TaxActivity extends AppCompatActivity {

    /**
     * Holds only "recordId"; replaced by the saved copy when the activity is restored.
     */
    Bundle state;

    /**
     * The keyboard is forced visible only when focus actually moved to the view.
     */
    private void requestFocusWithKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Marks an empty or whitespace-only name with the layout's error text and focuses the field,
     * otherwise clears the error; returns false on failure.
     */
    private boolean validateName() {

        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout nameTIL = (TextInputLayout) findViewById(R.id.input_layout_name);

        boolean bSuccess = true;

        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameTIL.setError(getString(R.string.err_msg_name));
            requestFocusWithKeyboard(nameEdit);
            bSuccess = false;
        } else {
            nameTIL.setErrorEnabled(false);
        }

        return bSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(TaxActivity.this, getString(R.string.tax), getString(R.string.new_item));

        state = new Bundle();

        final EditText percentEdit=(EditText) findViewById(R.id.percent_edit);


        final Intent intent = getIntent();


        // 0 stands for a new record and is sent back unchanged as the result id.
        state.putLong("recordId", intent.getLongExtra("id", 0));

        if (intent.getLongExtra("id", 0) != 0) {
            TimesheetUtils.setTitleAndSubtitle(TaxActivity.this, getString(R.string.tax), getString(R.string.editing_item));
            Handler handler = new Handler();
            // Fields are filled only on first creation, so text restored after recreation is not
            // overwritten by the intent values; the fill runs 100 ms later on the main thread.
            if (savedInstanceState == null) handler.postDelayed(new Runnable() {
                public void run() {
                    ((EditText) findViewById(R.id.name_edit)).setText(intent.getStringExtra("name"));

                    // A missing "percent" extra shows as "0.0".
                    percentEdit.setText(Float.toString(intent.getFloatExtra("percent",0)));


                }
            }, 100);
        }
        else {


            // Float.toString(0) gives "0.0" as the starting text for a new tax.
            percentEdit.setText(Float.toString(0));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow, shown as a clear icon, closes without setting a result, so the caller sees
        // a cancel.
        if (id == android.R.id.home) {
            finish();

        } else if (id == R.id.action_save) {
            if (!validateName()) {
                return true;
            }

            EditText percent_edit = (EditText) findViewById(R.id.percent_edit);

            float dTaxPercent = TimesheetUtils.parseFloatSafe(percent_edit.getText().toString());

            // A percent that parses to 0 counts as unfilled, so a 0% tax cannot be saved.
            if (dTaxPercent == 0) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.percent), Toast.LENGTH_SHORT).show();
                return true;
            }

            EditText nameET = (EditText) findViewById(R.id.name_edit);

            Intent data = new Intent();
            data.putExtra("name", nameET.getText().toString());
            // Taken from state rather than the intent so the id survives recreation through the
            // saved bundle.
            data.putExtra("id", state.getLong("recordId"));
            // Parsed again from the same field text, so it equals the value checked above.
            data.putExtra("percent", TimesheetUtils.parseFloatSafe(percent_edit.getText().toString()));
            setResult(RESULT_OK, data);
            finish();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                // Replaces the bundle built in onCreate; when no saved copy exists the onCreate
                // bundle stays.
                state = savedInstanceState.getBundle("activityData");

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("activityData", state);
        super.onSaveInstanceState(outState);
    }
}
