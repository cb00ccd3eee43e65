package com.ixvario.commons.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvario.commons.util.Utils;

import java.io.IOException;

public class GCMManager {

    /**
     * Tag used on log messages.
     */
    private static final String TAG = GCMManager.class.getSimpleName();

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private OnGCMRegisterListener listener;
    private Context context;
    private GoogleCloudMessaging gcm;

    public GCMManager(Context context) {
        this.context = context;
    }

    public void setOnGCMRegisterListener(OnGCMRegisterListener listener) {
        this.listener = listener;
    }

    /**
     * Every outcome reaches the caller only through the listener, so with no listener set nothing
     * is reported. A stored id that is valid for the current version code is reused without any
     * network call.
     */
    public void registerPlayServices(final String senderId) {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (Utils.checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            String regid = getRegistrationId();
            if (Utils.hasValue(regid)) {
                if (listener != null)
                    listener.onDeviceRegistered(regid);
            } else {
                // register() is a blocking network call, so it runs off the main thread. The
                // listener is then called from onPostExecute on the main thread.
                new AsyncTask<Void, Integer, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String msg = null;
                        try {
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(context);
                            }
                            String regid = gcm.register(senderId);
                            Log.i(TAG, "Device registered, registration ID=" + regid);
                            // Save the regid - no need to register again.
                            storeRegistrationId(regid);
                        } catch (IOException ex) {
                            msg = "Error :" + ex.getMessage();
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                        // A null message means success; a non-empty message means registration
                        // failed.
                        return msg;
                    }

                    @Override
                    protected void onPostExecute(String msg) {
                        if (Utils.hasValue(msg)) {
                            if (listener != null)
                                listener.onDeviceNotRegistered(msg);
                        } else {
                            // The id is read back from preferences, so it passes the same version
                            // check as a cached id.
                            if (listener != null)
                                listener.onDeviceRegistered(getRegistrationId());
                        }
                    }
                }.execute();
            }
        } else {
            if (listener != null)
                listener.onGooglePlayServicesNotSupported();
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utils.getVersionCode(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously. The id must be stored before onPostExecute reads it back,
        // and this method runs on the background thread.
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is null, the app needs to register.
     *
     * @return registration ID, or null if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, null);
        if (!Utils.hasValue(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != Utils.getVersionCode(context)) {
            Log.i(TAG, "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * Returns null unless the context is an Activity, so this manager must be built with an
     * Activity context. The preferences file is named after the package.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        SharedPreferences preferences = null;
        if (context instanceof FragmentActivity) {
            preferences = ((FragmentActivity) context).getSharedPreferences(Utils.getPackageName(context), Context.MODE_PRIVATE);
        } else if (context instanceof Activity) {
            preferences = ((Activity) context).getSharedPreferences(Utils.getPackageName(context), Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public interface OnGCMRegisterListener {

        void onGooglePlayServicesNotSupported();

        void onDeviceRegistered(String registrationId);

        void onDeviceNotRegistered(String error);

    }

}
