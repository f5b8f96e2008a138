/*
 * Lets the user pick one record from a list and returns it to the caller as an activity result.
 * The caller's "fragment_type" extra (0 to 10, default 0) chooses in onCreate which list fragment
 * fills R.id.fragment_container. That fragment gets "pick" set to true and, for most codes, the
 * employer or date context from the caller's extras. The tapped row comes back through
 * onItemClick, which reads the same code again to know which class to cast the row to and which
 * fields to copy into the result, then finishes with RESULT_OK. Both switches must therefore keep
 * the same code-to-type mapping.
 */
package com.nortaria.timesheet.pick_item;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees.Employee;
import com.nortaria.timesheet.employees.EmployeesFragment;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerFragment;
import com.nortaria.timesheet.employees_a.EmployeeRateFragment;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.shift_types.ShiftTypeFragment;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.projects_a.ProjectFragment;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.extra_pays.ExtraPayFragment;
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.ecats.EarningCategoryFragment;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.expenses.ExpensesFragment;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.shift_templates.ShiftTemplateFragment;
import com.nortaria.timesheet.taxes.Tax;
import com.nortaria.timesheet.taxes.TaxFragment;
import com.nortaria.timesheet.time_types.TimeType;
import com.nortaria.timesheet.time_types.TimeTypeFragment;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

/**
 * Implements ItemClickListener, so onItemClick below is where a pick ends; the caller learns the
 * choice only from the result set there.
 */
public class PickActivity extends AppCompatActivity implements ItemClickListener {

    /**
     * Puts the given fragment into R.id.fragment_container, replacing whatever was there, with the
     * open transition. commit() only schedules the change, so the list appears after onCreate
     * returns. Any exception is logged under this method's name and swallowed, leaving the
     * container empty instead of stopping the activity.
     */
    private void insertFragment(android.support.v4.app.Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PickActivity.insertFragment", e);
        }
    }

    /**
     * Builds the result from the tapped row: "id" starts as _id, and the other extras depend on
     * the fragment_type code the activity was started with. Each case casts the row directly, so
     * the row must be of the class that matches that code. A null row gives a result with only
     * "id". The result is always set with RESULT_OK and the activity finishes, so one tap ends the
     * pick.
     */
    @Override
    public void onItemClick(int pos, long _id, ListItem2 o) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", _id);
        // Falls back to 0 (employees) when there is no intent or no extra, the same default
        // onCreate uses to choose the list.
        int fragmentType = 0;
        if (getIntent() != null) {
            fragmentType = getIntent().getIntExtra("fragment_type", 0);
        }
        switch (fragmentType) {
            case 0:
                Employee employee = (Employee) o;
                if (employee != null) {
                    resultIntent.putExtra("name", employee.getName());
                }
                break;
            case 1:
                TimeType timeType = (TimeType) o;
                if (timeType != null) {
                    resultIntent.putExtra("name", timeType.getName());
                }
                break;
            case 2:
                Employer employer = (Employer) o;
                if (employer != null) {
                    resultIntent.putExtra("name", employer.getName());
                    // Sends the employer's full overtime setup (types, both multipliers with their
                    // hour and period thresholds, count and seventh-day flags) along with its
                    // name, so the result carries these settings together with the choice.
                    resultIntent.putExtra("ot_type", employer.getOtType());
                    resultIntent.putExtra("ot_auto_type", employer.getOtAutoType());
                    resultIntent.putExtra("ot_multiplier", employer.getOtMultiplier());
                    resultIntent.putExtra("ot_multiplier2", employer.getOtMultiplier2());
                    resultIntent.putExtra("ot_multiplier2Hour", employer.getOtMultiplier2Hour());
                    resultIntent.putExtra("ot_multiplierPeriod", employer.getOtMultiplierPeriod());
                    resultIntent.putExtra("ot_multiplier2Period", employer.getOtMultiplier2Period());
                    resultIntent.putExtra("ot_multiplierPeriodHour", employer.getOtMultiplierPeriodHour());
                    resultIntent.putExtra("ot_multiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
                    resultIntent.putExtra("ot_count", employer.isOtCount());
                    resultIntent.putExtra("ot_seventhDay", employer.isOtSeventhDay());
                    resultIntent.putExtra("ot_multiplierHour", employer.getOtMultiplierHour());
                }
                break;
            case 3:
                com.nortaria.timesheet.employees_a.Employee employeeRate = (com.nortaria.timesheet.employees_a.Employee) o;
                if (employeeRate != null) {
                    // An employees_a row pairs an employee with a rate: "name" comes from the
                    // wrapped employee, and "hourlyRate" from the rate's value.
                    resultIntent.putExtra("name", employeeRate.getEmployee().getName());
                    resultIntent.putExtra("hourlyRate", employeeRate.getRate().getValue());
                }
                break;
            case 4:
                ShiftType shiftType = (ShiftType) o;
                if (shiftType != null) {
                    resultIntent.putExtra("name", shiftType.getName());
                    // The type's start time and duration are returned alongside its name, so the
                    // result carries the times as well as the label.
                    resultIntent.putExtra("startTime", shiftType.getStartTime());
                    resultIntent.putExtra("duration", shiftType.getDuration());
                }
                break;
            case 5:
                Project project = (Project) o;
                if (project != null) {
                    resultIntent.putExtra("name", project.getName());
                }
                break;
            case 6:
                ExtraPay extraPay = (ExtraPay) o;
                if (extraPay != null) {
                    resultIntent.putExtra("name", extraPay.getName());
                    // The extra pay's float value is returned under the key "percent".
                    resultIntent.putExtra("percent", extraPay.getValueFloat());
                }
                break;
            case 7:
                ECat eCategory = (ECat) o;
                if (eCategory != null) {
                    resultIntent.putExtra("name", eCategory.getName());
                }
                break;
            case 8:
                Expense expense = (Expense) o;
                if (expense != null) {
                    resultIntent.putExtra("name", expense.getName());
                }
                break;
            case 9:
                ShiftTemplate shiftT = (ShiftTemplate) o;
                if (shiftT != null) {
                    // A template returns its employer, employee, shift type and project ids plus
                    // related names, times, comment and rate. The shift-type name and times, and
                    // the project name, are added only when that part is set, while the ids are
                    // always sent.
                    resultIntent.putExtra("employerId", shiftT.getEmployerId());
                    resultIntent.putExtra("employerName", shiftT.getEmployerName());
                    resultIntent.putExtra("employeeId", shiftT.getEmployeeId());
                    resultIntent.putExtra("employeeName", shiftT.getEmployeeName());
                    resultIntent.putExtra("shiftTypeId", shiftT.getShiftTypeId());
                    if (shiftT.getShiftType() != null) {
                        resultIntent.putExtra("shiftTypeName", shiftT.getShiftType().getName());
                        resultIntent.putExtra("startTime", shiftT.getShiftType().getStartTime());
                        resultIntent.putExtra("shiftTypeDuration", shiftT.getShiftType().getDuration());
                    }
                    if (shiftT.getProject() != null) {
                        resultIntent.putExtra("projectName", shiftT.getProject().getName());
                    }
                    resultIntent.putExtra("projectId", shiftT.getProjectId());
                    resultIntent.putExtra("comment", shiftT.getComment());
                    // Replaces the "id" put at the top with the template's own id.
                    resultIntent.putExtra("id", shiftT.getId());
                    resultIntent.putExtra("hourlyRate", shiftT.getHourlyRate().getValue());

                    // display name: "<shift type>, <project>" with whichever parts are present
                    String s = "";
                    if (shiftT.getShiftType() != null) {
                        s = shiftT.getShiftType().getName();
                    }
                    if (shiftT.getProject() != null) {
                        // The separator is added only when a shift-type name is already in s. For
                        // example, type "Night" with project "Site A" gives "Night, Site A"; only
                        // the project gives "Site A"; neither gives an empty name.
                        if (!s.isEmpty()) s = s + ", ";
                        s = s + shiftT.getProject().getName();
                    }
                    resultIntent.putExtra("name", s);
                }
                break;
            case 10:
                Tax tax = (Tax) o;
                if (tax != null) {
                    resultIntent.putExtra("name", tax.getName());
                    // Taxes return their percent under the same "percent" key that extra pays use.
                    resultIntent.putExtra("percent", tax.getPercent());
                }
                break;
        }
        // Reached for every code, including unknown ones, whose result then holds only "id".
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Same lookup and default as onItemClick; a code chosen here decides how the tapped row is
        // cast there.
        int fragmentType = 0;
        if (getIntent() != null) {
            fragmentType = getIntent().getIntExtra("fragment_type", 0);
        }

        Bundle bundle = new Bundle();
        // Every case starts from this bundle with "pick" set to true; most add the employer
        // context below.
        bundle.putBoolean("pick", true);
        // For an unknown code no list is inserted, and the screen stays empty. After a
        // recreation the system restores the list that was already shown.
        if (savedInstanceState == null) switch (fragmentType) {
            case 1:
                TimeTypeFragment timeTypeFragment = new TimeTypeFragment();
                timeTypeFragment.setArguments(bundle);
                insertFragment(timeTypeFragment);
                break;
            case 0:
                EmployeesFragment employeesFragment = new EmployeesFragment();
                employeesFragment.setArguments(bundle);
                insertFragment(employeesFragment);
                break;
            case 2:
                EmployerFragment employerFragment = new EmployerFragment();
                employerFragment.setArguments(bundle);
                insertFragment(employerFragment);
                break;
            case 3:
                EmployeeRateFragment employeeRateFragment = new EmployeeRateFragment();
                // Employer-scoped lists receive the caller's employer under the keys "id" and
                // "name"; a missing extra gives 0 and null.
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                employeeRateFragment.setArguments(bundle);
                insertFragment(employeeRateFragment);
                break;
            case 4:
                ShiftTypeFragment shiftTypeFragment = new ShiftTypeFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                shiftTypeFragment.setArguments(bundle);
                insertFragment(shiftTypeFragment);
                break;
            case 5:
                ProjectFragment projectFragment = new ProjectFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                projectFragment.setArguments(bundle);
                insertFragment(projectFragment);
                break;
            case 6:
                ExtraPayFragment extraPayFragment = new ExtraPayFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                // kind_period is passed through from the caller and defaults to
                // ExtraPay.SIGN_POSITIVE when absent.
                bundle.putInt("kind_period", getIntent().getIntExtra("kind_period", ExtraPay.SIGN_POSITIVE));
                extraPayFragment.setArguments(bundle);
                insertFragment(extraPayFragment);
                break;
            case 7:
                EarningCategoryFragment eCategoryFragment = new EarningCategoryFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                eCategoryFragment.setArguments(bundle);
                insertFragment(eCategoryFragment);
                break;
            case 8:
                ExpensesFragment expensesFragment = new ExpensesFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                expensesFragment.setArguments(bundle);
                insertFragment(expensesFragment);
                break;
            case 9:
                ShiftTemplateFragment shiftTFragment = new ShiftTemplateFragment();
                // Shift templates use their own key names rather than "id" and "name", and they
                // also get the employee and a startDate to endDate range. Any absent long defaults
                // to 0.
                bundle.putLong("employerId", getIntent().getLongExtra("employerId", 0));
                bundle.putString("employerName", getIntent().getStringExtra("employerName"));
                bundle.putLong("employeeId", getIntent().getLongExtra("employeeId", 0));
                bundle.putString("employeeName", getIntent().getStringExtra("employeeName"));
                bundle.putLong("startDate", getIntent().getLongExtra("startDate", 0));
                bundle.putLong("endDate", getIntent().getLongExtra("endDate", 0));
                shiftTFragment.setArguments(bundle);
                insertFragment(shiftTFragment);
                break;
            case 10:
                TaxFragment taxFragment = new TaxFragment();
                bundle.putLong("id", getIntent().getLongExtra("employerId", 0));
                bundle.putString("name", getIntent().getStringExtra("employerName"));
                taxFragment.setArguments(bundle);
                insertFragment(taxFragment);
                break;
        }
    }
}
