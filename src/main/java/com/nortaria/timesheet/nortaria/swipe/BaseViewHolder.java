package com.nortaria.timesheet.nortaria.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Base of the list row holders. A swipeable row has its content (swipableContent), which slides
 * with the finger, over a delete background (itemDelete); subclasses set both.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout swipableContent;
    public LinearLayout itemDelete;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
