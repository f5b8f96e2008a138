/*
 * Stores tax_doc rows, each holding a dated amount of one tax for an employer and optionally an
 * employee. The list query joins employers to get the employer name, and fromCursor then fills in
 * the employee name and tax through EmployeeATable and TaxTable. Amounts are written as
 * Money.getValue() longs and rebuilt as Money on read. Add, update and delete are also wrapped as
 * Task objects handed to the inherited execute with a Loader, and errors are logged rather than
 * thrown.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.tax_doc.TaxDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for tax_doc rows; add, update and delete are also wrapped as Task objects and handed
 * to execute.
 */
public class TaxDocTable extends AsyncRunner<TaxDoc> {

	/**
	 * Expects the column set and the employer_name alias produced by getAllRecords' join. Each row
	 * makes separate employee and tax lookups, and an employee that cannot be found gives an empty
	 * name.
	 */
	private TaxDoc fromCursor(Cursor cursorTax) {
		long docId = CursorUtils.getLongColumn(cursorTax, "_id");
		long docDate = CursorUtils.getLongColumn(cursorTax, "doc_date");
		long employerId = CursorUtils.getLongColumn(cursorTax, "employer_id");
		long employeeId = CursorUtils.getLongColumn(cursorTax, "employee_id");
		long taxId = CursorUtils.getLongColumn(cursorTax, "tax_id");
		final Money amount = new Money(CursorUtils.getLongColumn(cursorTax, "amount"));
		String comment = CursorUtils.getStringColumn(cursorTax, "comment");
		String employerName = CursorUtils.getStringColumn(cursorTax, "employer_name");
		TaxDoc td = new TaxDoc(docDate, employerId, employeeId, taxId, amount, comment, docId);
		final Employee employee = new EmployeeATable().get(employerId, employeeId);
		final String employeeName = employee != null ? employee.getPerson().getName() : "";
		td.setDetails(employerName, employeeName, new TaxTable().getTax(taxId));
		return td;
	}

	/**
	 * Returns the insert result: -1 if SQLite rejects the row, or 0 after a logged exception.
	 */
	public long add(TaxDoc taxDoc) {
		long id = 0;
		ContentValues cv = new ContentValues();
		cv.put("doc_date", taxDoc.getDocDate());
		cv.put("employer_id", taxDoc.getEmployerId());
		cv.put("employee_id", taxDoc.getEmployeeId());
		cv.put("tax_id", taxDoc.getTaxId());
		cv.put("amount", taxDoc.getAmount().getValue());
		cv.put("comment", taxDoc.getComment());

		try {
			id = App.openDatabase().insert("tax_doc", null, cv);
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("TaxDocTable.add", err);
		}
		return id;
	}

	/**
	 * Returns null unless extras has a nonzero startDate, endDate and employerId. It also returns
	 * null when no rows match or the query fails.
	 */
	public List<TaxDoc> getAllRecords(Bundle extras) {
		List<TaxDoc> taxDocs = null;
		Cursor cursor = null;
		if (extras != null) {
			final long employerId = extras.getLong("employerId");
			final long employeeId = extras.getLong("employeeId");
			final long startDate = extras.getLong("startDate");
			final long endDate = extras.getLong("endDate");
			if (startDate != 0 && endDate != 0 && employerId != 0) {
				String query = "select tdoc._id as _id, tdoc.doc_date as doc_date,  tdoc.employer_id as employer_id, tdoc.employee_id as employee_id, tdoc.tax_id as tax_id, tdoc.amount as amount, tdoc.comment as comment, employers.name as employer_name  from tax_doc as tdoc  left join employers on tdoc.employer_id = employers._id ";

				String whereClause = "";
				String[] args = null;
				// Both date bounds are inclusive, so a document dated exactly endDate is included.
				whereClause += " where employer_id = ? AND doc_date >= ? AND doc_date <= ?";
				// A positive employeeId adds a fourth placeholder, so args grows from three to
				// four entries in the same order. An employeeId of 0 returns documents for every
				// employee of the employer.
				if (employeeId > 0) {
					whereClause += " AND employee_id = ?";
					args = new String[] { Long.toString(employerId), Long.toString(startDate), Long.toString(endDate),
							Long.toString(employeeId) };
				} else {
					args = new String[] { Long.toString(employerId), Long.toString(startDate), Long.toString(endDate) };
				}

				// Newest documents come first.
				query += whereClause + " order by tdoc.doc_date DESC";

				try {
					cursor = App.openDatabase().rawQuery(query, args);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							taxDocs = new ArrayList<TaxDoc>();
							do {
								final TaxDoc taxDoc = fromCursor(cursor);
								taxDocs.add(taxDoc);
							} while (cursor.moveToNext());
						}
					}
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception err) {
					TimesheetUtils.logErrorEvent("TaxDocTable.getAllRecords", err);
				}
			}

		}
		return taxDocs;
	}

	/**
	 * Passes false to execute, like the other deleteForEmployer methods, while the single-row
	 * wrappers pass true.
	 */
	public void deleteForEmployer(long employerId, Loader onLoadComplete) {
		Task deleteTask = new DeleteForEmployerTask(employerId);
		execute(deleteTask, onLoadComplete, false);

	}

	/**
	 * Removes every tax_doc row for the employer in one delete, logging any failure.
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
				App.openDatabase().delete("tax_doc", " employer_id=? ",
						new String[] { Long.toString(employerId) });
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("TaxDocTable.deleteForEmployer", err);
			}
		}
	}

	public void deleteAsync(TaxDoc taxDoc, Loader onLoadComplete) {
		Task deleteTask = new DeleteTask(taxDoc);
		execute(deleteTask, onLoadComplete, true);
	}

	/**
	 * Deletes the single row matching taxDoc.getId().
	 */
	class DeleteTask implements Task {
		private TaxDoc taxDoc;

		public DeleteTask(TaxDoc taxDoc) {
			super();
			this.taxDoc = taxDoc;
		}

		@Override
		public void run() {
			try {
				App.openDatabase()
						.delete("tax_doc", " _id=? ", new String[] { Long.toString(taxDoc.getId()) });
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("TaxDocTable.delete_async", err);
			}
		}
	}

	public void addAsync(TaxDoc taxDoc, Loader onLoadComplete) {
		Task addTask = new AddTask(taxDoc);
		execute(addTask, onLoadComplete, true);
	}

	/**
	 * Runs add and discards the new row id.
	 */
	class AddTask implements Task {
		private TaxDoc taxDoc;

		public AddTask(TaxDoc taxDoc) {
			super();
			this.taxDoc = taxDoc;
		}

		@Override
		public void run() {
			add(taxDoc);
		}
	}

	public void updateAsync(TaxDoc taxDoc, Loader onLoadComplete) {
		Task updateTask = new UpdateTask(taxDoc);
		execute(updateTask, onLoadComplete, true);
	}

	/**
	 * Rewrites all six stored columns on the row matching getId(); if no row matches, nothing
	 * changes.
	 */
	class UpdateTask implements Task {
		private TaxDoc taxDoc;

		public UpdateTask(TaxDoc taxDoc) {
			super();
			this.taxDoc = taxDoc;
		}

		@Override
		public void run() {
			ContentValues cv = new ContentValues();
			cv.put("doc_date", taxDoc.getDocDate());
			cv.put("employer_id", taxDoc.getEmployerId());
			cv.put("employee_id", taxDoc.getEmployeeId());
			cv.put("tax_id", taxDoc.getTaxId());
			cv.put("amount", taxDoc.getAmount().getValue());
			cv.put("comment", taxDoc.getComment());

			try {
				App.openDatabase()
						.update("tax_doc", cv, " _id=? ", new String[] { Long.toString(taxDoc.getId()) });
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("TaxDocTable.update", err);
			}
		}
	}

}
