/*
 * Provides the screen for creating or editing one employer's pay period and overtime settings, and
 * hands the result back to the caller as an Intent. onCreate fills the spinners, switches and text
 * fields either from the extras of the starting Intent (when its "id" extra is non-zero) or from
 * defaults chosen by the audience preference and locale. It then wires listeners that keep field
 * visibility and the computed pay period start date in step with the selections. The activityData
 * bundle holds the values with no widget of their own ("id", "ppTime", "ppDate") and is saved and
 * restored across recreation. Saving validates the inputs, copies every value into a result Intent
 * under the same extra keys onCreate reads, and finishes.
 */
package com.nortaria.timesheet.employers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EmployerTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Receives the picked date and time directly, because the picker fragments are given this activity
 * as their listener.
 */
public class EmployerActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Holds "id" (0 for a new employer), "ppTime" and "ppDate" as epoch milliseconds; it is the
     * only state written to the saved instance bundle.
     */
    private Bundle activityData;
    /**
     * Set only on recreation, to swallow one selection callback after state is restored. It is
     * shared by the pay type and both overtime spinner listeners, so whichever of them fires first
     * clears it.
     */
    private boolean ignoreNextTypeSelection = false;
    /**
     * Like ignoreNextTypeSelection, but consumed only by the start type spinner's listener.
     */
    private boolean ignoreNextStartTypeSelection = false;
    /**
     * Consumed only by the first start value spinner's listener, so a restored selection does not
     * overwrite the restored "ppDate".
     */
    private boolean ignoreNextStartValueSelection = false;

    /**
     * Opens the soft keyboard only when the view actually accepts focus. Validation uses it to
     * point the user at the field that failed.
     */
    private void focusAndShowInput(final View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Refills both start value spinners with the same list: weekday names when selected is 0,
     * day-of-month options otherwise. For pay type 2 it then presets the two values to positions 0
     * and 15.
     */
    private void updateStartValueSpinners(int selected) {
        int resId;

        Spinner spStartValue = (Spinner) findViewById(R.id.pp_start_value);

        ArrayList<String> startValues = selected == 0 ?
            PeriodUtils.getShortWeekdayNames() :
            PeriodUtils.getDayOfMonthOptions();

        // The normal-layout adapter is built first and is replaced by the white-text layout only
        // in night mode.
        ArrayAdapter<String> startValuesAdapter =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, startValues);
        resId = R.layout.nortaria_spinner_item_normal_white;
        startValuesAdapter = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, startValues) :
            startValuesAdapter;
        spStartValue.setAdapter(startValuesAdapter);

        Spinner spStartValue2 = (Spinner) findViewById(R.id.pp_start_value2);

        ArrayAdapter<String> startValuesAdapter2 =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, startValues);

        resId = R.layout.nortaria_spinner_item_normal_white;
        startValuesAdapter2 = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, startValues) :
            startValuesAdapter2;
        spStartValue2.setAdapter(startValuesAdapter2);

        // Reads the type spinner itself rather than a parameter, so the preset applies whenever
        // type 2 is selected, whichever start type caused the refill.
        int type = ((Spinner) findViewById(R.id.pp_type))
            .getSelectedItemPosition();
        if (type == 2) {
            // Marks the coming selection as made from code, so the start value listener does not
            // recompute "ppDate" for it. The second spinner has no listener, so it needs no tag.
            spStartValue.setTag(777);
            spStartValue.setSelection(0);
            spStartValue2.setSelection(15);
        }
    }

    /**
     * Derives field state from the pay type position alone. Position 3 enables the start type
     * choice, 2 shows the second start value spinner, and 1 shows the date field; each other
     * position disables or hides the matching field.
     */
    private void updatePayPeriodFieldVisibility() {
        Spinner sPPType  = (Spinner) findViewById(R.id.pp_type);
        Spinner sPPStartType  = (Spinner) findViewById(R.id.pp_start_type);
        Spinner sPPStartValue2 = (Spinner) findViewById(R.id.pp_start_value2);
        EditText ppDateEdit = (EditText) findViewById(R.id.pp_date_edit);

        if (sPPType.getSelectedItemPosition() == 3) {
            sPPStartType.setEnabled(true);
        } else {
            sPPStartType.setEnabled(false);
        }

        if (sPPType.getSelectedItemPosition() == 2) {
            sPPStartValue2.setVisibility(View.VISIBLE);
        } else {
            sPPStartValue2.setVisibility(View.GONE);
        }

        if (sPPType.getSelectedItemPosition() == 1) {
            ppDateEdit.setVisibility(View.VISIBLE);
        } else {
            ppDateEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Asks PeriodUtils for a start on the selected weekday, passing the current time and the
     * stored "ppTime". The position is shifted by one because onDateSet compares the same position
     * plus one with Calendar.DAY_OF_WEEK, so position 0 pairs with Calendar.SUNDAY (1).
     */
    private long computePayPeriodStart() {
        long truncated = PeriodUtils.truncateSeconds(
            Calendar.getInstance().getTimeInMillis());

        return PeriodUtils.startOnWeekday(
            ((Spinner) findViewById(R.id.pp_start_value))
                .getSelectedItemPosition() + 1,
            truncated,
            activityData.getLong("ppTime"));
    }

    private void updateOvertimeFields() {
        final Spinner sOvertimeType =
            (Spinner) findViewById(R.id.ot_type);
        final Spinner sOvertimeType2 = (Spinner) findViewById(R.id.ot_auto_type);
        final RelativeLayout multLayout = (RelativeLayout) findViewById(R.id.multipliers);
        final Switch overtimeCountSwitch =
            (Switch) findViewById(R.id.shift_overtime_switch);
        final TextView otpl =
            (TextView) findViewById(R.id.ot_pay_label_period);
        final RelativeLayout multLayoutPeriod =
            (RelativeLayout) findViewById(R.id.multipliers_period);
        final RelativeLayout switchLayout =
            (RelativeLayout) findViewById(R.id.rl_switch);
        final RelativeLayout seventhDaySwitchLayout =
            (RelativeLayout) findViewById(R.id.rl_switch_seventh);
        final EditText hourMultEdit = (EditText) findViewById(R.id.hour1_edit);
        final EditText minMultEdit = (EditText) findViewById(R.id.min1_edit);
        final TextView hourMultLabel =
            (TextView) findViewById(R.id.hour1_label);
        final TextView minMultLabel =
            (TextView) findViewById(R.id.minute1_label);

        // The hour and minute multiplier fields start hidden and the first description is reset.
        // The branches below show them again only when the per-shift switch is on and a non-shift
        // automatic mode is chosen.
        hourMultEdit.setVisibility(View.GONE);
        minMultEdit.setVisibility(View.GONE);
        hourMultLabel.setVisibility(View.GONE);
        minMultLabel.setVisibility(View.GONE);

        TextView multEdit1Label =
            (TextView) findViewById(R.id.mult1_description);
        multEdit1Label.setText(getString(R.string.ot_mult1));

        TextView otphl = (TextView) findViewById(R.id.ot_pay_hint);

        // Position 0 of ot_type is "calculate"; any other position hides every overtime detail in
        // the else branch.
        if (sOvertimeType.getSelectedItemPosition() == 0) {
            sOvertimeType2.setVisibility(View.VISIBLE);
            otpl.setVisibility(View.VISIBLE);

            // Automatic type 0 is per shift: only the plain multipliers show, with no switch,
            // period multipliers or seventh-day option.
            if (sOvertimeType2.getSelectedItemPosition() == 0) {
                switchLayout.setVisibility(View.GONE);
                multLayoutPeriod.setVisibility(View.GONE);
                multLayout.setVisibility(View.VISIBLE);
                seventhDaySwitchLayout.setVisibility(View.GONE);
            } else {
                switchLayout.setVisibility(View.VISIBLE);
                multLayoutPeriod.setVisibility(View.VISIBLE);

                // For week or pay period modes, the shift multipliers appear only while per-shift
                // counting is switched on.
                if (overtimeCountSwitch.isChecked()) {
                    multLayout.setVisibility(View.VISIBLE);
                } else {
                    multLayout.setVisibility(View.GONE);
                }

                // The seventh-day switch applies only to weekly overtime, which is position 1 of
                // the automatic type, and only with per-shift counting on.
                if (overtimeCountSwitch.isChecked() &&
                    sOvertimeType2.getSelectedItemPosition() == 1) {
                    seventhDaySwitchLayout.setVisibility(View.VISIBLE);
                } else {
                    seventhDaySwitchLayout.setVisibility(View.GONE);
                }

                if (overtimeCountSwitch.isChecked()) {
                    hourMultEdit.setVisibility(View.VISIBLE);
                    minMultEdit.setVisibility(View.VISIBLE);
                    hourMultLabel.setVisibility(View.VISIBLE);
                    minMultLabel.setVisibility(View.VISIBLE);

                    // With per-shift counting, the first multiplier gets its own threshold, so its
                    // description changes from the plain label to "after".
                    multEdit1Label.setText(
                        getString(R.string.after).toLowerCase());
                }
            }
        } else {
            sOvertimeType2.setVisibility(View.GONE);
            multLayout.setVisibility(View.GONE);
            switchLayout.setVisibility(View.GONE);
            otpl.setVisibility(View.GONE);
            multLayoutPeriod.setVisibility(View.GONE);
            seventhDaySwitchLayout.setVisibility(View.GONE);
        }

        // The pay hint follows the period pay label, so both show or hide together.
        otphl.setVisibility(otpl.getVisibility());
    }

    /**
     * Trims only for the emptiness test; whitespace-only input counts as empty. On success it
     * clears any error shown earlier.
     */
    private boolean validateName() {
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout in  = (TextInputLayout) findViewById(R.id.
            input_layout_name);
        String name = nameEdit.getText().toString().trim();
        boolean valid = true;

        if (name.isEmpty() ) {
            in.setError(getString(R.string.err_msg_name));
            focusAndShowInput(nameEdit);
            valid = false;
        } else {
            in.setErrorEnabled(false);
        }

        return valid;
    }

    /**
     * Empty or unparsable text leaves minutes at 0 and passes. Only a parsed value above 59 fails,
     * with a toast and focus on the field.
     */
    private boolean validateMinutes() {
        EditText minEdit = (EditText) findViewById(R.id.min_edit);
        int minutes = 0;
        boolean valid = true;

        try {
            minutes = Integer.parseInt(minEdit.getText().toString().trim());
        } catch (Exception ignored) {
            // move on: on exception minutes will be 0
        }

        if (minutes > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59),
                Toast.LENGTH_SHORT).show();
            focusAndShowInput(minEdit);
            valid = false;
        }

        return valid;
    }

    /**
     * Same rule as validateMinutes, applied to the first pay period threshold's minutes.
     */
    private boolean validateMinPeriod() {
        EditText minEdit = (EditText) findViewById(R.id.min_period_edit);
        int minutes = 0;
        boolean valid = true;

        try {
            minutes = Integer.parseInt(minEdit.getText().toString().trim());
        } catch (Exception ignored) {
            // move on: on exception minutes will be 0
        }

        if (minutes > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59),
                Toast.LENGTH_SHORT).show();
            focusAndShowInput(minEdit);
            valid = false;
        }

        return valid;
    }

    /**
     * Same rule as validateMinutes, applied to the second pay period threshold's minutes.
     */
    private boolean validateMin2Period() {
        EditText minEdit = (EditText) findViewById(R.id.min2_period_edit);
        int minutes = 0;
        boolean valid = true;

        try {
            minutes = Integer.parseInt(minEdit.getText().toString().trim());
        } catch (Exception ignored) {
            // move on: on exception minutes will be 0
        }

        if (minutes > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59),
                Toast.LENGTH_SHORT).show();
            focusAndShowInput(minEdit);
            valid = false;
        }

        return valid;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this,
            getString(R.string.employer),
            getString(R.string.new_item_fm));

        // A fresh bundle is always made here. On recreation onRestoreInstanceState runs after
        // onCreate and replaces it, so the defaults computed below are overwritten by the saved
        // values.
        activityData = new Bundle();

        // The framework restores each spinner's selection and fires its listener again. These
        // flags make the listeners skip that first replay instead of resetting dependent fields.
        if (savedInstanceState != null) {
            ignoreNextTypeSelection = true;
            ignoreNextStartTypeSelection = true;
            ignoreNextStartValueSelection = true;
        }

        Spinner ppType = (Spinner) findViewById(R.id.pp_type);

        ArrayList<String> types = PeriodUtils.getPayPeriodNames();

        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, types);

        int resId = R.layout.nortaria_spinner_item_normal_white;
        adapter = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, types) :
            adapter;
        ppType.setAdapter(adapter);
        Spinner ppStartType = (Spinner) findViewById(R.id.pp_start_type);

        final ArrayList<String> startTypes = PeriodUtils.getPeriodAnchorNames();

        ArrayAdapter<String> adapter2 =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, startTypes);

        resId = R.layout.nortaria_spinner_item_normal_white;
        adapter2 = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, startTypes) :
            adapter2;
        ppStartType.setAdapter(adapter2);

        EditText ppTime = (EditText) findViewById(R.id.pp_time_edit);
        ppTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setOnTimeSetListener((TimePickerDialog.OnTimeSetListener) EmployerActivity.this);
                fragment.setContext(EmployerActivity.this);

                Bundle args = new Bundle();

                // Passes the stored pay period time, or 0 if none, as the picker's initial value
                // under "mDate".
                if (activityData != null) {
                    args.putLong("mDate",
                        activityData.getLong("ppTime", 0));
                }

                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "pp time picker");
            }
        });

        EditText ppDate = (EditText) findViewById(R.id.pp_date_edit);
        ppDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment fragment = new DatePickerFragment();
                fragment.setOnDateSetListener((DatePickerDialog.OnDateSetListener) EmployerActivity.this);
                fragment.setContext(EmployerActivity.this);

                Bundle args = new Bundle();

                // Passes the stored pay period date to the date picker, the same way the time
                // field does.
                if (activityData != null) {
                    args.putLong("mDate",
                        activityData.getLong("ppDate", 0));
                }

                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "pp date picker");
            }
        });

        Spinner spOvertimeType = (Spinner) findViewById(R.id.ot_type);
        // Position 0 means "calculate" and position 1 means "enter"; updateOvertimeFields and the
        // audience default depend on this order.
        ArrayList<String> overtimeTypes = new ArrayList<>();
        overtimeTypes.add(getString(R.string.ot_calculate));
        overtimeTypes.add(getString(R.string.ot_enter));

        ArrayAdapter<String> adapter3 =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, overtimeTypes);

        resId = R.layout.nortaria_spinner_item_normal_white;
        adapter3 = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, overtimeTypes) :
            adapter3;
        spOvertimeType.setAdapter(adapter3);

        Spinner spOvertimeType2 = (Spinner) findViewById(R.id.ot_auto_type);
        // The order (shift, week, pay period) gives positions 0, 1 and 2, which
        // updateOvertimeFields and the switch listener compare against.
        ArrayList<String> overtimeTypes2 = new ArrayList<>();
        overtimeTypes2.add(getString(R.string.ot_for_shift));
        overtimeTypes2.add(getString(R.string.ot_for_week));
        overtimeTypes2.add(getString(R.string.ot_for_pay_period));

        ArrayAdapter<String> adapter4 =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
            R.layout.nortaria_spinner_item_normal, overtimeTypes2);

        resId = R.layout.nortaria_spinner_item_normal_white;
        adapter4 = TimesheetUtils.isNightMode(this) ?
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(), resId, overtimeTypes2) :
            adapter4;
        spOvertimeType2.setAdapter(adapter4);

        final EditText mult1Edit = (EditText) findViewById(R.id.mult1_edit);
        final EditText mult2Edit = (EditText) findViewById(R.id.mult2_edit);
        final EditText hourEdit = (EditText) findViewById(R.id.hour_edit);
        final EditText minEdit = (EditText) findViewById(R.id.min_edit);
        final EditText multPeriod1Edit =
            (EditText) findViewById(R.id.mult1_period_edit);
        final EditText multPeriod2Edit =
            (EditText) findViewById(R.id.mult2_period_edit);
        final EditText hourPeriodEdit =
            (EditText) findViewById(R.id.hour_period_edit);
        final EditText minPeriodEdit =
            (EditText) findViewById(R.id.min_period_edit);
        final EditText hour2PeriodEdit =
            (EditText) findViewById(R.id.hour2_period_edit);
        final EditText min2PeriodEdit =
            (EditText) findViewById(R.id.min2_period_edit);
        final EditText hourMultEdit = (EditText) findViewById(R.id.hour1_edit);
        final EditText minMultEdit = (EditText) findViewById(R.id.min1_edit);
        final Switch overtimeCountSwitch =
            (Switch) findViewById(R.id.shift_overtime_switch);
        final ImageButton switchHelpButton =
            (ImageButton) findViewById(R.id.switch_help_button);
        final Switch seventhDaySwitch =
            (Switch) findViewById(R.id.seventh_day_switch);
        final ImageButton seventhSwitchHelpButton =
            (ImageButton) findViewById(R.id.seventh_switch_help_button);
        final Switch trackExpensesSwitch =
            (Switch) findViewById(R.id.expenses_switch);
        final ImageButton expensesSwitchHelpButton =
            (ImageButton) findViewById(R.id.expenses_switch_help_button);

        final Intent intent = getIntent();

        // Kept so the result Intent returns the same id; 0 marks a new employer.
        activityData.putLong("id", intent.getLongExtra("id", 0));

        if (intent.getLongExtra("id", 0) != 0) {
            TimesheetUtils.setTitleAndSubtitle(this,
                getString(R.string.employer),
                getString(R.string.editing_item));

            // On a fresh start the name is set in a runnable posted to run about 100 ms after
            // onCreate, not directly. On recreation the field keeps its restored text.
            if (savedInstanceState == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.name_edit))
                            .setText(intent.getStringExtra("name"));
                    }
                }, 100);
            }

            // Each selection made from code is tagged 777 first, so its listener returns early
            // instead of resetting dependent spinners.
            int val = intent.getIntExtra("pp_type", 0);
            ppType.setTag(777);
            ppType.setSelection(val);

            val = intent.getIntExtra("pp_start_type", 0);
            ppStartType.setTag(777);
            ppStartType.setSelection(val);

            // Missing extras default to 0 milliseconds.
            activityData.putLong("ppTime", intent.getLongExtra("ppTime", 0));
            activityData.putLong("ppDate", intent.getLongExtra("ppDate", 0));

            val = intent.getIntExtra("ot_type", 0);
            spOvertimeType.setTag(777);
            spOvertimeType.setSelection(val);

            val = intent.getIntExtra("ot_auto_type", 0);
            spOvertimeType2.setTag(777);
            spOvertimeType2.setSelection(val);

            mult1Edit.setText(Float.toString(intent.getFloatExtra("ot_multiplier", 0)));
            mult2Edit.setText(Float.toString(intent.getFloatExtra("ot_multiplier2", 0)));
            multPeriod1Edit
                .setText(Float.toString(intent.getFloatExtra("ot_multiplier_period", 0)));
            multPeriod2Edit
                .setText(Float.toString(intent.getFloatExtra("ot_multiplier2_period", 0)));

            // Thresholds are stored as total minutes and split into hours and minutes for display;
            // for example 150 gives 2 and 30. A zero part leaves its field empty.
            long var = intent.getLongExtra("ot_multiplier2Hour", 0);
            long hour = var / 60;
            long min = var % 60;

            if (hour > 0) {
                hourEdit.setText(Long.toString(hour));
            }

            if (min > 0) {
                minEdit.setText(Long.toString(min));
            }

            var = intent.getLongExtra("ot_multiplierPeriodHour", 0);
            hour = var / 60;
            min = var % 60;

            if (hour > 0) {
                hourPeriodEdit.setText(Long.toString(hour));
            }

            if (min > 0) {
                minPeriodEdit.setText(Long.toString(min));
            }

            var = intent.getLongExtra("ot_multiplier2PeriodHour", 0);
            hour = var / 60;
            min = var % 60;

            if (hour > 0) {
                hour2PeriodEdit.setText(Long.toString(hour));
            }

            if (min > 0) {
                min2PeriodEdit.setText(Long.toString(min));
            }

            var = intent.getLongExtra("ot_multiplierHour", 0);
            hour = var / 60;
            min = var % 60;

            if (hour > 0) {
                hourMultEdit.setText(Long.toString(hour));
            }

            if (min > 0) {
                minMultEdit.setText(Long.toString(min));
            }

            overtimeCountSwitch
                .setChecked(intent.getBooleanExtra("ot_count", false));
            seventhDaySwitch
                .setChecked(intent.getBooleanExtra("ot_seventhDay", false));
            trackExpensesSwitch
                .setChecked(intent.getBooleanExtra("track_expenses", false));
        } else {
            // With audience 0, new employers default to entering overtime rather than calculating
            // it.
            if (TimesheetUtils.getIntPref("audience") == 0) {
                spOvertimeType.setTag(777);
                spOvertimeType.setSelection(1);
            }

            // Russian locale defaults: pay type 3 with start type 1, 1.5 and 2.0 multipliers after
            // 2 hours per shift, and 1.5 after 40 h and 2.0 after 42 h per period. Expense
            // tracking starts off.
            if (TimesheetUtils.isRussianLocale()) {
                ppType.setTag(777);
                ppType.setSelection(3);
                ppStartType.setTag(777);
                ppStartType.setSelection(1);

                mult1Edit.setText(Float.toString(1.5f));
                mult2Edit.setText(Float.toString(2.0f));
                hourEdit.setText(Long.toString(2));

                multPeriod1Edit.setText(Float.toString(1.5f));
                multPeriod2Edit.setText(Float.toString(2.0f));
                hourPeriodEdit.setText(Long.toString(40));
                hour2PeriodEdit.setText(Long.toString(42));

                trackExpensesSwitch.setChecked(false);
            } else {
                // Other locales default to weekly automatic overtime, 1.5 after 40 hours per
                // period with no second tier, shift multipliers 1.5 and 2.0 after 12 hours, and
                // the first shift threshold at 8 hours. Expense tracking starts on.
                spOvertimeType2.setTag(777);
                spOvertimeType2.setSelection(1);

                multPeriod1Edit.setText(Float.toString(1.5f));
                multPeriod2Edit.setText(Float.toString(0.0f));
                hourPeriodEdit.setText(Long.toString(40));
                hour2PeriodEdit.setText(Long.toString(0));

                mult1Edit.setText(Float.toString(1.5f));
                mult2Edit.setText(Float.toString(2.0f));
                hourEdit.setText(Long.toString(12));
                hourMultEdit.setText(Long.toString(8));

                trackExpensesSwitch.setChecked(true);
            }

            // A new employer's pay period time defaults to the start of today.
            activityData.putLong("ppTime", PeriodUtils.startOfDay(
                GregorianCalendar.getInstance().getTimeInMillis() ));

            seventhDaySwitch.setChecked(true);
        }

        ppTime.setText(android.text.format.DateFormat
            .getTimeFormat(this).format(activityData.getLong("ppTime")));

        // Must run before the start value selections below, because it installs the adapters that
        // those selections index into.
        updateStartValueSpinners(ppStartType.getSelectedItemPosition());

        final Spinner spStartValue =
            (Spinner) findViewById(R.id.pp_start_value);
        final Spinner spStartValue2 =
            (Spinner) findViewById(R.id.pp_start_value2);

        try {
            // limit the height of the spinners' dropdown lists
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // If the field is missing, inaccessible or of another type, the matching catch leaves
            // the dropdown at its default height; 700 is in pixels.
            android.widget.ListPopupWindow mPopup =
                (android.widget.ListPopupWindow) popup.get(spStartValue);
            mPopup.setHeight(700);
            mPopup = (android.widget.ListPopupWindow) popup.get(spStartValue2);
            mPopup.setHeight(700);
        } catch (NoClassDefFoundError e) {
            // silently fail here
        } catch (ClassCastException e) {
            // silently fail here
        } catch (NoSuchFieldException e) {
            // silently fail here
        } catch (IllegalAccessException e) {
            // silently fail here
        }

        if (intent.getLongExtra("id", 0) != 0) {
            // Only the first start value is tagged, since the second spinner has no listener to
            // skip.
            int val = intent.getIntExtra("pp_start_value", 0);
            spStartValue.setTag(777);
            spStartValue.setSelection(val);

            spStartValue2.setSelection(intent.getIntExtra("pp_start_value2", 0));
        } else {
            // A new employer's pay period date is computed from the weekday preselected above and
            // the default "ppTime".
            activityData.putLong("ppDate", computePayPeriodStart());
        }

        ppDate.setText(android.text.format.DateFormat
            .getDateFormat(this).format(activityData.getLong("ppDate")));

        ppType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
                // Runs before the tag check, so visibility follows the pay type even when code
                // made the selection.
                updatePayPeriodFieldVisibility();

                int tag = TimesheetUtils
                    .toIntOrDefault(parentView.getTag());

                // tag 777 marks a selection made from code
                if (tag == 777) {
                    parentView.setTag(null);

                    return;
                }

                // When the user changes the pay type, the start type resets to 1 for type 2 and to
                // 0 otherwise, and the start value lists are refilled to match.
                if (ignoreNextTypeSelection) {
                    ignoreNextTypeSelection = false;
                } else {
                    final Spinner startTypeSpinner =
                        (Spinner) findViewById(R.id.pp_start_type);

                    int val = pos == 2 ? 1 : 0;
                    startTypeSpinner.setSelection(val);

                    updateStartValueSpinners(val);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        ppStartType
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
                // Same tag and flag handling as the pay type listener; a user change refills the
                // start value lists for the chosen anchor.
                int tag = TimesheetUtils.toIntOrDefault(parentView.getTag());

                if (tag == 777) {
                    parentView.setTag(null);

                    return;
                }

                if (ignoreNextStartTypeSelection) {
                    ignoreNextStartTypeSelection = false;

                    return;
                }

                updateStartValueSpinners(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        spStartValue
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
                int tag = TimesheetUtils.toIntOrDefault(parentView.getTag());

                if (tag == 777) {
                    parentView.setTag(null);

                    return;
                }

                if (ignoreNextStartValueSelection) {
                    ignoreNextStartValueSelection = false;

                    return;
                }

                // A user's change of start value recomputes the pay period date, which discards
                // any date picked earlier.
                EditText ppDate = (EditText) findViewById(R.id.pp_date_edit);

                activityData.putLong("ppDate", computePayPeriodStart());
                ppDate.setText(DateFormat.getDateFormat(EmployerActivity.this)
                    .format(activityData.getLong("ppDate")));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        spOvertimeType
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
                int tag = TimesheetUtils
                    .toIntOrDefault(parentView.getTag());

                if (tag == 777) {
                    parentView.setTag(null);

                    return;
                }

                // Both overtime spinners redraw the whole overtime section through
                // updateOvertimeFields, but note the flag they share with the pay type listener.
                if (ignoreNextTypeSelection) {
                    ignoreNextTypeSelection = false;
                } else {
                    updateOvertimeFields();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        spOvertimeType2
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
                int tag = TimesheetUtils
                    .toIntOrDefault(parentView.getTag());

                if (tag == 777) {
                    parentView.setTag(null);

                    return;
                }

                if (ignoreNextTypeSelection) {
                    ignoreNextTypeSelection = false;
                } else {
                    updateOvertimeFields();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        overtimeCountSwitch
            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                RelativeLayout multLayout =
                    (RelativeLayout) findViewById(R.id.multipliers);
                RelativeLayout seventhDayLayout =
                    (RelativeLayout) findViewById(R.id.rl_switch_seventh);
                Spinner spOvertimeType =
                    (Spinner) findViewById(R.id.ot_auto_type);
                EditText hourMultEdit =
                    (EditText) findViewById(R.id.hour1_edit);
                EditText minMultEdit =
                    (EditText) findViewById(R.id.min1_edit);
                TextView hourMultLabel =
                    (TextView) findViewById(R.id.hour1_label);
                TextView minMultLabel =
                    (TextView) findViewById(R.id.minute1_label);
                TextView multEdit1Label =
                    (TextView) findViewById(R.id.mult1_description);

                // Repeats the switch-dependent part of updateOvertimeFields for the new checked
                // state, so the layout changes at once without a full redraw.
                if (isChecked) {
                    multLayout.setVisibility(View.VISIBLE);
                } else {
                    multLayout.setVisibility(View.GONE);
                }

                // As in updateOvertimeFields, the seventh-day option needs weekly automatic
                // overtime (position 1).
                if (isChecked && spOvertimeType.getSelectedItemPosition() == 1) {
                    seventhDayLayout.setVisibility(View.VISIBLE);
                } else {
                    seventhDayLayout.setVisibility(View.GONE);
                }

                if (isChecked) {
                    hourMultEdit.setVisibility(View.VISIBLE);
                    minMultEdit.setVisibility(View.VISIBLE);
                    hourMultLabel.setVisibility(View.VISIBLE);
                    minMultLabel.setVisibility(View.VISIBLE);

                    multEdit1Label
                        .setText(getString(R.string.after).toLowerCase());
                } else {
                    hourMultEdit.setVisibility(View.GONE);
                    minMultEdit.setVisibility(View.GONE);
                    hourMultLabel.setVisibility(View.GONE);
                    minMultLabel.setVisibility(View.GONE);

                    multEdit1Label.setText(getString(R.string.ot_mult1));
                }
            }
        });

        // Each help button only opens a message dialog with a title and explanation text; it
        // changes no settings.
        switchHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimesheetUtils.showMessageDialog(EmployerActivity.this,
                    getString(R.string.count_shift_ot),
                    getString(R.string.california_ot));
            }
        });

        seventhSwitchHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimesheetUtils.showMessageDialog(EmployerActivity.this,
                    getString(R.string.seventh_day),
                    getString(R.string.california_ot_seventh));
            }
        });

        expensesSwitchHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimesheetUtils.showMessageDialog(EmployerActivity.this,
                    getString(R.string.track_expenses),
                    getString(R.string.track_expenses_tip));
            }
        });

        // Called once after all listeners are set, so the initial layout matches the selections
        // applied above even when their callbacks return early on the 777 tag.
        updatePayPeriodFieldVisibility();
        updateOvertimeFields();

        // The multiplier labels are built in code as "<multiplier> 1" and "<multiplier> 2"; the
        // threshold descriptions use the lowercase "after" string.
        TextView multEdit1Label =
            (TextView) findViewById(R.id.mult1_label);
        multEdit1Label.setText(getString(R.string.multiplier) + " 1");

        TextView multEdit2Label =
            (TextView) findViewById(R.id.mult2_label);
        multEdit2Label.setText(getString(R.string.multiplier) + " 2");

        TextView multEdit2Label2 =
            (TextView) findViewById(R.id.mult2_description);
        multEdit2Label2.setText(
            getString(R.string.after).toLowerCase());

        TextView multPeriod1EditLabel =
            (TextView) findViewById(R.id.mult1_period_label);
        multPeriod1EditLabel.setText(getString(R.string.multiplier) + " 1");

        TextView multPeriod2EditLabel =
            (TextView) findViewById(R.id.mult2_period_label);
        multPeriod2EditLabel.setText(getString(R.string.multiplier) + " 2");

        TextView multPeriod1EditLabel2 =
            (TextView) findViewById(R.id.mult1_period_description);
        multPeriod1EditLabel2.setText(
            getString(R.string.after).toLowerCase());

        TextView multPeriod2EditLabel2 =
            (TextView) findViewById(R.id.mult2_period_description);
        multPeriod2EditLabel2.setText(
            getString(R.string.after).toLowerCase());

        ScrollView scrollView = (ScrollView) findViewById(R.id.ll);
        scrollView.setBackgroundColor(
            TimesheetUtils.getCardBackgroundColor(this));

        TimesheetUtils.setTextViewColor(this, R.id.breaks_label);
        TimesheetUtils.setTextViewColor(this, R.id.ot_label);
        TimesheetUtils.setTextViewColor(this, R.id.ot_pay_label_period);

        TimesheetUtils.tintImageIcon(this, switchHelpButton);
        TimesheetUtils.tintImageIcon(this, expensesSwitchHelpButton);

        // The hint shows only when no employer exists yet, with wording chosen by the audience
        // preference (1 versus any other value).
        TextView employerHint = (TextView) findViewById(R.id.employer_hint);
        EmployerTable employerTable = new EmployerTable();

        if (employerTable.getCount() == 0) {
            if (TimesheetUtils.getIntPref("audience") == 1) {
                employerHint.setText(R.string.employer_hint);
            } else {
                employerHint.setText(R.string.employer_hint_employee);
            }

            employerHint.setVisibility(View.VISIBLE);
        } else {
            employerHint.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        // Builds midnight of the picked day in the default time zone; month is zero-based, as the
        // picker supplies it.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // A date is accepted only if its weekday matches the selected start value, since position
        // p pairs with DAY_OF_WEEK p+1. On a mismatch the stored date and field stay unchanged.
        if (((Spinner) findViewById(R.id.pp_start_value))
            .getSelectedItemPosition() + 1 != calendar.get(Calendar.DAY_OF_WEEK)) {
            Toast.makeText(this, getString(R.string.err_msg_dow),
                Toast.LENGTH_LONG).show();
        } else {
            activityData.putLong("ppDate", calendar.getTimeInMillis());

            EditText ppDate =
                (EditText) findViewById(R.id.pp_date_edit);
            ppDate.setText(android.text.format.DateFormat.getDateFormat(this)
                .format(activityData.getLong("ppDate")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the screen without setting a result, so the caller sees no change.
        int idx = item.getItemId();

        if (idx == android.R.id.home) {
            finish();

            return true;
        } else if (idx == R.id.action_save) {
            // Validating before Saving
            if (!validateName()) {
                return true;
            }

            if (!validateMinutes()) {
                return true;
            }

            if (!validateMinPeriod()) {
                return true;
            }

            if (!validateMin2Period()) {
                return true;
            }

            // Validating is successful
            final EditText nameEdit = (EditText) findViewById(R.id.name_edit);

            final Spinner sPpType = (Spinner) findViewById(R.id.pp_type);
            final Spinner sPpStartType =
                (Spinner) findViewById(R.id.pp_start_type);
            final Spinner sPpStartValue =
                (Spinner) findViewById(R.id.pp_start_value);
            final Spinner sPpStartValue2 =
                (Spinner) findViewById(R.id.pp_start_value2);

            int start_value_int = sPpStartValue.getSelectedItemPosition();
            int start_value2_int = sPpStartValue2.getSelectedItemPosition();
            int type = sPpType.getSelectedItemPosition();

            // For pay type 2 the second start value must come after the first: positions 0 and 15
            // pass, while 5 and 5 fail.
            if (type == 2 && start_value2_int <= start_value_int) {
                Toast.makeText(this, getString(R.string.err_msg_max),
                    Toast.LENGTH_SHORT).show();
                focusAndShowInput(sPpStartValue2);
                return true;
            }

            final Spinner sOvertimeType =
                (Spinner) findViewById(R.id.ot_type);
            final Spinner sOvertimeType2 =
                (Spinner) findViewById(R.id.ot_auto_type);
            int ot_type_int = sOvertimeType.getSelectedItemPosition();
            int ot_type2_int = sOvertimeType2.getSelectedItemPosition();

            final EditText mult1Edit = (EditText) findViewById(R.id.mult1_edit);
            final EditText mult2Edit = (EditText) findViewById(R.id.mult2_edit);
            final EditText hourEdit = (EditText) findViewById(R.id.hour_edit);
            final EditText minEdit = (EditText) findViewById(R.id.min_edit);
            final Switch overtimeCountSwitch = (Switch) findViewById(R.id.shift_overtime_switch);
            final EditText multPeriod1Edit =
                (EditText) findViewById(R.id.mult1_period_edit);
            final EditText multPeriod2Edit =
                (EditText) findViewById(R.id.mult2_period_edit);
            final EditText hourPeriodEdit =
                (EditText) findViewById(R.id.hour_period_edit);
            final EditText minPeriodEdit =
                (EditText) findViewById(R.id.min_period_edit);
            final EditText hour2PeriodEdit =
                (EditText) findViewById(R.id.hour2_period_edit);
            final EditText min2PeriodEdit =
                (EditText) findViewById(R.id.min2_period_edit);
            final Switch seventhDaySwitch = (Switch) findViewById(R.id.seventh_day_switch);
            final EditText hourMultEdit = (EditText) findViewById(R.id.hour1_edit);
            final EditText minMultEdit = (EditText) findViewById(R.id.min1_edit);
            final Switch trackExpensesSwitch = (Switch) findViewById(R.id.expenses_switch);

            long hours = 0;
            long mins = 0;

            // One try block covers both parses, so a failed hour parse also skips the minutes. For
            // example, hours "x" and minutes "30" both stay 0.
            try {
                if (!hourEdit.getText().toString().trim().isEmpty()) {
                    hours = Long.parseLong(hourEdit.getText().
                        toString().trim() );
                }

                if (!minEdit.getText().toString().trim().isEmpty()) {
                    mins = Long.parseLong(minEdit.getText().
                        toString().trim() );
                }
            } catch (Exception e) {
                // move on: on exception minutes will be 0
            }

            long p1_hours = 0;
            long p1_mins = 0;

            try {
                if (!hourPeriodEdit.getText().toString().trim().isEmpty()) {
                    p1_hours = Long.parseLong(
                        hourPeriodEdit.getText().toString().trim() );
                }

                if (!minPeriodEdit.getText().toString().trim().isEmpty()) {
                    p1_mins = Long.parseLong(
                        minPeriodEdit.getText().toString().trim() );
                }
            } catch (Exception e) {
                // move on: on exception minutes will be 0
            }

            long p2_hours = 0;
            long p2_mins = 0;

            try {
                if (!hour2PeriodEdit.getText().toString().trim().isEmpty()) {
                    p2_hours = Long.parseLong(
                        hour2PeriodEdit.getText().toString().trim());
                }

                if (!min2PeriodEdit.getText().toString().trim().isEmpty()) {
                    p2_mins = Long.parseLong(
                        min2PeriodEdit.getText().toString().trim());
                }
            } catch (Exception e) {
                // move on: on exception minutes will be 0
            }

            long hours_m = 0L;
            long mins_m = 0L;

            try {
                if (!hourMultEdit.getText().
                    toString().trim().isEmpty()) {
                    hours_m = Long.parseLong(
                        hourMultEdit.getText().toString().
                            trim());
                }

                if (!minMultEdit.getText().
                    toString().trim().isEmpty()) {
                    mins_m = Long.parseLong(
                        minMultEdit.getText().toString().
                            trim());
                }
            } catch (Exception e) {
                // move on: on exception minutes will be 0
            }

            // Built with the same keys onCreate reads, so the caller can pass this result back to
            // reopen the employer for editing. The name is stored untrimmed.
            final Intent intent = new Intent();

            intent.putExtra("name", nameEdit.getText().toString());
            intent.putExtra("id", activityData.getLong("id"));
            intent.putExtra("pp_type", type);
            intent.putExtra("pp_start_type", sPpStartType.getSelectedItemPosition());
            intent.putExtra("pp_start_value", start_value_int);
            intent.putExtra("pp_start_value2", start_value2_int);
            intent.putExtra("ppTime", activityData.getLong("ppTime"));
            intent.putExtra("ppDate", activityData.getLong("ppDate"));
            intent.putExtra("ot_type", ot_type_int);
            intent.putExtra("ot_auto_type", ot_type2_int);
            intent.putExtra("ot_multiplier",
                TimesheetUtils.parseFloatSafe(mult1Edit.getText().toString()));
            intent.putExtra("ot_multiplier2",
                TimesheetUtils.parseFloatSafe(mult2Edit.getText().toString()));
            // Hours and minutes are joined into total minutes, for example 2 h 30 min gives 150,
            // which onCreate splits back into 2 and 30.
            intent.putExtra("ot_multiplier2Hour", (hours * 60 + mins));
            intent.putExtra("ot_count", overtimeCountSwitch.isChecked());
            intent.putExtra("ot_multiplier_period",
                TimesheetUtils.parseFloatSafe(
                multPeriod1Edit.getText().toString()) );
            intent.putExtra("ot_multiplier2_period",
                TimesheetUtils.parseFloatSafe(
                multPeriod2Edit.getText().toString()) );
            intent.putExtra("ot_multiplierPeriodHour", (p1_hours * 60 + p1_mins));
            intent.putExtra("ot_multiplier2PeriodHour", (p2_hours * 60 + p2_mins));
            intent.putExtra("ot_seventhDay", seventhDaySwitch.isChecked());
            intent.putExtra("ot_multiplierHour", (hours_m * 60 + mins_m));
            intent.putExtra("track_expenses", trackExpensesSwitch.isChecked());

            // RESULT_OK is set only after every check has passed; any earlier return leaves the
            // screen open.
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                // The previous bundle is kept if the saved state lacks the key, for example when
                // no activityData was saved.
                activityData = savedInstanceState.getBundle("activityData");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the bundle before calling super, so it is part of the state the framework saves.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Combines today's date with the picked hour and minute, with seconds and milliseconds
        // cleared; picking 9:30 stores today at 09:30:00.000.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        activityData.putLong("ppTime", calendar.getTimeInMillis());
        EditText ppTime = (EditText) findViewById(R.id.pp_time_edit);
        ppTime.setText(android.text.format.DateFormat
            .getTimeFormat(this).format(activityData.getLong("ppTime")));
    }
}
