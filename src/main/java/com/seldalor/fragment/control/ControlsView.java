/*
 * Lists the signed-in user's controls and runs their create, edit, delete and check-in flows
 * against the API. loadContent reads the user's controls from the local database through
 * ControlManager, turns each into a list item and rebuilds typesSelected, the list of types
 * already in use that every AddControlView intent carries. Each API flow shows a loader under the
 * tag "dialog_" + view name + fragment id, then hides it under the same tag in both the success
 * and error callbacks. Errors branch on HTTP-style codes: 400 reopens the edit screen, 409 and 410
 * offer to disconnect the user, and the rest offer a retry or a plain message. Every callback
 * checks getActivity() first, because results can arrive after the fragment has been detached.
 */
package com.seldalor.fragment.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.adapter.ControlsListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIControl;
import com.seldalor.api.APIInControl;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ControlManager;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ControlsView extends BaseVerticalTabletView implements ControlsListAdapter.ControlCallbacks {

    private static final String CLASSTAG = ControlsView.class.getSimpleName();


    /**
     * Set in initCommonViews from R.id.btn_add; clicking it runs onClickAddControlButton, which
     * opens the add screen for a new control.
     */
    protected View addControlButton;


    /**
     * Holds one entry per listed control, so a type shared by two controls appears twice.
     * loadContent rebuilds it, a successful create appends to it, and a successful delete removes
     * one occurrence. It is passed as the "typesSelected" extra whenever AddControlView is opened.
     */
    protected ArrayList<Integer> typesSelected = new ArrayList<Integer>();

    @Override
    protected void initCommonViews(View rootView) {
        super.initCommonViews(rootView);
        // With a null root the button stays null and no click listener is attached.
        if (rootView != null) {
            this.addControlButton = rootView.findViewById(R.id.btn_add);
            this.addControlButton.setOnClickListener(this.onClickAddControlButton);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.controls_view;
    }

    @Override
    protected LIListAdapter getListAdapter(Object content) {
        // The cast assumes the base class built a ControlsListAdapter; any other adapter type
        // throws ClassCastException. Registering this view is what routes the adapter's remove and
        // check actions to onRemoveControl and onCheckControl.
        LIListAdapter adapter = super.getListAdapter(content);
        ((ControlsListAdapter) adapter).setControlCallbacks(this);
        return adapter;
    }

    @Override
    protected void loadContent() {
        // preLoadContent runs before the query and postLoadContent runs only after the adapter is
        // filled, so any loading state the base class shows wraps the whole asynchronous load.
        preLoadContent();
        ControlManager manager = new ControlManager(((ExpertMainActivity) this.getActivity()).getOpenHelper());
        // The query is asynchronous, so the list fills only when dataFound runs. That happens only
        // if the fragment is still attached at that point.
        manager.findAllByUser(((ExpertApplication) this.getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
            @Override
            public void dataFound(List<Control> data) {
                if (getActivity() != null) {
                    List<LIListItem> viewListItems = new ArrayList<LIListItem>();
                    // Cleared before the rebuild so a reload does not keep types from an earlier
                    // load. If data is null or empty, the adapter is still filled with an empty
                    // list and postLoadContent still runs.
                    typesSelected.clear();
                    if (data != null && !data.isEmpty()) {
                        for (Control control : data) {
                            typesSelected.add(control.type);
                            LIListItem item = control.writeToListItem(getResources());
                            viewListItems.add(item);
                        }
                    }
                    fillAdapter(viewListItems);
                    postLoadContent();
                }
            }
        });
    }

    /**
     * Saving a new control takes two chained calls: create, then update with the object create
     * returned. The item is added to the list and its type recorded only after both calls succeed.
     * Each error branch hides the loader using the same tag string that was used to show it.
     */
    public void onControlCreated(final Control control) {
        this.getLoaderDialog().showLoader(this, "dialog_" + this.getViewDefinition().getName() + this.getId());
        final APIControl api = new APIControl();
        api.create(this.getActivity(), ((ExpertMainActivity) this.getActivity()).getOpenHelper(), control, new APIBase.APICreateCallbacks<Control>() {
            @Override
            public void dataSaved(final Control data) {
                if (getActivity() != null) {
                    // The second call uses data, the object returned by create, not the control
                    // passed in. Its failures therefore use the relations error title and offer
                    // choices aimed at a control that is already stored.
                    api.update(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), data, new APIBase.APIUpdateCallbacks<Control>() {
                        @Override
                        public void dataUpdated(Control updated) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                // A successful create patches the list in place by appending one
                                // item and one type, instead of reloading the whole list.
                                typesSelected.add(updated.type);
                                addItemToListAdapter(updated.writeToListItem(getResources()));
                            }
                        }

                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                // On 400 the edit screen reopens with the saved object under
                                // REQUEST_CODE_UPDATE_CONTROL, not the add code, because the
                                // create step has already succeeded.
                                if (error != null && error.code == 400) {
                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_control_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = getActivityContainer().getIntent("AddControlView");
                                            intent.putExtra("control", data);
                                            intent.putExtra("typesSelected", typesSelected);
                                            openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_CONTROL);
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
                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_create_control_relations_title, error, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                                        }
                                    });
                                } else {
                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_control_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A retry here repeats only the update step, through
                                            // onControlUpdated. On success that path calls
                                            // refresh() instead of appending, so the new item
                                            // appears through a full reload.
                                            onControlUpdated(data);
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
                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // On 400 the add screen reopens with the original unsaved control under
                    // REQUEST_CODE_ADD_CONTROL, because nothing was created.
                    if (error != null && error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddControlView");
                                intent.putExtra("control", control);
                                intent.putExtra("typesSelected", typesSelected);
                                openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_ADD_CONTROL);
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
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_create_control_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_create_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A retry repeats the whole flow, including the create call and
                                // the chained update.
                                onControlCreated(control);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends one update call. On success the list is reloaded through refresh(), which also
     * rebuilds typesSelected in loadContent. The same method serves as the retry path when the
     * update step of onControlCreated fails.
     */
    public void onControlUpdated(final Control control) {
        this.getLoaderDialog().showLoader(this, "dialog_" + this.getViewDefinition().getName() + this.getId());
        final APIControl api = new APIControl();
        api.update(this.getActivity(), ((ExpertMainActivity) this.getActivity()).getOpenHelper(), control, new APIBase.APIUpdateCallbacks<Control>() {
            @Override
            public void dataUpdated(Control data) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // On 400 the edit screen reopens with the same control and the update request
                    // code, so the user can correct it and resubmit.
                    if (error != null && error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddControlView");
                                intent.putExtra("control", control);
                                intent.putExtra("typesSelected", typesSelected);
                                openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_CONTROL);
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
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_update_control_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry calls this method again with the same control, so each
                                // failure shows a fresh dialog and a user can retry any number of
                                // times.
                                onControlUpdated(control);
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // The clicked row identifies its control only by its "id" attribute. The full control is
        // read back from the local database before the edit screen opens with it.
        LIListItem item = this.getAdapter().getItem(position);
        ControlManager manager = new ControlManager(((ExpertMainActivity) this.getActivity()).getOpenHelper());
        manager.find(item.getAttribute("id"), new DBManager.DBFindCallbacks<Control>() {
            @Override
            public void dataFound(Control data) {
                if (getActivity() != null) {
                    Intent intent = getActivityContainer().getIntent("AddControlView");
                    intent.putExtra("control", data);
                    intent.putExtra("typesSelected", typesSelected);
                    // Row clicks always open the edit screen under REQUEST_CODE_UPDATE_CONTROL.
                    openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_UPDATE_CONTROL);
                }
            }
        });
    }

    @Override
    public void onRemoveControl(final View view, final int position) {
        // The delete happens only after the user confirms with OK; cancel has no listener and
        // simply dismisses the dialog.
        AlertDialogUtils.showAlertDialog(getActivity(),
                R.string.controls_list_item_remove_title,
                R.string.controls_list_item_remove_message,
                null,
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLoaderDialog().showLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                        // The item is looked up by position at the moment OK is pressed, through
                        // the sectioned adapter. The Control sent to the API is rebuilt from that
                        // list item, not read from the database.
                        final LIListItem item = (LIListItem) ((LISectionedAdapter) getListAdapter()).getItem(position);
                        Control control = new Control(item);
                        APIControl api = new APIControl();
                        api.delete(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), control, new APIBase.APIDeleteCallbacks<Control>() {
                            @Override
                            public void dataDeleted(Control data) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    // The (Integer) cast makes this call remove(Object), which
                                    // drops the first matching value rather than the element at
                                    // that index. For example, with [2, 5, 2] and type 2 the
                                    // result is [5, 2]; calling remove(2) without the cast would
                                    // remove the element at index 2 instead.
                                    typesSelected.remove((Integer) data.type);
                                    removeItemFromListAdapter(view, item);
                                }
                            }

                            @Override
                            public void dataError(APIError error) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    // Delete failures get one generic dialog, with no branching on
                                    // the status code and no retry.
                                    APIError.showDialog(getActivity(), R.string.error_api_delete_control_title, error);
                                }
                            }
                        });
                    }
                }),
                new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, null));
    }

    @Override
    public void onCheckControl(Control control) {
        Intent intent = this.getActivityContainer().getIntent("ControlCheckView");
        // The Hour starts from 0L and is then set from the current calendar, so it reflects the
        // moment the check screen was opened.
        Hour hour = new Hour(0L);
        hour.setCalendar(Calendar.getInstance());
        intent.putExtra("hour", hour);
        // A second Calendar instance is read here, so "time" can differ by a few milliseconds from
        // the value held in "hour".
        intent.putExtra("time", Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
        intent.putExtra("control", control);
        openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_CHECK_CONTROL);
    }

    /**
     * Each click builds a fresh Control owned by the application's current user and opens the add
     * screen with the types already in use.
     */
    public View.OnClickListener onClickAddControlButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Control control = new Control();
            control.user = ((ExpertApplication) getApplication()).user;
            Intent intent = getActivityContainer().getIntent("AddControlView");
            intent.putExtra("control", control);
            intent.putExtra("typesSelected", typesSelected);
            openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_ADD_CONTROL);
        }
    };

    /**
     * Records one check-in entry for a control. The entry takes its values from the caller, is
     * sent to the API, and on success the list is reloaded with refresh().
     */
    public void onSaveInControl(Control control, Hour hour, final long time, String textAttached, String comment, String value) {
        this.getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + this.getId());
        // Start of the current day
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Zeroing hour, minute, second and millisecond keeps the day and drops the time. For
        // example, a clock reading of 14:35:12.250 becomes 00:00:00.000 on that same local day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Incontrol incontrol = new Incontrol();
        incontrol.control = control;
        incontrol.hour = hour;
        // date holds the start of the day, while time at the line below keeps the exact moment
        // passed in by the caller.
        incontrol.date = cal.getTimeInMillis();
        // The value string goes to value only for TYPE_PRESION; every other type stores it in
        // numeric. Readers of an Incontrol must pick the field by the control's type.
        if (control.type == Control.TYPE_PRESION) {
            incontrol.value = value;
        } else {
            incontrol.numeric = value;
        }
        incontrol.data = textAttached;
        incontrol.comment = comment;
        incontrol.time = time;
        // Each entry saved through this method has check set to true.
        incontrol.check = true;
        APIInControl api = new APIInControl();
        api.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), incontrol, new APIBase.APICreateCallbacks<Incontrol>() {
            @Override
            public void dataSaved(Incontrol data) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(ControlsView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // Unlike the control flows, check-in has no 400 edit branch and no retry.
                    // Apart from the disconnect prompts for 409 and 410, every failure, including
                    // a null error, shows a plain dialog under the check-in error title.
                    if (error != null && error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else if (error != null && error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_checkin, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper());
                            }
                        });
                    } else {
                        APIError.showDialog(getActivity(), R.string.error_checkin, error);
                    }
                }
            }
        });
    }
}
