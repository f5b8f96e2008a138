/*
 * Shows the expense lines of a document in a RecyclerView, where rows with id -1 are category
 * headers and all others are expense lines. getItemViewType maps headers to view type 1, so
 * createHolder inflates the header layout for them. bindItem then fills in either the category
 * name or the line's name, quantity, rate, date, merchant and amount. Clicks on lines go to the
 * ItemClickListener. A swipe dismiss starts DeleteExpenseTask, which asks ExpTable whether the row
 * is referenced, then either removes the row and tells the ItemDeleteListener or restores the list
 * and shows the reason.
 */
package com.nortaria.timesheet.exp_doc.exp;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.tables.ExpTable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ExpAdapter extends RecyclerView.Adapter<ExpAdapter.ExpViewHolder>
    implements ItemTouchAdapter {
  /**
   * Null until setItems is called, and getItemCount reports 0 meanwhile.
   */
  private List<ExpItem> items;
  private Activity activity;
  private ItemClickListener clickListener;

  private final ItemDeleteListener deleteListener;

  public ExpAdapter(final ItemDeleteListener deleteListener, Activity activity,
      ItemClickListener clickListener) {
    this.deleteListener = deleteListener;
    this.activity = activity;
    this.clickListener = clickListener;
  }

  @Override
  public int getItemCount() {
    return (items != null ? items.size() : 0);
  }

  public ExpViewHolder createHolder(final ViewGroup parent, final int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view;
    // exp_item is inflated first and replaced by the header layout when viewType is 1; both
    // layouts use the same holder type.
    view = inflater.inflate(R.layout.exp_item, parent, false);
    if (viewType == 1) //если заголовок
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epd_item_title, parent, false);
    return new ExpViewHolder(view, activity);
  }

  @Override
  public void onBindViewHolder(final ExpViewHolder holder, final int position) {
    bindItem(holder, position);
  }

  public void bindItem(final ExpViewHolder holder, final int position) {
    final ExpItem expItem = items.get(position);
    Expense expense = expItem.getExpense();
    if (expItem.getId() == -1) { //если это заголовок - то только его наименование
      // Headers show only the category name of their Expense, and the amount is hidden.
      holder.nameView.setText(expItem.getExpense().getEcat().getName());
      holder.amountView.setVisibility(View.GONE);
    }
    else //если это элемент
    {
      if (expense != null) {
        String name = expense.getName();
        // A non-blank comment is added in brackets, for example "Taxi (airport)".
        if (!expItem.getComment().trim().isEmpty())
          name = name + " (" + expItem.getComment() + ")";
        holder.nameView.setText(name);
      }

      LocaleHelper localeHelper = new LocaleHelper();
      Locale locale = localeHelper.getLocale();
      SimpleDateFormat format = new SimpleDateFormat("EEE", locale);

      // Builds text such as "2.0 km • " followed by the formatted rate; the unit is blank when no
      // Expense is attached.
      String name = Float.toString(expItem.getQty()) + " " + (expense != null ? expense.getUnit() : "") + " \u2022 " +
          (new Money(expItem.getRate().getValue())).format();
      holder.hoursView.setText(name);
      // The date line is the medium date plus the upper-cased weekday, then ", " and the merchant
      // when one is set.
      name = DateFormat.getMediumDateFormat(activity).format(expItem.getDocDate()) + " " +
          format.format(expItem.getDocDate()).toUpperCase();
      if (!expItem.getMerchant().isEmpty())
        name = name + ", " + expItem.getMerchant();
      holder.dateView.setText(name);
      holder.hoursView.setVisibility(View.GONE);
      // The quantity line appears only for quantity-based expenses with qty above zero.
      if ((expense != null) && (expense.getCalcMethod()==Expense.TYPE_QTY)&(expItem.getQty()>0))
        holder.hoursView.setVisibility(View.VISIBLE);
      holder.amountView.setVisibility(View.GONE);
      // A missing or zero amount leaves the amount hidden.
      if ((expItem.getAmount()!=null)&&(expItem.getAmount().getValue()!=0)) {
        holder.amountView.setText((new Money(expItem.getAmount().getValue())).format());
        holder.amountView.setVisibility(View.VISIBLE);
      }
      // Reimbursable lines show their amount in the primary colour and others in the normal text
      // colour; both branches set it because holders are reused.
      if (expItem.isReimbursable())
        holder.amountView.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorPrimary, null));
      else
        holder.amountView.setTextColor(TimesheetUtils.getPrimaryTextColor(activity));
    }

    holder.swipableContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time because rows may have been removed since this holder
        // was bound.
        int listPosition = holder.getAdapterPosition();
        if (items.get(listPosition).getId() != -1) //игнорируем щелчок если кликнули на заголовок
        clickListener.onItemClick(listPosition, 0, items.get(listPosition));
      }
    });
  };

  /**
   * Keeps the given list reference and redraws every row.
   */
  public void setItems(List<ExpItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }
  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // Returning false keeps rows from being reordered by drag.
    return false;
  }
  @Override
  public int getItemViewType(int position) {
    ExpItem expItem = items.get(position);
    // A null entry counts as an ordinary line.
    return ((expItem != null) && (expItem.getId()==-1)) ? 1:0;
  }
  @Override
  public ExpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }
  @Override
  public void onItemClear() {
  }
  @Override
  public void onItemDismiss(final int position, final int direction) {
    // The item is captured now, so the task can find it again even if positions shift before it
    // finishes.
    new DeleteExpenseTask(items.get(position)).execute(position);
  }
  private class DeleteExpenseTask extends AsyncTask<Integer, Void, String> {
    private int position;
    private final ExpItem expItem;

    DeleteExpenseTask(ExpItem expItem) {
      this.expItem = expItem;
    }

    @Override
    protected String doInBackground(Integer... parameters) {
      position = parameters[0].intValue();
      ExpItem expItem = this.expItem; //получаем расход
      ExpTable expTable = new ExpTable(); //вызываем метод удаления
      // describe returns null when nothing refers to the row; otherwise its text is shown to the
      // user as the reason.
      String reference = expTable.describe(expItem.getId());
      return reference;
    }

    @Override
    protected void onPostExecute(String reference) {
      super.onPostExecute(reference);
      if (reference == null) { //если ссылок нет - производим удаление
        // The list may have changed while the lookup ran, so the row is found again and checked.
        position = items.indexOf(expItem);
        // indexOf returns -1 once the item has left the list, and the upper bound check also
        // covers an empty list.
        if ((position<0) || (position>items.size()-1)) { //если позиция вышла за границы - просто выходим
          return;
        }
        ExpItem expItem = items.remove(position); //удаляем документ из текущего массива
        notifyItemRemoved(position); //обновляем адаптер
        // The listener receives the removed item and its id after the adapter already shows the
        // row gone.
        deleteListener.onItemDeleted(expItem, expItem.getId()); //и уведомляем вызвавшую сторону о произошедшем удалении
      }
      else { //если ссылки есть - то уведомляем пользователя
        // Rebinding every row brings the swiped row back, since it was not removed.
        notifyDataSetChanged(); //показываем, что, несмотря на свайп - доукумент не уничтожен (возвращаем в свое состояние)
        TimesheetUtils.showMessageDialog(activity, "",
            activity.getString(R.string.unable_delete) + " " + reference); //выводим сообщение с указанием причины, по которой не получилось документ удалить
      }
    }
  }
  /**
   * Holds the row's text views plus the itemDelete and swipableContent views from BaseViewHolder
   * that the swipe handling uses.
   */
  public static class ExpViewHolder extends BaseViewHolder implements Swipeable {
    public TextView nameView, amountView, hoursView, dateView;
    private Activity activity;
    ExpViewHolder(View viewProject, Activity activity) {
      super(viewProject);
      this.activity = activity;
      nameView = (TextView) viewProject.findViewById(R.id.name);
      hoursView = (TextView) viewProject.findViewById(R.id.hours);
      amountView = (TextView) viewProject.findViewById(R.id.amount);
      dateView = (TextView) viewProject.findViewById(R.id.docDate);
      itemDelete = (LinearLayout) viewProject.findViewById(R.id.item_delete);
      swipableContent = (RelativeLayout) viewProject.findViewById(R.id.swipable_content);
    }

    @Override
    public void onItemSelected() {
      // While a row is held it is highlighted dark grey in night mode and light grey otherwise.
      if (TimesheetUtils.isNightMode(activity)) {
        swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
      } else {
        swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
      }
    }

    @Override
    public void onItemClear() {
      // Restores the normal background and moves the content back to its resting place after a
      // swipe.
      swipableContent.setBackgroundResource(R.drawable.custom_bg);
      swipableContent.setTranslationX(0);
    }
  }
}
