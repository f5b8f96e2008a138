/*
 * Stand-in for the support library's Loader. It is a framework android.content.AsyncTaskLoader, so
 * a framework LoaderManager drives it; onContentChanged reloads a started loader in the background
 * and delivers the new result to its callbacks.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class Loader<D> extends android.content.AsyncTaskLoader<D> {

    public Loader(Context context) {
        super(context);
    }
}
