/*
 * Binds a RecyclerView over a mixed list of work shifts and five kinds of pay documents, each
 * wrapped in a ListItem. getItemViewType sorts each item into view type 1 (shift), 2 (document) or
 * 0. inflateViewHolder uses that type to pick a layout, and bindItem then fills it by testing the
 * wrapped object's class again. Every row gets a tap handler and an overflow menu. Their actions
 * go to the two listeners given to the constructor, and a confirmed delete first removes the row
 * from the shared list. Call setItems before anything is shown: until then getItemCount is zero.
 */
package com.nortaria.timesheet.shifts;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.payout.PayoutItem;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.tax_doc.TaxDoc;
import com.nortaria.timesheet.tr_doc.TimeRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One holder class, ShiftViewHolder, serves both layouts. Which views it actually finds depends on
 * the layout that was inflated, so every branch of bindItem must agree with the view type that
 * getItemViewType gave the same item.
 */
public class ShiftAdapter extends RecyclerView.Adapter {

    /**
     * The list handed to setItems, kept by reference, so the delete handlers remove entries from
     * the caller's own list object. It stays null until setItems runs.
     */
    private List<ListItem> items;
    /**
     * Told about plain row taps. Each call passes the holder's current adapter position, 0l, and
     * the bound model object.
     */
    private ItemClickListener itemClickListener;
    /**
     * Told about menu actions: delete after the row is already gone, and for shifts and expense
     * documents also attach, edit, recalc, preview and send.
     */
    private ItemActionListener itemActionListener;
    /**
     * Supplies the context for the date and time formats, the alert dialogs and string lookups
     * while binding and handling clicks.
     */
    private Activity activity;
    /**
     * Bundle stored by setItems. Only its "employeeId" long is read, and it decides whether rows
     * are laid out for a single employee or for all employees.
     */
    private Bundle arguments;

    /**
     * items is not set here, so a new adapter reports zero rows until setItems is called.
     */
    public ShiftAdapter(Activity activity, ItemClickListener itemClickListener, ItemActionListener itemActionListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.itemActionListener = itemActionListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. RecyclerView then never asks for a view type or a bind, so
        // items.get is not reached before setItems.
        return items != null ? items.size() : 0;
    }

    /**
     * Called by onCreateViewHolder with the value that getItemViewType returned for some position.
     */
    public ShiftViewHolder inflateViewHolder(ViewGroup group, int viewType) {
        View v;
        View child = LayoutInflater.from(group.getContext()).inflate(R.layout.shift_item, group, false);
        // Only type 2 (the five document classes) gets epd_doc_item. Types 1 and 0 both use the
        // shift_item view inflated just above.
        if (viewType == 2){
            v = LayoutInflater.from(group.getContext()).inflate(R.layout.epd_doc_item, group, false);
        }else {
            v = child;
        }
        // The same holder type wraps either layout, and the holder's constructor looks up every
        // field id in whatever view it is given.
        ShiftViewHolder viewHolder = new ShiftViewHolder(v, activity);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because inflateViewHolder is the only source of holders for this adapter,
        // and it always builds a ShiftViewHolder.
        bindItem((ShiftViewHolder) holder, position);
    }

    /**
     * Picks a branch by the runtime class of the wrapped item, in the order shift, extra pay,
     * expense, time record, tax, payout. An item of any other class matches no branch, and the
     * recycled holder keeps whatever it last showed. Each branch sets every view it uses and
     * re-attaches its listeners, because holders are reused across rows of different items.
     */
    public void bindItem(final ShiftViewHolder holder, int position) {
        // position comes from RecyclerView and is below getItemCount, so it indexes the current
        // list.
        final ListItem listItem = items.get(position);
        if (listItem.getItem() instanceof ShiftDetails) {
            final ShiftDetails shift = (ShiftDetails) listItem.getItem();
            // Bundle.getLong returns 0 for a missing key, so a null bundle, an absent key or a
            // non-positive id all take the getEmployeeName branch. Only a positive employeeId
            // selects getShiftTypeName.
            if (arguments != null && arguments.getLong("employeeId") > 0){
                // Example: type "Day", project "Site A" and an empty comment give "Day, Site A". A
                // comment of "rain" gives "Day, Site A, rain". The other branch puts the employee
                // name first in the same way.
                holder.employeeName.setText(shift.getShiftTypeName() + ", " + shift.getProjectName() +
                        (shift.getComment().isEmpty() ? "" : ", " + shift.getComment()));
            }else {
                holder.employeeName.setText(shift.getEmployeeName() + ", " + shift.getProjectName() +
                        (shift.getComment().isEmpty() ? "" : ", " + shift.getComment()));
            }
            // DateFormat.getTimeFormat follows the device's 12/24-hour setting, so the begin and
            // end times match the system clock style.
            String shiftBeginString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(shift.getStartDate());
            String shiftEndString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(shift.getEndDate());
            String commaString = " , ";
            String durationString = "";
            // If minutesBetween returns zero or less, durationString stays empty and the line ends
            // at the end time. Otherwise it is called a second time with the same dates to get the
            // value that is formatted.
            if (PeriodUtils.minutesBetween(shift.getStartDate(), shift.getEndDate()) > 0l) {
                durationString = commaString + PeriodUtils.formatDuration(PeriodUtils.minutesBetween(shift.getStartDate(),
                        shift.getEndDate()));
            }
            // The medium date follows the device settings. The weekday that follows uses
            // LocaleHelper's locale, so the two parts can come from different locales.
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(shift.getStartDate());
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            // Result layout: medium date, a space, the upper-cased weekday abbreviation, " , ",
            // begin, " - ", end, then " , " and the duration when one was computed.
            holder.dateTime.setText(date + " " + simpleDateformat.format(shift.getStartDate())
                    .toUpperCase() + commaString + shiftBeginString + " - " + shiftEndString + durationString);
            // The total adds regular hours and both overtime values before formatting. Breaks are
            // not subtracted here; they are shown on their own line below.
            holder.total.setText(PeriodUtils.formatDuration(shift.getRegularHours() + shift.getOtHours() + shift.getOtHours2()));
            // A non-positive getBreaks hides breaks with GONE so the line takes no space. The
            // VISIBLE call restores it on a holder recycled from such a row.
            if (shift.getBreaks() > 0l){
                holder.breaks.setText(PeriodUtils.formatDuration(shift.getBreaks()));
                holder.breaks.setVisibility(View.VISIBLE);
            }else {
                holder.breaks.setVisibility(View.GONE);
            }
            // The shown sum adds the first four values and subtracts the getDTotal one. For
            // example, 100 + 20 + 5 + 40 - 15 = 150 in Money units.
            Money amount = new Money(shift.getRegularPay().getValue())
                    .add(shift.getOvertimePay().getValue())
                    .add(shift.getDoubleTimePay().getValue())
                    .add(shift.getEpTotal().getValue())
                    .subtract(shift.getDTotal().getValue());
            // The amount view of this layout is totalAmount; document rows write to amount.
            holder.totalAmount.setText(amount.format());
            // getTimeTypeColor is applied directly as an ARGB colour int.
            holder.shiftTypeColor.setBackgroundColor(shift.getTimeTypeColor());
            // setOnClickListener replaces any listener left from the previous row on a recycled
            // view, so the closure always refers to this row's shift.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured from bind, because rows can move or
                    // be removed after binding without a rebind.
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, shift);
                }
            });

            // The menu icon is tinted on each bind, since the holder may be reused for a different
            // row.
            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.shift_menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            // The click listener goes on the surrounding frame. The popup is anchored to the
            // button found inside that frame.
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.shift_menu_button);
                    // A new PopupMenu is built on each tap, so its menu and listener always refer
                    // to the shift captured by this bind.
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.shift_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Used by the attach, edit and recalc actions. Delete does not use it:
                            // it reads the position again once the dialog is confirmed.
                            int position = holder.getAdapterPosition();
                            // Delete asks for confirmation first. The other three ids are
                            // forwarded to itemActionListener right away, with the same arguments.
                            if(item.getItemId() == R.id.action_delete) {
                                // The dialog is built on the adapter's activity, not on the
                                // popup's view context.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.delete_shift);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Read again here because the list may have changed while
                                        // the dialog was open.
                                        int position = holder.getAdapterPosition();
                                        // Accepts 0 to size-1. getAdapterPosition returns
                                        // RecyclerView.NO_POSITION (-1) when the holder no longer
                                        // maps to an item, for example after the row was removed
                                        // elsewhere. In that case confirming does nothing. With
                                        // five rows, positions 0 to 4 are removed and -1 is
                                        // ignored.
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            // The list entry is removed before notifyItemRemoved,
                                            // so the new count matches the removal event
                                            // RecyclerView gets.
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            // The listener is told after the row is gone. The
                                            // position it gets is the old index, and the object is
                                            // the captured shift, not items.get(position).
                                            itemActionListener.onItemAction(position, R.id.action_delete, shift);
                                        }
                                    }
                                });
                                // Cancel has no action; the dialog just closes and the list is
                                // left as it is.
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }else if(item.getItemId() == R.id.action_attach){
                                // These three branches are identical apart from the id, which the
                                // listener uses to tell the actions apart.
                                itemActionListener.onItemAction(position, item.getItemId(), shift);
                            }else if(item.getItemId() == R.id.action_edit){
                                itemActionListener.onItemAction(position, item.getItemId(), shift);
                            }else if(item.getItemId() == R.id.action_recalc){
                                itemActionListener.onItemAction(position, item.getItemId(), shift);
                            }
                            // Returns true for every menu id, marking the click as handled,
                            // including ids matched by no branch.
                            return true;
                        }
                    });
                    // Nothing is forwarded until a menu entry is chosen; dismissing the popup has
                    // no effect.
                    popup.show();
                }
            });
        } else if (listItem.getItem() instanceof EpdDocValues) {
            // Отображение Дополнительных выплат
            final EpdDocValues docValues = (EpdDocValues) listItem.getItem();

            // The same weekday formatter set-up as in the shift branch is repeated for each
            // document type.
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            // java.text.DateFormat.format(Object) accepts a Date or a Number taken as epoch
            // milliseconds; any other type throws IllegalArgumentException. The same rule applies
            // to getDocDate in the branches below.
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(docValues.getDocDate());
            // Document rows show only the document's time, with no end time or duration.
            String timeString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(docValues.getDocDate());
            String commaString = " , ";
            holder.dateTime.setText(date + " " + simpleDateformat.format(docValues.getDocDate())
                    .toUpperCase() + commaString + timeString);
            // Starts empty so that a null getExtraPay still leaves a string for the concatenations
            // below.
            String extraPayName = "";
            // Cleared first because a recycled holder may carry a label from another document row.
            // In single-employee mode it stays empty.
            holder.extraPayName.setText("");
            // A null getExtraPay leaves the name empty, so only the comment, if any, is shown.
            if(docValues.getExtraPay() != null){
                extraPayName = docValues.getExtraPay().getName();
            }
            // The comment gets a ", " prefix only when it is non-empty, so no trailing separator
            // appears.
            String comment = "";
            if(docValues.getComment().isEmpty()){
                comment = "";
            }else {
                comment = ", " + docValues.getComment();
            }
            // Single-employee mode merges the pay name and comment into employeeName, for example
            // "Bonus, late". Otherwise "Bonus" goes to extraPayName and employeeName reads the
            // employee's name followed by ", late".
            if (arguments != null && arguments.getLong("employeeId") > 0){
                holder.employeeName.setText(extraPayName + comment);
            }else {
                holder.extraPayName.setText(extraPayName);
                holder.employeeName.setText(docValues.getEmployeeName() + comment);
            }

            // Иконка
            holder.icon.setImageResource(R.drawable.ic_attach_money_black_24px);

            // The amount shown is the document amount, formatted through Money.
            long amountValue = docValues.getAmount().getValue();
            // getAmount is rewrapped in a new Money only so it can be formatted.
            Money amount = new Money(amountValue);
            holder.amount.setText(amount.format());

            // Tapping the row passes the captured document, not a lookup in items.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, docValues);
                }
            });

            // Document layouts use menu_button; the shift layout uses shift_menu_button.
            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.menu_button);
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    // epd_doc_menu is used for extra pay, time record, tax and payout rows. Those
                    // branches act on delete only.
                    inflater.inflate(R.menu.epd_doc_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any other id is ignored; the listener still returns true.
                            if (item.getItemId() == R.id.action_delete) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // Unlike the shift dialog, this one uses a message built from
                                // R.string.delete and "?" through App.getInstance().
                                builder.setMessage(App.getInstance().getString(R.string.delete)+ "?");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The same recheck as in the shift delete: the position is
                                        // read after confirmation and must still lie within the
                                        // list.
                                        int position = holder.getAdapterPosition();
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            itemActionListener.onItemAction(position, R.id.action_delete, docValues);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }else if (listItem.getItem() instanceof ExpDocRecord){
            // Отображение Документа расходов
            final ExpDocRecord docRecord = (ExpDocRecord) listItem.getItem();
            // Expense documents follow the same date and time layout as extra pay documents.
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(docRecord.getDocDate());
            String timeString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(docRecord.getDocDate());
            String commaString = " , ";
            holder.dateTime.setText(date + " " + simpleDateformat.format(docRecord.getDocDate())
                    .toUpperCase() + commaString + timeString);
            // Cleared for the same reason as in the extra pay branch; in single-employee mode the
            // fixed label is merged into employeeName instead.
            holder.extraPayName.setText("");
            String comment = "";
            if(docRecord.getComment().isEmpty()){
                comment = "";
            }else {
                comment = ", " + docRecord.getComment();
            }
            if (arguments != null && arguments.getLong("employeeId") > 0){
                // The label is the fixed expenses string, not a field of the document.
                holder.employeeName.setText(activity.getString(R.string.expenses) + comment);
            }else {
                holder.extraPayName.setText(activity.getString(R.string.expenses));
                holder.employeeName.setText(docRecord.getEmployeeName() + comment);
            }
            // The amount shown for an expense is getReimMoney, not a general amount field.
            long amountValue = docRecord.getReimMoney().getValue();
            Money amount = new Money(amountValue);
            holder.amount.setText(amount.format());

            // Иконка
            holder.icon.setImageResource(R.drawable.ic_account_balance_wallet_black_24px);

            // Tap handling matches the other branches and passes the captured record.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, docRecord);
                }
            });

            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.menu_button);
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    // exp_doc_menu is the only document menu whose preview and send entries are
                    // handled here.
                    inflater.inflate(R.menu.exp_doc_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if(item.getItemId() == R.id.action_delete) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(App.getInstance().getString(R.string.delete)+ "?");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int position = holder.getAdapterPosition();
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            itemActionListener.onItemAction(position, R.id.action_delete, docRecord);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }else if(item.getItemId() == R.id.action_preview){
                                int position = holder.getAdapterPosition();
                                itemActionListener.onItemAction(position, item.getItemId(), docRecord);
                            }else if(item.getItemId() == R.id.action_send){
                                int position = holder.getAdapterPosition();
                                itemActionListener.onItemAction(position, item.getItemId(), docRecord);
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else if (listItem.getItem() instanceof TimeRecord){
            // Отображение графика работ
            final TimeRecord timeRecord = (TimeRecord) listItem.getItem();
            // Time records use the document layout but carry no amount.
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(timeRecord.getDocDate());
            String timeString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(timeRecord.getDocDate());
            String commaString = " , ";
            holder.dateTime.setText(date + " " + simpleDateformat.format(timeRecord.getDocDate())
                    .toUpperCase() + commaString + timeString);
            String timeType = "";
            // Reset so a reused holder does not keep a previous row's label.
            holder.extraPayName.setText("");
            String comment = "";
            // A null time type leaves timeType empty, so only the comment part follows in
            // single-employee mode.
            if(timeRecord.getTimeType() != null){
                timeType = timeRecord.getTimeType().getName();
            }
            if(timeRecord.getComment().isEmpty()){
                comment = "";
            }else {
                comment = ", " + timeRecord.getComment();
            }
            // The same two-mode split as the other documents, using the time type's name as the
            // label.
            if (arguments != null && arguments.getLong("employeeId") > 0){
                holder.employeeName.setText(timeType + comment);
            }else {
                holder.extraPayName.setText(timeType);
                holder.employeeName.setText(timeRecord.getEmployeeName() + comment);
            }
            // Cleared explicitly because this holder may last have shown an amount for a different
            // document type.
            holder.amount.setText("");

            // Иконка
            holder.icon.setImageResource(R.drawable.ic_event_black_24px);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, timeRecord);
                }
            });

            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.menu_button);
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    // Shares epd_doc_menu with extra pay rows, so only delete is acted on.
                    inflater.inflate(R.menu.epd_doc_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Delete is confirmed first, like the other document rows.
                            if (item.getItemId() == R.id.action_delete) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(App.getInstance().getString(R.string.delete)+ "?");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The position is read again after confirmation and
                                        // checked against the current list size.
                                        int position = holder.getAdapterPosition();
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            itemActionListener.onItemAction(position, R.id.action_delete, timeRecord);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }else if (listItem.getItem() instanceof TaxDoc){
            // Отображение налогового документа
            final TaxDoc taxDoc = (TaxDoc) listItem.getItem();
            // Tax documents reuse the same date and time line.
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(taxDoc.getDocDate());
            String timeString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(taxDoc.getDocDate());
            String commaString = " , ";
            holder.dateTime.setText(date + " " + simpleDateformat.format(taxDoc.getDocDate())
                    .toUpperCase() + commaString + timeString);
            // Stays empty when getTaxRecord is null, and only the comment then appears in
            // single-employee mode.
            String taxRecord = "";
            holder.extraPayName.setText("");
            String comment = "";
            if(taxDoc.getTaxRecord() != null){
                // Float.toString writes at least one decimal. For example, a record named "Income"
                // with percent 13f gives "Income 13.0%", and 12.5f gives "Income 12.5%".
                taxRecord = taxDoc.getTaxRecord().getName() + " " + Float.toString(taxDoc.getTaxRecord().getPercent())+ "%";
            }
            if(taxDoc.getComment().isEmpty()){
                comment = "";
            }else {
                comment = ", " + taxDoc.getComment();
            }
            // In single-employee mode the tax label and comment share one line, for example
            // "Income 13.0%, late".
            if (arguments != null && arguments.getLong("employeeId") > 0){
                holder.employeeName.setText(taxRecord + comment);
            }else {
                holder.extraPayName.setText(taxRecord);
                holder.employeeName.setText(taxDoc.getEmployeeName() + comment);
            }
            // The tax amount comes from getAmount and is formatted through Money like the other
            // documents.
            long amountValue = taxDoc.getAmount().getValue();
            Money amount = new Money(amountValue);
            holder.amount.setText(amount.format());

            // Иконка
            holder.icon.setImageResource(R.drawable.ic_money_off_black_24px);


            // Passes the captured taxDoc to the row click listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, taxDoc);
                }
            });

            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.menu_button);
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    // Uses the shared document menu; only delete leads to an action.
                    inflater.inflate(R.menu.epd_doc_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_delete) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(App.getInstance().getString(R.string.delete)+ "?");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The removal happens only if the holder still maps to a
                                        // position within the list.
                                        int position = holder.getAdapterPosition();
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            itemActionListener.onItemAction(position, R.id.action_delete, taxDoc);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }else if (listItem.getItem() instanceof PayoutItem){
            // Payout rows have no type-specific name field, so the label is a fixed string.
            final PayoutItem payoutItem = (PayoutItem) listItem.getItem();
            LocaleHelper localeHelper = new LocaleHelper();
            Locale locale = localeHelper.getLocale();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", locale);
            String date = android.text.format.DateFormat
                    .getMediumDateFormat(activity).format(payoutItem.getDocDate());
            String timeString = android.text.format.DateFormat.getTimeFormat(activity)
                    .format(payoutItem.getDocDate());
            String commaString = " , ";
            holder.dateTime.setText(date + " " + simpleDateformat.format(payoutItem.getDocDate())
                    .toUpperCase() + commaString + timeString);
            // Cleared so a recycled holder drops a previous row's label.
            holder.extraPayName.setText("");
            String comment = "";
            if(payoutItem.getComment().isEmpty()){
                comment = "";
            }else {
                comment = ", " + payoutItem.getComment();
            }
            // In single-employee mode: payout label plus comment. Otherwise the label goes to its
            // own view and the employee name leads employeeName.
            if (arguments != null && arguments.getLong("employeeId") > 0){
                holder.employeeName.setText(activity.getString(R.string.payout) + comment);
            }else {
                holder.extraPayName.setText(activity.getString(R.string.payout));
                holder.employeeName.setText(payoutItem.getEmployeeName() + comment);
            }
            // Иконка
            holder.icon.setImageResource(R.drawable.ic_payment_black_24px);

            // The payout amount is read from getAmount and formatted through Money.
            long amountValue = payoutItem.getAmount().getValue();
            Money amount = new Money(amountValue);
            holder.amount.setText(amount.format());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(position, 0l, payoutItem);
                }
            });

            ImageButton imageButton = (ImageButton) holder.itemView.findViewById(R.id.menu_button);
            TimesheetUtils.tintImageIcon(holder.itemView.getContext(), imageButton);
            FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = v.findViewById(R.id.menu_button);
                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    MenuInflater inflater = popup.getMenuInflater();
                    // The shared document menu again; only delete is acted on.
                    inflater.inflate(R.menu.epd_doc_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_delete) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(App.getInstance().getString(R.string.delete)+ "?");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int position = holder.getAdapterPosition();
                                        // The same bounds check as in every other delete handler.
                                        if ((position >= 0) && (position <= items.size() - 1)) {
                                            items.remove(position);
                                            notifyItemRemoved(position);
                                            itemActionListener.onItemAction(position, R.id.action_delete, payoutItem);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * Replaces the whole data set and the mode bundle together. There is no per-item insert here;
     * only the delete handlers change the list afterwards.
     */
    public void setItems(List<ListItem> items, Bundle arguments) {
        // The reference is kept, not a copy, so later changes to this list by the caller or by the
        // delete handlers affect the adapter directly.
        this.items = items;
        // Asks RecyclerView to rebind all rows and recount the items.
        notifyDataSetChanged();
        // bindItem reads this bundle for every row it binds, and a null bundle counts as the
        // all-employees mode.
        this.arguments = arguments;
    }

    /**
     * The type chooses the layout in inflateViewHolder and must agree with the branch bindItem
     * takes for the same item.
     */
    @Override
    public int getItemViewType(int index) {
        // RecyclerView asks only for positions below getItemCount, so the list is non-null here.
        ListItem listItem = items.get(index);
        // Example: a list holding a ShiftDetails, a TaxDoc and an object of any other class gives
        // types 1, 2 and 0.
        return listItem.getItem() instanceof ShiftDetails ? 1
                : listItem.getItem() instanceof EpdDocValues
                || listItem.getItem() instanceof ExpDocRecord
                || listItem.getItem() instanceof TimeRecord
                || listItem.getItem() instanceof TaxDoc
                || listItem.getItem() instanceof PayoutItem
                ? 2
                : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates so that layout selection lives in the public inflateViewHolder.
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds the view references for both the shift and the document layouts. findViewById returns
     * null for an id that the inflated layout lacks, so some fields may be null depending on the
     * view type.
     */
    public static class ShiftViewHolder extends BaseViewHolder {
        public TextView employeeName;
        public TextView breaks;
        public TextView total;
        public TextView totalAmount;
        /**
         * Typed as TextView, but the shift branch uses it only as a colour swatch through
         * setBackgroundColor.
         */
        public TextView shiftTypeColor;
        public TextView extraPayName;
        public TextView amount;
        public ImageView icon;
        private Activity activity;
        public TextView dateTime;

        /**
         * Package-private, so holders are built by this adapter or by classes in its package.
         */
        ShiftViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            // Each lookup runs once per holder, and bindItem then reuses the fields instead of
            // searching the view tree again.
            employeeName = (TextView)view.findViewById(R.id.employeeName);
            dateTime = (TextView) view.findViewById(R.id.date_time);
            breaks = (TextView) view.findViewById(R.id.breaks);
            total = (TextView) view.findViewById(R.id.total);
            totalAmount = (TextView) view.findViewById(R.id.total_amount);
            shiftTypeColor = (TextView) view.findViewById(R.id.shift_type_color);
            extraPayName = (TextView) view.findViewById(R.id.extra_pay_name);
            amount = (TextView) view.findViewById(R.id.amount);
            icon = (ImageView) view.findViewById(R.id.img);
        }
    }
}
