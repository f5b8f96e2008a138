/*
 * Spinner adapter over a list of strings that inflates the given layout for both the closed view
 * and the drop-down rows and writes the text into its spinTextView. The closed view treats
 * position 9 specially: it shows two dates from the range stored by setRange, one per line at
 * 16sp, formatted in the device's short date format. Drop-down rows always show the plain list
 * string, position 9 included. If setRange has not been called, both fields are still 0 when that
 * entry is drawn.
 */
package com.nortaria.timesheet.nortaria.spinner;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;

import java.util.ArrayList;

public class SpinAdapterPlus extends ArrayAdapter<String> {
    /**
     * Layout resource from the constructor, used for inflation in both view methods; that layout
     * must contain a view with id spinTextView.
     */
    private int textId;
    private Context context;
    /**
     * Same list reference given to ArrayAdapter; the count and items are read from it directly.
     */
    private ArrayList<String> values;

    /**
     * Range shown by the position 9 entry, in epoch milliseconds as DateFormat.format expects;
     * written only by setRange.
     */
    private long startDate;
    private long endDate;

    public SpinAdapterPlus(Context context, int textViewResourceId,
                           ArrayList<String> values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        textId = textViewResourceId;
    }

    public int getCount() {
        return values.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; otherwise inflates a fresh one without
        // attaching it to a parent.
        View item = convertView;
        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            item = inflater.inflate(textId, null);
        }
        TextView itemTextView =
                (TextView) item.findViewById(R.id.spinTextView);
        itemTextView.setText(this.values.get(position));
        return item;
    }

    public String getItem(int position) {
        return values.get(position);
    }

    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            item = inflater.inflate(textId, null);
        }

        TextView itemTextView = (TextView) item.findViewById(R.id.spinTextView);

        // the entry at position 9 shows the selected start and end dates
        if(position == 9) {
            // Gets the user's date format through the App singleton's application context, not the
            // adapter's context.
            String start = DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(startDate);
            String end = DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(endDate);
            itemTextView.setText(start + "\n" + end);
            itemTextView.setTextSize(16.0f);
        } else {
            itemTextView.setText(this.values.get(position));
        }
        return item;
    }

    /**
     * Only stores the values and does not notify the spinner, so the new dates appear the next
     * time getView runs for position 9.
     */
    public void setRange(long start, long end) {
        startDate = start;
        endDate = end;
    }
}
