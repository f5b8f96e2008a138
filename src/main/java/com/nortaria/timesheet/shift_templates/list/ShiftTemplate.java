/*
 * Holds one entry of a shift template's pay list: the constructor stores two ids in its own fields
 * and the third in the inherited itemId, while the ExtraPay starts null until setPayType attaches
 * it.
 */
package com.nortaria.timesheet.shift_templates.list;

import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.ListItem2;

public class ShiftTemplate extends ListItem2 {

    private ExtraPay payType;
    private long id = 0L;
    private long extraPayId = 0L;

    public ShiftTemplate(long _id, long _epd_id, long payTypeId) {

        id = _id;
        extraPayId = _epd_id;

        itemId = payTypeId;

    }

    public ExtraPay getPayType() {
        return payType;
    }

    public void setPayType(ExtraPay e) {
        payType = e;
    }

    public long getId() {
        return id;
    }

    public long getExtraPayId() {
        return extraPayId;
    }
}
