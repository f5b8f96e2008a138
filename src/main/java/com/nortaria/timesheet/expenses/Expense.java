package com.nortaria.timesheet.expenses;

import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A list row for an expense. name and rowId come from ListItem2.
 */
public class Expense extends ListItem2 {

    /**
     * Type as items in the list
     **/
    public static int TYPE_ITEM = 0;

    /**
     * Type as a title in the list
     **/
    public static int TYPE_TITLE = 1;

    /**
     * Calculation methods (calc_method): a flat amount, or a price per quantity.
     **/
    public static int TYPE_FIXED = 0;
    public static int TYPE_QTY = 1;

    private long employerId;
    private long ecatId;

    private int calcMethod;

    private long valueLong;
    private long mUnitId;

    private String unitName;
    private ECat ecat;

    /**
     * The adapter treats rows with rowId -1 as titles and shows them with TYPE_TITLE.
     */
    public Expense(long aEmployerId, String aName, long aEcatId, int aCalcMethod, long aValueLong,
                       long aMUnitId, long aRowId){
        employerId = aEmployerId;
        name = aName;
        ecatId = aEcatId;
        calcMethod = aCalcMethod;
        valueLong = aValueLong;
        mUnitId = aMUnitId;
        rowId = aRowId;
        id = aRowId;
    }

    public long getEmployerId(){
        return employerId;
    }

    public void setUnitName(String aUnitName, ECat aEcat){
        unitName = aUnitName;
        ecat = aEcat;
    }

    public long getEcatId(){return ecatId;}

    public int getCalcMethod(){return calcMethod;}

    public long getValueLong(){return valueLong;}

    public long getMUnitId(){return mUnitId;}

    public String getUnit(){return unitName;}

    public ECat getEcat(){return ecat;}
}
