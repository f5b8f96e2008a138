/*
 * Editor screen for an MUnit's name and code that saves nothing itself and returns the values to
 * the activity that started it. The incoming "id" extra picks the mode: 0 means a new item,
 * anything else means editing, with the fields pre-filled from the "name" and "code" extras. The
 * id is kept in the state bundle, which is saved and restored across recreation so the result
 * still carries it. Save checks that both fields are non-blank, then returns RESULT_OK with
 * "name", "code" and "id". Closing with the home button returns no result.
 */
package com.nortaria.timesheet.munits;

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

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class MUnitActivity extends AppCompatActivity {

    /**
     * Holds "recordId", the id taken from the launching intent. It is saved under "activityData"
     * and replaced on restore.
     */
    Bundle state;

    /**
     * Validates the name input field; the name is required
     */
    private boolean validateName() {
        EditText nameEditText = (EditText) findViewById(R.id.name_edit);
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        boolean toReturn = true;

        // Blank or whitespace-only input fails, but on save the untrimmed text is sent, so "  kg "
        // passes and goes back with its spaces.
        if (nameEditText.getText().toString().trim().isEmpty()) {
            textInputLayout.setError(getString(R.string.err_msg_name));
            // Focus moves to the invalid field so the user can correct it.
            focusAndShowKeyboard(nameEditText);
            toReturn = false;
        } else {
            // A valid value clears any error shown by an earlier failed save.
            textInputLayout.setErrorEnabled(false);
        }
        return toReturn;
    }

    /**
     * Same rule as validateName, applied to the code field with its own error message.
     */
    private boolean validateCode() {
        EditText codeEditText = (EditText) findViewById(R.id.code_edit);
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.input_layout_code);
        boolean toReturn = true;

        if (codeEditText.getText().toString().trim().isEmpty()) {
            textInputLayout.setError(getString(R.string.err_msg_code));
            focusAndShowKeyboard(codeEditText);
            toReturn = false;
        } else {
            textInputLayout.setErrorEnabled(false);
        }
        return toReturn;
    }

    private void focusAndShowKeyboard(View view) {
        // The keyboard is forced visible only if the field actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Activity creation method
     * @param savedInstanceState the saved state
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munit);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.m_unit),
                getString(R.string.new_item_fm));

        state = new Bundle();
        final Intent intent = getIntent();

        // A missing "id" extra yields 0, which is treated as a new item both here and in the
        // result.
        state.putLong("recordId", intent.getLongExtra("id", 0L));
        if (intent.getLongExtra("id", 0L) != 0) {
            TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.m_unit),
                    getString(R.string.editing_item));
            // Pre-filling happens only on a fresh start. After recreation the fields keep the text
            // they restored, so the user's edits are not overwritten.
            if (savedInstanceState == null)
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ((EditText) findViewById(R.id.name_edit)).setText(intent.getStringExtra("name"));
                        ((EditText) findViewById(R.id.code_edit)).setText(intent.getStringExtra("code"));
                    }
                }, 100);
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
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // The name is checked first and the code only if the name passes, so at most one field
            // shows an error per save.
            if (!validateName()) {
                return true;
            }
            if (!validateCode()) {
                return true;
            }
            EditText nameEditText = (EditText) findViewById(R.id.name_edit);
            EditText codeEditText = (EditText) findViewById(R.id.code_edit);
            Intent intent = new Intent();
            intent.putExtra("name", nameEditText.getText().toString());
            // Read from state rather than the intent, so it is the restored value after
            // recreation; it is 0 for a new item.
            intent.putExtra("id", state.getLong("recordId"));
            intent.putExtra("code", codeEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the saved bundle replaces the one
        // onCreate built from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            state = savedInstanceState.getBundle("activityData");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The state bundle is stored before calling super, under the same key that
        // onRestoreInstanceState reads.
        savedInstanceState.putBundle("activityData", state);
        super.onSaveInstanceState(savedInstanceState);
    }

}
