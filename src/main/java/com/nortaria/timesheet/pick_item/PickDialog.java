/*
 * A second picker with its own, smaller set of codes: fragment_type 0 shows employers, 1 shows
 * employee-rate rows and 2 shows pay periods. onCreate fills R.id.fragment_container with that
 * list, flagged with both "pick" and "pick_dialog". onItemClick turns the tapped row into a
 * RESULT_OK result and finishes. Codes 1 and 2 need the caller's "employerBundle" extra as their
 * fragment arguments.
 */
package com.nortaria.timesheet.pick_item;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerFragment;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employees_a.EmployeeRateFragment;
import com.nortaria.timesheet.pay_periods.PayPeriodsFragment;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class PickDialog extends AppCompatActivity implements ItemClickListener {

    /**
     * Works as in PickActivity: it replaces the container's content, and any exception is logged
     * and swallowed.
     */
    private void insertFragment(android.support.v4.app.Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PickDialog.insertFragment", e);
        }
    }

    @Override
    public void onItemClick(int pos, long _id, ListItem2 o) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", _id);
        // These codes differ from PickActivity's: 0 is an employer and 1 an employee-rate row.
        // Code 2 (pay periods) and unknown codes have no case, so their result holds only "id".
        int fragmentType = 0;
        if (getIntent() != null) {
            fragmentType = getIntent().getIntExtra("fragment_type", 0);
        }
        switch (fragmentType) {
            case 0:
                Employer employer = (Employer) o;
                if (employer != null) {
                    resultIntent.putExtra("name", employer.getName());
                }
                break;
            case 1:
                Employee employeeRate = (Employee) o;
                if (employeeRate != null) {
                    // A rate row without an employee still returns a "name", set to the empty
                    // string.
                    if (employeeRate.getEmployee() != null) {
                        resultIntent.putExtra("name", employeeRate.getEmployee().getName());
                    } else {
                        resultIntent.putExtra("name", "");
                    }
                }
                break;
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_dialog);

        int fragmentType = 0;
        Bundle intentBundle = null;
        if (getIntent() != null) {
            fragmentType = getIntent().getIntExtra("fragment_type", 0);
            // The caller's employer context arrives as one whole bundle, which becomes the
            // fragment arguments for codes 1 and 2.
            intentBundle = getIntent().getBundleExtra("employerBundle");
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("pick", true);
        // "pick_dialog" is set in addition to "pick", marking lists opened from this picker rather
        // than from PickActivity.
        bundle.putBoolean("pick_dialog", true);
        switch (fragmentType) {
            case 0:
                EmployerFragment employerFragment = new EmployerFragment();
                employerFragment.setArguments(bundle);
                insertFragment(employerFragment);
                break;
            case 1:
                // Without employerBundle nothing is inserted and the container stays empty. The
                // caller's bundle is not copied; the pick flags are added to it and it is passed
                // on as is.
                if (intentBundle != null) {
                    EmployeeRateFragment employeeRateFragment = new EmployeeRateFragment();
                    intentBundle.putBoolean("pick", true);
                    intentBundle.putBoolean("pick_dialog", true);
                    employeeRateFragment.setArguments(intentBundle);
                    insertFragment(employeeRateFragment);
                }
                break;
            case 2:
                if (intentBundle != null) {
                    PayPeriodsFragment payPeriodsFragment = new PayPeriodsFragment();
                    intentBundle.putBoolean("pick", true);
                    intentBundle.putBoolean("pick_dialog", true);
                    payPeriodsFragment.setArguments(intentBundle);
                    insertFragment(payPeriodsFragment);
                }
                break;
        }
    }
}
