package com.nortaria.timesheet.expenses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.MUnitTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit form for an expense type: a name, an expense category chosen through PickActivity, a
 * calculation method (flat amount or piece rate), a value and, for piece rate, a measure unit. The
 * non-text values live in the state Bundle. onCreate fills it from the launching intent, listeners
 * and the category picker update it, and it is saved under "activityData" and merged back on
 * restore. Saving checks the name and the category, then returns the state values with the name
 * and the spinner position in a RESULT_OK intent. An incoming "_id" of 0 means a new record.
 */
public class ExpenseActivity extends AppCompatActivity {

    /**
     * Working values keyed "employerId", "_id", "value_long", "m_unit_id" and "ecat_id". This
     * bundle is what survives recreation and what the save action returns.
     */
    private Bundle state;
    /**
     * Units in the same order as their codes in the unit spinner, so a spinner position is also an
     * index into this list.
     */
    private List<MUnit> measureUnits;

    private void focuskKeyboard(final View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        boolean isReqFocus = view.requestFocus();
        if (isReqFocus) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // select measure unit at position
    private long selectUnitAt(int iPosition){
        // Walks the list up to the given position, returns that unit's id and also stores it in
        // state. Example: with ids [5, 9, 12], position 1 gives 9. A position past the end leaves
        // the last id, 12. An empty list gives 0, and a null list returns 0 without touching
        // state.
        long rowProvider = 0;
        int iCounter = 0;

        if(measureUnits!=null){
            for(MUnit unit : measureUnits) {
                rowProvider=unit.getId();
                if(iCounter == iPosition)
                    break;

                iCounter++;
            }
            state.putLong("m_unit_id", rowProvider);
        }
        return rowProvider;
    }

    private void updateUnitVisibility(){
        Spinner spinner = (Spinner) findViewById(R.id.extra_calc_method);
        Spinner unitSpinner = (Spinner) findViewById(R.id.m_unit_spinner);
        // Position 1 is the piece-rate entry built in onCreate, so the unit spinner shows only for
        // piece rate and is removed from the layout for a flat amount.
        if(spinner.getSelectedItemPosition() == 1) {
            unitSpinner.setVisibility(View.VISIBLE);
        } else {
            unitSpinner.setVisibility(View.GONE);
        }

    }

    private boolean validateName() {
        EditText nameEditText = (EditText) findViewById(R.id.name_edit);
        TextInputLayout nameInputLayout = (TextInputLayout) findViewById(R.id.input_layout_name);

        // A name made only of spaces counts as empty. On failure the error is shown, and focus and
        // the keyboard move to the field.
        if (nameEditText.getText().toString().trim().isEmpty()) {
            nameInputLayout.setError(getString(R.string.err_msg_name));
            focuskKeyboard(nameEditText);
            return false;
        } else {
            nameInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent intent) {
        super.onActivityResult(iRequestCode, iResultCode, intent);

        if (iResultCode == Activity.RESULT_OK) {
            // Request 1 comes from selectEcat. The picked category id goes into state and its name
            // into the category field, which the save action checks for emptiness.
            if (iRequestCode == 1) {
                // expenses category
                if(state!=null)
                    state.putLong("ecat_id", intent.getLongExtra("id", 0));
                EditText et = (EditText) findViewById(R.id.ecat_edit);
                et.setText( intent.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // init bundle
        state = new Bundle();
        Bundle bundle = getIntent().getExtras();
        // The caller's "id" extra is stored as the employer id, which is later passed to the
        // category picker.
        if(bundle!=null)
            state.putLong("employerId", bundle.getLong("id"));

        // Extra Calc Method Spinner
        Spinner extraCalcSpinner = (Spinner) findViewById(R.id.extra_calc_method);

        // Order matters: flat amount at 0 and piece rate at 1 match Expense.TYPE_FIXED and
        // TYPE_QTY, and the selected position is returned as "calc_method".
        List<String> flat_list = new ArrayList<String>();
        flat_list.add(getString(R.string.flat_amount));
        flat_list.add(getString(R.string.piece_rate));

        // Creating adapter for extra calculation spinner and set custom layout item
        ArrayAdapter<String> calc_dataAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, flat_list);

        // Night mode swaps in the white spinner item layout; the list contents stay the same.
        if(TimesheetUtils.isNightMode(this)){
            calc_dataAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, flat_list);
        }

        // attaching data adapter to spinner
        extraCalcSpinner.setAdapter(calc_dataAdapter);

        // Measure Unit Spinner
        Spinner unitSpinner = (Spinner) findViewById(R.id.m_unit_spinner);

        List<String> unit_list= new ArrayList<String>();
        // Loads all units with no filter. Codes are added in list order so that they line up with
        // measureUnits.
        measureUnits = new MUnitTable().getAllRecords((Bundle) null);
        if (measureUnits != null){
            for(MUnit cat : measureUnits){
                unit_list.add(cat.getCode());
            }
        }
        // Creating adapter for measure unit spinner  and set custom layout item
        ArrayAdapter<String> unit_dataAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, unit_list);
        if(TimesheetUtils.isNightMode(this)){
            unit_dataAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white, unit_list);
        }

        // attaching data adapter to spinner
        unitSpinner.setAdapter(unit_dataAdapter);

        final EditText valueEdit = (EditText) findViewById(R.id.value_edit);
        final EditText ecatEdit = (EditText) findViewById(R.id.ecat_edit);

        final Intent intent = getIntent();

        state.putLong("_id", intent.getLongExtra("_id", 0));
        // A non-zero "_id" means editing, so the stored fields are copied from the intent into the
        // widgets and state.
        if(intent.getLongExtra("_id", 0)!=0) {
            // on first creation, set the name after a short delay
            final Handler handler = new Handler();
            // The name is written only on a fresh start. After recreation the delayed write is
            // skipped, so the restored text stays.
            if (savedInstanceState == null) handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText et = (EditText) findViewById(R.id.name_edit);
                    et.setText(intent.getStringExtra("expenseName"));
                }
            }, 150);

            extraCalcSpinner.setSelection(intent.getIntExtra("calc_method", 0));
            state.putLong("value_long", intent.getLongExtra("value_long", 0));
            state.putLong("m_unit_id", intent.getLongExtra("m_unit_id", 0));

            // Finds the list index of the stored unit id. Example: with ids [5, 9, 12], id 9 gives
            // index 1. Id 20 runs the loop to index 3, which equals the size, so no selection is
            // made.
            if(state.getLong("m_unit_id") > 0 && measureUnits!=null){
                int index = 0;
                for(MUnit cat : measureUnits){
                    if(cat.getId() == state.getLong("m_unit_id")){
                        break;
                    }
                    index++;
                }
                if(measureUnits.size() > 0 && index < measureUnits.size())
                    unitSpinner.setSelection(index);
            }

            ecatEdit.setText(intent.getStringExtra("ecatName"));
            state.putLong("ecat_id", intent.getLongExtra("ecat_id", 0));

            // Set a title
            TimesheetUtils.setTitleAndSubtitle(this, bundle.getString("name"),
                    getString(R.string.expense) + " - " + getString(R.string.editing_item));
        }
        else{
            // new record
            extraCalcSpinner.setSelection(Expense.TYPE_FIXED);
            // A new record starts with value 0 and leaves "m_unit_id" and "ecat_id" unset, so they
            // read as 0 when saved unless a listener or the picker sets them.
            state.putLong("value_long", 0);
            // Set a title
            TimesheetUtils.setTitleAndSubtitle(this, bundle.getString("name"),
                    getString(R.string.expense) + " - "  + getString(R.string.new_item));
        }

        // Focusing the category field opens the picker instead of taking typed text.
        ecatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( view == ecatEdit && hasFocus){
                    selectEcat(null);
                }
            }
        });

        extraCalcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // on selecting a spinner item
                updateUnitVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // selectUnitAt stores the same id itself, so state holds the unit at the selected
                // position.
                state.putLong("m_unit_id", selectUnitAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Binds the value field to state under "value_long", starting from the value set above.
        TimesheetUtils.bindDurationEditText(valueEdit, state.getLong("value_long", 0), state,
                "value_long", null);
        // Sets the initial unit spinner visibility from the calc method selected above.
        updateUnitVisibility();

        // set background color
        ScrollView sv = (ScrollView) findViewById(R.id.sv);
        sv.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        ImageView arrowIv = (ImageView) findViewById(R.id.ecat_arrow);
        TimesheetUtils.tintImageIcon(this, arrowIv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        switch(id){
            // Up closes the screen without setting a result.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                if (!validateName())
                    break;
                // check expense category edit text
                EditText empEdit = (EditText) findViewById(R.id.ecat_edit);
                // The category is checked by the field's text, not by "ecat_id".
                if(empEdit.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.fill_field) + " " +
                            getResources().getString(R.string.ecat), Toast.LENGTH_SHORT).show();
                    break;
                }

                EditText et = (EditText) findViewById(R.id.name_edit);
                Spinner spinner = (Spinner) findViewById(R.id.extra_calc_method);

                Intent returnIntent = new Intent();

                returnIntent.putExtra("name", et.getText().toString());
                // Returns the id received at start, which is 0 for a new record.
                returnIntent.putExtra("_id", state.getLong("_id"));
                returnIntent.putExtra("calc_method", spinner.getSelectedItemPosition());
                returnIntent.putExtra("value_long", state.getLong("value_long"));
                returnIntent.putExtra("m_unit_id", state.getLong("m_unit_id"));
                returnIntent.putExtra("ecat_id", state.getLong("ecat_id"));

                setResult(Activity.RESULT_OK,returnIntent);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);

        // This runs after onCreate, so the saved values overwrite the ones built from the intent.
        if (inState != null && inState.containsKey("activityData")){
            state.putAll(inState.getBundle("activityData"));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        // The whole state bundle is nested under "activityData", which onRestoreInstanceState
        // merges back.
        outState.putBundle("activityData", state);
        super.onSaveInstanceState(outState);
    }

    public void selectEcat(View v) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            // The picker starts only if an activity resolves the intent; any exception is logged.
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 7);
                intent.putExtra("employerId", state.getLong("employerId"));
                intent.putExtra("employerName", state.getString("employerName"));

                startActivityForResult(intent, 1);
            }
        }
        catch(Exception ex){
            TimesheetUtils.logErrorEvent("ExpenseActivity.selectEcat", ex);
        }
    }
}
