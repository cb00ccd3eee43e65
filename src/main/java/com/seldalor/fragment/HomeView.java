/*
 * Runs the app's home screen. A colour-coded menu image sends touches to other screens. A panel
 * slides down holding login, registration, account-data and padlock-key forms, and a second panel
 * shows info. Login, registration, update and deletion go through the API classes as chains of
 * callbacks. Each callback checks that the fragment is still attached, hides the shared loader,
 * then updates the application-wide user and redraws the user name and alert badges. The panel
 * flags registerShowed and infoShowed, and the in-animation flag flying, are guarded by lock and
 * change only when an animation ends. onResume starts a Handler-driven alert refresh loop and the
 * Simon highlight cycle, and onPause removes both.
 */
package com.seldalor.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.ExpertApplication.ListUsersCallbacks;
import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase.APICreateCallbacks;
import com.seldalor.api.APIBase.APIDeleteCallbacks;
import com.seldalor.api.APIBase.APIReadAllCallbacks;
import com.seldalor.api.APIBase.APIReadCallbacks;
import com.seldalor.api.APIBase.APIUpdateCallbacks;
import com.seldalor.api.APIMessage;
import com.seldalor.api.APIRestore;
import com.seldalor.api.APIRestore.APIRestoreBDCallbacks;
import com.seldalor.api.APIUser;
import com.seldalor.api.APIUser.APICheckUserCallbacks;
import com.seldalor.api.APIUser.APILoginUserCallbacks;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.IntakeManager;
import com.seldalor.db.MedicationManager;
import com.seldalor.db.UserManager;
import com.seldalor.model.Doctor;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.seldalor.model.Message;
import com.seldalor.model.User;
import com.seldalor.util.BlockHelper;
import com.seldalor.util.BlockHelper.Status;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.DBManager.DBDeleteCallbacks;
import com.ixvario.commons.db.DBManager.DBFindAllCallbacks;
import com.ixvario.commons.db.DBManager.DBSaveCallbacks;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.AlertDialogUtils.AlertDialogButton;
import com.ixvario.commons.util.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment with Home app information.
 */
public class HomeView extends LIFragment implements OnDrawAlertsListener, ListUsersCallbacks {

    /**
     * Log tag used by the menu touch handler and the random block-dialog check.
     */
    private static final String CLASSTAG = HomeView.class.getSimpleName();

    /**
     * Gap in milliseconds between two highlight frames of simonAnimation.
     */
    private static final long SIMON_DELAY = 100L;
    /**
     * Idle time in milliseconds before the highlight cycle starts, and again after each full cycle
     * ends.
     */
    private static final long SIMON_DELAY_START = 10000L;
    /**
     * Period in milliseconds of the checkAlerts loop, which recomputes the medication and message
     * badges.
     */
    private static final long CHECK_ALERTS_INTERVAL = 10000L;

    /**
     * Monitor for flying, registerShowed and infoShowed. The animation listeners write these flags
     * inside synchronized blocks, and the public getters read them under the same monitor.
     */
    private Object lock = new Object();

    // flags
    private boolean flying;

    /**
     * True while the login/register/data panel is down. Only toggleLogin's onAnimationEnd flips
     * it, so it stays unchanged while the slide is running. It is persisted in
     * onSaveInstanceState.
     */
    private boolean registerShowed = false;

    /**
     * True while the info panel is down. Only toggleInfo's onAnimationEnd flips it, and it is
     * saved and restored the same way as registerShowed.
     */
    private boolean infoShowed = false;

    /**
     * One-shot flag set by the registration success callbacks. The next toggleLogin animation to
     * finish shows the "check your email" dialog and clears the flag. In the padlock branch of
     * registration no toggle follows at once, so the dialog waits for the next panel close.
     */
    private boolean showRegisterSuccessDialog = false;

    // views
    protected View titleBarContainer;

    /**
     * Hidden by toggleLogin and toggleInfo when a panel opens, and shown again when that panel
     * closes.
     */
    protected View loginContainer;

    /**
     * Container for the three sibling sections register_container, access_container and
     * datos_container. Callers set one section visible and the other two gone before the panel
     * slides, and toggleLogin itself never changes which section shows.
     */
    protected View datosFormContainer;

    /**
     * Part of datos_container that switches between the account-data form and the padlock-key form
     * through onDataUserTap and onBlockTap.
     */
    protected View datosContentContainer;

    /**
     * Account-data half of datosFormContainer. It holds the edit fields, the save, disconnect and
     * delete controls, and the terms link.
     */
    protected View infoContainer;

    /**
     * Info panel. Its visibility is driven by toggleInfo, or set directly when infoShowed is
     * restored from saved state.
     */
    protected View blockBtnView;

    /**
     * Padlock button in the title bar. Its selected state marks the locked look, and its
     * visibility follows the stored block status.
     */
    protected View datosBlockContainer;

    /**
     * Padlock-key half of datosFormContainer, holding the block checkbox, the key field and their
     * save button.
     */
    protected EditText userNameLoginView;

    /**
     * The login, register and data forms reuse the same ids (input_user, input_password and so
     * on). Each field is found by scoping findViewById to its own section container.
     */
    protected EditText passwordLoginView;

    /**
     * Read only on submit. checkRegisterForm, clearRegisterForm and onClickRegisterButton all work
     * on these fields.
     */
    protected EditText userNameRegisterView;

    protected EditText emailRegisterView;

    protected EditText nameRegisterView;

    protected EditText surnameRegisterView;

    protected EditText passwordRegisterView;

    /**
     * Data-form fields, filled from the application user by populateDataForm and copied back into
     * that user by onClickUpdateButton.
     */
    protected EditText userNameDataView;

    protected EditText emailDataView;

    protected EditText nameDataView;

    protected EditText surnameDataView;

    protected EditText passwordDataView;

    /**
     * Padlock key field. It is assigned in populateBlockTap rather than initCommonViews, so it
     * stays null until the block section has been populated once.
     */
    protected EditText textKeyView;

    /**
     * Terms checkbox of the register form. checkRegisterForm rejects the form and shows a dialog
     * when it is unticked.
     */
    protected CheckBox checkRegisterView;

    /**
     * Terms checkbox of the data form. Unticking it hides the save and disconnect buttons after a
     * dialog, and checkDataForm fails while it is unticked.
     */
    protected CheckBox checkDataView;

    /**
     * Assigned in populateBlockTap. For that reason toggleLogin checks it for null before syncing
     * it with the stored block status.
     */
    protected CheckBox checkBlockView;

    /**
     * Day of month and month name, written once when the views are built and not refreshed
     * afterwards.
     */
    protected TextView dateNumber;

    protected TextView dateText;

    /**
     * Medication badge container. It is shown only when onDrawAlerts counts at least one missed
     * intake, and numAlerts holds the count as text.
     */
    protected View alerts;

    /**
     * Message badge container. It is shown only when the server returns at least one undelivered
     * message, and messageNumAlerts holds the count.
     */
    protected View messageAlerts;

    protected View numAlerts;

    protected View messageNumAlerts;

    /**
     * Visible menu image. Its background is swapped between the plain menu and the
     * single-highlight drawables by touches and by simonAnimation.
     */
    protected ImageView image;

    /**
     * Layered over the menu. Its background bitmap colours each region with a flat colour, and the
     * touch listener reads the pixel under the finger to decide which region was hit.
     */
    protected ImageView imageTemplate;

    /**
     * Shared progress dialog. Every network operation shows and hides it under the key "dialog_" +
     * view name + fragment id, so the show and hide calls must build the same key.
     */
    private LIDialogFragment loaderDialog;

    /**
     * Animations
     */
    private int simonPosition = 0;

    /**
     * The base fragment inflates this layout, and initCommonViews then looks up every view used
     * here inside it.
     */
    @Override
    protected int getViewLayout() {
        return R.layout.home_view;
    }

    /**
     * Only the two panel flags are kept. flying and the visible section inside loginContainer are
     * not saved, so onActivityCreated reopens the register section.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("registerShowed", registerShowed);
        outState.putBoolean("infoShowed", infoShowed);
    }

    /**
     * The loader is created before super.onCreate, so it exists for everything that runs from the
     * base class's onCreate onward.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initLoaderDialog();

        super.onCreate(savedInstanceState);
    }

    /**
     * Deep-link entry for arguments carrying "cron" or "user". It picks the target user from the
     * arguments, activates that user in the local database, checks the server session, makes the
     * user current, and opens the main view on the requested tab.
     */
    @Override
    protected void handleArguments() {
        super.handleArguments();

        // Neither key is read afterwards. They only gate whether the deep-link path runs at all.
        if (getArguments() != null && (getArguments().containsKey("cron") || getArguments().containsKey("user"))) {
            Intent intent = LIViewManager.getMainActivityView(getActivity());
            User sUser = null;
            // The first matching key wins. For example, arguments holding both "intake" and
            // "doctor" use the intake's medication user and open the TodayView tab.
            if (getArguments().containsKey("intake")) {

                Intake intake = getArguments().getParcelable("intake");
                sUser = intake.medication.user;
                intent.putExtra("intake", intake);
                intent.putExtra("tab", "TodayView");
            } else if (getArguments().containsKey("incontrol")) {

                Incontrol incontrol = getArguments().getParcelable("incontrol");
                sUser = incontrol.control.user;
                intent.putExtra("incontrol", incontrol);
                intent.putExtra("tab", "TodayView");

            } else if (getArguments().containsKey("doctor")) {

                // The doctor branch adds no "tab" extra, so the main view opens without a tab
                // request.
                Doctor doctor = getArguments().getParcelable("doctor");
                sUser = doctor.user;

            } else if (getArguments().containsKey("tab") && getArguments().containsKey("user")) {

                String tab = getArguments().getString("tab");
                sUser = getArguments().getParcelable("user");
                // A "user" key holding null only shows an info dialog. The tab extra is still set,
                // but with sUser null nothing is activated or opened.
                if (sUser == null) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.app_name,
                            R.string.other_message_01, new AlertDialogButton(android.R.string.ok, null));
                }
                intent.putExtra("tab", tab);
            }

            // The loader goes up before the asynchronous activateUser, and both checkSession
            // outcomes take it down.
            if (sUser != null) {
                getLoaderDialog().showLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                UserManager userManager = new UserManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                userManager.activateUser(sUser, new DBSaveCallbacks<User>() {

                    @Override
                    public void dataSaved(final User user) {
                        // Database and API callbacks can arrive after the fragment has detached,
                        // so every UI step is guarded by getActivity().
                        if (getActivity() != null) {
                            APIUser apiUser = new APIUser();
                            apiUser.checkSession(getActivity(), user, new APICheckUserCallbacks() {

                                @Override
                                public void dataSessionChecked(User user) {
                                    if (getActivity() != null) {
                                        getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());

                                        ((ExpertApplication) getApplication()).user = user;
                                        if (intent != null) {
                                            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                                        }
                                    }
                                }

                                @Override
                                public void dataError(APIError error) {
                                    if (getActivity() != null) {
                                        getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());

                                        // Code 409 from the session check opens the unknown-device
                                        // dialog. Any other error, including a null one, takes the
                                        // generic dialog path.
                                        if (error != null && error.code == 409) {

                                            // Show error dialog
                                            APIError.showAcceptDialog(getActivity(),
                                                    R.string.error_api_unknown_device_title,
                                                    error, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Disconnect to allow login
                                                            ((ExpertApplication) getApplication()).onlyDisconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());

                                                            // After the user is disconnected, the login panel
                                                            // opens on the access section so the user can log in
                                                            // again on this device.
                                                            showLoginForm();
                                                        }
                                                    });
                                        } else {
                                            // Show error dialog
                                            APIError.showDialog(getActivity(), R.string.error_api_update_medication_title, error);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);

        if (view != null) {

            // User padlock
            blockBtnView = view.findViewById(R.id.btn_block);
            // Pressing the padlock marks it locked, expires access at once, and asks BlockHelper
            // to re-authenticate. onSuccess unlocks the button, onForget wipes every stored user
            // and sends the user to login, and onFail leaves the button in its locked state.
            blockBtnView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    lockPadlock();
                    BlockHelper.getInstance().expireAccess(getActivity());

                    BlockHelper.getInstance().handleAccessExpired(getActivity(), new BlockHelper.HandleAccessExpiredCallbacks() {

                        @Override
                        public void onSuccess() {
                            unlockPadlock();
                        }

                        @Override
                        public void onForget() {

                            // All local users are deleted. The current user becomes a fresh empty
                            // User, and the application is flagged so the block form opens after
                            // the next login.
                            UserManager userManager = new UserManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                            userManager.deleteAll(new DBManager.DBDeleteAllCallbacks<User>() {

                                @Override
                                public void dataDeleted(List<User> user) {
                                    ((ExpertApplication) getApplication()).user = new User();
                                    ((ExpertApplication) getApplication()).setShowBlockFormAfterLogin(true);
                                    onDrawUserName();
                                    onShowLogin();
                                }
                            });

                        }

                        @Override
                        public void onFail() {
                        }
                    });

                }
            });
            // The padlock is shown only when the stored status is YES. Both branches reset it to
            // the unlocked look.
            if (BlockHelper.getInstance().getStatus(getActivity()) == BlockHelper.Status.YES) {
                showPadlock();
            } else {
                hidePadlock();
            }

            // Alerts view
            dateNumber = (TextView) view.findViewById(R.id.date_number);
            dateText = (TextView) view.findViewById(R.id.date_text);
            alerts = view.findViewById(R.id.alerts);
            numAlerts = view.findViewById(R.id.num_alerts);
            messageAlerts = view.findViewById(R.id.message_alerts);
            messageNumAlerts = view.findViewById(R.id.message_num_alerts);
            Calendar calendar = Calendar.getInstance();
            // Day of month, for example "7" on the 7th.
            dateNumber.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
            // Calendar.MONTH is zero-based and is used directly as the index into month_entries.
            // March gives index 2, so the array must list January first; for March the text reads
            // "DE " plus that entry in upper case.
            dateText.setText("DE " + this.getResources().getStringArray(R.array.month_entries)[calendar.get(Calendar.MONTH)].toUpperCase(Locale.getDefault()));

            titleBarContainer = view.findViewById(R.id.title_bar_container);

            // Settings button
            view.findViewById(R.id.btn_config).setOnClickListener(onClickConfigButton);

            // Info button
            view.findViewById(R.id.btn_info).setOnClickListener(onClickInfoButton);

            // Login container
            this.loginContainer = view.findViewById(R.id.login_view_container);
            // The login panel wiring runs only when the layout has this container.
            // onActivityCreated and the form helpers still assume it exists.
            if (loginContainer != null) {
                loginContainer.findViewById(R.id.btn_expanded_config).setOnClickListener(onClickConfigButton);
                loginContainer.findViewById(R.id.btn_expanded_info).setOnClickListener(onClickInfoButton);

                // Login form
                userNameLoginView = (EditText) loginContainer.findViewById(R.id.access_container).findViewById(R.id.input_user);
                // The access section's button, recovery link and add-account link are wired to the
                // shared listener fields declared further down.
                passwordLoginView = (EditText) loginContainer.findViewById(R.id.access_container).findViewById(R.id.input_password);
                loginContainer.findViewById(R.id.access_container).findViewById(R.id.btn_access).setOnClickListener(onClickAccessButton);

                // Recovery password button
                loginContainer.findViewById(R.id.access_container).findViewById(R.id.recovery_password).setOnClickListener(onClickRecoveryPasswordButton);

                // Add account button
                loginContainer.findViewById(R.id.access_container).findViewById(R.id.add_account).setOnClickListener(onClickCreateAccountButton);

                // Register form
                userNameRegisterView = (EditText) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_user);
                emailRegisterView = (EditText) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_email);
                nameRegisterView = (EditText) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_name);
                passwordRegisterView = (EditText) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_password);
                surnameRegisterView = (EditText) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_surname);
                checkRegisterView = (CheckBox) loginContainer.findViewById(R.id.register_container).findViewById(R.id.input_check);
                // From the register section, "access account" slides to the login form and
                // "register" submits.
                loginContainer.findViewById(R.id.register_container).findViewById(R.id.access_account).setOnClickListener(onClickAccessAccountButton);
                loginContainer.findViewById(R.id.register_container).findViewById(R.id.btn_register).setOnClickListener(onClickRegisterButton);

                // Terms
                loginContainer.findViewById(R.id.register_container).findViewById(R.id.terms).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTermsDialog();
                    }
                });

                // Settings form
                loginContainer.findViewById(R.id.data_user_btn).setSelected(true);
                // The data tab starts selected, so the datos section opens on the account form
                // unless onBlockTap switches it.
                loginContainer.findViewById(R.id.data_user_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onDataUserTap();
                    }
                });
                loginContainer.findViewById(R.id.block_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBlockTap();
                    }
                });

                // Everything the data form needs is looked up inside this container, and the block
                // half is fetched right after.
                datosFormContainer = loginContainer.findViewById(R.id.datos_form_container);
                if (datosFormContainer != null) {

                    datosContentContainer = datosFormContainer.findViewById(R.id.datos_content_container);
                    userNameDataView = (EditText) datosContentContainer.findViewById(R.id.input_user);
                    emailDataView = (EditText) datosContentContainer.findViewById(R.id.input_email);
                    nameDataView = (EditText) datosContentContainer.findViewById(R.id.input_name);
                    passwordDataView = (EditText) datosContentContainer.findViewById(R.id.input_password);
                    surnameDataView = (EditText) datosContentContainer.findViewById(R.id.input_surname);
                    checkDataView = (CheckBox)datosContentContainer.findViewById(R.id.input_check);
                    // Unticking terms shows a dialog. Only its OK button hides save and
                    // disconnect, and ticking terms again shows them. The delete link
                    // (form_bottom) is not touched.
                    checkDataView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(!isChecked) {
                                AlertDialogUtils.showAlertDialog(getActivity(), R.string.form_check_disconnect_title, R.string.form_check_disconnect_message, new AlertDialogButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                datosContentContainer.findViewById(R.id.btn_save).setVisibility(View.GONE);
                                                datosContentContainer.findViewById(R.id.btn_disconnect).setVisibility(View.GONE);
                                            }
                                        }));

                            } else {
                                datosContentContainer.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
                                datosContentContainer.findViewById(R.id.btn_disconnect).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Disconnect removes only the local record. The form_bottom link deletes the
                    // account on the server after a confirmation, and save sends the edited
                    // fields.
                    datosContentContainer.findViewById(R.id.btn_disconnect).setOnClickListener(onClickDisconnectButton);
                    datosContentContainer.findViewById(R.id.form_bottom).setOnClickListener(onClickDeleteUserButton);
                    datosContentContainer.findViewById(R.id.btn_save).setOnClickListener(onClickUpdateButton);
                    datosContentContainer.findViewById(R.id.terms).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showTermsDialog();
                        }
                    });

                }

                // Block half of the settings section, switched against datosContentContainer by
                // onDataUserTap and onBlockTap.
                datosBlockContainer = datosFormContainer.findViewById(R.id.datos_block_container);

            }

            // Info container
            this.infoContainer = view.findViewById(R.id.info_view_container);
            // The version label is optional in the layout. When present it shows "v." followed by
            // the package version name.
            if (infoContainer != null) {
                if (infoContainer.findViewById(R.id.app_version) != null) {
                    ((TextView) infoContainer.findViewById(R.id.app_version)).setText("v." + Utils.getVersionName(getActivity()));
                }

                // The expanded config and info buttons inside each panel share the same listeners
                // as the title bar buttons, so they close or switch panels too.
                infoContainer.findViewById(R.id.btn_expanded_config).setOnClickListener(onClickConfigButton);
                infoContainer.findViewById(R.id.btn_expanded_info).setOnClickListener(onClickInfoButton);
                ((TextView) infoContainer.findViewById(R.id.info_text_1)).setText(Html.fromHtml(getString(R.string.tutorial_fisrt_steps_content)));

                // Video button
                infoContainer.findViewById(R.id.video_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ExpertApplication) getApplication()).onVideoClick(getActivity());
                    }
                });

                // First steps button
                infoContainer.findViewById(R.id.first_steps_button).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((ExpertApplication) getApplication()).onFirstStepsClick(getActivity());
                    }
                });
                // Manual button
                infoContainer.findViewById(R.id.manual).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens a fixed PDF address through an ACTION_VIEW intent, so whichever
                        // app handles the link shows it.
                        String url = "http://pre.portal.example/docs/ManualPacientes.pdf";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
                // Mail box button
                infoContainer.findViewById(R.id.buzon).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((ExpertApplication) getApplication()).onMailBoxClick(getActivity());
                    }
                });

            }

            // Image
            image = (ImageView) view.findViewById(R.id.image);
            // The visible image is disabled. Touches reach imageTemplate, and this image only
            // changes background to show the highlight.
            image.setEnabled(false);
            imageTemplate = (ImageView) view.findViewById(R.id.image_template);
            // imageTemplate is disabled while a panel is open, set through toggleLogin and
            // toggleInfo.
            imageTemplate.setOnTouchListener(onTouchMenuTemplate);
        }
    }

    /**
     * Restores panel state after recreation, or opens the register panel for a user who is not
     * logged in. With saved state, the register section and the info panel are made visible at
     * once with no animation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            registerShowed = savedInstanceState.getBoolean("registerShowed");
            infoShowed = savedInstanceState.getBoolean("infoShowed");

            // A restored open login panel always shows the register section, whichever section was
            // visible before.
            if (registerShowed) {
                loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
                loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
            }

            if (infoShowed) {
                infoContainer.setVisibility(View.VISIBLE);
            }
        } else if (((ExpertApplication) getApplication()).user.id == 0) {
            // Show login if any user is not logged
            loginContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
                        loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                        loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                        toggleLogin();
                        // When arguments ask for a tab, the login form is shown instead, so the
                        // tab can be forwarded once login completes.
                        if (getArguments().containsKey("tab")) {
                            showLoginForm();
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * ListUsersCallbacks implementation
     */
    @Override
    public void onCreateUserRequest() {
        if (getActivity() != null) {
            showRegisterForm();
        }
    }

    @Override
    public void onUserSelected(User user) {
        if (getActivity() != null) {
            onDrawAlerts();
        }
    }

    /**
     * On each resume it cancels notifications, redraws the user name and users list, refreshes the
     * badges, and restarts the highlight cycle and the alert loop. If a user is logged in, it may
     * show the block dialog and it re-checks the server session.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cancel all notifications
        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, so reopening the home screen clears
        // pending reminders.
        nMgr.cancelAll();

        ((ExpertApplication) this.getApplication()).drawUserName(getActivity(), titleViewBar);
        ((ExpertApplication) this.getApplication()).initListUsers(this, getLoaderDialog(), ((ExpertViewActivity) getActivity()).getOpenHelper(), getView(), this);
        this.onDrawAlerts();

        // Init animations
        restartSimonAnimation();

        // Start checking for alerts
        if (mHandler != null) {
            // The pending check is removed before posting, so repeated resumes keep a single
            // 10-second loop rather than stacking several.
            mHandler.removeCallbacks(checkAlerts);
            mHandler.postDelayed(checkAlerts, CHECK_ALERTS_INTERVAL);
        }

        // Check aleatory
        if (((ExpertApplication) getApplication()).user.id != 0L) {
            // Has a 50% chance of offering the padlock setup, and only while the stored status is
            // LATER.
            showAleatoryBlockDialogIfStatusIsLater();
            APIUser apiUser = new APIUser();
            apiUser.checkSession(getActivity(), ((ExpertApplication) getApplication()).user, new APICheckUserCallbacks() {

                @Override
                public void dataSessionChecked(User user) {
                }

                @Override
                public void dataError(APIError error) {
                    // A 409 on the session check drops the current user locally. The app then
                    // looks for another logged user whose session the application can validate,
                    // and falls back to an empty user and the login form if none is found.
                    if (error.code == 409) {
                        final UserManager userManager = new UserManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                        userManager
                                .delete(((ExpertApplication) getApplication()).user,
                                        new DBDeleteCallbacks<User>() {

                                            @Override
                                            public void dataDeleted(User data) {
                                                userManager
                                                        .findLoggedUsers(new DBFindAllCallbacks<User>() {

                                                            @Override
                                                            public void dataFound(List<User> loggedUsers) {
                                                                ((ExpertApplication) getApplication())
                                                                        .findLoggedUserWithValidSession(
                                                                                getActivity(),
                                                                                ((ExpertViewActivity) getActivity())
                                                                                        .getOpenHelper(),
                                                                                loggedUsers,
                                                                                new APIReadCallbacks<User>() {

                                                                                    @Override
                                                                                    public void dataReaded(final User user) {
                                                                                        // The found user is activated synchronously before
                                                                                        // it becomes current, so the name and list redraws
                                                                                        // that follow read the new active user.
                                                                                        userManager.activateUserNotAsync(user);
                                                                                        ((ExpertApplication) getApplication()).user = user;
                                                                                        ((ExpertApplication) getApplication())
                                                                                                .drawUserName(
                                                                                                        getActivity(),
                                                                                                        titleViewBar);
                                                                                        ((ExpertApplication) getApplication())
                                                                                                .initListUsers(
                                                                                                        HomeView.this,
                                                                                                        getLoaderDialog(),
                                                                                                        ((ExpertViewActivity) getActivity())
                                                                                                                .getOpenHelper(),
                                                                                                        getView(),
                                                                                                        HomeView.this);
                                                                                        onDrawAlerts();
                                                                                        restartSimonAnimation();
                                                                                    }

                                                                                    @Override
                                                                                    public void dataError(APIError error) {
                                                                                        ((ExpertApplication) getApplication()).user = new User();
                                                                                        ((ExpertApplication) getApplication())
                                                                                                .drawUserName(
                                                                                                        getActivity(),
                                                                                                        titleViewBar);
                                                                                        ((ExpertApplication) getApplication())
                                                                                                .initListUsers(
                                                                                                        HomeView.this,
                                                                                                        getLoaderDialog(),
                                                                                                        ((ExpertViewActivity) getActivity())
                                                                                                                .getOpenHelper(),
                                                                                                        getView(),
                                                                                                        HomeView.this);

                                                                                        // With no valid session left, the current user is
                                                                                        // the empty User (id 0). The badges are redrawn for
                                                                                        // it and the login panel is opened.
                                                                                        onDrawAlerts();
                                                                                        restartSimonAnimation();
                                                                                        showLoginForm();
                                                                                    }
                                                                                });
                                                            }
                                                        });
                                            }
                                        });
                    }
                }
            });
        }
    }

    /**
     * Undoes onResume. It clears the application's users-list and flying flags, takes down any
     * loader left up, resets the image with the highlight cycle stopped, and removes the pending
     * alert check.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((ExpertApplication) getApplication()).setUsersShowed(false);
        ((ExpertApplication) getApplication()).setFlying(false);
        if (getLoaderDialog() != null) {
            getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
        }

        stopSimonAnimation();

        if (mHandler != null) {
            mHandler.removeCallbacks(checkAlerts);
        }
    }

    /**
     * The refresh item is added only when debug logging is on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only show in debug mode
        if (Log.isDebugEnabled()) {
            showMenuButton(menu, R.id.menu_refresh, R.drawable.ic_menu_refresh,
                    R.string.menu_refresh, false);
        }
    }

    /**
     * In debug builds the refresh item calls dumbDB on the database helper, and other items go to
     * the base class. Its result is returned unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (Log.isDebugEnabled() && (item.getItemId() == R.id.menu_refresh)) {

            ((ExpertOpenHelper) ((ExpertViewActivity) getActivity()).getOpenHelper()).dumbDB();

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Two independent asynchronous queries. Local data gives the count of today's planned intakes
     * that were missed, and the server gives the count of undelivered messages. Each query updates
     * its own badge.
     */
    @Override
    public void onDrawAlerts() {
        // Truncated to midnight today in the default locale. At 14:35 on any day this becomes
        // 00:00:00.000 of that day, and the same millisecond value is passed to both queries and
        // to isExpired.
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final MedicationManager medicationManager = new MedicationManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        medicationManager.findIntakesByDate(
                ((ExpertApplication) getApplication()).user,
                cal.getTimeInMillis(),
                true,
                new DBFindAllCallbacks<Intake>() {

                    @Override
                    public void dataFound(final List<Intake> preIntakes) {
                        if (getActivity() != null) {
                            // Runs only after the planned list arrives, because the count compares
                            // planned intakes against the recorded ones returned here.
                            final IntakeManager intakeManager = new IntakeManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                            intakeManager.findAllByDate(
                                    ((ExpertApplication) getApplication()).user,
                                    cal.getTimeInMillis(),
                                    true,
                                    new DBFindAllCallbacks<Intake>() {

                                        @Override
                                        public void dataFound(List<Intake> intakes) {
                                            if (getActivity() != null) {
                                                int medications = 0;

                                                // A null or empty planned list leaves the count at
                                                // 0, so the badge is hidden.
                                                if (preIntakes != null && !preIntakes.isEmpty()) {
                                                    for (Intake pIntake : preIntakes) {
                                                        // A planned intake counts only if no recorded intake
                                                        // matches it and it is expired relative to midnight.
                                                        // With 3 planned, 1 recorded, and 1 of the other 2
                                                        // expired, the badge shows "1".
                                                        if (!IntakeManager.existIntake(pIntake, intakes)
                                                                && IntakeManager.isExpired(cal.getTimeInMillis(), pIntake)) {
                                                            medications++;
                                                        }
                                                    }
                                                }

                                                if (medications > 0) {
                                                    alerts.setVisibility(View.VISIBLE);
                                                    ((TextView) numAlerts).setText(Integer.toString(medications));
                                                } else {
                                                    alerts.setVisibility(View.GONE);
                                                }
                                            }

                                        }

                                    });
                        }
                    }
                });

        // Check if there is any message in server
        APIMessage apiMessage = new APIMessage();
        // Asks the server for NOT_DELIVERED messages of the current user. The badge is updated
        // only when the fragment is still attached.
        apiMessage.findAll(getActivity(), APIMessage.Delivered.NOT_DELIVERED, false, ((ExpertApplication) getApplication()).user, new APIReadAllCallbacks<Message>() {

            @Override
            public void dataReaded(List<Message> messages) {
                if (getActivity() != null) {

                    // Draw message
                    if (messages != null && messages.size() > 0) {
                        messageAlerts.setVisibility(View.VISIBLE);
                        ((TextView) messageNumAlerts).setText(Integer.toString(messages.size()));
                    } else {
                        messageAlerts.setVisibility(View.GONE);
                    }
                }
            }

            // On error the message badge keeps whatever state it had before.
            @Override
            public void dataError(APIError error) {
            }
        });
    }

    /**
     * Click listener for delete button
     */
    public OnClickListener onClickDeleteUserButton = new View.OnClickListener() {

        // Deleting the account needs confirmation. Only the yes button calls deleteUserFromServer,
        // and no just dismisses.
        @Override
        public void onClick(View v) {
            AlertDialogUtils.showAlertDialog(getActivity(), R.string.baja_usuario_title, R.string.baja_usuario_message, new AlertDialogButton(
                    android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteUserFromServer();
                }
            }), new AlertDialogButton(android.R.string.no, null));
        }
    };

    /**
     * Click listener for disconnect button
     */
    public OnClickListener onClickDisconnectButton = new View.OnClickListener() {

        // Removes only the local copy of the current user through deleteUser. The server is not
        // contacted.
        @Override
        public void onClick(View v) {
            deleteUser();
        }
    };

    /**
     * Click listener for update button
     */
    public OnClickListener onClickUpdateButton = new View.OnClickListener() {

        // After checkDataForm passes, the edited values are copied into the shared application
        // user object itself, then sent with APIUser.update. On success the server's returned user
        // replaces it and the panel closes.
        @Override
        public void onClick(View v) {
            if (checkDataForm()) {
                final User user = ((ExpertApplication) getApplication()).user;
                user.userName = userNameDataView.getText().toString();
                user.password = passwordDataView.getText().toString();
                user.email = emailDataView.getText().toString();
                user.name = nameDataView.getText().toString();
                user.surname = surnameDataView.getText().toString();
                user.terms = checkDataView.isChecked();

                getLoaderDialog().showLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                APIUser apiUser = new APIUser();
                apiUser.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), user, new APIUpdateCallbacks<User>() {

                    @Override
                    public void dataUpdated(User user) {
                        if (getActivity() != null) {
                            getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                            ((ExpertApplication) HomeView.this.getApplication()).user = user;
                            ((ExpertApplication) HomeView.this.getApplication())
                                    .drawUserName(getActivity(),titleViewBar);
                            // toggleLogin closes the panel here because it is down while the data
                            // form is being edited.
                            toggleLogin();
                        }
                    }

                    @Override
                    public void dataError(APIError error) {
                        if (getActivity() != null) {
                            getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                            APIError.showDialog(getActivity(), R.string.error_api_update_user_title, error);
                        }
                    }
                });
            }
        }
    };

    /**
     * Click listener for register button
     */
    public OnClickListener onClickRegisterButton = new View.OnClickListener() {

        // After validation, a dialog shows the entered email for confirmation. Yes builds an
        // active User carrying the push registration id. If block status is LATER, the user is
        // asked about the padlock; otherwise the account is simply registered and the panel
        // closed.
        @Override
        public void onClick(View v) {
            if (checkRegisterForm()) {

                // Show email popup for checking
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.check_email_view, null);
                ((TextView) view.findViewById(R.id.check_email)).setText(emailRegisterView.getText().toString());
                AlertDialogUtils.showAlertDialog(getActivity(), R.string.form_check_email_title, R.string.form_check_email_message, view,
                        new AlertDialogButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Build User
                                final User user = new User();
                                user.userName = userNameRegisterView.getText().toString();
                                user.password = passwordRegisterView.getText().toString();
                                user.email = emailRegisterView.getText().toString();
                                user.name = nameRegisterView.getText().toString();
                                user.surname = surnameRegisterView.getText().toString();
                                user.terms = checkRegisterView.isChecked();
                                user.active = true;
                                user.deviceToken = ((ExpertApplication) HomeView.this.getApplication()).getRegistrationId();

                                // Register user
                                if (BlockHelper.getInstance().getStatus(getActivity()) == Status.LATER) {
                                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_title, R.string.block_dialog_sure_message, new AlertDialogButton(
                                            R.string.block_dialog_yes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            registerUser(user, new APICreateCallbacks<User>() {

                                                @Override
                                                public void dataSaved(User data) {
                                                    // The panel stays open on the block tab here, so the
                                                    // success dialog waits for the next time the panel
                                                    // closes.
                                                    showRegisterSuccessDialog = true;

                                                    loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                                                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                                                    loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                                                    populateDataForm();
                                                    onBlockTap(true);
                                                }

                                                // Errors need nothing here, because registerUser has
                                                // already hidden the loader and shown the error
                                                // dialog.
                                                @Override
                                                public void dataError(APIError error) {
                                                }
                                            });
                                        }
                                    }), new AlertDialogButton(R.string.block_dialog_no, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            registerUser(user, new APICreateCallbacks<User>() {

                                                @Override
                                                public void dataSaved(User data) {
                                                    showRegisterSuccessDialog = true;
                                                    toggleLogin();
                                                }

                                                @Override
                                                public void dataError(APIError error) {
                                                }
                                            });
                                        }
                                    }));
                                } else {
                                    registerUser(user, new APICreateCallbacks<User>() {

                                        @Override
                                        public void dataSaved(User data) {
                                            showRegisterSuccessDialog = true;
                                            toggleLogin();
                                        }

                                        @Override
                                        public void dataError(APIError error) {
                                        }
                                    });
                                }

                            }
                        }), new AlertDialogButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the email check clears only the email and password fields.
                        // Name, surname, username and the terms tick are kept.
                        emailRegisterView.setText("");
                        passwordRegisterView.setText("");
                    }
                }));
            }
        }
    };

    /**
     * Click listener for access button
     */
    public OnClickListener onClickAccessButton = new View.OnClickListener() {

        // Logs in with username, password and device token. On access, the local database is
        // restored through loginUser, possibly after the padlock question. A 409 error offers
        // restoreUser with the same credentials, which then follows the same access path. Other
        // errors show a dialog.
        @Override
        public void onClick(View v) {
            if (checkLoginForm()) {

                final User user = new User();
                user.userName = userNameLoginView.getText().toString();
                user.password = passwordLoginView.getText().toString();
                user.deviceToken = ((ExpertApplication) HomeView.this.getApplication()).getRegistrationId();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the loader appears, using the username field's
                // window token.
                imm.hideSoftInputFromWindow(userNameLoginView.getWindowToken(), 0);

                // The loader stays up through the padlock dialog and the database restore.
                // loginUser or the error branches take it down.
                getLoaderDialog().showLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                final APIUser apiUser = new APIUser();
                apiUser.loginUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), user, new APILoginUserCallbacks() {

                    @Override
                    public void dataAccess(final User user) {
                        if (getActivity() != null) {
                            if (BlockHelper.getInstance().getStatus(getActivity()) == Status.LATER) {
                                AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_title, R.string.block_dialog_sure_message, new AlertDialogButton(
                                        R.string.block_dialog_yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Yes restores the data and then opens the block tab with
                                        // the key checkbox ticked, so a key can be entered at
                                        // once.
                                        loginUser(user, new APIRestoreBDCallbacks() {

                                            @Override
                                            public void dataRestored() {
                                                loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                                                loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                                                loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                                                populateDataForm();
                                                onBlockTap(true);
                                            }

                                            @Override
                                            public void dataError(APIError error) {
                                            }
                                        });
                                    }
                                }), new AlertDialogButton(R.string.block_dialog_no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No stores status NO before restoring, so the random
                                        // padlock offer in onResume stops appearing.
                                        BlockHelper.getInstance().setStatus(getActivity(), Status.NO);

                                        loginUser(user, new APIRestoreBDCallbacks() {

                                            @Override
                                            public void dataRestored() {
                                                // This flag is set when the padlock's forget path
                                                // wiped all users. It is consumed once: cleared,
                                                // then the block tab is shown instead of closing the
                                                // panel.
                                                if (((ExpertApplication) HomeView.this.getApplication()).isShowBlockFormAfterLogin()) {
                                                    ((ExpertApplication) HomeView.this.getApplication()).setShowBlockFormAfterLogin(false);
                                                    loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                                                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                                                    loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                                                    onBlockTap();
                                                    populateDataForm();
                                                } else {
                                                    HomeView.this.toggleLogin(new AnimationListener() {

                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            // After the close animation, a "tab" argument
                                                            // forwards the user to the main view on that tab.
                                                            // This is how a deep link that needed a login is
                                                            // completed.
                                                            if (getArguments().containsKey("tab")) {
                                                                String tab = getArguments().getString("tab");
                                                                Intent intent = LIViewManager.getMainActivityView(getActivity());
                                                                intent.putExtra("tab", tab);
                                                                openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void dataError(APIError error) {
                                            }
                                        });
                                    }
                                }));
                            } else {
                                // When the status is not LATER, the login runs without asking
                                // about the padlock and the stored status is left unchanged.
                                loginUser(user, new APIRestoreBDCallbacks() {

                                    @Override
                                    public void dataRestored() {
                                        if (((ExpertApplication) HomeView.this.getApplication()).isShowBlockFormAfterLogin()) {
                                            ((ExpertApplication) HomeView.this.getApplication()).setShowBlockFormAfterLogin(false);
                                            loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                                            loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                                            loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
                                            onBlockTap();
                                            populateDataForm();
                                        } else {
                                            HomeView.this.toggleLogin(new AnimationListener() {

                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    if (getArguments().containsKey("tab")) {
                                                        String tab = getArguments().getString("tab");
                                                        Intent intent = LIViewManager.getMainActivityView(getActivity());
                                                        intent.putExtra("tab", tab);
                                                        openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void dataError(APIError error) {
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void dataError(final APIError error) {
                        if (getActivity() != null) {
                            // The error handling is posted to the UI thread, and attachment is
                            // checked again inside because the runnable may run later.
                            HomeView.this.getActivity()
                                    .runOnUiThread(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (getActivity() != null) {
                                                        // Code 409 opens the recovery dialog. Yes retries
                                                        // through restoreUser with the same form User, and
                                                        // no clears the form and hides the loader.
                                                        if (error.code == 409) {

                                                            AlertDialogUtils.showAlertDialog(
                                                                    getActivity(),
                                                                    R.string.login_recovery_key_title,
                                                                    R.string.login_recovery_key_message, new AlertDialogButton(
                                                                    android.R.string.yes,
                                                                    new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            // restoreUser reports through the same access/error
                                                                            // callback shape as loginUser, so the success path
                                                                            // below repeats the access path above.
                                                                            apiUser.restoreUser(
                                                                                    getActivity(),
                                                                                    ((ExpertViewActivity) getActivity())
                                                                                            .getOpenHelper(),
                                                                                    user,
                                                                                    new APILoginUserCallbacks() {

                                                                                        @Override
                                                                                        public void dataAccess(final User user) {
                                                                                            if (getActivity() != null) {
                                                                                                // The same padlock question as the first login path.
                                                                                                // Yes restores and opens the block tab ticked, and
                                                                                                // no stores NO and restores.
                                                                                                if (BlockHelper.getInstance().getStatus(getActivity()) == Status.LATER) {
                                                                                                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_title, R.string.block_dialog_sure_message, new AlertDialogButton(
                                                                                                            R.string.block_dialog_yes, new DialogInterface.OnClickListener() {

                                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                                    loginUser(user, new APIRestoreBDCallbacks() {

                                                                                                                        public void dataRestored() {

                                                                                                                            loginContainer.findViewById(R.id.register_container)
                                                                                                                                    .setVisibility(View.GONE);
                                                                                                                            loginContainer.findViewById(R.id.datos_container)
                                                                                                                                    .setVisibility(View.VISIBLE);
                                                                                                                            loginContainer.findViewById(R.id.access_container)
                                                                                                                                    .setVisibility(View.GONE);
                                                                                                                            populateDataForm();
                                                                                                                            onBlockTap(true);
                                                                                                                        }

                                                                                                                        public void dataError(APIError error) {
                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            }), new AlertDialogButton(R.string.block_dialog_no,
                                                                                                            new DialogInterface.OnClickListener() {

                                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                                    BlockHelper.getInstance().setStatus(getActivity(), Status.NO);

                                                                                                                    loginUser(user, new APIRestoreBDCallbacks() {

                                                                                                                        // As in the first path, a pending block-form flag
                                                                                                                        // opens the block tab. Otherwise the panel closes
                                                                                                                        // and any "tab" argument is forwarded.
                                                                                                                        public void dataRestored() {
                                                                                                                            if (((ExpertApplication) HomeView.this.getApplication()).isShowBlockFormAfterLogin()) {
                                                                                                                                ((ExpertApplication) HomeView.this.getApplication())
                                                                                                                                        .setShowBlockFormAfterLogin(false);
                                                                                                                                loginContainer.findViewById(R.id.register_container)
                                                                                                                                        .setVisibility(View.GONE);
                                                                                                                                loginContainer.findViewById(R.id.datos_container)
                                                                                                                                        .setVisibility(View.VISIBLE);
                                                                                                                                loginContainer.findViewById(R.id.access_container)
                                                                                                                                        .setVisibility(View.GONE);
                                                                                                                                onBlockTap();
                                                                                                                                populateDataForm();
                                                                                                                            } else {
                                                                                                                                HomeView.this
                                                                                                                                        .toggleLogin(new AnimationListener() {

                                                                                                                                            @Override
                                                                                                                                            public void onAnimationStart(Animation animation) {
                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void onAnimationRepeat(Animation animation) {
                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void onAnimationEnd(Animation animation) {
                                                                                                                                                if (getArguments()
                                                                                                                                                        .containsKey("tab")) {
                                                                                                                                                    String tab = getArguments()
                                                                                                                                                            .getString("tab");
                                                                                                                                                    Intent intent = LIViewManager
                                                                                                                                                            .getMainActivityView(getActivity());
                                                                                                                                                    intent.putExtra("tab", tab);
                                                                                                                                                    openViewActivityForResult(
                                                                                                                                                            intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        });
                                                                                                                            }
                                                                                                                        }

                                                                                                                        public void dataError(APIError error) {
                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            }));
                                                                                                } else {
                                                                                                    // Not LATER: the data is restored without the
                                                                                                    // padlock question, with the same follow-up as
                                                                                                    // above.
                                                                                                    loginUser(user, new APIRestoreBDCallbacks() {

                                                                                                        public void dataRestored() {

                                                                                                            if (((ExpertApplication) HomeView.this.getApplication())
                                                                                                                    .isShowBlockFormAfterLogin()) {
                                                                                                                ((ExpertApplication) HomeView.this.getApplication())
                                                                                                                        .setShowBlockFormAfterLogin(false);
                                                                                                                loginContainer.findViewById(R.id.register_container)
                                                                                                                        .setVisibility(View.GONE);
                                                                                                                loginContainer.findViewById(R.id.datos_container)
                                                                                                                        .setVisibility(View.VISIBLE);
                                                                                                                loginContainer.findViewById(R.id.access_container)
                                                                                                                        .setVisibility(View.GONE);
                                                                                                                onBlockTap();
                                                                                                                populateDataForm();
                                                                                                            } else {
                                                                                                                HomeView.this
                                                                                                                        .toggleLogin(new AnimationListener() {

                                                                                                                            @Override
                                                                                                                            public void onAnimationStart(Animation animation) {
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onAnimationRepeat(Animation animation) {
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onAnimationEnd(Animation animation) {
                                                                                                                                if (getArguments().containsKey("tab")) {
                                                                                                                                    String tab = getArguments().getString("tab");
                                                                                                                                    Intent intent = LIViewManager
                                                                                                                                            .getMainActivityView(getActivity());
                                                                                                                                    intent.putExtra("tab", tab);
                                                                                                                                    openViewActivityForResult(
                                                                                                                                            intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }
                                                                                                        }

                                                                                                        public void dataError(APIError error) {
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void dataError(
                                                                                                APIError error) {
                                                                                            // A failed restore hides the loader and shows the
                                                                                            // restore error dialog. The login form keeps its
                                                                                            // values.
                                                                                            if (getActivity() != null) {
                                                                                                getLoaderDialog().hideLoader(
                                                                                                        HomeView.this,
                                                                                                        "dialog_"
                                                                                                                + getViewDefinition()
                                                                                                                .getName()
                                                                                                                + getId());

                                                                                                APIError.showDialog(
                                                                                                        getActivity(),
                                                                                                        R.string.error_api_login_restore_user_title,
                                                                                                        error);
                                                                                            }
                                                                                        }

                                                                                    });
                                                                        }

                                                                    }), new AlertDialogButton(
                                                                    android.R.string.no,
                                                                    new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            // Declining recovery clears both login fields and
                                                                            // takes down the loader left up by the access
                                                                            // button.
                                                                            clearAccessForm();
                                                                            getLoaderDialog()
                                                                                    .hideLoader(
                                                                                            HomeView.this,
                                                                                            "dialog_"
                                                                                                    + getViewDefinition()
                                                                                                    .getName()
                                                                                                    + getId());
                                                                        }
                                                                    }));
                                                        } else {
                                                            // Any non-409 login error hides the loader and shows
                                                            // the generic login error dialog.
                                                            getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                                                            APIError.showDialog(getActivity(), R.string.error_api_login_user_title, error);
                                                        }
                                                    }
                                                }
                                            });
                        }
                    }
                });
            }
        }
    };

    /**
     * Click listener for config button
     */
    public OnClickListener onClickConfigButton = new View.OnClickListener() {

        // Opens or closes the settings panel. A logged-in user (id > 0) gets the data form filled
        // from the application user, and anyone else gets cleared register and login forms. If the
        // info panel is down, it slides up first and this set-up runs when its animation ends.
        @Override
        public void onClick(View v) {
            if (isInfoShowed()) {
                HomeView.this.toggleInfo(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // toggleInfo clears flying before calling this listener, so the
                        // toggleLogin below is not refused by the flying guard.
                        if (((ExpertApplication) HomeView.this.getApplication()).user.id > 0) {
                            populateDataForm();
                            loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                            loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                        } else {
                            clearRegisterForm();
                            clearAccessForm();
                            loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
                            loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                        }
                        loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);

                        // toggleLogin toggles, so pressing config with the login panel already
                        // down reconfigures the sections and slides the panel up.
                        HomeView.this.toggleLogin();
                    }
                });
            } else {
                if (((ExpertApplication) HomeView.this.getApplication()).user.id > 0) {
                    populateDataForm();
                    loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
                } else {
                    clearRegisterForm();
                    clearAccessForm();
                    loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                }
                loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);

                HomeView.this.toggleLogin();
            }
        }
    };

    /**
     * Click listener for info button
     */
    public OnClickListener onClickInfoButton = new View.OnClickListener() {

        // If the login panel is down, it closes first and the info panel opens from the end
        // callback. Both toggles share flying, so starting them together would make the second one
        // a no-op.
        @Override
        public void onClick(View v) {
            if (isRegisterShowed()) {
                HomeView.this.toggleLogin(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        HomeView.this.toggleInfo();
                    }
                });
            } else {
                HomeView.this.toggleInfo();
            }
        }
    };

    /**
     * Click listener for recovery password button
     */
    public OnClickListener onClickRecoveryPasswordButton = new View.OnClickListener() {

        // Opens the password recovery page in a browser through ACTION_VIEW.
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/lostpassword"));
            startActivity(browserIntent);
        }
    };

    /**
     * Click listener for access account button
     */
    public OnClickListener onClickAccessAccountButton = new View.OnClickListener() {

        // Empties the login fields and slides from the register section to the access section.
        @Override
        public void onClick(View v) {
            clearAccessForm();
            moveToAccessForm();
        }
    };

    /**
     * Click listener for create account button
     */
    public OnClickListener onClickCreateAccountButton = new View.OnClickListener() {

        // Empties both forms before sliding to the register section, so values from an earlier
        // attempt do not carry over.
        @Override
        public void onClick(View v) {
            clearRegisterForm();
            clearAccessForm();
            moveToRegisterForm();
        }
    };

    /**
     * Hit-tests the menu by colour. The touch position is used unchanged as a coordinate in
     * imageTemplate's background bitmap, so the mapping holds where that bitmap is drawn at its
     * own size.
     */
    public OnTouchListener onTouchMenuTemplate = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            Log.d(CLASSTAG, "x: " + event.getX() + " y: " + event.getY());

            // Get pixel color
            int pixel = 0;
            Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
            // getPixel throws IllegalArgumentException for coordinates outside the bitmap. pixel
            // then stays 0, a transparent value that equals none of the opaque Color constants
            // tested below, so the touch selects nothing.
            try {
                pixel = bitmap.getPixel((int) event.getX(), (int) event.getY());
            } catch (IllegalArgumentException ex) {
                Log.d(CLASSTAG, ex.getMessage());
            }

            // On press, the cycle is stopped and the image shows the highlight for the touched
            // colour. For example, RED shows main_menu_ficha and GREEN shows main_menu_medicacion.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(CLASSTAG, "action down");

                stopSimonAnimation();
                if (pixel == Color.RED) {
                    Log.d(CLASSTAG, "red");
                    image.setBackgroundResource(R.drawable.main_menu_ficha);
                } else if (pixel == Color.YELLOW) {
                    Log.d(CLASSTAG, "yellow");
                    image.setBackgroundResource(R.drawable.main_menu_home_hoy);
                } else if (pixel == Color.BLUE) {
                    Log.d(CLASSTAG, "blue");
                    image.setBackgroundResource(R.drawable.main_menu_patologia);
                } else if (pixel == Color.BLACK) {
                    Log.d(CLASSTAG, "black");
                    image.setBackgroundResource(R.drawable.main_menu_controles);
                } else if (pixel == Color.WHITE) {
                    Log.d(CLASSTAG, "white");
                    image.setBackgroundResource(R.drawable.main_menu_doctores);
                } else if (pixel == Color.GREEN) {
                    Log.d(CLASSTAG, "green");
                    image.setBackgroundResource(R.drawable.main_menu_medicacion);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d(CLASSTAG, "action up");

                startSimonAnimation();
                image.setBackgroundResource(R.drawable.main_menu);

                Intent intent = null;
                if (pixel == Color.RED) {
                    Log.d(CLASSTAG, "red");

                    intent = getActivityContainer().getIntent("FileView");
                } else if (pixel == Color.YELLOW) {
                    Log.d(CLASSTAG, "yellow");

                    intent = LIViewManager.getMainActivityView(getActivity());
                    intent.putExtra("tab", "TodayView");
                } else if (pixel == Color.BLUE) {
                    Log.d(CLASSTAG, "blue");

                    intent = LIViewManager.getMainActivityView(getActivity());
                    intent.putExtra("tab", "PathologiesView");
                } else if (pixel == Color.BLACK) {
                    Log.d(CLASSTAG, "black");

                    intent = LIViewManager.getMainActivityView(getActivity());
                    intent.putExtra("tab", "ControlsView");
                } else if (pixel == Color.WHITE) {
                    Log.d(CLASSTAG, "white");

                    intent = LIViewManager.getMainActivityView(getActivity());
                    intent.putExtra("tab", "DoctorsView");
                } else if (pixel == Color.GREEN) {
                    Log.d(CLASSTAG, "green");

                    intent = LIViewManager.getMainActivityView(getActivity());
                    intent.putExtra("tab", "MedicationsView");
                }
                // With a logged-in user, the chosen screen opens. A release on no coloured region
                // leaves intent null and nothing opens.
                if (((ExpertApplication) getApplication()).user.id > 0) {
                    if (intent != null) {
                        openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_HOME_CALLBACKS);
                    }
                } else {
                    final UserManager userManager = new UserManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                    userManager.findLoggedUsers(new DBFindAllCallbacks<User>() {

                        @Override
                        public void dataFound(List<User> data) {
                            // With no logged users stored, a dialog offers access or create, and
                            // the login panel opens with both forms cleared. Otherwise the shared
                            // users list is toggled so a stored user can be picked.
                            if (data == null || data.isEmpty()) {
                                AlertDialogUtils.showAlertDialog(getActivity(), R.string.form_not_user_connected_title, R.string.form_not_user_connected_message, null,
                                        new AlertDialogButton(R.string.form_not_user_connectet_access_account, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                moveToAccessForm();
                                            }
                                        }), new AlertDialogButton(R.string.form_not_user_connectet_create_account, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }));
                                clearRegisterForm();
                                clearAccessForm();
                                toggleLogin();
                            } else {
                                ((ExpertApplication) getApplication()).toogleListUsers(getView());
                            }
                        }
                    });
                }
            }

            // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP to
            // this listener, where navigation happens.
            return true;
        }
    };

    /**
     * Slides the access section out and the register section in, using the right-hand slide
     * animations. Visibility is set right after startAnimation, so the final state does not depend
     * on the animation finishing.
     */
    protected void moveToRegisterForm() {

        // Hide access form
        loginContainer.findViewById(R.id.access_container)
                .startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_right_exit));
        loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);

        // Show register form
        loginContainer.findViewById(R.id.register_container)
                .startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_right_enter));
        loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of moveToRegisterForm with left-hand slide animations. It takes register out and
     * brings access in.
     */
    protected void moveToAccessForm() {

        // Hide register form
        loginContainer.findViewById(R.id.register_container)
                .startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_exit));
        loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);

        // Show access form
        loginContainer.findViewById(R.id.access_container)
                .startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter));
        loginContainer.findViewById(R.id.access_container).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the account-data half of the settings section and marks its tab selected. The block
     * half is hidden.
     */
    private void onDataUserTap() {
        loginContainer.findViewById(R.id.data_user_btn).setSelected(true);
        loginContainer.findViewById(R.id.block_btn).setSelected(false);
        datosContentContainer.setVisibility(View.VISIBLE);
        datosBlockContainer.setVisibility(View.GONE);

    }

    /**
     * Opens the block tab with the checkbox reflecting the stored status rather than forcing it
     * ticked.
     */
    private void onBlockTap() {
        onBlockTap(false);
    }

    /**
     * Selects the block tab and rebuilds its controls. check true forces the checkbox ticked, as
     * after registration or login when the user said yes to the padlock.
     */
    private void onBlockTap(boolean check) {
        loginContainer.findViewById(R.id.data_user_btn).setSelected(false);
        loginContainer.findViewById(R.id.block_btn).setSelected(true);
        datosContentContainer.setVisibility(View.GONE);
        datosBlockContainer.setVisibility(View.VISIBLE);

        populateBlockTap(check);

    }

    private void populateBlockTap() {
        populateBlockTap(false);
    }

    /**
     * Re-finds the block checkbox and key field, sets their state from check or the stored status,
     * and replaces their listeners. It is called again after the confirmation dialog to resync the
     * views.
     */
    private void populateBlockTap(boolean check) {

        // Block options
        checkBlockView = (CheckBox) datosBlockContainer.findViewById(R.id.input_check);
        // Ticked when check is true, or else when the stored status is YES. For example, check
        // false with status LATER leaves it unticked.
        checkBlockView.setChecked(check ? check : (BlockHelper.getInstance().getStatus(getActivity()) == BlockHelper.Status.YES || false));
        checkBlockView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking enables the key field, fills it with the stored key, and opens the
                // keyboard if that key is empty. Unticking disables and empties the field.
                textKeyView.setEnabled(isChecked);
                textKeyView.setText(isChecked ? BlockHelper.getInstance().getKey(getActivity()) : "");
                if (!LIUtils.hasValue(textKeyView.getText().toString()) && isChecked) {
                    BlockHelper.getInstance().openKeyBoard(getActivity(), textKeyView);
                }
                // Unticking while status is YES needs confirmation. Yes stores NO and hides the
                // padlock, while no stores YES again, re-ticks through populateBlockTap, and shows
                // the padlock.
                if (!isChecked && BlockHelper.getInstance().getStatus(getActivity()) == Status.YES) {

                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_sure, R.string.block_dialog_sure_message, new AlertDialogButton(
                            R.string.block_dialog_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BlockHelper.getInstance().setStatus(getActivity(), Status.NO);
                            populateBlockTap();
                            hidePadlock();
                        }
                    }), new AlertDialogButton(R.string.block_dialog_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BlockHelper.getInstance().setStatus(getActivity(), Status.YES);
                            populateBlockTap();
                            showPadlock();
                        }
                    }));

                }
            }
        });

        // Block Key
        textKeyView = (EditText)datosBlockContainer.findViewById(R.id.input_key);
        // The stored key is shown even when the checkbox is unticked, but the field is then
        // disabled.
        textKeyView.setText(BlockHelper.getInstance().getKey(getActivity()));
        textKeyView.setEnabled(checkBlockView.isChecked());
        if(checkBlockView.isChecked() && !LIUtils.hasValue(textKeyView.getText().toString())) {
            BlockHelper.getInstance().openKeyBoard(getActivity(), textKeyView);
        }

        // Block buttons
        datosBlockContainer.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {

            // The checks run in order. A non-empty key shorter than 4 characters is rejected
            // first, so "12" fails even with the box unticked. A valid key with the box ticked
            // stores YES and the key. A ticked box with an empty key is rejected. Anything else
            // stores NO.
            @Override
            public void onClick(View v) {
                final String keyValue = textKeyView.getText().toString();

                if (Utils.hasValue(keyValue) && keyValue.length()<4) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_check_no_key_title, R.string.block_dialog_check_lenght_message,
                            new AlertDialogButton(android.R.string.ok, null));
                } else if (Utils.hasValue(keyValue) && checkBlockView.isChecked()) {
                    BlockHelper.getInstance().setStatus(getActivity(), Status.YES);
                    BlockHelper.getInstance().setKey(getActivity(), keyValue);
                    // Access is renewed right after the key is saved, so the user is not asked for
                    // the new key straight away.
                    BlockHelper.getInstance().renovateAccess(getActivity(), true);
                    BlockHelper.getInstance().closeKeyBoard(getActivity(), textKeyView);
                    // The panel closes 500 ms after saving, once the keyboard has been asked to
                    // close.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            HomeView.this.toggleLogin();
                        }
                    }, 500L);
                    showPadlock();
                } else if (!Utils.hasValue(keyValue) && checkBlockView.isChecked()) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.block_dialog_check_no_key_title, R.string.block_dialog_check_no_key_message,
                            new AlertDialogButton(android.R.string.ok, null));
                } else {
                    // An unticked box stores status NO without clearing the saved key, then closes
                    // the panel and hides the padlock.
                    BlockHelper.getInstance().setStatus(getActivity(), Status.NO);
                    BlockHelper.getInstance().closeKeyBoard(getActivity(), textKeyView);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            HomeView.this.toggleLogin();
                        }
                    }, 500L);
                    hidePadlock();
                }

            }
        });
    }

    /**
     * Shows the terms in a dialog containing a WebView. The padding is 10 dp converted to pixels,
     * and the content is a fixed HTML string loaded with no base URL.
     */
    private void showTermsDialog() {
        // 10 dp becomes 10 × display density pixels, for example 20 px on a density-2.0 screen,
        // before truncation to int.
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        WebView webView = new WebView(getActivity());
        webView.setPadding(pixel, pixel, pixel, pixel);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        String content = "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1'><title>Lorem Ipsum</title></head><body><p>El usuario autoriza y consiente que los datos personales facilitados a través del presente formulario sean incorporados a un fichero de datos titularidad de Farmacéutica Modelo, S.A.U. ('Modelo'), con la finalidad de la actividad descrita en la presente aplicación. Si no está de acuerdo con dichas finalidades, por favor, no facilite sus datos.</p><p>Asimismo, el usuario autoriza y consiente que los datos personales proporcionados puedan ser objeto de comunicación a, y tratamiento por parte de, las siguientes sociedades, con el objeto de llevar a cabo, exclusivamente, los fines de la citada aplicación:</p><p>(i) Proveedor del servidor de almacenamiento de datos: 'Alojamiento Muestra, S.L.U.', con domicilio social en calle Ficticia 1, 00001 Ciudad, y con Número de Identificación Fiscal (NIF) B-00000001.</p><p>(ii) Proveedor tecnológico: Estudio Demo, S.L.U., con domicilio social en calle Ficticia 2, 00002 Ciudad, y con Número de Identificación Fiscal (NIF) B-00000002.</p><p>(iii) Profesionales médicos a los que el usuario haya autorizado previa y expresamente la comunicación de sus datos.</p><p>Dicha comunicación y tratamiento de datos se realizará de conformidad con la normativa aplicable.Se hace constar que Modelo, a pesar de tener la consideración de responsable del fichero de datos, no tendrá acceso a los datos facilitados por el usuario, salvo que el usuario haya autorizado previa y expresamente el acceso a dichos datos.Los datos de carácter personal serán tratados con el grado de protección adecuado, de acuerdo con la Ley Orgánica 15/1999, de 13 de diciembre, de Protección de Datos de Carácter Personal, el Real Decreto 1720/2007, de 21 de diciembre, y demás normativa de aplicación, en cada momento, tomándose las medidas de seguridad necesarias para evitar su alteración, pérdida, tratamiento o acceso no autorizado por parte de terceros.En cualquier caso, el usuario podrá ejercitar sus derechos de oposición, acceso, rectificación y/o cancelación, en los términos establecidos en la normativa vigente, del siguiente modo:</p><p>(a) En el apartado 'Mi Cuenta' de la página web de la aplicación en la dirección <a href='https://portal.example/mi-cuenta'>https://portal.example/mi-cuenta</a></p><p>(b) En el apartado 'Configuración' de la propia aplicación</p><p>(c) Mediante comunicación por escrito a Farmacéutica Modelo, S.A.U. (At. Departamento Legal), Avda. Ficticia, 3, 00003 Ciudad; o a Estudio Demo, S.L.U. a la dirección de correo <a href='mailto:contacto@portal.example'>contacto@portal.example</a></p></body></html>'";
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        AlertDialogUtils.showAlertDialog(getActivity(), R.string.terms_title, 0, webView,
                new AlertDialogButton(android.R.string.ok, null));
    }

    /**
     * Empties both login fields. Hints set by checkLoginForm are left in place.
     */
    protected void clearAccessForm() {
        userNameLoginView.setText("");
        passwordLoginView.setText("");
    }

    /**
     * Resets every register field and unticks terms, so the form starts empty.
     */
    protected void clearRegisterForm() {
        userNameRegisterView.setText("");
        passwordRegisterView.setText("");
        emailRegisterView.setText("");
        nameRegisterView.setText("");
        surnameRegisterView.setText("");
        checkRegisterView.setChecked(false);
    }

    /**
     * Copies the application user into the data form. Null name, email, username and surname are
     * shown as empty strings.
     */
    protected void populateDataForm() {
        final User user = ((ExpertApplication) getApplication()).user;
        if (user != null) {
            userNameDataView.setText(user.userName != null ? user.userName : "");
            passwordDataView.setText(user.password);
            emailDataView.setText(user.email != null ? user.email : "");
            nameDataView.setText(user.name != null ? user.name : "");
            surnameDataView.setText(user.surname != null ? user.surname : "");
            checkDataView.setChecked(user.terms);
        }
    }

    /**
     * Selected means the locked look. Only the padlock click sets it, and the BlockHelper success
     * callback clears it.
     */
    public void lockPadlock() {
        blockBtnView.setSelected(true);
    }

    public void unlockPadlock() {
        blockBtnView.setSelected(false);
    }

    /**
     * Showing or hiding both reset the button to the unlocked look, so a stale locked state is not
     * kept.
     */
    public void showPadlock() {
        blockBtnView.setVisibility(View.VISIBLE);
        unlockPadlock();
    }

    public void hidePadlock() {
        blockBtnView.setVisibility(View.GONE);
        unlockPadlock();
    }

    /**
     * Every field is checked with no early return, so each empty field gets a "required" hint in
     * one pass. Returns true only when both fields have a value.
     */
    protected boolean checkLoginForm() {
        boolean op = true;

        if (!Utils.hasValue(userNameLoginView)) {
            userNameLoginView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        if (!Utils.hasValue(passwordLoginView)) {
            passwordLoginView.setHint(R.string.form_nombre_required_label);
            op = false;
        }

        return op;
    }

    /**
     * Checks all register fields in one pass. A present but badly formed email is cleared so its
     * "not valid" hint shows. An unticked terms box opens a dialog. Any failure also erases the
     * password, so a form valid except for terms comes back with an empty password.
     */
    protected boolean checkRegisterForm() {
        boolean op = true;

        if (!Utils.hasValue(nameRegisterView)) {
            nameRegisterView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        if (!Utils.hasValue(surnameRegisterView)) {
            surnameRegisterView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        if (!Utils.hasValue(userNameRegisterView)) {
            userNameRegisterView.setHint(R.string.form_usuario_required_label);
            op = false;
        }
        if (!Utils.hasValue(emailRegisterView)) {
            emailRegisterView.setHint(R.string.form_usuario_required_label);
            op = false;
        } else if (!isValidEmail(emailRegisterView.getText().toString())) {
            emailRegisterView.setText("");
            emailRegisterView.setHint(R.string.form_email_not_valid);
            op = false;
        }
        if (!Utils.hasValue(passwordRegisterView)) {
            passwordRegisterView.setHint(R.string.form_usuario_required_label);
            op = false;
        }
        if (!checkRegisterView.isChecked()) {
            AlertDialogUtils.showAlertDialog(getActivity(), R.string.form_check_required_title, R.string.form_check_required_message,
                    new AlertDialogButton(android.R.string.ok, null));
            op = false;
        }

        if (!op) {
            passwordRegisterView.setText("");
        }

        return op;
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Same required-field checks as registration, but with no email format check. An unticked
     * terms box fails silently here, and any failure erases the password field.
     */
    protected boolean checkDataForm() {
        boolean op = true;

        if (!Utils.hasValue(nameDataView)) {
            nameDataView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        if (!Utils.hasValue(surnameDataView)) {
            surnameDataView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        if (!Utils.hasValue(userNameDataView)) {
            userNameDataView.setHint(R.string.form_usuario_required_label);
            op = false;
        }
        if (!Utils.hasValue(emailDataView)) {
            emailDataView.setHint(R.string.form_usuario_required_label);
            op = false;
        }
        if (!Utils.hasValue(passwordDataView)) {
            passwordDataView.setHint(R.string.form_usuario_required_label);
            op = false;
        }
        if (!checkDataView.isChecked()) {
            op = false;
        }
        if (!op) {
            passwordDataView.setText("");
        }

        return op;
    }

    public void toggleLogin() {
        toggleLogin(null);
    }

    /**
     * Slides the login panel up or down, or does nothing while a panel animation is running. The
     * highlight cycle is restarted even when the toggle is refused. The caller's listener runs
     * after the flags are updated, so it can start another toggle.
     */
    public void toggleLogin(final AnimationListener listener) {
        restartSimonAnimation();

        if (!isFlying()) {
            Animation animation;
            // Before closing, the block checkbox is resynced to the stored status, so an unsaved
            // tick does not survive to the next opening.
            if (isRegisterShowed()) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_exit);
                if(checkBlockView != null) {
                    checkBlockView.setChecked(BlockHelper.getInstance().getStatus(getActivity())==Status.YES);
                }
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_enter);
                // Made visible before the enter animation starts, since an animation on a GONE
                // view is not drawn.
                loginContainer.setVisibility(View.VISIBLE);
            }
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // registerShowed still holds the pre-toggle value here. False means the panel
                    // is opening, so the title bar is hidden and menu touches are disabled.
                    synchronized (lock) {
                        if (!registerShowed) {
                            titleBarContainer.setVisibility(View.GONE);
                            loginContainer.setVisibility(View.VISIBLE);
                            imageTemplate.setEnabled(false);
                        }
                        setFlying(true);
                    }

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (lock) {
                        // Flipped only at the end. registerShowed therefore describes the settled
                        // state, and flying covers the time in between.
                        registerShowed = !registerShowed;
                        if (!registerShowed) {
                            titleBarContainer.setVisibility(View.VISIBLE);
                            loginContainer.setVisibility(View.GONE);
                            imageTemplate.setEnabled(true);
                        }
                        setFlying(false);
                    }

                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    // Shown after the caller's listener runs, once per flag set.
                    if (showRegisterSuccessDialog) {
                        showRegisterSuccessDialog = false;
                        AlertDialogUtils.showAlertDialog(getActivity(), R.string.register_success_email_title, R.string.register_success_email_message,
                                new AlertDialogButton(android.R.string.ok, null));
                    }
                }
            });
            // The view returns to its layout position when the animation ends. Its final
            // visibility is set in onAnimationEnd, not by the animation.
            animation.setFillAfter(false);
            loginContainer.startAnimation(animation);
        }
    }

    public void toggleInfo() {
        toggleInfo(null);
    }

    /**
     * Same slide protocol as toggleLogin but for the info panel. It shares flying, so info and
     * login panels never animate at the same time through these methods.
     */
    protected void toggleInfo(final AnimationListener listener) {
        restartSimonAnimation();

        if (!isFlying()) {
            Animation animation;
            if (isInfoShowed()) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_exit);
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_enter);
                infoContainer.setVisibility(View.VISIBLE);
            }
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    synchronized (lock) {
                        if (!infoShowed) {
                            titleBarContainer.setVisibility(View.GONE);
                            infoContainer.setVisibility(View.VISIBLE);
                            imageTemplate.setEnabled(false);
                        }
                        setFlying(true);
                    }

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (lock) {
                        infoShowed = !infoShowed;
                        if (!infoShowed) {
                            titleBarContainer.setVisibility(View.VISIBLE);
                            infoContainer.setVisibility(View.GONE);
                            imageTemplate.setEnabled(true);
                        }
                        setFlying(false);
                    }

                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });
            animation.setFillAfter(false);
            infoContainer.startAnimation(animation);
        }
    }



    /**
     * Works only while the panel is up. If the panel is already down nothing changes, including
     * the visible section.
     */
    protected void showRegisterForm() {
        if (!registerShowed) {
            clearRegisterForm();
            clearAccessForm();
            loginContainer.findViewById(R.id.register_container).setVisibility(View.VISIBLE);
            loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
            loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
            HomeView.this.toggleLogin();
        }
    }

    public void showBlockForm() {
        showBlockForm(false);
    }

    /**
     * Works only while the panel is up. It opens the settings section on the block tab, with check
     * forcing the key checkbox ticked, and fills the data form too.
     */
    public void showBlockForm(boolean check) {
        if (!registerShowed) {
            loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
            loginContainer.findViewById(R.id.datos_container).setVisibility(View.VISIBLE);
            loginContainer.findViewById(R.id.access_container).setVisibility(View.GONE);
            HomeView.this.toggleLogin();
            onBlockTap(check);
            populateDataForm();
        }
    }

    /**
     * Has no registerShowed guard. With the panel already down, the toggleLogin call slides it up
     * after switching to the access section.
     */
    protected void showLoginForm() {
        clearRegisterForm();
        clearAccessForm();
        loginContainer.findViewById(R.id.register_container).setVisibility(View.GONE);
        loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
        loginContainer.findViewById(R.id.access_container).setVisibility(View.VISIBLE);
        HomeView.this.toggleLogin();
    }

    public void onShowRegister() {
        showRegisterForm();
    }

    public void onShowLogin() {
        showLoginForm();
    }

    /**
     * Draws the user name into the fragment's root view, whereas the other redraws in this class
     * pass titleViewBar.
     */
    public void onDrawUserName() {
        ((ExpertApplication) HomeView.this.getApplication()).drawUserName(getActivity(),getView());
    }

    /**
     * Deletes the current account on the server with the loader up. On success it slides the
     * settings section out for the login form, has the application clear the current user, and
     * confirms with a dialog.
     */
    private void deleteUserFromServer() {
        getLoaderDialog().showLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
        final User user = ((ExpertApplication) getApplication()).user;

        final APIUser apiUser = new APIUser();
        apiUser.delete(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), user, new APIDeleteCallbacks<User>() {

            @Override
            public void dataDeleted(User user) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());

                    clearAccessForm();
                    loginContainer.findViewById(R.id.datos_container).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_exit));
                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                    loginContainer.findViewById(R.id.access_container).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter));
                    loginContainer.findViewById(R.id.access_container).setVisibility(View.VISIBLE);
                    ((ExpertApplication) getApplication()).clearUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), getView(), HomeView.this);

                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.baja_usuario_confirm_title, R.string.baja_usuario_confirm_message,
                            new AlertDialogButton(android.R.string.ok, null));
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                    APIError.showDialog(getActivity(), R.string.error_api_delete_user_title, error);
                }
            }
        });
    }

    /**
     * Local-only counterpart of deleteUserFromServer. It deletes the stored user, switches to the
     * login form, and has the application clear the current user, with no loader or dialog.
     */
    private void deleteUser() {
        final User user = ((ExpertApplication) getApplication()).user;

        UserManager userManager = new UserManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        userManager.delete(user, new DBDeleteCallbacks<User>() {

            @Override
            public void dataDeleted(User user) {
                if (getActivity() != null) {

                    clearAccessForm();
                    loginContainer.findViewById(R.id.datos_container).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_exit));
                    loginContainer.findViewById(R.id.datos_container).setVisibility(View.GONE);
                    loginContainer.findViewById(R.id.access_container).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter));
                    loginContainer.findViewById(R.id.access_container).setVisibility(View.VISIBLE);
                    ((ExpertApplication) getApplication()).clearUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), getView(), HomeView.this);

                }
            }
        });

    }

    /**
     * Wraps APIUser.create with the shared loader. On success the returned user becomes current
     * and its name is drawn; on error the dialog is shown. The caller's callbacks run only while
     * the fragment is attached.
     */
    private void registerUser(final User user, final APICreateCallbacks<User> callbacks) {
        getLoaderDialog().showLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
        APIUser apiUser = new APIUser();
        apiUser.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), user, new APICreateCallbacks<User>() {

            @Override
            public void dataSaved(User user) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                    ((ExpertApplication) HomeView.this.getApplication()).user = user;
                    ((ExpertApplication) HomeView.this.getApplication())
                            .drawUserName(getActivity(),titleViewBar);
                    if (callbacks != null) {
                        callbacks.dataSaved(user);
                    }
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                    APIError.showDialog(getActivity(), R.string.error_api_create_user_title, error);
                    if (callbacks != null) {
                        callbacks.dataError(error);
                    }
                }
            }
        });
    }

    /**
     * Restores the local database for the given user. Afterwards the user becomes current, the
     * name and badges are redrawn, and control passes to the callbacks. It does not show the
     * loader, but hides the one put up by the access button.
     */
    private void loginUser(final User user, final APIRestoreBDCallbacks callbacks) {
        APIRestore apiRestore = new APIRestore();
        apiRestore.restoreBD(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), user, new APIRestoreBDCallbacks() {

            public void dataRestored() {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                    ((ExpertApplication) HomeView.this.getApplication()).user = user;
                    ((ExpertApplication) HomeView.this.getApplication())
                            .drawUserName(getActivity(),titleViewBar);
                    onDrawAlerts();

                    if (callbacks != null) {
                        callbacks.dataRestored();
                    }
                }
            }

            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(HomeView.this, "dialog_" + getViewDefinition().getName() + getId());
                    APIError.showDialog(getActivity(), R.string.error_api_login_user_title, error);
                    if (callbacks != null) {
                        callbacks.dataError(error);
                    }
                }
            }
        });
    }

    /**
     * Read by toggleLogin and toggleInfo to refuse a new slide while one is running.
     */
    public boolean isFlying() {
        synchronized (lock) {
            return flying;
        }
    }

    /**
     * Written by the animation listeners inside their own synchronized blocks. The lock is
     * reentrant, so the nested synchronization is allowed.
     */
    public void setFlying(boolean flying) {
        synchronized (lock) {
            this.flying = flying;
        }
    }

    public boolean isRegisterShowed() {
        synchronized (lock) {
            return registerShowed;
        }
    }

    public boolean isInfoShowed() {
        synchronized (lock) {
            return infoShowed;
        }
    }

    /**
     * Idempotent: a second call keeps the existing dialog. The null check covers newInstance
     * returning nothing.
     */
    private void initLoaderDialog() {
        if (loaderDialog == null) {
            loaderDialog = LIDialogFragment.newInstance();
            if (loaderDialog != null) {
                loaderDialog.setDialogFontColor(getResources().getColor(R.color.font_color_type_2));
                loaderDialog.setLoadingIndicatorStyle(1);
            }
        }
    }

    public LIDialogFragment getLoaderDialog() {
        return loaderDialog;
    }

    /**
     * Rewinds to the first frame and schedules the cycle 10 s ahead. Pending posts are removed
     * first, so only one cycle runs.
     */
    private void startSimonAnimation() {
        simonPosition = 0;
        mHandler.removeCallbacks(simonAnimation);
        mHandler.postDelayed(simonAnimation, SIMON_DELAY_START);
    }

    /**
     * Resets the image to the plain menu and reschedules the cycle, so any interaction postpones
     * the next highlight run by a full 10 s.
     */
    private void restartSimonAnimation() {
        stopSimonAnimation();
        startSimonAnimation();
    }

    /**
     * Shows the plain menu and drops any pending frame, but leaves simonPosition as it is.
     * startSimonAnimation resets the position.
     */
    private void stopSimonAnimation() {
        image.setBackgroundResource(R.drawable.main_menu);
        mHandler.removeCallbacks(simonAnimation);
    }

    protected Runnable simonAnimation = new Runnable() {

        // A step machine over simonPosition 0 to 13. Steps 0 to 12 each show one highlighted
        // region and post the next step after 100 ms, and step 13 restores the plain menu and
        // waits 10 s. One cycle is 13 frames over 1.3 s, and removing pending posts first keeps a
        // single chain.
        @Override
        public void run() {
            mHandler.removeCallbacks(simonAnimation);
            if (simonPosition == 0) {
                image.setBackgroundResource(R.drawable.main_menu_ficha);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 1) {
                image.setBackgroundResource(R.drawable.main_menu_doctores);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 2) {
                image.setBackgroundResource(R.drawable.main_menu_controles);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 3) {
                image.setBackgroundResource(R.drawable.main_menu_medicacion);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 4) {
                image.setBackgroundResource(R.drawable.main_menu_patologia);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 5) {
                image.setBackgroundResource(R.drawable.main_menu_ficha);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 6) {
                image.setBackgroundResource(R.drawable.main_menu_home_hoy);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 7) {
                image.setBackgroundResource(R.drawable.main_menu_ficha);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 8) {
                image.setBackgroundResource(R.drawable.main_menu_patologia);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 9) {
                image.setBackgroundResource(R.drawable.main_menu_medicacion);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 10) {
                image.setBackgroundResource(R.drawable.main_menu_controles);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 11) {
                image.setBackgroundResource(R.drawable.main_menu_doctores);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 12) {
                image.setBackgroundResource(R.drawable.main_menu_ficha);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY);
                simonPosition++;
            } else if (simonPosition == 13) {
                image.setBackgroundResource(R.drawable.main_menu);
                mHandler.postDelayed(simonAnimation, SIMON_DELAY_START);
                simonPosition = 0;
            }
        }
    };

    // Periodically refreshes the alerts shown in home menu
    protected Runnable checkAlerts = new Runnable() {

        // Redraws both badges, then reposts itself 10 s later. The loop keeps running until
        // onPause removes it, and the remove-then-post step keeps a single pending copy.
        @Override
        public void run() {
            onDrawAlerts();
            mHandler.removeCallbacks(checkAlerts);
            mHandler.postDelayed(checkAlerts, CHECK_ALERTS_INTERVAL);
        }
    };

    private void showAleatoryBlockDialogIfStatusIsLater(){
        Random r = new Random();
        // nextInt(100) yields 0 to 99. Values 0 to 49 pass the test, which is 50 of the 100
        // values, so about half of the resumes with a logged-in user can show the dialog.
        int value = r.nextInt(100-0) + 0;

        Log.d(CLASSTAG, "[showAleatoryBlockDialogIfStatusIsLater] " + value );
        if(value < 50) {
            showBlockDialogIfStatusIsLater();
        }
    }

    private void showBlockDialogIfStatusIsLater(){
        // Shown only while the status is LATER. Of the three choices, block opens the settings
        // panel on the block tab with the key checkbox ticked; unblock and later do nothing here.
        if (BlockHelper.getInstance().getStatus(getActivity()) == Status.LATER) {

            BlockHelper.getInstance().showAlertDialog(getActivity(), new BlockHelper.BlockHelperCallbacks() {

                public void unblock() {
                }

                public void later() {
                }

                public void block() {
                showBlockForm(true);

                }
            });
        }
    }

}
