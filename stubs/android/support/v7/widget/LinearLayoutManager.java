/*
 * Stand-in for the Android support library's LinearLayoutManager: tells the project's RecyclerView
 * stand-in to place rows in one vertical column.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
