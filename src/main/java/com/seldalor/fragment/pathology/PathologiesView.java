/*
 * Shows the current user's pathologies from the local database and handles the actions around
 * them. loadContent fills the list, onRemovePathology deletes an entry through the API after a
 * confirmation, and onAddMedication opens the medication form prefilled for the tapped pathology.
 * The public onMedicationCreated, onMedicationUpdated and onPathologyTypeCreated methods take
 * finished form data, send it to the API and reload the list when it succeeds. Every API call
 * shows a loader tagged "dialog_" plus the view name and fragment id. Each success or error path
 * hides it again with the same tag. Each async callback first checks that the fragment still has
 * an activity before it touches the UI.
 */
package com.seldalor.fragment.pathology;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.adapter.PathologiesListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIMedication;
import com.seldalor.api.APIPathology;
import com.seldalor.api.model.APIError;
import com.seldalor.db.PathologyManager;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.PathologyType;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PathologiesView extends BaseVerticalTabletView implements PathologiesListAdapter.PathologyCallbacks {

    private static final String TAG = PathologiesView.class.getSimpleName();

    // Views

    protected View addPathologyButton;

    /**
     * Row position of the pathology whose add-medication action was last tapped; it is kept across
     * instance-state saves but not read elsewhere in this class.
     */
    protected int pathologySelected;

    // Extends

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        if ( view != null ) {
            addPathologyButton = view.findViewById(R.id.btn_add);
            addPathologyButton.setOnClickListener(onClickAddPathologyButton);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.pathologies_view;
    }

    @Override
    protected LIListAdapter getListAdapter(Object items) {
        // Sets this fragment as the target for the list's remove and add-medication taps; the cast
        // assumes the base class builds a PathologiesListAdapter.
        LIListAdapter listAdapter = super.getListAdapter(items);
        ((PathologiesListAdapter) listAdapter).setPathologyCallbacks(this);
        return listAdapter;
    }

    @Override
    protected void loadContent() {
        // preLoadContent runs before the query and postLoadContent only after the adapter is
        // filled, so the two bracket the asynchronous load.
        preLoadContent();
        PathologyManager manager = new PathologyManager(((ExpertMainActivity) getActivity()).getOpenHelper());
        manager.findAllByUser(((ExpertApplication) getApplication()).user,
                new DBManager.DBFindAllCallbacks<Pathology>() {
            @Override
            public void dataFound(List<Pathology> pathologies) {
                // The query finishes later, so the fragment may have been detached by then; in
                // that case the result is dropped.
                if (getActivity() != null) {
                    List<LIListItem> items = new ArrayList<>();
                    // A null or empty result still fills the adapter with an empty list, so stale
                    // rows are cleared.
                    if ( pathologies != null && !pathologies.isEmpty() ) {
                        for (Pathology pathology : pathologies) {
                            items.add(pathology.writeToListItem());
                        }
                    }
                    fillAdapter(items);
                    postLoadContent();
                }
            }
        });
    }

    // Listeners

    @Override
    public void onRemovePathology(final View view, final int position) {
        // Nothing is deleted unless the user confirms; the cancel button has no listener and just
        // closes the dialog.
        AlertDialogUtils.showAlertDialog(getActivity(),
                R.string.pathologies_list_item_remove_title, R.string.pathologies_list_item_remove_message,
                null,
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Show loader dialog
                        getLoaderDialog().showLoader(PathologiesView.this, "dialog_" +
                                getViewDefinition().getName() + getId());
                        // The row is looked up when OK is pressed, using the position captured
                        // when the remove action was tapped.
                        final LIListItem item = (LIListItem) ((LISectionedAdapter) getListAdapter()).getItem(position);
                        // The list item keeps the server id as a string attribute; a value that is
                        // not numeric throws NumberFormatException here.
                        Pathology pathology = new Pathology(Long.parseLong(item.getAttribute("id")));
                        final APIPathology apiPathology = new APIPathology();
                        apiPathology.delete(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), pathology,
                                new APIBase.APIDeleteCallbacks<Pathology>() {
                                    @Override
                                    public void dataError(APIError error) {
                                        // On failure the row stays in the list and the API error
                                        // is shown.
                                        if (getActivity() != null) {
                                            // Hide loader dialog
                                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                                    getViewDefinition().getName() + getId());
                                            APIError.showDialog(getActivity(),
                                                    R.string.error_api_delete_pathology_title, error);
                                        }
                                    }

                                    @Override
                                    public void dataDeleted(Pathology deleted) {
                                        // The row is removed only after the server confirms the
                                        // delete, so the list never drops an entry that still
                                        // exists.
                                        if (getActivity() != null) {
                                            // Hide loader dialog
                                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                                    getViewDefinition().getName() + getId());
                                            // Remove item of adapter
                                            removeItemFromListAdapter(view, item);
                                        }
                                    }
                                });
                    }
                }), new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, null));
    }

    @Override
    public void onAddMedication(View view, int position) {
        // Saved so the position survives the round trip to the medication form.
        this.pathologySelected = position;
        // New medication
        Medication medication = new Medication();
        // The new medication is prelinked to the current user and to the pathology built from the
        // tapped row, so the form opens with that link.
        medication.user = ((ExpertApplication) getApplication()).user;
        medication.pathologies.add(new Pathology(getAdapter().getItem(position)));
        Intent intent = getActivityContainer().getIntent("AddMedicationView");
        intent.putExtra("medication", medication);
        // The form's result comes back under the add-medication-for-pathology request code.
        openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_ADD_MEDICATION_FOR_PATHOLOGY);
    }

    /**
     * Creates the medication, then immediately updates the saved record it returns. The list is
     * refreshed only when both calls succeed. The loader shown here stays up between the two calls
     * and is hidden on whichever path ends the chain.
     */
    public void onMedicationCreated(final Medication medication) {
        // Show loader dialog
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() +
                getId());
        final APIMedication apiMedication = new APIMedication();
        apiMedication.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(),
                medication,
                new APIBase.APICreateCallbacks<Medication>() {
                    @Override
                    public void dataError(APIError error) {
                        if (getActivity() != null) {
                            // Hide loader dialog
                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                    getViewDefinition().getName() + getId());
                            // Error
                            if (error != null && error.code == 400) {
                                APIError.showEditDialog(getActivity(),
                                        R.string.error_api_create_medication_title, error, null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = getActivityContainer().getIntent(
                                                        "AddMedicationView");
                                                intent.putExtra("medication", medication);
                                                openViewActivityForResult(intent,
                                                        1002);
                                            }
                                        });
                            } else if (error != null && error.code == 410) {
                                APIError.showAcceptDialog(getActivity(),
                                        R.string.error_api_create_medication_title,
                                        error, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertMainActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else {
                                APIError.showRetryDialog(getActivity(),
                                        R.string.error_api_create_medication_title,
                                        error, null, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                onMedicationCreated(medication);
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void dataSaved(final Medication data) {
                        if (getActivity() != null) {
                            // The second step works on the record returned by the create call, not
                            // on the original form data.
                            apiMedication.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), data,
                                    new APIBase.APIUpdateCallbacks<Medication>() {
                                        @Override
                                        public void dataError(APIError error) {
                                            if (getActivity() != null) {
                                                // Hide loader dialog
                                                getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                                        getViewDefinition().getName() + getId());
                                                // Error
                                                if (error != null && error.code == 400) {
                                                    APIError.showEditDialog(getActivity(),
                                                            R.string.error_api_create_medication_title, error, null,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    Intent intent = getActivityContainer().getIntent(
                                                                            "AddMedicationView");
                                                                    intent.putExtra("medication", data);
                                                                    openViewActivityForResult(intent, 1003);
                                                                }
                                                            });
                                                } else {
                                                    APIError.showRetryDialog(getActivity(),
                                                            R.string.error_api_create_medication_title,
                                                            error, null, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    onMedicationUpdated(data);
                                                                }
                                                            });
                                                }
                                            }
                                        }

                                        @Override
                                        public void dataUpdated(Medication updated) {
                                            if (getActivity() != null) {
                                                // Hide loader dialog
                                                getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                                        getViewDefinition().getName() + getId());
                                                // Refresh view
                                                refresh();
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Sends a single update for a medication that already exists; on success it hides the loader
     * and reloads the list.
     */
    public void onMedicationUpdated(final Medication medication) {
        // Show loader dialog
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() +
                getId());
        final APIMedication apiMedication = new APIMedication();
        apiMedication.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), medication,
                new APIBase.APIUpdateCallbacks<Medication>() {
                    @Override
                    public void dataError(APIError error) {
                        if (getActivity() != null) {
                            // Hide loader dialog
                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                    getViewDefinition().getName() + getId());
                            // Error
                            if (error != null && error.code == 400) {
                                APIError.showEditDialog(getActivity(),
                                        R.string.error_api_update_medication_title, error, null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = getActivityContainer().getIntent("AddMedicationView");
                                                intent.putExtra("medication", medication);
                                                openViewActivityForResult(intent, 1003);
                                            }
                                        });
                            } else if (error != null && error.code == 410) {
                                APIError.showAcceptDialog(getActivity(),
                                        R.string.error_api_update_medication_title,
                                        error, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertMainActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else {
                                APIError.showRetryDialog(getActivity(),
                                        R.string.error_api_update_medication_title,
                                        error, null, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                onMedicationUpdated(medication);
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void dataUpdated(Medication data) {
                        if (getActivity() != null) {
                            // Hide loader dialog
                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                    getViewDefinition().getName() + getId());
                            // Refresh view
                            refresh();
                        }
                    }
                });
    }

    /**
     * Wraps the chosen type in a new pathology that takes the type's name and belongs to the
     * current user, then creates it through the API. The type may be an existing one or a new one
     * that has only a name.
     */
    public void onPathologyTypeCreated(final PathologyType pathologyType) {
        // Show loader dialog
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() +
                getId());

        Pathology pathology = new Pathology();
        pathology.name = pathologyType.name;
        pathology.type = pathologyType;
        pathology.user = ((ExpertApplication) getApplication()).user;

        APIPathology apiPathology = new APIPathology();
        apiPathology.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(),
                pathology,
                new APIBase.APICreateCallbacks<Pathology>() {
                    @Override
                    public void dataError(APIError error) {
                        if (getActivity() != null) {
                            // Hide loader dialog
                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                    getViewDefinition().getName() + getId());
                            // Error
                            APIError.showRetryDialog(getActivity(),
                                    R.string.error_api_create_pathology_title, error, null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            onPathologyTypeCreated(pathologyType);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void dataSaved(Pathology data) {
                        if (getActivity() != null) {
                            // Hide loader dialog
                            getLoaderDialog().hideLoader(PathologiesView.this, "dialog_" +
                                    getViewDefinition().getName() + getId());
                            // Refresh view
                            refresh();
                        }
                    }
                });
    }

    // Listeners

    public View.OnClickListener onClickAddPathologyButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picked type comes back under REQUEST_CODE_ADD_PATHOLOGY as a "pathologyType"
            // extra.
            openViewActivityForResult("AddPathologyView",
                    ExpertMainActivity.REQUEST_CODE_ADD_PATHOLOGY);
        }
    };

    // Callbacks

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putInt("pathologySelected", pathologySelected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( savedInstanceState != null ) {
            // When there is no saved state the field keeps its default of 0.
            this.pathologySelected = savedInstanceState.getInt("pathologySelected");
        }
    }
}
