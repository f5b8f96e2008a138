/*
 * Runs the screen for creating or editing one work shift: its start and end, the employer,
 * employee, shift type and project chosen through PickActivity, and the regular and overtime pay.
 * The shift's ids, times and pay figures live in the Bundle state, which the pickers, the date and
 * time dialogs and the bound pay fields write into; after such a change persistShift has
 * ShiftTable.calculatePay work on state and refreshFields draws state into the views. onCreate
 * fills state from a saved instance, from an existing shift's extras, or from defaults for a new
 * shift, where a shift template may also set the times and start LoadTemplatesTask to create extra
 * pays. A second tab shows EpdFragment for extra pays and deductions, whose totals come back
 * through an "updateTotals" broadcast. Saving either writes a ShiftDetails row directly or returns
 * the values to the caller in a result intent.
 */
package com.nortaria.timesheet.shifts;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.reports.ReportChecker;
import com.nortaria.timesheet.shift_templates.list.ShiftTemplate;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.shifts.epd.EpdFragment;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.ShiftTypeTable;
import com.nortaria.timesheet.tables.StEpdTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for the date and time picker fragments it opens, and through
 * ActivityResultListener receives onFieldChanged with the view id of a pay field bound to state in
 * onCreate.
 */
public class ShiftActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityResultListener {
    /**
     * Holds the shift values under string keys. It is replaced by the bundle saved as
     * "activityData" on recreation, handed to ShiftTable.calculatePay and
     * ShiftTable.isStartDateTaken, given to EpdFragment as arguments and written by the
     * TimesheetUtils bind helpers, so all of these work on one set of values.
     */
    Bundle state;
    /**
     * Created and registered for the "updateTotals" action at the end of onCreate; onDestroy
     * unregisters it and sets it back to null so it is unregistered at most once.
     */
    private BroadcastReceiver totalsReceiver;
    /**
     * True while onCreate runs, so the overtime switch listener skips persistShift when setup
     * calls setChecked; being static, the flag is shared by all instances of this activity.
     */
    private static boolean initializing;
    /**
     * Set to true by the start date and time fields and to false by the end ones just before a
     * picker is shown; onDateSet and onTimeSet read it to decide which end of the shift the picked
     * value changes.
     */
    private Boolean editingStart;
    /**
     * Kept from onCreateOptionsMenu so showTabContent can show the update action on the extra pay
     * tab; it is null until the menu is created, which is why its users check it.
     */
    private Menu menu;


    /**
     * Builds the text shown in the date fields: the long date format for this context, a space,
     * then the abbreviated day of week from the "EEE" pattern in the locale LocaleHelper returns,
     * so the weekday follows the date.
     */
    private String formatDate(long timeInMillis){
        Locale mUserLocale = new LocaleHelper().getLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", mUserLocale);
        String text = DateFormat.getLongDateFormat(this).format(timeInMillis) +
                " " + sdf.format(timeInMillis);
        return text;
    }

    /**
     * Returns true unless the date PeriodUtils.toDate gives for startDate falls after the one for
     * endDate; equal values pass. On rejection a message dialog is shown and every caller then
     * leaves state and the views as they were.
     */
    private boolean validateDateRange(long startDate, long endDate){
        boolean validated = true;
        if (PeriodUtils.toDate(startDate).after(PeriodUtils.toDate(endDate))){
            TimesheetUtils.showMessageDialog(this, "",
                    getString(R.string.err_msg_date_range));
            validated = false;
        }
        return validated;
    }

    /**
     * Replaces whatever fragment is in fragment_container with the given one, using the open
     * transition. Any exception from building or committing the transaction is logged through
     * TimesheetUtils and not rethrown, so a failed tab switch leaves the container as it was
     * instead of ending the activity.
     */
    private void insertFragment(Fragment fragment) {

        try {
            FragmentTransaction fM = getSupportFragmentManager().beginTransaction();
            fM.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // open transition
            fM.replace(R.id.fragment_container, fragment);
            fM.commit();
        }
        catch(Exception ex) {
            TimesheetUtils.logErrorEvent("EmployerRecordActivity.insertFragment", ex);

        }
    }

    /**
     * Copies state into the pay views and the title bar. The breaks field is rewritten only when
     * recompute is true; onFieldChanged passes false after the user edited breaks, and the totals
     * receiver passes false too, so that field's text is not replaced while it is the source of
     * the change. Hours go through PeriodUtils.formatDuration and rates through Money.format, with
     * missing rate keys read as 0.
     */
    private void refreshFields(boolean recompute){

        ((TextView)findViewById(R.id.regular_hours)).setText(
                PeriodUtils.formatDuration(state.getLong("regularHours")));
        ((TextView)findViewById(R.id.hourly_rate)).setText(
                (new Money(state.getLong("hourlyRate", 0))).format());
        TimesheetUtils.setDurationText((EditText)findViewById(R.id.regular_edit),
                state.getLong("regularPay"));
        if (recompute){
            ((EditText)findViewById(R.id.breaks_edit)).setText(Long.toString(state.getLong("breaks")));
        }
        ((TextView)findViewById(R.id.ot_hours)).setText(
                PeriodUtils.formatDuration(state.getLong("otHours")));
        ((TextView)findViewById(R.id.ot_hours2)).setText(
                PeriodUtils.formatDuration(state.getLong("otHours2")));

        ((TextView)findViewById(R.id.ot_rate)).setText(
                (new Money(state.getLong("otRate", 0))).format());
        ((TextView)findViewById(R.id.ot_rate2)).setText(
                (new Money(state.getLong("otRate2", 0))).format());

        TimesheetUtils.setDurationText((EditText)findViewById(R.id.ot_edit),
                state.getLong("otPay"));
        TimesheetUtils.setDurationText((EditText)findViewById(R.id.ot_edit2),
                state.getLong("otPay2"));

        // The over or under time row is hidden first and shown only for a nonzero value, so a
        // value of 0 also clears a row shown by an earlier call.
        TextView labelText = (TextView)findViewById(R.id.over_under_label);
        TextView amountText = (TextView)findViewById(R.id.over_under_time);
        labelText.setVisibility(View.GONE);
        amountText.setVisibility(View.GONE);
        long overUnderTimeValue = state.getLong("overUnderTime");
        if (overUnderTimeValue != 0){
            amountText.setVisibility(View.VISIBLE);
            labelText.setVisibility(View.VISIBLE);
            // A positive value gets a leading "+" and the theme's primary text colour; a negative
            // one is passed to formatDuration as it is and shown in red. For example 30 shows as
            // "+" followed by the formatted 30, and -30 as the formatted -30 in red.
            if (overUnderTimeValue > 0) {
                amountText.setText("+" + PeriodUtils.formatDuration(overUnderTimeValue));
                amountText.setTextColor(TimesheetUtils.getPrimaryTextColor(this));
            } else {
                amountText.setText(PeriodUtils.formatDuration(overUnderTimeValue));
                amountText.setTextColor(Color.RED);
            }
        }


        ((TextView)findViewById(R.id.total_hours)).setText(
                PeriodUtils.formatDuration(
                        state.getLong("regularHours") +
                                state.getLong("otHours") +
                                state.getLong("otHours2")
                )
        );

        ((TextView)findViewById(R.id.total_amount)).setText(new Money(computeTotal()).format());

        // Visibility is set after all texts are written. The total rows above show regularHours +
        // otHours + otHours2 and computeTotal, which leaves out extra pays and deductions, while
        // the subtitle below uses amountTotal, which includes them.
        updateOvertimeVisibility();


        // With regularPay 10000, otPay 2000, otPay2 0, epTotal 500 and dTotal 300, the total row
        // shows 12000 and this subtitle 12200, each formatted by Money.
        String amount = (new Money(state.getLong("amountTotal"))).format();
        TimesheetUtils.setTitleAndSubtitle(ShiftActivity.this, getString(R.string.shift), amount);
    }


    /**
     * Selects the tab at position and shows its content directly, because onCreate calls this
     * before the tab listener is attached. The position is stored as tabPos so a recreated
     * activity reopens the same tab; a position with no tab changes nothing.
     */
    private void selectTab(int position){
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null){
            tab.select();
            // The tag is the Integer 1 or 2 given when the tabs were added in onCreate.
            showTabContent((Integer)tab.getTag());
            state.putInt("tabPos", position);
        }

    }


    /**
     * Switches between the pay scroll view (tab id 1) and fragment_container. The container is
     * made visible first and only id 1 hides it again, so id 2 and any unknown id leave the
     * container showing.
     */
    private void showTabContent(int tabId){
        ScrollView sv = (ScrollView)findViewById(R.id.sv);
        sv.setVisibility(View.GONE);


        FrameLayout fl = (FrameLayout)findViewById(R.id.fragment_container);
        fl.setVisibility(View.VISIBLE);
        switch (tabId) {
            case 1: //Pay
                fl.setVisibility(View.GONE);
                sv.setVisibility(View.VISIBLE);
                break;
            case 2: //ExtraPays
                // The extra pay fragment gets state as its arguments after employerName is put
                // into it from the employer field, so it sees the current ids, dates and pay along
                // with the employer's name.
                EpdFragment fragment = new EpdFragment();
                EditText employer = (EditText)findViewById(R.id.employer_edit);
                state.putString("employerName", employer.getText().toString());
                fragment.setArguments(state);
                insertFragment(fragment);
                break;
        }

        // The update action, which runs sendUpdate, is visible only on tab id 2; before
        // onCreateOptionsMenu runs, menu is null and this step is skipped.
        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.action_update);
            if (mi != null){
                mi.setVisible(tabId == 2);
            }
        }
    }

    /**
     * Stores the overtime switch into state as overtimePay, has ShiftTable.calculatePay work on
     * state, then sums amountTotal. The switch is read first so the calculation sees it, and the
     * sum comes last because it reads the pay values; callers run refreshFields afterwards to show
     * the results.
     */
    private void persistShift(){
        Switch applyOvertime = (Switch)findViewById(R.id.overtime_switch);
        state.putBoolean("overtimePay", applyOvertime.isChecked());
        new ShiftTable().calculatePay(state);
        computeAmountTotal();
    }

    /**
     * Sets amountTotal to regularPay + otPay + otPay2 + epTotal - dTotal using Money arithmetic;
     * e.g. 10000 + 2000 + 0 + 500 - 300 gives 12200. epTotal and dTotal read as 0 while loadTotals
     * has not stored them.
     */
    private void computeAmountTotal(){
        long amountTotal = (new Money(state.getLong("regularPay")))
                .add(state.getLong("otPay"))
                .add(state.getLong("otPay2"))
                .add(state.getLong("epTotal"))
                .subtract(state.getLong("dTotal")).getValue();
        state.putLong("amountTotal", amountTotal);
    }

    /**
     * Reads the extra pay and deduction totals from EpdTable into state as epTotal and dTotal. For
     * id 0 an id is obtained by adding a blank ShiftDetails to ShiftTable and deleting it at once,
     * and the totals are read for that id; the template path of onCreate and LoadTemplatesTask get
     * their ids the same way.
     */
    private void loadTotals(){
        long shiftId = state.getLong("id");
        if (shiftId == 0){
            shiftId = new ShiftTable().addShift(new ShiftDetails(0, 0, 0,
                    0, 0, 0, "", 0));
            new ShiftTable().deleteShift(new ShiftDetails(0, 0, 0,
                    0, 0, 0, "", shiftId));
        }
        Bundle totals = new EpdTable().getTotals(shiftId);
        state.putLong("epTotal", totals.getLong("epTotal"));
        state.putLong("dTotal", totals.getLong("dTotal"));
    }

    /**
     * Passes the shift's figures to EpdTable.updateForShift: duration is the sum of the three hour
     * values, employeeRate is hourlyRate and _total the base pay without extras, and the id goes
     * in under both shiftId and _shiftId. A shift with id 0 sends nothing.
     */
    private void sendUpdate(){
        long sId = state.getLong("id");
        if (sId != 0) {
            Bundle input = new Bundle();
            input.putLong("duration", state.getLong("regularHours") +
                    state.getLong("otHours") +
                    state.getLong("otHours2"));
            input.putLong("startDate", state.getLong("startDate"));
            input.putLong("endDate", state.getLong("endDate"));
            input.putLong("employeeRate", state.getLong("hourlyRate"));
            input.putLong("shiftId", state.getLong("id"));
            input.putLong("employerId", state.getLong("employerId"));


            long _total = state.getLong("regularPay") +
                    state.getLong("otPay") +
                    state.getLong("otPay2");
            input.putLong("_total", _total);
            input.putLong("_shiftId", state.getLong("id"));

            EpdTable db = new EpdTable();
            db.updateForShift(input);
        }
    }

    /**
     * Returns the base pay regularPay + otPay + otPay2 through Money, without extra pays or
     * deductions; for 10000, 2000 and 500 it gives 12500. This figure fills the total amount view,
     * not the subtitle.
     */
    private long computeTotal(){
        long total = (new Money(state.getLong("regularPay")))
                .add(state.getLong("otPay"))
                .add(state.getLong("otPay2"))
                .getValue();
        return total;
    }

    /**
     * Hides every overtime row, the switch and the total rows, then shows them again by
     * otCombiType and the switch. Type 3 leaves all hidden. Any other type shows the switch, and
     * while it is on, type 0 shows each overtime tier only when its rate is above 0, other types
     * show both tiers, and the totals appear. For example type 0 with otRate 150 and otRate2 0
     * shows the first tier and the totals but not the second tier.
     */
    private void updateOvertimeVisibility(){
        Switch applyOvertime = (Switch)findViewById(R.id.overtime_switch);

        //Overtime Pay
        TextView otHoursField = (TextView)findViewById(R.id.ot_hours);
        TextView otTimeDelim = (TextView)findViewById(R.id.overtime_delim);
        TextView otRate = (TextView)findViewById(R.id.ot_rate);
        EditText otTimePay = (EditText)findViewById(R.id.ot_edit);

        //OvertimePay2
        TextView otHoursField2 = (TextView)findViewById(R.id.ot_hours2);
        TextView otTimeDelim2 = (TextView)findViewById(R.id.overtime_delim2);
        TextView otRate2 = (TextView)findViewById(R.id.ot_rate2);
        EditText otTimePay2 = (EditText)findViewById(R.id.ot_edit2);

        TextView totalHours = (TextView)findViewById(R.id.total_hours);
        TextView totalPay = (TextView)findViewById(R.id.total_amount);
        TextView totalLabel = (TextView)findViewById(R.id.total_label);

        //Overtime Pay
        otHoursField.setVisibility(View.GONE);
        otTimeDelim.setVisibility(View.GONE);
        otRate.setVisibility(View.GONE);
        otTimePay.setVisibility(View.GONE);

        //OvertimePay2
        otHoursField2.setVisibility(View.GONE);
        otTimeDelim2.setVisibility(View.GONE);
        otRate2.setVisibility(View.GONE);
        otTimePay2.setVisibility(View.GONE);

        applyOvertime.setVisibility(View.GONE);
        totalHours.setVisibility(View.GONE);
        totalPay.setVisibility(View.GONE);
        totalLabel.setVisibility(View.GONE);


        // otCombiType 3 is set when the employer's otType is 1, in onActivityResult and onCreate;
        // those places also leave the switch unchecked for that type.
        if (state.getLong("otCombiType") != 3){
            applyOvertime.setVisibility(View.VISIBLE);


            if (applyOvertime.isChecked()) {
                if (state.getLong("otCombiType") == 0 ){
                    if (state.getLong("otRate") > 0){
                        otHoursField.setVisibility(View.VISIBLE);
                        otTimeDelim.setVisibility(View.VISIBLE);
                        otRate.setVisibility(View.VISIBLE);
                        otTimePay.setVisibility(View.VISIBLE);
                    }
                    if (state.getLong("otRate2") > 0){
                        otHoursField2.setVisibility(View.VISIBLE);
                        otTimeDelim2.setVisibility(View.VISIBLE);
                        otRate2.setVisibility(View.VISIBLE);
                        otTimePay2.setVisibility(View.VISIBLE);
                    }

                } else {

                    otHoursField.setVisibility(View.VISIBLE);
                    otTimeDelim.setVisibility(View.VISIBLE);
                    otRate.setVisibility(View.VISIBLE);
                    otTimePay.setVisibility(View.VISIBLE);
                    otHoursField2.setVisibility(View.VISIBLE);
                    otTimeDelim2.setVisibility(View.VISIBLE);
                    otRate2.setVisibility(View.VISIBLE);
                    otTimePay2.setVisibility(View.VISIBLE);

                }
                totalHours.setVisibility(View.VISIBLE);
                totalPay.setVisibility(View.VISIBLE);
                totalLabel.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Moves the end of the shift to startDate plus shiftTypeDuration through
     * PeriodUtils.addMinutes, writes the end date and time views, recomputes breaks for the new
     * length, copies them to shiftTypeBreaks, recalculates pay and refreshes the views. For a
     * start at 08:00 and a duration of 480 the end becomes 16:00 the same day. Nothing happens
     * when state is null or the duration is 0 or less.
     */
    private void applyShiftTypeDuration(){
        //Set the shift end datetime, based on shift type duration

        if (state != null) {
            long shiftTypeDuration = state.getLong("shiftTypeDuration");
            if (shiftTypeDuration > 0){
                long endDate = PeriodUtils.addMinutes(state.getLong("startDate"), (int)shiftTypeDuration);
                state.putLong("endDate", endDate);
                //Update local dates views
                EditText dateText = (EditText) findViewById(R.id.end_date_edit);
                dateText.setText(formatDate(endDate));
                EditText timeText = (EditText) findViewById(R.id.end_time_edit);
                timeText.setText(DateFormat.getTimeFormat(this).format(endDate));
                //Recompute shift breaks
                long totalBreaks = computeBreaks();
                // Breaks are recomputed before persistShift so the pay calculation is given the
                // breaks for the new span in state.
                state.putLong("breaks", totalBreaks);
                state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                //Recalculate shift pay
                persistShift();
                //Refresh views
                refreshFields(true);
            }
        }
    }

    /**
     * Returns the unpaid break total that ShiftTypeTable.totalUnpaidBreaks reports for the current
     * shift type over the minutes between startDate and endDate; a 09:00 to 17:00 shift passes 480
     * minutes. It reads state only and leaves storing the result to the caller.
     */
    private long computeBreaks(){
        long totalMinutes = PeriodUtils.minutesBetween(state.getLong("startDate"),
                state.getLong("endDate"));
        long totalBreaks = new ShiftTypeTable().totalUnpaidBreaks(state.getLong("shiftTypeId"),
                totalMinutes);
        return totalBreaks;
    }

    /**
     * Reacts to a bound pay field once its new value is in state. For the regular and both
     * overtime pay fields it derives the rate as pay divided by hours, updates that rate view and
     * the total amount, and keeps the old rate when the hours are 0. A breaks edit instead reruns
     * the pay calculation and refreshes everything except the breaks field.
     */
    @Override
    public void onFieldChanged(int viewId){
        TextView totalPay = (TextView)findViewById(R.id.total_amount);
        if (viewId == R.id.regular_edit){
            //Recompute hourly rate
            double durationHours = PeriodUtils.minutesToHours(state.getLong("regularHours"));
            // With 8.0 hours from minutesToHours, a regularPay of 16000 gives an hourlyRate of
            // 16000 / 8.0 = 2000 through Money.divide; the hours test keeps the division away from
            // zero.
            if (durationHours > 0){
                long hourlyRate = (new Money(state.getLong("regularPay"))).divide(durationHours);
                state.putLong("hourlyRate", hourlyRate);


                TextView rateValue = (TextView)findViewById(R.id.hourly_rate);
                rateValue.setText((new Money(hourlyRate)).format());
                // Only the rate view and the total amount view are rewritten here; calculatePay is
                // not run for a pay edit.
                totalPay.setText((new Money(computeTotal())).format());
            }
        }else if (viewId == R.id.breaks_edit) {
            // The user changed breaks, so pay is recomputed and refreshFields is told not to
            // rewrite the breaks field.
            persistShift();
            refreshFields(false);
        }else if (viewId == R.id.ot_edit) {
            //Recompute ot rate
            double durationHours = PeriodUtils.minutesToHours(state.getLong("otHours"));
            if (durationHours > 0){
                long otRate = (new Money(state.getLong("otPay"))).divide(durationHours);
                state.putLong("otRate", otRate);


                TextView rateValue = (TextView)findViewById(R.id.ot_rate);
                rateValue.setText((new Money(otRate)).format());
                totalPay.setText((new Money(computeTotal())).format());
            }
        }else if (viewId == R.id.ot_edit2) {
            //Recompute ot rate
            double durationHours = PeriodUtils.minutesToHours(state.getLong("otHours2"));
            if (durationHours > 0){
                long otRate2 = (new Money(state.getLong("otPay2"))).divide(durationHours);
                state.putLong("otRate2", otRate2);


                TextView rateValue = (TextView)findViewById(R.id.ot_rate2);
                rateValue.setText((new Money(otRate2)).format());
                totalPay.setText((new Money(computeTotal())).format());
            }
        }
    }

    /**
     * Handles picker results by request code, matching the select methods: 1 employer, 2 employee,
     * 3 shift type, 4 project. Results other than RESULT_OK, such as a cancelled pick, change
     * nothing. Each branch stores the picked id in state and shows the returned name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        if (resultCode == RESULT_OK) {

            EditText employee = (EditText)findViewById(R.id.employee_edit);
            EditText shiftType = (EditText)findViewById(R.id.shift_type_edit);
            EditText project = (EditText)findViewById(R.id.project_edit);
            if (requestCode == 1) { //Employer
                if (state != null){
                    // Copies the employer's overtime settings from the result extras, whose
                    // snake_case keys map to the camelCase keys used in state.
                    state.putLong("employerId",
                            result.getLongExtra("id", 0));
                    state.putInt("otType", result.getIntExtra("ot_type", 0));
                    state.putInt("otAutoType", result.getIntExtra("ot_auto_type", 0));
                    state.putFloat("otMultiplier", result.getFloatExtra("ot_multiplier", 0));
                    state.putFloat("otMultiplier2", result.getFloatExtra("ot_multiplier2", 0));
                    state.putLong("otMultiplier2Hour", result.getLongExtra("ot_multiplier2Hour", 0));
                    state.putFloat("otMultiplierPeriod", result.getFloatExtra("ot_multiplierPeriod", 0));
                    state.putFloat("otMultiplier2Period", result.getFloatExtra("ot_multiplier2Period", 0));
                    state.putLong("otMultiplierPeriodHour", result.getLongExtra("ot_multiplierPeriodHour", 0));
                    state.putLong("otMultiplier2PeriodHour", result.getLongExtra("ot_multiplier2PeriodHour", 0));
                    state.putBoolean("otCount", result.getBooleanExtra("ot_count", false));
                    state.putBoolean("otSeventhDay", result.getBooleanExtra("ot_seventhDay", false));
                    state.putLong("otMultiplierHour", result.getLongExtra("ot_multiplierHour", 0));

                    // otCombiType becomes 3 when otType is 1 and otherwise the employer's
                    // otAutoType; the switch is then checked for every type but 3. State is filled
                    // before setChecked because, with initializing false, the switch listener runs
                    // persistShift and refreshFields when the checked state changes.
                    if (state.getInt("otType") == 1){
                        state.putLong("otCombiType", 3);
                    } else {
                        state.putLong("otCombiType", state.getInt("otAutoType"));
                    }

                    Switch applyOvertime = (Switch)findViewById(R.id.overtime_switch);
                    applyOvertime.setChecked(state.getLong("otCombiType", 0) != 3);

                    //Reset employee
                    state.putLong("hourlyRate", 0);
                    // hourlyRate is cleared together with the employee below, so pay is
                    // recalculated without a rate until a new employee is picked.
                    persistShift();
                    refreshFields(true);
                }
                EditText employer = (EditText)findViewById(R.id.employer_edit);
                employer.setText(result.getStringExtra("name"));

                // Employee, shift type and project are cleared in the views and in state, since
                // their pickers are launched with the employer's id and name.
                employee.setText("");
                state.putLong("employeeId", 0);
                shiftType.setText("");
                state.putLong("shiftTypeId", 0);
                project.setText("");
                state.putLong("projectId", 0);
            }
            if (requestCode == 2) { //Employee
                if (state != null){
                    state.putLong("employeeId",
                            result.getLongExtra("id", 0));
                    // The picked employee's hourlyRate replaces the current one and pay is
                    // recalculated with it.
                    state.putLong("hourlyRate", result.getLongExtra("hourlyRate", 0));
                    persistShift();
                    refreshFields(true);

                }
                employee.setText(result.getStringExtra("name"));
            }
            if (requestCode == 3) { //Shift Type
                if (state != null){
                    state.putLong("shiftTypeId",
                            result.getLongExtra("id", 0));

                    // startTime and duration come from the picked shift type and each is applied
                    // only when above 0: a startTime is merged into the current startDate through
                    // PeriodUtils.mergeDateAndTime, and a duration moves the end through
                    // applyShiftTypeDuration. With a duration of 0 the earlier shiftTypeDuration
                    // stays in state.
                    long startTime = result.getLongExtra("startTime", 0);
                    long duration = result.getLongExtra("duration", 0);
                    if (startTime > 0){
                        long startDate = PeriodUtils.mergeDateAndTime(state.getLong("startDate"), startTime);
                        state.putLong("startDate", startDate);
                        EditText dateText = (EditText) findViewById(R.id.start_date_edit);
                        dateText.setText(formatDate(startDate));

                        EditText timeText = (EditText) findViewById(R.id.start_time_edit);
                        timeText.setText(DateFormat.getTimeFormat(this).format(startDate));
                    }
                    if (duration > 0){
                        state.putLong("shiftTypeDuration", duration);
                        applyShiftTypeDuration();
                    }
                }
                shiftType.setText(result.getStringExtra("name"));
            }
            // A project pick stores only its id and name; pay is not recalculated.
            if (requestCode == 4) { //Project
                if (state != null){
                    state.putLong("projectId",
                            result.getLongExtra("id", 0));
                }
                project.setText(result.getStringExtra("name"));
            }
        }
    }

    /**
     * Builds the views, fills state from one of three sources and wires the listeners. With a
     * saved instance, state is the bundle saved under activityData; otherwise an id extra other
     * than 0 loads an existing shift, and 0 starts a new one with defaults, optionally from a
     * shift template. The date texts, the tab listener and the totals receiver are set up after
     * that for every path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_shift);
        // Stays true until the end of onCreate, so the setChecked calls below refresh the views
        // without running persistShift.
        initializing = true;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.shift),
                getString(R.string.new_item_fm));
        // Starts empty; the saved-instance branch replaces it, so the pay fields are bound to
        // state only after that branch has run.
        state = new Bundle();


        //Employer
        final EditText employer = (EditText)findViewById(R.id.employer_edit);
        // Gaining focus on the employer field opens the employer picker; the employee, shift type
        // and project fields below follow the same pattern with their own pickers.
        employer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employer) {
                    if (hasFocus) {
                        selectEmployer(null);
                    }
                }
            }
        });
        //Employee
        final EditText employee = (EditText)findViewById(R.id.employee_edit);
        employee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employee) {
                    if (hasFocus) {
                        selectEmployee(null);
                    }
                }
            }
        });
        //ShiftType
        final EditText shiftType = (EditText)findViewById(R.id.shift_type_edit);
        shiftType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == shiftType) {
                    if (hasFocus) {
                        selectShiftType(null);
                    }
                }
            }
        });
        //Project
        final EditText project = (EditText)findViewById(R.id.project_edit);
        project.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == project) {
                    if (hasFocus) {
                        selectProject(null);
                    }
                }
            }
        });
        //Comment
        final EditText comment = (EditText)findViewById(R.id.comment_edit);

        //Pay Fields On Focus Out listeners
        final EditText regularPay = (EditText)findViewById(R.id.regular_edit);
        final EditText breaks = (EditText)findViewById(R.id.breaks_edit);

        //Overtime Pay
        final EditText otTimePay = (EditText)findViewById(R.id.ot_edit);
        //OvertimePay2
        final EditText otTimePay2 = (EditText)findViewById(R.id.ot_edit2);

        final Switch applyOvertime = (Switch)findViewById(R.id.overtime_switch);
        // Outside onCreate, switching overtime on or off recalculates pay; the views are refreshed
        // in both cases, which also updates which overtime rows are visible.
        applyOvertime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Update the apply overtime value
                if (!initializing) {
                    persistShift();
                }
                refreshFields(true);
            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Position 0 is the pay tab tagged 1 and position 1 the extra pay tab tagged 2;
        // showTabContent switches on the tag while tabPos stores the position.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.base_pay)).setTag(Integer.valueOf(1)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.extra_p_d)).setTag(Integer.valueOf(2)));


        // Recreation path: the bundle saved as activityData replaces state, the pay fields are
        // bound to the restored bundle, the saved tab is reopened and amountTotal is summed again
        // from the restored values. Without that key, state stays empty.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey("activityData")) {
                state = savedInstanceState.getBundle("activityData");

                TimesheetUtils.bindDurationEditText(regularPay,
                        state.getLong("regularPay"), state, "regularPay", this);
                TimesheetUtils.bindLongEditText(breaks,
                        state.getLong("breaks"), state, "breaks", this);
                //Overtime Pay
                TimesheetUtils.bindDurationEditText(otTimePay,
                        state.getLong("otPay"), state, "otPay", this);
                //OvertimePay2
                TimesheetUtils.bindDurationEditText(otTimePay2,
                        state.getLong("otPay2"), state, "otPay2", this);

                selectTab(state.getInt("tabPos"));
                computeAmountTotal();
            }
        } else {
            // A fresh launch starts on the pay tab.
            selectTab(0);
            final Intent intent = getIntent();


            // An id of 0 marks a new shift; loadTotals and sendUpdate treat 0 the same way.
            state.putLong("id", intent.getLongExtra("id", 0));

            // Existing shift: its stored values come from the launching intent under the camelCase
            // keys the save path also returns.
            if (intent.getLongExtra("id", 0) != 0) {
                TimesheetUtils.setTitleAndSubtitle(ShiftActivity.this, getString(R.string.shift),
                        getString(R.string.editing_item));
                state.putLong("startDate", intent.getLongExtra("startDate", 0));
                state.putLong("endDate", intent.getLongExtra("endDate", 0));
                state.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                state.putLong("shiftTypeDuration", intent.getLongExtra("shiftTypeDuration", 0));
                state.putLong("shiftTypeBreaks", intent.getLongExtra("shiftTypeBreaks", 0));
                shiftType.setText(intent.getStringExtra("shiftTypeName"));
                state.putLong("projectId", intent.getLongExtra("projectId", 0));
                project.setText(intent.getStringExtra("projectName"));

                // The comment is set through a Handler about 100 ms later on the main thread
                // instead of during onCreate.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        comment.setText(intent.getStringExtra("comment"));
                    }
                }, 100);


                state.putLong("hourlyRate", intent.getLongExtra("hourlyRate", 0));
                state.putLong("regularHours", intent.getLongExtra("regularHours", 0));
                state.putLong("regularPay", intent.getLongExtra("regularPay", 0));
                state.putLong("breaks", intent.getLongExtra("breaks", 0));

                state.putFloat("otMultiplier", intent.getFloatExtra("otMultiplier", 0));
                state.putFloat("otMultiplier2", intent.getFloatExtra("otMultiplier2", 0));
                state.putLong("otHours", intent.getLongExtra("otHours", 0));
                state.putLong("otHours2", intent.getLongExtra("otHours2", 0));
                state.putLong("otMultiplier2Hour", intent.getLongExtra("otMultiplier2Hour", 0));
                state.putLong("otRate", intent.getLongExtra("otRate", 0));
                state.putLong("otRate2", intent.getLongExtra("otRate2", 0));
                state.putLong("otPay", intent.getLongExtra("otPay", 0));
                state.putLong("otPay2", intent.getLongExtra("otPay2", 0));
                state.putLong("otCombiType", intent.getLongExtra("otCombiType", 0));
                state.putLong("overUnderTime", intent.getLongExtra("overUnderTime", 0));

                // setChecked runs while initializing is true, so the listener only refreshes the
                // views.
                applyOvertime.setChecked(intent.getBooleanExtra("overtimePay", true));
                state.putFloat("otMultiplierPeriod", intent.getFloatExtra("otMultiplierPeriod", 0));
                state.putFloat("otMultiplier2Period", intent.getFloatExtra("otMultiplier2Period", 0));
                state.putLong("otMultiplierPeriodHour", intent.getLongExtra("otMultiplierPeriodHour", 0));
                state.putLong("otMultiplier2PeriodHour", intent.getLongExtra("otMultiplier2PeriodHour", 0));
                state.putLong("otMultiplier2PeriodHour", intent.getLongExtra("otMultiplier2PeriodHour", 0));
                state.putBoolean("otCount", intent.getBooleanExtra("otCount", false));
                state.putBoolean("otSeventhDay", intent.getBooleanExtra("otSeventhDay", false));
                state.putLong("otMultiplierHour", intent.getLongExtra("otMultiplierHour", 0));

                // Extra pay totals are loaded before amountTotal is summed, because the sum adds
                // epTotal and subtracts dTotal.
                loadTotals();
                computeAmountTotal();
                //Update Views
                refreshFields(true);
            } else {
                //Adjust the dates
                Calendar calendar = GregorianCalendar.getInstance();
                // New shift: the start defaults to the start of today when today lies between the
                // intent's startDate and endDate, both ends included, and otherwise to the
                // intent's startDate. For a period from the 1st to the 14th, a launch on the 5th
                // starts at the 5th and one on the 20th at the 1st.
                long timeInMillis = calendar.getTimeInMillis();
                long startDay = PeriodUtils.startOfDay(timeInMillis);

                //Preselect start date if the current date is between
                long checkStart = PeriodUtils.toDate(startDay).
                        compareTo(PeriodUtils.toDate(intent.getLongExtra("startDate", 0)));
                long checkEnd = PeriodUtils.toDate(startDay).
                        compareTo(PeriodUtils.toDate(intent.getLongExtra("endDate", 0)));
                // Together the checks mean startDay is on or after startDate and on or before
                // endDate, as compared by the dates PeriodUtils.toDate returns.
                if ((checkStart > 0 ||
                        checkStart == 0) &&
                        (checkEnd < 0 || checkEnd == 0))
                    state.putLong("startDate", startDay);
                else
                    state.putLong("startDate", intent.getLongExtra("startDate", 0));

                // The end defaults to 8 hours after the start, so a start at midnight ends at
                // 08:00; breaks default to 60 below.
                calendar.setTimeInMillis(state.getLong("startDate"));
                calendar.add(Calendar.HOUR_OF_DAY, 8);

                state.putLong("endDate", calendar.getTimeInMillis());



                // A new shift takes its overtime settings from the launching intent under
                // snake_case keys, unlike the camelCase keys of the edit path.
                state.putLong("hourlyRate", intent.getLongExtra("hourlyRate", 0));
                state.putLong("breaks", 60);
                state.putFloat("otMultiplier", intent.getFloatExtra("ot_multiplier", 0));
                state.putFloat("otMultiplier2", intent.getFloatExtra("ot_multiplier2", 0));
                state.putLong("otMultiplier2Hour", intent.getLongExtra("ot_multiplier2Hour", 0));
                state.putLong("overUnderTime", 0);

                // Same rule as an employer pick: otType 1 gives otCombiType 3, any other otType
                // takes ot_auto_type, and the switch is checked unless the type is 3.
                if (intent.getIntExtra("ot_type", 0) == 1){
                    state.putLong("otCombiType", 3);
                } else {
                    state.putLong("otCombiType", intent.getIntExtra("ot_auto_type", 0));
                }
                applyOvertime.setChecked(state.getLong("otCombiType", 0) != 3);
                state.putFloat("otMultiplierPeriod",
                        intent.getFloatExtra("ot_multiplier_period", 0));
                state.putFloat("otMultiplier2Period",
                        intent.getFloatExtra("ot_multiplier2_period", 0));
                state.putLong("otMultiplierPeriodHour",
                        intent.getLongExtra("ot_multiplierPeriodHour", 0));
                state.putLong("otMultiplier2PeriodHour",
                        intent.getLongExtra("ot_multiplier2PeriodHour", 0));
                state.putBoolean("otCount", intent.getBooleanExtra("ot_count", false));
                state.putBoolean("otSeventhDay", intent.getBooleanExtra("ot_seventhDay", false));
                state.putLong("otMultiplierHour",
                        intent.getLongExtra("ot_multiplierHour", 0));


                // A nonzero stId means the shift is made from a shift template: its shift type,
                // its start from stStartDate and its duration replace the defaults above.
                state.putLong("stId", intent.getLongExtra("stId", 0));
                if (intent.getLongExtra("stId", 0) != 0){
                    state.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                    state.putLong("startDate", intent.getLongExtra("stStartDate", 0));
                    state.putLong("shiftTypeDuration", intent.getLongExtra("shiftTypeDuration", 0));


                    //Load the start date & time
                    //Load the start date
                    EditText startDateText = (EditText) findViewById(R.id.start_date_edit);
                    startDateText.setText(formatDate(state.getLong("startDate")));
                    //Load the start time
                    EditText startTimeText = (EditText) findViewById(R.id.start_time_edit);
                    startTimeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("startDate")));

                    //Compute end date based on start date and duration
                    //Set the end date
                    long duration = intent.getLongExtra("stDuration", 0);
                    // An stDuration above 0 puts the end that many minutes after the start and
                    // recalculates breaks and pay here without refreshing, since refreshFields
                    // runs after all branches; otherwise a positive shiftTypeDuration sets the end
                    // through applyShiftTypeDuration.
                    if (duration > 0){
                        long endDate = PeriodUtils.addMinutes(state.getLong("startDate"),
                                (int)duration);
                        state.putLong("endDate", endDate);
                        EditText dateText = (EditText) findViewById(R.id.end_date_edit);
                        dateText.setText(formatDate(endDate));
                        //Set end time
                        EditText timeText = (EditText) findViewById(R.id.end_time_edit);
                        timeText.setText(DateFormat.getTimeFormat(this).format(endDate));
                        //Compute shift breaks
                        long totalBreaks = computeBreaks();
                        state.putLong("breaks", totalBreaks);
                        state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                        persistShift(); //Recompute shift pay(regular pay)
                    } else if (state.getLong("shiftTypeDuration") > 0){
                        //Set end date and time, based on start date & time and shiftTypeDuration
                        applyShiftTypeDuration();
                    }

                    shiftType.setText(intent.getStringExtra("shiftTypeName"));
                    state.putLong("projectId", intent.getLongExtra("projectId", 0));
                    project.setText(intent.getStringExtra("projectName"));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            comment.setText(intent.getStringExtra("comment"));
                        }
                    }, 100);


                    // For a positive stId, an id is taken from ShiftTable by adding and deleting a
                    // blank shift as in loadTotals, the extra pays stored under that id are
                    // deleted, and LoadTemplatesTask then inserts the template's extra pays.
                    if (intent.getLongExtra("stId", 0) > 0) {
                        long shiftId = new ShiftTable().addShift(new ShiftDetails(0, 0, 0,
                                0, 0, 0, "", 0));
                        new ShiftTable().deleteShift(new ShiftDetails(0, 0, 0,
                                0, 0, 0, "", shiftId));

                        EpdTable et = new EpdTable();
                        et.deleteForShift(shiftId);

                        // execute is given a Long[] directly, which Java passes as the varargs
                        // array itself, so doInBackground can cast it back to Long[].
                        new LoadTemplatesTask().execute(new Long[]{Long.valueOf(intent.getLongExtra("stId", 0))});
                    }
                } else {
                    // A new shift without a template gets its pay calculated from the default 8
                    // hour span and 60 breaks.
                    persistShift();
                }
            }

            // Employer and employee ids and names are read from the intent on both the edit and
            // new paths.
            state.putLong("employerId", intent.getLongExtra("employerId", 0));
            employer.setText(intent.getStringExtra("employerName"));

            state.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employee.setText(intent.getStringExtra("employeeName"));

            // The edit texts are bound to state keys, so edits write back into state and report
            // through onFieldEdited. They take the state values, which the template path may
            // already have recomputed.
            TimesheetUtils.bindDurationEditText(regularPay,
                    state.getLong("regularPay"), state, "regularPay", this);
            TimesheetUtils.bindLongEditText(breaks,
                    state.getLong("breaks"), state, "breaks", this);
            //Overtime Pay
            TimesheetUtils.bindDurationEditText(otTimePay,
                    state.getLong("otPay"), state, "otPay", this);
            //OvertimePay2
            TimesheetUtils.bindDurationEditText(otTimePay2,
                    state.getLong("otPay2"), state, "otPay2", this);
        }

        // Runs for every path, including recreation and an empty state, so the pay views match
        // state before the listeners below are attached.
        refreshFields(true);

        final EditText startTimeText = (EditText) findViewById(R.id.start_time_edit);
        // Each date or time field records which end it edits in editingStart, then opens a picker
        // fragment with this activity as listener and context and the current start or end in
        // milliseconds as mDate; the other three listeners below follow the same pattern.
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = true;
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setOnTimeSetListener((TimePickerDialog.OnTimeSetListener) ShiftActivity.this);
                newFragment.setContext(ShiftActivity.this);
                Bundle newBundle = new Bundle();
                if (state != null)
                    newBundle.putLong("mDate", state.getLong("startDate", 0));
                newFragment.setArguments(newBundle);
                newFragment.show(getSupportFragmentManager(), "start time picker");
            }
        });
        final EditText endTimeText = (EditText) findViewById(R.id.end_time_edit);
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = false;
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setOnTimeSetListener((TimePickerDialog.OnTimeSetListener) ShiftActivity.this);
                newFragment.setContext(ShiftActivity.this);
                Bundle newBundle = new Bundle();
                if (state != null)
                    newBundle.putLong("mDate", state.getLong("endDate", 0));
                newFragment.setArguments(newBundle);
                newFragment.show(getSupportFragmentManager(), "end time picker");
            }
        });

        //Shift Start Date
        final EditText startDateText = (EditText) findViewById(R.id.start_date_edit);
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = true;
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener((DatePickerDialog.OnDateSetListener) ShiftActivity.this);
                newFragment.setContext(ShiftActivity.this);
                Bundle newBundle = new Bundle();
                if (state != null)
                    newBundle.putLong("mDate", state.getLong("startDate", 0));
                newFragment.setArguments(newBundle);
                newFragment.show(getSupportFragmentManager(), "start date picker");
            }
        });
        //Shift End Date
        final EditText endDateText = (EditText) findViewById(R.id.end_date_edit);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = false;
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener((DatePickerDialog.OnDateSetListener) ShiftActivity.this);
                newFragment.setContext(ShiftActivity.this);
                Bundle newBundle = new Bundle();
                if (state != null)
                    newBundle.putLong("mDate", state.getLong("endDate", 0));
                newFragment.setArguments(newBundle);
                newFragment.show(getSupportFragmentManager(), "end date picker");
            }
        });
        //Load the start date & time
        //Load the start time
        startTimeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("startDate")));
        //Load the end time
        endTimeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("endDate")));
        //Load the start date
        startDateText.setText(formatDate(state.getLong("startDate")));
        //Load the end date
        endDateText.setText(formatDate(state.getLong("endDate")));

        // The date and time texts written just above come from state after every path, so the
        // recreation path, which sets none of them itself, shows the restored start and end. The
        // pay section then gets the card background colour and the four picker arrows are tinted.
        ScrollView sv = (ScrollView)findViewById(R.id.sv);
        sv.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.employer_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.employee_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.shift_type_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.project_arrow));

        // Attached after the first selectTab, so that call, not this listener, shows the first
        // tab; afterwards each user selection stores tabPos and shows the tagged content.
        // Reselecting the open tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                state.putInt("tabPos", tab.getPosition());
                showTabContent((Integer)tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Each "updateTotals" broadcast received while the receiver is registered reloads epTotal
        // and dTotal, sums amountTotal again and refreshes the views without rewriting breaks.
        IntentFilter filter = new IntentFilter();
        filter.addAction("updateTotals");

        totalsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTotals();
                computeAmountTotal();
                refreshFields(false);
            }
        };
        this.registerReceiver(totalsReceiver, filter);
        // From here on, switch changes run persistShift.
        initializing = false;

    }

    /**
     * Inflates the menu, keeps it for showTabContent and hides the update action, which
     * showTabContent shows only on the extra pay tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.dialog_shift_menu, menu);
        this.menu = menu;
        if (this.menu != null) {
            MenuItem mi = this.menu.findItem(R.id.action_update);
            if (mi != null){
                mi.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Applies a picked date to the start or end, chosen by editingStart, keeping the time of day
     * of the current value and zeroing seconds and milliseconds. The month from DatePicker counts
     * from 0, as Calendar.MONTH does, so it is set unchanged. A start at 09:30 moved to another
     * day stays at 09:30 on that day.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day){
        //Adjust the dates
        Calendar calendar = GregorianCalendar.getInstance();
        if (editingStart){
            calendar.setTimeInMillis(state.getLong("startDate"));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // With a shift type duration the new start is accepted without the range check and the
            // end is moved to keep that duration; without one the new start must not fall after
            // the end, and a rejected pick leaves state as it was.
            if (state.getLong("shiftTypeDuration") > 0){
                state.putLong("startDate",calendar.getTimeInMillis());
                //Load the start date
                EditText dateText = (EditText) findViewById(R.id.start_date_edit);
                dateText.setText(formatDate(state.getLong("startDate")));
                applyShiftTypeDuration();
            } else {
                if (validateDateRange(calendar.getTimeInMillis(), state.getLong("endDate"))){
                    state.putLong("startDate",calendar.getTimeInMillis());
                    //Load the start date
                    EditText dateText = (EditText) findViewById(R.id.start_date_edit);
                    dateText.setText(formatDate(state.getLong("startDate")));
                    //Compute shift breaks
                    long totalBreaks = computeBreaks();
                    // Breaks depend on the shift length, so they are recomputed and copied to
                    // shiftTypeBreaks before pay is recalculated and the views refreshed.
                    state.putLong("breaks", totalBreaks);
                    state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                    persistShift(); //Recompute shift pay(regular pay)
                    refreshFields(true);
                }
            }
        } else {
            // A new end is checked against the current start only; the shift type duration is not
            // applied on this side.
            calendar.setTimeInMillis(state.getLong("endDate"));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (validateDateRange(state.getLong("startDate"), calendar.getTimeInMillis())){
                state.putLong("endDate", calendar.getTimeInMillis());
                //Load the end date
                EditText dateText = (EditText) findViewById(R.id.end_date_edit);
                dateText.setText(formatDate(state.getLong("endDate")));
                //Compute shift breaks
                long totalBreaks = computeBreaks();
                // As for the start, breaks follow the new span and are copied to shiftTypeBreaks
                // before pay is recalculated.
                state.putLong("breaks", totalBreaks);
                state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                persistShift(); //Recompute shift pay(regular pay)
                refreshFields(true);
            }
        }
    }



    /**
     * Unregisters the totals receiver before the activity is destroyed; the null check and reset
     * keep a second call from unregistering it again.
     */
    @Override
    public void onDestroy(){
        if (totalsReceiver != null){
            unregisterReceiver(totalsReceiver);
            totalsReceiver = null;
        }
        super.onDestroy();
    }


    /**
     * Home closes the screen without setting a result. Save checks employer, employee, shift type
     * and project in that order, then whether ShiftTable.isStartDateTaken reports the start as
     * used, stopping at the first failure with a toast and staying open. The update action, shown
     * on the extra pay tab, runs sendUpdate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // save is put into state before the checks, so ShiftTable.isStartDateTaken receives
            // state with it set.
            state.putBoolean("save", true);
            EditText employer = (EditText)findViewById(R.id.employer_edit);
            EditText employee = (EditText)findViewById(R.id.employee_edit);
            EditText shiftType = (EditText)findViewById(R.id.shift_type_edit);
            EditText project = (EditText)findViewById(R.id.project_edit);
            if (employer.getText().toString().isEmpty()){ //Check Employer
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employer),
                        Toast.LENGTH_SHORT).show();
            } else if (employee.getText().toString().isEmpty()){ //Check Employee
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employee),
                        Toast.LENGTH_SHORT).show();
            } else if (shiftType.getText().toString().isEmpty()){ //Check Shift Type
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.shift_type),
                        Toast.LENGTH_SHORT).show();
            } else if (project.getText().toString().isEmpty()){ //Check Project
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.project),
                        Toast.LENGTH_SHORT).show();
            } else if (new ShiftTable().isStartDateTaken(state)){ //Check Shift Start Date
                Toast.makeText(this, getString(R.string.shift_start_date),
                        Toast.LENGTH_SHORT).show();
            } else {
                final EditText comment = (EditText)findViewById(R.id.comment_edit);
                final Switch applyOvertime = (Switch)findViewById(R.id.overtime_switch);

                // When the launching intent has notificationCopy set, the shift is built from
                // state and the switch and written here with ShiftTable.addShift; otherwise the
                // values are returned to the caller in a result intent.
                if (getIntent().getBooleanExtra("notificationCopy", false)){
                    long employerId = state.getLong("employerId");
                    long employeeId = state.getLong("employeeId");
                    long startDate = state.getLong("startDate");
                    long endDate = state.getLong("endDate");
                    long shiftTypeId = state.getLong("shiftTypeId");
                    long projectId = state.getLong("projectId");
                    String commentVal = comment.getText().toString();

                    long hours = state.getLong("regularHours");
                    Money employeeRate = new Money(state.getLong("hourlyRate"));
                    Money payAmount = new Money(state.getLong("regularPay"));
                    long breaks = state.getLong("breaks");
                    long shiftDuration = state.getLong("shiftTypeDuration");
                    long shiftBreaks = state.getLong("shiftTypeBreaks");

                    float otMultiplier = state.getFloat("otMultiplier");
                    float otMultiplier2 = state.getFloat("otMultiplier2");
                    long otHours = state.getLong("otHours");
                    long otHours2 = state.getLong("otHours2");
                    long otMultiplier2Hour = state.getLong("otMultiplier2Hour");
                    Money otRate = new Money(state.getLong("otRate"));
                    Money otRate2 = new Money(state.getLong("otRate2"));
                    Money otPay = new Money(state.getLong("otPay"));
                    Money otPay2 = new Money(state.getLong("otPay2"));
                    boolean overtimePay = applyOvertime.isChecked();
                    long otCombiType = state.getLong("otCombiType");
                    long overUnderTime = state.getLong("overUnderTime");

                    float otMultiplierPeriod = state.getFloat("otMultiplierPeriod");
                    float otMultiplier2Period = state.getFloat("otMultiplier2Period");
                    long otMultiplierPeriodHour = state.getLong("otMultiplierPeriodHour");
                    long otMultiplier2PeriodHour = state.getLong("otMultiplier2PeriodHour");
                    boolean otCount = state.getBoolean("otCount");
                    boolean otSeventhDay = state.getBoolean("otSeventhDay");
                    long otMultiplierHour = state.getLong("otMultiplierHour");


                    // ShiftDetails takes start, end, employer, employee, shift type, project,
                    // comment and id in that order; the regular and overtime figures go in through
                    // the two setters.
                    ShiftDetails shift = new ShiftDetails(startDate, endDate, employerId,
                            employeeId, shiftTypeId, projectId, commentVal, state.getLong("id"));
                    shift.setRegularValues(hours, employeeRate, payAmount, breaks, shiftDuration, shiftBreaks);
                    shift.setOvertimeValues(otMultiplier, otMultiplier2, otHours, otHours2, otMultiplier2Hour,
                            otRate, otRate2, otPay, otPay2, overtimePay, otCombiType, overUnderTime,
                            otMultiplierPeriod, otMultiplier2Period, otMultiplierPeriodHour,
                            otMultiplier2PeriodHour, otCount, otSeventhDay, otMultiplierHour);

                    new ShiftTable().addShift(shift);

                } else {
                    // The result uses the camelCase keys that the edit branch of onCreate reads;
                    // the display names of employer, employee, shift type and project are not
                    // included.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("id", state.getLong("id"));

                    returnIntent.putExtra("employerId", state.getLong("employerId"));
                    returnIntent.putExtra("employeeId", state.getLong("employeeId"));
                    returnIntent.putExtra("startDate", state.getLong("startDate"));
                    returnIntent.putExtra("endDate", state.getLong("endDate"));
                    returnIntent.putExtra("shiftTypeId", state.getLong("shiftTypeId"));
                    returnIntent.putExtra("projectId", state.getLong("projectId"));
                    returnIntent.putExtra("comment", comment.getText().toString());

                    returnIntent.putExtra("hourlyRate", state.getLong("hourlyRate"));
                    returnIntent.putExtra("regularHours", state.getLong("regularHours"));
                    returnIntent.putExtra("regularPay", state.getLong("regularPay"));
                    returnIntent.putExtra("breaks", state.getLong("breaks"));
                    returnIntent.putExtra("shiftTypeDuration", state.getLong("shiftTypeDuration"));
                    returnIntent.putExtra("shiftTypeBreaks", state.getLong("shiftTypeBreaks"));

                    returnIntent.putExtra("otMultiplier", state.getFloat("otMultiplier"));
                    returnIntent.putExtra("otMultiplier2", state.getFloat("otMultiplier2"));
                    returnIntent.putExtra("otMultiplier2Hour", state.getLong("otMultiplier2Hour"));
                    returnIntent.putExtra("otRate", state.getLong("otRate"));
                    returnIntent.putExtra("otRate2", state.getLong("otRate2"));
                    returnIntent.putExtra("otHours", state.getLong("otHours"));
                    returnIntent.putExtra("otHours2", state.getLong("otHours2"));
                    returnIntent.putExtra("otPay", state.getLong("otPay"));
                    returnIntent.putExtra("otPay2", state.getLong("otPay2"));
                    returnIntent.putExtra("overtimePay", applyOvertime.isChecked());
                    returnIntent.putExtra("otCombiType", state.getLong("otCombiType"));
                    returnIntent.putExtra("overUnderTime", state.getLong("overUnderTime"));

                    returnIntent.putExtra("otMultiplierPeriod", state.getFloat("otMultiplierPeriod"));
                    returnIntent.putExtra("otMultiplier2Period", state.getFloat("otMultiplier2Period"));
                    returnIntent.putExtra("otMultiplierPeriodHour", state.getLong("otMultiplierPeriodHour"));
                    returnIntent.putExtra("otMultiplier2PeriodHour", state.getLong("otMultiplier2PeriodHour"));
                    returnIntent.putExtra("otCount", state.getBoolean("otCount"));
                    returnIntent.putExtra("otSeventhDay", state.getBoolean("otSeventhDay"));
                    returnIntent.putExtra("otMultiplierHour", state.getLong("otMultiplierHour"));
                    // RESULT_OK is set only when ReportChecker.isAllowed returns true; finish runs
                    // either way, so when it is false the caller receives no OK result.
                    if (new ReportChecker().isAllowed()) {
                        setResult(RESULT_OK, returnIntent);
                    }
                }
                finish();
            }
        } else if (id == R.id.action_update) {
            sendUpdate();
            retVal =  super.onOptionsItemSelected(item);
        } else
            retVal =  super.onOptionsItemSelected(item);
        return retVal;
    }

    /**
     * Saves state under activityData, the key onCreate restores it from.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBundle("activityData", state);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Applies a picked hour and minute to the start or end, chosen by editingStart, keeping the
     * date and zeroing seconds and milliseconds; an end at 17:00 picked as 18:15 becomes 18:15 on
     * the same day. The checks then follow onDateSet: a start with a shift type duration moves the
     * end, otherwise the new value must pass validateDateRange.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        //Adjust the dates
        Calendar calendar = GregorianCalendar.getInstance();
        if (editingStart){
            calendar.setTimeInMillis(state.getLong("startDate"));
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (state.getLong("shiftTypeDuration") > 0){
                state.putLong("startDate",calendar.getTimeInMillis());
                //Load the start time
                EditText timeText = (EditText) findViewById(R.id.start_time_edit);
                timeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("startDate")));
                applyShiftTypeDuration();
            } else {
                if (validateDateRange(calendar.getTimeInMillis(), state.getLong("endDate"))){
                    state.putLong("startDate",calendar.getTimeInMillis());
                    //Load the start time
                    EditText timeText = (EditText) findViewById(R.id.start_time_edit);
                    timeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("startDate")));
                    //Compute shift breaks
                    long totalBreaks = computeBreaks();
                    state.putLong("breaks", totalBreaks);
                    state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                    persistShift(); //Recompute shift pay(regular pay)
                    refreshFields(true);
                }
            }
        } else {
            calendar.setTimeInMillis(state.getLong("endDate"));
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (validateDateRange(state.getLong("startDate"), calendar.getTimeInMillis())){
                state.putLong("endDate", calendar.getTimeInMillis());
                //Load the end time
                EditText timeText = (EditText) findViewById(R.id.end_time_edit);
                timeText.setText(DateFormat.getTimeFormat(this).format(state.getLong("endDate")));
                //Compute shift breaks
                long totalBreaks = computeBreaks();
                // As in onDateSet, breaks are recomputed for the new span and copied to
                // shiftTypeBreaks before pay is recalculated.
                state.putLong("breaks", totalBreaks);
                state.putLong("shiftTypeBreaks", state.getLong("breaks"));
                persistShift(); //Recompute shift pay(regular pay)
                refreshFields(true);
            }
        }
    }

    /**
     * Opens PickActivity with fragment_type 3 and request code 2, passing the employer's id and
     * name; the result arrives in onActivityResult. The start happens only when resolveActivity
     * finds PickActivity, and exceptions are logged, not rethrown; the other select methods work
     * the same way.
     */
    public void selectEmployee(View view) {
        Intent mServiceIntent = new Intent(this, PickActivity.class);
        try {
            if (mServiceIntent.resolveActivity(getPackageManager()) != null) {
                mServiceIntent.putExtra("fragment_type", 3);
                mServiceIntent.putExtra("employerId", state.getLong("employerId"));
                EditText employer = (EditText)findViewById(R.id.employer_edit);
                mServiceIntent.putExtra("employerName",
                        employer.getText().toString());
                startActivityForResult(mServiceIntent, 2);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftActivity.selectEmployee", ex);
        }
    }

    /**
     * fragment_type 2 with request code 1 and no employer extras, since this pick chooses the
     * employer itself.
     */
    public void selectEmployer(View view) {
        Intent mServiceIntent = new Intent(this, PickActivity.class);
        try {
            if (mServiceIntent.resolveActivity(getPackageManager()) != null) {
                mServiceIntent.putExtra("fragment_type", 2);
                startActivityForResult(mServiceIntent, 1);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftActivity.selectEmployer", ex);
        }
    }

    /**
     * fragment_type 5 with request code 4, the project branch of onActivityResult.
     */
    public void selectProject(View view) {
        Intent mServiceIntent = new Intent(this, PickActivity.class);
        try {
            if (mServiceIntent.resolveActivity(getPackageManager()) != null) {
                mServiceIntent.putExtra("fragment_type", 5);
                mServiceIntent.putExtra("employerId", state.getLong("employerId"));
                EditText employer = (EditText)findViewById(R.id.employer_edit);
                mServiceIntent.putExtra("employerName",
                        employer.getText().toString());
                startActivityForResult(mServiceIntent, 4);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftActivity.selectProject", ex);
        }
    }

    /**
     * fragment_type 4 with request code 3, the shift type branch of onActivityResult.
     */
    public void selectShiftType(View view) {
        Intent mServiceIntent = new Intent(this, PickActivity.class);
        try {
            if (mServiceIntent.resolveActivity(getPackageManager()) != null) {
                mServiceIntent.putExtra("fragment_type", 4);
                mServiceIntent.putExtra("employerId", state.getLong("employerId"));
                EditText employer = (EditText)findViewById(R.id.employer_edit);
                mServiceIntent.putExtra("employerName",
                        employer.getText().toString());
                startActivityForResult(mServiceIntent, 3);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftActivity.selectShiftType", ex);
        }
    }

    /**
     * Loads the shift templates for a template id on a worker thread, then on the main thread
     * turns each template that carries an extra pay into a ShiftEpd row. Background work reads
     * employerId from the launching intent, as onCreate puts it into state only after starting
     * this task; the results are written with the ids of blank shifts from ShiftTable.
     */
    private class LoadTemplatesTask extends AsyncTask {

        /**
         * Runs on the worker thread from doInBackground: args[0] is the template id, and
         * StEpdTable.getAllRecords receives it together with the employer id in one Bundle.
         */
        protected List<ShiftTemplate> loadTemplates(Long... args) {
            long stId = args[0];

            Bundle args1 = new Bundle();
            args1.putLong("stId", stId);
            args1.putLong("employerId", getIntent().getLongExtra("employerId", 0));

            StEpdTable st = new StEpdTable();
            return st.getAllRecords(args1);
        }

        /**
         * Runs on the main thread from onPostExecute. A null list does nothing and templates whose
         * getPayType is null are skipped; for the rest EpdTable.computeAmounts is given the pay
         * type and a bundle of the shift's span, dates, rate and base pay, and a ShiftEpd is
         * inserted from what that bundle then holds.
         */
        protected void applyTemplates(List<ShiftTemplate> shiftTemplates) {
            super.onPostExecute(shiftTemplates);

            if (shiftTemplates != null) {
                //Create extra pays and deductions for shift, based on shift templates
                long shiftId = new ShiftTable().addShift(new ShiftDetails(0, 0, 0,
                        0, 0, 0, "", 0));
                // The id is taken once, from a blank shift added and then deleted, so every row
                // the loop inserts goes under the same shiftId.
                new ShiftTable().deleteShift(new ShiftDetails(0, 0, 0,
                        0, 0, 0, "", shiftId));
                for (ShiftTemplate st : shiftTemplates) {
                    ExtraPay ep = st.getPayType();
                    if (ep != null){
                        Bundle input = new Bundle();
                        // duration is regularHours + otHours + otHours2 and _total is regularPay +
                        // otPay + otPay2, the same figures sendUpdate passes; hours of 480, 60 and
                        // 0 give a duration of 540.
                        input.putLong("duration", state.getLong("regularHours") +
                                state.getLong("otHours") +
                                state.getLong("otHours2"));
                        input.putLong("startDate", state.getLong("startDate"));
                        input.putLong("endDate", state.getLong("endDate"));
                        input.putLong("employeeRate", state.getLong("hourlyRate"));

                        long _total = state.getLong("regularPay") +
                                state.getLong("otPay") +
                                state.getLong("otPay2");
                        input.putLong("_total", _total);
                        input.putLong("_shiftId", shiftId); //A new shift

                        EpdTable egt = new EpdTable();
                        egt.computeAmounts(ep, input);

                        // hours, rate and amount are read back from input after computeAmounts has
                        // run on it, and the extra pay id comes from the template.
                        ShiftEpd shiftEp = new ShiftEpd(
                                shiftId,
                                st.getExtraPayId(),
                                input.getLong("hours"),
                                0,
                                new Money(input.getLong("rate")),
                                new Money(input.getLong("amount")),
                                "",
                                0
                        );

                        EpdTable et = new EpdTable();
                        et.insert(shiftEp);

                    }
                }
            }
        }

        /**
         * Hands the template id array to loadTemplates on the worker thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadTemplates((Long[])params);
        }

        /**
         * Receives the list from doInBackground on the main thread and casts it back to a List of
         * ShiftTemplate before applying it.
         */
        @Override
        protected void onPostExecute(Object result) {
            applyTemplates((List<ShiftTemplate>)result);
        }
    }
}
