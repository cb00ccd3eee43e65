package android.os;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask-like worker that may be started from any thread, Looper or not: onPreExecute runs in
 * the caller's thread inside execute, doInBackground on a worker thread, and progress, result and
 * cancellation are delivered on the main looper. publishProgress is public so helpers such as
 * parsers can report a task's progress.
 */
public abstract class AsyncTaskImproved<Params, Progress, Result> {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTaskImproved");
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Runs tasks one at a time in the order they were executed.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile Thread worker;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTaskImproved<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTaskImproved<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Result result = null;
                try {
                    if (!cancelled) result = doInBackground(params);
                } finally {
                    worker = null;
                    Thread.interrupted();
                    final Result r = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) onCancelled(r);
                            else onPostExecute(r);
                        }
                    });
                }
            }
        });
        return this;
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        if (!cancelled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) onProgressUpdate(values);
                }
            });
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null) thread.interrupt();
        return !wasCancelled;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
