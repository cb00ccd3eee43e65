/*
 * Base screen for editing an intake schedule held in the IntakeConfig event: it binds the date,
 * hour, frequency and notification widgets, draws them from the event, and writes edits back into
 * it. Clicks on the calendar buttons pack the current values into intents and open picker screens
 * for a result. The on*Selected methods take picked values, store them in the event and redraw the
 * matching widget. The event must be non-null before onActivityCreated, since all four draw
 * methods read it. The notification toggles keep each button's selected state and the event flag
 * in step.
 */
package com.seldalor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.db.HourManager;
import com.seldalor.model.Hour;
import com.seldalor.model.IntakeConfig;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseIntake extends BaseView {

    /**
     * Model that the draw methods and click handlers read and write; it must be set before any of
     * them runs.
     */
    protected IntakeConfig event;

    protected View addNotificationButton;
    protected View addNotificationSoundButton;

    protected TextView calendarStartDay;
    protected TextView calendarEndDay;
    protected TextView calendarHours;
    protected TextView frequencyType;
    protected TextView frequencyValues;

    protected View calendarDayButton;
    protected View calendarHourButton;
    protected View calendarFrequencyButton;

    private ImageView calendarHoursArrow;

    @Override
    protected void initCommonViews(final View contentView) {
        super.initCommonViews(contentView);
        // With a null view nothing is bound; otherwise each button id below must exist in the
        // layout, since the lookup result is dereferenced at once to attach its listener.
        if (contentView != null) {
            this.addNotificationButton = contentView.findViewById(R.id.btn_notification);
            this.addNotificationButton.setOnClickListener(this.onClickNotificationButton);

            this.addNotificationSoundButton = contentView.findViewById(R.id.btn_sound_notification);
            this.addNotificationSoundButton.setOnClickListener(this.onClickNotificationSoundButton);

            this.calendarStartDay = (TextView) contentView.findViewById(R.id.calendar_start_day);
            this.calendarEndDay = (TextView) contentView.findViewById(R.id.calendar_end_day);
            this.calendarHours = (TextView) contentView.findViewById(R.id.calendar_hours);
            this.frequencyType = (TextView) contentView.findViewById(R.id.frequency_type);
            this.frequencyValues = (TextView) contentView.findViewById(R.id.frequency_values);

            this.calendarDayButton = contentView.findViewById(R.id.btn_calendar_day);
            this.calendarDayButton.setOnClickListener(this.onClickCalendarDayButton);
            this.calendarHourButton = contentView.findViewById(R.id.btn_calendar_hour);
            this.calendarHourButton.setOnClickListener(this.onClickCalendarHourButton);
            this.calendarFrequencyButton = contentView.findViewById(R.id.btn_calendar_week);
            this.calendarFrequencyButton.setOnClickListener(this.onClickCalendarFrequencyButton);

            this.calendarHoursArrow = (ImageView) contentView.findViewById(R.id.when_arrow);
            // The arrow opens the same hour picker as the hours button.
            this.calendarHoursArrow.setOnClickListener(this.onClickCalendarHourButton);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All widgets are drawn from the event once views are bound; drawCalendarDay also stores
        // today's midnight into an unset start date as a side effect.
        super.onActivityCreated(savedInstanceState);
        drawCalendarDay();
        drawCalendarHours();
        drawCalendarFrequency();
        drawNotificationButtons();

    }

    /**
     * These hooks run after the click has already flipped the button, so an override that skips
     * the flag update leaves the event out of step with the button.
     */
    protected void onNotificationActivate() {
        this.event.notification = true;
    }

    protected void onNotificationDeactivate() {
        this.event.notification = false;
    }

    protected void onNotificationSoundActivate() {
        this.event.notificationSound = true;
    }

    protected void onNotificationSoundDeactivate() {
        this.event.notificationSound = false;
    }

    /**
     * Flips the view's selected state and the matching event flag together; e.g. an unselected
     * button becomes selected and onNotificationActivate sets notification to true.
     */
    public View.OnClickListener onClickNotificationButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                v.setSelected(false);
                onNotificationDeactivate();
            } else {
                v.setSelected(true);
                onNotificationActivate();
            }
        }
    };

    /**
     * Same toggle pattern for the sound flag, driven through the sound hooks.
     */
    public View.OnClickListener onClickNotificationSoundButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                v.setSelected(false);
                onNotificationSoundDeactivate();
            } else {
                v.setSelected(true);
                onNotificationSoundActivate();
            }
        }
    };

    public View.OnClickListener onClickCalendarDayButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the dates as shown, in the dd-MMM-yyyy text drawCalendarDay writes, or an
            // empty string when Utils.hasValue rejects the view; onDateSelected parses the same
            // pattern back.
            Intent intent = getActivityContainer().getIntent("MedicationCalendarDayView");
            intent.putExtra("headerTitle", getHeaderTitle());
            intent.putExtra("dateToStart",
                    Utils.hasValue(calendarStartDay) ? calendarStartDay.getText().toString() : "");
            intent.putExtra("dateToEnd",
                    Utils.hasValue(calendarEndDay) ? calendarEndDay.getText().toString() : "");
            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_MEDICATION_DATE_DAY);
        }
    };

    public View.OnClickListener onClickCalendarHourButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only labels travel to the picker; onHoursSelected maps the returned labels back to
            // Hour rows.
            final ArrayList<String> list = new ArrayList<String>();
            for (final Hour hour : event.hours) {
                list.add(hour.label);
            }
            Intent intent = getActivityContainer().getIntent("MedicationCalendarHourView");
            intent.putExtra("headerTitle", getHeaderTitle());
            intent.putStringArrayListExtra("hoursSelected", list);
            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_MEDICATION_DATE_HOUR);
        }
    };

    public View.OnClickListener onClickCalendarFrequencyButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ArrayList<String> frequencyValues = new ArrayList<String>();
            // Packs the current values as strings by type: types 1 and 2 send everyNDay alone, so
            // every 3 days gives ["3"]; type 3 sends the weekly day numbers, type 4 the monthly
            // ones; any other type, such as 0, sends an empty list.
            switch (event.frequency.type) {
            case 1:
            case 2:
                frequencyValues.add(Integer.toString(event.frequency.everyNDay));
                break;
            case 3:
                frequencyValues.addAll(event.frequency.weekly);
                break;
            case 4:
                frequencyValues.addAll(event.frequency.monthly);
                break;
            }
            Intent intent = getActivityContainer().getIntent("MedicationCalendarFrequencyView");
            intent.putExtra("headerTitle", getHeaderTitle());
            intent.putExtra("frequencyTypeSelected", event.frequency.type);
            intent.putStringArrayListExtra("frequencyValuesSelected", frequencyValues);
            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_MEDICATION_DATE_FREQUENCY);
        }
    };

    protected abstract String getHeaderTitle();

    /**
     * Stores the picked type, lets frequency.setValues place the strings for that type, then
     * redraws.
     */
    public void onFrequencySelected(int frequencyTypeSelected, ArrayList<String> frequencyValuesSelected) {
        this.event.frequency.type = frequencyTypeSelected;
        this.event.frequency.setValues(frequencyValuesSelected);
        drawCalendarFrequency();
        // Scrolls the container down 1000 pixels, only while the fragment still has a view.
        if (getView() != null) ((ScrollView) getView().findViewById(R.id.scroll_container)).scrollTo(0, 1000);
    }

    /**
     * Both dates use the same dd-MMM-yyyy pattern that drawCalendarDay formats with. An empty
     * start keeps the previous start, while an empty end resets the end to 0, which
     * drawCalendarDay treats as no end date.
     */
    public void onDateSelected(String dateToStart, String dateToEnd) {
        if (Utils.hasValue(dateToStart)) {
            this.event.dateToStart = DateFormatUtils.stringToDate(dateToStart, "dd-MMM-yyyy").getTime();
            this.calendarStartDay.setText(dateToStart);
        }
        if (Utils.hasValue(dateToEnd)) {
            this.event.dateToEnd = DateFormatUtils.stringToDate(dateToEnd, "dd-MMM-yyyy").getTime();
            this.calendarEndDay.setText(dateToEnd);
        } else {
            this.event.dateToEnd = 0;
            this.calendarEndDay.setText(R.string.medications_calendar_day_to_end_not_defined);
        }
        if (getView() != null) ((ScrollView) getView().findViewById(R.id.scroll_container)).scrollTo(0, 1000);
    }

    /**
     * The hours are cleared first, so the result holds only the labels just chosen. Each label is
     * looked up through HourManager. The label is redrawn after the clear and again as each Hour
     * row arrives.
     */
    public void onHoursSelected(
            final ArrayList<String> hoursSelected) {
        this.event.hours.clear();
        drawCalendarHours();
        // The open helper comes from ExpertViewActivity, so this cast requires the fragment to be
        // hosted by that activity.
        final HourManager hourManager = new HourManager(((ExpertViewActivity) getActivity()).getOpenHelper());

        for (String hourSelected : hoursSelected) {
            hourManager.findByLabel(hourSelected, new DBManager.DBFindCallbacks<Hour>() {
                @Override
                public void dataFound(Hour someModel) {
                    // A null result is skipped, so a label with no matching Hour row leaves no
                    // entry and no gap.
                    if (someModel != null) event.hours.add(someModel);
                    drawCalendarHours();
                }
            });
        }
        if (getView() != null) ((ScrollView) getView().findViewById(R.id.scroll_container)).scrollTo(0, 1000);
    }

    /**
     * An unset start (0) is replaced in the event itself by today's local midnight, so the default
     * persists; the end text is drawn only for a positive end, otherwise the view keeps whatever
     * text it already holds.
     */
    protected void drawCalendarDay() {
        if (this.event.dateToStart == 0) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            this.event.dateToStart = cal.getTimeInMillis();
        }
        this.calendarStartDay.setText(DateFormatUtils.dateToString(this.event.dateToStart, "dd-MMM-yyyy"));
        if (this.event.dateToEnd > 0) {
            this.calendarEndDay.setText(DateFormatUtils.dateToString(this.event.dateToEnd, "dd-MMM-yyyy"));
        }
    }

    protected void drawCalendarHours() {
        String hours = "";
        // Joins labels two per line: odd positions get ", ", even positions a line break, the last
        // nothing. For labels 08, 14, 20 the text is "08h, 14h", a line break, then "20h".
        if (this.event.hours != null && !this.event.hours.isEmpty()) {
            for (int i = 1; i <= this.event.hours.size(); i++) {
                final Hour hourSelected = this.event.hours.get(i - 1);
                if (i % 2 == 0) {
                    if (i == this.event.hours.size()) hours = hours.concat(hourSelected.label + "h");
                    else hours = hours.concat(hourSelected.label + "h" + "\n");
                } else if (i == this.event.hours.size()) hours = hours.concat(hourSelected.label + "h");
                else hours = hours.concat(hourSelected.label + "h" + ", ");
            }
        }
        // A null or empty hour list falls back to the placeholder string.
        if (!Utils.hasValue(hours)) hours = getString(R.string.intake_when_hours);
        this.calendarHours.setText(hours);
    }

    @SuppressLint("StringFormatMatches")
    protected void drawCalendarFrequency() {
        // Only a matching branch changes the views; type 2 with everyNDay of 0 or less, type 3 or
        // 4 with no values, or any unknown type leaves both views as they were.
        if (this.event.frequency.type == 0) {
            this.frequencyType.setText(getString(R.string.intake_when_days));
            this.frequencyValues.setVisibility(View.GONE);
        } else if (this.event.frequency.type == 1) {
            this.frequencyType.setText(R.string.medications_calendar_frequency_type_1);
            this.frequencyValues.setVisibility(View.GONE);
        } else if (this.event.frequency.type == 2 && this.event.frequency.everyNDay > 0) {
            this.frequencyType.setText(String.format(getString(R.string.medications_calendar_frequency_type_2, this.event.frequency.everyNDay)));
            this.frequencyValues.setVisibility(View.GONE);
        } else if (this.event.frequency.type == 3 && this.event.frequency.weekly != null && !this.event.frequency.weekly.isEmpty()) {
            this.frequencyType.setText(R.string.medications_calendar_frequency_type_3);
            String daysOfWeek = new String();
            // Sorting as strings matches numeric order here because the Calendar day constants run
            // from SUNDAY = 1 to SATURDAY = 7, all single digits, so Sunday comes first when
            // present. Each value then maps to its one letter, with ", " after all but the last;
            // this sort reorders the event's list in place.
            Collections.sort(this.event.frequency.weekly);
            for (int i = 0; i < this.event.frequency.weekly.size(); i++) {
                final int value = Integer.parseInt(this.event.frequency.weekly.get(i));
                if (value == Calendar.MONDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "L"
                            : "L, ");
                if (value == Calendar.TUESDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "M"
                            : "M, ");
                if (value == Calendar.WEDNESDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "X"
                            : "X, ");
                if (value == Calendar.THURSDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "J"
                            : "J, ");
                if (value == Calendar.FRIDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "V"
                            : "V, ");
                if (value == Calendar.SATURDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "S"
                            : "S, ");
                if (value == Calendar.SUNDAY)
                    daysOfWeek = daysOfWeek.concat((i == this.event.frequency.weekly.size() - 1)
                            ? "D"
                            : "D, ");
            }
            this.frequencyValues.setText(daysOfWeek);
            this.frequencyValues.setVisibility(View.VISIBLE);
        } else if (this.event.frequency.type == 4 && this.event.frequency.monthly != null && !this.event.frequency.monthly.isEmpty()) {
            this.frequencyType.setText(R.string.medications_calendar_frequency_type_4);
            String daysOfMonth = new String();
            // Monthly days need a numeric comparator, because as plain strings "10" sorts before
            // "9"; e.g. ["10", "2", "9"] draws "2, 9, 10". This also reorders the event's list in
            // place.
            Collections.sort(this.event.frequency.monthly, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Integer.valueOf(a).compareTo(Integer.valueOf(b));
                }
            });
            for (int i = 0; i < this.event.frequency.monthly.size(); i++) {
                int value = Integer.parseInt(this.event.frequency.monthly.get(i));
                daysOfMonth = daysOfMonth.concat((i == this.event.frequency.monthly.size() - 1)
                        ? Integer.toString(value)
                        : value + ", ");
            }
            this.frequencyValues.setText(daysOfMonth);
            this.frequencyValues.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both toggles from the event flags so their starting state matches the model.
     */
    protected void drawNotificationButtons() {
        this.addNotificationButton.setSelected(this.event.notification);
        this.addNotificationSoundButton.setSelected(this.event.notificationSound);
    }

}
