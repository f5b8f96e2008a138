/*
 * Holds one pairing of an employer with an employee: both ids, a rate and a balance as Money, and
 * the record id kept in ListItem2. The linked Employer and person objects are not set by the
 * constructor and stay null until setEmployer and setEmployee are called.
 */
package com.nortaria.timesheet.employees_a;

import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * List entry model class.
 */
public class Employee extends ListItem2 {

    private Employer employer;
    private com.nortaria.timesheet.employees.Employee employee;
    private long employerId;
    private long employeeId;
    private Money rate;
    private Money balance;

    /**
     * Rate and balance may be null, as in the duplicate check built by EmployeeAActivity.
     */
    public Employee(long employerId, long employeeId, Money rate, Money balance, long id) {
        this.id = id;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.rate = rate;
        this.balance = balance;
    }

    public Money getRate() { return rate; }

    public void setEmployee(com.nortaria.timesheet.employees.Employee employee) {
        this.employee = employee;
    }

    public void setEmployer(Employer employer) {
        this.employer = employer;
    }

    public Money getBalance() { return balance; }

    public long getEmployerId() { return employerId; }

    public long getEmployeeId() { return employeeId; }

    public com.nortaria.timesheet.employees.Employee getEmployee() { return employee; }

    /**
     * Returns the same object as getEmployee.
     */
    public com.nortaria.timesheet.employees.Employee getPerson() { return employee; }
}
