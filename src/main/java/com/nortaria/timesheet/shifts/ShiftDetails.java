/*
 * Holds one shift's ids, dates, pay figures and display names for a list row, and derives regular
 * and holiday overtime multipliers from the stored overtime settings. Values arrive through the
 * constructor and three setters that each fill separate fields. The two compute methods read only
 * fields that setOvertimeValues assigns, so both return 0.0 until it has run. A Bundle attached
 * with setSavedState lets restoreOldValues roll back the employer, employee, dates and combination
 * type, and whichever of setOvertimeValues and restoreOldValues ran last decides combiType.
 */
package com.nortaria.timesheet.shifts;

import android.os.Bundle;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * Shift record for a list row. It is filled in stages: the constructor sets ids and dates, then
 * setOvertimeValues, setRegularValues and setDisplayValues add the rest. Each getter returns zero, false or null until
 * the setter that assigns its field has run.
 */
public class ShiftDetails extends ListItem2 {
	
	private long startDate;
	private long endDate;
	private long employerId;
        private long employeeId;
        /**
         * Selects the branch in computeRegularRate and computeHolidayRate, where 0 takes the
         * stored multipliers directly. Both setOvertimeValues and restoreOldValues write it.
         */
        private long combiType;
        private long overUnderTime;
        private long otMultiplierPeriodHour;
        private long otMultiplier2PeriodHour;
        private long otMultiplierHour;
        private long stDuration;
        private long stBreaks;
        
        private long otHours;
        private long otHours2;
        private long otMultiplier2Hour;
        
        private Money otRate;
        private Money otRate2;
        private Money otPay;
        private Money otPay2;
        private Money epTotal;
        private Money dTotal;
        private Money regularPay;
        private Money hourlyRate;
	private long shiftTypeId;
	private long projectId;
	private String comment;
        private long regularHours;
        private long breaks;
        
	private float otMultiplier;
	private float otMultiplier2;
        private float otMultiplierPeriod;
        private float otMultiplier2Period;
        private boolean active;
        /**
         * Only consulted when combiType is non-zero; it switches the compute methods from always
         * using the period multiplier to the hour-threshold checks.
         */
        private boolean otCount;
        private boolean otSeventhDay;
        
        private String shiftTypeName;
        private String projectName;
        private String employerName;
        private String employeeName;
        private int timeTypeColor;
        
        /**
         * Holds the "old" values that restoreOldValues reads back; it stays null, making that
         * method do nothing, until setSavedState is called.
         */
        private Bundle savedState;
        
        public String getShiftTypeName() {
            return shiftTypeName; 
        }
        
        public String getProjectName() {
            return projectName; 
        }
        
        public long getStDuration() {
            return stDuration;
        }
        
        public long getStBreaks() {
            return stBreaks;
        }
        
        public Money getEpTotal() {
            return epTotal;
        }

        public Money getDTotal() {
        return dTotal;
        }

        public int getTimeTypeColor() {
        return timeTypeColor;
        }
        
	public ShiftDetails(long startDate, long endDate, long employerId,
			long employeeId, long shiftTypeId, long projectId,
			String comment, long itemId) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.employerId = employerId;
		this.employeeId = employeeId;
		this.shiftTypeId = shiftTypeId;
		this.projectId = projectId;
		this.comment = comment;
		// id is inherited from ListItem2 and is separate from regularHours, which setRegularValues sets.
		this.id = itemId;
	}
	
        public long getOverUnderTime() {
            return overUnderTime;
        }
    
        public float getOtMultiplierPeriod() {
        return otMultiplierPeriod;
        }

        public float getOtMultiplier2Period() {
        return otMultiplier2Period;
        }
    
        public long getOtMultiplierPeriodHour() {
        return(otMultiplierPeriodHour);
        }
    
        public long getOtMultiplier2PeriodHour() {
        return(otMultiplier2PeriodHour);
        }
    
        public boolean isOtCount() {
        return otCount;
        }
        
        public boolean isOtSeventhDay() {
        return (otSeventhDay);
        }
        
        public long getOtMultiplierHour() {
        return otMultiplierHour;
        }
    
        public Bundle getSavedState() {
            return savedState;
        }
    
        /**
         * Restores only employerId, employeeId, startDate, endDate and combiType. The shift type,
         * project, comment and overtime figures keep their current values.
         */
        public void restoreOldValues() {
           if (null != savedState) {
              // Android's Bundle.getLong yields 0 for a missing key, so a bundle lacking any of
              // these keys zeroes that field rather than leaving it unchanged.
              employerId = savedState.getLong("oldEmployerId");
              employeeId = savedState.getLong("oldEmployeeId");
              startDate = savedState.getLong("oldStartDate");
              endDate = savedState.getLong("oldEndDate");
              // The key is "oldOtCombiType" while the field is combiType. Running this after
              // setOvertimeValues replaces the combination type that setOvertimeValues stored.
              combiType = savedState.getLong("oldOtCombiType");
           }
       }
        
	// Picks the regular rate according to the overtime combination type.
	public float computeRegularRate() {
                        
        float result;
                
        // This starting value survives only in the otCount branch when neither hour check passes.
        // For example, otMultiplierPeriodHour 0 and otMultiplierHour 0 give 0.0.
        result = otMultiplierPeriodHour;
        // A combination type of 0 means the stored otMultiplier is used as is; otMultiplierPeriod,
        // otMultiplierPeriodHour and otMultiplierHour are then ignored.
        if (0 == combiType) {
            result = otMultiplier;
        } else if (otCount) {
            if (otMultiplierPeriodHour > 0) { result = otMultiplierPeriod; }
            // This check comes after the otMultiplierPeriodHour check, so when both values are positive
            // otMultiplier wins over otMultiplierPeriod. Swapping the two lines changes the result.
            if (otMultiplierHour > 0) { result = otMultiplier; }
        } else {
            // With a non-zero type and otCount false, the period multiplier is returned no matter
            // what the hour fields hold. For example, otMultiplierPeriod 1.5 and otMultiplierHour
            // 8 give 1.5.
            result = (otMultiplierPeriod);
        }
        
        return result;
    }

    // Picks the holiday rate according to the overtime combination type.
    public float computeHolidayRate() {

        float result;
                
        // As in computeRegularRate, this value is returned only when otCount is set and neither
        // otMultiplier2PeriodHour nor otMultiplier2Hour is positive.
        result = otMultiplier2PeriodHour;

        // This mirrors computeRegularRate: type 0 means the stored otMultiplier2 is used as is.
        if (0 == combiType) {
            result = otMultiplier2;
        } else if (otCount) {
            if (otMultiplier2PeriodHour > 0) { result = otMultiplier2Period; }
            // This check comes after the otMultiplier2PeriodHour check, so when both are positive
            // otMultiplier2 wins over otMultiplier2Period.
            if (otMultiplier2Hour > 0) { result = otMultiplier2; }
        } else {
            // Non-zero type without otCount always yields otMultiplier2Period.
            result = otMultiplier2Period;
        }

        return result;
    }
 
	public long getStartDate() {
		return startDate;
	}

	/**
	 * Assigns every field that the two compute methods read, so it must run before they give
	 * meaningful results. Parameters go to the same-named fields one for one, with otPay and
	 * otPay2 later read through getOvertimePay and getDoubleTimePay.
	 */
	public void setOvertimeValues(float otMultiplier,
			float otMultiplier2, long otHours, long otHours2,
                long otMultiplier2Hour, Money otRate,
                Money otRate2, Money otPay,
                Money otPay2, boolean active,
                long combiType, long overUnderTime,
                float otMultiplierPeriod, float otMultiplier2Period,
                long otMultiplierPeriodHour, long otMultiplier2PeriodHour,
                boolean otCount, boolean otSeventhDay,
		long otMultiplierHour) {

             this.otMultiplier = otMultiplier;
             this.otMultiplier2 = otMultiplier2;
             this.otHours = otHours;
             this.otHours2 = otHours2;
             this.otMultiplier2Hour = otMultiplier2Hour;
             this.otRate = otRate;
             this.otRate2 = otRate2;
             this.otPay = otPay;
             this.otPay2 = otPay2;
             this.active = active;
             // This overwrites any combiType previously restored from the saved bundle.
             this.combiType = combiType;
             this.overUnderTime = overUnderTime;
             this.otMultiplierPeriod = otMultiplierPeriod;
             this.otMultiplier2Period = otMultiplier2Period;
             this.otMultiplierPeriodHour = otMultiplierPeriodHour;
             this.otMultiplier2PeriodHour = otMultiplier2PeriodHour;
             this.otCount = otCount;
             this.otSeventhDay = otSeventhDay;
             this.otMultiplierHour = otMultiplierHour;
	}
        
	/**
	 * Stores the regular hours, rate, pay and breaks. getStDuration and getStBreaks return 0 until this
	 * runs.
	 */
	public void setRegularValues(long regularHours, Money hourlyRate, Money regularPay, long breaks, long stDuration, long stBreaks) {
            this.regularHours = regularHours; 
            this.regularPay = regularPay;
            this.hourlyRate = hourlyRate;
            this.breaks = breaks;
            this.stDuration = stDuration; 
            this.stBreaks = stBreaks; 
        }
        
	/**
	 * This stores the bundle itself, so later changes to it show up in restoreOldValues. Passing
	 * null disables restoring.
	 */
	public void setSavedState(Bundle bundle) {
            this.savedState = bundle; 
        }
        
	/**
	 * Names, colour and the two totals are only stored here, and the constructor does not set
	 * them. Until this runs, getTimeTypeColor returns 0 and the name and total getters return
	 * null.
	 */
	public void setDisplayValues(String employerName, String employeeName, String shiftTypeName, String projectName, int timeTypeColor, Money epTotal, Money dTotal) {
            this.employerName = employerName;
            this.employeeName = employeeName;
            this.shiftTypeName = shiftTypeName; 
            this.projectName = projectName; 
            this.timeTypeColor = timeTypeColor; 
            this.epTotal = epTotal; 
            this.dTotal = dTotal; 
        }
        
        
	public long getEndDate() {
		return endDate;
	}

	public long getEmployerId() {
		return employerId;
	}

	public long getEmployeeId() {
		return employeeId;
	}

	public long getShiftTypeId() {
		return shiftTypeId;
	}

	public long getProjectId() {
		return projectId;
	}

	public String getComment() {
		return comment;
	}

	public long getRegularHours() {
		return regularHours;
	}

	public Money getRegularPay() {
		return regularPay;
	}

	public Money getHourlyRate() {
		return hourlyRate;
	}

	public long getBreaks() {
		return breaks;
	}

	public float getOtMultiplier() {
		return otMultiplier;
	}

	public float getOtMultiplier2() {
		return otMultiplier2;
	}

	public long getOtHours() {
		return otHours;
	}

	public long getOtHours2() {
		return otHours2;
	}

	public long getOtMultiplier2Hour() {
		return otMultiplier2Hour;
	}

	public Money getOtRate() {
		return otRate;
	}

	public Money getOtRate2() {
		return otRate2;
	}

	/**
	 * The getter name differs from the field; it returns otPay, assigned by setOvertimeValues.
	 */
	public Money getOvertimePay() {
		return otPay;
	}

	/**
	 * This returns otPay2, the second overtime pay passed to setOvertimeValues.
	 */
	public Money getDoubleTimePay() {
		return otPay2;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The value reflects whichever of setOvertimeValues or restoreOldValues last assigned it.
	 */
	public long getCombiType() {
		return combiType;
	}

	public String getEmployerName() {
		return employerName;
	}

	public String getEmployeeName() {
		return employeeName;
	}


        
}
