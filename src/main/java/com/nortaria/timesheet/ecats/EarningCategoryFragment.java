package com.nortaria.timesheet.ecats;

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
import com.nortaria.timesheet.tables.ECatTable;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen for expense categories. It loads them through loader 0, opens ECatActivity to add a
 * category (request 1) or edit one (request 2), and deletes one on swipe with an undo action. With
 * the argument "pick" = true a tap hands the category to the host activity, which must implement
 * ItemClickListener. Categories belong to no employer, so the employer arguments are not used.
 */
public class EarningCategoryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<ECat>>, ItemDeleteListener, ItemClickListener {

    private boolean pickMode = false;
    private EcatAdapter adapter;

    public EarningCategoryFragment() {
    }

    /**
     * Static, so the loader holds no reference to the fragment that created it.
     */
    public static class ECatLoader extends ListLoader<List<ECat>> {
        public ECatLoader(Context context) {
            super(context);
        }

        @Override
        protected List<ECat> loadData() {
            return new ECatTable().getAll(null);
        }
    }

    @Override
    public Loader<List<ECat>> onCreateLoader(int id, Bundle args) {
        return new ECatLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ecats, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            if (requestCode == 1) {
                // A new category carries id 0; the table assigns the row id.
                new ECatTable().addAsync(new ECat(name, 0), getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                long id = data.getLongExtra("id", 0);
                new ECatTable().updateAsync(new ECat(name, id), getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        ECat eCat = (ECat) item;
        if (eCat != null) {
            try {
                if (pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, eCat.getId(), eCat);
                } else {
                    Intent intent = new Intent(getActivity(), ECatActivity.class);
                    intent.putExtra("id", eCat.getId());
                    intent.putExtra("name", eCat.getName());
                    // Request code 2 routes the result to the update branch of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EarningCategoryFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ECat>> loader) {
        if (adapter != null) {
            adapter.setItems(new ArrayList<ECat>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ECat>> loader, List<ECat> data) {
        // Copied into a fresh list, because the adapter removes swiped rows from its own list.
        // The table returns null when there are no rows.
        List<ECat> items = new ArrayList<>();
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
        new ECatTable().deleteAsync(new ECat("", id), getLoaderManager().getLoader(0));

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        Snackbar.make(fab, getString(R.string.ecat) + " " + getString(R.string.deleted_fm),
                Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo adds the swiped category back; it gets a new row id.
                new ECatTable().addAsync((ECat) item, getLoaderManager().getLoader(0));
            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.ecats), "");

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
                startActivityForResult(new Intent(getActivity(), ECatActivity.class), 1);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new EcatAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(rv);

        // Started last, after the adapter exists, so an immediate result reaches it.
        getLoaderManager().initLoader(0, null, this);
    }
}
