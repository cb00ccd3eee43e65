/*
 * Hosts the app's screens as fragments in the parent_view container and routes system events to
 * whichever fragment is shown there. onCreate opens the database helper and registers a broadcast
 * receiver; onDestroy unregisters it and closes the helper. onResume asks BlockHelper whether
 * access has expired, and its callbacks either unlock the home padlock or delete every stored user
 * and return to login; onPause renews access. Results of started activities are matched by request
 * code and handed to the current fragment only if it has the type that request expects. The back
 * key first closes home panels or rewinds tutorial slides.
 */
package com.seldalor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.UserManager;
import com.seldalor.fragment.BaseIntake;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.control.AddControlView;
import com.seldalor.fragment.doctor.AddDoctorView;
import com.seldalor.fragment.doctor.ChatsView;
import com.seldalor.fragment.file.FileView;
import com.seldalor.fragment.medication.AddMedicationView;
import com.seldalor.fragment.medication.TakePhotoView;
import com.seldalor.fragment.tutorial.TutorialView;
import com.seldalor.model.Chat;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.PathologyType;
import com.seldalor.model.User;
import com.seldalor.util.BlockHelper;
import com.dormedor.aam.activity.LIViewActivity;
import com.ixvario.commons.db.DBManager;

import java.util.ArrayList;
import java.util.List;

public class ExpertViewActivity extends LIViewActivity {

	/**
	 * Log tag, taken from the class name at class load.
	 */
	private final static String CLASSTAG = ExpertViewActivity.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult; each must stay distinct because
	 * onActivityResult switches on them and duplicate case labels will not compile.
	 */
	public final static int REQUEST_CODE_HOME_CALLBACKS = 1000;
    public final static int REQUEST_CODE_TAKE_PHOTO = 1001;
    public final static int REQUEST_CODE_GALLERY_PHOTO = 1002;
    public final static int REQUEST_CODE_CAMERA_PHOTO = 1003;
    public final static int REQUEST_CODE_CUSTOM_PILLS = 1004;
    public final static int REQUEST_CODE_MEDICATION_DATE_DAY = 1005;
    public final static int REQUEST_CODE_MEDICATION_DATE_HOUR = 1006;
    public final static int REQUEST_CODE_MEDICATION_DATE_FREQUENCY = 1007;
    public final static int REQUEST_CODE_MEDICATION_ADD_PATHOLOGY = 1008;
    public final static int REQUEST_CODE_DOCTOR_ADD_MEDICATION = 1009;
    public final static int REQUEST_CODE_DOCTOR_ADD_CONTROL = 1010;
    public final static int REQUEST_CODE_TAKE_USER_PHOTO = 1011;
    public final static int REQUEST_CODE_ADD_CHAT = 1012;
    public final static int REQUEST_CODE_MEDICATION_ADD_DOCTOR = 1013;
    public final static int REQUEST_CODE_CONTROL_ADD_DOCTOR = 1014;
    /**
     * The control date codes share branches with their medication counterparts, so the value only
     * needs to differ from the other codes.
     */
    public final static int REQUEST_CODE_CONTROL_DATE_DAY = 1110;
    public final static int REQUEST_CODE_CONTROL_DATE_HOUR = 1101;
    public final static int REQUEST_CODE_CONTROL_DATE_FREQUENCY = 1102;
    public final static int REQUEST_CODE_BARCODE_SCAN = 1200;

    /**
     * Created in onCreate and set back to null in onDestroy, so getOpenHelper returns null before
     * creation and after destruction.
     */
    protected SQLiteOpenHelper openHelper;
	/**
	 * Any broadcast of com.seldalor.ACTION_HOME finishes this activity. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	protected BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the receiver is registered so that the helper exists for any callback
		// that runs after onCreate.
		this.openHelper = new ExpertOpenHelper(this);

		// listen for a finish action
		this.registerReceiver(this.mFinishReceiver, new IntentFilter("com.seldalor.ACTION_HOME"));
	}

	@Override
	public void onBackPressed() {
		// Back handling depends only on the fragment now in parent_view; with no fragment there,
		// the default back behaviour runs.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
		if (fragment != null && fragment instanceof HomeView) {
			// When the register panel is shown it is closed first, even if the info panel is also
			// shown; only when neither panel is open does back leave the screen.
			if (((HomeView)fragment).isRegisterShowed() || ((HomeView)fragment).isInfoShowed()) {
				if (((HomeView)fragment).isRegisterShowed()) ((HomeView)fragment).toggleLogin();
				else if (((HomeView)fragment).isInfoShowed()) ((HomeView)fragment).toggleInfo();
			} else {
				super.onBackPressed();
			}

		} else if (fragment != null && fragment instanceof TutorialView) {
			// On the tutorial, back steps one slide back; at position 0 it falls through to the
			// default behaviour.
			if (((TutorialView) fragment).getPosition() > 0) ((TutorialView) fragment).onRewindSlide();
			else super.onBackPressed();
		}  else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The three callbacks are the outcomes of the access check: onSuccess unlocks, onForget
		// wipes the stored user, onFail does nothing.
		BlockHelper.getInstance().handleAccessExpired(this, new BlockHelper.HandleAccessExpiredCallbacks() {
			@Override
			public void onSuccess() {
				// The padlock is unlocked only if the home screen is current; on other screens
				// success has no visible effect.
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
				if (fragment != null && fragment instanceof HomeView) {
					((HomeView)fragment).unlockPadlock();
				}
			}

			@Override
			public void onForget() {
				// Uses this activity's helper, so this relies on onCreate having run and onDestroy
				// not yet having run.
				UserManager userManager = new UserManager(getOpenHelper());
				userManager.deleteAll(new DBManager.DBDeleteAllCallbacks<User>() {
					@Override
					public void dataDeleted(List<User> user) {
						((ExpertApplication)getApplication()).user = new User();
						// The in-memory user has just been replaced with an empty User, whatever
						// screen is shown; only the home screen is also told to redraw the name
						// and show login, with the block form flagged for after login.
						Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
						if (fragment != null && fragment instanceof HomeView) {
							((ExpertApplication)getApplication()).setShowBlockFormAfterLogin(true);
							((HomeView)fragment).onDrawUserName();
							((HomeView)fragment).onShowLogin();
						}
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
		// Renews access each time the activity leaves the foreground, which pairs with the expiry
		// check in onResume.
		BlockHelper.getInstance().renovateAccess(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Desregistra del BroadcastReceiver del Finish
		if (this.mFinishReceiver != null) {
			// Unregisters the receiver registered in onCreate so it does not outlive the activity.
			this.unregisterReceiver(this.mFinishReceiver);
		}

		if(this.openHelper != null){
			// Closing and clearing the helper releases the database; later calls to getOpenHelper
			// get null.
			this.openHelper.close();
			this.openHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Logs every result, including cancelled ones, before filtering.
		Log.d(CLASSTAG, "[onActivityResult] " + requestCode + " " + resultCode);
		// Only RESULT_OK is handled; a cancelled or failed activity leaves every fragment
		// untouched.
		if (resultCode == RESULT_OK){
			switch (requestCode){
                // Each branch looks the fragment up again and checks its type, so a result that
                // arrives after the screen changed is dropped instead of reaching the wrong
                // fragment.
                case REQUEST_CODE_BARCODE_SCAN:
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
                    if (fragment != null && fragment instanceof AddMedicationView && data.getExtras() != null){
                        String code = data.getExtras().getString("code");
                        ((AddMedicationView) fragment).processMedicationCode(code);
                    }
                    break;
				// The operation extra selects one of three home actions; an unknown or missing
				// operation matches none of the equals checks and does nothing.
				case REQUEST_CODE_HOME_CALLBACKS:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof HomeView && data.getExtras() != null) {
						String operation = data.getExtras().getString("operation");
						if ("drawUserName".equals(operation)) ((HomeView) fragment).onDrawUserName();
						else if ("showRegister".equals(operation)) ((HomeView) fragment).onShowRegister();
						else if ("showLogin".equals(operation)) ((HomeView) fragment).onShowLogin();
					}
					break;
				// Passes the path from the photoFile extra to the file screen.
				case REQUEST_CODE_TAKE_USER_PHOTO:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof FileView && data.getExtras() != null) {
						String photoFile = data.getExtras().getString("photoFile");
						((FileView) fragment).onTakePhotoFinished(photoFile);
					}
					break;
				case REQUEST_CODE_TAKE_PHOTO:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddMedicationView && data.getExtras() != null) {
						String photoFile = data.getExtras().getString("photoFile");
						((AddMedicationView) fragment).onTakePhotoFinished(photoFile);
					}
					break;
				// The gallery returns a content URI; its MediaStore DATA column is queried to
				// obtain a file path for the photo screen.
				case REQUEST_CODE_GALLERY_PHOTO:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof TakePhotoView && data.getData() != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
						if (cursor != null) {
							try {
								// Only the first row is used; an empty cursor means no callback,
								// and the finally block closes the cursor on every path.
								if (cursor.moveToFirst()) {
									int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
									String photoFile = cursor.getString(columnIndex);
									((TakePhotoView) fragment).onTakeGalleryPhotoFinished(photoFile);
								}
							} finally {
								cursor.close();
							}
						}
					}
					break;
				// Reads nothing from data, so the photo screen is only told that the camera
				// finished.
				case REQUEST_CODE_CAMERA_PHOTO:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof TakePhotoView) {
                        ((TakePhotoView) fragment).onTakeCameraPhotoFinished();
					}
					break;
				case REQUEST_CODE_CUSTOM_PILLS:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddMedicationView && data.getExtras() != null) {
						// Bundle.getInt yields 0 for a missing key; note the callback takes the
						// pill first and the colour second, the reverse of the order read here.
						int resourcePillColorSelected = data.getExtras().getInt("resourcePillColorSelected");
						int resourcePillSelected = data.getExtras().getInt("resourcePillSelected");
						((AddMedicationView) fragment).onCustomPillsFinished(resourcePillSelected, resourcePillColorSelected);
					}
					break;
				// Medication and control day pickers share this branch; any BaseIntake fragment
				// receives the start and end dates, which are null if their extras are absent.
				case REQUEST_CODE_MEDICATION_DATE_DAY:
				case REQUEST_CODE_CONTROL_DATE_DAY:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (data.getExtras() != null) {
						String dateToStart = data.getExtras().getString("dateToStart");
						String dateToEnd = data.getExtras().getString("dateToEnd");
						if (fragment != null && fragment instanceof BaseIntake) {
							((BaseIntake) fragment).onDateSelected(dateToStart, dateToEnd);
						}
					}
					break;
				case REQUEST_CODE_MEDICATION_DATE_HOUR:
				case REQUEST_CODE_CONTROL_DATE_HOUR:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (data.getExtras() != null) {
						// The selected hours go to any BaseIntake fragment, whether it edits a
						// medication or a control.
						ArrayList<String> hoursSelected = data.getStringArrayListExtra("hoursSelected");
						if (fragment != null && fragment instanceof BaseIntake) {
							((BaseIntake) fragment).onHoursSelected(hoursSelected);
						}
					}
					break;
				case REQUEST_CODE_MEDICATION_DATE_FREQUENCY:
				case REQUEST_CODE_CONTROL_DATE_FREQUENCY:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (data.getExtras() != null) {
						// A missing frequencyTypeSelected reads as 0 and missing values as null,
						// both passed through unchanged.
						int frequencyTypeSelected = data.getExtras().getInt("frequencyTypeSelected");
                        ArrayList<String> frequencyValuesSelected = data.getExtras().getStringArrayList("frequencyValuesSelected");
						if (fragment != null && fragment instanceof BaseIntake) {
							((BaseIntake) fragment).onFrequencySelected(frequencyTypeSelected, frequencyValuesSelected);
						}
					}
					break;
				// The remaining branches unpack one Parcelable created by the started screen and
				// pass it to the fragment that asked for it.
				case REQUEST_CODE_MEDICATION_ADD_PATHOLOGY:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddMedicationView && data.getExtras() != null) {
						PathologyType pathologyType = data.getExtras().getParcelable("pathologyType");
						((AddMedicationView) fragment).onPathologyTypeCreated(pathologyType);
					}
					break;
				case REQUEST_CODE_DOCTOR_ADD_MEDICATION:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddDoctorView && data.getExtras() != null) {
						Medication medication = data.getExtras().getParcelable("medication");
						((AddDoctorView) fragment).onMedicationCreated(medication);
					}
					break;
				case REQUEST_CODE_DOCTOR_ADD_CONTROL:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddDoctorView && data.getExtras() != null) {
						Control control = data.getExtras().getParcelable("control");
						((AddDoctorView) fragment).onControlCreated(control);
					}
					break;
				case REQUEST_CODE_ADD_CHAT:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof ChatsView && data.getExtras() != null) {
						Chat chat = data.getExtras().getParcelable("chat");
						((ChatsView) fragment).onChatCreated(chat);
					}
					break;
				case REQUEST_CODE_MEDICATION_ADD_DOCTOR:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddMedicationView && data.getExtras() != null) {
						Doctor doctor = data.getExtras().getParcelable("doctor");
						((AddMedicationView) fragment).onDoctorCreated(doctor);
					}
					break;
				case REQUEST_CODE_CONTROL_ADD_DOCTOR:
					fragment = getSupportFragmentManager().findFragmentById(R.id.parent_view);
					if (fragment != null && fragment instanceof AddControlView && data.getExtras() != null) {
						Doctor doctor = data.getExtras().getParcelable("doctor");
						((AddControlView) fragment).onDoctorCreated(doctor);
					}
					break;
				// Unknown request codes, including those of other components, are ignored.
				default:
					break;
			}
		}
	}

	/**
	 * Exposes the activity's helper to fragments and callbacks; valid only between onCreate and
	 * onDestroy.
	 */
	public SQLiteOpenHelper getOpenHelper() {
		return this.openHelper;
	}
}
