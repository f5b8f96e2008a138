/*
 * Edit screen for one project's name and color, used both to create and to edit a project. The _id
 * in the starting intent selects the mode: a non-zero id means editing and fills in the name and
 * color, while 0 means a new project. On save it returns the id, the name and the color with
 * RESULT_OK and leaves storage to the caller. The id and the chosen color live in activityData,
 * which is saved and restored across recreation.
 */
package com.nortaria.timesheet.projects_a;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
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

public class ProjectAActivity extends AppCompatActivity {
    /**
     * State that survives recreation: _id (0 for a new project), employerId from the extras and,
     * once saved, the button color.
     */
    Bundle activityData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_a);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        activityData = new Bundle();

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The caller's extras carry the employer under the key "id"; it is stored here as
            // employerId.
            activityData.putLong("employerId", extras.getLong("id"));
        }

        final Intent intent = getIntent();
        // The value is 0 when the intent has no _id, and 0 selects the new-project branch below.
        activityData.putLong("_id", intent.getLongExtra("_id", 0));

        if (intent.getLongExtra("_id", 0) != 0) {
            // On first creation the name is filled in 100 ms later on the main thread, after onCreate has returned.
            if (savedInstanceState == null) new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText name = (EditText) findViewById(R.id.name_edit);
                    name.setText(intent.getStringExtra("projectName"));

                }
            }, 100);

            ColorImageButton btn = (ColorImageButton) findViewById(R.id.colorButton);
            // The color falls back to 0 when the intent has no color extra.
            btn.setColor(intent.getIntExtra("color", 0));

            // The title is the "name" extra, and the subtitle marks the screen as editing or new.
            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"), getString(R.string.project) + " - " + getString(R.string.editing_item));
        } else {
            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"), getString(R.string.project) + " - " + getString(R.string.new_item));
        }
    }

    /**
     * Asks for the soft keyboard only when the view actually takes focus.
     */
    private void focusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A name made only of whitespace counts as empty. On failure the error is shown on the input
     * layout and the field takes focus; on success the error area is turned off.
     */
    private boolean validateName() {
        EditText name = (EditText) findViewById(R.id.name_edit);
        TextInputLayout nameInputLayout = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (name.getText().toString().trim().isEmpty()) {
            nameInputLayout.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(name);
            return false;
        } else {
            nameInputLayout.setErrorEnabled(false);
        }

        return true;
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
            if (!validateName()) {
                // Returning true consumes the click, so the screen stays open for correction.
                return true;
            }
            EditText name = (EditText) findViewById(R.id.name_edit);
            ColorImageButton color = (ColorImageButton) findViewById(R.id.colorButton);

            Intent intent = new Intent();
            // The id this screen was opened with is sent back, so 0 tells the caller it is a new
            // project. The name goes back as typed, without trimming.
            intent.putExtra("_id", activityData.getLong("_id"));
            intent.putExtra("name", name.getText().toString());
            intent.putExtra("color", color.getBtnColor());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                activityData = savedInstanceState.getBundle("activityData");
                if (activityData != null) {
                    ColorImageButton color = (ColorImageButton) findViewById(R.id.colorButton);
                    color.setColor(activityData.getInt("color", 0));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current button color is copied into activityData first, so the bundle put into
        // outState carries it.
        ColorImageButton color = (ColorImageButton) findViewById(R.id.colorButton);
        activityData.putInt("color", color.getBtnColor());

        outState.putBundle("activityData", activityData);

        super.onSaveInstanceState(outState);
    }

}
