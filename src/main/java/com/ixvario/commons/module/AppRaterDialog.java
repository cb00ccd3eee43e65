/*
 * Decides on each app launch whether to ask the user to rate the app in the store, and shows that
 * dialog. appLaunched keeps a launch count, the first-launch time and a dont-show-again flag in
 * private SharedPreferences. Once the config's launch and day thresholds are both met, it calls
 * showRateDialog on every later launch until the user picks a button that sets the flag.
 */
package com.ixvario.commons.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.ixvario.commons.R;
import com.ixvario.commons.util.Utils;

public class AppRaterDialog {

    /**
     * Holds the thresholds and texts the dialog uses. This base constructor fills only the name,
     * the package and the default thresholds, and leaves the dialog strings null for the caller to
     * set.
     */
    public static class AppRaterConfig {
        public String appName;
        public String appPackageName;
        public int daysUntilPrompt;
        public int launchesUntilPrompt;
        public String dialogTitle;
        public String dialogMessage;
        public String dialogButtonRate;
        public String dialogButtonRemindLater;
        public String dialogButtonDontShowAgain;

        public AppRaterConfig(Context context, String appName) {
            this.appName = appName;
            this.appPackageName = Utils.getPackageName(context);
            this.daysUntilPrompt = DAYS_UNTIL_PROMPT;
            this.launchesUntilPrompt = LAUNCHES_UNTIL_PROMPT;
        }
    }

    /**
     * Fills the dialog strings from library resources; the title and message resources are format
     * strings that receive the app name.
     */
    public static class DefaultAppRaterConfig extends AppRaterConfig {
        public DefaultAppRaterConfig(Context context, String appName) {
            super(context, appName);
            this.dialogTitle = String.format(context.getString(R.string.ac__rate_title), appName);
            this.dialogMessage = String.format(context.getString(R.string.ac__rate_message), appName);
            this.dialogButtonRate = context.getString(R.string.ac__rate_button_rate);
            this.dialogButtonRemindLater = context.getString(R.string.ac__rate_button_reminder_later);
            this.dialogButtonDontShowAgain = context.getString(R.string.ac__rate_button_dont_show_again);
        }
    }

    private final static String TAG = AppRaterDialog.class.getSimpleName();

    private final static String DONT_SHOW_AGAIN = "appRater.dontShowAgain";
    private final static String LAUNCH_COUNT = "appRater.launchCount";
    private final static String DATE_FIRST_LAUNCH = "appRater.firstLaunch";

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    private Context context;

    private AppRaterConfig config;

    /**
     * appName is a string resource id, resolved through the context before the default config is
     * built.
     */
    public AppRaterDialog(Context context, int appName) {
        this(context, new DefaultAppRaterConfig(context, context.getString(appName)));
    }

    public AppRaterDialog(Context context, String appName) {
        this(context, new DefaultAppRaterConfig(context, appName));
    }

    public AppRaterDialog(Context context, AppRaterConfig config) {
        this.context = context;
        this.config = config;
    }

    public void appLaunched() {
        if (config == null) {
            Log.e(TAG, "Configuration file is required.");
        } else {
            // The preference file is named after this class.
            SharedPreferences prefs = context.getSharedPreferences(AppRaterDialog.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
            // The count is raised and saved on every call that gets past the flag check, even
            // after the prompt has been shown, so it keeps growing.
            editor.putLong(LAUNCH_COUNT, launchCount);
            Log.d(TAG, "launchCount: " + launchCount);

            // Get date of first launch
            Long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
            // Zero is the stored default, so the first call records the current time and later
            // calls keep that value.
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
            }
            Log.d(TAG, "date_firstLaunch: " + dateFirstLaunch);

            // Wait at least launchesUntilPrompt launches
            if (launchCount >= config.launchesUntilPrompt) {
                // The day threshold becomes milliseconds in long arithmetic, so large day counts
                // cannot overflow int. With the defaults, the 7th launch shows the dialog if 3
                // days (259,200,000 ms) have passed since the first launch; otherwise the first
                // later launch that meets both thresholds shows it.
                if (System.currentTimeMillis() >= dateFirstLaunch +
                        (config.daysUntilPrompt * 24L * 60 * 60 * 1000)) {
                    showRateDialog(context, editor);
                }
            }

            // The count and first-launch time are committed after the dialog is shown, so they are
            // saved whether or not the prompt appeared.
            editor.commit();
        }
    }

    private void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(config.dialogTitle);
        builder.setMessage(config.dialogMessage);
        builder.setPositiveButton(config.dialogButtonRate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean(DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + config.appPackageName)));
            }
        });

        // Remind later has no listener, so it only dismisses the dialog; no counter is reset, so
        // the dialog comes back on the next launch.
        builder.setNeutralButton(config.dialogButtonRemindLater, null);
        builder.setNegativeButton(config.dialogButtonDontShowAgain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean(DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
            }
        });
        builder.show();
    }

    public AppRaterConfig getConfig() {
        return config;
    }
}
