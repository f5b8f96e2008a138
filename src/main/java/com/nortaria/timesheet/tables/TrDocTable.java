/*
 * Stores timesheet records in tr_doc, each tying a date, an employer and an employee to a time
 * type, with a comment. listTrDocs selects one employer's records over a date range. readTrDoc
 * then fills in display details: the employer name comes from a join, while the employee and the
 * time type come from separate lookups in EmployeeATable and TimeTypeTable for every row.
 * createRecordsForRange writes one record for each day of a range by reusing addTrDoc. Writes run
 * as local Task classes passed to the inherited execute with the caller's Loader.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.time_types.TimeType;
import com.nortaria.timesheet.tr_doc.TimeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TrDocTable extends AsyncRunner<TimeRecord> {

	/**
	 * Needs the cursor on a row of the listTrDocs query, because employer_name exists only through
	 * its join with employers.
	 */
	private TimeRecord readTrDoc(Cursor cursor) {
		long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
		long doc_date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "doc_date");
		long employer_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employer_id");
		long employee_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employee_id");
		long time_type_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "time_type_id");
		String comment = TimesheetUtils.CursorUtils.getStringColumn(cursor, "comment");
		String employerName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "employer_name");
		TimeRecord timeRecord = new TimeRecord(doc_date, employer_id, employee_id,
				time_type_id, comment, id);
		// Adds two extra queries per row; a missing employee leaves an empty name, while a missing
		// time type passes null on to setDetails.
		Employee employee = new EmployeeATable().get(employer_id, employee_id);
		TimeType timeType = new TimeTypeTable().getTimeType(time_type_id);
		timeRecord.setDetails(employerName, employee != null ? employee.getPerson().getName() : "", timeType);
		return timeRecord;
	}

	public long addTrDoc(TimeRecord tr_doc) {
		long tr_doc_id = 0;
		ContentValues initialValues = new ContentValues();
		initialValues.put("doc_date", tr_doc.getDocDate());
		initialValues.put("employer_id", tr_doc.getEmployerId());
		initialValues.put("employee_id", tr_doc.getEmployeeId());
		initialValues.put("time_type_id", tr_doc.getTimeTypeId());
		initialValues.put("comment", tr_doc.getComment());
		try {
			// Returns the new row id, -1 when insert fails without throwing, or 0 when it throws;
			// the record's own id is not written, so each call makes a new row.
			tr_doc_id = App.openDatabase().insert("tr_doc", null, initialValues);
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TrDocTable.add", e);
		}
		return tr_doc_id;
	}
	
	public List<TimeRecord> listTrDocs(Bundle extras) {
		List<TimeRecord> docs = null;
		// Stays null, not an empty list, when extras is null, when startDate, endDate or
		// employerId is 0, when no row matches, or when the query throws.
		if (extras != null) {
			long employer_id = extras.getLong("employerId");
			long employee_id = extras.getLong("employeeId");
			long startDate = extras.getLong("startDate");
			long endDate = extras.getLong("endDate");
			if (startDate != 0 && endDate != 0 && employer_id != 0) {
				Cursor cursor = null;
				try {
					// Both date bounds are inclusive.
					String where = " where employer_id = ? AND doc_date >= ? AND doc_date <= ?";
					String[] sqlExtras;
					// An employeeId of 0 or less lists every employee of the employer; the bound
					// values must follow the placeholder order of employer, start, end, then
					// employee.
					if (employee_id > 0) {
						where += " AND employee_id = ?";
						sqlExtras = new String[] {Long.toString(employer_id), Long.toString(startDate), Long.toString(endDate), Long.toString(employee_id)}; 
					} else {
						sqlExtras = new String[] {Long.toString(employer_id), Long.toString(startDate), Long.toString(endDate)};
					}
					// The left join keeps records whose employer row is missing, and the newest
					// dates come first.
					final String SQL = "select " + 
							"tr._id as _id, " +
							"tr.doc_date as doc_date, " +
									" tr.employer_id as employer_id, " + 
									" tr.employee_id as employee_id, " + 
									" tr.time_type_id as time_type_id, " + 
									" tr.comment as comment, " +  
									" employers.name as employer_name " + 
									" from tr_doc as tr " + 
									" left join employers on tr.employer_id = employers._id " +
									where + " order by tr.doc_date DESC";
					cursor = App.openDatabase().rawQuery(SQL, sqlExtras);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							docs = new ArrayList<>();
							do {
								TimeRecord tr_doc = readTrDoc(cursor);
								docs.add(tr_doc);
							} while (cursor.moveToNext());
						}
					}
					if (cursor != null)
						cursor.close();
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TrDocTable.getAllRecords", e);
				}
			}
		}
		return docs;
	}
	
	public void deleteTrDocsForEmployer(long employerId, Loader callerInterface) {
		class DeleteForEmployerTask implements Task {
			private long employerId;
			public DeleteForEmployerTask(long employerId) {
				this.employerId = employerId;
			}
			@Override
			public void run() {
				try {
					App.openDatabase().delete("tr_doc",
							" employer_id=? ",
							new String[] {Long.toString(employerId)});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TrDocTable.deleteForEmployer", e);
				}
			}
		}
		// Removes every tr_doc row of the employer in one statement; unlike the other tasks here,
		// it passes false as the last argument to execute.
		execute(new DeleteForEmployerTask(employerId), callerInterface, false);
	}
	
	// создаст документы табеля на указанный период и сохранит в базу
	public void createRecordsForRange(TimeRecord trDoc, long start_date, long end_date, Loader callerInterface) {
		class CreateRecordsTask implements Task {
			private TimeRecord trDoc;
			public CreateRecordsTask(TimeRecord trDoc) {
				this.trDoc = trDoc;
			}
			@Override
			public void run() {
				try {
					Calendar current_day = GregorianCalendar.getInstance();
					current_day.setTimeInMillis(start_date);
					// последний день периода, для него документ тоже создается
					Calendar next_to_end = GregorianCalendar.getInstance();
					next_to_end.setTimeInMillis(end_date);
					// шаг назад, чтобы первый проход цикла пришелся на начальный день
					current_day.add(Calendar.DAY_OF_MONTH, -1);
					// Stops once the stepped Calendar reaches the day of end_date, so end_date must
					// not lie before start_date. The time of day is not compared, as a clock change
					// at midnight moves it. For example, start Monday 00:00 and end Wednesday 00:00
					// give three records, both ends included.
					while (true) {
						current_day.add(Calendar.DAY_OF_MONTH, 1);
						// The one TimeRecord is changed and reinserted each day. addTrDoc copies
						// its fields into new ContentValues, so each row keeps its own date, and
						// the caller's object ends up holding the last day's date.
						trDoc.setDocDate(current_day.getTimeInMillis());
						// A failed insert is logged inside addTrDoc and the loop goes on to the
						// next day.
						addTrDoc(trDoc);
						if (PeriodUtils.isSameDay(current_day.getTimeInMillis(), next_to_end.getTimeInMillis())) break;
					}
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TrDocTable.createRecords", e);
				}
			}
		}
		execute(new CreateRecordsTask(trDoc), callerInterface, true);
	}


	public void deleteTrDocAsync(TimeRecord trDoc, Loader callerInterface) {
		class DeleteTrDocTask implements Task {
			private TimeRecord trDoc;
			public DeleteTrDocTask(TimeRecord trDoc) {
				this.trDoc = trDoc;
			}
			@Override
			public void run() {
				try {
					App.openDatabase().delete("tr_doc",
							" _id=? ",
							new String[] {Long.toString(trDoc.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TrDocTable.delete_async", e);
				}
			}
		}
		execute(new DeleteTrDocTask(trDoc), callerInterface, true);
	}

	public void updateTrDocAsync(TimeRecord trDoc, Loader callerInterface) {
		class UpdateTrDocTask implements Task {
			private TimeRecord trDoc;
			public UpdateTrDocTask(TimeRecord trDoc) {
				this.trDoc = trDoc;
			}
			@Override
			public void run() {
				// Overwrites all five data columns of the row whose _id matches the record's id,
				// the same set that addTrDoc writes.
				ContentValues initialValues = new ContentValues();
				initialValues.put("doc_date", trDoc.getDocDate());
				initialValues.put("employer_id", trDoc.getEmployerId());
				initialValues.put("employee_id", trDoc.getEmployeeId());
				initialValues.put("time_type_id", trDoc.getTimeTypeId());
				initialValues.put("comment", trDoc.getComment());
				try {
					App.openDatabase().update("tr_doc", initialValues,
							" _id=? ",
							new String[] {Long.toString(trDoc.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TrDocTable.update", e);
				}
			}
		}
		execute(new UpdateTrDocTask(trDoc), callerInterface, true);
	}

}
