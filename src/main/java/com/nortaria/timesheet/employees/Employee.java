package com.nortaria.timesheet.employees;

import android.net.Uri;

import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * A person (row of the employees table): name and photo. The photo is Uri.EMPTY when there is
 * none.
 */
public class Employee extends ListItem2 {

    private Uri photoUri;

    /**
     * name and id are the fields inherited from ListItem2. For a new person EmployeesFragment and
     * EmployeeActivity pass the hourly rate (cents) as the id; EmployeeTable.add turns it into the
     * rate of the first assignment.
     */
    public Employee(String name, Uri photoUri, long id) {
        this.name = name;
        this.photoUri = photoUri;
        this.id = id;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }
}
