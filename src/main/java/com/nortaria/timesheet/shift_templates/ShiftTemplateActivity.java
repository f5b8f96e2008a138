/*
 * Runs the form for creating or editing a shift template, made up of an employer, an employee, a
 * shift type, a project and a comment. The comment field sits in a ShiftTemplateFragment. The ids
 * the user picks are kept in the formState bundle. onCreate fills formState from the launching
 * intent or from saved state and hands it to the fragment as arguments. Each selectX method opens
 * PickActivity, and onActivityResult writes the chosen id and name back. Picking a new employer
 * clears the employee, shift type and project. The save menu item checks that the four fields are
 * filled and returns the ids and comment to the caller.
 */
package com.nortaria.timesheet.shift_templates;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shift_templates.list.ShiftTemplateFragment;

public class ShiftTemplateActivity extends AppCompatActivity {

    /**
     * Holds the picked ids under "id", "employerId", "employeeId", "shiftTypeId", "projectId" and
     * "hourlyRate", plus "employerName". onCreate creates it or replaces it with the saved copy,
     * and onSaveInstanceState writes it out. The same object is also passed as the fragment's
     * arguments.
     */
    Bundle formState;

    /**
     * Swaps whatever is in fragment_container for the given fragment. A failure is logged and
     * swallowed, so the form then shows no comment section rather than crashing.
     */
    private void insertFragment(Fragment fragment) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } catch(Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftTemplateActivity.insertFragment", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick (any result other than RESULT_OK) leaves both the fields and formState
        // unchanged.
        if (resultCode == RESULT_OK) {
            EditText employeeEdit = (EditText)findViewById(R.id.employee_edit);
            EditText shiftTypeEdit = (EditText)findViewById(R.id.shift_type_edit);
            EditText projectEdit = (EditText)findViewById(R.id.project_edit);

            // Request codes 1 to 4 are the ones the select methods pass: employer, employee, shift
            // type and project. Each result carries "id" and "name" extras, and a missing id is
            // stored as 0.
            if (requestCode == 1) {
                if (formState != null) {
                    formState.putLong("employerId", data.getLongExtra("id", 0));
                }
                // A new employer invalidates the employee, shift type and project picked before
                ((EditText)findViewById(R.id.employer_edit)).setText(data.getStringExtra("name"));
                employeeEdit.setText("");
                formState.putLong("employeeId", 0);
                shiftTypeEdit.setText("");
                formState.putLong("shiftTypeId", 0);
                projectEdit.setText("");
                formState.putLong("projectId", 0);
            } else if (requestCode == 2) {
                if (formState != null) {
                    formState.putLong("employeeId", data.getLongExtra("id", 0));
                    // Only this branch writes "hourlyRate". If no employee is picked during the
                    // session, save reads the Bundle default of 0.
                    formState.putLong("hourlyRate", data.getLongExtra("hourlyRate", 0));
                }
                employeeEdit.setText(data.getStringExtra("name"));
            } else if (requestCode == 3) {
                if (formState != null) {
                    formState.putLong("shiftTypeId", data.getLongExtra("id", 0));
                }
                shiftTypeEdit.setText(data.getStringExtra("name"));
            } else if (requestCode == 4) {
                if (formState != null) {
                    formState.putLong("projectId", data.getLongExtra("id", 0));
                }
                projectEdit.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_template);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        TimesheetUtils.setTitleAndSubtitle(this,getString(R.string.shift_template), getString(R.string.new_item));

        // Starts empty on every creation. On recreation it is replaced by the saved bundle below.
        formState = new Bundle();

        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // Each picker field opens its picker as soon as it gains focus. The check on view only
        // matches the field the listener was attached to.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == employerEdit) {
                    if (b) {
                        selectEmployer(null);
                    }
                }
            }
        });
        // A disabled field cannot take focus, so the focus listener above does not fire while it
        // stays disabled. The employer picker then has to be opened by calling selectEmployer
        // directly.
        employerEdit.setEnabled(false);

        final EditText employeeEdit = (EditText) findViewById(R.id.employee_edit);
        employeeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == employeeEdit) {
                    if (b) {
                        selectEmployee(null);
                    }
                }
            }
        });

        final EditText shiftTypeEdit = (EditText) findViewById(R.id.shift_type_edit);
        shiftTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == shiftTypeEdit) {
                    if (b) {
                        selectShiftType(null);
                    }
                }
            }
        });

        final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view == projectEdit) {
                    if (b) {
                        selectProject(null);
                    }
                }
            }
        });

        // On recreation the ids come back from the saved bundle and the intent is not read again.
        // The field text is left to the views' own saved state.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                formState = savedInstanceState.getBundle("activityData");
            }
        } else {
            final Intent intent = getIntent();
            // An id of 0 marks a new template. A non-zero id switches the subtitle to editing and
            // seeds the shift type, project and comment from the intent.
            formState.putLong("id", intent.getLongExtra("id", 0));
            if(intent.getLongExtra("id", 0) != 0L) {
                TimesheetUtils.setTitleAndSubtitle(this,getString(R.string.shift_template), getString(R.string.editing_item));

                formState.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                shiftTypeEdit.setText(intent.getStringExtra("shiftTypeName"));
                formState.putLong("projectId", intent.getLongExtra("projectId", 0));
                projectEdit.setText(intent.getStringExtra("projectName"));
                // The comment field belongs to the fragment, so it is filled once the fragment is in place
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.comment_edit)).setText(intent.getStringExtra("comment"));
                    }
                }, 150);
            }
            // Employer and employee are seeded in both modes, so a caller can preset them even for
            // a new template.
            formState.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));
            formState.putLong("employeeId", intent.getLongExtra("employeeId", 0));
            employeeEdit.setText(intent.getStringExtra("employeeName"));
        }

        NestedScrollView nsv = (NestedScrollView)findViewById(R.id.nsv);
        nsv.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.employee_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.shift_type_arrow));
        TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.project_arrow));

        // This fragment is inserted only on first creation. After recreation the fragment manager
        // restores the earlier fragment, and this instance goes unused.
        ShiftTemplateFragment stf = new ShiftTemplateFragment();

        // Copies the employer name shown in the field into the arguments before they are attached
        // to the fragment.
        formState.putString("employerName", employerEdit.getText().toString());
        stf.setArguments(formState);

        if (savedInstanceState == null) {
            insertFragment(stf);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells the framework the item was handled, including when validation fails
        // and the activity stays open.
        boolean result = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            result = true;
        } else if (id == R.id.action_save) {
            // Fields are checked in a fixed order: employer, employee, shift type, project. Only
            // the first empty one is reported, as the fill_field text followed by the field's
            // label.
            if(((EditText)findViewById(R.id.employer_edit)).getText().toString().isEmpty()) {
                Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employer), Toast.LENGTH_SHORT);
                toast.show();
                result = true;
            } else if(((EditText)findViewById(R.id.employee_edit)).getText().toString().isEmpty()) {
                Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employee), Toast.LENGTH_SHORT);
                toast.show();
                result = true;
            } else if(((EditText)findViewById(R.id.shift_type_edit)).getText().toString().isEmpty()) {
                Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.shift_type), Toast.LENGTH_SHORT);
                toast.show();
                result = true;
            } else if(((EditText)findViewById(R.id.project_edit)).getText().toString().isEmpty()) {
                Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.project), Toast.LENGTH_SHORT);
                toast.show();
                result = true;
            } else {
                // The comment is read from the fragment's view at save time. It is not kept in
                // formState.
                EditText commentEdit = (EditText)findViewById(R.id.comment_edit);

                Intent resultIntent = new Intent();
                // Any key missing from formState reads as 0. For example, a new template returns
                // id 0, while editing template 7 returns 7.
                resultIntent.putExtra("id", formState.getLong("id"));
                resultIntent.putExtra("employerId", formState.getLong("employerId"));
                resultIntent.putExtra("employeeId", formState.getLong("employeeId"));
                resultIntent.putExtra("shiftTypeId", formState.getLong("shiftTypeId"));
                resultIntent.putExtra("projectId", formState.getLong("projectId"));
                resultIntent.putExtra("hourlyRate", formState.getLong("hourlyRate"));
                resultIntent.putExtra("comment", commentEdit.getText().toString());
                // Hands the ids and comment back to whichever activity started this one for a
                // result, then closes the form.
                setResult(RESULT_OK, resultIntent);

                finish();
                result = true;
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "activityData", the key onCreate looks for when it is recreated.
        outState.putBundle("activityData", formState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens PickActivity with fragment_type 3 and request code 2, which onActivityResult handles
     * as an employee pick. It passes along the current employer id and name, which may be 0 and
     * empty if no employer is set yet.
     */
    public void selectEmployee(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            // Starts the picker only if the intent resolves to an activity. Otherwise nothing
            // happens.
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                pickIntent.putExtra("fragment_type", 3);
                pickIntent.putExtra("employerId", formState.getLong("employerId"));
                pickIntent.putExtra("employerName", ((EditText)findViewById(R.id.employer_edit)).getText().toString());
                startActivityForResult(pickIntent, 2);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftTemplateActivity.selectEmployee", ex);
        }
    }

    /**
     * Opens PickActivity with fragment_type 2 and request code 1, the employer branch in
     * onActivityResult. No employer context is sent.
     */
    public void selectEmployer(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                pickIntent.putExtra("fragment_type", 2);
                startActivityForResult(pickIntent, 1);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftTemplateActivity.selectEmployer", ex);
        }
    }

    /**
     * Opens PickActivity with fragment_type 5 and request code 4, the project branch, with the
     * current employer id and name.
     */
    public void selectProject(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                pickIntent.putExtra("fragment_type", 5);
                pickIntent.putExtra("employerId", formState.getLong("employerId"));
                pickIntent.putExtra("employerName", ((EditText)findViewById(R.id.employer_edit)).getText().toString());
                startActivityForResult(pickIntent, 4);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftTemplateActivity.selectProject", ex);
        }
    }

    /**
     * Opens PickActivity with fragment_type 4 and request code 3, the shift type branch, with the
     * current employer id and name.
     */
    public void selectShiftType(View view) {
        Intent pickIntent = new Intent(this, PickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                pickIntent.putExtra("fragment_type", 4);
                pickIntent.putExtra("employerId", formState.getLong("employerId"));
                pickIntent.putExtra("employerName", ((EditText)findViewById(R.id.employer_edit)).getText().toString());
                startActivityForResult(pickIntent, 3);
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("ShiftTemplateActivity.selectShiftType", ex);
        }
    }
}
