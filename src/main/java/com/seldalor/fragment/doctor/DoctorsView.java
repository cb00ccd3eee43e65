/*
 * Lists the signed-in user's doctors from the local database and handles opening a chat, removing,
 * adding and editing a doctor, along with a checkbox that shows and toggles the PSD service login.
 * loadContent reads the doctors through DoctorManager, turns each one into a list item and fills
 * the adapter. Row buttons call back through the DoctorsCallbacks methods, which rebuild a Doctor
 * from the tapped list item. Adding a doctor takes two server calls in a row, create and then
 * update, and each HTTP error code selects an edit, disconnect or retry dialog. Each async
 * callback checks getActivity() before it touches the UI, and a loader keyed by view name and id
 * is shown before a server call and hidden when the chain ends while the view is still attached.
 */
package com.seldalor.fragment.doctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.adapter.DoctorsListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.model.APIError;
import com.seldalor.db.DoctorManager;
import com.seldalor.db.UserManager;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.model.Doctor;
import com.seldalor.model.User;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.PSDService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DoctorsListAdapter.DoctorsCallbacks so that the adapter's per-row chat and remove
 * buttons reach onLoadChat and onRemoveDoctor, once getListAdapter has registered this view with
 * the adapter.
 */
public class DoctorsView extends BaseVerticalTabletView implements DoctorsListAdapter.DoctorsCallbacks {

    /**
     * Log tag, used only when a PSD login fails.
     */
    private final static String TAG = DoctorsView.class.getSimpleName();

    /**
     * Holds the checkbox; refreshTicSalutStatus hides it when the stored TicSalut user is a
     * different user.
     */
    protected View ticSalutContainer;
    protected CheckBox ticSalutButton;
    protected View addDoctorButton;

    /**
     * Stops a tap from moving the checkbox away from the real login state by setting it back
     * whenever the new value disagrees with PSDService.isLogged(). CompoundButton toggles and
     * fires this listener before it runs the click listener, so onClickTicSalutButton finds the
     * box already restored and then starts the login or logout. The nested setChecked runs this
     * listener once more, this time with a value that matches, so it does nothing and does not
     * loop.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!PSDService.isLogged()) {
                    // Example: logged out and unchecked, the tap toggles the box to checked,
                    // isLogged() is false, so the box goes back to unchecked.
                    ticSalutButton.setChecked(false);
                }
            } else {
                if (PSDService.isLogged()) {
                    ticSalutButton.setChecked(true);
                }
            }
        }
    };

    @Override
    protected void initCommonViews(View theView) {
        super.initCommonViews(theView);
        if (theView != null) {
            ticSalutContainer = theView.findViewById(R.id.ticsalut_container);
            ticSalutButton = (CheckBox) theView.findViewById(R.id.ticsalut_connect_btn);
            // The two listeners split the work: the change listener keeps the box in sync, and the
            // click listener does the actual login or logout.
            ticSalutButton.setOnCheckedChangeListener(onCheckedChangeListener);
            ticSalutButton.setOnClickListener(onClickTicSalutButton);
            addDoctorButton = theView.findViewById(R.id.btn_add);
            addDoctorButton.setOnClickListener(onClickAddDoctorButton);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.doctors_view;
    }

    @Override
    protected LIListAdapter getListAdapter(Object data) {
        // The cast assumes the base class builds a DoctorsListAdapter for this layout. Registering
        // this view is what makes the row buttons work.
        LIListAdapter adapter = super.getListAdapter(data);
        ((DoctorsListAdapter)adapter).setDoctorsCallbacks(this);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored TicSalut user and login state each time the view comes to the front,
        // so the checkbox never shows a stale value.
        refreshTicSalutStatus();
    }

    @Override
    protected void loadContent() {
        preLoadContent();
        refreshTicSalutStatus();
        // The database helper comes from the hosting activity, so the host must be an
        // ExpertMainActivity or this cast fails.
        DoctorManager manager = new DoctorManager(((ExpertMainActivity)getActivity()).getOpenHelper());
        manager.findAllByUser(((ExpertApplication)getApplication()).user, new DBManager.DBFindAllCallbacks<Doctor>() {
            @Override
            public void dataFound(List<Doctor> data) {
                // The query returns asynchronously, so the fragment may already be detached here.
                // Without this check, getResources() and the adapter calls would run with no
                // activity.
                if (getActivity() != null) {
                    List<LIListItem> list = new ArrayList<LIListItem>();
                    // A null or empty result still reaches fillAdapter as an empty list, so rows
                    // from an earlier load are replaced instead of left on screen.
                    if (data != null && !data.isEmpty()) {
                        for (Doctor mData : data) {
                            list.add(mData.writeToListItem(getResources()));
                        }
                    }
                    // postLoadContent runs only after the adapter is filled, matching the
                    // preLoadContent call at the start. Both are skipped if the view was detached.
                    fillAdapter(list);
                    postLoadContent();
                }
            }
        });
    }

    /**
     * Shows the TicSalut controls only when no TicSalut user is stored, or when the stored one is
     * the current user. Example: stored id 5 and current id 7 hides the container; no stored user,
     * or stored id 7, shows it and sets the box to the live login state.
     */
    private void refreshTicSalutStatus() {
        UserManager manager = new UserManager(((ExpertMainActivity)getActivity()).getOpenHelper());
        manager.getTicSalutUser(new DBManager.DBFindCallbacks<User>() {
            @Override
            public void dataFound(User data) {
                if (data != null && data.id != ((ExpertApplication)getApplication()).user.id) {
                    ticSalutContainer.setVisibility(View.GONE);
                } else {
                    ticSalutContainer.setVisibility(View.VISIBLE);
                    ticSalutButton.setChecked(PSDService.isLogged());
                }
            }
        });
    }

    @Override
    public void onLoadChat(View view, int position) {
        // Looks the row up in the sectioned adapter by the position the adapter passed in, then
        // casts it to a feed item to read its category.
        LIListItem item = (LIListItem)((LISectionedAdapter)getListAdapter()).getItem(position);
        // Only rows with category "doctor" open a chat; a tap on any other row does nothing.
        if (((LIFeedItem)item).getCategory().equals("doctor")) {
            // The Doctor is built from the list item's data, not re-read from the database, and is
            // handed to ChatsView as an intent extra.
            Doctor doctor = new Doctor(item);
            Intent intent = getActivityContainer().getIntent("ChatsView");
            intent.putExtra("doctor", doctor);
            openViewActivity(intent);
        }
    }

    @Override
    public void onRemoveDoctor(View view, int position) {
        // Asks for confirmation first. Only the OK button starts the delete; cancel has no
        // listener and just closes the dialog.
        AlertDialogUtils.showAlertDialog(getActivity(),
                R.string.doctors_list_item_remove_title,
                R.string.doctors_list_item_remove_message,
                null,
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The show and hide calls build the same key from view name and id, and
                        // the hide only matches this loader if the strings are identical.
                        getLoaderDialog().showLoader(DoctorsView.this, "dialog_"+getViewDefinition().getName()+getId());
                        // The row is read when OK is tapped, using the position captured when the
                        // remove button was pressed.
                        LIListItem item = (LIListItem)((LISectionedAdapter)getListAdapter()).getItem(position);
                        Doctor doctor = new Doctor(item);
                        APIDoctor apiDoctor = new APIDoctor();
                        apiDoctor.delete(getActivity(), ((ExpertMainActivity)getActivity()).getOpenHelper(), doctor, new APIBase.APIDeleteCallbacks<Doctor>() {
                            @Override
                            public void dataError(APIError error) {
                                // A failed delete hides the loader and shows the API error under
                                // the delete-doctor title; the list is left unchanged.
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(DoctorsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    APIError.showDialog(getActivity(), R.string.error_api_delete_doctor_title, error);
                                }
                            }

                            @Override
                            public void dataDeleted(Doctor data) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(DoctorsView.this, "dialog_"+getViewDefinition().getName()+getId());
                                    // A returned doctor means the row can be removed in place, and
                                    // the row view is passed in for that. A null result falls back
                                    // to reloading the whole list.
                                    if (data != null) {
                                        removeItemFromListAdapter(view, item);
                                    } else {
                                        refresh();
                                    }
                                }
                            }
                        });
                    }
                }),
                new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, null)
        );
    }

    /**
     * Logs out when a PSD session exists and logs in otherwise. On success it sets the in-memory
     * user's ticSalut flag, saves the change through UserManager, then refreshes the controls and
     * shows a toast. On failure it refreshes and shows a toast that ends with the exception
     * message.
     */
    public View.OnClickListener onClickTicSalutButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PSDService.isLogged()) {
                // Keeps the box checked while logout is in progress. The refresh in either
                // callback then sets it to the final state.
                ticSalutButton.setChecked(true);
                PSDService.logout(new PSDCallback() {
                    @Override
                    public void success() {
                        ((ExpertApplication)getApplication()).user.ticSalut = false;
                        // The ticSalut flag is changed in memory before the database save. The
                        // refresh and the success toast wait until dataSaved, so the controls
                        // reflect what was stored.
                        UserManager manager = new UserManager(((ExpertMainActivity)getActivity()).getOpenHelper());
                        manager.deactivateTicSalutUser(((ExpertApplication)getApplication()).user, new DBManager.DBSaveCallbacks<User>() {
                            @Override
                            public void dataSaved(User data) {
                                refreshTicSalutStatus();
                                Toast.makeText(getActivity(), getString(R.string.ticsalut_disconnect_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void error(final PSDException e) {
                        refreshTicSalutStatus();
                        Toast.makeText(getActivity(), getString(R.string.ticsalut_disconnect_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Keeps the box unchecked until login succeeds and the refresh reads the new
                // state.
                ticSalutButton.setChecked(false);
                PSDService.login(getActivity(), new PSDCallback() {
                    @Override
                    public void success() {
                        ((ExpertApplication)getApplication()).user.ticSalut = true;
                        UserManager manager = new UserManager(((ExpertMainActivity)getActivity()).getOpenHelper());
                        // Marks the current user as the TicSalut user in the database.
                        // refreshTicSalutStatus compares against that record when it decides
                        // whether to show the container.
                        manager.activateTicSalutUser(((ExpertApplication)getApplication()).user, new DBManager.DBSaveCallbacks<User>() {
                            @Override
                            public void dataSaved(User data) {
                                refreshTicSalutStatus();
                                Toast.makeText(getActivity(), getString(R.string.ticsalut_connect_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void error(final PSDException e) {
                        // Only the login failure is logged; both failure paths still refresh the
                        // controls and show a toast.
                        Log.e(TAG, e.getMessage(), e);
                        refreshTicSalutStatus();
                        Toast.makeText(getActivity(), getString(R.string.ticsalut_connect_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Starts a blank Doctor that already belongs to the current user, with vinculado set to true,
     * and opens the AddDoctorView form for a result under REQUEST_CODE_ADD_DOCTOR. The form's
     * result is handled outside this class.
     */
    public View.OnClickListener onClickAddDoctorButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Doctor doctor = new Doctor();
            doctor.user = ((ExpertApplication)getApplication()).user;
            doctor.vinculado = true;

            Intent intent = getActivityContainer().getIntent("AddDoctorView");
            intent.putExtra("doctor", doctor);
            openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_ADD_DOCTOR);
        }
    };

    /**
     * Creates the doctor on the server and, if that works, sends an update for the doctor the
     * server returned, so one add needs two successful calls. The loader stays up across both
     * calls and comes down in the update callbacks. If create fails, the error code picks the
     * follow-up: 400 edits, 409 and 410 disconnect, anything else retries.
     */
    public void onDoctorCreated(final Doctor doctor) {
        getLoaderDialog().showLoader(DoctorsView.this, "dialog_"+getViewDefinition().getName()+getId());

        final APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.create(getActivity(), ((ExpertMainActivity)getActivity()).getOpenHelper(), doctor, new APIBase.APICreateCallbacks<Doctor>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(DoctorsView.this, "dialog_"+getViewDefinition().getName()+getId());
                    // 400 offers to reopen the form with the unsaved doctor in add mode, so the
                    // input can be fixed and sent through create again.
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                intent.putExtra("doctor", doctor);
                                openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_ADD_DOCTOR);
                            }
                        });
                    } else if (error.code == 409) {
                        // 409 uses the unknown-device title. Accepting disconnects the user
                        // through the application, using the activity's database helper.
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else if (error.code == 410) {
                        // 410 is shown under the create title, and accepting also disconnects the
                        // user.
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry runs the whole create-then-update chain again with the
                                // same unsaved doctor, which shows a fresh loader.
                                onDoctorCreated(doctor);
                            }
                        });
                    }
                }
            }

            @Override
            public void dataSaved(final Doctor data) {
                if (getActivity() != null) {
                    // Runs only if the view is still attached. Errors from this second call use
                    // the relations titles, and their edit and retry paths use the doctor the
                    // server returned, not the form input.
                    apiDoctor.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), data, new APIBase.APIUpdateCallbacks<Doctor>() {
                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(DoctorsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                // 400 reopens the form in update mode with the saved doctor, so a
                                // resubmit does not create it a second time.
                                if (error.code == 400) {
                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                            intent.putExtra("doctor", data);
                                            openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_DOCTOR);
                                        }
                                    });
                                } else if (error.code == 409) {
                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                                        }
                                    });
                                } else if (error.code == 410) {
                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                                        }
                                    });
                                } else {
                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry goes through onDoctorUpdated rather than
                                            // onDoctorCreated, so only the update is repeated. On
                                            // success that path refreshes the whole list instead
                                            // of appending a row.
                                            onDoctorUpdated(data);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void dataUpdated(Doctor updated) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(DoctorsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                // After both calls succeed, the doctor returned by the update is
                                // added as a single row without reloading the list.
                                addItemToListAdapter(updated.writeToListItem(getResources()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends an edited doctor to the server. The errors are handled as in the create path but under
     * the update title: 400 reopens the form in update mode, 409 and 410 disconnect, and anything
     * else retries this method.
     */
    public void onDoctorUpdated(final Doctor doctor) {
        getLoaderDialog().showLoader(DoctorsView.this, "dialog_"+getViewDefinition().getName()+getId());

        APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.update(getActivity(), ((ExpertMainActivity)getActivity()).getOpenHelper(), doctor, new APIBase.APIUpdateCallbacks<Doctor>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(DoctorsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_doctor_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                intent.putExtra("doctor", doctor);
                                // The edit request reuses REQUEST_CODE_UPDATE_DOCTOR, so a
                                // resubmitted form comes back through the update path.
                                openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_DOCTOR);
                            }
                        });
                    } else if (error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else if (error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_update_doctor_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_doctor_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry calls this method again with the same doctor, which shows
                                // the loader again before the request.
                                onDoctorUpdated(doctor);
                            }
                        });
                    }
                }
            }

            @Override
            public void dataUpdated(Doctor data) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(DoctorsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // refresh() rebuilds the list after the update, so the edited row shows its
                    // new values.
                    DBManager.select(((ExpertMainActivity) getActivity()).getOpenHelper(), "doctor", null, null);
                    refresh();
                }
            }
        });
    }

    /**
     * Unlike the chat and remove actions, a row tap loads the full Doctor from the database by the
     * row's "id" attribute instead of rebuilding it from the list item.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LIListItem item = getAdapter().getItem(position);
        DoctorManager manager = new DoctorManager(((ExpertMainActivity)getActivity()).getOpenHelper());
        manager.find(item.getAttribute("id"), new DBManager.DBFindCallbacks<Doctor>() {
            @Override
            public void dataFound(Doctor data) {
                // The database lookup is async, so the view may be detached by the time it
                // returns. Only an attached view opens the form, in update mode with the loaded
                // doctor.
                if (getActivity() != null) {
                    Intent intent = getActivityContainer().getIntent("AddDoctorView");
                    intent.putExtra("doctor", data);
                    openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_DOCTOR);
                }
            }
        });
    }
}
