/*
 * Edits a Control passed in through the fragment arguments and hands it back to the calling
 * activity as a result. handleArguments reads the arguments first and initCommonViews binds the
 * views. onActivityCreated then fills the type spinner, the anonymize label and the doctor field
 * from the control, and the handlers afterwards read and write that same object through the
 * inherited event field. Picking a type switches which form sections show and, for a new control,
 * can stop types already in use. Save validates the form, derives the numeric, visual and measure
 * fields from the type and finishes with RESULT_OK, while doctors can be chosen from the user's
 * stored list or created through the API, after which the list is reloaded.
 */
package com.seldalor.fragment.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.model.APIError;
import com.seldalor.db.DoctorManager;
import com.seldalor.fragment.BaseIntake;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.IntakeConfig;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every cast of event to Control assumes the inherited field holds the Control read from the
 * "control" argument in handleArguments.
 */
public class AddControlView extends BaseIntake {

    private static final String CLASSTAG = AddControlView.class.getSimpleName();

    protected EditText typeNameView;
    protected Spinner typeSelectionView;
    protected EditText measureView;
    protected TextView anonymizeView;
    protected TextView doctorsView;

    /**
     * onTypeItemSelected switches the visibility of these section containers for each type, and
     * customView is shown only for TYPE_PERSONALIZADO.
     */
    protected View typeNameContainer;
    protected View anonymizeContainer;
    protected View frequencyContainer;
    protected View notifyContainer;
    protected View customView;

    protected Button saveButton;

    /**
     * The listeners below keep these two boxes from both being checked. Their state reaches the
     * control on Save only when the type's value kind is NONE.
     */
    protected CheckBox checkNumeric;
    protected CheckBox checkVisual;

    /**
     * Adapter over the mapTypes labels. A spinner position is turned back into a type key by
     * indexing keySet at the same position, which relies on both views of the unmodified map
     * iterating in one order.
     */
    protected ArrayAdapter<String> types;

    protected ArrayList<Integer> typesSelected; // Used for uniques controls

    /**
     * Checking numeric clears visual, and unchecking it changes nothing, so at most one box stays
     * checked but both may be clear.
     */
    protected CompoundButton.OnCheckedChangeListener onCheckedChangeNumericListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
                checkVisual.setChecked(false);
        }
    };


    /**
     * Mirror of the numeric listener. When drawType checks numeric and then visual, this one
     * clears numeric, so only visual remains checked.
     */
    protected CompoundButton.OnCheckedChangeListener onCheckedChangeVisualListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
                checkNumeric.setChecked(false);
        }
    };

    /**
     * Reads the control to edit and the list of type keys already in use. When there are no
     * arguments, both fields keep their current values, and a null typesSelected means
     * checkUniqueControl never blocks a type.
     */
    @Override
    protected void handleArguments() {
        if (getArguments() != null) {
            this.event = getArguments().getParcelable("control");
            this.typesSelected = getArguments().getIntegerArrayList("typesSelected");
        }
    }

    /**
     * Listeners are attached here, before onActivityCreated restores values, so the checkbox
     * exclusivity already applies when drawType sets the stored flags.
     */
    @Override
    protected void initCommonViews(View rootView) {
        super.initCommonViews(rootView);

        if (rootView != null) {
            saveButton = (Button) rootView.findViewById(R.id.btn_guardar);
            saveButton.setOnClickListener(onClickSaveButton);

            typeNameContainer = rootView.findViewById(R.id.name_container);
            typeNameView = (EditText) rootView.findViewById(R.id.input_name);
            typeSelectionView = (Spinner) rootView.findViewById(R.id.input_type);

            anonymizeContainer = rootView.findViewById(R.id.anonymize_container_view);
            anonymizeView = (TextView) rootView.findViewById(R.id.input_anonymize);
            anonymizeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor is prefilled with the control's current anonymize text each time
                    // the label is tapped.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_anonymize_view, null);
                    final EditText editText = (EditText) view.findViewById(R.id.input_anonymize);
                    editText.setText(((Control) event).anonymize);

                    AlertDialogUtils.showAlertDialog(getActivity(),
                            R.string.controls_anonymize, R.string.controls_anonymize_message, view,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empty input leaves anonymize unchanged, but the dialog still
                                    // closes.
                                    if (Utils.hasValue(editText.getText().toString())) {
                                        ((Control) event).anonymize = editText.getText().toString();
                                        drawAnonymize();
                                    }
                                    dialog.dismiss();
                                }
                            }));
                }
            });

            frequencyContainer = rootView.findViewById(R.id.frequency_container);
            notifyContainer = rootView.findViewById(R.id.notify_container);

            checkNumeric = (CheckBox) rootView.findViewById(R.id.check_numeric);
            checkNumeric.setOnCheckedChangeListener(onCheckedChangeNumericListener);

            checkVisual = (CheckBox) rootView.findViewById(R.id.check_visual);
            checkVisual.setOnCheckedChangeListener(onCheckedChangeVisualListener);

            customView = rootView.findViewById(R.id.custom_container);
            measureView = (EditText) rootView.findViewById(R.id.measure);
            doctorsView = (TextView) rootView.findViewById(R.id.input_doctors);
        }
    }

    /**
     * Worked example: doctors A (id 1) and B (id 2), flags {true, false}, control list [B]. A is
     * not found, so it is appended, giving [B, A]. B is found at position 0 and removed, leaving
     * [A]. Doctors on the control that are not in doctorList are left untouched.
     */
    private void drawDoctors(List<Doctor> doctorList, boolean[] checkedDoctors) {
        // Sync the control doctors with the checked selection
        int i, pos;
        // checkedDoctors[i] must describe doctorList.get(i), so both need the same length and
        // order. Doctors are matched by id, so an entry with the same id counts as already present
        // and is not added twice.
        for (i = 0; i < checkedDoctors.length; i++) {
            pos = this.foundDoctor(doctorList.get(i), ((Control) event).doctors);
            if (checkedDoctors[i]) {
                if (pos < 0)
                    ((Control) event).doctors.add(doctorList.get(i));
            } else {
                if (pos >= 0)
                    ((Control) event).doctors.remove(pos);
            }
        }

        // Base the description label on the selected doctors
        String label = "";
        for (i = 0; i < ((Control) event).doctors.size(); i++) {
            // Each name is lowercased together with its separator and passed to capitalize. The
            // last name gets no trailing ", ", so [Ana, Luis] yields two pieces joined in list
            // order.
            label = label.concat(StringUtils.capitalize((((Control) event).doctors.get(i).name + (i == (((Control) event).doctors.size() - 1) ? "" : ", "))
                    .toLowerCase(Locale.getDefault())));
        }

        // Fall back to the placeholder title when no doctors are selected
        if (!Utils.hasValue(label)) {
            label = getString(R.string.medications_select_doctors_title);
        }
        doctorsView.setText(label);
    }


    /**
     * Linear search that returns the index of the first doctor with the same id, or -1. Objects
     * are compared by id only, so two Doctor instances with one id count as the same doctor.
     */
    private int foundDoctor(Doctor doctor, List<Doctor> doctors) {
        int result = -1, i;
        for (i = 0; i < doctors.size(); i++) {
            if (doctor.id == doctors.get(i).id) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Runs after initCommonViews has bound the views, and each draw works from the control
     * received in handleArguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.drawType();
        this.drawAnonymize();
        this.drawDoctorField();
    }

    /**
     * Also called after the anonymize dialog's OK so that the label shows the new text.
     */
    private void drawAnonymize() {
        anonymizeView.setText(((Control) event).anonymize);
    }

    private void drawType() {

        // Labels are taken in the map's iteration order, and onTypeItemSelected turns a position
        // back into a key through keySet in that same order.
        String[] types = Control.mapTypes.values().toArray(new String[Control.mapTypes.values().size()]);

        this.types = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_view, types);
        typeSelectionView.setAdapter(this.types);
        typeSelectionView.setOnItemSelectedListener(onTypeItemSelected);

        // Matching is by label, so if no label equals the stored type's label, no position is
        // selected here.
        for (int i = 0; i < types.length; i++) {
            // Selecting the stored type fires onTypeItemSelected, which sets the section
            // visibility for that type. The listener is attached before this loop so that the call
            // is not missed.
            if (Control.mapTypes.get(((Control) event).type).equals(types[i])) {
                typeSelectionView.setSelection(i);
                break;
            }
        }

        // Text is restored after the selection. Because the selected position is the stored type,
        // the handler sees no type change and does not clear the name text.
        measureView.setText(((Control) event).measure);
        typeNameView.setText(((Control) event).typeName);
        // Only true flags are applied. If both are true, the visual listener clears numeric, so
        // only visual shows.
        if(((Control) event).numeric)
            checkNumeric.setChecked(true);
        if(((Control) event).visual)
            checkVisual.setChecked(true);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_control_view;
    }

    /**
     * Loads the user's doctors asynchronously and builds the check flags that the selector and the
     * label share. It is called again after a doctor is created, which rebuilds the flags from a
     * fresh list.
     */
    private void drawDoctorField() {
        // The hosting activity must be an ExpertViewActivity, whose open helper backs the doctor
        // lookup.
        DoctorManager doctorManager = new DoctorManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        doctorManager.findAllByUser(((ExpertApplication) getApplication()).user,
                new DBManager.DBFindAllCallbacks<Doctor>() {
                    @Override
                    public void dataFound(final List<Doctor> dataList) {
                        // The callback can arrive after the fragment has left its activity, and
                        // then nothing is drawn.
                        if (getActivity() != null) {
                            final boolean[] checkedDoctors = new boolean[dataList.size()];

                            for (int i = 0; i < dataList.size(); i++) {
                                // A saved control (id not 0), or one that already has doctors,
                                // checks only its own doctors, matched by id. A new control with
                                // no doctors starts with every doctor checked. Example: a new
                                // control and stored doctors with ids 4 and 7 give flags {true,
                                // true}, and drawDoctors below copies both onto the control.
                                if (!((Control) event).doctors.isEmpty() || ((Control) event).id != 0) {
                                    for (Doctor doctor : ((Control) event).doctors) {
                                        if (doctor.id == dataList.get(i).id) {
                                            checkedDoctors[i] = true;
                                            break;
                                        }
                                    }
                                } else {
                                    checkedDoctors[i] = true;
                                }
                            }
                            // The listener captures this call's list and array, so choices made in
                            // the dialog carry over between openings until the field is drawn
                            // again.
                            doctorsView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDoctorSelector(dataList, checkedDoctors);
                                }
                            });
                            drawDoctors(dataList, checkedDoctors);
                        }
                    }
                });
    }

    /**
     * Index i in the dialog is index i in both doctorList and checkedDoctors, the same pair
     * drawDoctorField built.
     */
    private void showDoctorSelector(final List<Doctor> doctorList, final boolean[] checkedDoctors) {
        String[] labelDoctors = new String[doctorList.size()];
        for (int i = 0; i < doctorList.size(); i++) {
            labelDoctors[i] = StringUtils.capitalize(doctorList.get(i).name.toLowerCase(Locale.getDefault()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.control_select_doctors_title);
        // Toggles are written straight into checkedDoctors. They reach the control only when OK
        // calls drawDoctors, but they stay in the array if the dialog is closed another way.
        builder.setMultiChoiceItems(labelDoctors, checkedDoctors,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                        checkedDoctors[i] = isChecked;
                    }
                }
        );
        builder.setNeutralButton(R.string.control_create_doctor,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Prepares a new doctor for the current user with vinculado set to true
                        // and opens the AddDoctorView screen under the request code for adding a
                        // doctor from a control.
                        Doctor doctor = new Doctor();
                        doctor.user = ((ExpertApplication) getApplication()).user;
                        doctor.vinculado = true;

                        Intent intent = getActivityContainer().getIntent("AddDoctorView");
                        intent.putExtra("doctor", doctor);
                        openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_CONTROL_ADD_DOCTOR);
                    }
                }
        );
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        drawDoctors(doctorList, checkedDoctors);
                    }
                }
        );

        builder.show();
    }

    /**
     * Returns false for TYPE_NONE, or for a named type (TYPE_DOLOR, TYPE_EJERCICIO,
     * TYPE_PERSONALIZADO) whose name field has no value. In the latter case, swapping the field's
     * hint to the required-name text is the only feedback this method gives.
     */
    protected boolean checkControlForm() {
        boolean op = true;

        if(((Control) event).type == Control.TYPE_NONE)
            op = false;

        if((((Control) event).type == Control.TYPE_DOLOR || ((Control) event).type == Control.TYPE_EJERCICIO || ((Control) event).type == Control.TYPE_PERSONALIZADO) && !Utils.hasValue(typeNameView)) {
            typeNameView.setHint(R.string.form_nombre_required_label);
            op = false;
        }

        return op;
    }

    /**
     * Applies only to a new control (id 0) with a non-empty typesSelected list. If controlType is
     * already in that list, a dialog is shown whose OK finishes the activity without setting a
     * result, and the loop stops at the first match. Example: typesSelected [3, 5] and controlType
     * 5 show the dialog once.
     */
    protected void checkUniqueControl(int controlType) {
        if(((Control) this.event).id == 0 && this.typesSelected != null && !this.typesSelected.isEmpty()) {
            for(int i = 0; i < typesSelected.size(); i++) {
                if(controlType == typesSelected.get(i)) {
                    AlertDialogUtils.showAlertDialog(getActivity(),
                            R.string.controls_unique_type_title,
                            R.string.controls_unique_type_message,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finish();
                                        }
                                    }));

                    break;
                }
            }
        }
    }

    protected AdapterView.OnItemSelectedListener onTypeItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes keySet in the same order as the adapter labels built in
            // drawType.
            int type = (Integer) Control.mapTypes.keySet().toArray()[position];

            // Switching to a different type clears the name text. Re-selecting the current type,
            // as drawType does on load, keeps it.
            if(((Control) event).type != type)
                typeNameView.setText("");

            ((Control) event).type = type;

            if(((Control) event).type == Control.TYPE_PERSONALIZADO)
                customView.setVisibility(View.VISIBLE);
            else
                customView.setVisibility(View.GONE);

            // Named types show every section and are never passed to checkUniqueControl. TYPE_TEST
            // hides every section. Any other type hides only the name and is checked for
            // uniqueness.
            if (type == Control.TYPE_DOLOR || type == Control.TYPE_EJERCICIO || type == Control.TYPE_PERSONALIZADO) {
                typeNameContainer.setVisibility(View.VISIBLE);
                frequencyContainer.setVisibility(View.VISIBLE);
                notifyContainer.setVisibility(View.VISIBLE);
                anonymizeContainer.setVisibility(View.VISIBLE);
            } else if (type == Control.TYPE_TEST) {
                typeNameContainer.setVisibility(View.GONE);
                frequencyContainer.setVisibility(View.GONE);
                notifyContainer.setVisibility(View.GONE);
                customView.setVisibility(View.GONE);
                anonymizeContainer.setVisibility(View.GONE);
                // This check also runs for the selection drawType makes on load, so a new control
                // opened with a type already in use is stopped straight away.
                checkUniqueControl(type);
            } else {
                typeNameContainer.setVisibility(View.GONE);
                frequencyContainer.setVisibility(View.VISIBLE);
                notifyContainer.setVisibility(View.VISIBLE);
                anonymizeContainer.setVisibility(View.VISIBLE);
                checkUniqueControl(type);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Validates the form and then copies it into the control. If validation fails, the screen
     * stays open and nothing is returned.
     */
    public View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(checkControlForm()) {
                if (((Control) event).type == Control.TYPE_DOLOR || ((Control) event).type == Control.TYPE_EJERCICIO || ((Control) event).type == Control.TYPE_PERSONALIZADO)
                    ((Control) event).typeName = typeNameView.getText().toString();
                else
                    ((Control) event).typeName = "";

                // mapValueTypes decides how numeric, visual and measure are set. NUMERIC and
                // VISUAL are fixed by the type, with NUMERIC taking its measure from
                // mapMeasureTypes. NONE takes the user's checkboxes and measure text. Any other
                // value leaves the three fields as they were.
                switch (Control.mapValueTypes.get(((Control) event).type)) {
                    case NUMERIC:
                        ((Control) event).numeric = true;
                        ((Control) event).visual = false;
                        ((Control) event).measure = Control.mapMeasureTypes.get(((Control) event).type);
                        break;
                    case VISUAL:
                        ((Control) event).numeric = false;
                        ((Control) event).visual = true;
                        ((Control) event).measure = "";
                        break;
                    case NONE:
                        ((Control) event).numeric = checkNumeric.isChecked();
                        ((Control) event).visual = checkVisual.isChecked();
                        ((Control) event).measure = measureView.getText().toString();
                        break;
                    default:
                        break;
                }

                // The edited control goes back under the same "control" key it arrived with.
                // RESULT_OK is set before finish so the caller receives it.
                Intent intent = new Intent();
                intent.putExtra("control", (Control) event);
                getActivity().setResult(Activity.RESULT_OK, intent);

                getActivity().finish();
            }
        }
    };

    /**
     * Creates the doctor on the server and then updates it. Only after both calls succeed is the
     * returned doctor added to the control and the doctor field reloaded. The loader is keyed by a
     * tag built from the view name and the fragment id, and every hide builds the same tag so that
     * it closes the matching loader.
     */
    public void onDoctorCreated(final Doctor doctor) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());

        final APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), doctor, new APIBase.APICreateCallbacks<Doctor>() {
            @Override
            public void dataSaved(final Doctor doctor) {
                if (getActivity() != null) {
                    apiDoctor.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(),
                            doctor, new APIBase.APIUpdateCallbacks<Doctor>() {
                                @Override
                                public void dataUpdated(Doctor item) {
                                    // The item from dataUpdated, not the created object, joins the
                                    // control's list. drawDoctorField then rebuilds the flags from
                                    // the database, and because the new id is in the control's
                                    // list, that doctor comes back checked.
                                    if (getActivity() != null) {
                                        ((Control) event).doctors.add(item);

                                        getLoaderDialog().hideLoader(AddControlView.this, "dialog_" + getViewDefinition().getName() + getId());

                                        drawDoctorField();
                                    }
                                }

                                @Override
                                public void dataError(APIError error) {
                                    if (getActivity() != null) {
                                        getLoaderDialog().hideLoader(AddControlView.this, "dialog_" + getViewDefinition().getName() + getId());

                                        // Status handling for the update step: 400 reopens the
                                        // doctor form under request code 1005, 409 and 410 offer
                                        // to disconnect the user, and any other error offers a
                                        // retry through onDoctorUpdated.
                                        if (error.code == 400) {
                                            APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error, null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                                            intent.putExtra("doctor", doctor);
                                                            openViewActivityForResult(intent, 1005);
                                                        }
                                                    });
                                        } else if (error.code == 409) {
                                            APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                                        }
                                                    });
                                        } else if (error.code == 410) {
                                            APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                                        }
                                                    });
                                        } else {
                                            APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error, null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            ((Control) event).doctors.add(doctor);
                                                            onDoctorUpdated(doctor);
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
                    getLoaderDialog().hideLoader(AddControlView.this,
                            "dialog_" + getViewDefinition().getName() + getId());

                    // The create step uses the same status handling, except that 400 reopens the
                    // form under request code 1004 and other errors retry the whole create.
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_title, error, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                        intent.putExtra("doctor", doctor);
                                        openViewActivityForResult(intent, 1004);
                                    }
                                });
                    } else if (error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                    }
                                });
                    } else if (error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_title, error,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                    }
                                });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_title, error, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        onDoctorCreated(doctor);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Sends an update for an existing doctor. On success it hides the loader and calls refresh,
     * and a retry calls this method again, which shows a fresh loader each time.
     */
    public void onDoctorUpdated(final Doctor doctor) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());

        APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), doctor, new APIBase.APIUpdateCallbacks<Doctor>() {
            @Override
            public void dataUpdated(Doctor doctor) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddControlView.this, "dialog_" + getViewDefinition().getName() + getId());

                    refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddControlView.this, "dialog_" + getViewDefinition().getName() + getId());

                    // 400 reopens the doctor form under request code 1005, the same code that a
                    // failed update in onDoctorCreated uses.
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_doctor_title, error, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                        intent.putExtra("doctor", doctor);
                                        openViewActivityForResult(intent, 1005);
                                    }
                                });
                    } else if (error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                    }
                                });
                    } else if (error.code == 410) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_update_doctor_title, error,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
                                    }
                                });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_doctor_title, error, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        onDoctorUpdated(doctor);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * The header text comes from one fixed resource, whatever the control's type and whether the
     * control is new or saved.
     */
    @Override
    protected String getHeaderTitle() {
        return this.getString(R.string.controls_add_header_title);
    }
}
