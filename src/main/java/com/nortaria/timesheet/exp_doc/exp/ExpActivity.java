/*
 * Edits one expense line of an expense document and hands the values back to the caller in a
 * result Intent. Most of the state lives in the data Bundle. onCreate fills it from the launching
 * Intent or from the saved instance state. The date picker, the expense picker and the bound
 * numeric fields write into it, and onSaveInstanceState stores it. LoadExpenseTask looks up the
 * Expense type for data's expenseId off the main thread; refreshFields and bindFields then show
 * the rate, quantity and amount fields that suit its calculation method. The save action copies
 * data and the remaining widgets into the result, while the home button finishes without one.
 */
package com.nortaria.timesheet.exp_doc.exp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ActivityResultListener;
import com.nortaria.timesheet.nortaria.DatePickerFragment;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;
import com.nortaria.timesheet.nortaria.attachments.AttachmentsFragment;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ExpenseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/* описывает активность расхода - ввод данных по конкретному расходу */
public class ExpActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, ActivityResultListener {
  /**
   * Expense type for data's expenseId, which stays null until LoadExpenseTask finishes;
   * recalculateAmount, refreshFields and onFieldChanged check it for null before use.
   */
  Expense expense;
  /**
   * Holds the ids, dates and numbers the screen edits, under keys such as expDocId, employerId,
   * employerName, expDocDate, _id, expenseId, docDate, rate, qty and amount; rate and amount are
   * Money values kept as longs, and dates are epoch milliseconds.
   */
  Bundle data;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_exp);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
    data = new Bundle();

    Intent intent = getIntent();
    Bundle bundle = getIntent().getExtras(); //задаем доп.аргументы - id документа расходов, id сотрудника, имя сотрудника, дату документа
    if(bundle != null) {
      // The document id comes from the "id" extra, while the other document values come from the
      // extras Bundle; when state is restored below, this whole Bundle is replaced by the saved
      // one.
      data.putLong("expDocId", intent.getLongExtra("id", 0));
      data.putLong("employerId", bundle.getLong("employerId"));
      data.putString("employerName", bundle.getString("employerName"));
      data.putLong("expDocDate", bundle.getLong("expDocDate"));
    }

    final EditText expenseEdit = findViewById(R.id.expense_edit);
    expenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasfocus) {
        // Gaining focus on the expense field opens the picker at once, so the name is chosen from
        // a list rather than typed.
        if ((view == expenseEdit)&(hasfocus))
          selectExpense(null);
      }
    });
    final Switch reimSwitch = findViewById(R.id.reim_switch);

    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("activityData")) {
        // A restored Bundle already holds the user's edits, so the Intent values are not read
        // again, and the load runs with false, which skips saveExpense.
        data = savedInstanceState.getBundle("activityData");
        String sdocDate = DateFormat.getDateFormat(this).format(data.getLong("docDate"));
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses_of) + " " + sdocDate,
            getString(R.string.expense) + " - " + getString(data.getLong("_id") != 0 ? R.string.editing_item : R.string.new_item));
        new LoadExpenseTask().execute(false);
      }
    }
    else {
      // An _id of zero marks a new record, and a non-zero _id means an existing row is being
      // edited.
      data.putLong("_id", intent.getLongExtra("_id", 0));
      expenseEdit.setText(intent.getStringExtra("expenseName"));
      if (intent.getLongExtra("_id", 0) != 0) {
        data.putLong("expenseId", intent.getLongExtra("expenseId", 0)); //редактируем существующую запись расхода
        data.putLong("docDate", intent.getLongExtra("docDate", 0));
        data.putLong("rate", intent.getLongExtra("rate", 0));
        data.putFloat("qty", intent.getFloatExtra("qty", 0));
        data.putLong("amount", intent.getLongExtra("amount", 0));

        reimSwitch.setChecked(intent.getBooleanExtra("reim", false));

        // Comment and merchant are filled 100 ms later through a Handler on the main thread, not
        // in this pass of onCreate.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ((EditText)findViewById(R.id.comment_edit)).setText(intent.getStringExtra("comment"));
            ((EditText)findViewById(R.id.merchant_edit)).setText(intent.getStringExtra("merchant"));
          }
        }, 100);
        String sdocDate = DateFormat.getDateFormat(this).format(data.getLong("docDate"));
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses_of) + " " + sdocDate,
            getString(R.string.expense) + " - " + getString(R.string.editing_item));
        // Existing records load with false, so the stored values are shown without calling
        // saveExpense.
        new LoadExpenseTask().execute(false);
      }
      else {
        data.putLong("expenseId", intent.getLongExtra("expenseId", 0)); // передаем расход из выпадающего списка
        // A new line starts on the document's own date with zero rate and amount; qty is never put
        // here, so it reads back as 0.
        data.putLong("docDate", data.getLong("expDocDate")); //по умолчанию берем дату документа
        data.putLong("rate", 0);
        data.putLong("amount", 0);

        // New lines default to reimbursable.
        reimSwitch.setChecked(true);

        String sdocDate = DateFormat.getDateFormat(this).format(data.getLong("docDate"));
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.expenses_of) + " " + sdocDate, getString(R.string.expense) + " - " + getString(R.string.new_item));
        // New lines load with true, so saveExpense runs once the Expense type is known.
        new LoadExpenseTask().execute(true);
      }
    }

    EditText docDate = findViewById(R.id.doc_date_edit);
    docDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerFragment dateFragment = new DatePickerFragment();
        dateFragment.setOnDateSetListener(ExpActivity.this);
        dateFragment.setContext(ExpActivity.this);
        // The picker opens on the current docDate, and a missing key gives 0.
        Bundle argDate = new Bundle();
        if(data != null)
          argDate.putLong("mDate", data.getLong("docDate", 0));
        dateFragment.setArguments(argDate);
        dateFragment.show(getSupportFragmentManager(), "doc date picker");
      }
    });
    docDate.setText(formatDocDate(data.getLong("docDate")));

    ScrollView scrollView = findViewById(R.id.sv);
    scrollView.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(this));

    ImageView arrow;
    arrow = findViewById(R.id.expense_arrow);
    TimesheetUtils.tintImageIcon(ExpActivity.this, arrow);

    //вставляем фрагмент с присвоенными фотографиями и документами
    AttachmentsFragment attachmentsFragment = new AttachmentsFragment();
    Bundle attachmentsDataArgument = new Bundle();
    // The attachments fragment needs an id even before a new line is saved, so a blank ExpItem is
    // inserted and at once deleted, and the id that insert returned becomes the attachment key.
    long attachmentId = data.getLong("_id");
    if (attachmentId == 0) {
      attachmentId = new ExpTable().add(new ExpItem(
          0, 0, 0, false, 0, null, null, "", "", 0));
      new ExpTable().delete(new ExpItem(
          0, 0, 0, false, 0, null, null, "", "", attachmentId));
    }
    attachmentsDataArgument.putLong("attachmentId", attachmentId);
    // The kind is passed as an enum ordinal, so the receiving side must map it back using the same
    // enum order.
    attachmentsDataArgument.putInt("attachmentKind", Attachment.ItemSource.ExpenseA.ordinal());
    String sdocDate = DateFormat.getDateFormat(this).format(data.getLong("docDate"));
    attachmentsDataArgument.putString("attachmentName1", getString(R.string.expenses_of) + " " + sdocDate);
    attachmentsDataArgument.putString("attachmentName2", data.getString("employerName"));
    attachmentsFragment.setArguments(attachmentsDataArgument);
    insertFragment(attachmentsFragment);
  }

  /**
   * Builds the long date in the context's date format, followed by the abbreviated weekday in
   * LocaleHelper's locale.
   */
  private String formatDocDate(long date) {
    LocaleHelper localeHelper = new LocaleHelper();
    Locale locale = localeHelper.getLocale();
    SimpleDateFormat format = new SimpleDateFormat("EEE", locale);
    return DateFormat.getLongDateFormat(this).format(date) + " " +
        format.format(date);
  }

  private void insertFragment(Fragment fragment) {
    try {
      // replace swaps out whatever sits in fragment_container, so calling this again leaves only
      // the newest fragment.
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.replace(R.id.fragment_container, fragment);
      fragmentTransaction.commit();
    }
    catch (Exception e1) {
      // A failed commit is logged rather than rethrown, so the screen still opens, just without
      // attachments.
      TimesheetUtils.logErrorEvent("ExpActivity.insertFragment", e1);
    }
  }

  /**
   * Passes the loaded Expense and the shared Bundle, as it stands when the load finishes, to
   * ExpTable.fillAmounts.
   */
  private void saveExpense() {
    ExpTable expTable = new ExpTable();
    expTable.fillAmounts(expense, data);
  }

  /**
   * Sets amount to rate times qty: the stored rate is wrapped in Money, multiplied by qty, written
   * back to data and shown in the amount field; with no Expense loaded nothing changes.
   */
  private void recalculateAmount() {
    //пересчитываем если есть данные расхода
    if (expense!=null) {
      float qty = data.getFloat("qty");
      long rate = data.getLong("rate");
      Money drate = new Money(rate);
      rate = drate.multiply(qty);
      data.putLong("amount", rate);
      TimesheetUtils.setDurationText((EditText) findViewById(R.id.amount_edit), data.getLong("amount"));
    }
  }

  private void refreshFields() {
    TextView rateLabel = findViewById(R.id.rate_label);
    EditText rateEdit = findViewById(R.id.rate_edit);
    EditText amountEdit = findViewById(R.id.amount_edit);
    TextView qtyLabel = findViewById(R.id.qty_label);
    EditText qtyEdit = findViewById(R.id.qty_edit);
    TextView mUnit = findViewById(R.id.m_unit);

    // Quantity, unit and rate are shown only for the TYPE_QTY method; any other method hides them
    // and leaves just the amount.
    if (expense!=null) {
      //настраиваем видимость полей расхода
      if (expense.getCalcMethod() == Expense.TYPE_QTY) {
        qtyLabel.setVisibility(View.VISIBLE);
        qtyEdit.setVisibility(View.VISIBLE);
        mUnit.setVisibility(View.VISIBLE);
        rateLabel.setVisibility(View.VISIBLE);
        rateEdit.setVisibility(View.VISIBLE);
      }
      else {
        qtyLabel.setVisibility(View.GONE);
        qtyEdit.setVisibility(View.GONE);
        mUnit.setVisibility(View.GONE);
        rateLabel.setVisibility(View.GONE);
        rateEdit.setVisibility(View.GONE);
      }

      TimesheetUtils.setDurationText(amountEdit, data.getLong("amount"));
      TimesheetUtils.setDurationText(rateEdit, data.getLong("rate"));
      // qty is written as text only in quantity mode, and Float.toString shows 2 as "2.0".
      if (expense.getCalcMethod()==Expense.TYPE_QTY) qtyEdit.setText(Float.toString(data.getFloat("qty")));
      mUnit.setText(expense.getUnit());
    }
  }

  /**
   * Links the three numeric fields to their keys in data and hands this activity to the bind
   * helpers; it runs after refreshFields on every load.
   */
  void bindFields() {
    EditText rate = findViewById(R.id.rate_edit);
    EditText amount = findViewById(R.id.amount_edit);
    EditText qty = findViewById(R.id.qty_edit);

    TimesheetUtils.bindDurationEditText(rate, data.getLong("rate"), data, "rate", this);
    TimesheetUtils.bindDurationEditText(amount, data.getLong("amount"), data, "amount", this);
    TimesheetUtils.bindFloatEditText(qty, data.getFloat("qty"), data, "qty", this);
  }

  /**
   * Keeps rate, quantity and amount consistent after one of them changes; nothing happens before
   * an Expense is loaded.
   */
  @Override
  public void onFieldChanged(int field) {
    if (expense!=null) {
      if (field == R.id.amount_edit) {
        // With the fixed calculation method, a new amount leaves the other fields as they are.
        if (expense.getCalcMethod() == Expense.TYPE_FIXED) {
        }
        else if (expense.getCalcMethod() == Expense.TYPE_QTY) { //если сумма изменена
          long rate;
          float qty = data.getFloat("qty"); //получаем количество
          // With a quantity of zero or less no rate is derived, so dividing by zero never happens
          // and the old rate stays.
          if (qty > 0) { //пересчитываем ставку из суммы и количества
            long amount = data.getLong("amount"); //получаем сумму
            Money dmoney = new Money(amount);
            rate = dmoney.divide(qty); //расчитываем ставку
            data.putLong("rate", rate); //записываем её в хранилище
            EditText rate_edit = findViewById(R.id.rate_edit);
            dmoney = new Money(rate);
            rate_edit.setText(dmoney.format()); //и выводим в прорисовку
          }
        }
      }
      else if (field == R.id.rate_edit) { //если ставка изменена
        // A rate or quantity edit recomputes amount, while an amount edit recomputes rate, so
        // whichever field was edited last wins.
        recalculateAmount();
      }
      else if (field == R.id.qty_edit) { //если количество изменено
        recalculateAmount();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Request code 1 matches the one selectExpense starts the picker with.
    if (resultCode == RESULT_OK && requestCode == 1) { //результат от активити выбора расхода
      if (data != null) data.putLong("expenseId", intent.getLongExtra("id", 0));
      EditText expense_edit = (EditText) findViewById(R.id.expense_edit);
      expense_edit.setText(intent.getStringExtra("name"));
      // Reloads with true, so saveExpense runs for the newly picked type even when an existing
      // record is being edited.
      new LoadExpenseTask().execute(true);
    }
  }

  /**
   * The view argument is not read; the focus listener passes null.
   */
  public void selectExpense(View view) {
    final Intent pickItemIntent = new Intent(this, PickActivity.class);
    try {
      if (pickItemIntent.resolveActivity(getPackageManager()) != null) {
        // The picker gets the fragment type and the employer values from data, and the chosen
        // item's id and name come back through onActivityResult.
        pickItemIntent.putExtra("fragment_type", 8);
        pickItemIntent.putExtra("employerId", data.getLong("employerId"));
        pickItemIntent.putExtra("employerName", data.getString("employerName"));
        startActivityForResult(pickItemIntent, 1); //запускаем список выбора расхода
      }
    } catch (Exception e1) {
      TimesheetUtils.logErrorEvent("ExpActivity.selectExpense", e1);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.dialog_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The whole Bundle is saved under activityData, and onCreate checks for that key to decide it
    // is being restored.
    outState.putBundle("activityData", data);
    super.onSaveInstanceState(outState);
  }

  /**
   * Only the calendar date changes: the hour and minute of the previous docDate are kept, and
   * seconds and milliseconds are cleared. For example, 14:35:20.500 on one day with another day
   * picked gives 14:35:00.000 on that day.
   */
  @Override
  public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    Calendar mCalendar = GregorianCalendar.getInstance();
    mCalendar.setTimeInMillis(data.getLong("docDate")); //получаем дату документа
    mCalendar.set(Calendar.YEAR, year);
    mCalendar.set(Calendar.MONTH, month);
    mCalendar.set(Calendar.DAY_OF_MONTH, day);
    mCalendar.set(Calendar.SECOND, 0);
    mCalendar.set(Calendar.MILLISECOND, 0);
    data.putLong("docDate", mCalendar.getTimeInMillis());
    ((EditText) findViewById(R.id.doc_date_edit)).setText(formatDocDate(data.getLong("docDate")));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    int id = item.getItemId();

    if (id == android.R.id.home) { //если нажата кнопка home - завершаем работу активити
      // Finishing here sets no result, so the caller receives RESULT_CANCELED.
      finish();
      result = true;
    }
    else if (id == R.id.action_save) {
      // Saving is refused while the expense field is empty; a toast names the missing field and
      // the screen stays open.
      if (((EditText) findViewById(R.id.expense_edit)).getText().toString().isEmpty()) {
        Toast toast = Toast.makeText(this, getResources().getString(R.string.fill_field) + " "
            + getResources().getString(R.string.expense), Toast.LENGTH_SHORT);
        toast.show();
        result = true;
      }
      else {
        EditText commentEdit = findViewById(R.id.comment_edit);
        Switch switchReim = findViewById(R.id.reim_switch);
        EditText merchantEdit = findViewById(R.id.merchant_edit);

        // The result uses the same keys the activity read from its launching Intent, so the caller
        // can read both the same way.
        Intent data_intent = new Intent();
        data_intent.putExtra("_id", data.getLong("_id"));
        data_intent.putExtra("docDate", data.getLong("docDate"));
        data_intent.putExtra("expenseId", data.getLong("expenseId"));

        data_intent.putExtra("rate", data.getLong("rate"));
        data_intent.putExtra("qty", data.getFloat("qty"));
        data_intent.putExtra("amount", data.getLong("amount"));

        data_intent.putExtra("comment", commentEdit.getText().toString());

        data_intent.putExtra("reim", switchReim.isChecked());
        data_intent.putExtra("merchant", merchantEdit.getText().toString());

        setResult(RESULT_OK, data_intent);
        finish();
        result = true;
      }
    }
    else result = super.onOptionsItemSelected(item);
    return result;
  }

  // Задача выполняемая в пуле потоков:
  // - определяем тип расхода из БД и выводим информацию на экран
  // - при необходимости сохраняем сумму расхода в базу данных
  private class LoadExpenseTask extends AsyncTask<Boolean, Void, Expense> {
    /**
     * Set from the task argument in doInBackground and read in onPostExecute to decide whether
     * saveExpense runs.
     */
    Boolean saveOnLoad;

    @Override
    protected Expense doInBackground(Boolean... parameters) {
      saveOnLoad = parameters[0];
      ExpenseTable expenseTable = new ExpenseTable();
      // Only expenseId is read from data on the worker thread; widgets are touched only in
      // onPostExecute.
      Expense expense = expenseTable.getById(data.getLong("expenseId"));
      return expense;
    }

    @Override
    protected void onPostExecute(Expense expense) {
      // The field is set before the calls below because saveExpense, refreshFields and bindFields
      // all read it.
      ExpActivity.this.expense = expense;
      if (saveOnLoad) saveExpense(); //сохраняем в БД только новые записи
      refreshFields();
      bindFields();
      super.onPostExecute(expense);
    }
  }
}
