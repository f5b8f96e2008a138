/*
 * A single-method unit of work that AsyncRunner.execute runs on a background thread.
 */
package com.nortaria.timesheet.nortaria.a;

public interface Task {
    void run();
}
