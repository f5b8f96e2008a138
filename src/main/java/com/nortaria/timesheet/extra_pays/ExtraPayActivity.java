/*
 * Edits one extra-pay record and hands it back to the calling screen as the activity result.
 * onCreate builds the spinners, then fills the form either from the launching intent (a non-zero
 * "_id" means an existing record) or from defaults for a new one. Values that no widget holds
 * directly (record and employer ids, start and end times, the duration value, the selected unit
 * id) live in the `state` Bundle; it is saved under "activityData" and merged back after
 * recreation. Every spinner or switch change re-runs updateFieldVisibility, which derives the
 * whole form layout from the current selections. Both time fields share one TimePickerDialog
 * callback, so the `settingStartTime` flag must be set before a picker is shown. Save validates
 * the form, packs every value into a result Intent under the same keys onCreate reads, and
 * finishes with RESULT_OK.
 */
package com.nortaria.timesheet.extra_pays;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.MUnitTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements OnTimeSetListener so that both the start and end time pickers report back through
 * onTimeSet.
 */
public class ExtraPayActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Holds the keys employerId, _id, start_time, end_time, value_long and m_unit_id. The save
     * handler reads the times, value_long and m_unit_id back from here, not from widgets.
     */
    private Bundle state;
    /**
     * Loaded once in onCreate. Its iteration order is also the entry order of the unit spinner,
     * which lets a spinner position be mapped back to a unit. It stays null if the table returns
     * null, and the spinner is then empty.
     */
    private List<MUnit> munits;
    /**
     * Set by whichever time field was clicked, just before its picker is shown. onTimeSet reads it
     * to decide whether the chosen time goes to start_time or end_time.
     */
    private boolean settingStartTime;

    /**
     * Forces the soft keyboard open only when the view actually took focus. The validators use
     * this to put the user straight into the field that failed.
     */
    private void focusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    
    /**
     * Maps a unit spinner position to a unit id by walking munits in the same order the spinner
     * entries were added. It also writes the id into state; the unit listener writes the returned
     * value again under the same key. If munits is null, it returns 0 and leaves state untouched.
     */
    private long selectMUnit(int position) {
        long id = 0L;
        if (munits != null) {
            int i = 0;
            for (MUnit m : munits) {
                id = m.getId();
                // The id is assigned before the position check, so the loop stops holding the id
                // at `position`. For ids [5, 8, 11] and position 2, id goes 5, 8, 11, and the loop
                // breaks with 11.
                if (i++ == position) break;
            }
            state.putLong("m_unit_id", id);
        }
        return id;
    }

    /**
     * Recomputes the enabled state and visibility of every dependent control from the current
     * spinner positions and switch states. It keeps no state of its own, so calling it repeatedly
     * is harmless. It runs once at the end of onCreate and again from every spinner and switch
     * listener.
     */
    private void updateFieldVisibility() {
        Spinner extraCalcMethod = (Spinner) findViewById(R.id.extra_calc_method);
        Spinner extraKindPeriod = (Spinner) findViewById(R.id.extra_kind_period);
        EditText etValue = (EditText) findViewById(R.id.value_edit);
        EditText etValueFloat = (EditText) findViewById(R.id.value_float_edit);
        RelativeLayout rlCalc = (RelativeLayout) findViewById(R.id.rl_calc);
        CardView cardViewConditions = (CardView) findViewById(R.id.conditions_cardView);
        Switch swTime = (Switch) findViewById(R.id.cond_time_switch);
        TextView tvStartTimeLabel = (TextView) findViewById(R.id.startTimeLabel);
        EditText etStartTime = (EditText) findViewById(R.id.start_time_edit);
        TextView tvEndTimeLabel = (TextView) findViewById(R.id.endTimeLabel);
        EditText etEndTime = (EditText) findViewById(R.id.end_time_edit);
        CheckBox chkNextDay = (CheckBox) findViewById(R.id.next_day_check);
        Switch swDays = (Switch) findViewById(R.id.cond_days_switch);
        CheckBox chk1 = (CheckBox) findViewById(R.id.day1_check);
        CheckBox chk2 = (CheckBox) findViewById(R.id.day2_check);
        CheckBox chk3 = (CheckBox) findViewById(R.id.day3_check);
        CheckBox chk4 = (CheckBox) findViewById(R.id.day4_check);
        CheckBox chk5 = (CheckBox) findViewById(R.id.day5_check);
        CheckBox chk6 = (CheckBox) findViewById(R.id.day6_check);
        CheckBox chk7 = (CheckBox) findViewById(R.id.day7_check);
        Switch swAfter = (Switch) findViewById(R.id.cond_after_switch);
        EditText etHours = (EditText) findViewById(R.id.hour_edit);
        EditText etMin = (EditText) findViewById(R.id.min_edit);
        TextView tvHoursLabel = (TextView) findViewById(R.id.hour_label);
        TextView tvMinLabel = (TextView) findViewById(R.id.minute_label);
        TextView tvStartLabel = (TextView) findViewById(R.id.start_label);
        Spinner mUnit = (Spinner) findViewById(R.id.m_unit_spinner);

        Switch taxable_switch = (Switch) findViewById(R.id.taxable_switch);

        Spinner extraKind = (Spinner) findViewById(R.id.extra_kind);
        Spinner extraCalcMetPeriod = (Spinner) findViewById(R.id.extra_calc_method_period);
        EditText etValueFloatPeriod = (EditText) findViewById(R.id.value_float_edit_period);

        // Hides all six value controls first, so that only the ones picked by the branch below
        // become visible, whatever was shown before.
        etValue.setVisibility(View.GONE);
        etValueFloat.setVisibility(View.GONE);
        mUnit.setVisibility(View.GONE);
        etValueFloatPeriod.setVisibility(View.GONE);
        extraCalcMethod.setVisibility(View.GONE);
        extraCalcMetPeriod.setVisibility(View.GONE);

        // Spinner positions are compared against ExtraPay constants. When the period spinner sits
        // at SIGN_POSITIVE, the first calculation-method spinner and its value fields apply;
        // otherwise the period method spinner applies.
        if (extraKindPeriod.getSelectedItemPosition() == ExtraPay.SIGN_POSITIVE) {
            extraCalcMethod.setVisibility(View.VISIBLE);
            // The STATE_PENDING and STATE_REJECTED positions take a float value. Every other
            // position uses etValue, the duration field bound to the "value_long" key.
            if (extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_PENDING || extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_REJECTED) {
                etValueFloat.setVisibility(View.VISIBLE);
            } else {
                etValue.setVisibility(View.VISIBLE);
            }
            // The unit spinner appears only for the STATE_APPROVED position, and only within the
            // SIGN_POSITIVE branch.
            if (extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_APPROVED) {
                mUnit.setVisibility(View.VISIBLE);
            }
        } else {
            extraCalcMetPeriod.setVisibility(View.VISIBLE);
            // The period float field appears only when the period method spinner is at KIND_TITLE;
            // at its other position, no value field is shown.
            if (extraCalcMetPeriod.getSelectedItemPosition() == ExtraPay.KIND_TITLE) {
                etValueFloatPeriod.setVisibility(View.VISIBLE);
            }
        }

        boolean timeEnabled;
        boolean afterEnabled;
        swTime.setEnabled(true);
        swAfter.setEnabled(true);
        // The time and "after" conditions exclude each other: whichever is checked disables the
        // other switch. If both arrive checked (for example from the intent), time wins and the
        // after inputs are disabled.
        if (swTime.isChecked()) {
            timeEnabled = true;
            afterEnabled = false;
            swAfter.setEnabled(false);
        } else if (swAfter.isChecked()) {
            timeEnabled = false;
            afterEnabled = true;
            swTime.setEnabled(false);
        } else {
            timeEnabled = false;
            afterEnabled = false;
        }

        // These inputs follow the derived flag, not their own switch. A checked after-switch
        // therefore still leaves its inputs disabled while the time switch is on.
        etHours.setEnabled(afterEnabled);
        etMin.setEnabled(afterEnabled);
        tvHoursLabel.setEnabled(afterEnabled);
        tvMinLabel.setEnabled(afterEnabled);
        tvStartLabel.setEnabled(afterEnabled);

        tvStartTimeLabel.setEnabled(timeEnabled);
        etStartTime.setEnabled(timeEnabled);
        tvEndTimeLabel.setEnabled(timeEnabled);
        etEndTime.setEnabled(timeEnabled);
        chkNextDay.setEnabled(timeEnabled);
        int visibility1;
        int visibility2;

        // Both groups share one rule. The after-condition and time-condition controls are hidden
        // when the calculation method is at STATE_OPEN or STATE_APPROVED. This reads
        // extraCalcMethod even in the period branch.
        if (extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_OPEN || extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_APPROVED) {
            visibility1 = View.GONE;
            visibility2 = View.GONE;
        } else {
            visibility1 = View.VISIBLE;
            visibility2 = View.VISIBLE;
        }
        swAfter.setVisibility(visibility1);
        etHours.setVisibility(visibility1);
        etMin.setVisibility(visibility1);
        tvHoursLabel.setVisibility(visibility1);
        tvMinLabel.setVisibility(visibility1);
        tvStartLabel.setVisibility(visibility1);

        swTime.setVisibility(visibility2);
        tvStartTimeLabel.setVisibility(visibility2);
        etStartTime.setVisibility(visibility2);
        tvEndTimeLabel.setVisibility(visibility2);
        etEndTime.setVisibility(visibility2);
        chkNextDay.setVisibility(visibility2);

        // Day boxes are only enabled or disabled, never cleared. Turning the days switch off and
        // on again keeps the earlier choice.
        if (swDays.isChecked()) {
            chk1.setEnabled(true);
            chk2.setEnabled(true);
            chk3.setEnabled(true);
            chk4.setEnabled(true);
            chk5.setEnabled(true);
            chk6.setEnabled(true);
            chk7.setEnabled(true);
        } else {
            chk1.setEnabled(false);
            chk2.setEnabled(false);
            chk3.setEnabled(false);
            chk4.setEnabled(false);
            chk5.setEnabled(false);
            chk6.setEnabled(false);
            chk7.setEnabled(false);
        }

        // The conditions card is hidden in the period branch, and also in the SIGN_POSITIVE branch
        // for the STATE_APPROVED and STATE_REJECTED methods. rlCalc is visible in both branches.
        if (extraKindPeriod.getSelectedItemPosition() == ExtraPay.SIGN_POSITIVE) {
            rlCalc.setVisibility(View.VISIBLE);
            if (extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_APPROVED || extraCalcMethod.getSelectedItemPosition() == ExtraPay.STATE_REJECTED) {
                cardViewConditions.setVisibility(View.GONE);
            } else {
                cardViewConditions.setVisibility(View.VISIBLE);
            }
        } else {
            rlCalc.setVisibility(View.VISIBLE);
            cardViewConditions.setVisibility(View.GONE);
        }

        // The taxable switch is shown only while the kind spinner is at MODE_FIXED. Its checked
        // value is still saved when it is hidden.
        if (extraKind.getSelectedItemPosition() == ExtraPay.MODE_FIXED) {
            taxable_switch.setVisibility(View.VISIBLE);
        } else {
            taxable_switch.setVisibility(View.GONE);
        }
    }

    /**
     * A name that is empty after trimming sets the error on the input layout and focuses the
     * field. Otherwise any previous error is cleared and the method returns true.
     */
    private boolean validateName() {
        EditText etName = (EditText) findViewById(R.id.name_edit);
        TextInputLayout layoutName = (TextInputLayout) findViewById(R.id.input_layout_name);
        if (etName.getText().toString().trim().isEmpty()) {
            layoutName.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(etName);
            return false;
        } else {
            layoutName.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Empty or non-numeric text counts as 0 and passes; only a parsed value above 59 fails. For
     * example, "75" shows a toast, focuses the minute field and returns false. The hour field is
     * not checked here.
     */
    private boolean validateMinutes() {
        EditText etMinute = (EditText) findViewById(R.id.min_edit);
        int minutes = 0;
        try {
            minutes = Integer.parseInt(etMinute.getText().toString().trim());
        } catch (Exception e) {
        }
        if (minutes > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59), Toast.LENGTH_SHORT).show();
            focusAndShowKeyboard(etMinute);
            return false;
        }
        return true;
    }

    /**
     * Sets up in a fixed order. Adapters are attached before any setSelection call. Then the
     * intent values or defaults are loaded, the time texts are shown from state, and listeners are
     * attached. The duration field is bound last, and updateFieldVisibility is called once
     * explicitly so the form matches the loaded values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_pay);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        // A new Bundle is made on every creation. After a recreation, onRestoreInstanceState runs
        // later and merges the saved values over what is filled in here.
        state = new Bundle();

        // The intent extra "id" is stored under a different key, employerId. Without extras, the
        // key is not set.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            state.putLong("employerId", extras.getLong("id"));
        }

        final Spinner extraKind = (Spinner) findViewById(R.id.extra_kind);
        // The entry order defines the positions that are compared against ExtraPay constants and
        // saved as "kind". Reordering these entries changes the meaning of stored records.
        List<String> extraInfos = new ArrayList<String>();
        extraInfos.add(getString(R.string.extra_pay));
        extraInfos.add(getString(R.string.deduction));
        // In night mode, a second adapter with the white item layout replaces this one. This
        // adapter is built either way.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, extraInfos);
        extraKind.setAdapter(TimesheetUtils.isNightMode(this) ?
                new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, extraInfos) :
                adapter);

        final Spinner extraKindPeriod = (Spinner) findViewById(R.id.extra_kind_period);
        List<String> extraPeriods = new ArrayList<String>();
        extraPeriods.add(getString(R.string.ot_for_shift));
        extraPeriods.add(getString(R.string.for_period));
        ArrayAdapter<String> adapterExKPer = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, extraPeriods);
        extraKindPeriod.setAdapter(TimesheetUtils.isNightMode(this) ?
                new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, extraPeriods) :
                adapterExKPer);

        final Spinner extraCalcMethod = (Spinner) findViewById(R.id.extra_calc_method);
        // Five methods at positions 0 to 4. The saved "calc_method" is the position in whichever
        // method spinner the period branch uses.
        List<String> extraCalcMethods = new ArrayList<String>();
        extraCalcMethods.add(getString(R.string.flat_amount));
        extraCalcMethods.add(getString(R.string.hourly_amount));
        extraCalcMethods.add(getString(R.string.multiplier));
        extraCalcMethods.add(getString(R.string.piece_rate));
        extraCalcMethods.add(getString(R.string.percent));
        ArrayAdapter<String> adapterExCalMe = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, extraCalcMethods);
        extraCalcMethod.setAdapter(TimesheetUtils.isNightMode(this) ?
                new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, extraCalcMethods) :
                adapterExCalMe);

        final Spinner extraCalcMetPeriod = (Spinner) findViewById(R.id.extra_calc_method_period);
        List<String> extraCalcMetPeriods = new ArrayList<String>();
        extraCalcMetPeriods.add(getString(R.string.enter_manually));
        extraCalcMetPeriods.add(getString(R.string.percent));
        ArrayAdapter<String> adapterExCalMet = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, extraCalcMetPeriods);
        extraCalcMetPeriod.setAdapter(TimesheetUtils.isNightMode(this) ?
                new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, extraCalcMetPeriods) :
                adapterExCalMet);


        // Entries are unit codes added in munits order, so spinner position i refers to the i-th
        // unit, as selectMUnit assumes.
        Spinner mUnit = (Spinner) findViewById(R.id.m_unit_spinner);
        List<String> mu = new ArrayList<String>();
        MUnitTable mUnitTable = new MUnitTable();
        munits = mUnitTable.getAllRecords(null);
        if (munits != null) {
            for (MUnit m : munits) {
                mu.add(m.getCode());
            }
        }
        ArrayAdapter<String> adapterMu = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, mu);
        mUnit.setAdapter(TimesheetUtils.isNightMode(this) ?
                new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, mu) :
                adapterMu);

        EditText etStartTime = (EditText) findViewById(R.id.start_time_edit);

        // Passes the current start_time (0 if it is absent) to the picker as "mDate". It sets the
        // flag before showing the picker, so the callback stores into start_time.
        etStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setOnTimeSetListener(ExtraPayActivity.this);
                fragment.setContext(ExtraPayActivity.this);
                Bundle args = new Bundle();
                if (state != null) {
                    args.putLong("mDate", state.getLong("start_time", 0L));
                }
                settingStartTime = true;
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "start time picker");
            }
        });

        EditText etEndTime = (EditText) findViewById(R.id.end_time_edit);

        // Mirrors the start-time handler, but reads end_time and clears the flag, so onTimeSet
        // writes end_time.
        etEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setOnTimeSetListener(ExtraPayActivity.this);
                fragment.setContext(ExtraPayActivity.this);
                Bundle args = new Bundle();
                if (state != null) {
                    args.putLong("mDate", state.getLong("end_time", 0L));
                }
                settingStartTime = false;
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "end time picker");
            }
        });

        final EditText etValue = (EditText) findViewById(R.id.value_edit);
        final EditText etValueFloat = (EditText) findViewById(R.id.value_float_edit);
        final Switch swTime = (Switch) findViewById(R.id.cond_time_switch);
        CheckBox chkNextDay = (CheckBox) findViewById(R.id.next_day_check);
        chkNextDay.setText(getString(R.string.next_day).toLowerCase());
        final EditText etValueFloatPeriod = (EditText) findViewById(R.id.value_float_edit_period);

        final Switch swDays = (Switch) findViewById(R.id.cond_days_switch);
        final CheckBox chk1 = (CheckBox) findViewById(R.id.day1_check);
        final CheckBox chk2 = (CheckBox) findViewById(R.id.day2_check);
        final CheckBox chk3 = (CheckBox) findViewById(R.id.day3_check);
        final CheckBox chk4 = (CheckBox) findViewById(R.id.day4_check);
        final CheckBox chk5 = (CheckBox) findViewById(R.id.day5_check);
        final CheckBox chk6 = (CheckBox) findViewById(R.id.day6_check);
        final CheckBox chk7 = (CheckBox) findViewById(R.id.day7_check);
        // Day labels are replaced only when exactly seven names come back; otherwise the layout's
        // own texts stay.
        ArrayList<String> dayNames = PeriodUtils.getShortWeekdayNames();
        if (dayNames != null && dayNames.size() == 7) {
            chk1.setText(dayNames.get(0));
            chk2.setText(dayNames.get(1));
            chk3.setText(dayNames.get(2));
            chk4.setText(dayNames.get(3));
            chk5.setText(dayNames.get(4));
            chk6.setText(dayNames.get(5));
            chk7.setText(dayNames.get(6));
        }

        final Switch swAfter = (Switch) findViewById(R.id.cond_after_switch);
        final Switch taxable_switch = (Switch) findViewById(R.id.taxable_switch);
        ImageButton imageButton = (ImageButton) findViewById(R.id.methods_help_button);

        final Intent intent = getIntent();

        // Zero marks a new record. The value is returned unchanged on save, so the caller can tell
        // an insert from an update.
        state.putLong("_id", intent.getLongExtra("_id", 0L));
        // Text fields are filled only when editing an existing record (non-zero "_id"); otherwise
        // every control gets the defaults in the else branch. On first creation the name is
        // posted 100 ms later on the main thread, so it is set after onCreate returns; after
        // recreation the field keeps its restored text.
        if (intent.getLongExtra("_id", 0L) != 0) {
            Handler h = new Handler();
            if (savedInstanceState == null) h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    EditText etName = (EditText) findViewById(R.id.name_edit);
                    etName.setText(intent.getStringExtra("extraPayName"));
                }
            }, 100);


            // Stored spinner positions are applied directly, so they must match the entry order
            // built above.
            extraKind.setSelection(intent.getIntExtra("kind", 0));

            final int _kindPeriod = intent.getIntExtra("kind_period", 0);
            extraKindPeriod.setSelection(_kindPeriod);

            int _calcMethod = intent.getIntExtra("calc_method", 0);
            // The method position goes only into the spinner of the active branch. The other
            // method spinner is not set from the intent.
            if (_kindPeriod == ExtraPay.SIGN_POSITIVE) {
                extraCalcMethod.setSelection(_calcMethod);
            } else {
                extraCalcMetPeriod.setSelection(_calcMethod);
            }

            // value_long is kept in state, not in a widget. bindDurationEditText later fills
            // etValue from this key.
            state.putLong("value_long", intent.getLongExtra("value_long", 0L));
            if (_kindPeriod == ExtraPay.SIGN_POSITIVE) {
                // value_float fills only the float field of the active branch, using
                // Float.toString formatting, for example "1.5".
                etValueFloat.setText(Float.toString(intent.getFloatExtra("value_float", 0F)));
            } else {
                etValueFloatPeriod.setText(Float.toString(intent.getFloatExtra("value_float", 0F)));
            }
            swTime.setChecked(intent.getBooleanExtra("time", false));
            // Both times stay in state as epoch milliseconds. They are formatted into the text
            // fields after the branch.
            state.putLong("start_time", intent.getLongExtra("start_time", 0L));
            state.putLong("end_time", intent.getLongExtra("end_time", 0L));
            chkNextDay.setChecked(intent.getBooleanExtra("next_day", false));

            swDays.setChecked(intent.getBooleanExtra("days", false));
            chk1.setChecked(intent.getBooleanExtra("day1", false));
            chk2.setChecked(intent.getBooleanExtra("day2", false));
            chk3.setChecked(intent.getBooleanExtra("day3", false));
            chk4.setChecked(intent.getBooleanExtra("day4", false));
            chk5.setChecked(intent.getBooleanExtra("day5", false));
            chk6.setChecked(intent.getBooleanExtra("day6", false));
            chk7.setChecked(intent.getBooleanExtra("day7", false));
            swAfter.setChecked(intent.getBooleanExtra("after", false));

            taxable_switch.setChecked(intent.getBooleanExtra("taxable", false));

            EditText etHours = (EditText) findViewById(R.id.hour_edit);
            EditText etMin = (EditText) findViewById(R.id.min_edit);
            // after_hour holds a total in minutes and is split for display. For example, 135
            // becomes hours 2 and minutes 15. A zero part leaves its field empty, so 120 shows "2"
            // and a blank minute field.
            long _minutes = intent.getLongExtra("after_hour", 0L);
            long _hours = _minutes / 60L;
            long _minute_ = _minutes % 60L;
            if (_hours > 0L) {
                etHours.setText(Long.toString(_hours));
            }
            if (_minute_ > 0L) {
                etMin.setText(Long.toString(_minute_));
            }

            state.putLong("m_unit_id", intent.getLongExtra("m_unit_id", 0L));
            // Finds the list position of the saved unit id. For ids [5, 8, 11] and a saved 8, pos
            // ends at 1. If the id is not found, pos equals the size and the guard skips
            // setSelection.
            if (state.getLong("m_unit_id") > 0L) {
                if (munits != null) {
                    int pos = 0;
                    for (MUnit m : munits) {
                        if (m.getId() == state.getLong("m_unit_id")) {
                            break;
                        } else {
                            pos++;
                        }
                    }
                    if (munits.size() > 0 && pos < munits.size()) {
                        mUnit.setSelection(pos);
                    }
                }
            }

            // The title comes from the extra "name"; the subtitle marks the screen as editing an
            // item.
            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"), getString(R.string.extra_p_d) + " - " + getString(R.string.editing_item));
        } else {
            // Defaults for a new record. They use the same ExtraPay constants that
            // updateFieldVisibility tests, so the initial layout follows from these positions.
            extraKind.setSelection(ExtraPay.MODE_FIXED);
            extraKindPeriod.setSelection(ExtraPay.SIGN_POSITIVE);
            extraCalcMethod.setSelection(ExtraPay.STATE_OPEN);
            state.putLong("value_long", 0L);
            etValueFloat.setText(Float.toString(0F));
            etValueFloatPeriod.setText(Float.toString(0F));
            extraCalcMetPeriod.setSelection(ExtraPay.KIND_ITEM);
            swTime.setChecked(false);
            // Both times start at the start of today as computed by PeriodUtils.startOfDay, so
            // both fields initially show the same time.
            state.putLong("start_time", PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis()));
            state.putLong("end_time", PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis()));
            chkNextDay.setChecked(false);
            swDays.setChecked(false);
            chk1.setChecked(false);
            chk2.setChecked(false);
            chk3.setChecked(false);
            chk4.setChecked(false);
            chk5.setChecked(false);
            chk6.setChecked(false);
            chk7.setChecked(false);
            swAfter.setChecked(false);

            // New records start taxable; edited ones take the "taxable" extra, which is false when
            // absent.
            taxable_switch.setChecked(true);

            TimesheetUtils.setTitleAndSubtitle(this, extras.getString("name"), getString(R.string.extra_p_d) + " - " + getString(R.string.new_item));

        }

        // Formatted with the device's own 12- or 24-hour time format. Only the time of day is
        // shown, although state holds a full timestamp.
        etStartTime.setText(DateFormat.getTimeFormat(this).format(state.getLong("start_time")));
        etEndTime.setText(DateFormat.getTimeFormat(this).format(state.getLong("end_time")));

        // All four spinner listeners only re-run updateFieldVisibility. They change no stored
        // value, so the selections are read again at save time.
        extraKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        extraCalcMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        extraCalcMetPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        extraKindPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Records the unit id for the chosen position in state, where the save handler reads it.
        mUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                state.putLong("m_unit_id", selectMUnit(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The three condition switches re-run updateFieldVisibility, which also enforces the
        // mutual exclusion between the time and after switches.
        swTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldVisibility();
            }
        });

        swDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldVisibility();
            }
        });

        swAfter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldVisibility();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimesheetUtils.showMessageDialog(ExtraPayActivity.this, "",
                        getString(R.string.calc_methods_tip));
            }
        });

        // Binds the duration field to state under "value_long", the key that the save handler
        // reads back for the result.
        TimesheetUtils.bindDurationEditText(etValue, state.getLong("value_long", 0L), state, "value_long", null);

        updateFieldVisibility();

        // Gives the scroll area the card background color returned by
        // TimesheetUtils.getCardBackgroundColor.
        ScrollView sv = (ScrollView) findViewById(R.id.sv);
        sv.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        TimesheetUtils.tintImageIcon(this, imageButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home button finishes without calling setResult. Save runs the validators and the
     * time-range check, each of which keeps the screen open on failure, and only then returns the
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // Checks run in order and stop at the first failure: name, then minutes, then the
                // time range. A failure returns true so the menu event counts as handled.
                if (!validateName()) return true;
                if (!validateMinutes()) return true;
                CheckBox nextDay = (CheckBox) findViewById(R.id.next_day_check);
                long startTime = state.getLong("start_time");
                // For the range check only, endTime is rebuilt by PeriodUtils.mergeTimeOfDay from
                // the start timestamp, the stored end time and the next-day checkbox. The result
                // carries the stored end_time, not this merged value.
                long endTime = PeriodUtils.mergeTimeOfDay(startTime, state.getLong("end_time"), nextDay.isChecked());

                if (PeriodUtils.toDate(startTime).after(PeriodUtils.toDate(endTime))) {
                    TimesheetUtils.showMessageDialog(ExtraPayActivity.this, "", getString(R.string.err_msg_date_range));
                    return true;
                }

                EditText etName = (EditText) findViewById(R.id.name_edit);
                Spinner extraKind = (Spinner) findViewById(R.id.extra_kind);
                Spinner extraKindPeriod = (Spinner) findViewById(R.id.extra_kind_period);
                Spinner extraCalcMethod = (Spinner) findViewById(R.id.extra_calc_method);
                EditText etValueFloat = (EditText) findViewById(R.id.value_float_edit);
                Switch swTime = (Switch) findViewById(R.id.cond_time_switch);
                Switch swDays = (Switch) findViewById(R.id.cond_days_switch);
                CheckBox chk1 = (CheckBox) findViewById(R.id.day1_check);
                CheckBox chk2 = (CheckBox) findViewById(R.id.day2_check);
                CheckBox chk3 = (CheckBox) findViewById(R.id.day3_check);
                CheckBox chk4 = (CheckBox) findViewById(R.id.day4_check);
                CheckBox chk5 = (CheckBox) findViewById(R.id.day5_check);
                CheckBox chk6 = (CheckBox) findViewById(R.id.day6_check);
                CheckBox chk7 = (CheckBox) findViewById(R.id.day7_check);
                Switch swAfter = (Switch) findViewById(R.id.cond_after_switch);
                EditText etHours = (EditText) findViewById(R.id.hour_edit);
                EditText etMin = (EditText) findViewById(R.id.min_edit);
                Switch taxable_switch = (Switch) findViewById(R.id.taxable_switch);
                Spinner extraCalcMetPeriod = (Spinner) findViewById(R.id.extra_calc_method_period);
                EditText etValueFloatPeriod = (EditText) findViewById(R.id.value_float_edit_period);
                // Both parses share one try block. A parse failure leaves every value not yet
                // parsed at 0, and blank fields are skipped without parsing.
                long _hours = 0L;
                long _minutes = 0L;
                try {
                    if (!etHours.getText().toString().trim().isEmpty()) {
                        _hours = Long.parseLong(etHours.getText().toString().trim());
                    }
                    if (!etMin.getText().toString().trim().isEmpty()) {
                        _minutes = Long.parseLong(etMin.getText().toString().trim());
                    }
                } catch (Exception e) {
                }

                // Result keys match the keys onCreate reads from its intent, except the name: it
                // arrives as "extraPayName" and leaves as "name".
                Intent data = new Intent();
                data.putExtra("name", etName.getText().toString());
                data.putExtra("_id", state.getLong("_id"));
                data.putExtra("kind", extraKind.getSelectedItemPosition());
                data.putExtra("kind_period", extraKindPeriod.getSelectedItemPosition());
                // calc_method and value_float come only from the active branch. The hidden
                // branch's spinner and float field are dropped.
                if (extraKindPeriod.getSelectedItemPosition() == ExtraPay.SIGN_POSITIVE) {
                    data.putExtra("calc_method", extraCalcMethod.getSelectedItemPosition());
                } else {
                    data.putExtra("calc_method", extraCalcMetPeriod.getSelectedItemPosition());
                }
                data.putExtra("value_long", state.getLong("value_long"));
                if (extraKindPeriod.getSelectedItemPosition() == ExtraPay.SIGN_POSITIVE) {
                    // The float text goes through TimesheetUtils.parseFloatSafe, not
                    // Float.parseFloat.
                    data.putExtra("value_float", TimesheetUtils.parseFloatSafe(etValueFloat.getText().toString()));
                } else {
                    data.putExtra("value_float", TimesheetUtils.parseFloatSafe(etValueFloatPeriod.getText().toString()));
                }
                data.putExtra("time", swTime.isChecked());
                data.putExtra("start_time", state.getLong("start_time"));
                data.putExtra("end_time", state.getLong("end_time"));
                data.putExtra("next_day", nextDay.isChecked());
                data.putExtra("days", swDays.isChecked());
                data.putExtra("day1", chk1.isChecked());
                data.putExtra("day2", chk2.isChecked());
                data.putExtra("day3", chk3.isChecked());
                data.putExtra("day4", chk4.isChecked());
                data.putExtra("day5", chk5.isChecked());
                data.putExtra("day6", chk6.isChecked());
                data.putExtra("day7", chk7.isChecked());
                data.putExtra("after", swAfter.isChecked());
                // Recombines the two fields into total minutes, so 2 hours and 15 minutes gives
                // 135. This is the same unit that onCreate splits.
                data.putExtra("after_hour", _hours * 60L + _minutes);
                data.putExtra("m_unit_id", state.getLong("m_unit_id"));

                data.putExtra("taxable", taxable_switch.isChecked());

                // The result must be set before finish() for the caller to receive it.
                setResult(Activity.RESULT_OK, data);
                finish();
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the saved values into the bundle that onCreate built from the intent, so values
     * picked before recreation win over the intent's values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The key check leaves state exactly as onCreate built it when the saved bundle lacks
            // "activityData".
            if (savedInstanceState.containsKey("activityData")) {
                state.putAll(savedInstanceState.getBundle("activityData"));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole state Bundle is saved under one key; onRestoreInstanceState reads it back from
        // there.
        outState.putBundle("activityData", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a timestamp from the current date with the chosen hour and minute, and seconds and
     * milliseconds zeroed. Picking 14:30 stores today at 14:30:00.000, whatever date was passed in
     * "mDate". The flag chooses whether start_time or end_time, and the matching field, is
     * updated.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (settingStartTime) {
            state.putLong("start_time", calendar.getTimeInMillis());
            ((EditText) findViewById(R.id.start_time_edit)).setText(DateFormat.getTimeFormat(this).format(state.getLong("start_time")));
        } else {
            state.putLong("end_time", calendar.getTimeInMillis());
            ((EditText) findViewById(R.id.end_time_edit)).setText(DateFormat.getTimeFormat(this).format(state.getLong("end_time")));
        }
    }
}
