/*
 * Splash screen that settles the application's current user before opening the first real screen.
 * When startMainActivity runs, it loads the active stored user and, if there is one, checks its
 * session with the API behind a loader dialog. A session conflict removes that user and falls back
 * to another logged user with a valid session. Every path then ends in registerPlayServices, which
 * gets a GCM registration id if none is stored and then opens the tutorial or home view. The
 * helper created in onCreate also feeds the cron setup and is closed in onDestroy.
 */
package com.seldalor.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIUser;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.UserManager;
import com.seldalor.model.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dormedor.aam.activity.LISplashActivity;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.db.CronOpenHelper;

import java.io.IOException;
import java.util.List;

public class ExpertSplashActivity extends LISplashActivity {

    private static final String CLASSTAG = ExpertSplashActivity.class.getSimpleName();

    /**
     * Passed as a CronOpenHelper in onCreate, so that cast depends on ExpertOpenHelper being of
     * that type.
     */
    protected SQLiteOpenHelper openHelper;
    /**
     * Built once by initLoaderDialog. It is shown only while a stored user's session is being
     * checked, and is always addressed by the same tag string.
     */
    private LIDialogFragment loaderDialog;

    private GoogleCloudMessaging gcm;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        this.openHelper = new ExpertOpenHelper(this);

        initLoaderDialog();

        // Runs on every creation of the splash screen, using this activity's helper.
        ExpertApplication.create24Cron(this, (CronOpenHelper) this.openHelper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here; it only matters inside registerPlayServices.
        checkPlayServices();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same tag as showLoader, so a dialog left open by an unfinished session check is
        // dismissed when leaving.
        if ( getLoaderDialog() != null ) {
            getLoaderDialog().hideLoader(this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.openHelper != null) {
            this.openHelper.close();
            this.openHelper = null;
        }
    }

    @Override
    protected void startMainActivity() {
        final UserManager userManager = new UserManager(this.openHelper);
        userManager.findActiveUser(new DBManager.DBFindCallbacks<User>() {
            @Override
            public void dataFound(final User user) {
                // A stored user triggers the session check behind the loader. With no user, the
                // application gets a blank User and proceeds without the loader.
                if ( user != null ) {
                    getLoaderDialog().showLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                    final APIUser apiUser = new APIUser();
                    apiUser.checkSession(ExpertSplashActivity.this, user, new APIUser.APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            // On error code 409, the stored user is deleted with no callback, and
                            // the remaining logged users are searched. If none remain, the current
                            // user becomes blank. Otherwise the application picks one with a valid
                            // session, which is activated synchronously and made current. If that
                            // lookup fails, the current user is left as it was.
                            if ( error.code == 409 ) {
                                userManager.delete(user, null);
                                userManager.findLoggedUsers(new DBManager.DBFindAllCallbacks<User>() {
                                    @Override
                                    public void dataFound(List<User> dataList) {
                                        if ( dataList.isEmpty() ) {
                                            ((ExpertApplication)getApplication()).user = new User();
                                            getLoaderDialog().hideLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                                            registerPlayServices();
                                        }
                                        else {
                                            ((ExpertApplication)getApplication()).findLoggedUserWithValidSession(ExpertSplashActivity.this, openHelper, dataList, new APIBase.APIReadCallbacks<User>() {
                                                @Override
                                                public void dataError(APIError error) {
                                                    getLoaderDialog().hideLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                                                    registerPlayServices();
                                                }

                                                @Override
                                                public void dataReaded(User loggedUser) {
                                                    userManager.activateUserNotAsync(loggedUser);
                                                    ((ExpertApplication)getApplication()).user = loggedUser;
                                                    getLoaderDialog().hideLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                                                    registerPlayServices();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            else {
                                // Any other error leaves the application user untouched and still
                                // continues to registration and launch.
                                getLoaderDialog().hideLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                                registerPlayServices();
                            }
                        }

                        @Override
                        public void dataSessionChecked(User loggedUser) {
                            ((ExpertApplication)getApplication()).user = loggedUser;
                            getLoaderDialog().hideLoader(ExpertSplashActivity.this, "dialog_" + ExpertSplashActivity.class.getSimpleName());
                            registerPlayServices();
                        }
                    });
                }
                else {
                    ((ExpertApplication)getApplication()).user = new User();
                    registerPlayServices();
                }
            }
        });
    }

    /**
     * With a stored registration id, the main view opens at once. Without one, registration runs
     * on a background thread, stores the new id, and opens the main view in onPostExecute.
     */
    private void registerPlayServices() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            this.gcm = GoogleCloudMessaging.getInstance(this);
            String regid = ((ExpertApplication)getApplication()).getRegistrationId();
            if ( !LIUtils.hasValue(regid) ) {
                // if not register on backend
                new AsyncTask<Void, Integer, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Only logged. An IOException turns it into the error text, but the launch
                        // still happens.
                        String msg = "";
                        try {
                            if (ExpertSplashActivity.this.gcm == null) {
                                ExpertSplashActivity.this.gcm = GoogleCloudMessaging.getInstance(ExpertSplashActivity.this);
                            }
                            String regid = ExpertSplashActivity.this.gcm.register("YOUR_GCM_SENDER_ID");
                            msg = "Device registered";
                            ((ExpertApplication)getApplication()).storeRegistrationId(regid);
                        } catch (IOException ex) {
                            msg = "Error :" + ex.getMessage();
                        }
                        return msg;
                    }

                    @Override
                    protected void onPostExecute(String msg) {
                        Log.d(CLASSTAG, msg);
                        // Runs on the main thread after the background work ends, whether or not
                        // registration succeeded.
                        launchMainActivity();
                    }
                }.execute();
            }
            else {
                launchMainActivity();
            }
        } else {
            Log.e(CLASSTAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * First launch opens TutorialView and later launches open HomeView, both resolved through
     * LIViewManager. The clear-top and new-task flags drop earlier screens from the back stack.
     * The transition is overridden only when both animations are non-zero. If no intent is found,
     * the error is logged and the splash stays open.
     */
    private void launchMainActivity() {
        Intent mainIntent;
        if ( ((ExpertApplication)getApplication()).isFirstTime(this) ) {
            mainIntent = LIViewManager.getView(this, "TutorialView");
        }
        else {
            mainIntent = LIViewManager.getView(this, "HomeView");
        }

        if ( mainIntent != null ) {
            // remove all Intent of backstack
            mainIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            mainIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            // call new intent
            startActivity( mainIntent );
            int animationIn = getViewAnimationIn();
            int animationOut = getViewAnimationOut();
            if ( animationIn != 0 && animationOut != 0 ) {
                overridePendingTransition( animationIn, animationOut );
            }
            // finish the current Activity
            finish();
        }
        else {
            Log.e(CLASSTAG, "Main view not found, check your app.xml");
        }
    }

    // Play Services check is disabled; always reports them as available.
    private boolean checkPlayServices() {
        return true;
    }

    /**
     * Builds the dialog only once. The font color and indicator style are applied only when
     * newInstance returns a dialog.
     */
    private void initLoaderDialog() {
        if ( this.loaderDialog == null ) {
            this.loaderDialog = LIDialogFragment.newInstance();
            if ( loaderDialog != null ) {
                loaderDialog.setDialogFontColor(this.getResources().getColor(R.color.font_color_type_2));
                loaderDialog.setLoadingIndicatorStyle(1);
            }
        }
    }

    public LIDialogFragment getLoaderDialog() {
        return this.loaderDialog;
    }

}
