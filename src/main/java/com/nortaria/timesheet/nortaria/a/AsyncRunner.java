package com.nortaria.timesheet.nortaria.a;

import android.os.AsyncTask;

/**
 * Runs a task off the UI thread and, when enabled, notifies the loader afterwards.
 */
public abstract class AsyncRunner<T> {
    /**
     * Static, so every runner shares it: the latest execute call decides whether tasks still
     * pending notify their loader.
     */
    private static boolean notifyOnResult = true;

    public void execute(Task task, android.support.v4.content.Loader onFinish, boolean notify) {
        notifyOnResult = notify;
        // With a null onFinish the task is never run.
        if (onFinish != null)
            new ExecuteTask(onFinish).execute(task);
    }

    private abstract static class ResultTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
        private android.support.v4.content.Loader<?> loader = null;

        public ResultTask(android.support.v4.content.Loader<?> l) {
            loader = l;
        }

        @Override
        protected void onPostExecute(T3 result) {
            // Runs on the UI thread once doInBackground has returned.
            if (loader != null && notifyOnResult) {
                loader.onContentChanged();
            }
        }
    }

    private class ExecuteTask extends ResultTask<Task, Void, Void> {

        ExecuteTask(android.support.v4.content.Loader<?> l) {
            super(l);
        }

        @Override
        protected Void doInBackground(Task...params) {
            return runTasks(params);
        }

        protected Void runTasks(Task...params) {
            // Only the first task is run; any further ones are ignored.
            Task t = params[0];
            t.run();
            return null;
        }
    }
}
