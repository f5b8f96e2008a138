/*
 * Stand-in for the support library's LoaderManager. It wraps a framework android.app.LoaderManager
 * (a fragment's or an activity's), which creates, starts, stops and destroys the loaders with its
 * host and calls back here.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {
    private final android.app.LoaderManager framework;

    public LoaderManager(android.app.LoaderManager framework) {
        this.framework = framework;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        return (Loader<D>) framework.<D>getLoader(id);
    }

    /** Reuses the loader with this id if there is one, else creates it. */
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return (Loader<D>) framework.initLoader(id, args, bridge(callbacks));
    }

    /** Replaces the loader with this id by a new one. */
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return (Loader<D>) framework.restartLoader(id, args, bridge(callbacks));
    }

    private static <D> android.app.LoaderManager.LoaderCallbacks<D> bridge(final LoaderCallbacks<D> callbacks) {
        return new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
                return callbacks.onCreateLoader(id, args);
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                callbacks.onLoadFinished((Loader<D>) loader, data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset((Loader<D>) loader);
            }
        };
    }

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }
}
