/*
 * Implements press-back-twice-to-exit. The first onBackPressed shows a toast and returns false; a
 * second press within 2000 ms cancels the toast and returns true so the caller can leave. A
 * delayed Runnable on mHandler restores the counter after 2000 ms, and onDestroy drops that
 * pending reset and the toast.
 */
package com.ixvario.commons.module;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.ixvario.commons.R;

public class CountBackToast{

	public static class CountBackConfiguration {
		public String exitMessage;

        public CountBackConfiguration(Context context) {

        }
	}

	public static class DefaultCountBackConfiguration extends CountBackConfiguration {
		public DefaultCountBackConfiguration(Context context) {
            super(context);
			this.exitMessage = context.getString(R.string.ac__count_back_exit_message);
		}
	}

	private final static String TAG = CountBackToast.class.getSimpleName();

    private Context context;
    private CountBackConfiguration config;

    protected Toast exitToast;
	/**
	 * One means the next press only warns; zero means the next press exits.
	 */
	protected int countBackToExit = 1;
	protected Runnable restartCountBackToExit = new Runnable() {
		@Override
		public void run() { countBackToExit = 1; }
	};
	/**
	 * Created with no Looper argument, so the object must be built on a thread that has a Looper,
	 * such as the main thread.
	 */
	protected Handler mHandler = new Handler();

    public CountBackToast(Context context) {
        this(context, new DefaultCountBackConfiguration(context));
    }

    public CountBackToast(Context context, CountBackConfiguration config) {
        this.context = context;
        this.config = config;
    }

    public void onDestroy() {
        if(mHandler != null) {
            mHandler.removeCallbacks(restartCountBackToExit);
            mHandler.removeMessages(0);
        }
        if (exitToast != null) {
            exitToast.cancel();
            exitToast = null;
        }
    }

    public boolean onBackPressed() {
        boolean ret = false;
        if(exitToast == null)
            exitToast = Toast.makeText(context, config.exitMessage, Toast.LENGTH_SHORT);
        if(countBackToExit > 0) {
            countBackToExit--;
            mHandler.postDelayed(restartCountBackToExit, 2000);
            exitToast.show();
        } else {
            exitToast.cancel();
            ret = true;
        }
        return ret;
    }
}
