/*
 * Reads and writes shift_types rows through App.openDatabase() and answers two questions about a
 * shift type: how much unpaid break time fits inside a shift, and whether shifts or templates
 * still refer to it. Reads run directly and build ShiftType objects from cursor columns, then
 * attach a time type fetched through TimeTypeTable. Writes either run directly (add, delete) or
 * are wrapped in inner Task classes and handed to the inherited execute together with a Loader.
 * Apart from delete, each method catches exceptions, logs them through
 * TimesheetUtils.logErrorEvent and returns 0, null or nothing instead of throwing.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shift_types.ShiftType;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for shift_types rows. Reads run on the calling thread; add, update and delete are
 * also wrapped as Task objects and handed to execute.
 */
public class ShiftTypeTable extends AsyncRunner<ShiftType> {
	/**
	 * Sums the duration of the shift type's unpaid breaks (paid = 0) that end no later than
	 * totalShiftDuration, and returns 0 when there are none or a query fails.
	 */
	public long totalUnpaidBreaks(long shiftTypeId, long totalShiftDuration) {
		long unpaidBreaks = 0;
		Cursor checkCursor = null;
		try {
			checkCursor = App.openDatabase().rawQuery(" select * from breaks where shift_type_id = ? AND paid = 0",
					new String[] { Long.toString(shiftTypeId) });

			if (checkCursor != null) {
				if (checkCursor.moveToFirst()) {
					do {
						Long breakRealTime = CursorUtils.getLongColumn(checkCursor, "duration");
						Long timeAfter = CursorUtils.getLongColumn(checkCursor, "after_hours");

						// A break's end is its after_hours offset plus its duration. With a shift
						// of 480, a break of 30 at 240 ends at 270 and is counted, while a break
						// of 30 at 460 ends at 490 and is skipped.
						Long breakEndTime = breakRealTime + timeAfter;
						if (breakEndTime <= totalShiftDuration) {
							// count only unpaid breaks that end within the shift duration
							unpaidBreaks += breakRealTime;
						}
					} while (checkCursor.moveToNext());
				}
			}
			if (checkCursor != null) {
				checkCursor.close();
			}
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("ShiftTypeTable.checkForDelete", err);
		}
		return unpaidBreaks;
	}

	/**
	 * Returns null when no shift or template uses the shift type; otherwise a text block naming
	 * each kind of use on its own line.
	 */
	public String getUsageSummary(long shiftTypeId) {
		Cursor checkCursor = null;
		String usageSummary = null;
		try {
			// Each side of the UNION selects a constant label, and UNION drops duplicate rows, so
			// at most two rows come back: "shifts" and "template", however many references exist.
			checkCursor = App
					.openDatabase()
					.rawQuery( " select \"shifts\" as name from shifts where shift_type_id = ? UNION  select \"template\" as name from shift_template where shift_type_id = ? group by name ",
							new String[] { Long.toString(shiftTypeId),
									Long.toString(shiftTypeId) });
			if (checkCursor != null) {
				if (checkCursor.moveToFirst()) {
					// Seeding with a separator means the result always starts with a line break.
					// If both kinds are found, the text is separator, separator, the shifts label,
					// separator, the templates label.
					usageSummary = System.getProperty("line.separator");
					do {
						String nameType = CursorUtils.getStringColumn(checkCursor, "name");
						if(nameType.equals("shifts")) {
							usageSummary = usageSummary + System.getProperty("line.separator") + App.getInstance().getString(R.string.shifts);
						} else if(nameType.equals("template")) {
							usageSummary = usageSummary + System.getProperty("line.separator") + App.getInstance().getString(R.string.shift_templates);
						}
					} while (checkCursor.moveToNext());
				}
			}
			if (checkCursor != null) {
				checkCursor.close();
			}
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("ShiftTypeTable.checkForDelete", err);
		}
		return usageSummary;
	}

	/**
	 * Needs an "employerId" in extras. It returns null, not an empty list, when extras is null,
	 * when no rows match or when the query fails. Rows are sorted by name.
	 */
	public List<ShiftType> getAllRecords(Bundle extras) {
		List<ShiftType> shiftTypes = null;
		Cursor cursorShiftTypes = null;
		if (extras != null) {
			// Bundle.getLong yields 0 when the key is absent, so a missing id queries employer 0.
			long employerId = extras.getLong("employerId");
			try {
				cursorShiftTypes = App.openDatabase().rawQuery("select * from shift_types where employer_id = ? order by name",
						new String[] { Long.toString(employerId) });
				if (cursorShiftTypes != null) {
					if (cursorShiftTypes.moveToFirst()) {
						shiftTypes = new ArrayList<ShiftType>();
						do {
							long id = CursorUtils.getLongColumn(cursorShiftTypes, "_id");
							String name = CursorUtils.getStringColumn(cursorShiftTypes, "name");
							long duration = CursorUtils.getLongColumn(cursorShiftTypes, "duration");
							long timeTypeId = CursorUtils.getLongColumn(cursorShiftTypes, "timetype_id");
							long startTime = CursorUtils.getLongColumn(cursorShiftTypes, "starttime");
							ShiftType st = new ShiftType(name, employerId, duration, timeTypeId, startTime, id);
							// Each row makes its own TimeTypeTable call to fill in the time type.
							st.setTimeType(new TimeTypeTable().getTimeType(timeTypeId));

							shiftTypes.add(st);
						} while (cursorShiftTypes.moveToNext());
					}
				}
				if (cursorShiftTypes != null) {
					cursorShiftTypes.close();
				}
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("ShiftTypeTable.getAllRecords", err);
			}
		}
		return shiftTypes;
	}

	/**
	 * Unlike the other async wrappers here, this one passes false as execute's last argument.
	 */
	public void deleteForEmployer(long employerId, Loader onLoadComplete) {
		Task deleteTask = new DeleteForEmployerTask(employerId);
		execute(deleteTask, onLoadComplete, false);

	}

	/**
	 * Removes the employer's breaks through BreakDao first, then its shift_types rows. Both sit in
	 * one try, so if the break deletion throws, the shift types are left in place.
	 */
	class DeleteForEmployerTask implements Task {
		private long employerId;

		public DeleteForEmployerTask(long employerId) {
			super();
			this.employerId = employerId;
		}

		@Override
		public void run() {
			try {
				new BreakDao().deleteForEmployer(employerId);
				App.openDatabase().delete("shift_types", " employer_id=? ",
						new String[] { Long.toString(employerId) });
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("ShiftTypeTable.deleteForEmployer", err);
			}
		}
	}

	/**
	 * Removes only the shift_types row with this id. There is no catch, so database exceptions
	 * reach the caller; DeleteTask wraps this call with logging.
	 */
	public void delete(ShiftType shiftType) {
		App.openDatabase()
				.delete("shift_types", " _id=? ",
						new String[] { Long.toString(shiftType.getId()) });
	}

	public void deleteAsync(ShiftType shiftType, Loader onLoadComplete) {
		Task deleteTask = new DeleteTask(shiftType);
		execute(deleteTask, onLoadComplete, true);
	}

	class DeleteTask implements Task {
		private ShiftType shiftType;

		public DeleteTask(ShiftType shiftType) {
			super();
			this.shiftType = shiftType;
		}

		@Override
		public void run() {
			try {
				delete(shiftType);
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("ShiftTypeTable.delete", err);
			}
		}
	}

	/**
	 * Returns the id produced by insert: -1 if SQLite rejects the row, or 0 if an exception is
	 * thrown and logged.
	 */
	public long add(ShiftType shiftType) {
		long id = 0;
		ContentValues cv = new ContentValues();
		cv.put("name", shiftType.getName());
		cv.put("employer_id", shiftType.getEmployerId());
		cv.put("duration", shiftType.getDuration());
		cv.put("timetype_id", shiftType.getTimeTypeId());
		cv.put("starttime", shiftType.getStartTime());

		try {
			id = App.openDatabase().insert("shift_types", null, cv);
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("ShiftTypeTable.add", err);
		}
		return id;
	}

	/**
	 * Returns null when no row has this id. The id passed in is reused as the object's id instead
	 * of reading _id back.
	 */
	public ShiftType getRecord(long shiftTypeId) {
		ShiftType shiftType = null;
		Cursor cursorShiftType = null;
		try {
			cursorShiftType = App.openDatabase().rawQuery("select * from shift_types where _id = ?",
					new String[] { Long.toString(shiftTypeId) });
			if (cursorShiftType != null) {
				if (cursorShiftType.getCount() > 0) {
					cursorShiftType.moveToFirst();
					String name = CursorUtils.getStringColumn(cursorShiftType, "name");
					long duration = CursorUtils.getLongColumn(cursorShiftType, "duration");
					long timeTypeId = CursorUtils.getLongColumn(cursorShiftType, "timetype_id");
					long startTime = CursorUtils.getLongColumn(cursorShiftType, "starttime");
					long employerId = CursorUtils.getLongColumn(cursorShiftType, "employer_id");
					shiftType = new ShiftType(name, employerId, duration, timeTypeId, startTime, shiftTypeId);
					shiftType.setTimeType(new TimeTypeTable().getTimeType(timeTypeId));
				}
			}
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("ShiftTypeTable.getRecord", err);
			// If the failure comes from the time type lookup, shiftType has already been built and
			// is returned without its time type.
			return shiftType;
		}
		try {
			if (cursorShiftType != null) {
				cursorShiftType.close();
			}
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("ShiftTypeTable.getRecord", err);
		}

		return shiftType;
	}

	public void addAsync(ShiftType shiftType, Loader onLoadComplete) {
		Task addTask = new AddTask(shiftType);
		execute(addTask, onLoadComplete, true);
	}

	/**
	 * Runs add and discards the new row id; add handles its own errors.
	 */
	class AddTask implements Task {
		private ShiftType shiftType;

		public AddTask(ShiftType shiftType) {
			super();
			this.shiftType = shiftType;
		}

		@Override
		public void run() {
			add(shiftType);
		}

	}

	public void updateAsync(ShiftType shiftType, Loader onLoadComplete) {
		Task updateTask = new UpdateTask(shiftType);
		execute(updateTask, onLoadComplete, true);
	}

	/**
	 * Overwrites all five columns, including employer_id, on the row matching getId(); if no row
	 * matches, nothing changes.
	 */
	class UpdateTask implements Task {
		private ShiftType shiftType;

		public UpdateTask(ShiftType shiftType) {
			super();
			this.shiftType = shiftType;
		}

		@Override
		public void run() {
			ContentValues cv = new ContentValues();
			cv.put("name", shiftType.getName());
			cv.put("employer_id", shiftType.getEmployerId());
			cv.put("duration", shiftType.getDuration());
			cv.put("timetype_id", shiftType.getTimeTypeId());
			cv.put("starttime", shiftType.getStartTime());

			try {
				App.openDatabase()
						.update("shift_types", cv, " _id=? ",
								new String[] { Long.toString(shiftType.getId()) });

			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("ShiftTypeTable.update", err);
			}
		}
	}
}
