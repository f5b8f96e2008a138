/*
 * Shows a paycheck report for a chosen period, optionally narrowed to one employer and employee,
 * inside a bottom fragment, and exports it as a spreadsheet file to share or preview. reportParams
 * is the shared state: onCreate fills it from preferences, saved state and the launching intent.
 * The period spinner, the custom period dialog callback and the tuning screen result each update
 * it and then call refreshReport, which swaps in a new fragment built from those parameters.
 * Export checks storage permission on Android M and later, then runs ExportTask, which writes the
 * file in the background and shares or opens it according to exportMode.
 */
package com.nortaria.timesheet.reports.paycheck;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.BottomFragment;
import com.nortaria.timesheet.nortaria.PeriodListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.TuningActivity;

import java.io.File;
import java.util.ArrayList;

public class ReportPaycheckActivity extends AppCompatActivity implements PeriodListener {

	/**
	 * Current bottom fragment, replaced on every refresh; it stays null until the first refresh,
	 * and then an export yields no file.
	 */
	private BottomFragment reportFragment;
	private ReportParams reportParams;
	// exportMode: 1 = share the exported file, 2 = open it for preview
	private int periodIndex, exportMode = 1;
	private long periodStart, periodEnd;
	/**
	 * Set to true just before the code itself selects a spinner item. The listener then keeps the
	 * stored periodIndex, does not open the custom dialog, and clears the flag.
	 */
	private boolean suppressSelection;

	class ExportTask extends AsyncTask<Void, Void, File> {

		/**
		 * Runs on the background thread via doInBackground and asks the current fragment to write
		 * the report file.
		 */
		protected File createExportFile(Void... params) {
			File exportFile = null;

			if( reportFragment != null ) {
				exportFile = reportFragment.createReportFile();
			}

			return exportFile;
		}

		/**
		 * Runs on the main thread via onPostExecute; a null file does nothing. Mode 1 shares the
		 * file with a title built from the stored date range, while any other mode opens it and
		 * only logs failures.
		 */
		protected void deliverExport(File exportFile) {
			super.onPostExecute(exportFile);

			if( exportFile != null ) {
				if( exportMode == 1 ) {
					String dateLabel = PeriodUtils.formatDateRange(ReportPaycheckActivity.this, reportParams.getLong("startDate"), reportParams.getLong("endDate"));
					String title = getString(R.string.paycheck_of) + " " + dateLabel;
					// The employer name is appended only when the report is narrowed to one
					// employer (employerId > 0).
					if( reportParams.getLong("employerId") > 0 ) {
						title = title + ", " + reportParams.getString("employerName");
					}
					TimesheetUtils.shareFile(ReportPaycheckActivity.this, exportFile, title, "application/vnd.ms-excel");
				} else {
					try {
						TimesheetUtils.openFile(ReportPaycheckActivity.this, exportFile);
					} catch(Exception e) {
						TimesheetUtils.logErrorEvent("ReportPaycheckActivity.onPostExecute2", e);
					}
				}
			}
		}

		@Override
		protected File doInBackground(Void... params) {
			return createExportFile(params);
		}

		@Override
		protected void onPostExecute(File file) {
			deliverExport(file);
		}
	}

	/**
	 * Any exception from the transaction is logged rather than thrown, so a failed swap leaves the
	 * previous fragment showing.
	 */
	private void insertFragment(Fragment fragment) {

		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.fragment_container_bottom, fragment);
			transaction.commit();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("ReportPaycheckActivity.insertFragment", e);
		}
	}

	/**
	 * Updates the header label, then builds a fresh fragment from the current parameter bundle, so
	 * every parameter change must be followed by this call to take effect.
	 */
	private void refreshReport() {
		TextView titleLabel = (TextView) findViewById(R.id.title_label);
		if (reportParams != null && reportParams.getLong("employerId") > 0) {
			String labelText = " \u2022 " + reportParams.getString("employerName");
			// An empty employee name is skipped, giving " • Employer" instead of " • Employer •
			// Employee".
			if( !reportParams.getString("employeeName").isEmpty() ) {
				labelText = labelText + " • " + reportParams.getString("employeeName");
			}
			titleLabel.setText(labelText);
			titleLabel.setVisibility(View.VISIBLE);
		} else {
			titleLabel.setVisibility(View.GONE);
		}
		// Create the bottom sheet, passing the report parameters
		reportFragment = new BottomFragment();
		reportFragment.setArguments(reportParams.getBundle());
		insertFragment(reportFragment);
	}

	/**
	 * Callback from the custom period dialog. A zero start or end date is ignored, and accepted
	 * dates are also stored in preferences so the next launch reuses them.
	 */
	@Override
	public void onPeriodSelected(DialogFragment fragment) {
		PeriodUtils.CustomPeriodDialog periodDialog = (PeriodUtils.CustomPeriodDialog) fragment;
		if( periodDialog != null ) {
			long start = periodDialog.getStartDate(), end = periodDialog.getEndDate();
			if( start != 0 && end != 0 && reportParams != null ) {
				periodStart = start;
				periodEnd = end;
				TimesheetUtils.putLongPref("ReportsPeriodStart", periodStart);
				TimesheetUtils.putLongPref("ReportsPeriodEnd", periodEnd);

				reportParams.putLong("startDate", periodStart);
				reportParams.putLong("endDate", periodEnd);

				SpinnerPlus filterSpinner = periodDialog.getSpinner();
				if( filterSpinner != null ) {
					// Reapply the adapter and the selection
					SpinAdapterPlus spinnerAdapter = (SpinAdapterPlus) filterSpinner.getAdapter();
					// Setting the adapter and selection again fires the spinner listener. With the
					// flag set, the listener keeps periodIndex and refreshes instead of reopening
					// the custom dialog for position 9.
					suppressSelection = true;
					filterSpinner.setAdapter(spinnerAdapter);
					filterSpinner.setSelection(periodIndex);
				}

				refreshReport();
			}
		}
	}

	/**
	 * Request code 3 matches the tuning screen started from onOptionsItemSelected; its returned
	 * "tuning" bundle replaces all report parameters.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == 3) {
			// Update the report tuning parameters
			reportParams.setBundle(data.getBundleExtra("tuning"));
			// Refresh with the new tuning
			refreshReport();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_paycheck);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);

		// The period comes from preferences first, then saved state overrides it, and a positive
		// startDate in the intent overrides both.
		periodIndex = TimesheetUtils.getIntPref("ReportsPeriod");
		periodStart = TimesheetUtils.getLongPref("ReportsPeriodStart");
		periodEnd = TimesheetUtils.getLongPref("ReportsPeriodEnd");

		if (savedInstanceState != null) {
			periodIndex = savedInstanceState.getInt("filterPeriod", 0);
			periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
			periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
		}

		// Parameters are rebuilt on each creation. A saved tuning bundle replaces them later in
		// onRestoreInstanceState, which runs after onCreate.
		reportParams = new ReportParams();
		reportParams.putString("title", getString(R.string.paycheck));

		Intent intent = getIntent();
		reportParams.putLong("employerId", intent.getLongExtra("employerId", 0));
		reportParams.putLong("employeeId", intent.getLongExtra("employeeId", 0));
		reportParams.putBoolean("updateBottomSheet", false);
		reportParams.putString("employerName", intent.getStringExtra("employerName"));
		reportParams.putString("employeeName", intent.getStringExtra("employeeName"));

		// endDate is read from the intent only when startDate is positive; otherwise the stored
		// range is kept.
		if (intent.getLongExtra("startDate", 0) > 0) {
			periodStart = intent.getLongExtra("startDate", 0);
			periodEnd = intent.getLongExtra("endDate", 0);
		}

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The mode is set before any permission request, so the export started from
				// onRequestPermissionsResult still knows whether to share or preview.
				exportMode = 1;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {
						requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
				} else {
					new ExportTask().execute();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// The spinner fires on its first selection. Setting the flag first makes that event
		// restore the stored periodIndex instead of treating it as a user choice.
		suppressSelection = true;
		getMenuInflater().inflate(R.menu.report_menu, menu);

		MenuItem filterItem = menu.findItem(R.id.nortaria_filter);
		View filterView = filterItem.getActionView();
		// When the action view is not a SpinnerPlus, the method returns true without calling super
		// and no period filter is wired.
		if (!(filterView instanceof SpinnerPlus)) {
			result = true;
		} else {
			final SpinnerPlus filterSpinner = (SpinnerPlus) filterView;
			ArrayList<String> periodList = PeriodUtils.getPeriodOptions();

			SpinAdapterPlus spinAdapter = new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
					R.layout.nortaria_spinner_item, periodList);

			filterSpinner.setAdapter(spinAdapter);

			// This listener fires even when the same item is picked again, so reselecting the
			// custom entry reopens the dialog.
			filterSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

					if (suppressSelection) {
						reportParams.putInt("filter", periodIndex);
					} else {
						reportParams.putInt("filter", position);
						periodIndex = position;
					}
					TimesheetUtils.putIntPref("ReportsPeriod", periodIndex);

					reportParams.putLong("startDate", periodStart);
					reportParams.putLong("endDate", periodEnd);
					// Position 9 is handled as a custom range. The dialog gets the parameters, the
					// current dates and the spinner, so onPeriodSelected can later reset the
					// selection.
					if (periodIndex == 9 && !suppressSelection) {
						PeriodUtils.CustomPeriodDialog newDialog = new PeriodUtils.CustomPeriodDialog();
						newDialog.setListener(ReportPaycheckActivity.this);
						newDialog.setHostIsActivity(false);
						// Pass the report parameters.
						newDialog.setSavedState(reportParams.getBundle());
						newDialog.setStartDate(periodStart);
						newDialog.setEndDate(periodEnd);
						newDialog.setSpinner(filterSpinner);

						newDialog.show(getSupportFragmentManager(), "CustomPeriod");
					} else {
						refreshReport();
					}
					if (suppressSelection) {
						suppressSelection = false;
					}

					// Update the date range in the spinner
					SpinAdapterPlus spinAdapter = (SpinAdapterPlus) filterSpinner.getAdapter();
					if (spinAdapter != null) {
						spinAdapter.setRange(periodStart, periodEnd);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}
			});

			if (suppressSelection) {
				filterSpinner.setSelection(periodIndex);
			}
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}

	/**
	 * Home closes the screen. Tune opens the tuning screen with the current bundle under request
	 * code 3, and preview exports with mode 2.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
		} else {
			if (id == R.id.action_tune) {
				Intent tuningIntent = new Intent(this, TuningActivity.class);
				tuningIntent.putExtra("tuning", reportParams.getBundle());

				try {
					if (tuningIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(tuningIntent, 3);
					}
				} catch( Exception e ) {
					TimesheetUtils.logErrorEvent("ReportPaycheckActivity.onOptionsItemSelected", e);
				}
			} else if (id == R.id.action_preview) {
				exportMode = 2;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {
					requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
				} else {
					new ExportTask().execute();
				}
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Request code 100 comes from both export paths. When permission is granted, the export uses
	 * whatever exportMode was set when it was requested; when it is refused, only a message is
	 * shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 100:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new ExportTask().execute();
				} else {
					TimesheetUtils.showMessageDialog(this, "", getString(R.string.message_permissionExternal));
				}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Reads the same period keys onCreate already used. The saved tuning bundle then replaces
		// the parameters that onCreate built from the intent.
		periodIndex = savedState.getInt("filterPeriod", 0);
		periodStart = savedState.getLong("filterPeriodStart", 0);
		periodEnd = savedState.getLong("filterPeriodEnd", 0);

		reportParams.setBundle(savedState.getBundle("tuning"));

		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The period index and range are saved alongside the whole parameter bundle, so rotation
		// keeps both the filter and any tuning.
		outState.putInt("filterPeriod", periodIndex);
		outState.putLong("filterPeriodStart", periodStart);
		outState.putLong("filterPeriodEnd", periodEnd);

		// Save the report tuning parameters
		outState.putBundle("tuning", reportParams.getBundle());

		super.onSaveInstanceState(outState);
	}
}
