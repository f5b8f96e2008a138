/*
 * Lets the user edit a time type's name, code and colour on a form and hands the values back to
 * the caller as a result instead of writing them itself. onCreate reads the id from the launching
 * intent, keeps it in activityData under "recordId" and pre-fills the fields only when that id is
 * non-zero. Saving runs validate on the name, then the code, and finishes with RESULT_OK only when
 * both pass. The activityData bundle is the state carried across recreation: onSaveInstanceState
 * stores it with the current colour, and onRestoreInstanceState reads it back and reapplies that
 * colour to the button.
 */
package com.nortaria.timesheet.time_types;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ColorImageButton;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

/**
 * Editor for a time type: name, code and colour, the three columns TimeTypeTable stores. With
 * RESULT_OK it returns "name", "code", "color" and the "id" it was opened with (0 for a new one).
 */
public class TimeTypeActivity extends AppCompatActivity {

    /**
     * Holds the record id under "recordId" and, once state has been saved, the colour under
     * "color"; a restored bundle replaces it whole.
     */
    Bundle activityData;

    private void focusAndShowKeyboard(View view) {
        // The soft input mode is changed only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A text that is empty or only whitespace is refused with the given error on its input layout.
     */
    private boolean validate(int editId, int layoutId, int errorId) {
        EditText edit = (EditText) findViewById(editId);
        TextInputLayout layout = (TextInputLayout) findViewById(layoutId);
        // Trimming makes a text of only spaces count as empty, but the save step sends the
        // untrimmed text, so " Night " passes and is returned with its spaces.
        if (edit.getText().toString().trim().isEmpty()) {
            layout.setError(getString(errorId));
            focusAndShowKeyboard(edit);
            return false;
        }
        // Turning the error off clears a message left by an earlier failed save.
        layout.setErrorEnabled(false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        activityData = new Bundle();
        Intent intent = getIntent();
        // A missing "id" extra defaults to 0, the new-item case; copying it into activityData lets
        // it survive recreation through the saved bundle.
        activityData.putLong("recordId", intent.getLongExtra("id", 0));

        if (intent.getLongExtra("id", 0) != 0) {
            TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.time_type), getString(R.string.editing_item));
            // Filled only on first creation; after recreation the views restore their own state.
            if (savedInstanceState == null) {
                ((EditText) findViewById(R.id.name_edit)).setText(intent.getStringExtra("name"));
                ((EditText) findViewById(R.id.code_edit)).setText(intent.getStringExtra("code"));
                ((ColorImageButton) findViewById(R.id.colorButton)).setColor(intent.getIntExtra("color", 0));
            }
        } else {
            TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.time_type), getString(R.string.new_item));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button, shown as a clear icon, finishes without setResult, so the caller
        // receives the default cancelled result and stores nothing.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // The name is checked first; with both empty only the name error shows.
            if (!validate(R.id.name_edit, R.id.input_layout_name, R.string.err_msg_name)) {
                return true;
            }
            if (!validate(R.id.code_edit, R.id.input_layout_code, R.string.err_msg_code)) {
                return true;
            }
            Intent intent = new Intent();
            // The id is taken from activityData rather than the intent, so after recreation the
            // restored bundle supplies it; 0 tells the caller to add rather than update.
            intent.putExtra("id", activityData.getLong("recordId"));
            intent.putExtra("name", ((EditText) findViewById(R.id.name_edit)).getText().toString());
            intent.putExtra("code", ((EditText) findViewById(R.id.code_edit)).getText().toString());
            intent.putExtra("color", ((ColorImageButton) findViewById(R.id.colorButton)).getBtnColor());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Without a saved "activityData" entry, the bundle built in onCreate is kept and the
        // button's colour is left unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            activityData = savedInstanceState.getBundle("activityData");
            ((ColorImageButton) findViewById(R.id.colorButton)).setColor(activityData.getInt("color", 0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The chosen colour is kept with the id, so it survives recreation.
        activityData.putInt("color", ((ColorImageButton) findViewById(R.id.colorButton)).getBtnColor());
        // Stored under "activityData", the key that onRestoreInstanceState checks before reading
        // it back.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }
}
