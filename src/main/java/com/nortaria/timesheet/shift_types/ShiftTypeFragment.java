/*
 * Shows the shift types of one employer, lets the user create, edit or pick one, and removes a
 * shift type by swiping. onActivityCreated reads the fragment arguments (employer "id", "pick",
 * "name"), wires the add button, adapter and swipe helper, and starts loader 0 with the employer
 * id. ShiftTypeLoader reads the records, and onLoadFinished hands a copy to the adapter. Results
 * from ShiftTypeActivity come back in onActivityResult and are written through ShiftTypeTable
 * together with loader 0. Swiping deletes through the adapter's usage check, which ends in
 * onItemDeleted. In pick mode a tap is passed to the host activity instead of opening the editor.
 */
package com.nortaria.timesheet.shift_types;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.nortaria.timesheet.tables.BreakDao;
import com.nortaria.timesheet.tables.ShiftTypeTable;

import java.util.ArrayList;
import java.util.List;

public class ShiftTypeFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<ShiftType>>, ItemDeleteListener,
        ItemClickListener {

    /**
     * Request codes tell onActivityResult whether ShiftTypeActivity was opened to create a shift
     * type (1) or to edit one (2).
     */
    private static final int newItemRequest = 1;
    private static final int modifyItemRequest = 2;
    /**
     * The calls in onActivityResult and onItemDeleted fetch the loader by the literal 0, which
     * must stay equal to this id.
     */
    private static final int loaderListId = 0;

    private ShiftTypeAdapter adapter;
    /**
     * Set from the "pick" argument; it changes the title, turns off swiping and sends taps to the
     * host activity.
     */
    boolean pickMode = false;
    Bundle arguments = null;

    static public class ShiftTypeLoader extends ListLoader <List<ShiftType>> {
        private Bundle args;

        public ShiftTypeLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ShiftType> loadData() {
            // The bundle carries "employerId", so only that employer's shift types are loaded.
            return new ShiftTypeTable().getAllRecords(args);
        }

    }

    @Override
    public Loader<List<ShiftType>> onCreateLoader(int i, Bundle bundle) {
        return new ShiftTypeLoader(getActivity(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shift_types, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getActivity();
        // Results other than OK skip both branches below; a cancelled creation is handled by the
        // final else-if.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == newItemRequest) {
                String name = data.getStringExtra("name");
                long duration = data.getLongExtra("duration", 0);
                long startTime = data.getLongExtra("startTime", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                if (arguments != null) {
                    // A new record passes 0 as its last constructor argument, while an edit passes
                    // the returned _id; the employer id always comes from this fragment's "id"
                    // argument.
                    ShiftType cat = new ShiftType(name,
                            arguments.getLong("id", 0), duration, timeTypeId,
                            startTime, 0);
                    ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                    shiftTypeTable.addAsync(cat, getLoaderManager().getLoader(0));
                }
            } else if (requestCode == modifyItemRequest) {
                String name = data.getStringExtra("name");
                long _id = data.getLongExtra("_id", 0);
                long duration = data.getLongExtra("duration", 0);
                long startTime = data.getLongExtra("startTime", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                if (arguments != null) {
                    ShiftType cat = new ShiftType(name, arguments.getLong("id", 0),
                            duration, timeTypeId, startTime, _id);
                    ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                    shiftTypeTable.updateAsync(cat, getLoaderManager().getLoader(0));
                }
            }
        } else if (requestCode == newItemRequest) {
            // creating was cancelled: add and remove a blank record, then delete the breaks stored under its id
            ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
            ShiftType cat = new ShiftType("", 0, 0, 0, 0, 0);
            // The id returned by add is copied into a second blank object, so the delete and the
            // break cleanup both target the row just inserted.
            long _id = shiftTypeTable.add(cat);
            cat = new ShiftType("", 0, 0, 0, 0, _id);
            shiftTypeTable.delete(cat);
            BreakDao breakDao = new BreakDao();
            breakDao.deleteForShiftType(_id, getLoaderManager().getLoader(0));
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        // A null item is ignored; a host activity that is not an ItemClickListener fails the cast
        // and is only logged by the catch below.
        ShiftType shiftType = (ShiftType) item;
        if (shiftType != null) {
            try {
                if (pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, shiftType.getId(), shiftType);
                } else {
                    Context context = getActivity();
                    Intent intent = new Intent(context, ShiftTypeActivity.class);
                    intent.putExtra("_id", shiftType.getId());
                    intent.putExtra("shiftTypeName", shiftType.getName());
                    intent.putExtra("employerId", shiftType.getEmployerId());
                    intent.putExtra("duration", shiftType.getDuration());
                    intent.putExtra("startTime", shiftType.getStartTime());
                    intent.putExtra("timeTypeId", shiftType.getTimeTypeId());
                    if (shiftType.getTimeType() != null) {
                        intent.putExtra("timeTypeName", shiftType.getTimeType().getName());
                    }
                    // The fragment arguments are added last, so any key in them with the same name
                    // replaces the value set above.
                    intent.putExtras(arguments);
                    startActivityForResult(intent, modifyItemRequest);
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ShiftTypesFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ShiftType>> loader) {
        if (adapter != null) {
            // An empty list rather than null keeps the adapter from binding stale ShiftType
            // objects after the loader's data is released.
            adapter.setItems(new ArrayList<ShiftType>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ShiftType>> loader, List<ShiftType> list) {
        // The loaded list is copied into a new ArrayList because the adapter removes swiped items
        // from the list it holds; a null result becomes an empty list.
        ArrayList<ShiftType> items = new ArrayList<>();
        if (list != null) {
            for (ShiftType shiftType : list) {
                items.add(shiftType);
            }
        }
        if (adapter != null) {
            adapter.setItems(items);
        }

    }

    @Override
    public void onItemDeleted(Object obj, long _id) {
        BreakDao breakDao = new BreakDao();
        breakDao.deleteForShiftType(_id, getLoaderManager().getLoader(0));
        ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
        ShiftType shiftType = new ShiftType("", 0, 0, 0, 0, _id);
        shiftTypeTable.deleteAsync(shiftType, getLoaderManager().getLoader(0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored in a field because onActivityResult and onItemClick need the same arguments
        // later.
        arguments = getArguments();
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ShiftTypeActivity.class);
                intent.putExtras(arguments);
                // The same arguments go to the editor so that it also gets the employer context.
                startActivityForResult(intent, newItemRequest);
            }
        });

        if (arguments != null) {
            if (arguments.getBoolean("pick")) {
                pickMode = true;
            }
        }

        if (pickMode) {
            // With a "name" argument, that name becomes the title and "Shift types - Choose"
            // becomes the subtitle; without one, the title alone is set.
            if (arguments.getString("name") != null) {
                TimesheetUtils.setTitleAndSubtitle(getActivity(), arguments.getString("name"),
                        getString(R.string.shiftTypes) + " - " +
                        getString(R.string.choose));
            } else {
                getActivity().setTitle(getString(R.string.shiftTypes) + " - " +
                        getString(R.string.choose));
            }
        }
        RecyclerView recList = (RecyclerView) getActivity().findViewById(R.id.rv);
        recList.setLayoutManager(new LinearLayoutManager(getActivity()
                .getApplicationContext()));
        this.adapter = new ShiftTypeAdapter(this, getActivity(), this);
        recList.setAdapter(adapter);
        SwipeCallback callback = new SwipeCallback(adapter, false, true,
                ItemTouchHelper.START);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // The helper is built in both modes but only attached outside pick mode, so rows cannot be
        // swiped away while the user is choosing one.
        if (!pickMode) {
            touchHelper.attachToRecyclerView(recList);
        }

        Bundle args = new Bundle();
        // The loader arguments contain only the employer id, taken from the fragment's "id"
        // argument.
        args.putLong("employerId", arguments.getLong("id"));
        getLoaderManager().initLoader(loaderListId, args, this);
    }

}
