/*
 * Lists the Employee records attached to one employer, whose id arrives in the fragment arguments
 * under "id", and lets the user add, edit, swipe-delete with undo, or pick one. onActivityCreated
 * sets everything up: it stores the arguments, wires the activity's floating button, builds the
 * adapter and starts loader 0. That loader is an EmployeeListLoader, which queries EmployeeATable
 * with an "employerId" bundle, and its results reach the adapter through onLoadFinished. Adding
 * and editing go through EmployeeAActivity with request codes 1 and 2. onActivityResult turns the
 * returned extras into Employee writes on EmployeeATable, passing each write the loader registered
 * under id 0.
 */
package com.nortaria.timesheet.employees_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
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
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.tables.EmployeeATable;

import java.util.ArrayList;
import java.util.List;

public class EmployeeRateFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Employee>>, ItemDeleteListener, ItemClickListener
{
  /**
   * Null until onActivityCreated builds it, which is why the loader callbacks test it before use.
   */
  private EmployeePlanAdapter employeeAdapter;
  /**
   * The fragment arguments, read in onActivityCreated; they carry the employer id under "id" and
   * are forwarded whole to EmployeeAActivity.
   */
  Bundle arguments = null;
  /**
   * Set from the "pick" argument; when true, a tapped row is handed to the hosting activity
   * instead of opening the editor.
   */
  boolean pickMode = false;
  /**
   * Set from "pick_dialog"; it hides the add button, leaves swipe-to-delete unattached and makes
   * onLoadFinished append an extra row.
   */
  boolean pickDialog = false;

  @Override
  public android.support.v4.content.Loader<List<Employee>> onCreateLoader(int id, Bundle args)
  {
    // Only loader id 0 is started, so args is the bundle built in onActivityCreated, holding just
    // "employerId".
    return new EmployeeListLoader(getActivity(), args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_employees_a, container, false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    getActivity();
    // Cancelled results are ignored; data is read only for RESULT_OK.
    if (resultCode == Activity.RESULT_OK)
    {
      if (requestCode == 1)
      {
        //add new
        long employeeId = data.getLongExtra("employeeId", 0);
        // Amounts travel as long values and are wrapped back into Money; a missing extra becomes
        // 0.
        Money rate = new Money(data.getLongExtra("rate", 0));
        Money balance = new Money(data.getLongExtra("balance", 0));
        // Without arguments there is no employer id, so nothing is written.
        if (arguments != null)
        {
          EmployeeATable table = new EmployeeATable();
          // The employer id comes from the arguments, and the last constructor argument is 0 here,
          // while the edit branch passes the "_id" returned by the editor in that slot.
          table.addAsync(new Employee(arguments.getLong("id", 0), employeeId, rate, balance, 0), getLoaderManager().getLoader(0));
        }
      }
      else if (requestCode == 2)
      {
        //edit
        long id = data.getLongExtra("_id", 0);
        long employeeId = data.getLongExtra("employeeId", 0);
        Money rate = new Money(data.getLongExtra("rate", 0));
        Money balance = new Money(data.getLongExtra("balance", 0));
        if (arguments != null)
        {
          EmployeeATable table = new EmployeeATable();
          // Same as the add branch except that the last argument is the row id from "_id", which
          // onItemClick put into the editor intent.
          table.updateAsync(new Employee(arguments.getLong("id", 0), employeeId, rate, balance, id), getLoaderManager().getLoader(0));
        }
      }
    }
  }

  @Override
  public void onItemClick(int position, long itemId, ListItem2 o)
  {
    Employee data = (Employee) o;
    if (data != null)
    {
      try
      {
        // In pick mode the host activity must implement ItemClickListener; otherwise the cast
        // throws and the catch below logs it.
        if (pickMode)
        {
          ((ItemClickListener) getActivity()).onItemClick(position, data.getId(), data);
        }
        else
        {
          Intent intent = new Intent(getActivity(), EmployeeAActivity.class);
          intent.putExtra("_id", data.getId());
          // employeeName and employeeId are sent only when the record has a linked employee, so
          // the editor may receive neither key.
          if (data.getEmployee() != null)
          {
            intent.putExtra("employeeName", data.getEmployee().getName());
            intent.putExtra("employeeId", data.getEmployee().getId());
          }
          intent.putExtra("rate", data.getRate().getValue());
          intent.putExtra("balance", data.getBalance().getValue());
          // Adds the fragment arguments, including the employer "id", to the editor intent; the
          // row's own id travels separately as "_id", so the two keys do not collide.
          intent.putExtras(arguments);
          startActivityForResult(intent, 2);
        }
      }
      catch (Exception e)
      {
        TimesheetUtils.logErrorEvent("EmployeeAFragment.OnClick", e);
      }
    }
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader<List<Employee>> loader)
  {
    // Clears the list when the loader's data is reset, so the adapter keeps no stale records.
    if (employeeAdapter != null)
      employeeAdapter.setItems(new ArrayList<> ());
  }

  @Override
  public void onLoadFinished(android.support.v4.content.Loader<List<Employee>> loader, List<Employee> data)
  {
    // Copies into a fresh list so the extra row below can be appended without touching the
    // loader's list; null data yields an empty list.
    ArrayList<Employee> employees = new ArrayList<> ();
    if (data != null)
    {
      for (Employee item : data)
      {
        employees.add(item);
      }
    }
    long employerId = 0;
    if (arguments != null)
      employerId = arguments.getLong("id");
    // Example: with pick_dialog set and employer id 5, three loaded records give four rows, the
    // last an Employee with id -1 and null rate and balance; with employer id 0, no extra row is
    // added.
    if (pickDialog && employerId > 0)
      employees.add(new Employee(0, 0, null, null, -1));
    if (employeeAdapter != null)
      employeeAdapter.setItems(employees);
  }

  @Override
  public void onItemDeleted(final Object item, long id)
  {
    EmployeeATable table = new EmployeeATable();
    // Only the row id is needed for the delete, so the other fields are zero or null.
    table.deleteAsync(new Employee(0, 0, null, null, id), getLoaderManager().getLoader(0));
    //show snackbar
    String title = getString(R.string.employee) + " " + getString(R.string.deleted);
    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
    // The snackbar is anchored on the activity's floating button; undo re-adds the removed item
    // object as it was, through the same loader.
    Snackbar snackbar = Snackbar.make(fab, title, Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Employee employer = (Employee) item;
        EmployeeATable table = new EmployeeATable();
        table.addAsync(employer, EmployeeRateFragment.this.getLoaderManager().getLoader(0));
      }
    });
    snackbar.show();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Must be read before the click listener and the loader setup below, both of which use it.
    arguments = getArguments();
    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getActivity(), EmployeeAActivity.class);
        // The add flow sends only the arguments and no "_id", unlike the edit flow with request
        // code 2.
        intent.putExtras(arguments);
        startActivityForResult(intent, 1);
      }
    });
    if (arguments != null)
    {
      if (arguments.getBoolean("pick"))
        pickMode = true;
      if (arguments.getBoolean("pick_dialog"))
        pickDialog = true;
    }
    if (pickMode)
    {
      // With an employer "name", the name becomes the title and the pick prompt the subtitle;
      // otherwise the prompt alone is the title.
      if (arguments.getString("name") != null)
        TimesheetUtils.setTitleAndSubtitle(getActivity(), arguments.getString("name"), getString(R.string.employees)+" - "+getString(R.string.choose));
      else
        getActivity().setTitle(getString(R.string.employees)+" - "+getString(R.string.choose));
    }
    if (pickDialog)
    {
      fab.setVisibility(View.GONE);
      // Clearing the CoordinatorLayout behavior as well as hiding the button keeps the layout from
      // applying that behavior to it.
      CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
      lp.setBehavior(null);//remove the behaviour
      fab.requestLayout();
    }
    //set up recycleview
    RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
    employeeAdapter = new EmployeePlanAdapter(this, getActivity(), this);
    recyclerView.setAdapter(employeeAdapter);
    //enable swipe-to-delete
    SwipeCallback swipeCallback = new SwipeCallback(employeeAdapter, false,
        true, 16);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
    // The swipe callback is always built but attached only outside the pick dialog.
    if (!pickDialog)
      itemTouchHelper.attachToRecyclerView(recyclerView);
    //set up loadmanager
    Bundle args = new Bundle();
    // The loader gets only this one key, the employer id taken from the arguments' "id".
    args.putLong("employerId", arguments.getLong("id"));
    // Started last, after the adapter exists, so delivered results have a list to fill.
    getLoaderManager().initLoader(0, args, this);
  }

  /**
   * Keeps the bundle given to onCreateLoader and passes it unchanged to EmployeeATable.getAll each
   * time loadData is called.
   */
  public static class EmployeeListLoader extends ListLoader<List<Employee>>
  {
    private Bundle arguments;
    public EmployeeListLoader(Context context, Bundle args)
    {
      super(context);
      arguments = args;
    }

    @Override
    protected List<Employee> loadData()
    {
      EmployeeATable library = new EmployeeATable();
      return library.getAll(arguments);
    }
  }

}
