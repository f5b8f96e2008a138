/*
 * List item holding a name, code and id, all set in the constructor; name and id are fields
 * inherited from ListItem2.
 */
package com.nortaria.timesheet.munits;

import com.nortaria.timesheet.nortaria.ListItem2;

public class MUnit extends ListItem2 {

    private String code;

    public MUnit(String name, String code, long id) {
        this.name = name;
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return this.code;
    }

}
