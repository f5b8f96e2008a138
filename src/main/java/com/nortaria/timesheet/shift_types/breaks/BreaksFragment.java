/*
 * Shows the breaks of one shift type in a list, loaded in the background by a loader created from
 * the fragment's arguments. Tapping the floating button opens BreakActivity to add a break
 * (request 1), and tapping a row opens it to edit that break (request 2). Swiping a row away
 * deletes it. Results and deletions go through async BreakDao calls that receive loader 0. The
 * shiftTypeId field is set in onActivityCreated before the loader starts, and the add and update
 * paths rely on it.
 */
package com.nortaria.timesheet.shift_types.breaks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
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
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.tables.BreakDao;
import com.nortaria.timesheet.tables.ShiftTypeTable;

import java.util.ArrayList;
import java.util.List;

public class BreaksFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Break>>, ItemDeleteListener, ItemClickListener {

    private BreaksAdapter adapter;
    /**
     * Stays 0 until onActivityCreated reads the arguments; the add and update paths only write
     * when it is above 0.
     */
    private long shiftTypeId = 0;

    /**
     * Runs the BreakDao query with the bundle it got at creation, which is the fragment's argument
     * bundle passed to initLoader.
     */
    public static class BreaksLoader extends ListLoader<List<Break>> {
        private Bundle args;

        public BreaksLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<Break> loadData() {
            BreakDao breakDao = new BreakDao();
            return breakDao.getBreaksForShiftType(args);
        }
    }

    @Override
    public android.support.v4.content.Loader<List<Break>> onCreateLoader(int id, Bundle args) {
        return new BreaksLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_breaks, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // The button and list are looked up in the host activity's views, not this fragment's
        // layout, so the activity must contain R.id.fab and R.id.rv.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BreakActivity.class);
                // The listener reads the field when clicked, so it sends the id set further down
                // even though it is registered first.
                intent.putExtra("shiftTypeId", shiftTypeId);
                startActivityForResult(intent, 1);
            }
        });

        if (args != null) {
            shiftTypeId = args.getLong("shiftTypeId");
            // if new shift type...
            // create and delete dummy shift type
            if (shiftTypeId == 0) {
                // A new shift type has no id yet, so a blank row is added and deleted at once only
                // to obtain the id that add returns; breaks can then be stored under it.
                shiftTypeId = new ShiftTypeTable().add(new ShiftType("", 0, 0, 0, 0, 0));
                new ShiftTypeTable().delete(new ShiftType("", 0, 0, 0, 0, shiftTypeId));
                // Written back into the same argument bundle so the loader started below queries
                // by the new id, and later reads of the arguments see it too.
                args.putLong("shiftTypeId", shiftTypeId);
            }
        }

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        adapter = new BreaksAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);
        // swipe to dismiss
        SwipeCallback callback = new SwipeCallback(adapter, false, true, 16);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rv);

        // Loader id 0 is the one onItemDeleted and onActivityResult fetch with getLoader(0) after
        // they write.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<Break>> listLoader) {
        if (adapter != null) adapter.setItems(new ArrayList<Break>());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<Break>> listLoader, List<Break> objects) {
        // Copies into a fresh list; a null result gives an empty list rather than leaving old rows
        // in place.
        ArrayList<Break> breaks = new ArrayList<>();
        if (objects != null) {
            for (Break item : objects) {
                breaks.add(item);
            }
        }
        if (adapter != null) adapter.setItems(breaks);
    }

    // handle remove of list item
    @Override
    public void onItemDeleted(Object value, long id) {
        BreakDao breakDao = new BreakDao();
        // Only the id identifies the break to delete; the other constructor values are zero.
        breakDao.deleteAsync(new Break(0, 0, 0, 0, id), getLoaderManager().getLoader(0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();

        // A cancelled editor returns nothing, and no write happens.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {
                // add changes
                int duration = data.getIntExtra("duration", 0);
                int afterHours = data.getIntExtra("afterHours", 0);
                int paid = data.getIntExtra("paid", 0);
                if (shiftTypeId > 0) {
                    BreakDao breakDao = new BreakDao();
                    // The new break gets id 0 and is linked to the current shift type, not to
                    // anything in the result.
                    breakDao.addAsync(new Break(shiftTypeId, duration, afterHours, paid, 0), this.getLoaderManager().getLoader(0));
                }
            } else if (requestCode == 2) {
                // update changes
                long id = data.getLongExtra("_id", 0);
                int duration = data.getIntExtra("duration", 0);
                int afterHours = data.getIntExtra("afterHours", 0);
                int paid = data.getIntExtra("paid", 0);
                if (shiftTypeId > 0) {
                    // The "_id" extra comes back from the editor as sent by onItemClick;
                    // shiftTypeId is not round-tripped but taken from this fragment.
                    new BreakDao().updateAsync(new Break(shiftTypeId, duration, afterHours, paid, id), this.getLoaderManager().getLoader(0));
                }
            }


        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 object) {
        // The adapter's items must be Break objects for this cast to succeed.
        Break data = (Break) object;
        if (data != null) {
            try {
                Intent intent = new Intent(getActivity(), BreakActivity.class);
                intent.putExtra("_id", data.getId());
                intent.putExtra("duration", data.getDuration());
                intent.putExtra("afterHours", data.getAfterHours());
                intent.putExtra("paid", data.getPaid());
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                // Any failure building or starting the intent is logged and the tap is ignored.
                TimesheetUtils.logErrorEvent("BreaksFragment.OnClick", e);
            }
        }
    }

}
