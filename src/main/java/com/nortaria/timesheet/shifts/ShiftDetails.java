package com.nortaria.timesheet.shifts;

import android.os.Bundle;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * Shift record for a list row. It is filled in stages: the constructor sets ids and dates, then
 * setRates, setRowData and setLabels add the rest. Each getter returns zero, false or null until
 * the setter that assigns its field has run.
 */
public class ShiftDetails extends ListItem2 {
	
	private long startDate;
	private long endDate;
	private long employerId;
        private long employeeId;
        private long combiType;
        private long lunchDuration;
        private long shiftStart;
        private long shiftEnd;
        private long breakLength;
        private long cutoff;
        private long graceEnd;
        
        private long startEpoch;
        private long endEpoch;
        private long nightStart;
        
        private Money leftShift;
        private Money rightShift;
        private Money upperShift;
        private Money lowerShift;
        private Money prevShift;
        private Money nextShift;
        private Money parentShift;
        private Money childShift;
	private long unitId;
	private long costCentre;
	private String note;
        private long rowId;
        private long sequence;
        
	private float regularRate;
	private float holidayRate;
        private float payRate;
        private float overtimeRate;
        private boolean active;
        private boolean split;
        private boolean holiday;
        
        private String startLabel;
        private String endLabel;
        private String employerName;
        private String employeeName;
        private int payType;
        
        private Bundle savedState;
        
        public String getEndLabel() {
            return endLabel; 
        }
        
        public String getStartLabel() {
            return startLabel; 
        }
        
        public long getCutoff() {
            return cutoff;
        }
        
        public long getGraceEnd() {
            return graceEnd;
        }
        
        public Money getPrevShift() {
            return prevShift;
        }

        public Money getNextShift() {
        return nextShift;
        }

        public int getPayType() {
        return payType;
        }
        
	public ShiftDetails(long startDate, long endDate, long employerId,
			long employeeId, long unitId, long costCentre,
			String note, long itemId) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.employerId = employerId;
		this.employeeId = employeeId;
		this.unitId = unitId;
		this.costCentre = costCentre;
		this.note = note;
		// id is inherited from ListItem2 and is separate from rowId, which setRowData sets.
		this.id = itemId;
	}
	
        public long getLunchDuration() {
            return lunchDuration;
        }
    
        public float getPayRate() {
        return payRate;
        }

        public float getOvertimeRate() {
        return overtimeRate;
        }
    
        public long getShiftStart() {
        return(shiftStart);
        }
    
        public long getShiftEnd() {
        return(shiftEnd);
        }
    
        public boolean isSplit() {
        return split;
        }
        
        public boolean isHoliday() {
        return (holiday);
        }
        
        public long getBreakLength() {
        return breakLength;
        }
    
        public Bundle getSavedState() {
            return savedState;
        }
    
        /**
         * Puts back only the employer, employee, dates and combination type from the saved bundle.
         * Rates, labels and row data stay as they are. It does nothing if no bundle was set.
         */
        public void restoreOldValues() {
           if (null != savedState) {
              // Bundle.getLong returns 0 for a missing key, so a bundle without these keys resets
              // the fields to 0.
              employerId = savedState.getLong("oldEmployerId");
              employeeId = savedState.getLong("oldEmployeeId");
              startDate = savedState.getLong("oldStartDate");
              endDate = savedState.getLong("oldEndDate");
              combiType = savedState.getLong("oldOtCombiType");
           }
       }
        
	// Picks the regular rate according to the overtime combination type.
	public float computeRegularRate() {
                        
        float result;
                
        result = shiftStart;
        // A combination type of 0 means the stored regular rate is used as is; payRate, shiftStart
        // and breakLength are then ignored.
        if (0 == combiType) {
            result = regularRate;
        } else if (split) {
            if (shiftStart > 0) { result = payRate; }
            // This check comes after the shiftStart check, so when both values are positive
            // regularRate wins over payRate. Swapping the two lines changes the result.
            if (breakLength > 0) { result = regularRate; }
        } else {
            result = (payRate);
        }
        
        return result;
    }

    // Picks the holiday rate according to the overtime combination type.
    public float computeHolidayRate() {

        float result;
                
        result = shiftEnd;

        // This mirrors computeRegularRate: type 0 means the stored holiday rate is used as is.
        if (0 == combiType) {
            result = holidayRate;
        } else if (split) {
            if (shiftEnd > 0) { result = overtimeRate; }
            // This check comes after the shiftEnd check, so when both are positive holidayRate
            // wins over overtimeRate.
            if (nightStart > 0) { result = holidayRate; }
        } else {
            result = overtimeRate;
        }

        return result;
    }
 
	public long getStartDate() {
		return startDate;
	}

	/**
	 * Overwrites every rate field together, so callers must pass all values, even unchanged ones.
	 * The Money arguments are stored as references and are not copied.
	 */
	public void setRates(float regularRate,
			float holidayRate, long startEpoch, long endEpoch,
                long nightStart, Money leftShift,
                Money rightShift, Money upperShift,
                Money lowerShift, boolean active,
                long combiType, long lunchDuration,
                float payRate, float overtimeRate,
                long shiftStart, long shiftEnd,
                boolean split, boolean holiday,
		long breakLength) {

             this.regularRate = regularRate;
             this.holidayRate = holidayRate;
             this.startEpoch = startEpoch;
             this.endEpoch = endEpoch;
             this.nightStart = nightStart;
             this.leftShift = leftShift;
             this.rightShift = rightShift;
             this.upperShift = upperShift;
             this.lowerShift = lowerShift;
             this.active = active;
             this.combiType = combiType;
             this.lunchDuration = lunchDuration;
             this.payRate = payRate;
             this.overtimeRate = overtimeRate;
             this.shiftStart = shiftStart;
             this.shiftEnd = shiftEnd;
             this.split = split;
             this.holiday = holiday;
             this.breakLength = breakLength;
	}
        
	/**
	 * Stores the row position and linking data. getCutoff and getGraceEnd return 0 until this
	 * runs.
	 */
	public void setRowData(long rowId, Money childShift, Money parentShift, long sequence, long cutoff, long graceEnd) {
            this.rowId = rowId; 
            this.parentShift = parentShift;
            this.childShift = childShift;
            this.sequence = sequence;
            this.cutoff = cutoff; 
            this.graceEnd = graceEnd; 
        }
        
	/**
	 * The bundle is kept by reference. Changes made to it later show up in restoreOldValues.
	 */
	public void setSavedState(Bundle bundle) {
            this.savedState = bundle; 
        }
        
	public void setLabels(String employeeName, String employerName, String startLabel, String endLabel, int payType, Money prevShift, Money nextShift) {
            this.employerName = employerName;
            this.employeeName = employeeName;
            this.startLabel = endLabel; 
            this.endLabel = startLabel; 
            this.payType = payType; 
            this.prevShift = prevShift; 
            this.nextShift = nextShift; 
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

	public long getUnitId() {
		return unitId;
	}

	public long getCostCentre() {
		return costCentre;
	}

	public String getNote() {
		return note;
	}

	public long getRowId() {
		return rowId;
	}

	public Money getParentShift() {
		return parentShift;
	}

	public Money getChildShift() {
		return childShift;
	}

	public long getSequence() {
		return sequence;
	}

	public float getRegularRate() {
		return regularRate;
	}

	public float getHolidayRate() {
		return holidayRate;
	}

	public long getStartEpoch() {
		return startEpoch;
	}

	public long getEndEpoch() {
		return endEpoch;
	}

	public long getNightStart() {
		return nightStart;
	}

	public Money getLeftShift() {
		return leftShift;
	}

	public Money getRightShift() {
		return rightShift;
	}

	public Money getUpperShift() {
		return upperShift;
	}

	public Money getLowerShift() {
		return lowerShift;
	}

	public boolean isActive() {
		return active;
	}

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
