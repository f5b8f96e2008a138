/*
 * Stand-in for the Android support library's ItemTouchHelper under its shrunk name
 * (android.support.v7.widget.a.a): the same helper, with a(RecyclerView) for
 * attachToRecyclerView(RecyclerView).
 */
package android.support.v7.widget.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class a_2 extends ItemTouchHelper {

    public a_2(ItemTouchHelper.Callback callback) {
        super(callback);
    }

    /** Shrunk name of attachToRecyclerView(RecyclerView). */
    public void a(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }
}
