/*
 * Lets the user pick a medication start date and either an end date or an open-ended period, then
 * returns both to the calling activity as "dd-MMM-yyyy" text. handleArguments fills the Date and
 * String fields from the fragment arguments, and initCommonViews reads those fields to fill the
 * views and attach the listeners. The start picker, end picker and indeterminate checkbox
 * listeners all share dateToStart and dateToEnd, and each rejects a choice that would put the end
 * before the start. Saving checks the form, then puts the start text and the end text into the
 * result intent, with an empty end when the period is open-ended.
 */
package com.seldalor.fragment.medication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.fragment.BaseView;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MedicationCalendarDayView extends BaseView {

    private static final String CLASSTAG = MedicationCalendarDayView.class.getSimpleName();

    protected String headerTitle;
    /**
     * dateToEndString holds either a formatted date or the not-defined label string, and that
     * label is what marks an open-ended period throughout this class.
     */
    protected String dateToStartString;
    protected Date dateToStart;
    protected String dateToEndString;
    /**
     * Never null after handleArguments with arguments present: it is a parsed date or, when no end
     * is given, the current time.
     */
    protected Date dateToEnd;

    protected Button saveButtonView;
    protected View dateToEndViewContainer;
    protected CheckBox indeterminateView;
    protected TextView dateToStartView;
    protected TextView dateToEndView;

    @Override
    protected void handleArguments() {
        if (getArguments() != null) {
            // header title
            headerTitle = getArguments().getString("headerTitle");

            // date to start
            dateToStartString = getArguments().getString("dateToStart");
            // A missing or empty start argument falls back to local midnight of the current day.
            if (Utils.hasValue(dateToStartString)) {
                // The argument must match the "dd-MMM-yyyy" pattern that this class also uses when
                // it writes dates back out.
                dateToStart = DateFormatUtils.stringToDate(dateToStartString, "dd-MMM-yyyy");
            } else {
                Calendar today = Calendar.getInstance();
                // Picker results below are also built as midnights, so the >= checks between start
                // and end compare whole days.
                dateToStart = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTime();
            }

            // date to end
            dateToEndString = getArguments().getString("dateToEnd");
            // The not-defined label counts the same as a missing value, so passing the label back
            // in also gives an open-ended period.
            if (Utils.hasValue(dateToEndString) && !dateToEndString.equals(getResources().getString(R.string.medications_calendar_day_to_end_not_defined))) {
                dateToEnd = DateFormatUtils.stringToDate(dateToEndString, "dd-MMM-yyyy");
            } else {
                // The end Date is only a placeholder here; the label set on the next line is what
                // initCommonViews tests to check the box and hide the end field.
                dateToEnd = new Date();
                dateToEndString = getResources().getString(R.string.medications_calendar_day_to_end_not_defined);
            }
        }
    }

    @Override
    protected void initCommonViews(View inflatedView) {
        super.initCommonViews(inflatedView);

        if (inflatedView != null) {
            // header title
            ((TextView) inflatedView.findViewById(R.id.header_label)).setText(headerTitle);

            // date to end container
            dateToEndViewContainer = inflatedView.findViewById(R.id.input_date_to_end_container);

            // indeterminate
            indeterminateView = (CheckBox) inflatedView.findViewById(R.id.indeterminate);
            // The listener is attached before the setChecked calls below. Because CompoundButton
            // notifies only on a real state change, those calls run the listener only if they flip
            // the box.
            indeterminateView.setOnCheckedChangeListener(onIndeterminateChangeListener);

            // date to start
            dateToStartView = (TextView) inflatedView.findViewById(R.id.input_date_to_start);
            dateToStartView.setOnClickListener(onDateToStartClickListener);
            dateToStartView.setText(DateFormatUtils.dateToString(dateToStart, "dd-MMM-yyyy"));

            // date to end
            dateToEndView = (TextView) inflatedView.findViewById(R.id.input_date_to_end);
            dateToEndView.setOnClickListener(onDateToEndClickListener);
            dateToEndView.setText(dateToEndString);
            // The label means no end date, so the end row is hidden and the box checked; any other
            // text shows the row and clears the box.
            if (dateToEndString.equals(getResources().getString(R.string.medications_calendar_day_to_end_not_defined))) {
                dateToEndViewContainer.setVisibility(View.GONE);
                indeterminateView.setChecked(true);
            } else {
                dateToEndViewContainer.setVisibility(View.VISIBLE);
                indeterminateView.setChecked(false);
            }

            // save button
            saveButtonView = (Button) inflatedView.findViewById(R.id.btn_guardar);
            saveButtonView.setOnClickListener(onSaveButtonListener);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_medication_calendar_day_view;
    }

    /**
     * Opens a picker seeded with the current start date and accepts the new start only if it keeps
     * the range valid.
     */
    private View.OnClickListener onDateToStartClickListener = new View.OnClickListener() {

        private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Date dateSelected = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                // The end bound is ignored while the period is open-ended. Otherwise the start may
                // equal the end day: picking the end day itself is accepted, and picking the
                // following day shows the error dialog.
                if (indeterminateView.isChecked() || dateToEnd.getTime() >= dateSelected.getTime()) {
                    dateToStart = dateSelected;
                    dateToStartView.setText(DateFormatUtils.dateToString(dateToStart, "dd-MMM-yyyy"));
                } else {
                    AlertDialogUtils.showAlertDialog(getActivity(),
                            R.string.medications_calendar_day_to_end_error_title,
                            R.string.medications_calendar_day_to_end_error_message_1,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
                }
            }
        };

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateToStart);

            // Calendar.MONTH is zero-based, as are the picker's month and the GregorianCalendar
            // constructor above, so months pass through unchanged.
            DatePickerDialog dialog = new DatePickerDialog(getActivityContainer(), dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            if (dialog != null) {
                dialog.setTitle(R.string.medications_calendar_day_to_start);
                dialog.show();
            }
        }
    };

    /**
     * Opens a picker seeded with the current end date (or the start, if no end is set) and accepts
     * only an end on or after the start.
     */
    private View.OnClickListener onDateToEndClickListener = new View.OnClickListener() {

        private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Date dateSelected = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                // The end may fall on the start day or after it. Both are local midnights,
                // compared in milliseconds.
                if (dateSelected.getTime() >= dateToStart.getTime()) {
                    dateToEndView.setText(DateFormatUtils.dateToString(dateSelected, "dd-MMM-yyyy"));
                    dateToEnd = dateSelected;
                } else {
                    AlertDialogUtils.showAlertDialog(getActivity(),
                            R.string.medications_calendar_day_to_end_error_title,
                            R.string.medications_calendar_day_to_end_error_message_1,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
                }
            }
        };

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            if (dateToEnd != null) {
                cal.setTime(dateToEnd);
            } else {
                cal.setTime(dateToStart);
            }

            DatePickerDialog dialog = new DatePickerDialog(getActivityContainer(), dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            if (dialog != null) {
                dialog.setTitle(R.string.medications_calendar_day_to_end);
                dialog.show();
            }
        }
    };

    /**
     * Checking the box hides the end field. Unchecking it opens an end-date picker seeded with the
     * start date, and when that dialog closes, the box is set to match whether an end date was
     * actually chosen.
     */
    private CompoundButton.OnCheckedChangeListener onIndeterminateChangeListener = new CompoundButton.OnCheckedChangeListener() {

        private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Date dateSelected = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                if (dateSelected.getTime() >= dateToStart.getTime()) {
                    dateToEndView.setText(DateFormatUtils.dateToString(dateSelected, "dd-MMM-yyyy"));
                    // Calling findViewById with the container's own id returns the container
                    // itself, so this shows the end row.
                    dateToEndViewContainer.findViewById(R.id.input_date_to_end_container).setVisibility(View.VISIBLE);
                    // The user already unchecked the box to open this picker, so this causes no
                    // state change and does not reopen the picker.
                    indeterminateView.setChecked(false);
                    dateToEnd = dateSelected;
                } else {
                    AlertDialogUtils.showAlertDialog(getActivity(),
                            R.string.medications_calendar_day_to_end_error_title,
                            R.string.medications_calendar_day_to_end_error_message_1,
                            new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
                }
            }
        };

        @SuppressLint("NewApi")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // dateToEnd keeps its last value while hidden, but saving sends an empty end
                // whenever the box is checked.
                dateToEndViewContainer.findViewById(R.id.input_date_to_end_container).setVisibility(View.GONE);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateToStart);

                DatePickerDialog dialog = new DatePickerDialog(getActivityContainer(), dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                if (dialog != null) {
                    dialog.setTitle(R.string.medications_calendar_day_to_end);
                    // A valid pick has made the container visible before the dialog closes. After
                    // a cancel or a rejected date it is still hidden, so the box is checked again.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (dateToEndViewContainer.findViewById(R.id.input_date_to_end_container).getVisibility() == View.VISIBLE) {
                                indeterminateView.setChecked(false);
                            } else {
                                // Re-checking runs the checked branch above, which only hides the
                                // container, so no new picker opens.
                                indeterminateView.setChecked(true);
                            }
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    private View.OnClickListener onSaveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkForm()) {
                Intent intent = new Intent();
                intent.putExtra("dateToStart", dateToStartView.getText().toString());
                // An open-ended period is returned as an empty end string, which handleArguments
                // treats as no end date if it is passed back in.
                intent.putExtra("dateToEnd", indeterminateView.isChecked() ? "" : dateToEndView.getText().toString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    };

    /**
     * Both checks always run, so in one pass either field or both can receive the required label,
     * and the result is true only if neither check failed.
     */
    private boolean checkForm() {
        boolean operation = true;

        if (!Utils.hasValue(dateToStartView)) {
            dateToStartView.setText(R.string.medications_calendar_day_to_start_required_label);
            operation = false;
        }
        if (!Utils.hasValue(dateToEndView) && !indeterminateView.isChecked()) {
            dateToEndView.setText(R.string.medications_calendar_day_to_start_required_label);
            operation = false;
        }

        return operation;
    }

}
