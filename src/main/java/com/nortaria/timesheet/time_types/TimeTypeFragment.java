package com.nortaria.timesheet.time_types;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.tables.TimeTypeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen for time types. It loads them through loader 0, opens TimeTypeActivity to add a time
 * type (request 1) or edit one (request 2), and deletes one on swipe with an undo action. With the
 * argument "pick" = true a tap hands the time type to the host activity, which must implement
 * ItemClickListener.
 */
public class TimeTypeFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<TimeType>>, ItemDeleteListener, ItemClickListener {

    private boolean pickMode = false;
    private TimeTypeAdapter adapter;

    public TimeTypeFragment() {
    }

    /**
     * Static, so the loader holds no reference to the fragment that created it.
     */
    public static class TimeTypesLoader extends ListLoader<List<TimeType>> {
        public TimeTypesLoader(Context context) {
            super(context);
        }

        @Override
        protected List<TimeType> loadData() {
            return new TimeTypeTable().listTimeTypes(null);
        }
    }

    @Override
    public Loader<List<TimeType>> onCreateLoader(int id, Bundle args) {
        return new TimeTypesLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_types, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            String code = data.getStringExtra("code");
            int color = data.getIntExtra("color", 0);
            if (requestCode == 1) {
                // A new time type carries id 0; the table assigns the row id.
                new TimeTypeTable().addTimeTypeAsync(new TimeType(name, code, color, 0),
                        getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                long id = data.getLongExtra("id", 0);
                new TimeTypeTable().updateTimeTypeAsync(new TimeType(name, code, color, id),
                        getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        TimeType timeType = (TimeType) item;
        if (timeType != null) {
            try {
                if (pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, timeType.getId(), timeType);
                } else {
                    Intent intent = new Intent(getActivity(), TimeTypeActivity.class);
                    intent.putExtra("id", timeType.getId());
                    intent.putExtra("name", timeType.getName());
                    intent.putExtra("code", timeType.getCode());
                    intent.putExtra("color", timeType.getColor());
                    // Request code 2 routes the result to the update branch of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("TimeTypeFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TimeType>> loader) {
        if (adapter != null) {
            adapter.setItems(new ArrayList<TimeType>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<TimeType>> loader, List<TimeType> data) {
        // Copied into a fresh list, because the adapter removes swiped rows from its own list.
        // The table returns null when there are no rows.
        List<TimeType> items = new ArrayList<>();
        if (data != null) {
            items.addAll(data);
        }
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    @Override
    public void onItemDeleted(final Object item, long id) {
        // The delete needs only the id.
        new TimeTypeTable().deleteTimeTypeAsync(new TimeType("", "", 0, id), getLoaderManager().getLoader(0));

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        Snackbar.make(fab, getString(R.string.time_type) + " " + getString(R.string.deleted),
                Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo adds the swiped time type back; it gets a new row id.
                new TimeTypeTable().addTimeTypeAsync((TimeType) item, getLoaderManager().getLoader(0));
            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.time_types), "");

        Bundle args = getArguments();
        if (args != null && args.getBoolean("pick")) {
            pickMode = true;
        }
        if (pickMode) {
            getActivity().setTitle(getActivity().getTitle() + " - " + getString(R.string.choose));
        }

        // The button and the list are in this fragment's layout, looked up through the host.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), TimeTypeActivity.class), 1);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new TimeTypeAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(rv);

        // Started last, after the adapter exists, so an immediate result reaches it.
        getLoaderManager().initLoader(0, null, this);
    }
}
