/*
 * Stores work shifts in the database's shifts table, turns joined rows into ShiftDetails objects
 * and back, and works out regular and two-level overtime hours and pay. Adding, updating or
 * deleting a shift ends with recalculateOvertime, which reruns calculatePay for the later shifts
 * in the same week or pay period. Each of those results depends on the hours already stored for
 * earlier shifts, which getWorkedHours reads back. The Async variants wrap the same calls in Task
 * objects handed to the inherited execute with a Loader. recalculateShift rebuilds a shift from
 * employer, employee and shift type settings, refreshes its epd totals and saves it through
 * updateShift.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.shifts.ShiftDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The AsyncRunner base is typed to ShiftDetails; only the methods ending in Async go through its
 * execute method, while every other public method runs its SQL directly when called.
 */
public class ShiftTable extends AsyncRunner<ShiftDetails> {

	/**
	 * Counts this employee's shifts for the employer and combi type that start from the beginning
	 * of startDate's week up to, but not including, startDate, so the shift being calculated is
	 * never counted. It always uses the calendar week, even for pay-period overtime. calculatePay
	 * reads a count of exactly 6 as meaning the current shift is the seventh. Null data, no row or
	 * any logged exception all give 0.
	 */
	private long getShiftCountInWeek(Bundle data) {
		long result = 0;
		
		if (data != null) {
			long startDate = data.getLong("startDate");
			long weekStartDate = PeriodUtils.startOfWeek(startDate);
			long employerId = data.getLong("employerId");
			long employeeId = data.getLong("employeeId");
			// A missing otCombiType defaults to 1, the per-week mode.
			long otCombiType = data.getLong("otCombiType", 1);
			
			try {
				String whereClause = "" +
						"employer_id = ? AND " +
						"employee_id = ? AND " +
						"ot_combi_type = ? AND " +
						"(start_date >= ? AND start_date < ?) ";
				
				String[] whereArgs = new String[] {
						Long.toString(employerId),
						Long.toString(employeeId),
						Long.toString(otCombiType),
						Long.toString(weekStartDate),
						Long.toString(startDate),
				};
				
				String sql = "" +
						"select " +
						"COUNT(_id) as shift_count " +
						"from shifts " +
						"where " + whereClause;
				
				Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
				
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = CursorUtils.getLongColumn(cursor, "shift_count");
				}
				
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				TimesheetUtils.logErrorEvent("ShiftTable.getShiftCountInWeek", e);
			}
		}
		return result;
	}
	
	/**
	 * Runs after updateShift has written the new values and recalculated from the new start. It
	 * reads the pre-edit state saved in the shift (oldOtCombiType, oldStartDate, oldEmployerId,
	 * oldEmployeeId). If the shift left its old week or pay period, or changed owner or overtime
	 * type, the shifts it left behind still carry totals that include it, so it recalculates from
	 * the old position as well. A missing saved key reads as 0.
	 */
	private void recalcPreviousPeriod(ShiftDetails shift) {
		if (shift != null) {

			Bundle oldData = shift.getSavedState();

			if (oldData != null) {
				long oldCombiType = oldData.getLong("oldOtCombiType");

				// overtime counted per week (1) or per pay period (2)
				if (oldCombiType == 1 || oldCombiType == 2) {
					// The comparison range starts as the week of the new start date and is
					// replaced by the pay period below for combi type 2; if no period is found,
					// the week bounds stay.
					long newWeekStart = PeriodUtils.startOfWeek(shift.getStartDate());
					long newWeekEnd = PeriodUtils.endOfWeek(shift.getStartDate());
					// where the shift started before it was changed
					long oldStartDate = oldData.getLong("oldStartDate");

					// check the pay period instead of the week
					if (oldCombiType == 2) {
						PayPeriodTable payPeriodTable = new PayPeriodTable();
						PayPeriod oldPeriod = payPeriodTable.getPeriodForDate(
								shift.getStartDate(),
								shift.getEmployerId());

						// found pay period, use its start/end dates
						if (oldPeriod != null) {
							newWeekStart = oldPeriod.getStartDate();
							newWeekEnd = oldPeriod.getEndDate();
						}
					}

					// if the employer, employee or ot combi type changed, or the old
					// start date lies outside the current period or before the new start,
					// the old period has to be recalculated too
					boolean different = (shift.getEmployerId() != oldData.getLong("oldEmployerId"))
							|| (shift.getEmployeeId() != oldData.getLong("oldEmployeeId"))
							|| (shift.getCombiType() != oldCombiType)
							|| (oldStartDate < shift.getStartDate())
							|| (oldStartDate < newWeekStart) || (oldStartDate > newWeekEnd); // shift date is out of the new period

					if (different) {
						// This changes the shift object itself back to its old values after the
						// database row has already been saved with the new ones. The following
						// recalculateOvertime then builds its date range, employer, employee and
						// combi type from what restoreOldValues puts back.
						shift.restoreOldValues();
						recalculateOvertime(shift);
					}
				}
			}
		}
	}


	/**
	 * Builds a ShiftDetails from the row the cursor is currently on and never moves the cursor. It
	 * reads columns by the alias names of the getShiftsInRange query, so the two must change
	 * together. Each call also runs two more lookups per row: one for the employee name and one
	 * for the epd totals.
	 */
	private ShiftDetails readShift(Cursor cursor) {
		long id = CursorUtils.getLongColumn(cursor, "_id");
		long start = CursorUtils.getLongColumn(cursor, "start_date");
		long end = CursorUtils.getLongColumn(cursor, "end_date");
		long employerId = CursorUtils.getLongColumn(cursor, "employer_id");
		long employeeId = CursorUtils.getLongColumn(cursor, "employee_id");
		long shiftTypeId = CursorUtils.getLongColumn(cursor,"shift_type_id");
		long costCentre = CursorUtils.getLongColumn(cursor, "project_id");
		String note = CursorUtils.getStringColumn(cursor, "comment");
		long regHours = CursorUtils.getLongColumn(cursor, "regular_hours");
		Money rate = new Money(CursorUtils.getLongColumn(cursor, "hourly_rate"));
		Money regPay = new Money(CursorUtils.getLongColumn(cursor, "regular_pay"));
		long lunch = CursorUtils.getLongColumn(cursor, "breaks");
		long stDuration = CursorUtils.getLongColumn(cursor, "st_duration");
		long stBreaks = CursorUtils.getLongColumn(cursor, "st_breaks");
		float otMult = CursorUtils.getFloatColumn(cursor, "ot_multiplier");
		float otMult2 = CursorUtils.getFloatColumn(cursor, "ot_multiplier2");
		long otHours = CursorUtils.getLongColumn(cursor, "ot_hours");
		long otHours2 = CursorUtils.getLongColumn(cursor, "ot_hours2");
		long otHour2 = CursorUtils.getLongColumn(cursor, "ot_multiplier2_hour");
		Money otRate = new Money(CursorUtils.getLongColumn(cursor, "ot_rate"));
		Money otRate2 = new Money(CursorUtils.getLongColumn(cursor, "ot_rate2"));
		Money otPay = new Money(CursorUtils.getLongColumn(cursor,"ot_pay"));
		Money otPay2 = new Money(CursorUtils.getLongColumn(cursor, "ot_pay2"));
		boolean otActive = CursorUtils.getBooleanColumn(cursor, "overtime_pay");
		long combiType = CursorUtils.getLongColumn(cursor, "ot_combi_type");
		// over_under_time is loaded into the overUnderTime slot, matching toContentValues.
		long lunchDuration = CursorUtils.getLongColumn(cursor, "over_under_time");
		float payRate = CursorUtils.getFloatColumn(cursor, "ot_multiplier_period");
		float payRate2 = CursorUtils.getFloatColumn(cursor, "ot_multiplier2_period");
		long payStart = CursorUtils.getLongColumn(cursor, "ot_multiplier_period_hour");
		long payEnd = CursorUtils.getLongColumn(cursor, "ot_multiplier2_period_hour");
		boolean otCount = CursorUtils.getBooleanColumn(cursor, "ot_count");
		boolean otDay = CursorUtils.getBooleanColumn(cursor, "ot_seventh_day");
		long otDayStart = CursorUtils.getLongColumn(cursor, "ot_multiplier_hour");

		// load the data for the employee name
		EmployeeATable employeeTable = new EmployeeATable();
		// The employee name comes from a separate lookup rather than the join; when no employee
		// matches, the name stays an empty string.
		Employee employee = employeeTable.get(employerId, employeeId);
		String employeeName = "";
		
		if (employee != null) {
			employeeName = employee.getPerson().getName();
		}

		// These three names and the colour come from left joins, so a shift with no matching
		// employer, shift type, project or time type row is still returned.
		String employerName = CursorUtils.getStringColumn(cursor, "employerName");
		String shiftName = CursorUtils.getStringColumn(cursor, "shiftTypeName");
		String project = CursorUtils.getStringColumn(cursor, "projectName");
		int timeTypeColor= CursorUtils.getIntColumn(cursor, "timeTypeColor");
		// The constructor takes only identity and descriptive fields; the two setters below must
		// get their arguments in this exact order, which toContentValues mirrors when writing.
		ShiftDetails result = new ShiftDetails(start, end, employerId, employeeId,
											   shiftTypeId, costCentre, note, id);

		// load the pay and overtime parts of the shift
		result.setRegularValues(regHours, rate, regPay, lunch, stDuration, stBreaks);
		result.setOvertimeValues(otMult, otMult2, otHours, otHours2, otHour2,
				 otRate, otRate2, otPay, otPay2, otActive,
				 combiType, lunchDuration, payRate, payRate2,
				 payStart, payEnd, otCount, otDay, otDayStart);

		// load the epd records
		EpdTable epdTable = new EpdTable();
		// epTotal and dTotal are summed per shift id by EpdTable and shown alongside the shift's
		// own pay.
		Bundle data = epdTable.getTotals(id);
		result.setDisplayValues(employerName, employeeName, shiftName, project,
				 timeTypeColor, new Money(data.getLong("epTotal")),
				 new Money(data.getLong("dTotal")));
		return result;
	}
	
	/**
	 * Writes the row by _id, then recalculates later shifts in the new range, then the old range
	 * through recalcPreviousPeriod. That last step must come last because it overwrites the shift
	 * object with its old values. Any exception is logged and swallowed, and if the update itself
	 * throws, neither recalculation runs.
	 */
	private void updateShift(ShiftDetails shift) {
		ContentValues values = toContentValues(shift);
		
		try {
			App.openDatabase().update("shifts", values, " _id=? ", new String[] {Long.toString(shift.getId())});
			recalculateOvertime(shift);
			recalcPreviousPeriod(shift);
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("ShiftTable.update", e);
		}
	}
	
	/**
	 * This mapping must stay the reverse of readShift and
	 * of the setRegularValues and setOvertimeValues argument order. Money fields are put only when
	 * present, so on update a missing one leaves its column unchanged.
	 */
	private ContentValues toContentValues(ShiftDetails shift) {
		ContentValues values = new ContentValues();
		values.put("name", shift.getName());
		values.put("start_date", shift.getStartDate());
		values.put("end_date", shift.getEndDate()); 
		values.put("employer_id", shift.getEmployerId());
		values.put("employee_id", shift.getEmployeeId());
		values.put("shift_type_id", shift.getShiftTypeId());
		values.put("project_id", shift.getProjectId());
		values.put("comment", shift.getComment());
		
		if (shift.getHourlyRate() != null) {
			values.put("hourly_rate", shift.getHourlyRate().getValue());
		}
		
		values.put("regular_hours", shift.getRegularHours());
		
		if (shift.getRegularPay() != null) {
			values.put("regular_pay", shift.getRegularPay().getValue());
		}
		
		values.put("breaks", shift.getBreaks());
		values.put("st_duration", shift.getStDuration());
		values.put("st_breaks", shift.getStBreaks());
		values.put("ot_multiplier", shift.getOtMultiplier());
		values.put("ot_multiplier2", shift.getOtMultiplier2());
		values.put("ot_hours", shift.getOtHours());
		values.put("ot_hours2", shift.getOtHours2());
		values.put("ot_multiplier2_hour", shift.getOtMultiplier2Hour());
		
		if (shift.getOtRate() != null) {
			values.put("ot_rate", shift.getOtRate().getValue());
		}
		
		if (shift.getOtRate2() != null) {
			values.put("ot_rate2", shift.getOtRate2().getValue());
		}
		
		if (shift.getOvertimePay() != null) {
			values.put("ot_pay", shift.getOvertimePay().getValue());
		}
		
		if (shift.getDoubleTimePay() != null) {
			values.put("ot_pay2", shift.getDoubleTimePay().getValue());
		}
		
		// isActive is stored as overtime_pay, and getWorkedHours and recalculateOvertime only take
		// rows with overtime_pay > 0, so a shift with it off neither adds to nor is rewritten by
		// the weekly or pay-period totals.
		values.put("overtime_pay", shift.isActive());
		// The other queries match on equal ot_combi_type, so only shifts of the same combi type
		// share week or pay-period totals.
		values.put("ot_combi_type", shift.getCombiType());
		// time the shift exceeds the shift type duration
		values.put("over_under_time", shift.getOverUnderTime()); 

		values.put("ot_multiplier_period", shift.getOtMultiplierPeriod());
		values.put("ot_multiplier2_period", shift.getOtMultiplier2Period());
		values.put("ot_multiplier_period_hour", shift.getOtMultiplierPeriodHour());
		values.put("ot_multiplier2_period_hour", shift.getOtMultiplier2PeriodHour());
		values.put("ot_count", shift.isOtCount());
		values.put("ot_seventh_day", shift.isOtSeventhDay());
		values.put("ot_multiplier_hour", shift.getOtMultiplierHour());
		
		return values;
	}
	
	/**
	 * Returns the employer's shifts starting between startDate and endDate, both ends included,
	 * newest first. When employeeId is above 0 only that employee's shifts are returned; otherwise
	 * all of the employer's. The result is null, not an empty list, when data is null, when
	 * startDate, endDate or employerId is 0, when nothing matches, or after a logged exception.
	 */
	public List<ShiftDetails> getShiftsInRange(Bundle data) {
		List<ShiftDetails> result = null;
		if (data != null) {
			long employerId = data.getLong("employerId");
			long employeeId = data.getLong("employeeId");
			long startDate = data.getLong("startDate");
			long endDate = data.getLong("endDate");
			
			if (startDate != 0 && endDate != 0 && employerId != 0) {
				// make a where clause depending on the value of the employee number
				String whereClause = 
						" where shift.employer_id = ? " +
						"AND shift.start_date >= ? " +
						"AND shift.start_date <= ?";
				
				String[] whereArgs = new String[] {
						Long.toString(employerId), // first parameter
						Long.toString(startDate), 
						Long.toString(endDate), 
				};
				
				// The argument array is rebuilt so its order matches the placeholders. Example:
				// employerId 3, employeeId 7 gives {"3", start, end, "7"}, while employeeId 0
				// keeps the three-value array and no employee filter.
				if (employeeId > 0) {
					whereClause = whereClause + " AND employee_id = ?";
					whereArgs = new String[] {
							Long.toString(employerId), // first parameter
							Long.toString(startDate),
							Long.toString(endDate),
							Long.toString(employeeId)
					};
				}
				
				try {
					
					// Every alias here is a column name readShift looks up, so renaming one breaks
					// the mapping. The left joins keep shifts whose related employer, shift type,
					// project or time type row is missing.
					String sql = "" +
							"select " +
					               "shift._id as _id, " +
								"shift.start_date as start_date, " +
								"shift.end_date as end_date, " +
								"shift.employer_id as employer_id, " +
								"shift.employee_id as employee_id, " +
							 "shift.shift_type_id as shift_type_id, " +
							 "shift.project_id as project_id,  " +
							"shift.comment as comment, " +
							 "shift.regular_hours as regular_hours, " +
							 "shift.regular_pay as regular_pay, " +
							 "shift.hourly_rate as hourly_rate, " +
							 "shift.breaks as breaks,  " +
							 "shift.ot_multiplier as ot_multiplier, " +
							 "shift.ot_multiplier2 as ot_multiplier2, " +
							 "shift.ot_hours as ot_hours, " +
							 "shift.ot_hours2 as ot_hours2,  " +
							 "shift.ot_multiplier2_hour as ot_multiplier2_hour, " +
							 "shift.ot_rate as ot_rate, " +
							 "shift.ot_rate2 as ot_rate2, " +
							 "shift.ot_pay as ot_pay, " +
							 "shift.ot_pay2 as ot_pay2, " +
							 "shift.overtime_pay as overtime_pay, " +
							 "shift.st_duration as st_duration, " +
							 "shift.st_breaks as st_breaks, " +
							 "shift.ot_combi_type as ot_combi_type, " +
							 "shift.ot_multiplier_hour as ot_multiplier_hour,  " +
							 "shift.over_under_time as over_under_time,  " +
							 "shift.ot_multiplier_period as ot_multiplier_period, " +
							 "shift.ot_multiplier2_period as ot_multiplier2_period,  " +
							 "shift.ot_multiplier_period_hour as ot_multiplier_period_hour, " +
							 "shift.ot_multiplier2_period_hour as ot_multiplier2_period_hour, " +
							 "shift.ot_count as ot_count, " +
							 "shift.ot_seventh_day as ot_seventh_day,  " +
							 "employers.name as employerName, " +
							 "shift_types.name as shiftTypeName, " +
							 "time_types.color as timeTypeColor,  " +
							 "projects_a.name as projectName from shifts as shift " +

							"left join employers on shift.employer_id = employers._id " +
							"left join shift_types on shift.shift_type_id = shift_types._id " +
							"left join projects_a on shift.project_id = projects_a._id  " + 
							"left join time_types on shift_types.timetype_id = time_types._id " + 
							whereClause + " " +
							"order by shift.start_date DESC";
					Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
					
					// On an empty cursor moveToFirst fails, so the list is never created and null
					// is returned.
					if (cursor != null && cursor.moveToFirst()) {
						result = new ArrayList<ShiftDetails>();
						do {
							result.add(readShift(cursor));
						} while (cursor.moveToNext());

					}

					if (cursor != null) {
						cursor.close();
					}
				
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("ShiftTable.getAllRecords", e);
				}
			}
		}
		
		return result;
	}

	public void deleteForEmployer(final long employerId, final Loader caller) {
		// Removes every shift row of the given employer as a Task. It runs no overtime
		// recalculation, since every shift of that employer is gone. The local class copies the id
		// into its own field for run to use.
		class DeleteForEmployerTask implements Task {
			private long employerId;

			public DeleteForEmployerTask(long id) {
				employerId = id;
			}
			
			@Override
			public void run() {
				try {
					App.openDatabase().delete("shifts", " employer_id=? ", 
							new String[] {Long.toString(employerId)});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("ShiftTable.deleteForEmployer", e);
				}
				
			}
		}
		
		execute(new DeleteForEmployerTask(employerId), caller, false);
	}
	
	/**
	 * Delete a single shift
	 */
	public void deleteShift(ShiftDetails shift) {
		try
		{
			App.openDatabase().delete("shifts", " _id=? ", new String[] {Long.toString(shift.getId())});
		}
		catch (Exception e)
		{
			TimesheetUtils.logErrorEvent("ShiftTable.delete", e);
		}
	}
	
	/**
	 * After the row is gone, the deleted shift object still supplies the start date, owner and
	 * combi type, so recalculateOvertime can recompute the later shifts in its week or pay period
	 * without the hours it used to add.
	 */
	public void deleteShiftAsync(final ShiftDetails shift, Loader caller) {
		class DeleteShiftTask implements Task {
			private ShiftDetails shift;
			public DeleteShiftTask(ShiftDetails shift) {
				this.shift = shift;
			}
			
			@Override
			public void run() {
				deleteShift(shift);
				recalculateOvertime(shift);
			}
			
		}
		
		execute(new DeleteShiftTask(shift), caller, true);
	}
	
	/**
	 * LIMIT 1 stops at the first match, so this is an existence check: true when at least one row
	 * exists, false when none does or after a logged exception.
	 */
	public boolean hasShiftsForEmployer(long employerId) {
		boolean result = false;
		try {
			String whereClause = "employer_id = ?";
			String[] whereArgs = new String[] {
					Long.toString(employerId)
			};
			String sql = "" +
					"select " +
					"_id " +
					"from shifts " +
					"where " + whereClause + " " +
					"limit 1 ";
			Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
			result = (cursor != null && cursor.getCount() > 0);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("ShiftTable.checkForEmployer", e);
		}
		return result;
	}
	
	/**
	 * Returns the value from insert, or 0 when an exception was logged. The following
	 * recalculateOvertime covers only shifts starting after this one. The new row keeps the hour
	 * and pay values the shift already carries.
	 */
	public long addShift(ShiftDetails shift) {
		ContentValues values = toContentValues(shift);
		long result = 0;
		try {
			result = App.openDatabase().insert("shifts", null, values);
			recalculateOvertime(shift);
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("ShiftTable.add", e);
		}
		return result;
	}
	
	/**
	 * Wraps addShift in a Task; the new row id that addShift returns is discarded.
	 */
	public void addShiftAsync(final ShiftDetails shift, Loader caller) {
		class AddShiftTask implements Task {
			private ShiftDetails shift;
			
			public AddShiftTask(ShiftDetails shift) {
				this.shift = shift;
			}
			@Override
			public void run() {
				addShift(shift);
			}
		}
		
		execute(new AddShiftTask(shift), caller, true);
	}
	
	/**
	 * True when another row with a different _id, the same employer and the same employee starts
	 * at exactly the same time. A new shift passes no id, so 0 is used for the exclusion. A
	 * missing employeeId also becomes 0. A null bundle throws inside the try, which is logged, and
	 * the method returns false.
	 */
	public boolean isStartDateTaken(Bundle data) {
		boolean result = false;
		
		try {
			long startDate = data.getLong("startDate");
			long id = data.getLong("id", 0);
			long employerId = data.getLong("employerId");
			long employeeId = data.getLong("employeeId", 0);

			String sql = 
					"select " +
					"_id " +
					"from shifts " +
					"where start_date = ? " +
					"AND _id != ? " +
					"AND employer_id =? " + 
					"AND employee_id = ?";

			String[] whereArgs = new String[] {
				Long.toString(startDate),
				Long.toString(id),
				Long.toString(employerId),
				Long.toString(employeeId),
			};
			Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
			result = (cursor != null && cursor.getCount() > 0);
			
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("ShiftTable.checkStartDate", e);
		}
		
		return result;
	}
	
	/**
	 * Return the regular and overtime hours already worked in the week
	 * or pay period before the start date, or null if there are none.
	 * @param data
	 * @return bundle with regularHours and otHours
	 */
	
	public Bundle getWorkedHours(Bundle data) {
		Bundle result = null;
		
		if (data != null) {
			long startDate = data.getLong("startDate");

			// the beginning of the week for the current start date
			long weekStartDate = PeriodUtils.startOfWeek(startDate);
			long employerId = data.getLong("employerId");
			long employeeId = data.getLong("employeeId");
			// A missing otCombiType defaults to 1, the per-week mode.
			long otCombiType = data.getLong("otCombiType", 1);
			
			// check the pay period instead of the week
			if (otCombiType == 2) {
				PayPeriodTable payPeriodTable = new PayPeriodTable();
				PayPeriod period = payPeriodTable.getPeriodForDate(
						data.getLong("startDate"), 
						employerId);

				// found pay period, use its start date
				if (period != null) {
					weekStartDate = period.getStartDate();
				}
			}

			try {
				String whereClause = "" +
						"employer_id = ? AND " +
						"employee_id = ? AND " +
						"ot_combi_type = ? AND " +
						"(start_date >= ? AND start_date < ?) " +
						"AND overtime_pay > 0 ";
				
				String[] whereArgs = new String[] {
						Long.toString(employerId),
						Long.toString(employeeId),
						Long.toString(otCombiType),
						Long.toString(weekStartDate),
						Long.toString(startDate),
				};
				
				// GROUP BY makes the query return no row at all when nothing matches; without it
				// SUM would return one row of nulls. That makes getCount() > 0 mean that earlier
				// shifts exist.
				String sql = "" +
						"select " +
						"SUM(regular_hours) as regular_hours, " + 
						" SUM(ot_hours) as ot_hours, " +
						"SUM(ot_hours2) as ot_hours2 " +
						"from shifts " +
						"where " + whereClause + " " +
						"group by employer_id, employee_id, ot_combi_type ";

				Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
				
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					long regularHours = CursorUtils.getLongColumn(cursor, "regular_hours");
					long otHours = CursorUtils.getLongColumn(cursor, "ot_hours");
					long otHours2 = CursorUtils.getLongColumn(cursor, "ot_hours2");
					result = new Bundle();
					result.putLong("regularHours", regularHours);
					// Both overtime levels are folded into one value because calculatePay only
					// compares total overtime against the period thresholds.
					result.putLong("otHours", otHours + otHours2);
				}
				
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				TimesheetUtils.logErrorEvent("ShiftTable.getWorkedHours", e);
			}
		}
		
		return result;
	}

	/**
	 * Only for combi types 1 and 2. It selects the same employee's shifts that start strictly
	 * after this shift's start and no later than the end of its week or pay period, with overtime
	 * on. Each is recomputed through calculatePay and its hours and pay are written back. The
	 * passed shift itself is not recalculated. Ascending order matters: calculatePay reads earlier
	 * shifts' stored totals, so for Monday, Tuesday and Wednesday, Wednesday is computed after
	 * Tuesday's new values are saved.
	 */
	public void recalculateOvertime(ShiftDetails shift) {
		if (shift != null) {
			long otCombiType = shift.getCombiType();
			if (otCombiType == 1 || otCombiType == 2) {
				long startDate = shift.getStartDate();
				// The end defaults to the end of the week; for combi type 2 the pay period end
				// replaces it when a period exists.
				long endDate = PeriodUtils.endOfWeek(startDate);

				long employerId = shift.getEmployerId();
				long employeeId = shift.getEmployeeId();
				
				// check the pay period instead of the week
				if (otCombiType == 2) {
					PayPeriodTable payPeriodTable = new PayPeriodTable();
					PayPeriod period = payPeriodTable.getPeriodForDate(startDate, employerId);

					// found pay period, use its end date
					if (period != null) {
						endDate = period.getEndDate();
					}
				}

				try {
					String whereClause = "" +
							"employer_id = ? AND " +
							"employee_id = ? AND " +
							"ot_combi_type = ? AND " +
							"(start_date > ? AND start_date <= ?) " +
							"AND overtime_pay > 0 ";
					
					String[] whereArgs = new String[] {
							Long.toString(employerId),
							Long.toString(employeeId),
							Long.toString(otCombiType),
							Long.toString(startDate),
							Long.toString(endDate),
					};
					
					String sql = "" +
							"select " +
							"_id, " +
							"start_date, " +
							"end_date, " +
							"breaks, " +
							"hourly_rate,  " +
							"ot_multiplier_period, " +
							"ot_multiplier2_period, " +
							"ot_multiplier_period_hour, " +
							"ot_multiplier2_period_hour,  " +
							"overtime_pay, " +
							"st_duration, " +
							"st_breaks, " +
							"ot_count, " +
							"ot_multiplier, " +
							"ot_multiplier2, " +
							"ot_multiplier2_hour, " +
							"ot_seventh_day, " +
							"ot_multiplier_hour " +
							" from shifts " +
							"where " + whereClause + " " +
							"order by start_date ASC ";

					Cursor cursor = App.openDatabase().rawQuery(sql, whereArgs);
					
					if (cursor != null && cursor.moveToFirst()) {
						do {
							long id = CursorUtils.getLongColumn(cursor, "_id");
							// The keys must match calculatePay's input names. st_duration and
							// st_breaks go in as shiftTypeDuration and shiftTypeBreaks. startDate,
							// employerId, employeeId and otCombiType also serve getWorkedHours,
							// which calculatePay calls with this same bundle.
							Bundle params = new Bundle();
							params.putLong("startDate", CursorUtils.getLongColumn(cursor, "start_date"));
							params.putLong("endDate", CursorUtils.getLongColumn(cursor, "end_date"));
							params.putLong("otMultiplierPeriodHour", CursorUtils.getLongColumn(cursor, "ot_multiplier_period_hour"));
							params.putLong("otMultiplier2PeriodHour", CursorUtils.getLongColumn(cursor, "ot_multiplier2_period_hour"));
							params.putFloat("otMultiplierPeriod", CursorUtils.getFloatColumn(cursor, "ot_multiplier_period"));
							params.putFloat("otMultiplier2Period", CursorUtils.getFloatColumn(cursor, "ot_multiplier2_period"));
							params.putLong("hourlyRate", CursorUtils.getLongColumn(cursor, "hourly_rate"));
							params.putLong("otCombiType", otCombiType);
							params.putLong("employerId", employerId);
							params.putLong("employeeId", employeeId);
							params.putBoolean("overtimePay", CursorUtils.getBooleanColumn(cursor, "overtime_pay"));
							params.putLong("shiftTypeDuration", CursorUtils.getLongColumn(cursor, "st_duration"));
							params.putLong("shiftTypeBreaks", CursorUtils.getLongColumn(cursor, "st_breaks"));
							params.putLong("breaks", CursorUtils.getLongColumn(cursor, "breaks"));
							params.putBoolean("otCount", CursorUtils.getBooleanColumn(cursor, "ot_count"));
							params.putFloat("otMultiplier", CursorUtils.getFloatColumn(cursor, "ot_multiplier"));
							params.putFloat("otMultiplier2", CursorUtils.getFloatColumn(cursor, "ot_multiplier2"));
							params.putLong("otMultiplier2Hour", CursorUtils.getLongColumn(cursor, "ot_multiplier2_hour"));
							params.putBoolean("otSeventhDay", CursorUtils.getBooleanColumn(cursor, "ot_seventh_day"));
							params.putLong("otMultiplierHour", CursorUtils.getLongColumn(cursor, "ot_multiplier_hour"));
							
							calculatePay(params);
							
							sql = "" +
									"update shifts set " +
									"regular_hours = ?, " +
									"regular_pay = ?,  " +
									"ot_hours = ?, " +
									"ot_pay = ?,  " +
									"ot_hours2 = ?, " +
									"ot_pay2 = ?  " +
									"where _id = ? ";

							// Only these six hour and pay columns are rewritten; the rates and
							// overUnderTime that calculatePay also puts into the bundle are left
							// as stored.
							App.openDatabase().execSql(sql, new String[] {
									Long.toString(params.getLong("regularHours")),
									Long.toString(params.getLong("regularPay")),
									Long.toString(params.getLong("otHours")),
									Long.toString(params.getLong("otPay")),
									Long.toString(params.getLong("otHours2")),
									Long.toString(params.getLong("otPay2")),
									Long.toString(id)
							});
						} while (cursor.moveToNext());
					}
					
					if (cursor != null) {
						cursor.close();
					}
				
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("ShiftTable.recalculateOT", e);
				}
			}
		}
	}
	
	/**
	 * Wraps updateShift in a Task, so the new-range and old-range recalculation both run inside
	 * that task.
	 */
	public void updateShiftAsync(final ShiftDetails shift, Loader caller) {
		// write the new shift into the database
		class UpdateShiftTask implements Task {
			private ShiftDetails shift;
			public UpdateShiftTask(ShiftDetails shift) {
				this.shift = shift;
			}
			
			@Override
			public void run() {
				updateShift(shift);
			}
			
		}
		
		execute(new UpdateShiftTask(shift), caller, true);
	}

	/**
	 * Given values of shift date, times, existing hours worked,
	 * rates pay periods etc:
	 * 
	 * calculate:
	 * shift hours and ordinary pay
	 * overtime hours and pay and overtime2 hours and pay
	 * 
	 * puts into the bundle:
	 * 
	 * overUnderTime
	 * regularHours
	 * regularPay
	 * otHours
	 * otPay
	 * otRate
	 * otHours2
	 * otPay2
	 * otRate2
	 * 
	 * input values:
	 * 
	 * overtimePay
	 * otMultiplierPeriodHour
	 * otMultiplier2PeriodHour
	 * otMultiplierPeriod
	 * otMultiplier2Period
	 * otCombiType
	 * hourlyRate
	 * employerId
	 * employeeId
	 * startDate
	 * endDate
	 * otCount
	 * otSeventhDay
	 * otMultiplierHour
	 * breaks
	 * shiftTypeDuration
	 * shiftTypeBreaks
	 * otMultiplier
	 * otMultiplier2
	 * otMultiplier2Hour
	 * @param data
	 */
	public void calculatePay(Bundle data) {
		if (data != null) {
			// get the shift data
			long breakTime = data.getLong("breaks");
			// worked time; reduced below to the regular part of the shift
			long regularDuration = PeriodUtils.minutesBetween(
					data.getLong("startDate"),
					data.getLong("endDate")) - breakTime;

			boolean otEnabled = data.getBoolean("overtimePay");
			long stDuration = data.getLong("shiftTypeDuration", 0)
					- data.getLong("shiftTypeBreaks", 0);
			long otMultiplier2Hour = data.getLong("otMultiplier2Hour", 0);
			long otCombiType = data.getLong("otCombiType", 0);

			// time worked above or below the shift type duration
			long lunchDuration = regularDuration - stDuration;

			float otMultiplier = 0;
			float otMultiplier2 = 0;
			long otDuration = 0;
			long otDuration2 = 0;

			if (otEnabled) {
				if (otCombiType == 0) {
					// overtime per shift
					otMultiplier = data.getFloat("otMultiplier");
					otMultiplier2 = data.getFloat("otMultiplier2");

					// Per-shift overtime needs both a positive shift type duration and a shift
					// longer than it. Example: worked 600, net type duration 480,
					// otMultiplier2Hour 60 gives excess 120, of which 60 goes to level two and 60
					// to level one, leaving 480 regular.
					if (lunchDuration > 0 && stDuration > 0) {
						long remainder = 0;

						if (otMultiplier2Hour > 0) {
							if (lunchDuration >= otMultiplier2Hour) {
								otDuration2 = lunchDuration - otMultiplier2Hour;
								remainder = otMultiplier2Hour;
							} else {
								remainder = lunchDuration;
							}
						} else {
							remainder = lunchDuration;
						}

						regularDuration -= lunchDuration;
						otDuration = remainder;
					}
				} else if (otCombiType == 1 || otCombiType == 2) {
					// overtime per week or pay period: get the hours already worked
					long weekHours = 0;
					long otHours = 0;

					// getWorkedHours reads the database, so the result depends on the earlier
					// shifts in the range already holding their current stored totals.
					ShiftTable shiftTable = new ShiftTable();
					Bundle weekOt = shiftTable.getWorkedHours(data);

					if (weekOt != null) {
						weekHours = weekOt.getLong("regularHours");
						otHours = weekOt.getLong("otHours");
					}

					otMultiplier = data.getFloat("otMultiplierPeriod");
					otMultiplier2 = data.getFloat("otMultiplier2Period");
					long thOt = data.getLong("otMultiplierPeriodHour", 0);
					long th2Ot2 = data.getLong("otMultiplier2PeriodHour", 0);

					boolean otCount = data.getBoolean("otCount", false);

					long otMultiplierHour = data.getLong("otMultiplierHour", 0);

					// With otCount, the regular part of this shift is capped by the threshold time
					// left in the period; when otMultiplierHour is set, the cap becomes
					// min(otMultiplierHour, time left) and the per-shift multipliers apply.
					// Example: thOt 2400, weekHours 2100, worked 480, otMultiplierHour 0 gives 300
					// regular and 180 overtime.
					if (otCount) {
						// regular part of this shift
						long bonus;
						long t1ThNorm;

						if (thOt > 0) {
							// regular time left in the period
							t1ThNorm = Math.max(thOt - weekHours, 0);
							bonus = Math.min(regularDuration, t1ThNorm);

							otMultiplier = data.getFloat("otMultiplierPeriod");
							otMultiplier2 = data.getFloat("otMultiplier2Period");
						} else {
							bonus = regularDuration;
							t1ThNorm = otMultiplierHour;
						}

						if (otMultiplierHour > 0) {
							bonus = Math.min(otMultiplierHour, t1ThNorm);

							otMultiplier = data.getFloat("otMultiplier");
							otMultiplier2 = data.getFloat("otMultiplier2");
						}

						// time above the regular part
						long t1Ord = Math.max(regularDuration - bonus, 0);

						// seventh shift in the week
						boolean want7thOff = (otCombiType == 1
								&& data.getBoolean("otSeventhDay")
								&& getShiftCountInWeek(data) == 6);

						if (want7thOff) {
							// the whole shift is overtime
							otDuration = Math.min(regularDuration, otMultiplierHour);
							otDuration2 = regularDuration - otDuration;
							regularDuration = 0;
						} else if (t1Ord > 0) {
							if (otMultiplier2Hour > 0 && otMultiplierHour > 0) {
								otDuration2 = Math.max(regularDuration - otMultiplier2Hour, 0);
								otDuration = t1Ord - otDuration2;
							} else {
								otDuration = t1Ord;
							}

							regularDuration -= t1Ord;
						} else {
							otDuration = 0;
						}

					} else if ((weekHours + regularDuration) > thOt && thOt > 0) {
						// regular time left before the threshold
						long regularLeft = thOt - weekHours;

						if (regularLeft > 0) {
							regularDuration -= regularLeft;
						}

						if (th2Ot2 > 0) {
							// ot1 time left before the second threshold
							long otHoursToPay = (weekHours + otHours) - thOt;
							// Overtime already paid earlier in the period uses up the band between
							// the two thresholds. Example: with weekHours 2400 and otHours 60, t2
							// is 240 - 60 = 180.
							long t2 = th2Ot2 - thOt - ((otHoursToPay < 0) ? 0 : otHoursToPay);

							otDuration = Math.min((t2 < 0) ? 0 : t2, regularDuration);
							otDuration2 = regularDuration - otDuration;

							if (otDuration2 < 0) {
								otDuration2 = 0;
							}
						} else {
							otDuration = regularDuration;
						}

						// A regularLeft of zero or less means the threshold was already reached
						// before this shift, so none of it stays regular.
						if (regularLeft > 0) {
							regularDuration = regularLeft;
						} else {
							regularDuration = 0;
						}
					}
				}
			}
			
			// Without a positive net shift type duration there is nothing to compare against, so
			// overUnderTime is stored as 0.
			if (stDuration > 0) {
				data.putLong("overUnderTime", lunchDuration);
			} else {
				data.putLong("overUnderTime", 0);
			}

			// now generate the ordinary pay
			double decHours = PeriodUtils.minutesToHours(regularDuration);
			long hourlyRate = data.getLong("hourlyRate", 0);
			Money regPay = new Money(hourlyRate);
			long regularPay = regPay.multiply(decHours);

			data.putLong("regularHours", regularDuration);
			data.putLong("regularPay", regularPay);

			// first overtime level
			decHours = PeriodUtils.minutesToHours(otDuration);
			long otRate = new Money(data.getLong("hourlyRate")).multiply(otMultiplier);
			long otPay = new Money(otRate).multiply(decHours);
			data.putLong("otHours", otDuration);
			data.putLong("otRate", otRate);
			data.putLong("otPay", otPay);

			// second overtime level
			decHours = PeriodUtils.minutesToHours(otDuration2);
			long otRate2 = new Money(data.getLong("hourlyRate")).multiply(otMultiplier2);
			long otPay2 = new Money(otRate2).multiply(decHours);
			data.putLong("otHours2", otDuration2);
			data.putLong("otRate2", otRate2);
			data.putLong("otPay2", otPay2);
		}
	}
	
	/**
	 * Recalculate the final shift pay
	 */
	public void recalculateShift(ShiftDetails shift) {
		if (shift != null) {
			// load the pay format, employee rates and times
			EmployerTable employerTable = new EmployerTable();
			EmployeeATable employeeTable = new EmployeeATable();
			ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
			Employer employer = employerTable.getRecord(shift.getEmployerId());
			Employee employee = employeeTable.get(shift.getEmployerId(), shift.getEmployeeId());
			ShiftType shiftType = shiftTypeTable.getRecord(shift.getShiftTypeId());
			Bundle shiftData = new Bundle();

			shiftData.putLong("startDate", shift.getStartDate());
			shiftData.putLong("endDate", shift.getEndDate());
			shiftData.putLong("breaks", shift.getBreaks());
			shiftData.putBoolean("overtimePay", shift.isActive());
			shiftData.putLong("otMultiplierPeriodHour", employer.getOtMultiplierPeriodHour());
			shiftData.putLong("otMultiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
			shiftData.putFloat("otMultiplierPeriod", employer.getOtMultiplierPeriod());
			shiftData.putFloat("otMultiplier2Period", employer.getOtMultiplier2Period());
			
			if (employer.getOtType() == 1) {
				shiftData.putLong("otCombiType", 3);
			} else {
				shiftData.putLong("otCombiType", employer.getOtAutoType());
			}
			
			shiftData.putLong("employerId", employer.getId());
			shiftData.putFloat("otMultiplier", employer.getOtMultiplier());
			shiftData.putFloat("otMultiplier2", employer.getOtMultiplier2());
			shiftData.putBoolean("otCount", employer.isOtCount());
			shiftData.putBoolean("otSeventhDay", employer.isOtSeventhDay());
			shiftData.putLong("otMultiplierHour", employer.getOtMultiplierHour());
			shiftData.putLong("otMultiplier2Hour", employer.getOtMultiplier2Hour());
			shiftData.putLong("employeeId", employee.getId());
			shiftData.putLong("hourlyRate", employee.getRate().getValue());
			shiftData.putLong("shiftTypeDuration", shiftType.getDuration());

			// calculate the net shift hours, taking paid and
			// unpaid breaks into account
			long shiftDuration = PeriodUtils.minutesBetween(shift.getStartDate(), shift.getEndDate());
			// Unpaid breaks are worked out for this shift type from the actual shift length;
			// calculatePay subtracts them from the shift type duration when it computes
			// overUnderTime and the per-shift overtime.
			long breaks = new ShiftTypeTable().totalUnpaidBreaks(shiftType.getId(), shiftDuration);
			shiftData.putLong("shiftTypeBreaks", breaks);
			calculatePay(shiftData);
			
			// now modify the shift and save it in the database
			ShiftDetails replacement = new ShiftDetails(
					shift.getStartDate(),
					shift.getEndDate(),
					shift.getEmployerId(),
					shift.getEmployeeId(),
					shift.getShiftTypeId(),
					shift.getProjectId(),
					shift.getComment(),
					shift.getId());
			
			replacement.setRegularValues(shiftData.getLong("regularHours"), employee.getRate(), new Money(
							shiftData.getLong("regularPay")), shift.getBreaks(),
								shiftData.getLong("shiftTypeDuration"),
								shiftData.getLong("shiftTypeBreaks")
			);

			replacement.setOvertimeValues(shiftData.getFloat("otMultiplier"),
								shiftData.getFloat("otMultiplier2"),
								shiftData.getLong("otHours"),
								shiftData.getLong("otHours2"),
								shiftData.getLong("otMultiplier2Hour"),
								new Money(shiftData.getLong("otRate")),
								new Money(shiftData.getLong("otRate2")),
								new Money(shiftData.getLong("otPay")),
								new Money(shiftData.getLong("otPay2")),
								shiftData.getBoolean("overtimePay"),
								shiftData.getLong("otCombiType"),
								shiftData.getLong("overUnderTime"),
								shiftData.getFloat("otMultiplierPeriod"),
								shiftData.getFloat("otMultiplier2Period"),
								shiftData.getLong("otMultiplierPeriodHour"),
								shiftData.getLong("otMultiplier2PeriodHour"),
								shiftData.getBoolean("otCount"),
								shiftData.getBoolean("otSeventhDay"),
								shiftData.getLong("otMultiplierHour"));
			
			// now update the total pay field
			Bundle skt = new Bundle();
			
			// The epd update gets the total duration and pay over all three parts, so it must be
			// built after both setters have filled in the replacement.
			skt.putLong("duration", replacement.getRegularHours() + replacement.getOtHours() + replacement.getOtHours2());
			skt.putLong("startDate", replacement.getStartDate());
			skt.putLong("endDate", replacement.getEndDate());
			skt.putLong("employeeRate", replacement.getHourlyRate().getValue());
			skt.putLong("shiftId", replacement.getId());
			skt.putLong("employerId", replacement.getEmployerId());
			skt.putLong("_total", replacement.getRegularPay().getValue() +
								  replacement.getOvertimePay().getValue() +
								  replacement.getDoubleTimePay().getValue());
			skt.putLong("_shiftId", replacement.getId());
			
			// This runs before getTotals so the totals reloaded below already reflect the new pay.
			new EpdTable().updateForShift(skt);
			
			// reload the totals and update the replacement shift with them
			Bundle data = new EpdTable().getTotals(replacement.getId());
			Money epTotal = new Money(data.getLong("epTotal"));
			Money dTotal = new Money(data.getLong("dTotal"));
			
			replacement.setDisplayValues(shift.getEmployerName(), 
							shift.getEmployeeName(), 
							shift.getShiftTypeName(), shift.getProjectName(), 
							shift.getTimeTypeColor(), epTotal, dTotal);
			
			// write the recalculated shift to the database
			new ShiftTable().updateShift(replacement);
		}
	}
}
