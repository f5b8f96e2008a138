/*
 * Reads and writes rows of the employers table through App.openDatabase(), turning cursor rows
 * into Employer objects with fromCursor and Employer objects into ContentValues for insert and
 * update. Saves and deletes can be queued as Task objects through the inherited execute with a
 * Loader. After an insert, add counts the table. When the new row is the only employer, it stores
 * the id as a preference, starts a background PayPeriodTask if no pay period exists, and opens
 * EmployeeActivity; otherwise it opens EmployerRecordActivity with every field as extras. Database
 * errors are caught and logged, not thrown.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.employees.EmployeeActivity;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employers.EmployerRecordActivity;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Declares no fields of its own, and every method fetches the database from App.openDatabase()
 * again on each call.
 */
public class EmployerTable
	extends AsyncRunner<Employer>
{
	public long getCount()
	{
		// Stays 0 when the query fails or returns no row, so to callers such as add a failure
		// looks the same as an empty table.
		long count = 0;
		try {
			Cursor cursor = App.openDatabase().query("select count(*) as count from employers", null);
	
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Reads the value through the "count" alias given in the SQL, so the alias and
				// this column name must match.
				count = CursorUtils.getLongColumn(cursor, "count");
			}
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e) {
			TimesheetUtils.logErrorEvent("EmployerTable.getCount", e);
		}
		return count;
	}

	/**
	 * Returns null both when no row has this id and when the query throws; the id is bound as a
	 * string parameter instead of being concatenated into the SQL.
	 */
	public Employer getRecord(long id)
	{
		Employer record = null;

		try {
			String sql = "select * from employers where _id = ?";
			Cursor cursor = App.openDatabase().query(sql, new String[]{Long.toString(id)});
	
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Only the first row is converted; _id is expected to match at most one row.
				record = fromCursor(cursor);
			}
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e) {
			TimesheetUtils.logErrorEvent("EmployerTable.getRecord", e);
		}
		return record;
	}

	/**
	 * Returns employers sorted by name. The result is null, not an empty list, when the table is
	 * empty or the query fails, so callers must check for null.
	 */
	public List<Employer> getAllRecords(Bundle bundle)
	{
		List<Employer> records = null;

		try {
			String sql = "select * from employers order by name";
			Cursor cursor = App.openDatabase().query(sql, null);
	
			// moveToFirst returns false on an empty cursor, which skips the list allocation and
			// leaves records null.
			if (cursor != null && cursor.moveToFirst()) {
				records = new ArrayList<Employer>();
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e) {
			TimesheetUtils.logErrorEvent("EmployerTable.getAllRecords", e);
		}
		return records;
	}

	/**
	 * Column names are shared with update and fromCursor; note that the "ot_time" and
	 * "ot_auto_time" columns hold getOtType and getOtAutoType, and fromCursor reads them back
	 * under those same names.
	 */
	public void add(Employer employer)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", employer.getName());
		initialValues.put("pp_type", employer.getPpType());
		initialValues.put("pp_start_type", employer.getPpStartType());
		initialValues.put("pp_start_value", employer.getPpStartValue());
		initialValues.put("pp_start_value2", employer.getPpStartValue2());
		initialValues.put("pp_time", employer.getPpTime());
		initialValues.put("pp_date", employer.getPpDate());
		initialValues.put("ot_time", employer.getOtType());
		initialValues.put("ot_auto_time", employer.getOtAutoType());
		initialValues.put("ot_multiplier", employer.getOtMultiplier());
		initialValues.put("ot_multiplier2", employer.getOtMultiplier2());
		initialValues.put("ot_multiplier2_hour", employer.getOtMultiplier2Hour());
		initialValues.put("ot_count", employer.isOtCount());
		initialValues.put("ot_multiplier_period", employer.getOtMultiplierPeriod());
		initialValues.put("ot_multiplier2_period", employer.getOtMultiplier2Period());
		initialValues.put("ot_multiplier_period_hour", employer.getOtMultiplierPeriodHour());
		initialValues.put("ot_multiplier2_period_hour", employer.getOtMultiplier2PeriodHour());
		initialValues.put("ot_seventh_day", employer.isOtSeventhDay());
		initialValues.put("ot_multiplier_hour", employer.getOtMultiplierHour());
		initialValues.put("track_expenses", employer.isTrackExpenses());

		try {
			long rowId = App.openDatabase().insert("employers", null, initialValues);

			// If this is the first employer, then just start adding employees.
			// Otherwise, we want to edit the config details of the new employer.
			if (getCount() == 1) {
				// Only the very first employer becomes the stored "employerIdPager" value; later
				// employers leave the preference unchanged.
				TimesheetUtils.putLongPref("employerIdPager", rowId);
				
				// Create the first pay period only if none exist yet.
				long ppCount = new PayPeriodTable().getCount();
				// Guards against creating a duplicate first pay period when pay periods already
				// exist, for example from an employer that was deleted earlier.
				if (ppCount == 0) {
					// Build the employer from the inserted id instead of re-querying it.
					Employer newEmployer = new Employer("", false, rowId);
					newEmployer.setPpSettings(employer.getPpType(), employer.getPpStartType(), employer.getPpStartValue(),
						employer.getPpStartValue2(), employer.getPpTime(), employer.getPpDate());
					
					new PayPeriodTask().execute(newEmployer);
				}

				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// application context rather than from an Activity.
				Intent intent = new Intent(App.getInstance(), EmployeeActivity.class);
				intent.putExtra("newRecord", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
			else {
				// The extra keys mix styles, for example "ppTime" and "ot_multiplier2Hour" against
				// the columns "pp_time" and "ot_multiplier2_hour", so the receiving screen must
				// use exactly these keys.
				Intent intent = new Intent(App.getInstance(), EmployerRecordActivity.class);
				intent.putExtra("id", rowId);
				intent.putExtra("name", employer.getName());
				intent.putExtra("pp_type", employer.getPpType());
				intent.putExtra("pp_start_type", employer.getPpStartType());
				intent.putExtra("pp_start_value", employer.getPpStartValue());
				intent.putExtra("pp_start_value2", employer.getPpStartValue2());
				intent.putExtra("ppTime", employer.getPpTime());
				intent.putExtra("ppDate", employer.getPpDate());
				intent.putExtra("ot_type", employer.getOtType());
				intent.putExtra("ot_auto_type", employer.getOtAutoType());
				intent.putExtra("ot_multiplier", employer.getOtMultiplier());
				intent.putExtra("ot_multiplier2", employer.getOtMultiplier2());
				intent.putExtra("ot_multiplier2Hour", employer.getOtMultiplier2Hour());
				intent.putExtra("ot_count", employer.isOtCount());
				intent.putExtra("ot_multiplier_period", employer.getOtMultiplierPeriod());
				intent.putExtra("ot_multiplier2_period", employer.getOtMultiplier2Period());
				intent.putExtra("ot_multiplierPeriodHour", employer.getOtMultiplierPeriodHour());
				intent.putExtra("ot_multiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
				intent.putExtra("ot_seventhDay", employer.isOtSeventhDay());
				intent.putExtra("ot_multiplierHour", employer.getOtMultiplierHour());
				intent.putExtra("track_expenses", employer.isTrackExpenses());
				intent.putExtra("newRecord", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		}
		catch (Exception e) {
			TimesheetUtils.logErrorEvent("EmployerTable.add", e);
		}
	}
	
	/**
	 * Wraps the synchronous add in a Task so the insert, the count check and the activity launch
	 * all run through the inherited execute with the given loader.
	 */
	public void addAsync(Employer employer, android.support.v4.content.Loader loader)
	{
		// Method-local class that keeps its own reference to the employer and calls the enclosing
		// table's add when run.
		class SaveAction
			implements Task
		{
			private Employer employer;

			public SaveAction(Employer employer) {
				this.employer = employer;
			}

			@Override
			public void run() {
				add(employer);
			}
		}

		Task task = new SaveAction(employer);
		execute(task, loader, true);
	}

	/**
	 * Always returns null for every id.
	 */
	public String getDeleteWarning(long id) {
		return null;
	}

	/**
	 * Overwrites every column of the row whose _id equals employer.getId(); if no row matches,
	 * nothing changes but the widgets are still refreshed.
	 */
	public void update(Employer employer)
	{
		ContentValues args = new ContentValues();
		args.put("name", employer.getName());
		args.put("pp_type", employer.getPpType());
		args.put("pp_start_type", employer.getPpStartType());
		args.put("pp_start_value", employer.getPpStartValue());
		args.put("pp_start_value2", employer.getPpStartValue2());
		args.put("pp_time", employer.getPpTime());
		args.put("pp_date", employer.getPpDate());
		args.put("ot_time", employer.getOtType());
		args.put("ot_auto_time", employer.getOtAutoType());
		args.put("ot_multiplier", employer.getOtMultiplier());
		args.put("ot_multiplier2", employer.getOtMultiplier2());
		args.put("ot_multiplier2_hour", employer.getOtMultiplier2Hour());
		args.put("ot_count", employer.isOtCount());
		args.put("ot_multiplier_period", employer.getOtMultiplierPeriod());
		args.put("ot_multiplier2_period", employer.getOtMultiplier2Period());
		args.put("ot_multiplier_period_hour", employer.getOtMultiplierPeriodHour());
		args.put("ot_multiplier2_period_hour", employer.getOtMultiplier2PeriodHour());
		args.put("ot_seventh_day", employer.isOtSeventhDay());
		args.put("ot_multiplier_hour", employer.getOtMultiplierHour());
		args.put("track_expenses", employer.isTrackExpenses());

		try {
			String where = " _id=? ";
			App.openDatabase().update("employers", args, where, new String[]{Long.toString(employer.getId())});
			// Reached only when update returned without throwing, so widgets are not refreshed
			// after a failed write.
			TrackerAppWidgetProvider.updateWidgets();
		}
		catch (Exception e) {
			TimesheetUtils.logErrorEvent("EmployerTable.update_async", e);
		}
	}
	
	/**
	 * Deletes only the employers row by id; this code issues no deletes against pay periods or
	 * other tables.
	 */
	public void deleteAsync(Employer employer, android.support.v4.content.Loader loader)
	{
		class DeleteAction
			implements Task
		{
			private Employer employer;

			public DeleteAction(Employer employer) {
				this.employer = employer;
			}

			@Override
			public void run() {
				try {
					String where = " _id=? ";
					App.openDatabase().delete("employers", where, new String[]{Long.toString(employer.getId())});
				}
				catch (Exception e) {
					TimesheetUtils.logErrorEvent("EmployerTable.delete_async", e);
				}
			}
		}

		Task task = new DeleteAction(employer);
		execute(task, loader, true);
	}
	
	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * onto a valid row first; each column is looked up by name, not index.
	 */
	private Employer fromCursor(Cursor cursor)
	{
		String name = CursorUtils.getStringColumn(cursor, "name");
		long id = CursorUtils.getLongColumn(cursor, "_id");
		int payPeriodType = CursorUtils.getIntColumn(cursor, "pp_type");
		int startType = CursorUtils.getIntColumn(cursor, "pp_start_type");
		int startValue = CursorUtils.getIntColumn(cursor, "pp_start_value");
		int startValue2 = CursorUtils.getIntColumn(cursor, "pp_start_value2");
		long payTime = CursorUtils.getLongColumn(cursor, "pp_time");
		long payDate = CursorUtils.getLongColumn(cursor, "pp_date");
		int otTime = CursorUtils.getIntColumn(cursor, "ot_time");
		int otAutoTime = CursorUtils.getIntColumn(cursor, "ot_auto_time");
		float otMultiplier = CursorUtils.getFloatColumn(cursor, "ot_multiplier");
		float otMultiplier2 = CursorUtils.getFloatColumn(cursor, "ot_multiplier2");
		long otMultiplier2Hour = CursorUtils.getLongColumn(cursor, "ot_multiplier2_hour");
		boolean otCount = CursorUtils.getBooleanColumn(cursor, "ot_count");
		float otMultiplierPeriod = CursorUtils.getFloatColumn(cursor, "ot_multiplier_period");
		float otMultiplier2Period = CursorUtils.getFloatColumn(cursor, "ot_multiplier2_period");
		long otMultiplierPeriodHour = CursorUtils.getLongColumn(cursor, "ot_multiplier_period_hour");
		long otMultiplier2PeriodHour = CursorUtils.getLongColumn(cursor, "ot_multiplier2_period_hour");
		boolean otSeventhDay = CursorUtils.getBooleanColumn(cursor, "ot_seventh_day");
		long otMultiplierHour = CursorUtils.getLongColumn(cursor, "ot_multiplier_hour");
		boolean trackExpenses = CursorUtils.getBooleanColumn(cursor, "track_expenses");

		// Name, expense tracking and id go through the constructor, while the pay period and
		// overtime values are applied afterwards by the two setters in a fixed argument order.
		Employer employer = new Employer(name, trackExpenses, id);
		employer.setPpSettings(payPeriodType, startType, startValue, startValue2, payTime, payDate);
		employer.setOtSettings(otTime, otAutoTime, otMultiplier, otMultiplier2, otMultiplier2Hour,
			otCount, otMultiplierPeriod, otMultiplier2Period, otMultiplierPeriodHour, otMultiplier2PeriodHour,
			otSeventhDay, otMultiplierHour);
		return employer;
	}
	
	/**
	 * doInBackground runs on a worker thread and does the inserts, then onPostExecute runs on the
	 * main thread, where the toast and broadcast are allowed.
	 */
	private class PayPeriodTask
		extends AsyncTask<Employer,Void,PayPeriod[]>
	{
		@Override
		protected void onPostExecute(PayPeriod[] periods)
		{
			// The result is shown before the superclass handler runs.
			showResult(periods);
			super.onPostExecute(periods);
		}
		
		@Override
		protected PayPeriod[] doInBackground(Employer... employer)
		{
			return buildPayPeriods(employer);
		}
		
		/**
		 * Always returns an array of length two. periods[0] is null when buildPayPeriod returned
		 * null, and periods[1] is filled only for pay period type 2.
		 */
		protected PayPeriod[] buildPayPeriods(Employer... employers)
		{
			PayPeriod payPeriod = PeriodUtils.buildPayPeriod(employers[0],
				GregorianCalendar.getInstance().getTimeInMillis(), 1, true);
			PayPeriod periods[] = new PayPeriod[2];
	
			if (payPeriod != null) {
				long periodId = new PayPeriodTable().add(payPeriod);
				// Rebuilt with the id returned by the insert, so later steps such as
				// saveEmployerId get the real row id rather than the unsaved object's.
				periods[0] = new PayPeriod(payPeriod.getEmployerId(), payPeriod.getStartDate(), 
					payPeriod.getEndDate(), periodId);
				if (employers[0].getPpType() == 2) {
					// For pay period type 2, also create the adjacent pay period.
					PayPeriod otherPayPeriod = PeriodUtils.getAdjacentPayPeriod(periods[0], 2);
					periodId = new PayPeriodTable().add(otherPayPeriod);
					
					periods[1] = new PayPeriod(otherPayPeriod.getEmployerId(), otherPayPeriod.getStartDate(),
						otherPayPeriod.getEndDate(), periodId);
				}
			}
			return periods;
		}

		protected void showResult(PayPeriod... periods)
		{
			// A null periods[0] means nothing was created, so no toast, saved ids or broadcast
			// follow. For type 2 the message has three lines: the created text, then one date
			// range for each period.
			if (periods != null && periods.length == 2 && periods[0] != null) {
				StringBuilder builder = new StringBuilder();
				builder.append(App.getInstance().getString(R.string.pay_period_created));
				builder.append(System.getProperty("line.separator"));
				builder.append(PeriodUtils.formatDateRange(App.getInstance(),
					periods[0].getStartDate(), periods[0].getEndDate()));

				if (periods[1] != null) {
					builder.append(System.getProperty("line.separator"));
					builder.append(PeriodUtils.formatDateRange(App.getInstance(),
						periods[1].getStartDate(), periods[1].getEndDate()));
				}
				String message = builder.toString();
				Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
				// Saves the employer id together with the first period's row id, never the second
				// period's.
				PayPeriod.saveEmployerId(periods[0].getEmployerId(), periods[0].getId());
					
				// Broadcasts the "updateWorkLog" action with no extras, telling listening screens
				// to reload their data.
				Intent intent = new Intent("updateWorkLog");
				App.getInstance().sendBroadcast(intent);
			}
		}
	}
}
