/*
 * Shows the expense lines of one expense document in a RecyclerView, loaded through loader 0 by
 * ExpLoader using the document id from the fragment arguments. A new line takes two steps: the FAB
 * opens the expense picker (request 3), the picked expense opens ExpActivity (request 1), and that
 * result is inserted. A row click opens ExpActivity for editing (request 2), and swipe deletes
 * arrive in onItemDeleted. Every database write passes loader 0 along with it, and arguments must
 * be set in onActivityCreated before any of these paths run.
 */
package com.nortaria.timesheet.exp_doc.exp;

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
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.nortaria.a.AttachmentTable;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;

import java.util.ArrayList;
import java.util.List;

public class ExpListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ExpItem>>, ItemDeleteListener, ItemClickListener{

    private ExpAdapter adapter;
    /**
     * Fragment arguments, read in onActivityCreated. When the document id is 0, its "id" is
     * replaced by a newly obtained one, so the loader and all later inserts use that id.
     */
    Bundle arguments = null;

    @Override
    public Loader<List<ExpItem>> onCreateLoader(int id, Bundle args) {
        // The args are the bundle built at the end of onActivityCreated, holding only "expDocId".
        return new ExpLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_exp, container, false);
        return rv;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context mContext = getActivity();

        // process result of ExpActivity or of the expense picker
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 is ExpActivity opened for a new line through the picker path. The new row
            // takes its document id from arguments, and its last constructor argument, the row id,
            // is 0.
            if (requestCode == 1) {
                long docId = data.getLongExtra("docDate", 0);
                long empId = data.getLongExtra("expenseId", 0);
                boolean reim = data.getBooleanExtra("reim", true);
                float qty = data.getFloatExtra("qty", 0);
                Money rate = new Money(data.getLongExtra("rate", 0));
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");
                String merchant = data.getStringExtra("merchant");

                if (arguments != null) {
                    // create Exp record in database
                    new ExpTable().addAsync(new ExpItem(arguments.getLong("id", 0), docId, empId,
                            reim, qty, rate, amount, merchant, comment, 0),
                            getLoaderManager().getLoader(0));
                }
            }
            else if(requestCode == 2){
                // Request 2 is the edit path from onItemClick; the "_id" sent there comes back
                // here so the update targets the same row.
                long id = data.getLongExtra("_id", 0);
                long docId = data.getLongExtra("docDate", 0);
                long empId = data.getLongExtra("expenseId", 0);
                boolean reim = data.getBooleanExtra("reim", true);
                float qty = data.getFloatExtra("qty", 0);
                Money rate = new Money(data.getLongExtra("rate", 0));
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");
                String merchant = data.getStringExtra("merchant");

                if (arguments != null) {
                    // update Exp record in database
                    new ExpTable().updateAsync(new ExpItem(arguments.getLong("id", 0),
                                    docId, empId, reim, qty, rate, amount, merchant, comment, id),
                            getLoaderManager().getLoader(0));
                }
            }
            else if(requestCode == 3){
                // process select Expense picker result
                Intent intent = new Intent(getActivity(), ExpActivity.class);
                // The picked expense's "id" and "name" are forwarded as "expenseId" and
                // "expenseName" together with all fragment arguments. ExpActivity is started with
                // request 1 so that its result lands in the insert branch above.
                intent.putExtra("expenseId", data.getLongExtra("id", 0));
                intent.putExtra("expenseName", data.getStringExtra("name"));
                intent.putExtras(arguments);
                startActivityForResult(intent, 1);
            }
        }
        else {
            // The id obtained below is passed to AttachmentTable.deleteFiles with the ExpenseA
            // source, so attachment files filed under that id are removed. Results other than
            // RESULT_OK for requests 2 and 3 do nothing.
            if(requestCode == 1){
                // create and delete an empty record to get its id
                long id = new ExpTable().add(new ExpItem(0,0,0,
                        false, 0, null, null, "", "", 0));
                new ExpTable().delete(new ExpItem(0,0,0,
                        false, 0, null, null, "", "", id));

                // remove item attachments
                AttachmentTable.deleteFiles(Attachment.ItemSource.ExpenseA.ordinal(),
                        id, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long itemId, ListItem2 item) {
        // Only ExpItem rows are expected here; a null item does nothing, and any exception while
        // building the intent is logged instead of thrown.
        ExpItem exp = (ExpItem) item;

        if(exp != null) {
            try {
                Intent intent = new Intent(getActivity(), ExpActivity.class);
                // The extras use the same keys that the request-2 branch of onActivityResult reads
                // back, with "_id" carrying the row id for the update.
                intent.putExtra("_id", exp.getId());

                // get expense
                Expense e = exp.getExpense();
                // "expenseName" is added only when the line has an Expense attached.
                if(e!=null){
                    intent.putExtra("expenseName", e.getName());
                }
                intent.putExtra("expenseId", exp.getExpenseId());

                intent.putExtra("docDate", exp.getDocDate());
                intent.putExtra("rate", exp.getRate().getValue());
                intent.putExtra("reim", exp.isReimbursable());
                intent.putExtra("qty", exp.getQty());
                intent.putExtra("amount", exp.getAmount().getValue());
                intent.putExtra("comment", exp.getComment());
                intent.putExtra("merchant", exp.getMerchant());

                // Appending the fragment arguments also gives ExpActivity the document "id" and
                // the employer fields.
                intent.putExtras(arguments);

                startActivityForResult(intent, 2);
            }
            catch(Exception ex){
                TimesheetUtils.logErrorEvent("ExpFragment.OnClick", ex);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ExpItem>> loader) {
        // On reset the adapter gets an empty list rather than null, so the list shows no rows.
        if(adapter != null) {
            adapter.setItems(new ArrayList<ExpItem>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ExpItem>> loader,
                               List<ExpItem> aItems) {
        // Copies the loader result into a new list, so the adapter never holds the loader's own
        // list. A null result becomes an empty list.
        List<ExpItem> items = new ArrayList<>();

        if(aItems != null){
            for (ExpItem exp : aItems) {
                items.add(exp);
            }
        }

        if(adapter!=null)
            adapter.setItems(items);
    }

    /**
     * Background loader for the list. It keeps the bundle from onCreateLoader and hands it to
     * ExpTable.getAllRecords, passing the "expDocId" set in onActivityCreated.
     */
    public static class ExpLoader extends ListLoader<List<ExpItem>> {

        private Bundle bundle;

        public ExpLoader(final Context context, Bundle bundle) {
            super(context);

            this.bundle = bundle;
        }

        @Override
        protected List<ExpItem> loadData() {

            return new ExpTable().getAllRecords(bundle);
        }
    }

    @Override
    public void onItemDeleted(Object aItem, long aItemId) {
        // delete action.
        ExpItem exp = (ExpItem) aItem;

        // Attachment files are removed first by exp.getId(). The row is then deleted
        // asynchronously through a placeholder ExpItem whose only meaningful field is aItemId.
        if (exp != null){
            // remove item attachments
            AttachmentTable.deleteFiles(Attachment.ItemSource.ExpenseA.ordinal(),
                    exp.getId(), getLoaderManager().getLoader(0));

            // delete record from database
            new ExpTable().deleteAsync(new ExpItem(0,0,0,
                            false, 0, null, null, "", "", aItemId), getLoaderManager().getLoader(0));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // read arguments before call getLoaderManager()
        arguments = getArguments();
        // A zero document id means a new document. The id produced by the add and delete pair
        // below is written back into arguments, so the loader and later inserts all reference it.
        if(arguments != null && arguments.getLong("id") == 0){
            // create new empty exp_doc record
            long id = new ExpDocTable().add(new ExpDocRecord(0, 0, 0, "", 0));

            // delete exp doc record
            new ExpDocTable().delete(new ExpDocRecord(0, 0, 0, "", id));

            // put exp doc params to arguments
            arguments.putLong("id", id);
        }

        // Initiate the FAB Button
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The FAB is looked up in the activity layout, not in this fragment's view. Its click
        // opens the picker with request 3 and reads the employer fields from arguments, so
        // arguments must already be set.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add expenses
                Intent intent = new Intent(getActivity(), PickActivity.class);

                intent.putExtra("fragment_type", 8);
                intent.putExtra("employerId", arguments.getLong("employerId"));
                intent.putExtra("employerName", arguments.getString("employerName"));

                startActivityForResult(intent, 3);
            }
        });

        // The RecyclerView is also found in the activity. The adapter gets this fragment as both
        // its delete listener and its click listener.
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new ExpAdapter(this, getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Swiping a row toward START is handled by SwipeCallback on this adapter.
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The loader bundle is built only after the id fix-up above, so a new document loads its
        // lines under the assigned id. initLoader reuses loader 0 if it already exists.
        Bundle bundle = new Bundle();
        bundle.putLong("expDocId", arguments.getLong("id"));
                getLoaderManager().initLoader(0, bundle, this);
    }
}
