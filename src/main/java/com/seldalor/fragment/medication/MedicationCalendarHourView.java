/*
 * Shows the entries of the hour_entries array as tap-to-toggle cells, one cell for each pair of
 * entries, laid out in four rows, and returns the chosen entries to the calling activity.
 * handleArguments turns the incoming selected strings into array indexes in positionsSelected.
 * initCommonViews builds one cell per even index and restores each cell's highlight and text from
 * that map. Each cell carries a State tag that taps cycle through unselected, first entry and
 * second entry. Saving collects the displayed text of every cell that is not unselected.
 */
package com.seldalor.fragment.medication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.fragment.BaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicationCalendarHourView extends BaseView {

    private static final String CLASSTAG = MedicationCalendarHourView.class.getSimpleName();

    protected String[] hours;
    protected String headerTitle;
    /**
     * Keys are indexes into hours; only key presence is tested, and the Boolean values are never
     * read.
     */
    protected Map<Integer, Boolean> positionsSelected = new HashMap<Integer, Boolean>();
    protected ArrayList<String> hoursSelected;

    protected List<TextView> hourViews = new ArrayList<TextView>();

    protected Button saveButtonView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaded before the base onCreate, because handleArguments and initCommonViews both index
        // into this array.
        hours = getResources().getStringArray(R.array.hour_entries);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleArguments() {
        if (getArguments() != null) {
            // header title
            headerTitle = getArguments().getString("headerTitle");

            // Each incoming string maps to the first equal entry in hours; strings not found in
            // the array are dropped.
            hoursSelected = getArguments().getStringArrayList("hoursSelected");
            if (hoursSelected != null && !hoursSelected.isEmpty()) {
                for (String hourSelected : hoursSelected) {
                    for (int i = 0; i < hours.length; i++) {
                        if (hourSelected.equals(hours[i])) {
                            positionsSelected.put(i, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initCommonViews(View inflatedView) {
        super.initCommonViews(inflatedView);

        if (inflatedView != null) {
            // header title
            ((TextView) inflatedView.findViewById(R.id.header_label)).setText(headerTitle);

            // One shared params object for every cell: width 0 with weight 0.33 makes the cells
            // split each row's width by weight.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f);
            for (int i = 0; i < hours.length; i++) {

                ViewGroup row = null;
                // Indexes 0–11 go to row_0, 12–23 to row_1, 24–35 to row_2 and 36–47 to row_3, so
                // each row gets six cells from its even indexes.
                if (i < 12) {
                    row = ((ViewGroup) inflatedView.findViewById(R.id.row_0));
                } else if (i >= 12 && i < 24) {
                    row = ((ViewGroup) inflatedView.findViewById(R.id.row_1));
                } else if (i >= 24 && i < 36) {
                    row = ((ViewGroup) inflatedView.findViewById(R.id.row_2));
                } else if (i >= 36 && i < 48) {
                    row = ((ViewGroup) inflatedView.findViewById(R.id.row_3));
                }

                // separator
                if (i != 11 && i != 23 && i != 35) {
                    View separatorView = new View(getActivity());
                    separatorView.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                            .getDisplayMetrics()), LinearLayout.LayoutParams.MATCH_PARENT));
                    separatorView.setBackgroundColor(getResources().getColor(R.color.form_separator));
                    row.addView(separatorView);
                }

                // Only even indexes get a cell, and cell i stands for both hours[i] and hours[i +
                // 1].
                if (i % 2 == 0) {
                    TextView hourView = new TextView(getActivity());
                    hourView.setTextAppearance(getActivity(), R.style.font_type_3);
                    hourView.setBackgroundColor(getResources().getColor(R.color.form_label));
                    hourView.setGravity(Gravity.CENTER);
                    hourView.setLayoutParams(lp);
                    hourView.setTag(new State(i));

                    // assign default text
                    hourView.setText(hours[i]);

                    hourView.setOnClickListener(onClickHourListener);
                    row.addView(hourView);
                    hourViews.add(hourView);

                    // If both entries of a pair were selected, only the first is restored (status
                    // 1 showing hours[i]), so saving returns just hours[i].
                    if (positionsSelected.containsKey(i)) {
                        State state = (State) hourView.getTag();
                        hourView.setTextColor(getResources().getColor(R.color.font_color_type_3));
                        hourView.setBackgroundColor(getResources().getColor(R.color.row_selected));
                        hourView.setText(hours[i]);
                        state.status = 1;
                    } else if (positionsSelected.containsKey(i + 1)) {
                        State state = (State) hourView.getTag();
                        hourView.setTextColor(getResources().getColor(R.color.font_color_type_3));
                        hourView.setBackgroundColor(getResources().getColor(R.color.row_selected));
                        hourView.setText(hours[i + 1]);
                        state.status = 2;
                    }
                }

                // separator
                if (i == 11 || i == 23 || i == 35) {
                    View separatorView = new View(getActivity());
                    separatorView.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                            .getDisplayMetrics()), LinearLayout.LayoutParams.MATCH_PARENT));
                    separatorView.setBackgroundColor(getResources().getColor(R.color.form_separator));
                    row.addView(separatorView);
                }
            }

            // save button
            saveButtonView = (Button) inflatedView.findViewById(R.id.btn_guardar);
            saveButtonView.setOnClickListener(onSaveButtonListener);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_medication_calendar_hour_view;
    }

    /**
     * Each tap moves the cell's state 0 → 1 → 2 → 0. For the cell at index 4: the first tap
     * highlights it showing hours[4], the second shows hours[5], and the third removes the
     * highlight and shows hours[4] again.
     */
    private View.OnClickListener onClickHourListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            State state = (State) v.getTag();
            if (state.status == 0) {
                // set text
                ((TextView) v).setTextColor(getResources().getColor(R.color.font_color_type_3));
                ((TextView) v).setBackgroundColor(getResources().getColor(R.color.row_selected));
                ((TextView) v).setText(hours[state.hourPosition]);
                state.status = 1;
            } else if (state.status == 1) {
                ((TextView) v).setText(hours[state.hourPosition + 1]);
                state.status = 2;
            } else {
                ((TextView) v).setTextColor(getResources().getColor(R.color.font_color_type_2));
                ((TextView) v).setBackgroundColor(getResources().getColor(R.color.form_label));
                ((TextView) v).setText(hours[state.hourPosition]);
                state.status = 0;
            }
        }
    };

    private View.OnClickListener onSaveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            ArrayList<String> selectedHours = new ArrayList<String>();
            for (TextView hourView : hourViews) {
                State state = (State) hourView.getTag();
                // The displayed text is the returned value, so status 2 returns the second entry.
                // The list follows hourViews order, which is ascending index order.
                if (state.status != 0) {
                    selectedHours.add(hourView.getText().toString());
                }

            }
            intent.putStringArrayListExtra("hoursSelected", selectedHours);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

    /**
     * Per-cell tag: status 0 is unselected, 1 shows hours[hourPosition], and 2 shows
     * hours[hourPosition + 1]. hourPosition is always the cell's even index.
     */
    private static class State {
        public int status = 0;
        public int hourPosition;

        public State(int hourPosition) {
            this.hourPosition = hourPosition;
        }
    }

}
