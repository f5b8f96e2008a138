/*
 * Reads and writes rows of the taxes table, each holding a name and a percent, and builds a pay
 * summary for one employee's pay period. Reads run on the calling thread and return null or 0 when
 * nothing is found or an error is logged. Add, update and delete are wrapped in local Task classes
 * and passed to the inherited execute with the caller's Loader. showPaySummary works on its own:
 * it gathers shifts, extra-pay records and expense documents from other table classes through one
 * shared Bundle, and it fills that Bundle with the period bounds before the queries that need
 * them.
 */
package com.nortaria.timesheet.tables;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.taxes.Tax;

import java.util.ArrayList;
import java.util.List;

public class TaxTable extends AsyncRunner<Tax> {
	
	// тотал plus extra - expenses
	public long showPaySummary(Activity parent, Bundle extras) {
		// Stays 0, and no toast is shown, unless the Bundle holds non-zero employerId, employeeId
		// and docDate and the period found for docDate has non-zero bounds.
		long totalPayAmount = 0;
		if (extras != null) {
			long employerId = extras.getLong("employerId");
			long employeeId = extras.getLong("employeeId");
			long docDate = extras.getLong("docDate");
			if (docDate != 0 && employerId != 0 && employeeId != 0) {
				// период, в который попадает этот день
				PayPeriod period = PeriodUtils.getPayPeriod(new EmployerTable().getRecord(employerId), docDate);
				if (period != null) {
					long startDate = period.getStartDate();
					long endDate = period.getEndDate();
					if (startDate != 0 && endDate != 0) {
						// The period bounds go into the caller's Bundle because the shift, EPD
						// document and expense queries below read their date range from it, so the
						// Bundle is left changed on return.
						extras.putLong("startDate", startDate);
						extras.putLong("endDate", endDate);
						// получим все смены в период
						List<ShiftDetails> shifts = new ShiftTable().getShiftsInRange(extras);
						long shiftsSumm = 0;
						long epdFixedSumm = 0;
						if (shifts != null) {
							for (ShiftDetails sd : shifts) {
								// найдем тотал
								shiftsSumm += sd.getRegularPay().getValue() + sd.getOvertimePay().getValue() + sd.getDoubleTimePay().getValue();
								// EpdTable.getRecords takes the shift to look up from shiftId, so
								// that key is overwritten before each lookup.
								extras.putLong("shiftId", sd.getId());
								// получим все EPD смены
								List<ShiftEpd> epds = new EpdTable().getRecords(extras);
								if (epds != null) {
									for (ShiftEpd epd : epds) {
										// Only extra pays of kind MODE_FIXED that are also taxable
										// are added; any other kind, or a non-taxable one, is left
										// out here and for the EPD documents below.
										if (epd.getExtraPay().getKind() == ExtraPay.MODE_FIXED) {
											if (epd.getExtraPay().isTaxable()) {
												epdFixedSumm += epd.getAmount().getValue();
											}
										}
									}
								}
							}
						}
						// получим все EPD документы, попавшие в период
						List<EpdDocValues> epds = new EpdDocTable().getAllRecords(extras);
						if (epds != null) {
							for (EpdDocValues epd : epds) {
								if (epd.getExtraPay().getKind() == ExtraPay.MODE_FIXED) {
									if (epd.getExtraPay().isTaxable()) {
										epdFixedSumm += epd.getAmount().getValue();
									}
								}
							}
						}
						long expensesSumm = 0;
						// получим все документы расходов, попавшие в период
						List<ExpDocRecord> expenses = new ExpDocTable().getAllRecords(extras);
						if (expenses != null) {
							for (ExpDocRecord expense : expenses) {
								expensesSumm += expense.getReimMoney().getValue();
							}
						}
						// Example in raw Money units: shift pay 50000, fixed taxable extras 5000
						// and expenses 2000 give 50000 + 5000 - 2000 = 53000, which is both shown
						// and returned.
						totalPayAmount = shiftsSumm + epdFixedSumm - expensesSumm;
						// Four lines joined with the system line separator: shift pay, then plus
						// extras, minus expenses, and equals total.
						String s = 
								parent.getString(R.string.tax_shift_pay) + "  " + new Money(shiftsSumm).format() + System.getProperty("line.separator")
								+ "+ " + parent.getString(R.string.tax_extra_pay) + " " + new Money(epdFixedSumm).format() + System.getProperty("line.separator")
								+ "- " + parent.getString(R.string.tax_reimbursable_expenses) + " " + new Money(expensesSumm).format() + System.getProperty("line.separator")
								+ "= " + new Money(totalPayAmount).format();
						Toast.makeText(parent, s, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return totalPayAmount;
	}

	public long addTax(Tax value) {
		long tax_id = 0;
		// The _id column is not set, so the database assigns it.
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", value.getName());
		initialValues.put("percent", value.getPercent());
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
			// throwing; a thrown exception is logged and leaves 0.
			tax_id = App.openDatabase().insert("taxes", null, initialValues);
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TaxTable.add_body", e);
		}
		return tax_id;
	}
	
	// используется ли налог в таблице tax_doc
	public String getUsageText(long tax_id) {
		// null means no tax_doc row refers to the tax; otherwise the text is a line separator
		// followed by one line naming the taxes string resource.
		String uses = null;
		try {
			// Every matching row is tagged with the same fixed label and grouped on it, so the
			// cursor holds at most one row however many tax_doc rows use the tax.
			String SQL = " select \"taxDoc\" as name from tax_doc where tax_id = ? group by name ";
			Cursor cursor = App.openDatabase().rawQuery(SQL, new String[] {Long.toString(tax_id)});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					uses = System.getProperty("line.separator");
					do {
						String rec_name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
						if (rec_name.equals("taxDoc")) {
							uses += System.getProperty("line.separator") + App.getInstance().getString(R.string.taxes);
						}
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TaxTable.checkForDelete", e);
		}
		return uses;
	}

	public List<Tax> listTaxes(Bundle extras) {
		// Stays null, not an empty list, when the taxes table has no rows or the query throws.
		List<Tax> taxes = null;
		Cursor cursor = null;
		try {
			// Rows come sorted by name.
			cursor = App.openDatabase().rawQuery("select * from taxes order by name", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					taxes = new ArrayList<>();
					do {
						String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
						float percent = TimesheetUtils.CursorUtils.getFloatColumn(cursor, "percent");
						long _id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
						// Tax takes name, percent and id in that order.
						Tax tax = new Tax(name, percent, _id);
						taxes.add(tax);
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TaxTable.getAllRecords", e);
		}
		return taxes;
	}
	
	public void deleteTaxAsync(Tax tax, Loader callerInterface) {
		class DeleteTaxTask implements Task {
			private Tax tax;
			public DeleteTaxTask(Tax tax) {
				this.tax = tax;
			}
			@Override
			public void run() {
				try {
					// Only the taxes row is removed, matched on the Tax's id; tax_doc rows that
					// refer to it are left as they are, and getUsageText can report them
					// beforehand.
					App.openDatabase().delete("taxes", " _id=? ",
							new String[] {Long.toString(tax.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TaxTable.delete_async", e);
				}
			}
		}
		execute(new DeleteTaxTask(tax), callerInterface, true);
	}

	public Tax getTax(long id) {
		Tax tax = null;
		Cursor cursor = null;
		try {
			cursor = App.openDatabase().rawQuery("select * from taxes where _id = ?", new String[] {Long.toString(id)});
			if (cursor != null) {
				// getCount guards the empty result, so a missing id yields null instead of reading
				// from an empty cursor.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
					float percent = TimesheetUtils.CursorUtils.getFloatColumn(cursor, "percent");
					long _id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
					tax = new Tax(name, percent, _id);
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			TimesheetUtils.logErrorEvent("TaxTable.getRecord", e);
		}
		return tax;		
	}

	public void addTaxAsync(Tax tax, Loader callerInterface) {
		class AddTaxTask implements Task {
			private Tax tax;
			public AddTaxTask(Tax tax) {
				this.tax = tax;
			}
			@Override
			public void run() {
				// Delegates to addTax, so the new row id is discarded and a failure is only
				// logged.
				addTax(tax);
			}
		}
		execute(new AddTaxTask(tax), callerInterface, true);
	}	
	
	public void updateTaxAsync(Tax tax, Loader callerInterface) {
		class UpdateTaxTask implements Task {
			private Tax tax;
			public UpdateTaxTask(Tax tax) {
				this.tax = tax;
			}
			@Override
			public void run() {
				// Writes name and percent over the row whose _id matches the Tax's id; an id with
				// no row changes nothing.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", tax.getName());
				initialValues.put("percent", tax.getPercent());
				try {
					App.openDatabase().update("taxes", initialValues,
							" _id=? ", new String[] {Long.toString(tax.getId())});
				} catch (Exception e) {
					TimesheetUtils.logErrorEvent("TaxTable.update", e);
				}
			}
		}
		UpdateTaxTask task = new UpdateTaxTask(tax); 
		execute(task, callerInterface, true);
	}

}
