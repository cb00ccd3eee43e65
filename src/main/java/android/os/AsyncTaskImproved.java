package android.os;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask-like worker that may be started from any thread, Looper or not: onPreExecute runs in
 * the caller's thread inside execute, doInBackground on a worker thread, and progress and result
 * are delivered on the main looper. publishProgress is public so helpers such as parsers can
 * report a task's progress.
 */
public abstract class AsyncTaskImproved<Params, Progress, Result> {

    /**
     * Runs tasks one at a time in the order they were executed.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTaskImproved");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    @SafeVarargs
    public final AsyncTaskImproved<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = doInBackground(params);
                } finally {
                    final Result r = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(r);
                        }
                    });
                }
            }
        });
        return this;
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
