/*
 * Edits a shift type: its name, a duration entered as hours and minutes, a start time of day, and
 * a time type chosen in PickActivity, with a BreaksFragment shown below. Values that are not plain
 * text fields, such as ids, the employer and the start time, live in the formData Bundle, which is
 * saved and restored with the instance state. onCreate fills the form from intent extras when
 * "_id" is nonzero; otherwise it uses the start of the current day as the start time. Saving
 * checks the fields in order and hands the values back to the caller in a RESULT_OK intent.
 */
package com.nortaria.timesheet.shift_types;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shift_types.breaks.BreaksFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ShiftTypeActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    //bundle
    Bundle formData;

    /**
     * Keeps the keyboard open only when the view actually took focus.
     */
    private void focusWithKeyboard(View view) {

        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    //show fragment
    private void showFragment(android.support.v4.app.Fragment f) {

        // Replaces whatever fragment_container holds; any exception, such as IllegalStateException
        // from a commit after the state was saved, is logged instead of thrown.
        try {
            //get fragment manager
            FragmentManager fm = getSupportFragmentManager();

            //create transaction
            FragmentTransaction ft = fm.beginTransaction();

            //set animation
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            //container view id
            int viewId = R.id.fragment_container;

            //insert fragment
            ft.replace(viewId, f);

            //commit
            ft.commit();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTypeActivity.insertFragment", e);
        }

    }

    /**
     * A name of only whitespace counts as empty; the error shows on the TextInputLayout, and a
     * valid name clears and disables it.
     */
    private boolean validateName() {

        EditText nameView = (EditText) findViewById(R.id.name_edit);
        TextInputLayout layout = (TextInputLayout) findViewById(R.id.input_layout_name);

        //show error if name is empty
        if (nameView.getText().toString().trim().isEmpty()) {

            layout.setError(getString(R.string.err_msg_name));

            focusWithKeyboard(nameView);

            return false;

        } else {
            layout.setErrorEnabled(false);
        }

        return true;

    }

    private boolean validateMinutes() {

        int minutes;

        EditText minView = (EditText) findViewById(R.id.min_edit);

        //get minutes
        minutes = 0;

        try {
            // Text that does not parse leaves minutes at 0, which passes; only values above 59
            // fail, so "75" is rejected and "" is accepted.
            minutes = Integer.parseInt(minView.getText().toString().trim());
        } catch (Exception e) {
        }

        //if minutes > 59
        if (minutes > 59) {

            //alert to correct them
            Toast.makeText(this, getString(R.string.err_msg_min59), Toast.LENGTH_SHORT).show();

            focusWithKeyboard(minView);

            return false;

        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //if result is OK
        if (resultCode == RESULT_OK) {

            //if requested to select time type
            if (requestCode == 1) {

                // Only the id goes into formData; the field below shows the picked name.
                if (formData != null) {

                    //save time type id
                    formData.putLong("timeTypeId",
                            data.getLongExtra("id", 0));

                }

                //update time type name
                EditText markView = (EditText) findViewById(R.id.time_type_edit);
                markView.setText(data.getStringExtra("name"));

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shift_type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // set up support action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        //create bundle for form data
        formData = new Bundle();

        // "id" here is the employer id, separate from "_id", the shift type id; the title setup
        // below also reads "name" from these extras.
        Bundle extras = getIntent().getExtras();

        //if there are extras
        if (extras != null) {

            //get employer id
            formData.putLong("employerId", extras.getLong("id"));

        }

        //onclick listener for start time field
        EditText startTime = (EditText) this.findViewById(R.id.start_time_edit);
        // The picker opens at the stored start time passed as "mDate", and the chosen time comes
        // back through onTimeSet because this activity is the listener.
        startTime.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v){

                //create time picker
                TimePickerFragment tp = new TimePickerFragment();

                //set on time set listener
                tp.setOnTimeSetListener(ShiftTypeActivity.this);

                //set context
                tp.setContext(ShiftTypeActivity.this);

                //create bundle
                Bundle b = new Bundle();

                if (formData != null) {
                    // 0 is the default when no start time is stored.
                    b.putLong("mDate", formData.getLong("startTime", 0));
                }

                //pass bundle to picker
                tp.setArguments(b);

                //show the dialog
                tp.show(getSupportFragmentManager(), "start time picker");

            }

        });

        //onfocuschange listener for time type field
        EditText timeTypeView = (EditText) this.findViewById(R.id.time_type_edit);
        // Gaining focus opens the time type picker at once, so focusing the field starts a
        // selection.
        timeTypeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (v == timeTypeView && hasFocus) {
                    selectTimeType(null);
                }

            }
        });

        Intent intent = getIntent();

        // "_id" 0 means a new shift type; it is stored so saving returns it and BreaksFragment
        // gets the same id.
        formData.putLong("_id", intent.getLongExtra("_id", 0));

        //if ishift type selected
        if (intent.getLongExtra("_id", 0) != 0) {

            //wait 100 miliseconds and set name
            new Handler().postDelayed(new Runnable() {

                // Sets the name after a 100 ms delay, and only on first creation, so text restored
                // after recreation is not overwritten.
                public void run() {

                    EditText nameView = (EditText) findViewById(R.id.name_edit);
                    if (savedInstanceState == null) {
                        nameView.setText(intent.getStringExtra("shiftTypeName"));
                    }

                }

            }, 100);

            EditText hourView = (EditText) findViewById(R.id.hour_edit);
            EditText minView = (EditText) findViewById(R.id.min_edit);

            //get duration
            long duration = intent.getLongExtra("duration", 0);

            //get hours
            long hours = 0;
            // duration is in minutes, e.g. 135 gives 2 hours and 15 minutes; a zero part leaves
            // its field empty, so 60 shows "1" and a blank minutes field.
            hours = duration / 60;

            //get minutes
            long mins = 0;
            mins = duration % 60;

            //if hours > 0 set hours
            if (hours > 0) {
                hourView.setText(Long.toString(hours));
            }

            //if minutes > 0 set minutes
            if (mins > 0) {
                minView.setText(Long.toString(mins));
            }

            // onRestoreInstanceState runs after onCreate and replaces formData, so after
            // recreation the saved values win over these extras.
            formData.putLong("startTime", intent.getLongExtra("startTime", 0));

            formData.putLong("timeTypeId", intent.getLongExtra("timeTypeId", 0));

            timeTypeView.setText(intent.getStringExtra("timeTypeName"));

            //set title and subtitle
            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"),
                    getString(R.string.shift_type) + " - " + getString(R.string.editing_item));

        } else {//if add new mode

            //get current time from calendar
            Calendar calendar = GregorianCalendar.getInstance();
            // The start of the current day becomes the default start time for a new shift type.
            long currentTime = calendar.getTimeInMillis();

            //set current time
            formData.putLong("startTime", PeriodUtils.startOfDay(currentTime));

            //set title and subtitle
            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"),
                    getString(R.string.shift_type) + " - " + getString(R.string.new_item_fm));

        }

        //create formatter
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);

        //set start time
        startTime.setText(timeFormat.format(formData.getLong("startTime")));

        //set background color for scrollview
        NestedScrollView background = (NestedScrollView) findViewById(R.id.nsv);
        // The scroll area takes the app's card background colour.
        int backColor = TimesheetUtils.getCardBackgroundColor(this);
        background.setBackgroundColor(backColor);

        //set image color
        ImageView arrowView = (ImageView) findViewById(R.id.time_type_arrow);
        TimesheetUtils.tintImageIcon(this, arrowView);


        // The breaks list is tied to the shift type id, which is 0 for a new one.
        BreaksFragment bf = new BreaksFragment();

        Bundle args = new Bundle();

        args.putLong("shiftTypeId", formData.getLong("_id"));

        bf.setArguments(args);

        // On recreation the FragmentManager restores the existing fragment, so it is not replaced
        // by a new one.
        if (savedInstanceState == null) {
            showFragment(bf);
        }

    }

    //initialize options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //inflate menu
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {

            // Home shows a clear icon and finishes without setResult, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home:
                //close activity
                finish();
                return true;
            // validateName runs first and short-circuits, so minutes are checked only once the
            // name passes, and each failure shows its own message.
            case R.id.action_save:

                //check for validation and save if valid
                if (validateName() && validateMinutes()) {

                    //if time type is empty
                    EditText marksView = (EditText) findViewById(R.id.time_type_edit);
                    // An empty time type shows a toast and keeps the activity open; returning true
                    // marks the menu event as handled.
                    if (marksView.getText().toString().isEmpty()) {

                        Toast.makeText(ShiftTypeActivity.this, getString(R.string.fill_field) + " " + getResources().getString(R.string.time_type), Toast.LENGTH_SHORT).show();

                        return true;
                    }

                    EditText nameView = (EditText) findViewById(R.id.name_edit);
                    EditText hourView = (EditText) findViewById(R.id.hour_edit);
                    EditText minView = (EditText) findViewById(R.id.min_edit);

                    //get hours and minutes
                    long hours = 0;
                    long minutes = 0;

                    // A parse failure keeps whatever was parsed before it and sets minutes to 0:
                    // hours "3" with minutes "x" gives 180, while an unparsable hours value leaves
                    // both at 0.
                    try {

                        if (!hourView.getText().toString().trim().isEmpty()) {
                            hours = Long.parseLong(hourView.getText().toString().trim());
                        } else {
                            hours = 0;
                        }

                        if (!minView.getText().toString().trim().isEmpty()) {
                            minutes = Long.parseLong(minView.getText().toString().trim());
                        } else {
                            minutes = 0;
                        }

                    } catch (Exception e) {
                        minutes = 0;
                    }

                    // The result carries the duration in minutes, the same unit onCreate splits,
                    // so 2 hours and 15 minutes return 135.
                    Intent data = new Intent();

                    data.putExtra("_id", formData.getLong("_id"));

                    //get shift type name
                    data.putExtra("name", nameView.getText().toString());

                    //get duration
                    data.putExtra("duration", minutes + hours * 60);

                    //get start time
                    data.putExtra("startTime", formData.getLong("startTime"));

                    //time type id
                    data.putExtra("timeTypeId", formData.getLong("timeTypeId"));

                    //set result
                    setResult(AppCompatActivity.RESULT_OK, data);

                    // The result is set before finish so the caller receives the data.
                    finish();

                    return true;

                }

                // Validation failed and its message is already shown; the activity stays open.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        // formData is replaced only when onSaveInstanceState stored it under "activityData".
        if (savedInstanceState.containsKey("activityData")) {
            this.formData = savedInstanceState.getBundle("activityData");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // formData is put into outState before super so it is saved together with the views'
        // state.
        outState.putBundle("activityData", this.formData);
        super.onSaveInstanceState(outState);
    }

    /**
     * The start time becomes today's date at the chosen hour and minute with seconds and
     * milliseconds at 0, e.g. picking 9:30 gives 09:30:00.000 today in local time.
     */
    @Override
    //setup start time
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        //get calendar current object
        Calendar c = GregorianCalendar.getInstance();

        //set hour
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);

        //set minute
        c.set(Calendar.MINUTE, minute);

        //reset seconds and milliseconds
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        //save new start time
        formData.putLong("startTime", c.getTimeInMillis());

        //get start time view
        EditText startTimeView = (EditText) findViewById(R.id.start_time_edit);
        // Shown with the device's 12- or 24-hour time format, the same format onCreate uses.
        startTimeView.setText(android.text.format.DateFormat.getTimeFormat(this).format(formData.getLong("startTime")));

    }

    /**
     * The view argument is not used, so the focus listener can pass null; request code 1 and
     * fragment type 1 match the branch in onActivityResult.
     */
    public void selectTimeType(View view) {

        //get intent to need activity
        Intent intent = new Intent(this, PickActivity.class);

        try {

            //if there is any activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                //send fragment type as extra
                intent.putExtra("fragment_type", 1);

                //start activity for result
                startActivityForResult(intent, 1);
            }

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeAActivity.selectEmployee", e);
        }


    }

}
