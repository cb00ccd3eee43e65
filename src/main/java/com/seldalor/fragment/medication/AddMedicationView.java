/*
 * A form screen that edits one Medication and hands it back to the activity that opened it.
 * handleArguments takes the medication from the "medication" argument, initCommonViews binds
 * widgets and listeners, and onActivityCreated draws every field from that medication. A
 * medication is chosen from the server catalogue, by name autocomplete or by code, and then the
 * search fields are frozen until the user unlocks them. Doctors, pathologies and amount types come
 * from the local database, and choices are written straight into the medication. The save button
 * copies the free-text fields, sets RESULT_OK with the medication and finishes the activity.
 */
package com.seldalor.fragment.medication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertBarcodeScanActivity;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.adapter.MedicationAutoCompleteAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.APIMedication;
import com.seldalor.api.APIPathology;
import com.seldalor.api.model.APIError;
import com.seldalor.db.AmountTypeManager;
import com.seldalor.db.DoctorManager;
import com.seldalor.db.PathologyManager;
import com.seldalor.fragment.BaseIntake;
import com.seldalor.model.AmountType;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.PathologyType;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.image.ImageResizer;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every listener and draw method casts the inherited event field to Medication. That cast holds
 * only if handleArguments received a Medication under "medication" or the base class already holds
 * one, and this must be true before onActivityCreated runs.
 */
public class AddMedicationView extends BaseIntake {

    private static final String CLASSTAG = AddMedicationView.class.getSimpleName();

    /**
     * These widget fields stay null until initCommonViews binds them from the inflated layout, so
     * the listeners and draw methods below depend on that call having run first.
     */
    protected Button saveButton;
    protected ImageView addPhotoButton;
    protected AutoCompleteTextView nameView;
    protected EditText codeView;
    protected EditText amount;
    protected Spinner inputAmount;
    protected View pillsButton;
    protected ImageView iconPills;
    protected TextView labelPills;
    protected TextView inputPathology;
    protected TextView inputDoctors;
    protected EditText notes;
    protected TextView anonymizeView;
    protected View searchCodeView;
    protected View scanCodeView;
    protected View unlockView;
    protected View medicationSearchViewContainer;
    protected View medicationDataViewContainer;

    /**
     * Filled by the amount type query in drawAmount. The spinner labels are built from this list
     * in the same order, so a spinner position is also an index into this list.
     */
    protected List<AmountType> amountTypes;
    protected MedicationAutoCompleteAdapter autoCompleteAdapter;
    /**
     * Time in epoch milliseconds when the last findByName request was sent. The name text watcher
     * uses it to space requests at least 500 ms apart.
     */
    protected long lastRequest;
    /**
     * True while the search fields are frozen on a chosen medication. While it is set, the text
     * watcher sends no name query.
     */
    protected boolean lock;
    /**
     * Monitor shared by the text watcher and by lockMedicationSearch and unlockMedicationSearch,
     * so lock and lastRequest are read and changed under one lock.
     */
    protected Object searchLock = new Object();

    /**
     * Starts the barcode scanner through the host activity's startActivityForResult. The scan
     * result therefore reaches the activity's onActivityResult under REQUEST_CODE_BARCODE_SCAN,
     * not this fragment's.
     */
    public View.OnClickListener onClickScanCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ExpertBarcodeScanActivity.class);
            getActivity().startActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_BARCODE_SCAN);
        }
    };

    /**
     * Looks up whatever is typed in the code field. processMedicationCode shows the search error
     * dialog when the text is empty.
     */
    public View.OnClickListener onClickSearchCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processMedicationCode(codeView.getText().toString());
        }
    };

    /**
     * Stores the AmountType at the selected spinner position, indexed in amountTypes, into the
     * medication. The spinner is only given an adapter once that list has loaded.
     */
    protected AdapterView.OnItemSelectedListener onAmountTypeItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((Medication)event).amountType = amountTypes.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Opens PillsView with the current pill resource, the value PillsView.isColorAllowed gives for
     * that pill as "shapeSelected", and the current colour. The choice comes back under
     * REQUEST_CODE_CUSTOM_PILLS.
     */
    public View.OnClickListener onClickPillsButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = getActivityContainer().getIntent("PillsView");
            intent.putExtra("resourcePillSelected", ((Medication) event).resourcePill);
            intent.putExtra("shapeSelected", PillsView.isColorAllowed(((Medication) event).resourcePill));
            intent.putExtra("resourcePillColorSelected", ((Medication) event).resourcePillColor);
            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_CUSTOM_PILLS);
        }
    };

    public View.OnClickListener onClickTakePhotoButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openViewActivityForResult("TakePhotoView", ExpertViewActivity.REQUEST_CODE_TAKE_PHOTO);
        }
    };

    /**
     * Only name, amount and notes are read from widgets here. Doctors, pathologies, amount type,
     * pill, photo, anonymize text and catalogue data are already written into the medication as
     * the user edits them.
     */
    public View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Medication) event).name = nameView.getText().toString();
            ((Medication) event).amount = amount.getText().toString();
            ((Medication) event).notes = notes.getText().toString();
            Intent intent = new Intent();
            // Uses the same "medication" key that handleArguments reads, so the caller gets back
            // the object in the same form it passed in.
            intent.putExtra("medication", (Medication) event);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.medications_add_header_title);
    }

    @Override
    protected void handleArguments() {
        // When there are no arguments, event keeps whatever value the base class gave it.
        if (getArguments() != null) {
            this.event = getArguments().getParcelable("medication");
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);

        // With a null view nothing is bound, so every widget field stays null.
        if (view != null) {
            saveButton = (Button) view.findViewById(R.id.btn_guardar);
            saveButton.setOnClickListener(onClickSaveButton);
            medicationSearchViewContainer = view.findViewById(R.id.medication_search_container);
            medicationDataViewContainer = view.findViewById(R.id.data_container);
            anonymizeView = (TextView) view.findViewById(R.id.input_anonymize);
            anonymizeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inflates a fresh dialog body on each click and fills it with the current
                    // anonymize text.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_anonymize_view, null);
                    final EditText editText = (EditText) view.findViewById(R.id.input_anonymize);
                    editText.setText(((Medication) event).anonymize);
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.medications_anonymize, R.string.medications_anonymize_message,
                            view, new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only text that passes Utils.hasValue replaces the stored
                                    // value. Otherwise the previous anonymize text stays, and the
                                    // dialog is dismissed either way.
                                    if (Utils.hasValue(editText.getText().toString())) {
                                        ((Medication) event).anonymize = editText.getText().toString();
                                        drawAnonymize();
                                    }
                                    dialog.dismiss();
                                }
                            }));
                }
            });
            unlockView = view.findViewById(R.id.unlock);
            unlockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlockMedicationSearch();
                }
            });
            scanCodeView = view.findViewById(R.id.scan_code);
            scanCodeView.setOnClickListener(onClickScanCode);
            searchCodeView = view.findViewById(R.id.search_code);
            searchCodeView.setOnClickListener(onClickSearchCode);
            codeView = (EditText) view.findViewById(R.id.code);
            // The adapter starts empty and is filled only by the findByName callback in the text
            // watcher below.
            autoCompleteAdapter = new MedicationAutoCompleteAdapter(getActivity(),
                    R.layout.medication_autocomplete_list_item);
            nameView = (AutoCompleteTextView) view.findViewById(R.id.name);
            // Anchors the drop-down to the medication_container view, so the suggestions line up
            // with that container and not only with the name field.
            nameView.setDropDownAnchor(view.findViewById(R.id.medication_container).getId());
            nameView.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            nameView.setAdapter(autoCompleteAdapter);
            // A threshold of 1 lets the drop-down show from the first character. The server is
            // queried only once the text watcher's own test passes, so early suggestions are left
            // over from an earlier query.
            nameView.setThreshold(1);
            // Selecting a suggestion does not copy the suggestion itself. It looks the medication
            // up again by its code, so the full catalogue record and the lock come from
            // processMedicationCode.
            nameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Focus moves to the amount field before the lookup starts, so the user can
                    // keep typing while the request runs.
                    amount.requestFocus();
                    MedicationAutoCompleteAdapter adapter = (MedicationAutoCompleteAdapter) parent.getAdapter();
                    Medication medication = adapter.getItem(position);
                    processMedicationCode(medication.code);
                }
            });
            // Only onTextChanged does real work. The before and after callbacks just log, and they
            // do so only while the fragment is attached.
            nameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (getActivity() != null) {
                        Log.d(CLASSTAG, "[beforeTextChanged] s: " + s.toString() +
                                " start: " + start + " after: " + after + " count: " + count);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(CLASSTAG, "[onTextChanged] s: " + s.toString() +
                            " start: " + start + " before: " + before + " count: " + count);
                    // Programmatic setText calls also reach this point. lockMedicationSearch and
                    // unlockMedicationSearch already hold searchLock when they call setText, and
                    // the monitor lets the same thread enter again.
                    synchronized (searchLock) {
                        // Only query the server for 3+ characters, at most once every 500 ms
                        if (start + count >= 3 && (new Date().getTime() - lastRequest) > 500 && !lock) {
                            // start + count is the end offset of the changed range. Typing "abc"
                            // one letter at a time gives 2 + 1 = 3 on the third letter, and
                            // pasting "abcd" into an empty field gives 0 + 4 = 4; both send a
                            // request. A change within 500 ms of the last request is dropped, not
                            // put off until later.
                            Log.d(CLASSTAG, "[launch request] s: " + s.toString());
                            final APIMedication api = new APIMedication();
                            // Each request queries the whole current text of the name field under
                            // the signed-in user.
                            api.findByName(getActivity(), s.toString(),
                                    ((ExpertApplication) getApplication()).user,
                                    new APIBase.APIReadAllCallbacks<Medication>() {
                                        @Override
                                        public void dataReaded(List<Medication> result) {
                                            // The response may arrive after the fragment has been
                                            // detached or its views torn down, so it is applied
                                            // only while both the activity and the adapter still
                                            // exist.
                                            if (getActivity() != null && autoCompleteAdapter != null) {
                                                // Each response replaces all suggestions instead of
                                                // adding to them. A late response for an older query
                                                // overwrites a newer one. An error response leaves
                                                // the previous suggestions in place.
                                                autoCompleteAdapter.clear();
                                                for (Medication medication : result) {
                                                    Log.d(CLASSTAG, "[launch request] medication found: " +
                                                            medication.name);
                                                    autoCompleteAdapter.add(medication);
                                                }
                                            }
                                        }

                                        @Override
                                        public void dataError(APIError error) {

                                        }
                                    });
                            // The timestamp is taken when the request is sent, not when it is
                            // answered, so the 500 ms spacing counts from sending.
                            lastRequest = new Date().getTime();
                        } else if (start + count < 3) {
                            // Clearing the field gives start 0 and count 0, so 0 < 3 clears the
                            // suggestions. A change that is throttled or made while locked keeps
                            // the current suggestions.
                            autoCompleteAdapter.clear();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (getActivity() != null) {
                        Log.d(CLASSTAG, "[afterTextChanged] s: " + s.toString());
                    }
                }
            });
            iconPills = (ImageView) view.findViewById(R.id.icon_pills);
            labelPills = (TextView) view.findViewById(R.id.label_pills);
            addPhotoButton = (ImageView) view.findViewById(R.id.btn_photo);
            addPhotoButton.setOnClickListener(onClickTakePhotoButton);
            pillsButton = view.findViewById(R.id.btn_pills);
            pillsButton.setOnClickListener(onClickPillsButton);
            // The amount field is bound after the item-click listener that focuses it. That
            // listener only runs on a later user click, so this order is enough.
            amount = (EditText) view.findViewById(R.id.amount);
            inputAmount = (Spinner) view.findViewById(R.id.input_amount);
            inputPathology = (TextView) view.findViewById(R.id.input_pathology);
            inputDoctors = (TextView) view.findViewById(R.id.input_doctors);
            notes = (EditText) view.findViewById(R.id.input_comentarios);
        }
    }

    /**
     * Freezes the search fields on the chosen medication and shows its catalogue data. It sets
     * lock last, so the name search stays allowed until every field has been filled. The monitor
     * on searchLock is reentrant, so the text watcher can run while this holds it.
     */
    protected void lockMedicationSearch() {
        synchronized (searchLock) {
            searchCodeView.setEnabled(false);
            scanCodeView.setEnabled(false);
            codeView.setEnabled(false);
            // Writing the code and name into their fields also fires the name text watcher, with
            // lock still false at that point.
            codeView.setText(((Medication) event).code);
            nameView.setEnabled(false);
            nameView.setText(((Medication) event).name);
            unlockView.setVisibility(View.VISIBLE);
            // The search area takes the form_label colour while locked. unlockMedicationSearch
            // sets it back to white.
            medicationSearchViewContainer.setBackgroundColor(getResources().getColor(
                    R.color.form_label));
            // The catalogue panel is shown only when the group or code description has a value.
            // Otherwise the panel keeps whatever visibility and text it already had.
            if (Utils.hasValue(((Medication) event).groupDescription) ||
                    Utils.hasValue(((Medication) event).codeDescription)) {
                medicationDataViewContainer.setVisibility(View.VISIBLE);
                ((TextView) medicationDataViewContainer.findViewById(R.id.label_presentation)).setText(
                        ((Medication) event).presentation);
                ((TextView) medicationDataViewContainer.findViewById(R.id.label_group_description)).setText(
                        ((Medication) event).groupDescription);
                ((TextView) medicationDataViewContainer.findViewById(R.id.label_code_description)).setText(
                        ((Medication) event).codeDescription);
                ((TextView) medicationDataViewContainer.findViewById(R.id.label_generico)).setText(
                        ((Medication) event).generic ? getString(R.string.medications_generico_value) :
                                getString(R.string.medications_marca_value));
            }
            lock = true;
        }
    }

    /**
     * Resets only the widgets. The medication's name, code and catalogue fields keep their old
     * values until a new lookup overwrites them, although save takes the name from nameView, which
     * is left empty here.
     */
    protected void unlockMedicationSearch() {
        synchronized (searchLock) {
            searchCodeView.setEnabled(true);
            scanCodeView.setEnabled(true);
            codeView.setEnabled(true);
            codeView.setText("");
            nameView.setEnabled(true);
            // Clearing the name fires the text watcher with start 0 and count 0, which clears the
            // autocomplete suggestions.
            nameView.setText("");
            ((TextView) medicationDataViewContainer.findViewById(R.id.label_presentation)).setText("");
            ((TextView) medicationDataViewContainer.findViewById(R.id.label_group_description)).setText("");
            ((TextView) medicationDataViewContainer.findViewById(R.id.label_code_description)).setText("");
            ((TextView) medicationDataViewContainer.findViewById(R.id.label_generico)).setText("");
            unlockView.setVisibility(View.GONE);
            medicationSearchViewContainer.setBackgroundColor(Color.WHITE);
            medicationDataViewContainer.setVisibility(View.GONE);
            // lock is cleared last, so name queries resume only after all fields are reset.
            lock = false;
        }
    }

    /**
     * Each draw method reads the medication given in the arguments. Some of them, such as the
     * doctor and amount type fields, finish later when their database query calls back.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        drawName();
        drawPhoto();
        drawAmount();
        drawDoctorField();
        drawPathology();
        drawSelectedPill();
        drawAnonymize();
        drawNotes();
        // A medication that already has a name, for example one being edited, opens with the
        // search frozen on it instead of empty search fields.
        if (Utils.hasValue(((Medication) event).name)) {
            lockMedicationSearch();
        }
    }

    private void drawAnonymize() {
        anonymizeView.setText(((Medication) event).anonymize);
    }

    private void drawNotes() {
        notes.setText(((Medication) event).notes);
    }

    private void drawName() {
        nameView.setText(((Medication) event).name);
    }

    /**
     * Loads the user's doctors through the view activity's open helper and then sets up both the
     * selector and the label. It runs again after a doctor is created, so the list picks up the
     * new entry.
     */
    private void drawDoctorField() {
        DoctorManager doctorManager = new DoctorManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        doctorManager.findAllByUser(((ExpertApplication) getApplication()).user,
                new DBManager.DBFindAllCallbacks<Doctor>() {
                    @Override
                    public void dataFound(final List<Doctor> doctors) {
                        if (getActivity() != null) {
                            // This array is shared by the selector dialog and drawDoctors, and it
                            // keeps its ticks between openings because the dialog changes it in
                            // place.
                            final boolean[] checkedDoctors = new boolean[doctors.size()];
                            for (int i = 0; i < doctors.size(); i++) {
                                // A medication with doctors, or one with a nonzero id, only ticks
                                // the doctors it already lists, matched by id. A saved medication
                                // with no doctors therefore starts with none ticked.
                                if (!((Medication) event).doctors.isEmpty() || ((Medication) event).id != 0) {
                                    for (Doctor doctor : ((Medication) event).doctors) {
                                        if (doctor.id == doctors.get(i).id) {
                                            checkedDoctors[i] = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // New medication without doctors: all doctors selected by default
                                    checkedDoctors[i] = true;
                                }
                            }
                            inputDoctors.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDoctorSelector(doctors, checkedDoctors);
                                }
                            });
                            // Syncing at once means a new medication with no doctors gets every
                            // doctor of the user added as soon as the list loads.
                            drawDoctors(doctors, checkedDoctors);
                        }
                    }
                });
    }

    /**
     * The labels and the checkedDoctors array follow the order of doctors, so a dialog index,
     * which, is also an index into both.
     */
    private void showDoctorSelector(final List<Doctor> doctors, final boolean[] checkedDoctors) {
        String[] labelDoctors = new String[doctors.size()];
        for (int i = 0; i < doctors.size(); i++) {
            // Names are lowercased in the default locale and then passed through
            // StringUtils.capitalize for display only. The stored doctor names stay as they are.
            labelDoctors[i] = StringUtils.capitalize(doctors.get(i).name.toLowerCase(Locale.getDefault()));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.medications_select_doctors_title);
        builder.setMultiChoiceItems(labelDoctors, checkedDoctors,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticking only changes the array. The medication's doctor list changes on
                        // OK through drawDoctors. Closing the dialog any other way keeps the
                        // changed ticks in the array, and they take effect at the next OK.
                        checkedDoctors[which] = isChecked;
                    }
                });
        builder.setNeutralButton(R.string.medications_create_doctor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new doctor starts tied to the signed-in user with vinculado set, and is
                // passed to AddDoctorView under REQUEST_CODE_MEDICATION_ADD_DOCTOR.
                Doctor doctor = new Doctor();
                doctor.user = ((ExpertApplication) getApplication()).user;
                doctor.vinculado = true;
                Intent intent = getActivityContainer().getIntent("AddDoctorView");
                intent.putExtra("doctor", doctor);
                openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_MEDICATION_ADD_DOCTOR);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                drawDoctors(doctors, checkedDoctors);
            }
        });
        builder.show();
    }

    /**
     * Brings the medication's doctor list in line with the ticks, matching by id, and then
     * rebuilds the label. It expects doctors and checkedDoctors to have the same length.
     */
    private void drawDoctors(List<Doctor> doctors, boolean[] checkedDoctors) {
        int pos;
        for (int i = 0; i < checkedDoctors.length; i++) {
            // pos is looked up again for each doctor. The add and remove steps below only ever
            // touch that doctor's own entry, so earlier changes in the loop do not upset later
            // lookups.
            pos = foundDoctor(doctors.get(i), ((Medication) event).doctors);
            if (checkedDoctors[i]) {
                if (pos < 0) {
                    ((Medication) event).doctors.add(doctors.get(i));
                }
            } else {
                if (pos >= 0) {
                    ((Medication) event).doctors.remove(pos);
                }
            }
        }

        // Each name is joined with ", " except the last, and each piece, separator included, is
        // lowercased and then capitalized. Doctors "ANA" and "LUIS" give the pieces "ana, " and
        // "luis" before capitalize.
        String doctorLabels = "";
        for (int i = 0; i < ((Medication) event).doctors.size(); i++) {
            doctorLabels = doctorLabels.concat(StringUtils.capitalize((((Medication) event).doctors.get(i).name +
                    (i == ((Medication) event).doctors.size() - 1 ? "" : ", ")).toLowerCase(Locale.getDefault())));
        }

        // With no doctors the label becomes the selector's title, which acts as the placeholder
        // text.
        if (!Utils.hasValue(doctorLabels)) {
            doctorLabels = getString(R.string.medications_select_doctors_title);
        }
        inputDoctors.setText(doctorLabels);
    }

    /**
     * Linear search by id that returns the index of the first match, or -1. The position it
     * returns is used with remove(int), so it must be an index, not a doctor.
     */
    private int foundDoctor(Doctor doctorToFound, List<Doctor> doctors) {
        int found = -1;
        for (int i = 0; i < doctors.size(); i++) {
            if (doctorToFound.id == doctors.get(i).id) {
                found = i;
                break;
            }
        }
        return found;
    }

    private void drawPathology() {
        // Unlike doctors, pathologies are loaded from the database again on every click, so newly
        // created ones appear without redrawing the field.
        inputPathology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open helper comes from whichever of the two activity types hosts the
                // fragment.
                SQLiteOpenHelper oh = null;
                if (getActivity() instanceof ExpertMainActivity) {
                    oh = ((ExpertMainActivity) getActivity()).getOpenHelper();
                } else {
                    oh = ((ExpertViewActivity) getActivity()).getOpenHelper();
                }
                PathologyManager pathologyManager = new PathologyManager(oh);
                pathologyManager.findAllByUser(((ExpertApplication) getApplication()).user,
                        new DBManager.DBFindAllCallbacks<Pathology>() {
                            @Override
                            public void dataFound(List<Pathology> pathologies) {
                                if (getActivity() != null) {
                                    showPathologySelector(pathologies);
                                }
                            }
                        });
            }
        });
        // The label is drawn at once from the medication's current pathologies. The click listener
        // only matters once the user taps the field.
        drawPathologies();
    }

    /**
     * Ticks are worked out from the medication's pathologies by id each time the dialog opens, so
     * the dialog always starts from the medication's current state.
     */
    private void showPathologySelector(final List<Pathology> pathologies) {
        String[] labelPathologies = new String[pathologies.size()];
        final boolean[] checkedPathologies = new boolean[pathologies.size()];
        for (int i = 0; i < pathologies.size(); i++) {
            labelPathologies[i] = pathologies.get(i).name;
            for (Pathology pathology : ((Medication) event).pathologies) {
                if (pathology.id == pathologies.get(i).id) {
                    checkedPathologies[i] = true;
                    break;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.medications_select_patologia_title);
        builder.setMultiChoiceItems(labelPathologies, checkedPathologies,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Unlike the doctor selector, each tick here changes the medication's list
                        // at once. Closing without OK keeps the changes, and only the label waits
                        // for OK.
                        int pos = foundPathology(pathologies.get(which),
                                ((Medication) event).pathologies);
                        if (isChecked) {
                            if (pos < 0) {
                                ((Medication) event).pathologies.add(pathologies.get(which));
                            }
                        } else {
                            if (pos >= 0) {
                                ((Medication) event).pathologies.remove(pos);
                            }
                        }
                    }
                });
        builder.setNeutralButton(R.string.medications_create_pathology, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new pathology flow returns under REQUEST_CODE_MEDICATION_ADD_PATHOLOGY.
                // onPathologyTypeCreated then creates the pathology and reopens this selector.
                openViewActivityForResult("AddPathologyView", ExpertViewActivity.REQUEST_CODE_MEDICATION_ADD_PATHOLOGY);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                drawPathologies();
            }
        });
        builder.show();
    }

    /**
     * Same id-based linear search as foundDoctor. It returns the first matching index or -1, and
     * the index is used with remove(int).
     */
    private int foundPathology(Pathology pathologyToFound, List<Pathology> pathologies) {
        int found = -1;
        for (int i = 0; i < pathologies.size(); i++) {
            if (pathologyToFound.id == pathologies.get(i).id) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Joins names with ", " and no trailing separator. ["A", "B", "C"] gives "A, B, C". An empty
     * list falls back to the select-pathologies prompt.
     */
    private void drawPathologies() {
        String pathologies = "";
        for (int i = 0; i < ((Medication) event).pathologies.size(); i++) {
            pathologies = pathologies.concat(((Medication) event).pathologies.get(i).name +
                    (i == ((Medication) event).pathologies.size() - 1 ? "" : ", "));
        }
        if (!Utils.hasValue(pathologies)) {
            pathologies = getString(R.string.medications_select_pathologies);
        }
        inputPathology.setText(pathologies);
    }

    /**
     * Shows the stored amount text at once. The amount type spinner is filled only when the amount
     * type query calls back, so amountTypes stays unset until then.
     */
    private void drawAmount() {
        amount.setText(((Medication) event).amount);
        SQLiteOpenHelper oh = null;
        if (getActivity() instanceof ExpertMainActivity) {
            oh = ((ExpertMainActivity) getActivity()).getOpenHelper();
        } else {
            oh = ((ExpertViewActivity) getActivity()).getOpenHelper();
        }
        AmountTypeManager amountTypeManager = new AmountTypeManager(oh);
        amountTypeManager.findAll(new DBManager.DBFindAllCallbacks<AmountType>() {
            @Override
            public void dataFound(List<AmountType> result) {
                if (getActivity() != null) {
                    // Stored before the adapter is set, so the selection listener can index this
                    // list as soon as the spinner reports a position.
                    amountTypes = result;
                    String[] labelAmountTypes = new String[result.size()];
                    for (int i = 0; i < result.size(); i++) {
                        labelAmountTypes[i] = result.get(i).label;
                    }
                    if (inputAmount != null) {
                        inputAmount.setAdapter(new ArrayAdapter(getActivity(),
                                R.layout.spinner_item_view, labelAmountTypes));
                        inputAmount.setOnItemSelectedListener(onAmountTypeItemSelected);
                        // Selects the position one less than the medication's amountType.order, so
                        // order 1 selects index 0. When the spinner reports that selection, the
                        // listener replaces the medication's amountType with the list entry at
                        // that index.
                        inputAmount.setSelection(((Medication) event).amountType.order - 1);
                    }
                }
            }
        });
    }

    /**
     * Decodes the saved photo at the size of the form's photo slot. If decoding gives no bitmap,
     * the button keeps its default look and the path stays on the medication.
     */
    private void drawPhoto() {
        if (Utils.hasValue(((Medication) event).photoFile)) {
            Log.d(CLASSTAG, "[drawPhoto] " + ((Medication) event).photoFile);
            int width = (int) getResources().getDimension(R.dimen.form_take_photo_width);
            int height = (int) getResources().getDimension(R.dimen.form_take_photo_height);
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(((Medication) event).photoFile,
                    width, height, null);
            Log.d(CLASSTAG, "[drawPhoto] " + (bitmap != null ? "true" : "false"));
            if (bitmap != null) {
                // The background is cleared so the photo is not drawn over the default button
                // background.
                addPhotoButton.setBackgroundDrawable(null);
                addPhotoButton.setImageBitmap(bitmap);
            }
        }
    }

    private void drawSelectedPill() {
        // Zero means no pill has been chosen yet. The first shape and first colour offered by
        // PillsView are written into the medication, so they are also saved, not just shown.
        if (((Medication) event).resourcePill == 0) {
            ((Medication) event).resourcePill = PillsView.pillsItems[0];
        }
        if (((Medication) event).resourcePillColor == 0) {
            ((Medication) event).resourcePillColor = PillsView.colors[0];
        }
        drawSelectedPill(((Medication) event));
    }

    /**
     * The icon and label both come from the medication's own getters, so they always match its
     * stored pill and colour.
     */
    private void drawSelectedPill(Medication medication) {
        iconPills.setImageDrawable(medication.getLittlePill(getResources()));
        labelPills.setText(medication.getLabelPill(getResources()));
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_medication_view;
    }

    /**
     * Shared by the code field, the barcode path and autocomplete selection. It does nothing once
     * the fragment has been detached.
     */
    public void processMedicationCode(String code) {
        if (getActivity() != null) {
            if (Utils.hasValue(code)) {
                // The loader key is built from the view name and the fragment id. Every hideLoader
                // call in this class builds the same key, so it closes this loader.
                getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
                APIMedication apiMedication = new APIMedication();
                apiMedication.findByCode(getActivity(), code, ((ExpertApplication) getApplication()).user,
                        new APIBase.APIReadAllCallbacks<Medication>() {
                            @Override
                            public void dataReaded(List<Medication> result) {
                                if (getActivity() != null) {
                                    // Only the first match is used. An empty result just hides the
                                    // loader, with no message and no lock.
                                    if (result != null && !result.isEmpty()) {
                                        // Only the six catalogue fields are copied, so amount,
                                        // notes, doctors and the other user entries on the
                                        // medication are kept.
                                        Medication medicationBootPlus = result.get(0);
                                        ((Medication) event).name = medicationBootPlus.name;
                                        ((Medication) event).code = medicationBootPlus.code;
                                        ((Medication) event).presentation = medicationBootPlus.presentation;
                                        ((Medication) event).groupDescription = medicationBootPlus.groupDescription;
                                        ((Medication) event).codeDescription = medicationBootPlus.codeDescription;
                                        ((Medication) event).generic = medicationBootPlus.generic;
                                        // Locking after the copy puts the fresh name and code into
                                        // the frozen fields and shows the catalogue panel when
                                        // descriptions are present.
                                        lockMedicationSearch();
                                    }
                                    getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                                }
                            }

                            @Override
                            public void dataError(APIError error) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    // A failed lookup shows the same error title and message as an
                                    // empty code at the bottom of this method.
                                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.medication_search_code_error_title,
                                            R.string.medication_search_code_error_message,
                                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
                                }
                            }
                        });
            } else {
                AlertDialogUtils.showAlertDialog(getActivity(), R.string.medication_search_code_error_title,
                        R.string.medication_search_code_error_message,
                        new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
            }
        }
    }

    /**
     * Creates the doctor on the server through the view activity's open helper and then runs the
     * update call described below. Every outcome hides the loader before showing anything else.
     */
    public void onDoctorCreated(final Doctor doctor) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        final APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), doctor,
                new APIBase.APICreateCallbacks<Doctor>() {
                    @Override
                    public void dataSaved(final Doctor doctor) {
                        if (getActivity() != null) {
                            // A doctor that was created is sent again as an update. It is added to
                            // the medication when that update succeeds or is retried.
                            apiDoctor.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), doctor,
                                    new APIBase.APIUpdateCallbacks<Doctor>() {
                                        @Override
                                        public void dataUpdated(Doctor result) {
                                            if (getActivity() != null) {
                                                ((Medication) event).doctors.add(result);
                                                getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                                                // Reloads the doctor list so the new doctor appears.
                                                // The medication now has doctors, so the new one is
                                                // ticked by its id match and the others keep their
                                                // earlier state.
                                                drawDoctorField();
                                            }
                                        }

                                        @Override
                                        public void dataError(APIError error) {
                                            if (getActivity() != null) {
                                                getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                                                // A 400 response offers an edit that reopens
                                                // AddDoctorView with this doctor under request code
                                                // 1005. 409 and 410 offer only a button that
                                                // disconnects the user. Any other status offers a
                                                // retry.
                                                if (error.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error,
                                                            null, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = getActivityContainer().getIntent(
                                                                            "AddDoctorView");
                                                                    intent.putExtra("doctor", doctor);
                                                                    openViewActivityForResult(intent, 1005);
                                                                }
                                                            });
                                                } else if (error.code == HttpURLConnection.HTTP_CONFLICT) {
                                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title,
                                                            error, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                                            ((ExpertViewActivity) getActivity()).getOpenHelper());
                                                                }
                                                            });
                                                } else if (error.code == HttpURLConnection.HTTP_GONE) {
                                                    APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_relations_title,
                                                            error, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                                            ((ExpertViewActivity) getActivity()).getOpenHelper());
                                                                }
                                                            });
                                                } else {
                                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_relations_title, error,
                                                            null,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ((Medication) event).doctors.add(doctor);
                                                                    // The retry goes through onDoctorUpdated, which
                                                                    // calls refresh on success and does not redraw the
                                                                    // doctor field.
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
                            getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                            // A 400 response reopens AddDoctorView with the doctor that was sent,
                            // under request code 1004, so the user can fix it.
                            if (error.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                                APIError.showEditDialog(getActivity(), R.string.error_api_create_doctor_title, error,
                                        null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = getActivityContainer().getIntent("AddDoctorView");
                                                intent.putExtra("doctor", doctor);
                                                openViewActivityForResult(intent, 1004);
                                            }
                                        });
                            } else if (error.code == HttpURLConnection.HTTP_CONFLICT) {
                                // 409 and 410 both end in disconnectUser on the app object, using
                                // the view activity's open helper. They differ only in the title
                                // shown.
                                APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title,
                                        error, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertViewActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else if (error.code == HttpURLConnection.HTTP_GONE) {
                                APIError.showAcceptDialog(getActivity(), R.string.error_api_create_doctor_title, error,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertViewActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else {
                                APIError.showRetryDialog(getActivity(), R.string.error_api_create_doctor_title, error,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A retry runs the whole create flow again from the
                                                // start, including the loader and the update call
                                                // that follows.
                                                onDoctorCreated(doctor);
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * Sends one update for the doctor. On success it hides the loader and calls the inherited
     * refresh, and on failure it uses the same status handling as the create flow.
     */
    public void onDoctorUpdated(final Doctor doctor) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        final APIDoctor apiDoctor = new APIDoctor();
        apiDoctor.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), doctor,
                new APIBase.APIUpdateCallbacks<Doctor>() {
                    @Override
                    public void dataUpdated(Doctor result) {
                        if (getActivity() != null) {
                            getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                            refresh();
                        }
                    }

                    @Override
                    public void dataError(APIError error) {
                        if (getActivity() != null) {
                            getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                            // A 400 response reopens AddDoctorView under request code 1005. 409
                            // and 410 disconnect the user. Other statuses retry this same update.
                            if (error.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                                APIError.showEditDialog(getActivity(), R.string.error_api_update_doctor_title, error,
                                        null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = getActivityContainer().getIntent(
                                                        "AddDoctorView");
                                                intent.putExtra("doctor", doctor);
                                                openViewActivityForResult(intent, 1005);
                                            }
                                        });
                            } else if (error.code == HttpURLConnection.HTTP_CONFLICT) {
                                APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title,
                                        error, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertViewActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else if (error.code == HttpURLConnection.HTTP_GONE) {
                                APIError.showAcceptDialog(getActivity(), R.string.error_api_update_doctor_title, error,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ExpertApplication) getApplication()).disconnectUser(getActivity(),
                                                        ((ExpertViewActivity) getActivity()).getOpenHelper());
                                            }
                                        });
                            } else {
                                APIError.showRetryDialog(getActivity(), R.string.error_api_update_doctor_title, error,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onDoctorUpdated(doctor);
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * Builds a pathology for the signed-in user, named after the chosen type and linked to it, and
     * creates it on the server.
     */
    public void onPathologyTypeCreated(PathologyType pathologyType) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        Pathology pathology = new Pathology();
        pathology.name = pathologyType.name;
        pathology.type = pathologyType;
        pathology.user = ((ExpertApplication) getApplication()).user;
        // Picks the open helper by host activity type. It is copied into a final local so the
        // callback can reach it.
        SQLiteOpenHelper oh = null;
        if (getActivity() instanceof ExpertMainActivity) {
            oh = ((ExpertMainActivity) getActivity()).getOpenHelper();
        } else {
            oh = ((ExpertViewActivity) getActivity()).getOpenHelper();
        }
        APIPathology apiPathology = new APIPathology();
        final SQLiteOpenHelper helper = oh;
        apiPathology.create(getActivity(), oh, pathology, new APIBase.APICreateCallbacks<Pathology>() {
            @Override
            public void dataSaved(Pathology result) {
                if (getActivity() != null) {
                    // After the create succeeds, all of the user's pathologies are read from the
                    // local database and the selector is reopened. The new pathology then appears
                    // there unticked, ready to be chosen.
                    PathologyManager pathologyManager = new PathologyManager(helper);
                    pathologyManager.findAllByUser(((ExpertApplication) getApplication()).user,
                            new DBManager.DBFindAllCallbacks<Pathology>() {
                                @Override
                                public void dataFound(List<Pathology> pathologies) {
                                    if (getActivity() != null) {
                                        // The loader stays up until that database read returns,
                                        // not just until the server responds.
                                        getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                                        showPathologySelector(pathologies);
                                    }
                                }
                            });
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddMedicationView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // Unlike the doctor flows, a failed create shows one generic error dialog with
                    // no retry or disconnect choice.
                    APIError.showDialog(getActivity(), R.string.error_api_create_pathology_title, error);
                }
            }
        });
    }

    /**
     * Decodes the photo before storing its path, so the medication only takes a path that gave a
     * bitmap here. A failed decode leaves the previous photo and path in place.
     */
    public void onTakePhotoFinished(String photoFile) {
        if (Utils.hasValue(photoFile)) {
            Log.d(CLASSTAG, "[onTakePhotoFinished] " + photoFile);
            int width = (int) getResources().getDimension(R.dimen.form_take_photo_width);
            int height = (int) getResources().getDimension(R.dimen.form_take_photo_height);
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(photoFile, width, height, null);
            Log.d(CLASSTAG, "[onTakePhotoFinished] " + (bitmap != null ? "true" : "false"));
            if (bitmap != null) {
                ((Medication) event).photoFile = photoFile;
                addPhotoButton.setBackgroundDrawable(null);
                addPhotoButton.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Stores the shape and colour exactly as given and redraws them. Unlike drawSelectedPill, no
     * default is put in for a zero value.
     */
    public void onCustomPillsFinished(int resourceSelected, int resourceColorSelected) {
        ((Medication) event).resourcePillColor = resourceColorSelected;
        ((Medication) event).resourcePill = resourceSelected;
        drawSelectedPill((Medication) event);
    }
}
