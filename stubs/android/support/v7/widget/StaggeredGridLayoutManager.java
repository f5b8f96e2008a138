/*
 * Stand-in for the Android support library's StaggeredGridLayoutManager: tells the project's
 * RecyclerView stand-in to place rows in spanCount columns, each row going to the column that ends
 * highest. Only the vertical orientation (the one the app uses) is laid out.
 */
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    private final int mSpanCount;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (orientation != VERTICAL) {
            throw new UnsupportedOperationException("only VERTICAL is laid out by this stand-in");
        }
        mSpanCount = spanCount;
    }

    @Override
    int columnCount() {
        return mSpanCount;
    }

    @Override
    boolean staggered() {
        return true;
    }
}
