/*
 * Lists the pay periods of one employer and lets the user pick or delete one. onActivityCreated
 * sets up the RecyclerView, its adapter and swipe handling, then starts loader 0 with the employer
 * id taken from the fragment arguments. Loaded periods go to the adapter, and the list scrolls to
 * the period the adapter highlights. A tap is sent to the host activity with the period's id. A
 * completed swipe-delete is passed to PayPeriodTable.deleteAsync along with the same loader 0.
 */
package com.nortaria.timesheet.pay_periods;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.tables.PayPeriodTable;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;

import java.util.ArrayList;
import java.util.List;

public class PayPeriodsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<PayPeriod>>, ItemDeleteListener, ItemClickListener {

    private PayPeriodsAdapter adapter;
    private RecyclerView recyclerView;
    Bundle arguments = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        arguments = getArguments();

        // The RecyclerView is looked up in the activity's view hierarchy. This works because
        // onActivityCreated runs after onCreateView has inflated the fragment layout.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The fragment is both the delete listener and the click listener, so adapter events come
        // back to onItemDeleted and onItemClick.
        adapter = new PayPeriodsAdapter(this, getActivity(), this);
        recyclerView.setAdapter(adapter);

        SwipeCallback callback =
                new SwipeCallback(adapter, false, true, 16);
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

        getActivity().setTitle(getString(R.string.pay_periods) + " - " +
                getString(R.string.choose));

        Bundle bundle = new Bundle();
        if (arguments != null)
            bundle.putLong("employerId", arguments.getLong("id"));
        // Loader id 0 is also the loader that onItemDeleted passes to deleteAsync.
        getLoaderManager().initLoader(0, bundle, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_periods, container, false);
    }

    @Override
    public void onItemClick(int position, long code, ListItem2 data) {
        PayPeriod ppd = (PayPeriod) data;
        if (ppd != null) {
            try {
                // The host activity must implement ItemClickListener. If it doesn't, the
                // ClassCastException is caught and logged, and the tap does nothing.
                ItemClickListener listener = (ItemClickListener) getActivity();
                listener.onItemClick(position, ppd.getId(), ppd);
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("PayPeriodsFragment.OnClick", e);
            }
        }
    }

    @Override
    public android.support.v4.content.Loader<List<PayPeriod>> onCreateLoader(int id, Bundle args) {
        return new PayPeriodsLoader(getActivity(), args);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<PayPeriod>> loader) {
        // Clearing to an empty list keeps the adapter from holding rows of a loader that is being
        // discarded.
        if (adapter!= null)
            adapter.setItems(new ArrayList<PayPeriod>());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<PayPeriod>> loader, List<PayPeriod> items) {
        ArrayList<PayPeriod> data = new ArrayList<>();
        // index counts the items added; position keeps the index of the last matching period. With
        // no match it stays 0, so the list scrolls to the top. Example: a match on the third item
        // gives index 3, so position is 2.
        int index = 0, position = 0;
        if (items != null)
            for(PayPeriod item: items) {
                data.add(item);
                index++;
                // remember the position of the current period
                if (item.getId() == PayPeriod.loadEmployerId(item.getEmployerId()))
                    position = index - 1;
            }
        if (adapter != null) {
            adapter.setItems(data);
            if (recyclerView!= null)
                if ((position >= 0) && (position <= data.size() - 1))
                    recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onItemDeleted(Object data, long code) {
        // request deletion of the item
        new PayPeriodTable().deleteAsync(new PayPeriod(0, 0, 0, code), getLoaderManager().getLoader(0));
    }

    public static class PayPeriodsLoader extends ListLoader<List<PayPeriod>> {
        private Bundle arguments;

        public PayPeriodsLoader(Context context, Bundle args) {
            super(context);
            arguments = args;
        }

        @Override
        protected List<PayPeriod> loadData() {
            // The arguments bundle built in onActivityCreated is passed straight to the query.
            return new PayPeriodTable().getAllRecords(arguments);
        }
    }
}
