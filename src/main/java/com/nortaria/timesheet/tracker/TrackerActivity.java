/*
 * Lets the user edit one employee's shift before it is handed back to the screen that opened this
 * activity: start date and time, shift type, project, shift template and comment. All values live
 * in the activityData Bundle. It is filled from the launching Intent on first creation, restored
 * from saved state after recreation, and written back by onSaveInstanceState. The date and time
 * pickers call onDateSet and onTimeSet, and the three selection fields open PickActivity, whose
 * answer arrives in onActivityResult. The save menu item packs activityData and the field texts
 * into the result Intent and finishes.
 */
package com.nortaria.timesheet.tracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimePickerFragment;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class TrackerActivity
        extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Holds every id, name, start time and running flag between lifecycle calls; the picker
	 * callbacks and onActivityResult change it, and onOptionsItemSelected reads it when saving.
	 */
	Bundle activityData;

	/**
	 * Builds the date text from the device's medium date format, then a space and the short
	 * weekday name in the locale LocaleHelper supplies, so the label shows both the date and the
	 * day.
	 */
	private String formatStartDate(long startTime) {
		LocaleHelper localeHelper = new LocaleHelper();
		Locale locale = localeHelper.getLocale();

		SimpleDateFormat sdfDay = new SimpleDateFormat("EEE", locale);
		String dateFormat = DateFormat.getMediumDateFormat(this).format(startTime)
			+ " " + sdfDay.format(startTime);
		return dateFormat;
	}

	/**
	 * True when time1 is before or equal to time2, compared through the objects PeriodUtils.toDate
	 * returns; equal instants count as not after.
	 */
	private boolean isNotAfter(long time1, long time2) {
		return !PeriodUtils.toDate(time1).after(PeriodUtils.toDate(time2));
	}

	/**
	 * Request codes 1, 2 and 3 match selectShiftType, selectProject and selectShiftT. Any result
	 * other than RESULT_OK leaves the data and fields as they were. A missing "id" extra is stored
	 * as 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			EditText shiftTypeEdit = (EditText) findViewById(R.id.shift_type_edit);
			EditText projectEdit = (EditText) findViewById(R.id.project_edit);
			EditText shiftTemplateEdit = (EditText) findViewById(R.id.shift_t_edit);
			if (requestCode == 1) {
				activityData.putLong("shiftTypeId", intent.getLongExtra("id", 0));
				shiftTypeEdit.setText(intent.getStringExtra("name"));
			} else if (requestCode == 2) {
				activityData.putLong("projectId", intent.getLongExtra("id", 0));
				projectEdit.setText(intent.getStringExtra("name"));
			} else if (requestCode == 3) {
				activityData.putLong("shiftTemplateId", intent.getLongExtra("id", 0));
				shiftTemplateEdit.setText(intent.getStringExtra("name"));
				// A template may carry its own shift type and project; only a positive id replaces
				// the current choice, so a template without one keeps what the user already
				// picked.
				if (intent.getLongExtra("shiftTypeId", 0) > 0) {
					activityData.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
					shiftTypeEdit.setText(intent.getStringExtra("shiftTypeName"));
				}
				if (intent.getLongExtra("projectId", 0) > 0) {
					activityData.putLong("projectId", intent.getLongExtra("projectId", 0));
					projectEdit.setText(intent.getStringExtra("projectName"));
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_tracker);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Enable the Up button
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

		toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));
		setTitle(R.string.time_tracker);

		// Starts empty so the lookups below return defaults even when neither a saved Bundle nor
		// an Intent supplies data.
		activityData = new Bundle();
		TextView employerLabel = (TextView) findViewById(R.id.employerLabel);
		TextView employeeLabel = (TextView) findViewById(R.id.employeeLabel);

		// Saved state takes priority over the Intent, so edits made before a recreation are not
		// overwritten by the original launch values. A saved Bundle without the key leaves
		// activityData empty.
		if (bundle != null) {
			if (bundle.containsKey("activityData"))
				activityData = bundle.getBundle("activityData");
		} else {
			// Missing extras become 0 for ids and startTime, null for names and comment, and false
			// for running.
			Intent intent = getIntent();
			if (intent != null) {
				activityData.putLong("employerId", intent.getLongExtra("employerId", 0));
				activityData.putLong("employeeId", intent.getLongExtra("employeeId", 0));
				activityData.putString("employerName", intent.getStringExtra("employerName"));
				activityData.putString("employeeName", intent.getStringExtra("employeeName"));

				activityData.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
				activityData.putLong("projectId", intent.getLongExtra("projectId", 0));
				activityData.putString("shiftTypeName", intent.getStringExtra("shiftTypeName"));
				activityData.putString("projectName", intent.getStringExtra("projectName"));

				activityData.putString("comment", intent.getStringExtra("comment"));

				activityData.putLong("shiftTemplateId", intent.getLongExtra("shiftTemplateId", 0));
				activityData.putString("shiftTemplateName", intent.getStringExtra("shiftTemplateName"));

				activityData.putLong("startTime", intent.getLongExtra("startTime", 0));
				activityData.putLong("id", intent.getLongExtra("id", 0));
				activityData.putBoolean("running", intent.getBooleanExtra("running", false));
			}
		}

		employerLabel.setText(activityData.getString("employerName"));
		employeeLabel.setText(activityData.getString("employeeName"));

		final EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
		startTimeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerFragment timePicker = new TimePickerFragment();
				timePicker.setOnTimeSetListener(TrackerActivity.this);
				timePicker.setContext(TrackerActivity.this);

				Bundle bundle = new Bundle();
				// The picker receives the current start time as "mDate" so it opens on the value
				// already chosen.
				if (activityData != null)
					bundle.putLong("mDate", activityData.getLong("startTime", 0));
				timePicker.setArguments(bundle);

				timePicker.show(getSupportFragmentManager(), "start time picker");
			}
		});

		final EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
		startDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerFragment datePicker = new DatePickerFragment();
				datePicker.setOnDateSetListener(TrackerActivity.this);
				datePicker.setContext(TrackerActivity.this);

				Bundle bundle = new Bundle();
				if (activityData != null)
					bundle.putLong("mDate", activityData.getLong("startTime", 0));
				datePicker.setArguments(bundle);

				datePicker.show(getSupportFragmentManager(), "start date picker");
			}
		});

		// The time field uses the device's 12 or 24 hour format; a startTime of 0 is formatted
		// like any other instant.
		startTimeEdit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startTime")));
		startDateEdit.setText(formatStartDate(activityData.getLong("startTime")));

		EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
		commentEdit.setText(activityData.getString("comment"));

		final EditText shiftTypeEdit = (EditText) findViewById(R.id.shift_type_edit);
		// Focusing the field, not typing in it, opens the picker; null is passed because
		// selectShiftType does not read its view argument.
		shiftTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == shiftTypeEdit && b) {
					selectShiftType(null);
				}
			}
		});
		shiftTypeEdit.setText(activityData.getString("shiftTypeName"));

		final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
		projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == projectEdit && b) {
					selectProject(null);
				}
			}
		});
		projectEdit.setText(activityData.getString("projectName"));

		final EditText shiftTemplateEdit = (EditText) findViewById(R.id.shift_t_edit);
		shiftTemplateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == shiftTemplateEdit && b) {
					selectShiftT(null);
				}
			}
		});
		shiftTemplateEdit.setText(activityData.getString("shiftTemplateName"));

		// Clearing the template sets its id to 0, the same value stored when no template id was
		// supplied, and empties the visible name.
		ImageView shiftTemplateDelete = (ImageView) findViewById(R.id.shift_t_delete);
		shiftTemplateDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activityData.putLong("shiftTemplateId", 0);
				shiftTemplateEdit.setText("");
			}
		});

		// Tints the three arrow icons and the delete icon through the shared helper.
		TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.shift_t_arrow));
		TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.shift_type_arrow));
		TimesheetUtils.tintImageIcon(this, (ImageView) findViewById(R.id.project_arrow));
		TimesheetUtils.tintImageIcon(this, shiftTemplateDelete);
	}

	/**
	 * Adds the menu whose save item onOptionsItemSelected handles as R.id.action_save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialog_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Keeps the hour and minute of the current start, replaces year, month and day, and zeroes
	 * seconds and milliseconds. A choice that would lie in the future is ignored and the field
	 * keeps its old text; for example, moving a start of 08:30 to tomorrow is rejected, and so is
	 * moving it to today when the time is now before 08:30.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		Calendar startTime = GregorianCalendar.getInstance();
		Calendar now = GregorianCalendar.getInstance();
		startTime.setTimeInMillis(activityData.getLong("startTime"));

		startTime.set(Calendar.YEAR, year);
		startTime.set(Calendar.MONTH, month);
		startTime.set(Calendar.DAY_OF_MONTH, day);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		if (isNotAfter(startTime.getTimeInMillis(), now.getTimeInMillis())) {
			activityData.putLong("startTime", startTime.getTimeInMillis());
			EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
			startDateEdit.setText(formatStartDate(activityData.getLong("startTime")));
		}
	}

	/**
	 * Up finishes without setResult, so the caller gets RESULT_CANCELED and nothing is saved.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			result = true;
		} else if (id == R.id.action_save) {
			// Ids, start time and running come from activityData, but the comment and the shift
			// type and project names are read from the visible fields at save time.
			EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

			Intent intent = new Intent();
			intent.putExtra("employerId", activityData.getLong("employerId"));
			intent.putExtra("employeeId", activityData.getLong("employeeId"));

			intent.putExtra("shiftTypeId", activityData.getLong("shiftTypeId"));
			intent.putExtra("projectId", activityData.getLong("projectId"));
			intent.putExtra("shiftTemplateId", activityData.getLong("shiftTemplateId"));

			intent.putExtra("startTime", activityData.getLong("startTime"));
			intent.putExtra("comment", commentEdit.getText().toString());

			intent.putExtra("running", activityData.getBoolean("running"));

			EditText shiftTypeEdit = (EditText) findViewById(R.id.shift_type_edit);
			EditText projectEdit = (EditText) findViewById(R.id.project_edit);
			intent.putExtra("employerName", activityData.getString("employerName"));
			intent.putExtra("employeeName", activityData.getString("employeeName"));

			intent.putExtra("shiftTypeName", shiftTypeEdit.getText().toString());
			intent.putExtra("projectName", projectEdit.getText().toString());

			setResult(RESULT_OK, intent);
			finish();

			result = true;
		}
		// Items not handled above fall through to the default handling.
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Stores the whole Bundle under the "activityData" key that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		savedState.putBundle("activityData", activityData);
		super.onSaveInstanceState(savedState);
	}

	/**
	 * Mirrors onDateSet: keeps the date, replaces hour and minute, and zeroes seconds and
	 * milliseconds. A start later than now is dropped; for example, 18:00 on today's date is
	 * rejected while the clock shows 17:00.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		Calendar startTime = GregorianCalendar.getInstance();
		Calendar now = GregorianCalendar.getInstance();
		startTime.setTimeInMillis(activityData.getLong("startTime"));

		startTime.set(Calendar.HOUR_OF_DAY, hour);
		startTime.set(Calendar.MINUTE, minute);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		if (isNotAfter(startTime.getTimeInMillis(), now.getTimeInMillis())) {
			activityData.putLong("startTime", startTime.getTimeInMillis());
			EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
			startTimeEdit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startTime")));
		}
	}

	/**
	 * Opens PickActivity with fragment_type 5 and the employer, under request code 2.
	 * resolveActivity guards the launch, and any exception is logged instead of ending the
	 * activity.
	 */
	public void selectProject(View view) {
		Intent intent = new Intent(this, PickActivity.class);
		try {
			if (intent.resolveActivity(getPackageManager()) != null) {
				intent.putExtra("fragment_type", 5);
				intent.putExtra("employerId", activityData.getLong("employerId"));
				intent.putExtra("employerName", activityData.getString("employerName"));
				startActivityForResult(intent, 2);
			}
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TrackerActivity.selectProject", e);
		}
	}

	/**
	 * Same pattern with fragment_type 9 and request code 3; the employee id and name are also
	 * sent.
	 */
	public void selectShiftT(View view) {
		Intent intent = new Intent(this, PickActivity.class);
		try {
			if (intent.resolveActivity(getPackageManager()) != null) {
				intent.putExtra("fragment_type", 9);
				intent.putExtra("employerId", activityData.getLong("employerId"));
				intent.putExtra("employerName", activityData.getString("employerName"));
				intent.putExtra("employeeId", activityData.getLong("employeeId"));
				intent.putExtra("employeeName", activityData.getString("employeeName"));
				startActivityForResult(intent, 3);
			}
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TrackerActivity.selectShiftT", e);
		}
	}

	/**
	 * Same pattern with fragment_type 4 and request code 1.
	 */
	public void selectShiftType(View view) {
		Intent intent = new Intent(this, PickActivity.class);
		try {
			if (intent.resolveActivity(getPackageManager()) != null) {
				intent.putExtra("fragment_type", 4);
				intent.putExtra("employerId", activityData.getLong("employerId"));
				intent.putExtra("employerName", activityData.getString("employerName"));
				startActivityForResult(intent, 1);
			}
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TrackerActivity.selectShiftType", e);
		}
	}
}
