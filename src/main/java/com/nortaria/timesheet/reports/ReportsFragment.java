/*
 * Lists five fixed reports and opens the activity for the tapped one. onActivityCreated builds the
 * titles and hands them to a ReportsAdapter with this fragment as listener. The adapter calls
 * onItemAction with the row position as action, and that number picks the activity to start, so
 * the list order and the switch cases have to stay aligned.
 */
package com.nortaria.timesheet.reports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.reports.expenses.ReportExpensesActivity;
import com.nortaria.timesheet.reports.netpay.ReportNetpayActivity;
import com.nortaria.timesheet.reports.paycheck.ReportPaycheckActivity;
import com.nortaria.timesheet.reports.shiftlog.ReportShiftLogActivity;
import com.nortaria.timesheet.reports.worktime.ReportWorktimeActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment extends Fragment
        implements ItemActionListener {

    private ReportsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onItemAction(int action, int button, ListItem2 item) {

        // The button argument is not read, and a null item does nothing.
        final ReportItem reportItem = (ReportItem) item;
        if (reportItem != null) {
            try {
                Intent intent = null;
                // The position in the list selects the report
                switch (action) {
                    // Each case must equal that report's index in the list built in
                    // onActivityCreated; reordering or inserting a title there needs the same
                    // change here, or taps open the wrong report.
                    case 0: {
                        intent = new Intent(getActivity(), ReportShiftLogActivity.class);
                        break;
                    }
                    case 1: {
                        intent = new Intent(getActivity(), ReportPaycheckActivity.class);
                        break;
                    }
                    case 2: {
                        intent = new Intent(getActivity(), ReportNetpayActivity.class);
                        break;
                    }
                    case 3: {
                        intent = new Intent(getActivity(), ReportWorktimeActivity.class);
                        break;
                    }
                    case 4: {
                        intent = new Intent(getActivity(), ReportExpensesActivity.class);
                        break;
                    }
                }
                // An action outside 0 to 4 leaves intent null, so nothing starts.
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any exception from building or starting the activity is logged under this tag
                // and the tap is otherwise dropped.
                TimesheetUtils.logErrorEvent("ReportsFragment.OnPopupItemClick", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.reports), "");

        // The RecyclerView is looked up through getActivity(), not through this fragment's own view.
        RecyclerView reportsRV = (RecyclerView) getActivity().findViewById(R.id.reports_rv);
        // The layout manager uses the application context rather than the activity.
        reportsRV.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        adapter = new ReportsAdapter(this);
        reportsRV.setAdapter(adapter);

        // This order fixes positions 0 to 4: shift log, paycheck, net pay, work time, expenses,
        // which onItemAction maps to the matching activities.
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(new ReportItem(getString(R.string.shift_log)));
        reportItems.add(new ReportItem(getString(R.string.paycheck)));
        reportItems.add(new ReportItem(getString(R.string.report_netpay)));
        reportItems.add(new ReportItem(getString(R.string.report_worktime)));
        reportItems.add(new ReportItem(getString(R.string.expenses)));
        adapter.setItems(reportItems);
    }
}
