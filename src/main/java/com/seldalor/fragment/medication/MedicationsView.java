/*
 * Lists the signed-in user's medications, optionally only the favorites, and sends adding,
 * editing, favorite toggling and deleting to the server through APIMedication. loadContent reads
 * the records from the local database through MedicationManager, filters them on the favorite
 * field and passes list items to the adapter. The adapter then calls back into this class through
 * MedicationCallbacks for each row's favorite and remove buttons. The favorite field is shared
 * state: the header button toggles it, and it decides both which rows loadContent keeps and how
 * later server replies change the list. Each server call shows a loader under one key built from
 * the view definition name and id, and each reply hides that loader after checking that
 * getActivity() is still non-null.
 */
package com.seldalor.fragment.medication;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.adapter.MedicationsListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIMedication;
import com.seldalor.api.model.APIError;
import com.seldalor.db.MedicationManager;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.model.Medication;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines a tablet list view with the adapter's row callbacks, so row taps and the row buttons
 * for favorite and remove all land in this class.
 */
public class MedicationsView extends BaseVerticalTabletView
        implements MedicationsListAdapter.MedicationCallbacks {

    // -- Constants --------------------------------------------------------------------
    private static final int REQUEST_ADD_MEDICATION = 1002;
    private static final int REQUEST_UPDATE_MEDICATION = 1003;

    // -- Variables --------------------------------------------------------------------
    protected boolean favorite = false;
    /**
     * Header button that opens the editor for a new medication.
     */
    protected View addMedicationButton;
    /**
     * Header button that toggles the favorites filter; its child btn_fav_image shows the filter's
     * current state.
     */
    protected View addMedicationFavorite;

    // -- Inherited methods --------------------------------------------------------------------
    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);

        // With a null view neither button is looked up nor given a listener, so both fields stay
        // unset.
        if (view != null) {
            this.addMedicationButton = view.findViewById(R.id.btn_add);
            this.addMedicationButton.setOnClickListener(this.onClickAddMedicationButton);

            this.addMedicationFavorite = view.findViewById(R.id.btn_fav);
            // The icon is set from the current filter value, so a later rebind shows the correct
            // on or off state rather than always the default.
            this.addMedicationFavorite.findViewById(R.id.btn_fav_image)
                    .setBackgroundResource(this.favorite
                            ? R.drawable.ico_favoritos
                            : R.drawable.ico_favoritos_off);
            this.addMedicationFavorite.setOnClickListener(this.onClickAddFavMedicationButton);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.medications_view;
    }

    @Override
    protected LIListAdapter getListAdapter(Object view) {
        // The cast relies on the base class returning a MedicationsListAdapter. Registering this
        // class on it is what routes the row favorite and remove taps to
        // onFavoriteChangeMedication and onRemoveMedication.
        LIListAdapter adapter = super.getListAdapter(view);
        ((MedicationsListAdapter) adapter).setMedicationCallbacks(this);
        return adapter;
    }

    @Override
    protected void loadContent() {
        // preLoadContent runs before the asynchronous query, and postLoadContent runs only after
        // fillAdapter in the callback, so the two always bracket one load.
        super.preLoadContent();
        MedicationManager medicationManager = new MedicationManager(((ExpertMainActivity) getActivity()).getOpenHelper());
        medicationManager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Medication>() {
            @Override
            public void dataFound(List<Medication> medications) {
                // The query answers asynchronously, so its result is dropped if the view has been
                // detached in the meantime, and getResources is not used.
                if (getActivity() != null) {
                    List<LIListItem> items = new ArrayList<>();
                    // A null or empty result still reaches fillAdapter with an empty list, so the
                    // old rows are cleared and postLoadContent still runs.
                    if (medications != null && !medications.isEmpty()) {
                        for (Medication medication : medications) {
                            // Keeps every record when the filter is off; with the filter on, only
                            // records whose favorite is true. For example, with the filter on,
                            // records marked true, false, true give two rows.
                            if (!MedicationsView.this.favorite || (MedicationsView.this.favorite && medication.favorite)) {
                                items.add(medication.writeToListItem(getResources()));
                            }
                        }
                    }

                    MedicationsView.this.fillAdapter(items);
                    MedicationsView.this.postLoadContent();
                }
            }
        });
    }

    // -- Callbacks --------------------------------------------------------------------
    @Override
    public void onFavoriteChangeMedication(final View view, final int position) {
        // The row is read by position from the sectioned adapter, and its "id" attribute is used
        // to load the stored record, so the toggle acts on database data rather than on the list
        // item.
        final LIListItem item = (LIListItem) ((LISectionedAdapter) getListAdapter()).getItem(position);

        final MedicationManager medicationManager = new MedicationManager(((ExpertMainActivity) getActivity()).getOpenHelper());
        medicationManager.find(item.getAttribute("id"), new DBManager.DBFindCallbacks<Medication>() {
            @Override
            public void dataFound(final Medication medication) {
                if (getActivity() != null) {
                    // Only un-favoriting asks for confirmation; marking a medication as a favorite
                    // goes straight to the toggle. The cancel button has a null listener, so
                    // cancelling leaves the record and the row unchanged.
                    if (medication.favorite) {
                        AlertDialogUtils.showAlertDialog(
                                getActivity(),
                                R.string.medications_deactivate_title,
                                R.string.medications_deactivate_message,
                                null,
                                new AlertDialogUtils.AlertDialogButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                MedicationsView.this.toogleMedicationFavorite(medicationManager, view, item, medication);
                                            }
                                        }),
                                new AlertDialogUtils.AlertDialogButton(
                                        android.R.string.cancel,
                                        null));
                    } else {
                        MedicationsView.this.toogleMedicationFavorite(medicationManager, view, item, medication);
                    }
                }
            }
        });
    }

    /**
     * Flips the favorite flag and sends the whole record as an update. The row view and list item
     * are kept so the reply can change just that row.
     */
    private void toogleMedicationFavorite(MedicationManager medicationManager, final View view, final LIListItem item, final Medication medication) {
        // The flag is changed on the local object before the request, so the update call carries
        // the new value.
        medication.favorite = !medication.favorite;
        getLoaderDialog().showLoader(this, "dialog_" + this.getViewDefinition().getName() + this.getId());
        APIMedication apiMedication = new APIMedication();
        apiMedication.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), medication, new APIBase.APIUpdateCallbacks<Medication>() {
            @Override
            public void dataUpdated(Medication data) {
                if (getActivity() != null) {
                    MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                    // The reply's flag decides the result. In favorites-only mode, a row that is
                    // no longer a favorite is removed, because the filter would now hide it. In
                    // the full list, only the row's star icon is swapped. With the filter on and
                    // data.favorite true, neither branch runs and the row stays as it is.
                    if (MedicationsView.this.favorite && !data.favorite) {
                        MedicationsView.this.removeItemFromListAdapter(view, item);
                    } else if (!MedicationsView.this.favorite) {
                        if (data.favorite) {
                            view.findViewById(R.id.btn_item_fav).setBackgroundResource(R.drawable.ico_favoritos);
                        } else {
                            view.findViewById(R.id.btn_item_fav).setBackgroundResource(R.drawable.ico_favoritos_off);
                        }
                    }
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                    APIError.showDialog(getActivity(), R.string.error_api_update_medication_title, error);
                }
            }
        });
    }

    /**
     * Saving a new medication takes two calls: create, then an update on the record returned by
     * create. The row is only added after the update succeeds. Errors from each step are handled
     * separately, with their own dialog titles and recovery paths.
     */
    public void onMedicationCreated(final Medication medication) {
        getLoaderDialog().showLoader(this, "dialog_" + this.getViewDefinition().getName() + this.getId());
        final APIMedication apiMedication = new APIMedication();
        apiMedication.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), medication, new APIBase.APICreateCallbacks<Medication>() {
            @Override
            public void dataSaved(final Medication data) {
                if (getActivity() != null) {
                    // The update is sent with data, the record returned by create, not with the
                    // original argument. Later recovery in this step therefore works on the saved
                    // record.
                    apiMedication.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), data, new APIBase.APIUpdateCallbacks<Medication>() {
                        @Override
                        public void dataUpdated(Medication data) {
                            if (getActivity() != null) {
                                MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                                // The new row is appended directly instead of reloading the whole
                                // list, unless the favorites-only filter would hide it.
                                if (!MedicationsView.this.favorite || data.favorite) {
                                    MedicationsView.this.addItemToListAdapter(data.writeToListItem(getResources()));
                                }
                            }
                        }

                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                                // Error handling for the update step. Code 400 offers to reopen
                                // the editor with the saved record under the update request code,
                                // because the record now exists. Codes 409 and 410 show a dialog
                                // whose accept disconnects the user. Any other code, or a null
                                // error, offers a retry.
                                if (error != null && error.code == 400) {
                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_medication_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = MedicationsView.this.getActivityContainer().getIntent("AddMedicationView");
                                            intent.putExtra("medication", data);
                                            MedicationsView.this.openViewActivityForResult(intent, REQUEST_UPDATE_MEDICATION);
                                        }
                                    });
                                } else if (error != null && error.code == 409) {
                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                                        }
                                    });
                                } else if (error != null && error.code == 410) {
                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_create_medication_relations_title, error, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                                        }
                                    });
                                } else {
                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_medication_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The retry goes through onMedicationUpdated instead
                                            // of repeating create, so the already created record
                                            // is not submitted for creation again.
                                            onMedicationUpdated(data);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                    // Error handling for the create step, with the same code split as the update
                    // step. Here 400 reopens the editor with the original unsaved medication under
                    // the add request code, and a retry calls onMedicationCreated again with that
                    // same object.
                    if (error != null && error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = MedicationsView.this.getActivityContainer().getIntent("AddMedicationView");
                                intent.putExtra("medication", medication);
                                MedicationsView.this.openViewActivityForResult(intent, REQUEST_ADD_MEDICATION);
                            }
                        });
                    } else if (error != null && error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else if (error != null && error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_create_medication_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_create_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onMedicationCreated(medication);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends an edited medication as an update. On success it calls refresh instead of changing one
     * row, so the edited record's row and its place under the current filter can be built again.
     * Its error handling follows the same code split as the create path.
     */
    public void onMedicationUpdated(final Medication medication) {
        getLoaderDialog().showLoader(this, "dialog_" + this.getViewDefinition().getName() + this.getId());
        APIMedication apiMedication = new APIMedication();
        apiMedication.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), medication, new APIBase.APIUpdateCallbacks<Medication>() {
            @Override
            public void dataUpdated(Medication data) {
                if (getActivity() != null) {
                    MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                    MedicationsView.this.refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                    // Code 400 reopens the editor with the medication that was sent, so the user
                    // can correct it and submit again under the update request code.
                    if (error != null && error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = MedicationsView.this.getActivityContainer().getIntent("AddMedicationView");
                                intent.putExtra("medication", medication);
                                MedicationsView.this.openViewActivityForResult(intent, REQUEST_UPDATE_MEDICATION);
                            }
                        });
                    } else if (error != null && error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else if (error != null && error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_update_medication_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        // A retry calls this method again with the same medication object, which
                        // shows a new loader and sends the update again.
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onMedicationUpdated(medication);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Opens the editor for a new medication that has only its user field set to the application's
     * current user, under the add request code.
     */
    public View.OnClickListener onClickAddMedicationButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Medication medication = new Medication();
            medication.user = ((ExpertApplication) getApplication()).user;
            Intent intent = MedicationsView.this.getActivityContainer().getIntent("AddMedicationView");
            intent.putExtra("medication", medication);
            MedicationsView.this.openViewActivityForResult(intent, REQUEST_ADD_MEDICATION);
        }
    };

    public View.OnClickListener onClickAddFavMedicationButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the filter, updates the header icon to match, and then calls refresh so the
            // list is asked for again under the new filter.
            MedicationsView.this.favorite = !MedicationsView.this.favorite;
            MedicationsView.this.addMedicationFavorite.findViewById(R.id.btn_fav_image).setBackgroundResource(MedicationsView.this.favorite
                    ? R.drawable.ico_favoritos
                    : R.drawable.ico_favoritos_off);
            MedicationsView.this.refresh();
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // This path reads the row from getAdapter(), while the favorite and remove callbacks read
        // it from the sectioned getListAdapter().
        final LIListItem item = getAdapter().getItem(position);

        MedicationManager medicationManager = new MedicationManager(((ExpertMainActivity) getActivity()).getOpenHelper());
        // The row's "id" is used to load the full stored record, and that record, not the list
        // item, is passed to the editor under the update request code.
        medicationManager.find(item.getAttribute("id"), new DBManager.DBFindCallbacks<Medication>() {
            @Override
            public void dataFound(Medication medication) {
                if (getActivity() != null) {
                    Intent intent = MedicationsView.this.getActivityContainer().getIntent("AddMedicationView");
                    intent.putExtra("medication", medication);
                    MedicationsView.this.openViewActivityForResult(intent, REQUEST_UPDATE_MEDICATION);
                }
            }
        });
    }

    @Override
    public void onRemoveMedication(final View view, final int position) {
        // Deleting needs confirmation; the cancel button has a null listener and does nothing. The
        // loader is shown only after OK is pressed.
        AlertDialogUtils.showAlertDialog(
                getActivity(),
                R.string.medications_list_item_remove_title,
                R.string.medications_list_item_remove_message,
                null,
                new AlertDialogUtils.AlertDialogButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MedicationsView.this.getLoaderDialog().showLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                                // The row is looked up by position when OK is pressed, not when
                                // the dialog opens, and the Medication to delete is built directly
                                // from the list item without a database lookup.
                                final LIListItem item = (LIListItem) ((LISectionedAdapter) MedicationsView.this.getListAdapter()).getItem(position);
                                Medication medication = new Medication(item);
                                APIMedication apiMedication = new APIMedication();
                                apiMedication.delete(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), medication, new APIBase.APIDeleteCallbacks<Medication>() {
                                    @Override
                                    public void dataDeleted(Medication data) {
                                        if (getActivity() != null) {
                                            MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                                            // The row is removed from the list only after the
                                            // server confirms the delete. On failure the row stays
                                            // and an error dialog is shown, with no retry.
                                            MedicationsView.this.removeItemFromListAdapter(view, item);
                                        }
                                    }

                                    @Override
                                    public void dataError(APIError error) {
                                        if (getActivity() != null) {
                                            MedicationsView.this.getLoaderDialog().hideLoader(MedicationsView.this, "dialog_" + MedicationsView.this.getViewDefinition().getName() + MedicationsView.this.getId());
                                            APIError.showDialog(getActivity(), R.string.error_api_delete_medication_title, error);
                                        }
                                    }
                                });
                            }
                        }),
                new AlertDialogUtils.AlertDialogButton(
                        android.R.string.cancel,
                        null));
    }
}
