/*
 * Guards activities with a stored key after fifteen minutes without recorded access, keeping
 * status, key and last-access time in default shared preferences and caching each in a field of
 * one shared instance. handleAccessExpired either renews the timestamp or shows the block
 * container, whose accept button compares the typed key with getKey. renovateAccess refreshes the
 * timestamp on activity, while the in-memory blocked flag stops it from renewing an expired,
 * locked session. Status and key constrain each other: YES without a key becomes NO, and any other
 * status wipes the key. showAlertDialog lets the user choose YES, NO or LATER.
 */
package com.seldalor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.util.Calendar;
import java.util.Date;

public class BlockHelper {
    private static final String TAG = BlockHelper.class.getSimpleName();
    /**
     * 900000 ms, that is fifteen minutes; an access older than this counts as expired.
     */
    private static final long TIME_TO_EXPIRES = 1000 * 60 * 15;//MIN
    /**
     * Preference key for the last access time in milliseconds.
     */
    private static final String BLOCK_ACCESS = "block_access";
    /**
     * Preference key for the stored unlock key.
     */
    private static final String BLOCK_KEY = "block_key";
    private static BlockHelper instance = null;
    /**
     * Kept only in memory: set to true when an expiry shows the lock and back to false once the
     * right key is entered; renovateAccess reads it.
     */
    private boolean blocked;
    /**
     * Cached copies of stored values; null, or 0 for lastAccess, means not yet loaded from
     * preferences.
     */
    private Status mStatus;
    private String mKey;
    private long lastAccess;

    private BlockHelper() {
    }

    private static void createInstance() {
        instance = new BlockHelper();
    }

    /**
     * Creates the single instance lazily on the first call; all callers then share its cached
     * fields.
     */
    public static BlockHelper getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Returns true when the session has expired, showing the block container if the layout has one,
     * so the caller should stop what it was doing. It returns false and changes nothing when no user is logged
     * in (id 0) or the status is not YES. The context must be an Activity whose application is
     * ExpertApplication.
     */
    public boolean handleAccessExpired(final Context context, final HandleAccessExpiredCallbacks callbacks) {
        // Stays false for the no-user and disabled branches, so callers carry on.
        boolean discard = false;
        if (((ExpertApplication) ((Activity) context).getApplication()).user.id == 0) {
            //There is not user log in yet
            Log.d(TAG, "[handleAccessExpired] not user logged!");
        } else if (getStatus(context) != Status.YES) {
            //Status is "No.. thanks" or "Later"
            Log.d(TAG, "[handleAccessExpired] Block system is disabled!");
        } else {

            View blockedViewer = null;
            // Listeners are attached again on every call, each capturing this call's context and
            // callbacks, so the latest caller receives the outcome.
            if (context instanceof Activity && ((Activity) context).findViewById(R.id.block_container) != null) {
                blockedViewer = ((Activity) context).findViewById(R.id.block_container);
                // Clears any click listener left on the container itself.
                blockedViewer.setOnClickListener(null);
                final EditText keyView = (EditText) blockedViewer.findViewById(R.id.input_key);
                // Each check starts with an empty input.
                keyView.setText("");
                final TextView errorView = (TextView) blockedViewer.findViewById(R.id.error_msg);
                blockedViewer.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        final String inputKeyValue = keyView.getText().toString();
                        // An empty input does nothing: no error is shown and no callback fires.
                        if (LIUtils.hasValue(inputKeyValue)) {
                            // getKey returns an empty key unless status is YES, so a non-empty
                            // input can only match while locking is enabled.
                            if (getKey(context).equals(inputKeyValue)) {
                                blocked = false;
                                //unblocked
                                ((Activity) context).findViewById(R.id.block_container).setVisibility(View.GONE);
                                // Restarts the fifteen-minute window from now, so the next check
                                // does not lock again at once.
                                setAccess(context);
                                closeKeyBoard(context, keyView);
                                if (callbacks != null) {
                                    callbacks.onSuccess();
                                }
                            } else {
                                // Wrong key: the input is cleared and the error shown while the
                                // container stays visible.
                                keyView.setText("");
                                errorView.setText(R.string.block_enter_key_error_message);
                                errorView.setVisibility(View.VISIBLE);
                                if (callbacks != null) {
                                    callbacks.onFail();
                                }
                            }
                        }
                    }
                });
                blockedViewer.findViewById(R.id.forget_key).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) context).findViewById(R.id.block_container).setVisibility(View.GONE);
                        // Forgetting only hides the container; blocked stays true and the access
                        // time is not renewed, so handling the forgotten key is left to onForget.
                        if (callbacks != null) {
                            callbacks.onForget();
                        }
                    }
                });
            }

            // Example: last access at 10:00:00 and a check at 10:16:00 give 960000 ms, above
            // 900000, so the lock is shown and true returned; a check at 10:10:00 renews the
            // timestamp instead.
            if (isAccessExpired(context)) {
                if (blockedViewer != null) {
                    blockedViewer.setVisibility(View.VISIBLE);
                }
                //If above time is expired, set as blockContainer to show
                blocked = true;
                discard = true;
            } else {
                //If time is not reached, renew expired time
                setAccess(context);
                discard = false;
                Log.d(TAG, "[isAccessExpired] Session not expired");
            }
        }
        return discard;
    }

    /**
     * Moves the last access one day back, so the next isAccessExpired call reports expiry, since a
     * day far exceeds fifteen minutes.
     */
    public void expireAccess(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        setAccess(context, cal.getTimeInMillis());
    }

    /**
     * Compares now with getLastAccess, which stores the current time when none was saved, so a
     * first call reports not expired.
     */
    public boolean isAccessExpired(Context context) {
        boolean isExpired = false;
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        long lastAccess = getLastAccess(context);
        long timeCount = timeInMillis - lastAccess;
        // Strictly greater: exactly fifteen minutes still counts as active.
        if (timeCount > TIME_TO_EXPIRES) {
            isExpired = true;
            Log.d(TAG, "[isAccessExpired] Session expired!");
        } else {
            isExpired = false;
            Log.d(TAG, "[isAccessExpired][" + (timeCount / 1000) + "sec] Session not expired");
        }
        return isExpired;
    }

    public void renovateAccess(Context context) {
        renovateAccess(context, false);
    }

    /**
     * Same guards as handleAccessExpired; force renews even an expired, locked session.
     */
    public void renovateAccess(Context context, boolean force) {
        if (((ExpertApplication) ((Activity) context).getApplication()).user.id == 0) {
            //There is not user log in yet
            Log.d(TAG, "[renovateAccess] not user logged!");
        } else if (getStatus(context) != Status.YES) {
            //Status is "No.. thanks" or "Later"
            Log.d(TAG, "[renovateAccess] Block system is disabled!");
        } else {
            // renovate unless the session expired while blocked, or when forced

            if (!isAccessExpired(context) || !blocked || force) {
                // Example: with blocked true and twenty minutes since the last access, renewal is
                // skipped unless forced, so the lock persists until the key is entered; with
                // blocked false it renews whatever the elapsed time.
                setAccess(context);
            }
        }


    }

    public long getLastAccess(Context context) {
        // Zero marks the field as not loaded, so preferences are read at most once unless
        // setAccess changes it.
        if (lastAccess == 0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings.getAll().containsKey(BLOCK_ACCESS)) {
                lastAccess = settings.getLong(BLOCK_ACCESS, 0);
            } else {
                // No stored time yet: records now, so a fresh install starts with a full window.
                setAccess(context);
            }
        }

        Log.d(TAG, "[getLastAccess] Latest access was: " + new Date(lastAccess) + " session expires on " + new Date(lastAccess + TIME_TO_EXPIRES));
        return lastAccess;
    }

    private void setAccess(Context context) {
        setAccess(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Updates the cache and commits synchronously, so a following read in this process and a later
     * restart both see the new time.
     */
    private void setAccess(Context context, long access) {
        lastAccess = access;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(BLOCK_ACCESS, lastAccess);
        editor.commit();
        Log.d(TAG, "[setAccess] Access renovated to: " + new Date(lastAccess) + " session expires on " + new Date(lastAccess + TIME_TO_EXPIRES));
    }

    /**
     * Loads the key once from preferences, storing an empty key when none exists.
     */
    public String getKey(Context context) {
        if (mKey == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings.getAll().containsKey(BLOCK_KEY)) {
                mKey = settings.getString(BLOCK_KEY, "");
            } else {
                setKey(context, "");
            }
        }

        // Any status other than YES wipes the key, both cached and stored, on every call.
        if (getStatus(context) != Status.YES) {
            setKey(context, "");
        }
        return mKey;
    }

    /**
     * Stores the key without checking status; getKey clears it again unless status is YES.
     */
    public void setKey(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BLOCK_KEY, key);
        editor.commit();
        mKey = key;
    }

    public Status getStatus(Context context) {

        if (mStatus == null) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings.getAll().containsKey(Status.class.getSimpleName())) {
                // The status is stored as its enum ordinal under the key "Status", the enum's
                // simple name.
                mStatus = Status.values()[(Integer) settings.getAll().get(Status.class.getSimpleName())];
            } else {
                // Nothing stored yet: defaults to LATER and saves it.
                setStatus(context, Status.LATER);
            }

            // mStatus is already set here, so getKey's own call to getStatus returns it instead of
            // recursing; a YES status without a usable key is downgraded to NO.
            if (!LIUtils.hasValue(getKey(context)) && mStatus == Status.YES) {
                setStatus(context, Status.NO);
            }
        }
        return mStatus;
    }

    public void setStatus(Context context, Status status) {
        // Choosing NO also erases the key.
        if (status == Status.NO) {
            setKey(context, "");
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Status.class.getSimpleName(), status.ordinal());
        editor.commit();
        mStatus = status;
    }

    /**
     * callbacks is used without a null check, so a non-null instance is required; the YES button
     * only calls block and leaves status and key to the caller, while NO and LATER save their
     * status before notifying.
     */
    public Dialog showAlertDialog(final Context context, final BlockHelperCallbacks callbacks) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_dialog_title);
        builder.setMessage(R.string.block_dialog_message);
        builder.setPositiveButton(R.string.block_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.block();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.block_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setStatus(context, Status.NO);
                callbacks.unblock();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.block_dialog_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setStatus(context, Status.LATER);
                callbacks.later();
                dialog.dismiss();
            }
        });

        return builder.show();
    }

    public void openKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard on and focuses the view so typing goes to it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        view.requestFocus();
    }

    public void closeKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the window holding the view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Answers from showAlertDialog: block on YES, unblock after NO is saved, later after LATER is
     * saved.
     */
    public interface BlockHelperCallbacks {
        void block();

        void unblock();

        void later();
    }


    /**
     * Outcomes of the lock screen: onSuccess after a matching key, onFail after a wrong non-empty
     * key, onForget when the forget link is tapped.
     */
    public interface HandleAccessExpiredCallbacks {
        void onSuccess();

        void onFail();

        void onForget();

    }

    /**
     * Persisted by ordinal, so reordering or inserting constants changes what stored values mean.
     */
    public enum Status {YES, NO, LATER;}
}
