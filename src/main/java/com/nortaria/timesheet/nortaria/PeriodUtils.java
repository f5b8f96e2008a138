/*
 * Computes pay-period boundaries, report date ranges and display strings for a timesheet, using
 * the default Calendar and so the device's time zone and locale. buildPayPeriod and getPayPeriod
 * derive a period around a date from an Employer's settings. getAdjacentPayPeriod and
 * getAdjacentPayPeriodEnd step one period forward or back from an existing one.
 * getPeriodsFromStart and getPeriodsFromEnd look up stored neighbours through PayPeriodTable; when
 * none is stored they build, save and return one, and record that in the shared fallbackUsed flag.
 * CustomPeriodDialog lets a user pick a start and end date and hands itself to a PeriodListener on
 * OK.
 */
package com.nortaria.timesheet.nortaria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.spinner.SpinnerPlus;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.PayPeriodTable;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;


public class PeriodUtils {


	/**
	 * Shared by all callers. Each getPeriodsFromStart or getPeriodsFromEnd call resets it to false
	 * and sets it to true only when a period had to be built and saved, so it must be read right
	 * after that call and before the next one.
	 */
	public static boolean fallbackUsed = false;



	/**
	 * Walks back one day at a time until the day matches weekday (a Calendar constant, SUNDAY =
	 * 1), then applies startTime's hour and minute. Example: weekday 2 (Monday) with start on a
	 * Thursday takes three steps. The cap of 7 steps bounds the loop when weekday is outside 1..7.
	 */
	public static long startOnWeekday(int weekday, long start, long startTime) {

		//set the start date to start on a particular weekday
		int iterations = 0;
		while(iterations < 7  &&  getDayOfWeek(start) != weekday) {
			start = previousDay(start);
			iterations++;
		}
		return mergeDateAndTime(start, startTime);
	}


	public static long getRangeStart(int range, Bundle bundle) {

		// Range codes follow the order of getPeriodOptions: 0 today, 1 this week through 7 last
		// year, 8 all, 9 custom.
		Calendar start = Calendar.getInstance();
		//9 = custom range
		if(range == 9  &&  bundle != null && bundle.containsKey("startDate"))
			start.setTimeInMillis(bundle.getLong("startDate"));

		// Zeroes the time so that every range starts at midnight.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.clear(Calendar.MINUTE);
		start.clear(Calendar.SECOND);
		start.clear(Calendar.MILLISECOND);

		switch(range) {
			case 1: //this week
				// Setting DAY_OF_WEEK resolves within the current week, so this moves back to the
				// locale's first day of the week rather than forward.
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				break;
			case 2: //this month
				start.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 3: //this year
				start.set(Calendar.DAY_OF_YEAR, 1);
				break;
			case 4: //yesterday
				start.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 5: //last week
				// Steps back seven days first so the snap lands on the first day of the previous
				// week.
				start.add(Calendar.DAY_OF_MONTH, -7);
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				break;
			case 6: //last month
				start.add(Calendar.MONTH, -1);
				start.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 7: //last year
				// Rolling YEAR down by one leaves month and day alone. YEAR has no larger field,
				// so this is the previous year.
				start.roll(Calendar.YEAR, false);
				start.set(Calendar.DAY_OF_YEAR, 1);
				break;
			// Codes 0, 8 and 9 leave the date as it is: today's midnight, or the bundle's
			// startDate at midnight for code 9.
			default:
				break;
		}
		return start.getTimeInMillis();
	}
	public static long startOfDay(long date) {

		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(date);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start.getTimeInMillis();
	}
	/**
	 * Calendar.add on MINUTE moves by exact elapsed minutes. A negative value moves backwards.
	 */
	public static long addMinutes(long source, int minutes) {
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(source);
		c.add(Calendar.MINUTE, minutes);
		return c.getTimeInMillis();
	}
	/**
	 * Keeps date's calendar day and takes only the hour and minute from time. Seconds and
	 * milliseconds end at zero because truncateToDay clears them. Example: day 5 at 17:42 merged
	 * with any timestamp at 08:30 gives day 5 at 08:30:00.
	 */
	public static long mergeDateAndTime(long date, long time) {

		//carve out just the time
		Calendar cTime = GregorianCalendar.getInstance();
		cTime.setTimeInMillis(time);

		//update the date
		Calendar cDate = GregorianCalendar.getInstance();
		cDate.setTimeInMillis(date);
		// truncateToDay returns a cleared copy, so the result must be reassigned.
		cDate = truncateToDay(cDate);

		cDate.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
		cDate.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
		return cDate.getTimeInMillis();
	}
	/**
	 * Places the start on day `day` of date's month at time's hour and minute. Under the default
	 * lenient Calendar, a day past the month's length rolls into the following month.
	 */
	private static long setDayOfMonthStart(int day, long date, long time){

		Calendar cTime = GregorianCalendar.getInstance();
		cTime.setTimeInMillis(time);

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(date);

		c.set(Calendar.DAY_OF_MONTH, day);
		c = truncateToDay(c);
		//merge time
		c.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
		return c.getTimeInMillis();
	}
	/**
	 * Like mergeDateAndTime, but the date can first be advanced one day, and the date's other
	 * fields are overwritten rather than truncated. Example: dateOne Monday 23:00, timeTwo 01:15,
	 * adjustDate true gives Tuesday 01:15:00.
	 */
	public static long mergeTimeOfDay(long dateOne, long timeTwo, boolean adjustDate){

		long startDate = dateOne;
		//optionally move to the following day
		if(adjustDate) {
			startDate = nextDay(dateOne);
		}
		//carve out just timeTwo of day from the second timestamp
		Calendar cSecond = Calendar.getInstance();
		cSecond.setTimeInMillis(timeTwo);
		//update date from first timestamp
		Calendar cFirst = Calendar.getInstance();
		cFirst.setTimeInMillis(startDate);


		cFirst.set(Calendar.HOUR_OF_DAY, cSecond.get(Calendar.HOUR_OF_DAY));
		cFirst.set(Calendar.MINUTE, cSecond.get(Calendar.MINUTE));
		cFirst.clear(Calendar.SECOND);
		cFirst.clear(Calendar.MILLISECOND);

		return cFirst.getTimeInMillis();
	}


	/**
	 * Only semi-monthly employers (ppType 2) choose between two halves. The first half is built
	 * for date's month, and date falls in half 1 if it lies within that half's start and end
	 * inclusive, otherwise in half 2. Example: first day 1 and second day 15 at 00:00, with date
	 * on day 20, falls outside day 1 00:00 to day 14 23:59 and so gets half 2. The other types
	 * ignore whichPeriod.
	 */
	public static PayPeriod getPayPeriod(Employer employer, long date) {

		int whichPeriod = 1;
		//2 = semi-monthly
		if(employer.getPpType() == 2) {

			//test to see if the date is within the 1st period
			PayPeriod payPeriod = buildPayPeriod(employer, date, 1, false);

			//test start date falls between first and second dates
			if(payPeriod != null) {

				Date first = toDate(payPeriod.getStartDate());
				Date second = toDate(payPeriod.getEndDate());
				Date start = toDate(date);

				if(start.compareTo(first) >= 0  &&  start.compareTo(second) <= 0)
					whichPeriod = 1;
				else
					whichPeriod = 2;
			}
		}

		return buildPayPeriod(employer, date, whichPeriod, false);
	}
	/**
	 * Returns null when employer is null or unsaved (id 0), when startDate is 0, or when ppType is
	 * not 0 to 3, because start and end then stay 0. ppType codes follow getPayPeriodNames: 0
	 * weekly, 1 bi-weekly, 2 semi-monthly, 3 monthly. Each end is one minute before the next
	 * boundary, so consecutive periods meet without overlap at minute resolution.
	 */
	public static PayPeriod buildPayPeriod(Employer employer, long startDate, int whichPeriod, boolean anchor) {

		long start = 0;
		long end = 0;

		PayPeriod pp = null;

		if(employer != null  &&  employer.getId() != 0     &&     startDate != 0) {

			// ppStartType 1 is the date-of-month anchor (position 1 of getPeriodAnchorNames). Any
			// other value uses the first given weekday of the month.
			if(employer.getPpType() == 3) { //monthly

				//set the start of ONE of 2 possible pp period types for monthly - depending upon start type
				if(employer.getPpStartType() == 1) {
					//January 15th - February 14th  |  February 15th - March 14th, etc...
					start = setDayOfMonthStart(employer.getPpStartValue()+1, startDate, employer.getPpTime());
					end = minusOneMinute(plusOneMonth(start));
				}
				else {
					//1st Monday to 2nd Monday
					int dayOfWeek = employer.getPpStartValue() + 1;
					// Example: anchor Monday, month starting on a Thursday: start is the 5th at
					// ppTime, and end is one minute before the first Monday of the next month.
					start = startOfNthWeekday(dayOfWeek, startDate, employer.getPpTime());
					end = minusOneMinute(startOfNthWeekday(dayOfWeek, plusOneMonth(start), employer.getPpTime()));
				}

			} else if(employer.getPpType() == 2) { //semi-monthly

				// Half 1 runs from the first configured day to one minute before the second, both
				// in startDate's month.
				if(whichPeriod == 1) {
					start = setDayOfMonthStart(employer.getPpStartValue()+1, startDate, employer.getPpTime());
					end = minusOneMinute(setDayOfMonthStart(employer.getPpStartValue2()+1, startDate, employer.getPpTime()));
				} else {
					//second period runs from the second day into the first day of the following month
					start = setDayOfMonthStart(employer.getPpStartValue2() + 1, startDate, employer.getPpTime());
					// Half 2 ends one minute before the first configured day of the following
					// month.
					end = minusOneMinute(setDayOfMonthStart(employer.getPpStartValue() + 1, plusOneMonth(startDate), employer.getPpTime()));
				}

			} else if(employer.getPpType() == 0) { //weekly

				// Example: anchor Monday at 09:00 with startDate on a Wednesday gives Monday 09:00
				// to the next Monday 08:59.
				start = startOnWeekday(employer.getPpStartValue()+1, startDate, employer.getPpTime());
				end = minusOneMinute(plusOneWeek(start));
			} else if(employer.getPpType() == 1) { //bi-weekly

				start = startOnWeekday(employer.getPpStartValue()+1, startDate, employer.getPpTime());

				//allow the period to be built from the START of the last assigned Pay Period (anchor point)
				if(anchor  &&  employer.getPpDate() != 0) {

					//get the employer configured time
					Calendar cTime = GregorianCalendar.getInstance();
					cTime.setTimeInMillis(employer.getPpTime());
					//get the stored one-time start date (last period)
					Calendar c = GregorianCalendar.getInstance();
					c.setTimeInMillis(employer.getPpDate());

					//set its time from the employer, clearing seconds
					c.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
					c.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
					// Zeroing seconds and milliseconds keeps the boundary on a whole minute, like
					// the other branches.
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);

					start = c.getTimeInMillis();
				}

				end = minusOneMinute(plusTwoWeeks(start));
			}

			//if a start or end goes unset here then generate a null Pay Period
			if(start > 0  ||  end > 0) {

				// The id is 0 here. getPeriodsFromStart and getPeriodsFromEnd rebuild the period
				// with the id returned by PayPeriodTable.add.
				pp = new PayPeriod(employer.getId(),
						start, end,
						0);
			}
		}

		return pp;
	}
	/**
	 * Builds the period that follows period. The employer is reloaded from EmployerTable on each
	 * call, and null is returned when period or its employer is missing.
	 */
	public static PayPeriod getAdjacentPayPeriod(PayPeriod period, int whichPeriod) {

		PayPeriod adjacent = null;

		if(period != null) {

			Employer employer = (new EmployerTable()).getRecord(period.getEmployerId());
			if(employer != null) {

				long newStartDate = 0;
				long newEndDate = 0;

				// Ends are one minute before the next boundary, so adding a minute lands exactly
				// on the next start. Example: an end of Sunday 23:59 gives a start of Monday
				// 00:00.
				newStartDate = plusOneMinute(period.getEndDate());

				if(employer.getPpType() == 3) { //monthly


					if(employer.getPpStartType() == 1) {

						newEndDate = minusOneMinute(setDayOfMonthStart(employer.getPpStartValue()+1,
								plusOneMonth(newStartDate), employer.getPpTime()));
					}
					else {

						newEndDate = minusOneMinute(startOfNthWeekday(employer.getPpStartValue()+1,
								plusOneMonth(newStartDate), employer.getPpTime()));
					}
				} else if(employer.getPpType() == 2) { //semi-monthly

					// whichPeriod 1 ends before the second configured day in the new start's
					// month. Any other value ends before the first configured day of the next
					// month. Example: days 1 and 15 at 00:00 with a start of day 15 and
					// whichPeriod 2 ends on the month's last day at 23:59.
					if(whichPeriod == 1) {

						newEndDate = minusOneMinute(setDayOfMonthStart(employer.getPpStartValue2()+1,
								newStartDate, employer.getPpTime()));
					} else {

						newEndDate = minusOneMinute(setDayOfMonthStart(employer.getPpStartValue()+1,
								plusOneMonth(newStartDate), employer.getPpTime()));
					}
				} else if(employer.getPpType() == 0) { //weekly

					// Weekly and bi-weekly ends are a fixed length from the new start. No weekday
					// snapping is needed because the previous period already ended on a boundary.
					newEndDate = minusOneMinute(plusOneWeek(newStartDate));
				} else if(employer.getPpType() == 1) { //bi-weekly
					newEndDate = minusOneMinute(plusTwoWeeks(newStartDate));
				}

				if(newStartDate > 0  ||  newEndDate > 0) {

					adjacent = new PayPeriod(employer.getId(),
							newStartDate, newEndDate,
							0);
				}
			}
		}
		return adjacent;
	}
	/**
	 * Mirror of getAdjacentPayPeriod: builds the period that ends one minute before period starts.
	 */
	public static PayPeriod getAdjacentPayPeriodEnd(PayPeriod period, int whichPeriod) {

		PayPeriod adjacent = null;

		if(period != null) {

			Employer employer = (new EmployerTable()).getRecord(period.getEmployerId());
			if(employer != null) {

				long newStartDate = 0;
				long newEndDate = 0;

				newEndDate = minusOneMinute(period.getStartDate());

				if(employer.getPpType() == 3) { //monthly

					// Monthly starts are computed in the month before period's start, on the
					// configured day or the first configured weekday.
					if(employer.getPpStartType() == 1)
						newStartDate = setDayOfMonthStart(employer.getPpStartValue()+1,
								minusOneMonth(period.getStartDate()), employer.getPpTime());
					else
						newStartDate = startOfNthWeekday(employer.getPpStartValue()+1,
								minusOneMonth(period.getStartDate()), employer.getPpTime());
				} else if(employer.getPpType() == 2) { //semi-monthly

					// whichPeriod 1 starts on the second configured day of newEndDate's month. Any
					// other value starts on the first configured day. Example: period starting day
					// 15 00:00 gives end day 14 23:59, and whichPeriod 2 gives start day 1 at
					// ppTime.
					if(whichPeriod == 1)
						newStartDate = setDayOfMonthStart(employer.getPpStartValue2()+1,
								newEndDate, employer.getPpTime());
					else
						newStartDate = setDayOfMonthStart(employer.getPpStartValue()+1,
								newEndDate, employer.getPpTime());
				} else if(employer.getPpType() == 0) { //weekly

					// Example: period starting Monday 09:00 gives end Monday 08:59, and start one
					// week earlier plus a minute, the prior Monday 09:00.
					newStartDate = plusOneMinute(minusOneWeek(newEndDate));
				} else if(employer.getPpType() == 1) { //bi-weekly
					newStartDate = plusOneMinute(minusTwoWeeks(newEndDate));
				}

				if(newStartDate > 0  ||  newEndDate > 0) {

					adjacent = new PayPeriod(employer.getId(),
							newStartDate, newEndDate,
							0);
				}
			}
		}
		return adjacent;
	}
	private static long minusOneMinute(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		c.add(Calendar.MINUTE, -1);
		return c.getTimeInMillis();
	}
	private static long plusOneMinute(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		c.add(Calendar.MINUTE, 1);
		return c.getTimeInMillis();
	}
	private static long minusOneWeek(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		// Adding WEEK_OF_MONTH moves by whole weeks of seven days. Calendar.add keeps the local
		// wall-clock time across daylight-saving changes, so boundaries keep their hour.
		c.add(Calendar.WEEK_OF_MONTH, -1);
		return c.getTimeInMillis();
	}
	private static long plusOneWeek(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		c.add(Calendar.WEEK_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
	private static long minusTwoWeeks(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		c.add(Calendar.WEEK_OF_MONTH, -2);
		return c.getTimeInMillis();
	}
	public static long plusTwoWeeks(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		c.add(Calendar.WEEK_OF_MONTH, +2);
		return c.getTimeInMillis();
	}
	private static long plusOneMonth(long target) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(target);
		// Calendar.add on MONTH clamps the day to the target month's length. For example, the 31st
		// plus one month in a 30-day month gives the 30th.
		c.add(Calendar.MONTH, +1);
		return c.getTimeInMillis();
	}
	private static long minusOneMonth(long target) {

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(target);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}
	/**
	 * Finds the first occurrence of weekday in start's month. It moves to the 1st at midnight,
	 * walks forward at most seven days, then applies startTime's hour and minute.
	 */
	private static long startOfNthWeekday(int weekday, long start, long startTime) {

		//set the start date to the first given weekday of the month
		int iterations = 0;
		start = startOfMonth(start);
		while(iterations < 7  &&  getDayOfWeek(start) != weekday) {
			start = nextDay(start);
			iterations++;
		}
		return mergeDateAndTime(start, startTime);
	}
	public static long getRangeEnd(int range, Bundle bundle) {

		// Uses the same range codes as getRangeStart and returns the last second of the range's
		// final day.
		Calendar end = Calendar.getInstance();
		//9 = custom range
		if(range == 9  &&  bundle != null && bundle.containsKey("endDate"))
			end.setTimeInMillis(bundle.getLong("endDate"));

		end.set(Calendar.HOUR_OF_DAY, 0);
		end.clear(Calendar.MINUTE);
		end.clear(Calendar.SECOND);
		end.clear(Calendar.MILLISECOND);

		switch(range) {
			case 1: //this week
				//back up to starting day of week and then jump ahead 6 days
				end.add(Calendar.DAY_OF_MONTH, -((end.get(Calendar.DAY_OF_WEEK) - end.getFirstDayOfWeek() + 7) % 7));
				end.add(Calendar.DAY_OF_MONTH, 6);
				break;
			case 2: //this month
				end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case 3: //this year
				// getActualMaximum gives 365 or 366 for the calendar's year.
				end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			case 4: //yesterday
				end.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 5: //last week
				end.add(Calendar.DAY_OF_MONTH, -7);
				end.add(Calendar.DAY_OF_MONTH, -((end.get(Calendar.DAY_OF_WEEK) - end.getFirstDayOfWeek() + 7) % 7));
				end.add(Calendar.DAY_OF_MONTH, 6);
				break;
			case 6: //last month
				end.add(Calendar.MONTH, -1);
				end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case 7: //last year
				// Rolls the year back by one, as getRangeStart does, so that code 7's start and
				// end fall in the same year.
				end.roll(Calendar.YEAR, false);
				end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			default:
				break;
		}
		// Every range, including the unchanged default codes, ends at 23:59:59.000 of its final
		// day.
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 0);
		return end.getTimeInMillis();
	}
	public static long startOfMonth(long date) {
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return startOfDay(c.getTimeInMillis());
	}
	/**
	 * Returns midnight at the start of the month's last day, not its end. formatDateRange compares
	 * it against startOfDay values for that reason.
	 */
	public static long endOfMonth(long date) {
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return startOfDay(c.getTimeInMillis());
	}
	public static long startOfWeek(long date) {

		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

		//back up to starting day of week
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		return c.getTimeInMillis();
	}
	public static long endOfWeek(long date) {

		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

		//back up to starting day of week, jump ahead a week and back one day
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		// First day plus one week minus one day is the week's last day. The time is then set to
		// 23:59:00.
		c.setTimeInMillis(previousDay(plusOneWeek(c.getTimeInMillis())));

		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();
	}
	public static long truncateSeconds(long date) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	public static Calendar truncateToDay(Calendar c) {
		// Works on a clone, so the caller's Calendar is left unchanged and only the returned copy
		// is at midnight.
		Calendar cal = (Calendar) c.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		return cal;
	}
	public static int getDayOfWeek(long date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date);
		// Returns a Calendar constant, SUNDAY = 1 through SATURDAY = 7.
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	public static long nextDay(long date) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(date);
		// Adding one DAY_OF_WEEK advances one calendar day at the same local time, which can be 23
		// or 25 hours across a daylight-saving change.
		c.add(Calendar.DAY_OF_WEEK, 1);

		return c.getTimeInMillis();
	}
	public static long previousDay(long date) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(date);
		c.add(Calendar.DAY_OF_WEEK, -1);

		return c.getTimeInMillis();
	}
	/**
	 * Compares year, month and day in the default time zone, so 23:59 and 00:01 of the next day
	 * are different days even though they are two minutes apart.
	 */
	public static boolean isSameDay(long date1, long date2) {

		Calendar first = Calendar.getInstance(); first.setTimeInMillis(date1);
		Calendar second = Calendar.getInstance(); second.setTimeInMillis(date2);
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                           &&
		   first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                           &&
		   first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
	}
	public static long minutesBetween(long start, long end) {
		// Integer division truncates toward zero. Example: 90 seconds gives 1, and an end 90
		// seconds before the start gives -1.
		return (end  -  start) / 60000;
	}
	public static double minutesToHours(long totalMinutes) {
		return (double) totalMinutes / (double) 60;
	}
	public static String formatDecimalHours(long totalMinutes) {
		// Example: 90 minutes gives "1.50", and 10 minutes gives "0.17".
		return new DecimalFormat("0.00").format(minutesToHours(totalMinutes));
	}
	public static Date toDate(long date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(date);
		return calendar.getTime();
	}
	/**
	 * Splits milliseconds into whole hours, minutes within the hour and seconds within the minute,
	 * each padded to two digits and followed by its unit string. Hours are not wrapped, so they
	 * can exceed 99. Example: 3,725,000 ms gives 01, 02 and 05.
	 */
	public static String formatElapsed(long totalMilliseconds) {

		Context context = App.getInstance();
		//parts of the input quantity represent different units!
		int hours = (int) (totalMilliseconds / 3600000);
		int minutes = (int) (totalMilliseconds / 60000) % 60;
		int seconds = (int) (totalMilliseconds / 1000) % 60;

		DecimalFormat df = new DecimalFormat("00");
		return df.format(hours) + context.getString(R.string.hour) + " "
				+
				df.format(minutes) + context.getString(R.string.minute) + " "
				+
				df.format(seconds) + context.getString(R.string.second);
	}
	/**
	 * duration is in minutes. The hours-and-minutes form is chosen when the stored preference
	 * equals the durationFormat string, and that same string is the default when no preference is
	 * stored. Otherwise decimal hours are shown, for example 135 giving "2.25" followed by the
	 * hour string.
	 */
	public static String formatDuration(long duration) {

		final String DEFAULT_VALUE = App.getInstance().getString(R.string.durationFormat);
		final String HH_MM = App.getInstance().getString(R.string.durationFormat);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
		String prefFormat = prefs.getString("pref_DurationFormat", DEFAULT_VALUE);

		boolean HH_MM_format = prefFormat.equals(HH_MM) ? true : false;

		// Integer division truncates toward zero, and the minutes are made positive, so -90 gives
		// hours -1 and minutes 30, formatted as "-01" and "30".
		int hours = (int) duration / 60;
		int minutes = (int) duration % 60;
		minutes = Math.abs(minutes);

		if(HH_MM_format) {

			DecimalFormat df = new DecimalFormat("00");
			return df.format(hours) + App.getInstance().getString(R.string.hour) + " "
					+ df.format(minutes) + App.getInstance().getString(R.string.minute);
		}
		else {

			double hoursAndFractionOfHours = minutesToHours(duration);
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			return decimalFormat.format(hoursAndFractionOfHours) + " " + App.getInstance().getString(R.string.hour);
		}
	}


	public static String getWeekdayName(long c) {

		SimpleDateFormat sdf = new SimpleDateFormat("E", new LocaleHelper().getLocale());

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(c);
		String result = sdf.format(cal.getTime());
		// Upper-cases only the first character of the abbreviated weekday name, which the "E"
		// pattern gives in the helper's locale.
		return result.substring(0, 1).toUpperCase() + result.substring(1);
	}
	public static ArrayList<String> getShortWeekdayNames() {

		ArrayList<String> weekdays = new ArrayList<>();
		DateFormatSymbols symbols = new DateFormatSymbols(new LocaleHelper().getLocale());
		// getShortWeekdays is indexed by Calendar day constants, and its index 0 is empty.
		// Dropping blank entries leaves seven names starting with Sunday, so position + 1 equals
		// the Calendar weekday.
		String[] dayNames = symbols.getShortWeekdays();
		//skip the empty entries of the array
		for(String name : dayNames) {
			if(!name.trim().isEmpty())
				weekdays.add(name);
		}
		return weekdays;
	}
	public static ArrayList<String> getDayOfMonthOptions() {

		ArrayList<String> days = new ArrayList<>();

		// Produces "1" to "28". Position + 1 is the day number, and every listed day exists in
		// every month.
		for(int i = 1;  i < 29;  i++) {
			days.add(Integer.toString(i));
		}
		return days;
	}


	/**
	 * Picks a format by comparing the start's and end's years and months. A single whole month
	 * shows only month and year, days within one month show both days and then month and year,
	 * different months in one year add month names and show the year once, and different years use
	 * the platform's medium date format for both ends.
	 */
	public static String formatDateRange(Context context, long startDate, long endDate) {

		Locale locale = (new LocaleHelper()).getLocale();
		SimpleDateFormat dayPatternShort    = new SimpleDateFormat("EEE", locale);
		SimpleDateFormat dayNumberPattern   = new SimpleDateFormat("d", locale);
		SimpleDateFormat monthPatternShort  = new SimpleDateFormat("MMM", locale);
		SimpleDateFormat yearPattern        = new SimpleDateFormat("y", locale);
		// The "LLLL" pattern gives the stand-alone full month name.
		SimpleDateFormat monthYearPattern   = new SimpleDateFormat("LLLL yyyy", locale);

		Calendar cal = GregorianCalendar.getInstance();
		//start year and month nums
		cal.setTimeInMillis(startDate);
		int startYear  = cal.get(Calendar.YEAR);
		int startMonth = cal.get(Calendar.MONTH);
		//end year and month nums
		cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(endDate);
		int endYear    = cal.get(Calendar.YEAR);
		int endMonth   = cal.get(Calendar.MONTH);

		String range;

		if(startYear == endYear) {

			if(startMonth == endMonth) {

				// The whole-month test compares midnights: the start must be on the 1st and the
				// end on the month's last day.
				if(startOfDay(startDate) == startOfMonth(startDate)
						&&
						startOfDay(endDate) == endOfMonth(endDate)) {
					//the range covers the whole month:  January 2019
					range = monthYearPattern.format(startDate);
				}
				else {
					//days within one month:  1 Mon - 7 Sun    January 2019
					range = dayNumberPattern.format(startDate) + " " + dayPatternShort.format(startDate) + " - ";
					range = range + dayNumberPattern.format(endDate) + " " + dayPatternShort.format(endDate) + "    ";
					range = range + monthYearPattern.format(startDate);
				}
			}
			else {

				//1 Jan Mon - 7 Feb Sun    2019
				range = dayNumberPattern.format(startDate) + " " + monthPatternShort.format(startDate) + " " + dayPatternShort.format(startDate) + " - ";
				range = range + dayNumberPattern.format(endDate) + " " + monthPatternShort.format(endDate) + " " + dayPatternShort.format(endDate) + "    ";
				range = range + yearPattern.format(startDate);
			}
		}
		else {

			java.text.DateFormat dateFormat;
			//one pay period spanning year boundary  - Dec 30, 2019 Mon - Jan 5, 2020 Sun
			dateFormat = DateFormat.getMediumDateFormat(context);
			range = dateFormat.format(startDate) + " " + dayPatternShort.format(startDate) + "  -  ";
			dateFormat = DateFormat.getMediumDateFormat(context);
			range = range + dateFormat.format(endDate) + " " + dayPatternShort.format(endDate);
		}

		return range;
	}


	/**
	 * Returns two slots. Slot 0 is the period after the stored one that holds timeWithinPeriod,
	 * and slot 1 is filled only when a semi-monthly pair was built here. Both stay null when no
	 * stored period is found for the time.
	 */
	public static PayPeriod[] getPeriodsFromStart(long timeWithinPeriod) {

		fallbackUsed = false;
		PayPeriod[] currentPayPeriods = new PayPeriod[2];

		currentPayPeriods[0] = (new PayPeriodTable()).getRecord(timeWithinPeriod);

		if(currentPayPeriods[0] != null) {

			PayPeriod search = (new PayPeriodTable()).getNextPeriod(currentPayPeriods[0]);
			if(search != null) {
				// A stored next period is returned as it is, with slot 1 null and fallbackUsed
				// left false.
				currentPayPeriods[0] = search;
			}
			else {
				//the 'search' was a failure so 'ON THE FLY' build pay periods
				Employer owner = (new EmployerTable()).getRecord(currentPayPeriods[0].getEmployerId());
				PayPeriod firstHalf = (owner != null && owner.getPpType() == 2)
						? buildPayPeriod(owner, currentPayPeriods[0].getStartDate(), 1, false) : null;
				// Rebuilds half 1 for the existing period's start date. A matching start means the
				// existing period is half 1, so the next is half 2. For other pay types firstHalf
				// is null and whichPeriod is 1, which they ignore.
				int nextHalf = (firstHalf != null && firstHalf.getStartDate() == currentPayPeriods[0].getStartDate()) ? 2 : 1;
				currentPayPeriods[0] = getAdjacentPayPeriod(currentPayPeriods[0], nextHalf);

				//save the pay period
				long id = (new PayPeriodTable()).add(currentPayPeriods[0]);

				//keep the id of the saved record
				currentPayPeriods[0] = new PayPeriod(currentPayPeriods[0].getEmployerId(),
						currentPayPeriods[0].getStartDate(),
						currentPayPeriods[0].getEndDate(),
						id);
				Employer employer = (new EmployerTable()).getRecord(currentPayPeriods[0].getEmployerId());


				//semi-monthly employers get the second period too
				if(employer.getPpType() == 2) {

					// The other half is built from the one just saved, so it starts one minute
					// after that one ends.
					PayPeriod newPeriod = getAdjacentPayPeriod(currentPayPeriods[0], 3 - nextHalf);
					//save the pay period
					id = (new PayPeriodTable()).add(newPeriod);

					//keep the id of the saved record
					currentPayPeriods[1] = new PayPeriod(newPeriod.getEmployerId(),
							newPeriod.getStartDate(),
							newPeriod.getEndDate(),
							id);
				}

				fallbackUsed = true;
			}
		}


		return currentPayPeriods;
	}
	/**
	 * Mirror of getPeriodsFromStart that looks up and, if needed, builds and saves the period
	 * before the stored one.
	 */
	public static PayPeriod[] getPeriodsFromEnd(long timeWithinPeriod) {

		fallbackUsed = false;
		PayPeriod[] currentPayPeriods = new PayPeriod[2];

		currentPayPeriods[0] =
				(new PayPeriodTable()).getRecord(timeWithinPeriod);

		if(currentPayPeriods[0] != null) {

			PayPeriod search = (new PayPeriodTable()).getPrevPeriod(currentPayPeriods[0]);
			if(search != null) {
				currentPayPeriods[0] = search;
			}
			else {
				//the 'search' was a failure so 'ON THE FLY' build pay periods
				Employer owner = (new EmployerTable()).getRecord(currentPayPeriods[0].getEmployerId());
				PayPeriod firstHalf = (owner != null && owner.getPpType() == 2)
						? buildPayPeriod(owner, currentPayPeriods[0].getStartDate(), 1, false) : null;
				// A start different from the rebuilt half 1 means the existing period is half 2,
				// and prevHalf becomes 2.
				int prevHalf = (firstHalf != null && firstHalf.getStartDate() != currentPayPeriods[0].getStartDate()) ? 2 : 1;
				currentPayPeriods[0] = getAdjacentPayPeriodEnd(currentPayPeriods[0], prevHalf);

				//save the pay period
				long id = (new PayPeriodTable()).add(currentPayPeriods[0]);

				//keep the id of the saved record
				currentPayPeriods[0] = new PayPeriod(currentPayPeriods[0].getEmployerId(),
						currentPayPeriods[0].getStartDate(),
						currentPayPeriods[0].getEndDate(),
						id);
				Employer employer = (new EmployerTable()).getRecord(currentPayPeriods[0].getEmployerId());


				//semi-monthly employers get the second period too
				if(employer.getPpType() == 2) {

					// The other half is built back from the one just saved.
					PayPeriod newPeriod = getAdjacentPayPeriodEnd(currentPayPeriods[0], 3 - prevHalf);
					//save the pay period
					id = (new PayPeriodTable()).add(newPeriod);

					//keep the id of the saved record
					currentPayPeriods[1] = new PayPeriod(newPeriod.getEmployerId(),
							newPeriod.getStartDate(),
							newPeriod.getEndDate(),
							id);
				}

				fallbackUsed = true;
			}
		}


		return currentPayPeriods;
	}
	/**
	 * The list positions are the ppType codes 0 to 3 that buildPayPeriod tests.
	 */
	public static ArrayList<String> getPayPeriodNames() {

		ArrayList<String> ppChoiceAL = new ArrayList<>();
		ppChoiceAL.add(App.getInstance().getString(R.string.pp_weekly));
		ppChoiceAL.add(App.getInstance().getString(R.string.pp_bi_weekly));
		ppChoiceAL.add(App.getInstance().getString(R.string.pp_semi_monthly));
		ppChoiceAL.add(App.getInstance().getString(R.string.pp_monthly));
		return ppChoiceAL;
	}
	/**
	 * Position 1, date of month, matches the ppStartType == 1 test in buildPayPeriod.
	 */
	public static ArrayList<String> getPeriodAnchorNames() {

		ArrayList<String> anchorChoiceAL = new ArrayList<>();
		anchorChoiceAL.add(App.getInstance().getString(R.string.pp_day_of_week));
		anchorChoiceAL.add(App.getInstance().getString(R.string.pp_date_of_month));
		return anchorChoiceAL;
	}


	/**
	 * The list positions are the range codes 0 to 9 used by getRangeStart and getRangeEnd.
	 */
	public static ArrayList<String> getPeriodOptions() {
		ArrayList<String> durationOptions = new ArrayList<>();

		durationOptions.add(App.getInstance().getString(R.string.period_today));
		durationOptions.add(App.getInstance().getString(R.string.period_this_week));
		durationOptions.add(App.getInstance().getString(R.string.period_this_month));
		durationOptions.add(App.getInstance().getString(R.string.period_this_year));
		durationOptions.add(App.getInstance().getString(R.string.period_yesterday));
		durationOptions.add(App.getInstance().getString(R.string.period_last_week));
		durationOptions.add(App.getInstance().getString(R.string.period_last_month));
		durationOptions.add(App.getInstance().getString(R.string.period_last_year));
		durationOptions.add(App.getInstance().getString(R.string.period_all));
		durationOptions.add(App.getInstance().getString(R.string.period_custom));

		return durationOptions;
	}

	public static String formatTime(long time) {

		// Follows the device's 24-hour setting, for example "14:05" against "02:05" with a marker.
		String clockPattern = DateFormat.is24HourFormat(App.getInstance().getApplicationContext()) ? "HH:mm" : "hh:mm a";
		SimpleDateFormat timeFormatter = new SimpleDateFormat(clockPattern, new LocaleHelper().getLocale());
		// SimpleDateFormat.format accepts a Number as epoch milliseconds, hence the Long wrapper.
		return timeFormatter.format(Long.valueOf(time));
	}


	/**
	 * The dialog shows start and end date fields, each opening a DatePickerFragment. The dialog is
	 * that picker's listener, and pickingStart tells onDateSet which field to update. setListener
	 * must be called before showing, or onCreateDialog returns null.
	 */
	public static class CustomPeriodDialog extends android.support.v4.app.DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		private PeriodListener listener;
		/**
		 * When true, listener is cast to a support Fragment, and otherwise to a FragmentActivity,
		 * so listener must also be of the matching type.
		 */
		private boolean hostIsActivity = true;
		/**
		 * Stored and returned by getSpinner. The dialog itself never reads it.
		 */
		private SpinnerPlus spinner;


		private Bundle savedState;


		private long startDate;
		private long endDate;
		/**
		 * Set by the field that opened the picker and read when the picker reports a date.
		 */
		private boolean pickingStart;

		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}
		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}
		public void setSpinner(SpinnerPlus spinner) {
			this.spinner = spinner;
		}
		public void setListener(PeriodListener o) {
			this.listener = o;
		}
		public long getStartDate() { return this.startDate; }
		public long getEndDate()   { return this.endDate;   }
		public SpinnerPlus getSpinner() { return this.spinner; }
		public void setHostIsActivity(boolean hostIsActivity) {
			this.hostIsActivity = hostIsActivity;
		}
		public void setSavedState(Bundle savedState) {
			this.savedState = savedState;
		}


		// implements DatePickerDialog.OnDateSetListener START
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day) {

			// Only year, month and day are replaced, so the field keeps its existing time of day.
			// month is zero-based, as both DatePicker and Calendar use it.
			GregorianCalendar c = new GregorianCalendar();

			if(pickingStart) {

				c.setTimeInMillis(startDate);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);

				startDate = c.getTimeInMillis();
				//set
				EditText editText = (EditText) getDialog().findViewById(R.id.startDateEdit);
				editText.setText(
				  DateFormat.getDateFormat(App.getInstance().getApplicationContext())
						.format(Long.valueOf(c.getTimeInMillis()))
				);

				//AUTO ADJUST END DATE IF START DATE SUPERSEDES IT
				//if the new start date after the old end date
				if(toDate(startDate).after(toDate(endDate))) {

					// Keeps the start no later than the end. Example: start moved to day 20 with
					// end on day 10 makes the end day 20 as well.
					endDate = startDate;

					editText = (EditText) getDialog().findViewById(R.id.endDateEdit);
					editText.setText(
							DateFormat.getDateFormat(App.getInstance().getApplicationContext())
									.format(Long.valueOf(c.getTimeInMillis()))
					);
				}
			}
			else {
				c.setTimeInMillis(endDate);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);

				endDate = c.getTimeInMillis();
				//set
				EditText editText = (EditText) getDialog().findViewById(R.id.endDateEdit);
				editText.setText(
						DateFormat.getDateFormat(App.getInstance().getApplicationContext())
								.format(Long.valueOf(c.getTimeInMillis()))
				);

				//AUTO ADJUST START DATE IF END DATE SUPERSEDES IT
				//if the new end date before the old start date
				if(toDate(endDate).before(toDate(startDate))) {

					// Keeps the end no earlier than the start. c holds the new end date here, so
					// both fields show the same day.
					startDate = endDate;

					editText = (EditText) getDialog().findViewById(R.id.startDateEdit);
					editText.setText(
							DateFormat.getDateFormat(App.getInstance().getApplicationContext())
									.format(Long.valueOf(c.getTimeInMillis()))
					);
				}
			}
		}
		//implements DatePickerDialog.OnDateSetListener END


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			android.support.v7.app.AlertDialog dialogBuilder = null;

			if(listener != null) {

				// The dialog can be dismissed without choosing, in which case the listener is not
				// called.
				setCancelable(true);
				android.support.v7.app.AlertDialog.Builder
				  builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.nortaria_custom_period, null);
				builder.setView(view);


				//default to now when no date was given
				if(startDate == 0)
					startDate = Calendar.getInstance().getTimeInMillis();

				final EditText txtStartDate = (EditText) view.findViewById(R.id.startDateEdit);
				txtStartDate.setText(DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(Long.valueOf(startDate)));
				txtStartDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//remember which date the picker edits
						pickingStart = true;
						DatePickerFragment picker = new DatePickerFragment();
						Bundle args = new Bundle();
						// The picker reads the date it opens on from the "mDate" argument.
						args.putLong("mDate", startDate);
						picker.setArguments(args);

						picker.setOnDateSetListener((DatePickerDialog.OnDateSetListener) CustomPeriodDialog.this);
						if(hostIsActivity)
							picker.setContext(((android.support.v4.app.Fragment) listener).getActivity());
						else
							picker.setContext((android.support.v4.app.FragmentActivity) listener);
						try {
							picker.show(hostIsActivity ? ((android.support.v4.app.Fragment) listener).getFragmentManager() : ((android.support.v4.app.FragmentActivity) listener).getSupportFragmentManager(), "start date picker");
						} catch(Exception e) {
							//ignored
						}
					}
				});

				//default to now when no date was given
				if(endDate == 0)
					endDate = Calendar.getInstance().getTimeInMillis();

				EditText txtEndDate = (EditText) view.findViewById(R.id.endDateEdit);
				txtEndDate.setText(DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(Long.valueOf(endDate)));
				txtEndDate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//remember which date the picker edits
						pickingStart = false;
						DatePickerFragment picker = new DatePickerFragment();
						Bundle args = new Bundle();
						args.putLong("mDate", endDate);
						picker.setArguments(args);

						picker.setOnDateSetListener((DatePickerDialog.OnDateSetListener) CustomPeriodDialog.this);
						if(hostIsActivity)
							picker.setContext(((android.support.v4.app.Fragment) listener).getActivity());
						else
							picker.setContext((android.support.v4.app.FragmentActivity) listener);
						try {
							picker.show(hostIsActivity ? ((android.support.v4.app.Fragment) listener).getFragmentManager() : ((android.support.v4.app.FragmentActivity) listener).getSupportFragmentManager(), "end date picker");
						} catch(Exception e) {
							//ignored
						}
					}
				});


				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								//hand the chosen range to the listener
								listener.onPeriodSelected(CustomPeriodDialog.this);
							}
				});

				dialogBuilder = builder.create();
			}

			return dialogBuilder;
		}
	}

}
