/*
 * Shows one employer's record screen: a tab bar whose tabs open fragments for employees, shift
 * types, extra pay, expenses and projects, plus an edit action for the employer's own settings.
 * All employer values live in the extras bundle. onCreate fills it from the launching intent,
 * every tab fragment receives it as its arguments, the edit action sends it to EmployerActivity,
 * and it is saved across recreation under "activityData". When the editor returns with request
 * code 2, onActivityResult builds an Employer and SaveEmployerTask writes it through EmployerTable
 * in the background. The task then copies the saved values back into extras, broadcasts
 * "updateEmployers" and rebuilds the tabs.
 */
package com.nortaria.timesheet.employers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees_a.EmployeeRateFragment;
import com.nortaria.timesheet.expenses.ExpensesFragment;
import com.nortaria.timesheet.extra_pays.ExtraPayFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.projects_a.ProjectFragment;
import com.nortaria.timesheet.shift_types.ShiftTypeFragment;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ShiftTable;

public class EmployerRecordActivity extends AppCompatActivity {

    /**
     * Shared screen state: employer id, name, pp and overtime keys, track_expenses and the current
     * tab position "tabPos"; each new tab fragment is given it through setArguments.
     */
    Bundle extras;

    /**
     * replace swaps out whatever fragment is in fragment_container, so only one tab's fragment is
     * shown at a time; failures are logged rather than thrown.
     */
    private void insertFragment(Fragment fragment) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployerRecordActivity.insertFragment", e);
        }
    }

    /**
     * Takes a tab position, not a fragment number: the tab's tag gives the number for
     * showTabFragment. Example: with track_expenses false the tags are 1, 2, 3, 5, so position 3
     * opens projects; with it true, position 3 is tag 4, expenses. The fragment is shown here
     * directly because, during onCreate, the selection listener is not yet attached.
     */
    private void selectTab(int position) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
            showTabFragment((Integer) tab.getTag());
            // The stored position is what onRestoreInstanceState later passes back into this
            // method.
            extras.putInt("tabPos", position);
        }
    }

    /**
     * Keyed by the tag numbers set in setupTabs, 1 to 5; any other value shows nothing. Each case
     * builds a new fragment, so switching tabs recreates it.
     */
    private void showTabFragment(int position) {
        switch (position) {
            case 1: {
                EmployeeRateFragment employeeFragment = new EmployeeRateFragment();
                employeeFragment.setArguments(extras);
                insertFragment(employeeFragment);
            }
            break;
            case 2: {
                ShiftTypeFragment shiftTypeFragment = new ShiftTypeFragment();
                shiftTypeFragment.setArguments(extras);
                insertFragment(shiftTypeFragment);
            }
            break;
            case 3: {
                ExtraPayFragment extraPayFragment = new ExtraPayFragment();
                extraPayFragment.setArguments(extras);
                insertFragment(extraPayFragment);
            }
            break;
            case 4: {
                ExpensesFragment expensesFragment = new ExpensesFragment();
                expensesFragment.setArguments(extras);
                insertFragment(expensesFragment);
            }
            break;
            case 5: {
                ProjectFragment projectFragment = new ProjectFragment();
                projectFragment.setArguments(extras);
                insertFragment(projectFragment);
            }
            break;
        }
    }

    /**
     * Rebuilds the tab bar from scratch, since track_expenses can change after an edit and the
     * expenses tab must then appear or disappear; tags stay fixed per kind while positions shift.
     */
    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.removeAllTabs();
        TabLayout.Tab tabPlans = tabLayout.newTab();
        tabPlans.setText(getString(R.string.employees)).setTag(Integer.valueOf(1));
        tabLayout.addTab(tabPlans);
        //shift types
        tabPlans = tabLayout.newTab();
        tabPlans.setText(getString(R.string.shiftTypes)).setTag(Integer.valueOf(2));
        tabLayout.addTab(tabPlans);
        //extra pay
        tabPlans = tabLayout.newTab();
        tabPlans.setText(getString(R.string.extra_p_d)).setTag(Integer.valueOf(3));
        tabLayout.addTab(tabPlans);
        //expenses
        if (extras.getBoolean("track_expenses")) {
            tabPlans = tabLayout.newTab();
            tabPlans.setText(getString(R.string.expenses)).setTag(Integer.valueOf(4));
            tabLayout.addTab(tabPlans);
        }
        //projects
        tabPlans = tabLayout.newTab();
        tabPlans.setText(getString(R.string.projects)).setTag(Integer.valueOf(5));
        tabLayout.addTab(tabPlans);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the edit action, request code 2, are handled.
        if (resultCode == RESULT_OK && requestCode == 2) {
            String name = data.getStringExtra("name");
            long id = data.getLongExtra("id", 0);
            int ppType = data.getIntExtra("pp_type", 0);
            int ppStartType = data.getIntExtra("pp_start_type", 0);
            int ppStartValue = data.getIntExtra("pp_start_value", 0);
            int ppStartValue2 = data.getIntExtra("pp_start_value2", 0);
            long ppTime = data.getLongExtra("ppTime", 0);
            long ppDate = data.getLongExtra("ppDate", 0);
            int otType = data.getIntExtra("ot_type", 0);
            int otAutoType = data.getIntExtra("ot_auto_type", 0);
            float otMultiplier = data.getFloatExtra("ot_multiplier", 0);
            float otMultiplier2 = data.getFloatExtra("ot_multiplier2", 0);
            long otMultiplier2Hour = data.getLongExtra("ot_multiplier2Hour", 0);
            // ot_count defaults to true, as in onCreate, while every other missing value defaults
            // to zero, false or null.
            boolean otCount = data.getBooleanExtra("ot_count", true);
            float otMultiplierPeriod = data.getFloatExtra("ot_multiplier_period", 0);
            float otMultiplier2Period = data.getFloatExtra("ot_multiplier2_period", 0);
            long otMultiplierPeriodHour = data.getLongExtra("ot_multiplierPeriodHour", 0);
            long otMultiplier2PeriodHour = data.getLongExtra("ot_multiplier2PeriodHour", 0);
            boolean otSeventhDay = data.getBooleanExtra("ot_seventhDay", false);
            long otMultiplierHour = data.getLongExtra("ot_multiplierHour", 0);
            boolean trackExpenses = data.getBooleanExtra("track_expenses", false);

            Employer employer = new Employer(name, trackExpenses, id);
            employer.setPpSettings(ppType, ppStartType, ppStartValue, ppStartValue2, ppTime, ppDate);
            employer.setOtSettings(otType, otAutoType, otMultiplier, otMultiplier2, otMultiplier2Hour, otCount, otMultiplierPeriod, otMultiplier2Period,
                    otMultiplierPeriodHour, otMultiplier2PeriodHour, otSeventhDay, otMultiplierHour);
            // Passing an explicit Employer[] makes it the varargs array itself, so the cast to
            // Employer[] in doInBackground holds.
            new SaveEmployerTask().execute(new Employer[]{employer});
            // This check runs right after the save task is started, not after it completes, and
            // shows the employer_changed message when the employer already has shifts.
            if (new ShiftTable().hasShiftsForEmployer(id)) {
                TimesheetUtils.showMessageDialog(EmployerRecordActivity.this, "", getString(R.string.employer_changed));
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs the database update off the UI thread, then onPostExecute
     * refreshes the screen on the UI thread.
     */
    private class SaveEmployerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return saveInBackground((Employer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSavedEmployer((Employer) result);
        }

        protected Employer saveInBackground(Employer data[]) {
            EmployerTable library = new EmployerTable();
            // Only the first array element is saved and returned.
            library.update(data[0]);
            return data[0];
        }

        protected void showSavedEmployer(Employer data) {
            //update extras and fragments
            if (extras != null) {
                extras.putString("name", data.getName());
                setTitle(data.getName());
                extras.putInt("pp_type", data.getPpType());
                extras.putInt("pp_start_type", data.getPpStartType());
                extras.putInt("pp_start_value", data.getPpStartValue());
                extras.putInt("pp_start_value2", data.getPpStartValue2());
                extras.putLong("ppTime", data.getPpTime());
                extras.putLong("ppDate", data.getPpDate());
                extras.putInt("ot_type", data.getOtType());
                extras.putInt("ot_auto_type", data.getOtAutoType());
                extras.putFloat("ot_multiplier", data.getOtMultiplier());
                extras.putFloat("ot_multiplier2", data.getOtMultiplier2());
                extras.putLong("ot_multiplier2Hour", data.getOtMultiplier2Hour());
                extras.putBoolean("ot_count", data.isOtCount());
                extras.putFloat("ot_multiplier_period", data.getOtMultiplierPeriod());
                extras.putFloat("ot_multiplier2_period", data.getOtMultiplier2Period());
                extras.putLong("ot_multiplierPeriodHour", data.getOtMultiplierPeriodHour());
                extras.putLong("ot_multiplier2PeriodHour", data.getOtMultiplier2PeriodHour());
                extras.putBoolean("ot_seventhDay", data.isOtSeventhDay());
                extras.putLong("ot_multiplierHour", data.getOtMultiplierHour());
                extras.putBoolean("track_expenses", data.isTrackExpenses());
                // Broadcasts the "updateEmployers" action so any receiver registered for it is
                // notified.
                sendBroadcast(new Intent("updateEmployers"));
                // Rebuilt after extras change so the expenses tab follows the new track_expenses
                // value.
                setupTabs();
            }
            super.onPostExecute(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employer_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //save extras
        extras = new Bundle();
        Intent intent = getIntent();
        extras.putLong("id", intent.getLongExtra("id", 0));
        extras.putString("name", intent.getStringExtra("name"));
        extras.putInt("pp_type", intent.getIntExtra("pp_type", 0));
        extras.putInt("pp_start_type", intent.getIntExtra("pp_start_type", 0));
        extras.putInt("pp_start_value", intent.getIntExtra("pp_start_value", 0));
        extras.putInt("pp_start_value2", intent.getIntExtra("pp_start_value2", 0));
        extras.putLong("ppTime", intent.getLongExtra("ppTime", 0));
        extras.putLong("ppDate", intent.getLongExtra("ppDate", 0));
        extras.putInt("ot_type", intent.getIntExtra("ot_type", 0));
        extras.putInt("ot_auto_type", intent.getIntExtra("ot_auto_type", 0));
        extras.putFloat("ot_multiplier", intent.getFloatExtra("ot_multiplier", 0));
        extras.putFloat("ot_multiplier2", intent.getFloatExtra("ot_multiplier2", 0));
        extras.putLong("ot_multiplier2Hour", intent.getLongExtra("ot_multiplier2Hour", 0));
        extras.putBoolean("ot_count", intent.getBooleanExtra("ot_count", true));
        extras.putFloat("ot_multiplier_period", intent.getFloatExtra("ot_multiplier_period", 0));
        extras.putFloat("ot_multiplier2_period", intent.getFloatExtra("ot_multiplier2_period", 0));
        extras.putLong("ot_multiplierPeriodHour", intent.getLongExtra("ot_multiplierPeriodHour", 0));
        extras.putLong("ot_multiplier2PeriodHour", intent.getLongExtra("ot_multiplier2PeriodHour", 0));
        extras.putBoolean("ot_seventhDay", intent.getBooleanExtra("ot_seventhDay", false));
        extras.putLong("ot_multiplierHour", intent.getLongExtra("ot_multiplierHour", 0));
        extras.putBoolean("track_expenses", intent.getBooleanExtra("track_expenses", false));

        setTitle(intent.getStringExtra("name"));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        setupTabs();

        // On a fresh start the first tab is shown; after recreation, onRestoreInstanceState
        // restores extras and the saved tab instead.
        if (savedInstanceState == null)
            selectTab(0);

        // Attached after the initial selectTab, so that first selection does not reach this
        // listener; later selections record tabPos and open the fragment for the tab's tag.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                extras.putInt("tabPos", tab.getPosition());
                showTabFragment((Integer) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();

        // Up navigation just finishes; the edit action opens EmployerActivity with request code 2
        // and the current extras under the keys onActivityResult reads back.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(this, EmployerActivity.class);
            // Without extras the edit action does nothing but still reports the item as handled.
            if (extras != null) {
                intent.putExtra("id", extras.getLong("id"));
                intent.putExtra("name", extras.getString("name"));
                intent.putExtra("pp_type", extras.getInt("pp_type"));
                intent.putExtra("pp_start_type", extras.getInt("pp_start_type"));
                intent.putExtra("pp_start_value", extras.getInt("pp_start_value"));
                intent.putExtra("pp_start_value2", extras.getInt("pp_start_value2"));
                intent.putExtra("ppTime", extras.getLong("ppTime"));
                intent.putExtra("ppDate", extras.getLong("ppDate"));
                intent.putExtra("ot_type", extras.getInt("ot_type"));
                intent.putExtra("ot_auto_type", extras.getInt("ot_auto_type"));
                intent.putExtra("ot_multiplier", extras.getFloat("ot_multiplier"));
                intent.putExtra("ot_multiplier2", extras.getFloat("ot_multiplier2"));
                intent.putExtra("ot_multiplier2Hour", extras.getLong("ot_multiplier2Hour"));
                intent.putExtra("ot_count", extras.getBoolean("ot_count"));
                intent.putExtra("ot_multiplier_period", extras.getFloat("ot_multiplier_period"));
                intent.putExtra("ot_multiplier2_period", extras.getFloat("ot_multiplier2_period"));
                intent.putExtra("ot_multiplierPeriodHour", extras.getLong("ot_multiplierPeriodHour"));
                intent.putExtra("ot_multiplier2PeriodHour", extras.getLong("ot_multiplier2PeriodHour"));
                intent.putExtra("ot_seventhDay", extras.getBoolean("ot_seventhDay"));
                intent.putExtra("ot_multiplierHour", extras.getLong("ot_multiplierHour"));
                intent.putExtra("track_expenses", extras.getBoolean("track_expenses"));
                startActivityForResult(intent, 2);
            }
        } else
            retval = super.onOptionsItemSelected(item);

        return retval;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the onCreate bundle with the one saved under "activityData", then rebuilds tabs
        // for its track_expenses value and reselects the saved tabPos.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            extras = savedInstanceState.getBundle("activityData");
            if (extras != null) {
                setTitle(extras.getString("name"));
                setupTabs();
                selectTab(extras.getInt("tabPos"));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // if you modify the state variable directly, save it here
        savedInstanceState.putBundle("activityData", extras);
        // Runs after extras, including tabPos, has been stored under "activityData", the key
        // onRestoreInstanceState looks for.
        super.onSaveInstanceState(savedInstanceState);
    }
}
