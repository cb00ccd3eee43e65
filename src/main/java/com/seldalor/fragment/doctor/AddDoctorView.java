/*
 * Edits a single Doctor received as the "doctor" argument and returns it to the calling activity
 * as a RESULT_OK result under the same key. initCommonViews binds the widgets, then
 * onActivityCreated fills them from the doctor: the type spinner, the text fields, medication and
 * control pickers loaded asynchronously from the local database, and the appointment and reminder
 * fields. Every listener writes straight into the shared doctor object, so the save button only
 * has to copy the text fields before finishing. Appointment entry chains a date picker, a time
 * picker and a calendar prompt, guarded by two flags. Medications and controls created from here
 * are sent to the API and then linked to the doctor.
 */
package com.seldalor.fragment.doctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIControl;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.APIMedication;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ControlManager;
import com.seldalor.db.MedicationManager;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment screen for creating or modifying a doctor or a center. Deprecation warnings are
 * suppressed for the older calls used below: setBackgroundDrawable, getDrawable, setCurrentHour
 * and setCurrentMinute.
 */
@SuppressWarnings("deprecation")
public class AddDoctorView extends BaseView {

    /**
     * Working copy that every listener edits in place. Its type, dates, calendar flag, medications
     * and controls are already current when save copies in the text fields.
     */
    protected Doctor doctor;

    protected TextView sectionNameView;

    protected Button saveButton;
    /**
     * The tag holds a Boolean read by onClickDateButton: true sends the click to
     * onDateCalendarDeactivate, false sends it to onDateCalendarActivate. The on/off icon is
     * swapped alongside the tag.
     */
    protected ImageView addDateButton;
    /**
     * The tag holds a Boolean read by onClickDateNotificationButton: true means no reminder is
     * active, so a click starts one; false means a reminder is on, so a click clears it.
     */
    protected ImageView addNotificationDateButton;

    protected Spinner inputProfesional;
    protected TextView nameView;
    protected TextView phoneView;
    protected TextView addressView;
    /**
     * Leaving this field with a value starts a server lookup by code in onCodeFocusChangeListener,
     * and the result may switch the form between doctor and center.
     */
    protected EditText codeView;
    /**
     * A click opens the multi-choice medication dialog only after drawMedicationField's database
     * query has returned and attached the listener. The text lists the linked medications.
     */
    protected TextView inputMedications;
    /**
     * Works like inputMedications for controls; its click listener is attached only when
     * drawControlField's query answers.
     */
    protected TextView inputControls;
    protected TextView notesView;
    /**
     * Shows the appointment as dd.MM.yyyy - HH:mm, or the empty prompt. Clicking it restarts date
     * selection.
     */
    protected TextView calendarDate;
    /**
     * Reminder summary: the day-choice label, then the reminder's HH:mm. It is hidden while no
     * reminder is set.
     */
    protected TextView inputNofity;

    /**
     * Spinner adapter over the values of Doctor.mapTypes. Position i corresponds to the i-th key
     * of the same map.
     */
    protected ArrayAdapter<String> professionalTypes;
    /**
     * Two-entry list from notificaciones_entries. Index 0 labels a reminder within a day of the
     * appointment and index 1 one a day earlier. drawCalendarNotification rebuilds it, and the
     * reminder dialog's spinner shares it.
     */
    protected ArrayAdapter<String> inputNotifyAdapter;

    /**
     * Date chosen in the date picker, held here until the time picker's onTimeSet combines it with
     * hour and minute. monthOfYear is zero-based, as DatePickerDialog delivers it and Calendar.set
     * expects it.
     */
    protected int year;
    protected int monthOfYear;
    protected int dayOfMonth;

    /**
     * Working values of the reminder dialog. They are seeded from the current reminder or
     * appointment, updated live by its time picker and spinner, and read only when OK is pressed.
     */
    private int hourSelected;
    private int minuteSelected;
    private int notifyDaySelected;

    /**
     * Set once dateSetListener has acted or the date dialog's negative button was pressed, so
     * further onDateSet calls for the same dialog are ignored. onDateActivate resets it to false
     * right after showing each date dialog.
     */
    private boolean dateFired = false;
    /**
     * Same guard for timeSetListener. It is cleared when onDateSet opens a time dialog, and set
     * after the first handled onTimeSet or on the time dialog's negative button.
     */
    private boolean timeFired = false;

    @Override
    protected void handleArguments() {
        // Every later step dereferences doctor, so the fragment requires a "doctor" parcelable
        // argument. An id above 0 is treated as an existing record, with the modify header; id 0
        // is treated as new, with all medications and controls preselected.
        if(getArguments() != null) {
            this.doctor = getArguments().getParcelable("doctor");
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);

        if (view != null) {

            this.sectionNameView = (TextView) view.findViewById(R.id.section_header);
            // Only existing doctors (id above 0) get a modify title, chosen by center versus any
            // other type. New ones keep the layout's default header.
            if(this.doctor.id > 0) {
                if(this.doctor.type == Doctor.TYPE_CENTRO) {
                    this.sectionNameView.setText(R.string.doctores_modify_header_centro_title);
                } else {
                    this.sectionNameView.setText(R.string.doctores_modify_header_title);
                }
            }

            this.saveButton = (Button) view.findViewById(R.id.btn_guardar);
            this.saveButton.setOnClickListener(this.onClickSaveButton);

            this.addDateButton = (ImageView) view.findViewById(R.id.agendar);
            // Both toggle buttons start with a true tag. drawCalendar and drawCalendarNotification
            // overwrite tags and icons from the doctor's dates in onActivityCreated.
            this.addDateButton.setTag(true);
            this.addDateButton.setOnClickListener(onClickDateButton);

            this.addNotificationDateButton = (ImageView) view.findViewById(R.id.notificaciones);
            this.addNotificationDateButton.setTag(true);
            this.addNotificationDateButton.setOnClickListener(onClickDateNotificationButton);

            this.inputProfesional = (Spinner) view.findViewById(R.id.input_profesional);
            this.nameView = (TextView) view.findViewById(R.id.input_nombre);
            this.phoneView = (TextView) view.findViewById(R.id.input_telefono);
            this.addressView = (TextView) view.findViewById(R.id.input_direccion);
            this.codeView = (EditText) view.findViewById(R.id.input_codigo);
            this.codeView.setOnFocusChangeListener(onCodeFocusChangeListener);
            this.inputMedications = (TextView) view.findViewById(R.id.input_medications);
            this.inputControls = (TextView) view.findViewById(R.id.input_controls);
            this.notesView = (TextView) view.findViewById(R.id.input_comentarios);

            this.calendarDate = (TextView) view.findViewById(R.id.input_date);
            this.calendarDate.setOnClickListener(onClickCalendarDateListener);

            this.inputNofity = (TextView) view.findViewById(R.id.input_notificaciones);
            this.inputNofity.setOnClickListener(onClickCalendarNotifyDateListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: drawProfessional attaches the type listener, and drawCalendarNotification
        // builds inputNotifyAdapter, which showNotificationDialog needs later. The medication and
        // control draws return before their queries finish, and their fields fill in when the
        // callbacks run.
        drawProfessional();
        drawDoctorData();
        drawMedicationField();
        drawControlField();
        drawCalendar();
        drawCalendarNotification();
    }

    /**
     * Reflects doctor.date. A positive timestamp shows the formatted date with the active calendar
     * icon; 0 shows the empty prompt with the inactive icon. Either way the calendar button's tag
     * ends true, so its next click goes to onDateCalendarDeactivate.
     */
    private void drawCalendar() {
        if (this.doctor.date > 0) {
            this.calendarDate.setText(DateFormatUtils.dateToString(this.doctor.date, "dd.MM.yyyy - HH:mm"));
            this.calendarDate.setTag(false);

            this.addDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_agendar));
            this.addDateButton.setTag(true);
        } else {
            this.calendarDate.setText(R.string.doctores_proxima_cita_empty);
            this.calendarDate.setTag(true);

            this.addDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_agendar_off));
            this.addDateButton.setTag(true);
        }
    }

    private void drawCalendarNotification() {
        // Below Honeycomb the plain item layout is used and a separate dropdown layout is set.
        // Later versions use the platform dropdown item layout for both.
        int res = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.layout.simple_spinner_item : android.R.layout.simple_spinner_dropdown_item;
        this.inputNotifyAdapter = new ArrayAdapter<>(getActivity(), res, getResources().getStringArray(R.array.notificaciones_entries));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.inputNotifyAdapter.setDropDownViewResource(R.layout.dropdown_item);
        }

        // The reminder is shown only when both the appointment and the reminder are set. If either
        // is 0, the field is hidden and emptied and the alarm button goes back to off with a true
        // tag.
        if (this.doctor.date > 0 && this.doctor.notifyDate > 0) {
            this.inputNofity.setVisibility(View.VISIBLE);

            this.addNotificationDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_alarma_on));
            this.addNotificationDateButton.setTag(false);

            // The label index comes from the gap between the two timestamps: under DAY_IN_MILLIS
            // (86,400,000 ms) gives entry 0, otherwise entry 1. Example: appointment 15 Mar 10:30
            // and reminder 14 Mar 09:00 are 25.5 h apart, so entry 1 is shown followed by " -
            // 09:00".
            this.inputNofity.setText(((Math.abs(this.doctor.date - this.doctor.notifyDate) < DateUtils.DAY_IN_MILLIS)
                    ? this.inputNotifyAdapter.getItem(0)
                    : this.inputNotifyAdapter.getItem(1)) + " - " + DateFormatUtils.dateToString(this.doctor.notifyDate, "HH:mm"));
        } else {
            this.inputNofity.setVisibility(View.GONE);
            this.inputNofity.setText("");

            this.addNotificationDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_alarma_off));
            this.addNotificationDateButton.setTag(true);
        }
    }

    /**
     * Loads every medication of the signed-in user, marks which ones are linked to the doctor,
     * wires the field's click to the selector and syncs doctor.medications. It runs again after a
     * medication is created, so the new one appears checked.
     */
    private void drawMedicationField() {
        final MedicationManager dbManager = new MedicationManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        dbManager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Medication>() {
            @Override
            public void dataFound(final List<Medication> medications) {

                // The query answers asynchronously. If the fragment was detached meanwhile,
                // getActivity() is null and nothing is drawn.
                if (getActivity() == null) {
                    return;
                }

                // One flag per user medication, at the same index as the list. A new doctor (id 0)
                // with no medications gets every flag checked, so drawMedications links them all;
                // otherwise a flag is checked only if its id matches one already on the doctor.
                // Example: the user has ids 3, 5 and 9 and the doctor holds 5, so the flags are
                // false, true, false.
                final boolean checkedMedications[] = new boolean[medications.size()];
                for (int i = 0; i < medications.size(); i++) {
                    if (doctor.medications.isEmpty() && doctor.id == 0) {
                        checkedMedications[i] = true;
                    } else {
                        for (Medication doctorMedication : doctor.medications) {
                            if (doctorMedication.id == medications.get(i).id) {
                                checkedMedications[i] = true;
                                break;
                            }
                        }
                    }
                }

                // The listener captures this list and this array. The selector dialog mutates the
                // same array, so toggles persist between openings while this listener stays
                // attached.
                inputMedications.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMedicationSelector(medications, checkedMedications);
                    }
                });

                // Runs at once so the field text and doctor.medications match the initial flags.
                drawMedications(medications, checkedMedications);
            }

        });
    }

    /**
     * Each toggle writes straight into checkedMedications, and only OK pushes the flags into
     * doctor.medications through drawMedications. Dismissing the dialog keeps the changed flags
     * but leaves the doctor's list as it was.
     */
    private void showMedicationSelector(final List<Medication> medications, final boolean[] checkedMedications) {
        String labelMedications[] = new String[medications.size()];
        for (int i = 0; i < medications.size(); i++) {
            // Each name is lowercased in the device locale and then passed through
            // StringUtils.capitalize. Index i matches medications.get(i).
            labelMedications[i] = StringUtils.capitalize(medications.get(i).name.toLowerCase(Locale.getDefault()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.doctors_select_medicacion_title);
        builder.setMultiChoiceItems(labelMedications, checkedMedications, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                checkedMedications[i] = b;
            }
        });
        // Opens AddMedicationView for a blank medication owned by the current user, started for a
        // result with REQUEST_CODE_DOCTOR_ADD_MEDICATION. This dialog does not wait for that
        // result.
        builder.setNeutralButton(R.string.doctors_create_medication, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Medication medication = new Medication();
                medication.user = ((ExpertApplication) getApplication()).user;
                Intent intent = getActivityContainer().getIntent("AddMedicationView");
                intent.putExtra("medication", medication);
                openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_DOCTOR_ADD_MEDICATION);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                drawMedications(medications, checkedMedications);
            }
        });
        builder.show();
    }

    /**
     * Linear search by id that returns the index in medications, or -1. If ids repeat, the first
     * match wins.
     */
    private int foundMedication(Medication medicationToFound, List<Medication> medications) {
        int found = -1;
        for (int i = 0; i < medications.size(); i++) {
            if (medicationToFound.id == medications.get(i).id) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Two passes. First, doctor.medications is made to agree with the flags: a checked item is
     * added only if its id is absent and an unchecked one removed only if present, so neither step
     * creates duplicates. Second, the field text is rebuilt. Doctor medications missing from the
     * user's list are left untouched.
     */
    private void drawMedications(List<Medication> medications, boolean[] checkedMedications) {
        int pos;
        for (int i = 0; i < checkedMedications.length; i++) {
            pos = foundMedication(medications.get(i), this.doctor.medications);
            if (checkedMedications[i]) {
                if (pos < 0) {
                    this.doctor.medications.add(medications.get(i));
                }
            } else {
                if (pos >= 0) {
                    this.doctor.medications.remove(pos);
                }
            }
        }

        // Names are joined with ", ", with no separator after the last. Each piece is the name
        // plus its separator, lowercased and then capitalized.
        String medicationLabels = "";
        for (int i = 0; i < this.doctor.medications.size(); i++) {
            medicationLabels = medicationLabels.concat(
                    StringUtils.capitalize((this.doctor.medications.get(i).name
                            + ((i == this.doctor.medications.size() - 1) ? "" : ", ")).toLowerCase(Locale.getDefault())));
        }
        // With no linked medications the string stays empty, and the selector title is shown as a
        // placeholder.
        medicationLabels = Utils.hasValue(medicationLabels) ? medicationLabels : getString(R.string.doctors_select_medicacion_title);

        this.inputMedications.setText(medicationLabels);
    }

    /**
     * Same flow as drawMedicationField for the user's controls: query, derive flags (all checked
     * for a new doctor with no controls), attach the selector and sync doctor.controls. It runs
     * again after a control is created and linked.
     */
    private void drawControlField() {
        final ControlManager controlManager = new ControlManager(((ExpertViewActivity) getActivity()).getOpenHelper());
        controlManager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
            @Override
            public void dataFound(final List<Control> controls) {

                // A detached fragment skips drawing, as in drawMedicationField.
                if (getActivity() == null) {
                    return;
                }

                // Index-aligned flags; matching is by control id.
                final boolean checkedControls[] = new boolean[controls.size()];
                for (int i = 0; i < controls.size(); i++) {
                    if (doctor.controls.isEmpty() && doctor.id == 0) {
                        checkedControls[i] = true;
                    } else {
                        for (Control doctorControl : doctor.controls) {
                            if (doctorControl.id == controls.get(i).id) {
                                checkedControls[i] = true;
                                break;
                            }
                        }
                    }
                }

                inputControls.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showControlSelector(controls, checkedControls);
                    }
                });

                drawControls(controls, checkedControls);
            }
        });
    }

    /**
     * Same dialog pattern as showMedicationSelector for controls: toggles write into
     * checkedControls, and only OK syncs doctor.controls.
     */
    private void showControlSelector(final List<Control> controls, final boolean[] checkedControls) {
        String labelControls[] = new String[controls.size()];
        for (int i = 0; i < controls.size(); i++) {
            // Three types take their label from the typeName field, and every other type from
            // getTypeName(). The "Control de " prefix is a literal here rather than a string
            // resource.
            if (controls.get(i).type == Control.TYPE_DOLOR || controls.get(i).type == Control.TYPE_EJERCICIO || controls.get(i).type == Control.TYPE_PERSONALIZADO) {
                labelControls[i] = "Control de " + controls.get(i).typeName;
            } else {
                labelControls[i] = "Control de " + controls.get(i).getTypeName();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.doctors_select_control_title);
        builder.setMultiChoiceItems(labelControls, checkedControls, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                checkedControls[i] = b;
            }
        });
        // Before opening AddControlView, the user's controls are read again so the new screen gets
        // typesSelected: one entry per existing control, with repeats kept.
        builder.setNeutralButton(R.string.doctors_create_control, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final ArrayList<Integer> typesSelected = new ArrayList<Integer>();

                ControlManager manager = new ControlManager(((ExpertViewActivity)getActivity()).getOpenHelper());
                manager.findAllByUser(((ExpertApplication)getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
                    @Override
                    public void dataFound(List<Control> items) {

                        if(getActivity() == null) {
                            return;
                        }

                        // A null or empty result passes an empty list.
                        if(items != null && !items.isEmpty()) {
                            typesSelected.clear();
                            for(Control c : items) {
                                typesSelected.add(c.type);
                            }
                        }

                        // A fresh control owned by the current user, opened for a result with
                        // REQUEST_CODE_DOCTOR_ADD_CONTROL.
                        Control control = new Control();
                        control.user = ((ExpertApplication)getApplication()).user;
                        Intent intent = getActivityContainer().getIntent("AddControlView");
                        intent.putExtra("control", control);
                        intent.putExtra("typesSelected", typesSelected);
                        openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_DOCTOR_ADD_CONTROL);
                    }
                });
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                drawControls(controls, checkedControls);
            }
        });
        builder.show();
    }

    /**
     * Id search that returns the index or -1, used by drawControls the way foundMedication is
     * used.
     */
    private int foundControl(Control controlToFound, List<Control> controls) {
        int found = -1;
        for (int i = 0; i < controls.size(); i++) {
            if (controlToFound.id == controls.get(i).id) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Same add-if-absent, remove-if-present sync as drawMedications, followed by the field text.
     */
    private void drawControls(List<Control> controls, boolean[] checkedControls) {
        int pos;
        for (int i = 0; i < checkedControls.length; i++) {
            pos = foundControl(controls.get(i), this.doctor.controls);
            if (checkedControls[i]) {
                if (pos < 0) {
                    this.doctor.controls.add(controls.get(i));
                }
            } else {
                if (pos >= 0) {
                    this.doctor.controls.remove(pos);
                }
            }
        }

        String controlLabels = "";
        for (int i = 0; i < this.doctor.controls.size(); i++) {
            // Labels follow showControlSelector's rule and are joined with ", ". Unlike medication
            // names, they are not lowercased.
            if (this.doctor.controls.get(i).type == Control.TYPE_DOLOR || this.doctor.controls.get(i).type == Control.TYPE_EJERCICIO || this.doctor.controls.get(i).type == Control.TYPE_PERSONALIZADO) {
                controlLabels = controlLabels.concat("Control de " + this.doctor.controls.get(i).typeName
                        + ((i == this.doctor.controls.size() - 1) ? "" : ", "));
            } else {
                controlLabels = controlLabels.concat("Control de " + this.doctor.controls.get(i).getTypeName()
                        + ((i == this.doctor.controls.size() - 1) ? "" : ", "));
            }
        }
        // An empty result shows the control selector title as a placeholder.
        controlLabels = Utils.hasValue(controlLabels) ? controlLabels : getString(R.string.doctors_select_control_title);

        this.inputControls.setText(controlLabels);
    }

    /**
     * Copies the text values straight into the views. The type, dates and lists are drawn by their
     * own methods.
     */
    private void drawDoctorData() {
        this.nameView.setText(this.doctor.name);
        this.phoneView.setText(this.doctor.phone);
        this.addressView.setText(this.doctor.address);
        this.codeView.setText(this.doctor.code);
        this.notesView.setText(this.doctor.notes);
    }

    /**
     * Fills the type spinner from the values of Doctor.mapTypes and selects the doctor's current
     * type by comparing labels. onProfessionalTypeItemSelected maps the index back through
     * keySet(), so it relies on keySet() and values() giving the same order.
     */
    private void drawProfessional() {
        String[] data = Doctor.mapTypes.values().toArray(new String[Doctor.mapTypes.values().size()]);
        this.professionalTypes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_view, data);
        this.inputProfesional.setAdapter(this.professionalTypes);
        this.inputProfesional.setOnItemSelectedListener(this.onProfessionalTypeItemSelected);

        // Requires doctor.type to be a key of mapTypes, since get() on an absent key returns null
        // before equals is called. If two types share a label, the first wins. The selection is
        // made after the listener is attached, so onProfessionalTypeItemSelected shows the
        // matching form.
        for (int i = 0; i < data.length; i++) {
            if (Doctor.mapTypes.get(this.doctor.type).equals(data[i])) {
                this.inputProfesional.setSelection(i);
                break;
            }
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_doctor_view;
    }

    /**
     * Validates the form, copies the five text fields into doctor, sets RESULT_OK with the
     * "doctor" extra and finishes the activity. Center types need one extra confirmation.
     * Cancelling it keeps the screen open, with the copied values already in doctor.
     */
    public View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Save doctor
            if (checkDoctorForm()) {
                // Set information in doctor object
                doctor.name = nameView.getText().toString();
                doctor.phone = phoneView.getText().toString();
                doctor.address = addressView.getText().toString();
                doctor.code = codeView.getText().toString();
                doctor.notes = notesView.getText().toString();

                if (doctor.type == Doctor.TYPE_CENTRO) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.centros_add_centro_title, R.string.centros_add_centro_message,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("doctor", doctor);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    }), new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("doctor", doctor);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Only the name is required. On failure the hint is replaced by the required label, which is
     * visible only while the field is empty; no toast appears.
     */
    protected boolean checkDoctorForm() {
        boolean op = true;
        if (!Utils.hasValue(this.nameView)) {
            this.nameView.setHint(R.string.form_nombre_required_label);
            op = false;
        }
        return op;
    }

    /**
     * Routes the click by the button's tag (see addDateButton). The cast needs a Boolean tag, and
     * every setTag on this button stores one.
     */
    public View.OnClickListener onClickDateButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((Boolean) v.getTag()) {
                onDateCalendarDeactivate();
            } else {
                onDateCalendarActivate();
            }
        }
    };

    /**
     * Reopens date selection. The current doctor.date only decides the negative button's label in
     * onDateActivate.
     */
    public View.OnClickListener onClickCalendarDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDateActivate(doctor.date);
        }
    };

    /**
     * Starts the date-then-time chain. The picker opens on today's date, and date only picks the
     * negative label: form_borrar_label when an appointment exists, form_cancelar_label otherwise.
     * That button and cancelling the dialog both clear the appointment through onDateDeactivate.
     */
    protected void onDateActivate(long date) {
        DatePickerDialog dialog = new DatePickerDialog(getActivityContainer(),
                dateSetListener,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        if (dialog != null) {
            dialog.setTitle(R.string.doctores_proxima_cita);

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    (date > 0) ? getString(R.string.form_borrar_label) : getString(R.string.form_cancelar_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dateFired is set first, so an onDateSet delivered for this same
                            // dialog after the button press is ignored.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dateFired = true;
                                onDateDeactivate();
                            }
                        }
                    });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDateDeactivate();
                }
            });

            dialog.show();
            // Reset after show so that this dialog's first onDateSet is handled.
            this.dateFired = false;
        }
    }

    /**
     * Clearing the appointment also clears the reminder, because a reminder is only shown together
     * with an appointment.
     */
    protected void onDateDeactivate() {
        this.doctor.date = 0;
        drawCalendar();
        onDateNotificationDeactivate();
    }

    /**
     * Date and time pickers
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Second step of the chain. It combines the stored year, month and day with the chosen
        // time into doctor.date, shows it, drops any previous reminder, then asks whether to put
        // the appointment in the calendar.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!timeFired) {
                // Calendar.set with five fields keeps the current time's seconds and milliseconds,
                // so doctor.date carries them too. Example: day 15, month index 2 (March), 10:30,
                // picked while the clock reads xx:xx:42.123, gives 15 March 10:30:42.123.
                Calendar dateToStart = Calendar.getInstance();
                dateToStart.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                doctor.date = dateToStart.getTimeInMillis();
                calendarDate.setText(DateFormatUtils.dateToString(dateToStart.getTime(), "dd.MM.yyyy - HH:mm"));
                calendarDate.setTag(true);

                // Any reminder was relative to the old appointment, so it is cleared and hidden.
                onDateNotificationDeactivate();

                // "No" runs onDateCalendarDeactivate, which now sees doctor.date above 0 and sets
                // doctor.calendar false. "Yes" sets it true.
                AlertDialogUtils.showAlertDialog(getActivity(), R.string.doctores_notificaciones_agendar_title, R.string.doctores_notificaciones_agendar_message,
                        null,
                        new AlertDialogUtils.AlertDialogButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDateCalendarDeactivate();
                            }
                        }),
                        new AlertDialogUtils.AlertDialogButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDateCalendarActivate();
                            }
                        })
                );

                // Marks the time as handled, so repeated onTimeSet calls for this dialog do
                // nothing.
                timeFired = true;
            }
        }
    };

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // First step of the chain. It stores the picked date in the fields and opens a 24-hour
        // time picker set to the current hour and minute.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!dateFired) {

                AddDoctorView.this.year = year;
                AddDoctorView.this.monthOfYear = monthOfYear;
                AddDoctorView.this.dayOfMonth = dayOfMonth;

                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivityContainer(),
                        timeSetListener,
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE),
                        true);

                if (timePickerDialog != null) {
                    timePickerDialog.setTitle(R.string.doctores_proxima_hour_cita);

                    // The negative button and cancelling both clear the appointment. The button
                    // also sets timeFired, so a later onTimeSet from this dialog is ignored.
                    timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.form_cancelar_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        timeFired = true;
                                        onDateDeactivate();
                                    }
                                }
                            });

                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onDateDeactivate();
                        }
                    });

                    timePickerDialog.show();
                }

                // The guards are updated after the time dialog is shown: the date dialog is now
                // spent, and the new time dialog starts unhandled.
                dateFired = true;
                timeFired = false;
            }
        }
    };

    public View.OnClickListener onClickDateNotificationButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A true tag (no reminder) starts one; a false tag removes it.
            if ((Boolean) v.getTag()) {
                onDateNotificationActivate();
            } else {
                onDateNotificationDeactivate();
            }
        }
    };

    protected void onDateNotificationActivate() {
        // An appointment is needed first; without one only a toast appears. The reminder dialog
        // opens only when no reminder exists yet, and then the field is shown and the alarm button
        // set on. If that dialog's negative button is pressed, onDateNotificationDeactivate hides
        // the field again.
        if (this.doctor.date > 0) {
            if(doctor.notifyDate == 0) {
                showNotificationDialog();
            }
            this.inputNofity.setVisibility(View.VISIBLE);
            this.addNotificationDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_alarma_on));
            this.addNotificationDateButton.setTag(false);
        } else {
            Toast.makeText(getActivity(), R.string.doctores_notificaciones_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the reminder and redraws, which hides the field and sets the alarm button back to
     * off.
     */
    private void onDateNotificationDeactivate() {
        this.doctor.notifyDate = 0;
        drawCalendarNotification();
    }

    /**
     * Turns calendar export off only when an appointment exists. Otherwise it shows an error toast
     * and leaves the button unchanged.
     */
    private void onDateCalendarDeactivate() {
        if (this.doctor.date > 0) {
            this.addDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_agendar_off));
            this.addDateButton.setTag(false);
            this.doctor.calendar = false;
        } else {
            Toast.makeText(getActivity(), R.string.doctores_notificaciones_calendar_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unconditional: doctor.calendar becomes true even without an appointment.
     */
    private void onDateCalendarActivate() {
        this.addDateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_agendar));
        this.addDateButton.setTag(true);
        this.doctor.calendar = true;
    }

    /**
     * Sends a control created in AddControlView to the API, updates it, then links it. The loader
     * key "dialog_" + view name + fragment id must match in every showLoader and hideLoader pair.
     * Each error path hides the loader first.
     */
    public void onControlCreated(final Control control) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        final APIControl apiControl = new APIControl();
        apiControl.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), control, new APIBase.APICreateCallbacks<Control>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // A 400 reopens AddControlView under request code 1007, with the same control
                    // and a fresh list of used types. Any other code offers a retry that restarts
                    // this whole method.
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ArrayList<Integer> typesSelected = new ArrayList<Integer>();

                                ControlManager manager = new ControlManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                                manager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
                                    @Override
                                    public void dataFound(List<Control> items) {
                                        if (getActivity() != null) {
                                            if (items != null && !items.isEmpty()) {
                                                typesSelected.clear();
                                                for (Control c : items) {
                                                    typesSelected.add(c.type);
                                                }
                                            }
                                            Intent intent = getActivityContainer().getIntent("AddControlView");
                                            intent.putExtra("control", control);
                                            intent.putExtra("typesSelected", typesSelected);
                                            openViewActivityForResult(intent, 1007);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_create_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onControlCreated(control);
                            }
                        });
                    }
                }
            }

            // The control returned by the create shadows the outer parameter, and it is the one
            // updated and linked from here on.
            @Override
            public void dataSaved(final Control control) {
                if (getActivity() != null) {
                    // A successful create is followed by an update of the same control. The
                    // control is linked to the doctor when that succeeds or is retried.
                    apiControl.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), control, new APIBase.APIUpdateCallbacks<Control>() {
                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                                // A 400 here reopens the editor under 1008. Other errors retry
                                // through onControlUpdated after adding the control to
                                // doctor.controls, because that method ends with refresh() and
                                // never links it.
                                if (error.code == 400) {
                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_control_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final ArrayList<Integer> typesSelected = new ArrayList<Integer>();

                                            ControlManager manager = new ControlManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                                            manager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
                                                @Override
                                                public void dataFound(List<Control> items) {
                                                    if (getActivity() != null) {
                                                        if (items != null && !items.isEmpty()) {
                                                            typesSelected.clear();
                                                            for (Control c : items) {
                                                                typesSelected.add(c.type);
                                                            }
                                                        }
                                                        Intent intent = getActivityContainer().getIntent("AddControlView");
                                                        intent.putExtra("control", control);
                                                        intent.putExtra("typesSelected", typesSelected);
                                                        openViewActivityForResult(intent, 1008);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_control_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doctor.controls.add(control);
                                            onControlUpdated(control);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void dataUpdated(Control control) {
                            if (getActivity() != null) {
                                // Added without a duplicate check. drawControlField then queries
                                // again and rebuilds the flags from doctor.controls, so the new
                                // control shows as checked.
                                doctor.controls.add(control);
                                getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                                drawControlField();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Updates an existing control on the API. Success hides the loader and calls refresh(). A 400
     * reopens AddControlView under 1008 with the used types, and other errors retry this method
     * with the same control. doctor.controls is not touched here.
     */
    public void onControlUpdated(final Control control) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        APIControl apiControl = new APIControl();
        apiControl.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), control, new APIBase.APIUpdateCallbacks<Control>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ArrayList<Integer> typesSelected = new ArrayList<Integer>();

                                ControlManager manager = new ControlManager(((ExpertViewActivity) getActivity()).getOpenHelper());
                                manager.findAllByUser(((ExpertApplication) getApplication()).user, new DBManager.DBFindAllCallbacks<Control>() {
                                    @Override
                                    public void dataFound(List<Control> items) {
                                        if (getActivity() != null) {
                                            if (items != null && !items.isEmpty()) {
                                                typesSelected.clear();
                                                for (Control c : items) {
                                                    typesSelected.add(c.type);
                                                }
                                            }
                                            Intent intent = getActivityContainer().getIntent("AddControlView");
                                            intent.putExtra("control", control);
                                            intent.putExtra("typesSelected", typesSelected);
                                            openViewActivityForResult(intent, 1008);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_control_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onControlUpdated(control);
                            }
                        });
                    }
                }
            }

            @Override
            public void dataUpdated(Control control) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }
        });
    }

    /**
     * Creates a medication, then updates it; once the update succeeds it is linked to the doctor
     * and the field rebuilt, and a retried update links it too. A 400 on the create reopens the
     * editor under 1002, and a 400 on the update under 1003.
     */
    public void onMedicationCreated(final Medication medication) {
        // This key must equal the one passed to hideLoader in each callback below.
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        final APIMedication apiMedication = new APIMedication();
        apiMedication.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), medication, new APIBase.APICreateCallbacks<Medication>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // Failures of the create itself; a retry restarts onMedicationCreated from the
                    // create step.
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_create_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddMedicationView");
                                intent.putExtra("medication", medication);
                                openViewActivityForResult(intent, 1002);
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

            // The medication returned by the create shadows the outer parameter and is the one
            // updated and linked.
            @Override
            public void dataSaved(final Medication medication) {
                if (getActivity() != null) {
                    apiMedication.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), medication, new APIBase.APIUpdateCallbacks<Medication>() {
                        @Override
                        public void dataError(APIError error) {
                            if (getActivity() != null) {
                                getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                                if (error.code == 400) {
                                    APIError.showEditDialog(getActivity(), R.string.error_api_create_medication_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = getActivityContainer().getIntent("AddMedicationView");
                                            intent.putExtra("medication", medication);
                                            openViewActivityForResult(intent, 1003);
                                        }
                                    });
                                } else {
                                    APIError.showRetryDialog(getActivity(), R.string.error_api_create_medication_relations_title, error, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Added before onMedicationUpdated, because that
                                            // method ends with refresh() and never links the
                                            // medication itself.
                                            doctor.medications.add(medication);
                                            onMedicationUpdated(medication);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void dataUpdated(Medication medication) {
                            if (getActivity() != null) {
                                // No duplicate check here. drawMedicationField then rebuilds the
                                // flags from doctor.medications, so the new entry shows checked.
                                doctor.medications.add(medication);
                                getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                                drawMedicationField();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Counterpart of onControlUpdated for medications. A 400 reopens AddMedicationView under 1003,
     * other errors retry, and success hides the loader and calls refresh().
     */
    public void onMedicationUpdated(final Medication medication) {
        getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
        APIMedication apiMedication = new APIMedication();
        apiMedication.update(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), medication, new APIBase.APIUpdateCallbacks<Medication>() {
            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    if (error.code == 400) {
                        APIError.showEditDialog(getActivity(), R.string.error_api_update_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getActivityContainer().getIntent("AddMedicationView");
                                intent.putExtra("medication", medication);
                                openViewActivityForResult(intent, 1003);
                            }
                        });
                    } else {
                        APIError.showRetryDialog(getActivity(), R.string.error_api_update_medication_title, error, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onMedicationUpdated(medication);
                            }
                        });
                    }
                }
            }

            @Override
            public void dataUpdated(Medication medication) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(AddDoctorView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }
        });
    }

    /**
     * Tapping the reminder summary reopens the reminder dialog with the current values.
     */
    protected View.OnClickListener onClickCalendarNotifyDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNotificationDialog();
        }
    };

    /**
     * Looks the code up through APIDoctor and switches the form. A center result shows the center
     * form; anything else, including a null result or an error, shows the doctor form. The
     * callback's doctor parameter shadows the field.
     */
    public View.OnFocusChangeListener onCodeFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Both conditions are needed: gaining focus or leaving an empty code sends no request.
            if (!hasFocus && Utils.hasValue(codeView.getText().toString())) {
                final APIDoctor apiDoctor = new APIDoctor();
                apiDoctor.findDoctorByCode(getActivity(), codeView.getText().toString(), doctor, new APIBase.APIReadCallbacks<Doctor>() {
                    @Override
                    public void dataReaded(Doctor doctor) {
                        if (getActivity() != null) {
                            if (doctor != null && doctor.type == Doctor.TYPE_CENTRO) {
                                showFormCenter();
                            } else {
                                showFormDoctor();
                            }
                        }
                    }

                    @Override
                    public void dataError(APIError apiError) {
                        if (getActivity() != null) {
                            showFormDoctor();
                        }
                    }
                });
            }
        }
    };

    /**
     * Builds a dialog with a day spinner above a 24-hour time picker, seeded from the existing
     * reminder or, if there is none, from the appointment time. It uses inputNotifyAdapter, so
     * drawCalendarNotification must have run first.
     */
    private void showNotificationDialog() {
        Calendar dateToNotify = Calendar.getInstance();
        dateToNotify.setTimeInMillis((doctor.notifyDate > 0) ? doctor.notifyDate : doctor.date);

        hourSelected = dateToNotify.get(Calendar.HOUR_OF_DAY);
        minuteSelected = dateToNotify.get(Calendar.MINUTE);
        // Example: with no reminder yet, notifyDate is 0 and the gap equals doctor.date itself,
        // far above a day, so the index is 1. An existing reminder two hours before the
        // appointment gives 0.
        notifyDaySelected = Math.abs(doctor.date - doctor.notifyDate) < DateUtils.DAY_IN_MILLIS ? 0 : 1;

        // 10dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(padding, padding, padding, padding);

        TimePicker tp = new TimePicker(getActivity());
        tp.setIs24HourView(true);
        tp.setCurrentHour(hourSelected);
        tp.setCurrentMinute(minuteSelected);
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hourSelected = hourOfDay;
                minuteSelected = minute;
            }
        });

        Spinner spinner = new Spinner(getActivity());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyDaySelected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(inputNotifyAdapter);
        // The initial selection mirrors notifyDaySelected, so an untouched spinner keeps the
        // derived value.
        spinner.setSelection(notifyDaySelected);

        ll.addView(spinner);
        ll.addView(tp);

        AlertDialogUtils.showAlertDialog(getActivity(), R.string.doctores_notificaciones, 0, ll,
                new AlertDialogUtils.AlertDialogButton((doctor.notifyDate > 0) ? R.string.form_borrar_label : R.string.form_cancelar_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDateNotificationDeactivate();
                    }
                }),
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts from the appointment, not from the old reminder. Index 1 moves
                        // back one day through DAY_OF_YEAR, which a lenient Calendar rolls across
                        // month and year boundaries. Hour and minute then come from the picker,
                        // while seconds and milliseconds stay those of doctor.date. Example:
                        // appointment 15 Mar 10:30, index 1 and 09:00 give 14 Mar 09:00.
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(doctor.date);
                        if (notifyDaySelected == 1) {
                            date.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR) - 1);
                        }
                        date.set(Calendar.HOUR_OF_DAY, hourSelected);
                        date.set(Calendar.MINUTE, minuteSelected);

                        doctor.notifyDate = date.getTimeInMillis();

                        // The label is recomputed from the resulting gap, with the same rule as
                        // drawCalendarNotification. In the example above, 25.5 h gives entry 1.
                        inputNofity.setText(((Math.abs(doctor.date - doctor.notifyDate) < DateUtils.DAY_IN_MILLIS)
                                ? inputNotifyAdapter.getItem(0)
                                : inputNotifyAdapter.getItem(1)) + " - " + DateFormatUtils.dateToString(doctor.notifyDate, "HH:mm"));
                    }
                }));
    }

    /**
     * Maps the spinner position back to a type through the key set's order, then switches between
     * the center form and the doctor form.
     */
    protected AdapterView.OnItemSelectedListener onProfessionalTypeItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            doctor.type = (Integer) Doctor.mapTypes.keySet().toArray()[i];
            if (doctor.type == Doctor.TYPE_CENTRO) {
                showFormCenter();
            } else {
                showFormDoctor();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Hides the appointment block and relabels the name field for a center. If doctor.type is not
     * yet the center type, as after a code lookup, the spinner is moved to the center entry, and
     * the listener then updates doctor.type.
     */
    protected void showFormCenter() {
        if (getView() != null) {
            getView().findViewById(R.id.datos_cita_container).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.label_nombre)).setText(R.string.doctores_nombre_centro);

            // When the call comes from the spinner listener, the type is already set, so the
            // spinner is left alone.
            if (doctor.type == Doctor.TYPE_CENTRO) {
                return;
            }

            String[] data = Doctor.mapTypes.values().toArray(new String[Doctor.mapTypes.values().size()]);
            for (int i = 0; i < data.length; i++) {
                if (Doctor.mapTypes.get(Doctor.TYPE_CENTRO).equals(data[i])) {
                    inputProfesional.setSelection(i);
                    break;
                }
            }
        }

    }

    /**
     * Shows the appointment block and the doctor name label. A spinner that
     * still holds type 8 goes back to the prompt.
     */
    protected void showFormDoctor() {
        if (getView() != null) {
            getView().findViewById(R.id.datos_cita_container).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.label_nombre)).setText(R.string.doctores_nombre);

            // Mirrors showFormCenter: a non-center type was already set by the spinner listener,
            // so nothing more happens.
            if (doctor.type != Doctor.TYPE_CENTRO) {
                return;
            }

            String[] data = Doctor.mapTypes.values().toArray(new String[Doctor.mapTypes.values().size()]);
            for (int i = 0; i < data.length; i++) {
                if (Doctor.mapTypes.get(Doctor.TYPE_NONE).equals(data[i])) {
                    inputProfesional.setSelection(i);
                    break;
                }
            }
        }
    }
}
