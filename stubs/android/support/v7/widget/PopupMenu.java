/*
 * Stand-in for the Android support library's PopupMenu (android.support.v7.widget.PopupMenu): the
 * framework android.widget.PopupMenu, plus its own OnMenuItemClickListener type that the inherited
 * setter accepts.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
