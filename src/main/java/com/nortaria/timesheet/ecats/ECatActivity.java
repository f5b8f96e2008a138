/*
 * Screen that creates or edits one category name and returns it to the activity that launched it.
 * onCreate reads an id extra from the launching intent. Zero means a new item; any other value
 * switches the subtitle to editing and fills the name field from the name extra. The id is kept in
 * recordArgs, which is saved and restored when the activity is recreated. The save action
 * validates the name and returns it with that id as RESULT_OK extras.
 */
package com.nortaria.timesheet.ecats;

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

public class ECatActivity extends AppCompatActivity {
    /**
     * Holds recordId, the id being edited or 0 for a new item; it is the only state this screen
     * saves itself.
     */
    Bundle recordArgs;

    /**
     * Shows the soft keyboard only when the view actually accepted focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Fails on a name that is empty after trimming, such as "   ", by showing the error on the
     * layout and focusing the field. Otherwise it clears any earlier error. Returns whether the
     * name passed.
     */
    private boolean validateName() {
        EditText name = (EditText) findViewById(R.id.name_edit);
        TextInputLayout input_layout_name = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (name.getText().toString().trim().isEmpty()) {
            input_layout_name.setError(getString(R.string.err_msg_name));
            focusView(name);
            return false;
        } else {
            input_layout_name.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.ecat), getString(R.string.new_item_fm));
        recordArgs = new Bundle();

        final Intent intent = getIntent();
        // The id is stored even when it is 0, so the save path always finds a recordId key. The
        // default of 0 also covers a launch with no id extra.
        recordArgs.putLong("recordId", intent.getLongExtra("id", 0));
        if (intent.getLongExtra("id", 0) != 0) {
            // editing existing category, populate the fields
            TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.ecat), getString(R.string.editing_item));

            final Handler handler = new Handler();
            // On first creation, the name is filled in on the main thread 100 ms after onCreate.
            if (savedInstanceState == null) handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped after recreation, so text the EditText restored from its own saved
                    // state, possibly edited by the user, is not overwritten with the original
                    // name.
                    EditText name = (EditText) findViewById(R.id.name_edit);
                    name.setText(intent.getStringExtra("name"));
                }
            }, 100);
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

        boolean handled = true;

        // Home, shown as the clear icon, finishes without calling setResult, so the caller
        // receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // An invalid name keeps the screen open, and the click is still reported as handled.
            if (!validateName()) {
                return handled;
            }

            EditText name = (EditText) findViewById(R.id.name_edit);

            Intent intent = new Intent();
            intent.putExtra("name", name.getText().toString());
            // Returns the id stored at creation, which is 0 for a new item.
            intent.putExtra("id", recordArgs.getLong("recordId"));

            setResult(RESULT_OK, intent);
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, which has already rebuilt recordArgs from the intent. The
        // saved bundle replaces it only when one is present.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            this.recordArgs          = savedInstanceState.getBundle("activityData");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // recordArgs is written before super so it travels in the same saved state.
        outState.putBundle("activityData", recordArgs);

        super.onSaveInstanceState(outState);
    }
}
