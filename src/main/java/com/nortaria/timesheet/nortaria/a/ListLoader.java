package com.nortaria.timesheet.nortaria.a;

import android.content.Context;

import java.util.List;

/**
 * Background loader whose result is a list; lists that are replaced or no
 * longer needed are emptied.
 */
public abstract class ListLoader<E extends List<?>> extends android.support.v4.content.AsyncTaskLoader {

    /**
     * Holds the last list passed to setData; a list that is replaced or released is emptied in
     * place, so holders of an old reference see it empty.
     */
    protected E data = null;

    public ListLoader(Context context) {
        super(context);
    }

    @Override
    public void onCanceled(Object data) {
        releaseData((E) data);
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            setData(data);
        }

        // A missing or empty cached list never counts as a final result, so forceLoad() is called
        // again whenever nothing non-empty is held.
        if (takeContentChanged() || data == null || data.size() == 0) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Object data) {
        setData((E) data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // The cached list is emptied only after super.onReset() and onStopLoading() have run, then
        // the reference is dropped.
        if (data != null && data.size() > 0)
            clearList(data);
        data = null;
    }

    /**
     * Runs loadData() on each call; the cached field is not returned here.
     */
    public E getData() {
        return loadData();
    }

    public void setData(E data) {
        // While isReset() holds, the incoming list is not kept but emptied at once.
        if (isReset()) {
            clearList(data);
        } else {
            E oldData = this.data;
            this.data = data;
            if (isStarted()) {
                super.deliverResult(data);
            }

            // The previous list is emptied only after the new one is stored and passed on; the
            // same instance is skipped so the list just delivered is not wiped.
            if (oldData != null && oldData != data && oldData.size() > 0)
                clearList(oldData);
        }
    }

    public void releaseData(E data) {
        if (data != null && data.size() > 0)
            clearList(data);
    }

    /**
     * Null or empty lists are left as they are.
     */
    protected void clearList(E data) {
        if (data != null && data.size() > 0) {
            // remove from the end so that no element is skipped
            for (int i = data.size() - 1; i >= 0; i--) {
                data.remove(i);
            }
        }
    }

    @Override
    public Object loadInBackground() {
        return getData();
    }

    /**
     * May return null; onStartLoading() treats a null list like an empty one.
     */
    protected abstract E loadData();
}
