/*
 * Reads and writes rows of the epd_doc table, each a dated extra-pay amount for one employer and
 * employee, and works out a net-pay summary from them. getAllRecords filters rows by employer, an
 * inclusive date range and an optional employee, and turns each cursor row into a value object
 * through readRecord, which runs further table lookups for the employee name and the extra pay.
 * showNetPay finds the pay period around a date and writes its bounds into the caller's Bundle. It
 * then reuses that Bundle as the filter for the shift, extra-pay, document, expense and tax
 * queries whose totals it adds up. Inserts, updates and deletes are wrapped in Task objects and
 * handed, with a loader, to the inherited execute.
 */
package com.nortaria.timesheet.tables;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tax_doc.TaxDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Functions for accessing the epd_doc database table
 */
public class EpdDocTable extends AsyncRunner<EpdDocValues>
{
	/**
	 * The cursor must already sit on a row that carries the aliased columns selected in
	 * getAllRecords, including employer_name from the join. Each call runs two more lookups, so n
	 * rows cost 2n extra queries.
	 */
	private EpdDocValues readRecord(Cursor cr)
	{
		long docId     		  = TimesheetUtils.CursorUtils.getLongColumn(cr,"_id");
		long docDate          = TimesheetUtils.CursorUtils.getLongColumn(cr,"doc_date");
		long employerIdCol    = TimesheetUtils.CursorUtils.getLongColumn(cr,"employer_id");
		long employeeIdCol    = TimesheetUtils.CursorUtils.getLongColumn(cr,"employee_id");
		long extraPayIdCol    = TimesheetUtils.CursorUtils.getLongColumn(cr,"extra_pay_id");
		Money docAmount       = new Money( TimesheetUtils.CursorUtils.getLongColumn(cr,"amount") );
		String docComment     = TimesheetUtils.CursorUtils.getStringColumn(cr,"comment");
		String employerName   = TimesheetUtils.CursorUtils.getStringColumn(cr,"employer_name");
		EpdDocValues vals = new EpdDocValues(docDate, employerIdCol, employeeIdCol, extraPayIdCol, docAmount, docComment, docId );
		// Look up the employee name and the extra pay for display
    	Employee employee = new EmployeeATable().get(employerIdCol, employeeIdCol);
    	// Stays empty when no matching employee exists, so setNames gets a string rather than
    	// null.
    	String employeeName="";
    	if(employee != null)
    		employeeName = employee.getEmployee().getName();
    	ExtraPay extraPay =  new ExtraPayTable().getByEmployerAndId(employerIdCol, extraPayIdCol );
		vals.setNames( employerName, employeeName, extraPay);
		return vals;
	}
	/**
	 * Returns 0 without showing anything in these cases: params is null; employerId, employeeId or
	 * docDate is zero or absent (Bundle.getLong gives 0 for a missing key); no pay period is
	 * found; or either period bound is zero.
	 */
	public long showNetPay(Activity context, Bundle params) 
	{
		long netPay = 0;
		if ( params != null )
		{
			long employerIdCol = params.getLong("employerId");
			long employeeIdCol = params.getLong("employeeId");
			long payDate = params.getLong("docDate");
			if (payDate != 0 && employerIdCol != 0 && employeeIdCol != 0 )
			{
				// The employer record is passed in so the period that contains payDate can be
				// worked out for that employer.
				PayPeriod payP = PeriodUtils.getPayPeriod( new EmployerTable().getRecord( employerIdCol ), payDate);

				if ( payP != null )
				{  
					long startDate = payP.getStartDate();
					long endDate = payP.getEndDate();

					if (startDate != 0 && endDate != 0) {
						List<ShiftDetails> shifts = null; // Holds result of shift DB query
						
						// These keys stay in the caller's Bundle after the call returns, because
						// the same object is reused as the filter for every query below.
						params.putLong("startDate", startDate);
						params.putLong("endDate", endDate);
						
						long totShiftPay = 0;
						long totEpdPay = 0;
						
						shifts = new ShiftTable().getShiftsInRange(params);
						if ( shifts != null )
						{
							for (ShiftDetails shiftDet : shifts)
							{
								// Sums regular, overtime and double-time pay in Money's raw long
								// units.
								totShiftPay += shiftDet.getRegularPay().getValue() + shiftDet.getOvertimePay().getValue()  + shiftDet.getDoubleTimePay().getValue();
								
								// shiftId is overwritten on each pass, so after the loop the last
								// shift's id is still in params for the later queries.
								params.putLong("shiftId", shiftDet.getId() );
								List<ShiftEpd> epds = new EpdTable().getRecords(params);
								if ( epds != null )
								{
									for (ShiftEpd epd : epds)
									{
										// An extra pay whose kind equals MODE_FIXED adds its
										// amount; any other kind subtracts it.
										if(epd.getExtraPay().getKind() == ExtraPay.MODE_FIXED) 
											totEpdPay += epd.getAmount().getValue();
										else 
											totEpdPay -= epd.getAmount().getValue();
									}
								}
							}
						}
						// Add payments
						List<EpdDocValues> epdDoclist = new EpdDocTable().getAllRecords(params);
						if ( epdDoclist != null )
						{
							for (EpdDocValues epdDoc : epdDoclist)
							{
								// Documents whose extra pay has a calc method equal to KIND_TITLE
								// add nothing. The others follow the same add-or-subtract rule
								// used for shift extra pays.
								if (epdDoc.getExtraPay().getCalcMethod() != ExtraPay.KIND_TITLE)
								{
									if(epdDoc.getExtraPay().getKind() == ExtraPay.MODE_FIXED) 
										totEpdPay += epdDoc.getAmount().getValue();
									else
										totEpdPay -= epdDoc.getAmount().getValue();
								}
							}
						}

						long totReimExpenses = 0;

						// Sum reimbursable expenses
						List<ExpDocRecord> expenses = new ExpDocTable().getAllRecords(params);
						if ( expenses != null )
						{
							for (ExpDocRecord record : expenses)
							{
								totReimExpenses += record.getReimMoney().getValue();
							}
						}
						// Subtract taxes
						long totTaxes = 0;
						List<TaxDoc> taxes = new TaxDocTable().getAllRecords(params);
						if ( taxes != null )
						{
							for (TaxDoc record : taxes)
							{
								totTaxes += record.getAmount().getValue();
							}
						}
						// Example: shift pay 100000, extra pay 5000, reimbursable expenses 2000
						// and taxes 15000 give 100000 + 5000 + 2000 - 15000 = 92000.
						netPay = totShiftPay + totEpdPay + totReimExpenses - totTaxes;
						// Shows one subtotal per line in the same order as the formula, then the
						// net figure.
						Toast.makeText(
								context, 
			  context.getString(R.string.tax_shift_pay) + "  " + (new Money( totShiftPay ).format()) + System.getProperty("line.separator") +
			  "+ " + context.getString(R.string.tax_extra_pay) + " " + (new Money( totEpdPay ).format()) + System.getProperty("line.separator") + 
			  "+ " + context.getString(R.string.tax_reimbursable_expenses) + " " + (new Money( totReimExpenses ).format()) + System.getProperty("line.separator")+ 
			  "- " + context.getString(R.string.taxes) + " " + (new Money( totTaxes ).format()) + System.getProperty("line.separator")+ 
			  "= " + (new Money( netPay ).format() ),
							  Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return netPay;
	}
	/**
	 * Runs on the calling thread and returns the new row id, or 0 if the database call throws. The
	 * document's id is not written, so the database assigns _id.
	 */
	public long insert(EpdDocValues document) 
	{
		long result = 0;
		ContentValues cr = new ContentValues();

		cr.put("doc_date", document.getDocDate());
		cr.put("employer_id", document.getEmployerId() );
		cr.put("employee_id", document.getEmployeeId() );
		cr.put("extra_pay_id", document.getExtraPayId() );
		// Stores Money's raw long, which readRecord later wraps back into a Money.
		cr.put("amount", document.getAmount().getValue() );
		cr.put("comment", document.getComment() );
		try
		{
			result = App.openDatabase().insert("epd_doc", null, cr);

		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("EpdDocTable.add", e);
		}
		return result;
	}
	
	// Returns EpdDoc records for selected period and employer
	// If no employeeId specified, return for all employees
	public List< EpdDocValues > getAllRecords(Bundle document) 
	{
		// Stays null rather than empty when the Bundle is null, a required key is zero, no row
		// matches or the query throws, so callers must check for null.
		List<EpdDocValues> allEpds = null;
		if ( document != null )
		{
			long employerId = document.getLong("employerId");
			long employeeId = document.getLong("employeeId");
			long startDate = document.getLong("startDate");
			long endDate = document.getLong("endDate");
			
			Cursor cr = null;
			// All three of employerId, startDate and endDate must be non-zero; otherwise no query
			// runs.
			if (startDate != 0 && endDate != 0 && employerId != 0 )
			{
		    	String query = " where employer_id = ?";
		    	// Both date bounds are inclusive.
		    	query += " AND doc_date >= ?";
		    	query += " AND doc_date <= ?";
	
		    	String[] values;
		    	// The placeholder order must match the values order: employer, start, end, then
		    	// employee. For example, employeeId 7 adds a fourth argument "7". An employeeId of
		    	// 0 or below keeps three arguments and returns every employee's documents.
		    	if ( employeeId > 0 )
		    	{
		    		query += " AND employee_id = ?";
		    		values = new String[4];
		    		values[0] = Long.toString(employerId);
		    		values[1] = Long.toString(startDate);
		    		values[2] = Long.toString(endDate);
		    		values[3] = Long.toString(employeeId);
		    	} 
		    	else 
		    	{
		    		values = new String[3];
		    		values[0] = Long.toString(employerId);
		    		values[1] = Long.toString(startDate);
		    		values[2] = Long.toString(endDate);
		    	}
				try
				{
					// The left join keeps documents whose employer row is missing; employer_name
					// is then null. Results come newest first.
					cr = App.openDatabase().rawQuery("select epd._id as _id, epd.doc_date as doc_date,  " +
									"epd.employer_id as employer_id, epd.employee_id as employee_id, " +
									"epd.extra_pay_id as extra_pay_id, epd.amount as amount, epd.comment as comment, " +
									"employers.name as employer_name " + 
									" from epd_doc as epd " +
									" left join employers on epd.employer_id = employers._id " +
									query + " order by epd.doc_date DESC", 
									values );
		
					// If moveToFirst is false the result is empty, and the list stays null.
					if (cr != null && cr.moveToFirst())
					{
						allEpds = new ArrayList<EpdDocValues>();
	
						do
						{
							EpdDocValues vals = readRecord(cr);
							allEpds.add(vals);
						} while (cr.moveToNext());
					}
	
					if(cr != null) cr.close();
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("EpdDocTable.getAllRecords", e);
				}
			}
		}
		return allEpds;
	}
	
	/**
	 * Delete all epd_doc records for a specified employer asynchronously.
	 */
	public void deleteForEmployerAsync(final long employerId, android.support.v4.content.Loader loader )
	{
		// The task deletes every epd_doc row of the captured employer. Failures are logged and not
		// rethrown, so the caller gets no error signal.
		class DeleteForEmployerTask implements Task
		{
			private long employerId;
			
			public DeleteForEmployerTask(final long employerId)
			{
				this.employerId = employerId;
			}
			
			@Override
			public void run()
			{
				try
				{
					App.openDatabase().delete("epd_doc", " employer_id=? ", new String[]{Long.toString(employerId)});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("EpdDocTable.deleteForEmployer", e);
				}
			}
		}
		
		// The last argument here is false, while the other three operations in this class pass
		// true.
		execute(new DeleteForEmployerTask(employerId), loader, false);
	}
	
	/**
	 * Delete an epd_doc record asynchronously.
	 */
	public void deleteAsync(final EpdDocValues epdDoc, android.support.v4.content.Loader loader )
	{
		class DeleteByIdTask implements Task
		{
			private EpdDocValues epdDoc;
			
			public DeleteByIdTask(EpdDocValues epdDoc)
			{
				this.epdDoc = epdDoc;
			}
			
			@Override
			public void run()
			{
				try
				{
					// Only the document's id is used to find the row; none of its other fields
					// take part.
					App.openDatabase().delete("epd_doc", " _id=? ", new String[]{Long.toString(epdDoc.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("EpdDocTable.delete_async", e);
				}
			}
		}
		
		execute(new DeleteByIdTask(epdDoc), loader, true);
	}
	
	/**
	 * Insert an epd_doc record asynchronously. Result is not checked.
	 */
	public void insertAsync(final EpdDocValues epdDoc, android.support.v4.content.Loader loader)
	{
		class InsertTask implements Task
		{
			private EpdDocValues epdDoc;

			public InsertTask(EpdDocValues epdDoc)
			{
				this.epdDoc = epdDoc;
			}
			
			@Override
			public void run()
			{
				// Reuses the synchronous insert, but drops the returned row id, so the new id
				// never reaches epdDoc.
				insert(epdDoc);
			}
		}
		
		execute(new InsertTask(epdDoc), loader, true);
	}

	/**
	 * Update an epd_doc record asynchronously
	 */
	public void updateAsync(final EpdDocValues epdDoc, android.support.v4.content.Loader loader)
	{
		class UpdateTask implements Task
		{
			private EpdDocValues epdDoc;

			public UpdateTask(EpdDocValues epdDoc)
			{
				this.epdDoc = epdDoc;
			}
			
			@Override
			public void run()
			{
				// Writes the same columns as insert, so every field is overwritten, employer and
				// employee included. _id is used only to pick the row.
				ContentValues cr = new ContentValues();
				cr.put("doc_date", epdDoc.getDocDate());
				cr.put("employer_id", epdDoc.getEmployerId() );
				cr.put("employee_id", epdDoc.getEmployeeId() );
				cr.put("extra_pay_id", epdDoc.getExtraPayId() );
				cr.put("amount", epdDoc.getAmount().getValue() );
				cr.put("comment", epdDoc.getComment());
				try
				{
					// The number of updated rows is not checked, so an id that matches no row
					// passes silently.
					App.openDatabase().update("epd_doc", cr, " _id=? ", new String[]{Long.toString(epdDoc.getId())});
	
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("EpdDocTable.update", e);
				}
			}
		}
		execute(new UpdateTask(epdDoc), loader, true);
	}
}
