/*
 * Stand-in for the Android support library's GridLayoutManager: tells the project's RecyclerView
 * stand-in to place rows in a grid of spanCount equal columns, row by row.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
    }

    @Override
    int columnCount() {
        return mSpanCount;
    }
}
