/*
 * Hosts the main screens, owning one ExpertOpenHelper from onCreate until onDestroy and sharing it
 * with fragments through getOpenHelper. When connectivity returns, it pushes locally pending
 * intake and control-check records to the API. A home-action broadcast closes it. Back presses
 * close the current fragment's info panel before leaving. onResume runs the BlockHelper access
 * check, which can wipe stored users and return a showLogin result, and onPause renews access.
 * onActivityResult hands the parcelable returned by each editor screen to the visible fragment,
 * chosen by request code.
 */
package com.seldalor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.seldalor.ExpertApplication;
import com.seldalor.api.APIInControl;
import com.seldalor.api.APIIntake;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.IncontrolManager;
import com.seldalor.db.IntakeManager;
import com.seldalor.db.UserManager;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.fragment.BaseView;
import com.seldalor.fragment.control.ControlsView;
import com.seldalor.fragment.doctor.DoctorsView;
import com.seldalor.fragment.medication.MedicationsView;
import com.seldalor.fragment.pathology.PathologiesView;
import com.seldalor.fragment.today.TodayView;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.seldalor.model.PathologyType;
import com.seldalor.model.User;
import com.seldalor.util.BlockHelper;
import com.dormedor.aam.activity.LIMainActivity;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.NetworkUtils;

import java.util.List;

public class ExpertMainActivity extends LIMainActivity {

    /**
     * Log tag used for the activity-result trace and the pending-sync counts.
     */
    private static final String CLASSTAG = ExpertMainActivity.class.getSimpleName();

    /**
     * Set in onCreate, and closed and nulled in onDestroy. onConnectionChange tests it for null,
     * so a connectivity broadcast arriving after destruction starts no sync.
     */
    protected SQLiteOpenHelper openHelper;

    /**
     * Request codes that onActivityResult switches on. Each must stay distinct, because paired
     * codes share a case body and are then told apart by value.
     */
    public static final int REQUEST_CODE_ADD_PATHOLOGY = 1001;
    public static final int REQUEST_CODE_ADD_MEDICATION = 1002;
    public static final int REQUEST_CODE_UPDATE_MEDICATION = 1003;
    public static final int REQUEST_CODE_ADD_DOCTOR = 1004;
    public static final int REQUEST_CODE_UPDATE_DOCTOR = 1005;
    public static final int REQUEST_CODE_ADD_MEDICATION_FOR_PATHOLOGY = 1006;
    public static final int REQUEST_CODE_ADD_CONTROL = 1007;
    public static final int REQUEST_CODE_UPDATE_CONTROL = 1008;

    /**
     * Handled differently from the other codes: the extras go to either TodayView or ControlsView,
     * whichever fragment is current.
     */
    public static final int REQUEST_CODE_CHECK_CONTROL = 1009;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the connectivity receiver is registered, so a broadcast delivered soon
        // after registration finds a helper instead of being skipped by the null check in
        // onConnectionChange.
        this.openHelper = new ExpertOpenHelper(this);

        // register broadcasts
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Any broadcast with this action finishes the activity through mFinishReceiver.
        registerReceiver(mFinishReceiver, new IntentFilter("com.seldalor.ACTION_HOME"));
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();
        // Both fragment kinds follow the same rule: an open info panel is toggled closed and the
        // activity stays. Only when no panel is open does back fall through to onBackForcePressed.
        if ( currentFragment != null && currentFragment instanceof BaseVerticalTabletView) {
            if ( ((BaseVerticalTabletView) currentFragment).isInfoShowed() ) {
                ((BaseVerticalTabletView) currentFragment).toggleInfo();
            }
            else {
                super.onBackForcePressed();
            }
        }
        else if ( currentFragment != null && currentFragment instanceof BaseView) {
            if ( ((BaseView) currentFragment).isInfoShowed() ) {
                ((BaseView) currentFragment).toggleInfo();
            }
            else {
                super.onBackForcePressed();
            }
        }
        else {
            // Reached when there is no current fragment or it is neither view type.
            super.onBackForcePressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The onSuccess and onFail callbacks are empty, so in those outcomes the activity simply
        // stays open.
        BlockHelper.getInstance().handleAccessExpired(this, new BlockHelper.HandleAccessExpiredCallbacks() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onForget() {
                // The stored users are deleted first. Only in the delete callback is the
                // application user reset to a blank User and the block form flagged for after
                // login. The callback then sets the showLogin result and finishes.
                final UserManager userManager = new UserManager(getOpenHelper());
                userManager.deleteAll(new DBManager.DBDeleteAllCallbacks<User>() {
                    @Override
                    public void dataDeleted(List<User> data) {
                        ((ExpertApplication) getApplication()).user = new User();
                        ((ExpertApplication) getApplication()).setShowBlockFormAfterLogin(true);
                        // The result carries operation=showLogin for whichever activity started
                        // this one for a result.
                        Intent intent = new Intent();
                        intent.putExtra("operation", "showLogin");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFail() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the handleAccessExpired call in onResume.
        BlockHelper.getInstance().renovateAccess(this);
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in onCreate are unregistered here. The helper is closed last,
        // and nulled, so getOpenHelper returns null from then on.
        super.onDestroy();

        if ( this.mConnReceiver != null ) {
            this.unregisterReceiver(this.mConnReceiver);
        }

        if ( this.mFinishReceiver != null ) {
            this.unregisterReceiver(this.mFinishReceiver);
        }

        if (this.openHelper != null) {
            this.openHelper.close();
            this.openHelper = null;
        }
    }

    /**
     * Passes the system ConnectivityManager to onConnectionChange on every connectivity broadcast.
     */
    protected BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectionChange((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE));
        }
    };

    /**
     * Starts two independent lookups for records awaiting sync, and neither waits for the other.
     * Each record marked SYNC_CREATE is sent through the API create call and each marked
     * SYNC_DELETE through delete. Records with any other sync value are left alone. The callbacks
     * passed are null, so no per-record outcome reaches this activity.
     */
    protected void onConnectionChange(ConnectivityManager cm) {
        if ( openHelper != null && NetworkUtils.isNetworkAvailable(cm) ) {
            final IntakeManager intakeManager = new IntakeManager(openHelper);
            intakeManager.findAllToSync(new DBManager.DBFindAllCallbacks<Intake>() {
                @Override
                public void dataFound(List<Intake> dataList) {
                    // A null list means nothing is sent. An empty list only logs a count of 0.
                    if ( dataList != null ) {
                        Log.d(CLASSTAG, "Se han encontrado "+dataList.size()+" intake checks por sincronizar");
                        final APIIntake apiIntake = new APIIntake();
                        for (Intake intake: dataList) {
                            if ( intake.sync == Intake.SYNC_CREATE ) {
                                apiIntake.create(ExpertMainActivity.this, openHelper, intake, null);
                            }
                            else if ( intake.sync == Intake.SYNC_DELETE ) {
                                apiIntake.delete(ExpertMainActivity.this, openHelper, intake, null);
                            }
                        }
                    }
                }
            });

            // Same create/delete dispatch as for intakes, applied to control checks.
            final IncontrolManager incontrolManager = new IncontrolManager(openHelper);
            incontrolManager.findAllToSync(new DBManager.DBFindAllCallbacks<Incontrol>() {
                @Override
                public void dataFound(List<Incontrol> dataList) {
                    if ( dataList != null ) {
                        Log.d(CLASSTAG, "Se han encontrado "+dataList.size()+" control checks por sincronizar");
                        final APIInControl apiInControl = new APIInControl();
                        for (Incontrol incontrol: dataList) {
                            if ( incontrol.sync == Incontrol.SYNC_CREATE ) {
                                apiInControl.create(ExpertMainActivity.this, openHelper, incontrol, null);
                            }
                            else if ( incontrol.sync == Incontrol.SYNC_DELETE ) {
                                apiInControl.delete(ExpertMainActivity.this, openHelper, incontrol, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes the activity on the home action registered in onCreate.
     */
    protected BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(CLASSTAG, "[onActivityResult] " + requestCode + " " + resultCode);

        // Only RESULT_OK results are handled. In each case the result is delivered only if the
        // current fragment is the expected type and the extras are present; otherwise it is
        // dropped. For example, code 1005 with DoctorsView showing reads the doctor extra and
        // calls onDoctorUpdated.
        if ( resultCode == RESULT_OK ) {
            switch (requestCode) {
                // Add and update share this body by falling through. The inner requestCode test
                // picks created or updated.
                case REQUEST_CODE_ADD_MEDICATION:
                case REQUEST_CODE_UPDATE_MEDICATION:

                    final Fragment medicationsView = getCurrentFragment();
                    if ( medicationsView != null && medicationsView instanceof MedicationsView && data.getExtras() != null ) {
                        Medication medication = data.getExtras().getParcelable("medication");
                        if ( requestCode == REQUEST_CODE_ADD_MEDICATION ) {
                            ((MedicationsView)medicationsView).onMedicationCreated(medication);
                        }
                        else if ( requestCode == REQUEST_CODE_UPDATE_MEDICATION ) {
                            ((MedicationsView)medicationsView).onMedicationUpdated(medication);
                        }
                    }

                    break;
                // Falls through to the update case, which tells the two apart.
                case REQUEST_CODE_ADD_DOCTOR:

                case REQUEST_CODE_UPDATE_DOCTOR:

                    final Fragment doctorsView = getCurrentFragment();
                    if ( doctorsView != null && doctorsView instanceof DoctorsView && data.getExtras() != null ) {
                        Doctor doctor = data.getExtras().getParcelable("doctor");
                        if ( requestCode == REQUEST_CODE_ADD_DOCTOR ) {
                            ((DoctorsView)doctorsView).onDoctorCreated(doctor);
                        }
                        else if ( requestCode == REQUEST_CODE_UPDATE_DOCTOR ) {
                            ((DoctorsView)doctorsView).onDoctorUpdated(doctor);
                        }
                    }

                    break;
                case REQUEST_CODE_ADD_PATHOLOGY:
                case REQUEST_CODE_ADD_MEDICATION_FOR_PATHOLOGY:

                    final Fragment pathologiesView = getCurrentFragment();
                    if ( pathologiesView != null && pathologiesView instanceof PathologiesView && data.getExtras() != null ) {
                        // The extra key depends on the code: medication for a medication added to
                        // a pathology, pathologyType for a new pathology.
                        if ( requestCode == REQUEST_CODE_ADD_MEDICATION_FOR_PATHOLOGY ) {
                            Medication medication = data.getExtras().getParcelable("medication");
                            ((PathologiesView)pathologiesView).onMedicationCreated(medication);
                        }
                        else if ( requestCode == REQUEST_CODE_ADD_PATHOLOGY ) {
                            PathologyType pathology = data.getExtras().getParcelable("pathologyType");
                            ((PathologiesView)pathologiesView).onPathologyTypeCreated(pathology);
                        }
                    }

                    break;
                case REQUEST_CODE_ADD_CONTROL:
                case REQUEST_CODE_UPDATE_CONTROL:

                    final Fragment controlsView = getCurrentFragment();
                    if ( controlsView != null && controlsView instanceof ControlsView && data.getExtras() != null ) {
                        final Control control = data.getExtras().getParcelable("control");
                        if ( requestCode == REQUEST_CODE_ADD_CONTROL ) {
                            ((ControlsView)controlsView).onControlCreated(control);
                        }
                        else if ( requestCode == REQUEST_CODE_UPDATE_CONTROL ) {
                            ((ControlsView)controlsView).onControlUpdated(control);
                        }
                    }

                    break;
                // Reads the control, hour, time, value and comment extras. ControlsView
                // additionally gets datos. A missing time extra reads as 0 through getLong, and
                // missing strings read as null. Note that comment is passed before value.
                case REQUEST_CODE_CHECK_CONTROL:
                    final Fragment currentFragment = getCurrentFragment();
                    if ( currentFragment != null && currentFragment instanceof TodayView && data.getExtras() != null ) {
                        final Control control = data.getExtras().getParcelable("control");
                        final Hour hour = data.getExtras().getParcelable("hour");
                        final long time = data.getExtras().getLong("time");
                        final String value = data.getExtras().getString("value");
                        final String comment = data.getExtras().getString("comment");

                        ((TodayView)currentFragment).onSaveInControl(control, hour, time, comment, value);
                    }
                    if ( currentFragment != null && currentFragment instanceof ControlsView && data.getExtras() != null ) {
                        final Control control = data.getExtras().getParcelable("control");
                        final Hour hour = data.getExtras().getParcelable("hour");
                        final long time = data.getExtras().getLong("time");
                        final String value = data.getExtras().getString("value");
                        final String datos = data.getExtras().getString("datos");
                        final String comment = data.getExtras().getString("comment");

                        ((ControlsView)currentFragment).onSaveInControl(control, hour, time, datos, comment, value);
                    }

                    break;
            }
        }
    }

    /**
     * Returns null after onDestroy. The onForget path relies on it to build its UserManager.
     */
    public SQLiteOpenHelper getOpenHelper() {
        return this.openHelper;
    }
}
