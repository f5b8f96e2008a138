package com.nortaria.timesheet.expenses;

import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A list row for an expense. name and rowId come from ListItem2, and id is kept separately from
 * rowId.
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

    private long id;
    private long docDate;

    private int calcMethod;

    private long value;
    private long unitId;

    private String categoryName;
    private ECat category;

    /**
     * The adapter treats rows with rowId -1 as titles and shows them with TYPE_TITLE.
     */
    public Expense(long aId, String aName, long aDocDate, int aCalcMethod, long aValue,
                       long aUnitId, long aRowId){
        id = aId;
        name = aName;
        docDate = aDocDate;
        calcMethod = aCalcMethod;
        value = aValue;
        unitId = aUnitId;
        rowId = aRowId;
    }

    public long getId(){
        return id;
    }

    public void setCategory(String aName, ECat aCategory){
        categoryName = aName;
        category = aCategory;
    }

    public long getDocDate(){return docDate;}

    public int getCalcMethod(){return calcMethod;}

    public long getValue(){return value;}

    public long getUnitId(){return unitId;}

    public String getCategoryName(){return categoryName;}

    public ECat getCategory(){return category;}
}
