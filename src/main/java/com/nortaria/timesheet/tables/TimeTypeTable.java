/*
 * Reads and writes rows of the time_types table, each holding a name, a code and an int color.
 * readTimeType maps one cursor row to a TimeType and is shared by the list read and the
 * single-record read, so a new column needs adding there and in both the insert and update values.
 * getUsageText reports which other tables still refer to a type. Add, update and delete run as
 * local Task classes passed to the inherited execute with the caller's Loader.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.time_types.TimeType;

import java.util.ArrayList;
import java.util.List;

public class TimeTypeTable extends AsyncRunner<TimeType> {

	/**
	 * Expects the cursor to sit on a row with _id, color, name and code columns; TimeType takes
	 * name, code, color and id in that order.
	 */
	private TimeType readTimeType(Cursor cursor) {
		long _id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
		int color = TimesheetUtils.CursorUtils.getIntColumn(cursor, "color");
		String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
		String code = TimesheetUtils.CursorUtils.getStringColumn(cursor, "code");
		TimeType value = new TimeType(name, code, color, _id);
		return value;
	}
	
	
	public long addTimeType(TimeType value) {
		long types_id = 0;
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", value.getName());
		initialValues.put("code", value.getCode());
		initialValues.put("color", value.getColor());
		try {
			// Returns the new row id, -1 when SQLiteDatabase.insert fails without throwing, or 0
			// when it throws.
			types_id = App.openDatabase().insert("time_types", null, initialValues);
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TimeTypeTable.add", e);
		}
		return types_id;
	}
	
	// является ли тип времени используемым
	public String getUsageText(long type_id) {
		// null means neither shift_types nor tr_doc refers to the type; otherwise the text starts
		// with a line separator and adds one line for each referring table.
		String uses = null;
		try {
			// Each branch tags its rows with a fixed label, and UNION drops duplicate rows, so the
			// cursor holds at most two rows, one per table, in whatever order the database returns
			// them.
			String SQL = " select \"shiftType\" as name from shift_types where timetype_id = ? UNION " + 
					" select \"trDoc\" as name from tr_doc where time_type_id = ? group by name ";
			// The type id is bound twice, once for each placeholder.
			Cursor cursor = App.openDatabase().rawQuery(SQL, new String[] {Long.toString(type_id),
					Long.toString(type_id)});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					uses = System.getProperty("line.separator");
					do {
						String rec_name = TimesheetUtils.CursorUtils.getStringColumn(cursor,"name");
						if (rec_name.equals("shiftType")) {
							uses += System.getProperty("line.separator") + App.getInstance().getString(R.string.shiftTypes);
						} else if (rec_name.equals("trDoc")) {
							uses += System.getProperty("line.separator") + App.getInstance().getString(R.string.timesheet_record);
						}
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TimeTypeTable.checkForDelete", e);
		}
		return uses;
	}

	public List<TimeType> listTimeTypes(Bundle extras) {
		// Stays null, not an empty list, when time_types has no rows or the query throws; rows
		// come sorted by name.
		List<TimeType> types = null;
		Cursor cursor = null;
		try {
			cursor = App.openDatabase().rawQuery("select * from time_types order by name", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					types = new ArrayList<>();
					do {
						TimeType value = readTimeType(cursor);
						types.add(value);
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TimeTypeTable.getAllRecords", e);
		}
		return types;
	}


	public void deleteTimeTypeAsync(TimeType timeType, Loader callerInterface) {
		class DeleteTimeTypeTask implements Task {
			private TimeType timeType;
			public DeleteTimeTypeTask(TimeType timeType) {
				this.timeType = timeType;
			}
			@Override
			public void run() {
				try {
					// Only the time_types row is removed; rows in shift_types or tr_doc that refer
					// to it are left as they are, and getUsageText can report them beforehand.
					App.openDatabase().delete("time_types",
							" _id=? ",
							new String[] {Long.toString(timeType.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TimeTypeTable.delete", e);
				}
			}
		}
		execute(new DeleteTimeTypeTask(timeType), callerInterface, true);
	}

	public TimeType getTimeType(long id) {
		TimeType type = null;
		Cursor cursor = null;
		try {
			cursor = App.openDatabase().rawQuery("select * from time_types where _id = ?", new String[] {Long.toString(id)});
			if (cursor != null) {
				// A missing id gives an empty cursor and a null result.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					type = readTimeType(cursor);
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TimeTypeTable.getRecord", e);
		}
		return type;
	}

	public void addTimeTypeAsync(TimeType timeType, Loader callerInterface) {
		class AddTimeTypeTask implements Task {
			private TimeType timeType;
			public AddTimeTypeTask(TimeType timeType) {
				this.timeType = timeType;
			}
			@Override
			public void run() {
				addTimeType(timeType);
			}
		}
		execute(new AddTimeTypeTask(timeType), callerInterface, true);
	}	
	
	public void updateTimeTypeAsync(TimeType timeType, Loader callerInterface) {
		class UpdateTimeTypeTask implements Task {
			private TimeType timeType;
			public UpdateTimeTypeTask(TimeType timeType) {
				this.timeType = timeType;
			}
			@Override
			public void run() {
				// Name, code and color are written over the row whose _id matches. These are the
				// same three columns addTimeType writes, so the two must change together.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", timeType.getName());
				initialValues.put("code", timeType.getCode());
				initialValues.put("color", timeType.getColor());
				try {
					App.openDatabase().update("time_types", initialValues,
							" _id=? ",
							new String[] {Long.toString(timeType.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TimeTypeTable.update", e);
				}
			}
		}
		UpdateTimeTypeTask task = new UpdateTimeTypeTask(timeType); 
		execute(task, callerInterface, true);
	}

}
