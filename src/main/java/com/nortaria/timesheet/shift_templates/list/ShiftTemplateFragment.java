package com.nortaria.timesheet.shift_templates.list;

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
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.StEpdTable;

import java.util.ArrayList;
import java.util.List;

//fragment to show extra pays and deductions of a shift template
public class ShiftTemplateFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ShiftTemplate>>,
        ItemDeleteListener, ItemClickListener {

    private ShiftTemplateAdapter adapter;

    Bundle arguments = null;

    @Override
    public Loader<List<ShiftTemplate>> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        return new ShiftTemplateLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_st_epd, container, false);

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Context context = getActivity();

        //if RESULT_OK and requestCode is correct
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {

            // Request 3 is the pay type pick started by the fab. The picked id becomes extraPayId,
            // and the template id from arguments links the new row to this shift template.
            if (arguments != null) {

                //get data from screen and save it to database
                ShiftTemplate shiftTemplate =
                        new ShiftTemplate(arguments.getLong("id", 0L), data.getLongExtra("id", 0L), 0L);

                StEpdTable db = new StEpdTable();

                db.addAsync(shiftTemplate, getLoaderManager().getLoader(0));

            }

        }
    }

    @Override
    public void onItemClick(int pos, final long id, ListItem2 item) {

    }

    @Override
    public void onLoaderReset(Loader<List<ShiftTemplate>> loader) {
        // Clear the Adapter.
        if (adapter != null) {
            adapter.setItems(new ArrayList<ShiftTemplate>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ShiftTemplate>> loader, List<ShiftTemplate> data) {

        // Result order: the extra pays header, then the loaded items in their order, with the
        // deductions header inserted just before the first item whose kind is not
        // SIGN_POSITIVE.
        List<ShiftTemplate> displayedData = new ArrayList<>();

        //add extra pays separator
        ShiftTemplate e = new ShiftTemplate(0L, 0L, -1L);

        displayedData.add(e);

        //add deductions separator
        ShiftTemplate ded = new ShiftTemplate(0L, 0L, -2L);

        // Items with any other sign kind count as deductions here. Positive items must come
        // first in the loaded data, or later positive items are shown under the deductions header.
        int kind = ExtraPay.SIGN_POSITIVE;

        //to add deductions separator before the list
        boolean isSeparated = false;

        if (data != null) {

            //for each item
            for (ShiftTemplate item : data) {

                //if it is a deduction
                if (item.getPayType().getKind() != kind) {

                    //if it was not separated
                    if (!isSeparated) {

                        isSeparated = true;
                        // Added at most once; with no deduction items, no deductions header
                        // appears. Every loaded item must carry a pay type, or the check above
                        // fails.
                        displayedData.add(ded);

                    }

                }

                displayedData.add(item);

            }

        }

        // Set the new data in the adapter.
        if (adapter != null) {
            adapter.setItems(displayedData);
        }

    }

    /**
     * pos is the pay type id the adapter passes from item.getItemId(), not a list position; the
     * row to delete carries it as itemId with zero ids.
     */
    @Override
    public void onItemDeleted(Object item, long pos) {

        StEpdTable db = new StEpdTable();

        db.deleteAsync(new ShiftTemplate(0L, 0L, pos), getLoaderManager().getLoader(0));

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        arguments = getArguments();

        if (arguments != null) {

            // An id of 0 means a new template: a row is inserted only to obtain a fresh id and
            // deleted at once, and that id is kept so pay types added here are stored under it.
            if (arguments.getLong("id") == 0) {

                //create new row in database and put its id to arguments
                long id = new ShiftTemplateTable().insert(new com.nortaria.timesheet.shift_templates.ShiftTemplate(0L, 0L, 0L, 0L, "", 0L));

                new ShiftTemplateTable().deleteRecord(new com.nortaria.timesheet.shift_templates.ShiftTemplate(0L, 0L, 0L, 0L, "", id));

                arguments.putLong("id", id);

            }

        }

        //create fab
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        //implement its on click action
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //create intent for activity
                Intent intent = new Intent(getActivity(), PickActivity.class);

                //send fragment type as extra
                intent.putExtra("fragment_type", 6);

                // arguments is read here and for the loader args below without a null check, so
                // this fragment must be given arguments.
                intent.putExtra("employerId", arguments.getLong("employerId"));

                intent.putExtra("employerName", arguments.getString("employerName"));

                intent.putExtra("kind_period", ExtraPay.SIGN_POSITIVE);

                // Request code 3 must match the check in onActivityResult.
                startActivityForResult(intent, 3);

            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);

        // use a linear layout manager
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // specify an adapter
        adapter = new ShiftTemplateAdapter(this, getActivity(), this);

        rv.setAdapter(adapter);

        //implement swipe functionality
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        // The loader passes these keys to StEpdTable.getAllRecords; "stId" is the template id
        // settled above.
        Bundle args = new Bundle();

        //st id
        args.putLong("stId", arguments.getLong("id"));

        //employer
        args.putLong("employerId", arguments.getLong("employerId"));

        //Prepare the loader. Either re-connect with an existing one,
        //or start a new one.
        getLoaderManager().initLoader(0, args, this);

    }

    /**
     * Loader for extra pays and deductions of a shift template.
     */
    public static class ShiftTemplateLoader extends ListLoader<List<ShiftTemplate>> {

        private Bundle args;

        public ShiftTemplateLoader(Context context, Bundle a) {

            super(context);

            args = a;

        }

        /**
         * Loads the items of the shift template.
         */
        @Override
        protected List<ShiftTemplate> loadData() {

            return new StEpdTable().getAllRecords(args);

        }

    }

}
