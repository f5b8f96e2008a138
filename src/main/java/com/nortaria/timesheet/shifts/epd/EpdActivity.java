/*
 * Runs the screen for adding or editing one extra pay or deduction on a shift, with every value
 * kept in a Bundle called formData. onCreate fills formData from the launching intent or from
 * saved state, then starts ExtraPayLoader to fetch the selected ExtraPay in the background. When
 * the loader finishes, it draws the form for the calc method and binds the edit boxes to formData;
 * later edits come back through onFieldChanged, which keeps amount and rate consistent. Picking
 * another extra pay goes through PickActivity with request code 1 and reloads it, and Save returns
 * the values to the caller as result extras.
 */
package com.nortaria.timesheet.shifts.epd;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExtraPayTable;

public class EpdActivity extends AppCompatActivity
                           implements ActivityResultListener
{
/**
 * Null until ExtraPayLoader finishes; populateFields, recalculate and onFieldChanged all do
 * nothing while it is null, so the form stays unconfigured until then.
 */
ExtraPay     extraPay;
/**
 * All form state, keyed by name; "hours" holds a count of minutes, not hours. The whole bundle is
 * saved under "activityData" and restored in onCreate.
 */
Bundle       formData;

    /**
     * Sets keyboard focus to the specified edit control.
     * @param ctrl  Edit control view.
     */
    private void focusField(View ctrl)
    {
        // Forces the soft keyboard visible only when the focus request succeeds.
        if (ctrl.requestFocus()) {
            getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    
    private void saveExtraPay()
    {
        // Passes the loaded extra pay and formData to EpdTable.computeAmounts. The loader calls
        // this only for a newly picked item, and before populateFields reads formData.
        new EpdTable().computeAmounts(extraPay, formData);
    }
    
    private void recalculate()
    {
        // Skips recalculation until an extra pay is loaded, and for the STATE_OPEN and
        // STATE_REJECTED calc methods, which keep the amount as entered.
        if ((extraPay != null) && (extraPay.getCalcMethod() != ExtraPay.STATE_OPEN) &&
            (extraPay.getCalcMethod() != ExtraPay.STATE_REJECTED)) {

            // The "hours" entry is a minute count, so it is converted before use; for example 90
            // minutes is passed to PeriodUtils.minutesToHours.
            double hours = PeriodUtils.minutesToHours(formData.getLong("hours"));
            float  units = formData.getFloat("qty");
            long   rate = formData.getLong("rate");
            long   amount;
            // STATE_APPROVED multiplies the rate by the quantity; the other methods multiply it by
            // the hours.
            if (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                amount = new Money(rate).multiply(units);
            }
            else {
                amount = new Money(rate).multiply(hours);
            }
            formData.putLong("amount", amount);

            // Update edit box content
            EditText amountBox = (EditText)findViewById(R.id.amount_edit);
            // Writes the new amount back into the box so the display matches formData.
            TimesheetUtils.setDurationText(amountBox, formData.getLong("amount"));
        }
    }
    
    /**
     * Shows either the hours and minutes inputs or the quantity input, depending on the calc method,
     * then fills the boxes from formData. Does nothing until extraPay has loaded.
     */
    private void populateFields()
    {
        EditText    hoursBox  = (EditText)findViewById(R.id.hour_edit);
        EditText    mbox      = (EditText)findViewById(R.id.min_edit);
        EditText    rateBox   = (EditText)findViewById(R.id.rate_edit);
        EditText    amountBox = (EditText)findViewById(R.id.amount_edit);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl);
        TextView    hlabelView= (TextView)findViewById(R.id.hour_label);
        TextView    mlabelView= (TextView)findViewById(R.id.minute_label);
        TextView    rlabelView= (TextView)findViewById(R.id.hrate_label);
        TextView    qlabelView= (TextView)findViewById(R.id.qty_label);
        EditText    numBox    = (EditText)findViewById(R.id.qty_edit);
        TextView    unitView  = (TextView)findViewById(R.id.m_unit);
        
        // Both the layout and the box values depend on the calc method, so nothing is drawn before
        // the extra pay has loaded.
        if (extraPay != null) {
            if ((extraPay.getCalcMethod() == ExtraPay.STATE_PENDING) ||
                (extraPay.getCalcMethod() == ExtraPay.STATE_CLOSED) ||
                (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED)) {
                // The rl group holds the rate and the hours or quantity inputs; it is shown only
                // for STATE_PENDING, STATE_CLOSED and STATE_APPROVED.
                rl.setVisibility(View.VISIBLE);
            
                // Set up the view in appropriate way
                if (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                    qlabelView.setText(getText(R.string.quantity));
                    rlabelView.setText(getText(R.string.piece_rate));
                    hlabelView.setVisibility(View.GONE);
                    hoursBox.setVisibility(View.GONE);
                    mbox.setVisibility(View.GONE);
                    mlabelView.setVisibility(View.GONE);
                    numBox.setVisibility(View.VISIBLE);
                    unitView.setVisibility(View.VISIBLE);
                }
                else {
                    // The other two methods enter a duration, so the hours and minutes boxes
                    // replace the quantity box and the labels switch to hours and hourly rate.
                    qlabelView.setText(getText(R.string.hours));
                    rlabelView.setText(getText(R.string.hrate));
                    hlabelView.setVisibility(View.VISIBLE);
                    hoursBox.setVisibility(View.VISIBLE);
                    mbox.setVisibility(View.VISIBLE);
                    mlabelView.setVisibility(View.VISIBLE);
                    numBox.setVisibility(View.GONE);
                    unitView.setVisibility(View.GONE);
                }
            }
            else {
                rl.setVisibility(View.GONE);
            }
            
            // Update edit box content
            TimesheetUtils.setDurationText(amountBox, formData.getLong("amount"));
            TimesheetUtils.setDurationText(rateBox, formData.getLong("rate"));
            if (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                numBox.setText(Float.toString(formData.getFloat("qty")));
            }
            else {
                // Splits the stored minutes into the two boxes; for example 150 gives 2 in the
                // hours box and 30 in the minutes box.
                long    minutes = formData.getLong("hours");
                long    hours = minutes / 60;
                long    extraMins = minutes % 60;
                // A zero part leaves its box unchanged rather than writing "0".
                if (hours > 0) {
                    hoursBox.setText(Long.toString(hours));
                }
                if (extraMins > 0) {
                    mbox.setText(Long.toString(extraMins));
                }
            }
            unitView.setText(extraPay.getUnitName());
        }
    }
    
    /**
    * Validates input values if they are in correct range
    * @return true if everything is ok, false otherwise
    */
    private boolean validateMinutes() {
        // Only an entry above 59 fails. Empty or non-numeric text leaves minutes at 0 and passes,
        // and so does a negative number.
        boolean ret = true;
        int     minutes = 0;
        EditText mbox = (EditText)findViewById(R.id.min_edit);
        
        try {
            minutes = Integer.parseInt(mbox.getText().toString().trim());
        }
        catch (Exception ex) {
        }
        
        if (minutes > 59) {
            CharSequence text = getString(R.string.err_msg_min59);
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.show();
            focusField(mbox);
            ret = false;
        }
        return ret;
    }
    
    @Override
    public void onFieldChanged(int ctrlId)
    {
        // Called for edits in the bound boxes. An amount edit works backwards to a rate, while
        // rate, hours, minutes and quantity edits recompute the amount.
        if (extraPay != null) {
            if (ctrlId == R.id.amount_edit) {
                // This branch excludes only STATE_OPEN, whereas recalculate also excludes
                // STATE_REJECTED.
                if (extraPay.getCalcMethod() != ExtraPay.STATE_OPEN) {
                    if (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                        float units = formData.getFloat("qty");
                        // The positive-quantity check avoids dividing by zero; for example, an
                        // amount over 4 units stores a rate of a quarter of that amount.
                        if (units > 0f) {
                            // Calculate piece rate based on "amount" field
                            long rate = new Money(formData.getLong("amount")).divide(
                                            units
                                            );
                            formData.putLong("rate", rate);
                            // update the appropriate edit control
                            ((TextView)findViewById(R.id.rate_edit))
                                .setText(new Money(rate).format());
                        }
                    }
                    else {
                        double hours = PeriodUtils.minutesToHours(formData.getLong("hours"));
                        // Same back-calculation for hour-based methods. With no hours entered, the
                        // rate is left unchanged.
                        if (hours > 0.0) {
                            // Calculate hourly rate based on "amount" field
                            long rate = new Money(formData.getLong("amount")).divide(
                                            hours
                                            );
                            formData.putLong("rate", rate);
                            // update the appropriate edit control
                            ((TextView)findViewById(R.id.rate_edit))
                                .setText(new Money(rate).format());
                        }
                    }
                }
            }
            else
            if (ctrlId == R.id.rate_edit) {
                recalculate();
            }
            else
            if ((ctrlId == R.id.hour_edit) || (ctrlId == R.id.min_edit)) {
                recalculate();
            }
            else
            if (ctrlId == R.id.qty_edit) {
                recalculate();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // Request code 1 is the one used by selectExtra, so this handles the result of the extra
        // pay picker.
        if ((responseCode == RESULT_OK) &&
            (requestCode == 1)) {
            
            if (formData != null) {
                // The picked id replaces the previous extraPayId, and the loader below reads it
                // from formData.
                formData.putLong("extraPayId",
                                 data.getLongExtra("id", 0)
                                 );
            }

            // Show name of selected extra pay
            ((EditText)findViewById(R.id.extra_edit)).setText(
                data.getStringExtra("name")
                );
            
            // Passing true makes the loader treat this as a new item and run computeAmounts for
            // the new extra pay.
            new ExtraPayLoader().execute(true);
        }
    }
    
    private class ExtraPayLoader extends AsyncTask<Boolean, Void, ExtraPay> {
    /**
     * Set in doInBackground and read in onPostExecute, so it records whether this load is for a
     * newly picked or new item.
     */
    Boolean isNew;
        
        @Override
        protected ExtraPay doInBackground(Boolean... bNew) {
            // formData is read on the background thread here, while the employer and extra pay ids
            // are already set.
            isNew = bNew[0];
            // The ExtraPay is looked up by employer and extra pay id from formData.
            return new ExtraPayTable().getByEmployerAndId(formData.getLong("employerId"),
                        formData.getLong("extraPayId")
                        );
        }

        @Override
        protected void onPostExecute(ExtraPay extraPay) {
            // Remember the loaded extra pay
            EpdActivity.this.extraPay = extraPay;
            // For a new item, compute the amounts
            if (isNew) {
                // Only a new item has its amounts computed; an edited or restored item keeps the
                // values already in formData.
                saveExtraPay();
            }
            // Redraw form controls
            populateFields();
            
            // Bind the edit controls to the form data
            EditText rateBox = (EditText)findViewById(R.id.rate_edit);
            EditText amountBox = (EditText)findViewById(R.id.amount_edit);
            EditText hourBox = (EditText)findViewById(R.id.hour_edit);
            EditText minBox = (EditText)findViewById(R.id.min_edit);
            EditText numBox = (EditText)findViewById(R.id.qty_edit);
            // Binds each box to its formData key with this activity as listener, so edits reach
            // onFieldChanged. Binding happens after populateFields has drawn the form.
            TimesheetUtils.bindDurationEditText(rateBox,
                        formData.getLong("rate"), formData, "rate", EpdActivity.this);
            TimesheetUtils.bindDurationEditText(amountBox,
                        formData.getLong("amount"), formData, "amount", EpdActivity.this);
            TimesheetUtils.bindHoursMinutesEditTexts(hourBox, minBox,
                        formData.getLong("hours"), formData, "hours", EpdActivity.this);
            TimesheetUtils.bindFloatEditText(numBox,
                        formData.getFloat("qty"), formData, "qty", EpdActivity.this);
            super.onPostExecute(extraPay);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epd);
        Toolbar toolb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolb);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Set the icon
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        
        // Remember information of what we need to save
        formData = new Bundle();
        // Get values from a parent activity
        final Intent intent = getIntent();
        // params is the same extras bundle as intent's. Both shiftId and _shiftId are taken from
        // the "id" extra.
        Bundle    params = getIntent().getExtras();
        if (params != null) {
            formData.putLong("shiftId",
                             intent.getLongExtra("id", 0)
                             );
            formData.putLong("employerId",
                             params.getLong("employerId")
                             );
            formData.putString("employerName",
                             params.getString("employerName")
                             );
            formData.putLong("employeeRate",
                             params.getLong("hourlyRate")
                             );
            formData.putLong("startDate",
                             params.getLong("startDate")
                             );
            formData.putLong("endDate",
                             params.getLong("endDate")
                             );
            // The duration is the sum of the regular and both overtime hour extras, and _total is
            // the sum of the three matching pay extras.
            formData.putLong("duration",
                             params.getLong("regularHours") +
                             params.getLong("otHours") +
                             params.getLong("otHours2")
                             );
            formData.putLong("_total",
                             params.getLong("regularPay") +
                             params.getLong("otPay") +
                             params.getLong("otPay2")
                             );
            formData.putLong("_shiftId",
                             intent.getLongExtra("id", 0)
                             );
        }

        // Supply the attribute name to label
        ((TextView)findViewById(R.id.extra_label))
            .setText(getString(R.string.extra_pay) + ", "
                        + getString(R.string.deduction).toLowerCase());
        
        // After recreation, the saved bundle replaces the formData built above. The loader runs
        // with false so the restored amounts are not recomputed.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                // load the activity data
                formData = savedInstanceState.getBundle("activityData");
                // Load employer extra pay description from the database
                new ExtraPayLoader().execute(false);
            }
        }
        else {
            formData.putLong("_id",
                             intent.getLongExtra("_id", 0)
                             );
            
            ((EditText)findViewById(R.id.extra_edit)).setText(
                                    intent.getStringExtra("extraPayName")
                                    );

            String d = DateFormat.getDateFormat(this).format(
                                        params.getLong("startDate")
                             );
            // A non-zero _id means an existing row is being edited, so its stored rate, minutes,
            // quantity, amount and extra pay id are copied into formData.
            if (intent.getLongExtra("_id", 0) != 0) {
                formData.putLong("rate",
                                 intent.getLongExtra("rate", 0)
                                 );
                formData.putLong("hours",
                                 intent.getLongExtra("hours", 0)
                                 );
                formData.putFloat("qty",
                                 intent.getFloatExtra("qty", 0)
                                 );
                formData.putLong("amount",
                                 intent.getLongExtra("amount", 0)
                                 );
                formData.putLong("extraPayId",
                                 intent.getLongExtra("extraPayId", 0)
                                 );
                // The comment text is set on the main thread 100 ms after onCreate rather than
                // immediately.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        ((EditText)findViewById(R.id.comment_edit))
                            .setText(intent.getStringExtra("comment"));
                    }
                }, 100);

                TimesheetUtils.setTitleAndSubtitle(this,
                                this.getString(R.string.shift_of) + " " + d,
                                this.getString(R.string.extra_p_d) + " - " +
                                getString(R.string.editing_item));

                // Load employer extra pay description from the database
                new ExtraPayLoader().execute(false);
            }
            else {
                // For a new item the rate and amount start at zero, and the loader runs with true
                // so computeAmounts sets them for the chosen extra pay.
                formData.putLong("extraPayId",
                                 intent.getLongExtra("extraPayId", 0)
                                 );
                formData.putLong("rate", 0);
                formData.putLong("amount", 0);
                
                TimesheetUtils.setTitleAndSubtitle(this,
                                this.getString(R.string.shift_of) + " " + d,
                                this.getString(R.string.extra_p_d) + " - " +
                                getString(R.string.new_item));
                
                // Load employer extra pay description from the database
                new ExtraPayLoader().execute(true);
            }
        }

        final EditText extraEdit = (EditText)findViewById(R.id.extra_edit);
        // Focusing the extra pay box opens the picker instead of letting the user type in it.
        extraEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((v == extraEdit)  && hasFocus) {
                    selectExtra(null);
                }
            }
        });
        TimesheetUtils.tintImageIcon(this,
                (ImageView) findViewById(R.id.extra_arrow));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every branch that handles an item sets true, including a Save that is blocked by
        // validation, so the menu event is always consumed.
        boolean ret = false;

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The Up button closes without setting a result.
            finish();
            ret = true;
        }
        else if (id == R.id.action_save) {
            // Validate entered data
            if (((EditText)findViewById(R.id.extra_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, 
                        getResources().getString(R.string.fill_field) + " " +
                            getResources().getString(R.string.extra_pay),
                        Toast.LENGTH_SHORT).show();
                ret = true;
            }
            else
            if (!validateMinutes()){
                ret = true;
            }
            else {
                // Return changes to parent activity
                EditText hoursE = (EditText)findViewById(R.id.hour_edit);
                EditText minsE = (EditText)findViewById(R.id.min_edit);
                EditText commentE = (EditText)findViewById(R.id.comment_edit);
                EditText numE = (EditText)findViewById(R.id.qty_edit);
                // The duration is read from the two boxes, not from formData. If parsing throws,
                // any value already parsed is kept and the rest stays 0; for example, hours "2"
                // with minutes "x" gives 120.
                long hours = 0;
                long mins = 0;
                
                try {
                    if (!hoursE.getText().toString().trim().isEmpty()) {
                        hours = Long.parseLong(
                                        hoursE.getText().toString().trim()
                                );
                    }
                    if (!minsE.getText().toString().trim().isEmpty()) {
                        mins = Long.parseLong(
                                        minsE.getText().toString().trim()
                                );
                    }
                }
                catch (Exception ex) {
                }
                
                Intent intent = new Intent();
                intent.putExtra("_id",
                                formData.getLong("_id")
                                );
                intent.putExtra("extraPayId",
                                formData.getLong("extraPayId")
                                 );
                intent.putExtra("rate",
                                formData.getLong("rate")
                                );
                intent.putExtra("qty",
                                formData.getFloat("qty")
                 );
                // Sent as total minutes, matching how "hours" is read in onCreate; for example, 2
                // hours and 30 minutes is sent as 150.
                intent.putExtra("hours",
                                mins + 60 * hours
                                );
                intent.putExtra("amount",
                                formData.getLong("amount")
                                );
                intent.putExtra("comment",
                                commentE.getText().toString()
                                );
                
                setResult(RESULT_OK, intent);
                finish();
                ret = true;
            }
        }
        else {
            ret =  super.onOptionsItemSelected(item);
        }

        return ret;
    }
    
    // invoked when the activity may be temporarily destroyed
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // remember the activity data
        outState.putBundle("activityData", formData);
        super.onSaveInstanceState(outState);
    }
    
    public void selectExtra(View view)
    {
        // The picker is opened only if the intent resolves. Its result comes back to
        // onActivityResult with request code 1, and any exception is logged rather than thrown.
        Intent intent = new Intent(this, PickActivity.class);
        try {
           if (intent.resolveActivity(getPackageManager()) != null) {
              intent.putExtra("fragment_type", 6);
              intent.putExtra("employerId",
                               formData.getLong("employerId"));
              intent.putExtra("employerName",
                               formData.getString("employerName"));
              startActivityForResult(intent, 1);
           }
        } catch (Exception ex) {
          TimesheetUtils.logErrorEvent("EpdActivity.selectExtra", ex);
        }
    }
}
