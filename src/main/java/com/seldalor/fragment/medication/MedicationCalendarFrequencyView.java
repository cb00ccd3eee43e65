/*
 * Shows a form for choosing one of four frequency types and, for types 2 to 4, their values, then
 * returns the choice to the calling activity. handleArguments reads the starting type and values,
 * and initCommonViews wires the listeners, restores that choice by highlighting its row and
 * showing its values panel, and builds the week and month grids from daysOfWeek and daysOfMonth.
 * Because the grids read those maps while being built, the maps must be filled before
 * addDaysOfWeek and addDaysOfMonth run. Row clicks go through pressFrequencyContainer and
 * unPressFrequencyContainer, which keep frequencyTypeSelected in step with the highlighted row,
 * while toggleFrequencyValues fades a values panel in or out and the flying flag makes it skip
 * clicks during a running animation. Save turns the current state into a string list and finishes
 * the activity with RESULT_OK, and the clear button either resets the form or, on a second press,
 * goes back.
 */
package com.seldalor.fragment.medication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.fragment.BaseView;
import com.ixvario.commons.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All selection state lives in fields shared by the click and animation listeners below, so every
 * listener reads and writes the same type, day count and day maps.
 */
public class MedicationCalendarFrequencyView extends BaseView {

    /**
     * Length in milliseconds of each panel fade, and also the delay before the type 4 panel
     * scrolls into view.
     */
    private static final int DURATION = 300;
    private static final String CLASSTAG = MedicationCalendarFrequencyView.class.getSimpleName();
    protected String headerTitle;

    /**
     * 0 means no type selected; 1 to 4 are the tags set on the type rows, copied here by
     * pressFrequencyContainer and reset to 0 by unPressFrequencyContainer for the same row.
     */
    protected Integer frequencyTypeSelected = 0;
    /**
     * The meaning depends on the type: one day count for type 2, codes "1" to "7" for type 3, day
     * numbers for type 4, and empty for type 1. It stays null when no arguments carry it, until
     * save creates it.
     */
    protected ArrayList<String> frequencyValuesSelected;

    protected ScrollView scrollContainer;

    protected Button borrarButtonView;
    protected Button saveButtonView;
    protected View frequencyType1View;
    protected View frequencyType2View;
    protected TextView daysView;
    /**
     * Interval for type 2; the remove listener keeps it at 1 or above, but nothing caps it from
     * above.
     */
    protected int daysValue = 1;
    protected View addButtonDay;
    protected View removeButtonDay;
    protected View frequencyType3View;
    /**
     * Keyed by the letters shown on the week cells; true means selected. A missing key and a false
     * value both draw as unselected.
     */
    protected Map<String, Boolean> daysOfWeek = new HashMap<String, Boolean>();
    /**
     * Keyed by the day number as text, e.g. "12"; deselected days stay in the map with false.
     */
    protected Map<String, Boolean> daysOfMonth = new HashMap<String, Boolean>();
    protected View frequencyType4View;
    protected View frequencyValues2View;
    protected View frequencyValues3View;
    protected View frequencyValues4View;
    /**
     * True while a values panel animation runs; it is read and written only under flyingLock
     * through isFlying and setFlying.
     */
    private boolean flying;
    private Object flyingLock = new Object();

    @Override
    protected void handleArguments() {
        if (getArguments() != null) {
            headerTitle = getArguments().getString("headerTitle");
            frequencyTypeSelected = getArguments().getInt("frequencyTypeSelected");
            frequencyValuesSelected = getArguments().getStringArrayList("frequencyValuesSelected");
        }
    }

    @Override
    protected void initCommonViews(View view) {
        // The superclass setup runs first, before the views found here are used.
        super.initCommonViews(view);

        if (view != null) {
            // Header
            ((TextView) view.findViewById(R.id.header_label)).setText(headerTitle);

            scrollContainer = (ScrollView) view.findViewById(R.id.scrollContainer);

            // Borrar o cancel·lar
            borrarButtonView = (Button) view.findViewById(R.id.btn_borrar);
            // The label of this button carries its state: the cancel label means the next press
            // leaves the screen, and the clear label means it resets the form.
            borrarButtonView.setOnClickListener(onBorrarButtonListener);
            // Acceptar
            saveButtonView = (Button) view.findViewById(R.id.btn_guardar);
            saveButtonView.setOnClickListener(onSaveButtonListener);

            // Cada dia o X dia
            frequencyType1View = view.findViewById(R.id.frequency_type_1);
            // Tags 1 to 4 are the type ids that onFrequencyTypeClickListener switches on and that
            // pressFrequencyContainer stores in frequencyTypeSelected.
            frequencyType1View.setTag(1);
            frequencyType1View.setOnClickListener(onFrequencyTypeClickListener);

            frequencyType2View = view.findViewById(R.id.frequency_type_2);
            frequencyType2View.setTag(2);
            frequencyType2View.setOnClickListener(onFrequencyTypeClickListener);
            daysView = (TextView) view.findViewById(R.id.days);
            addButtonDay = view.findViewById(R.id.add_day);
            addButtonDay.setOnClickListener(onFrequencyType2AddDayClickListener);
            removeButtonDay = view.findViewById(R.id.remove_day);
            removeButtonDay.setOnClickListener(onFrequencyType2RemoveDayClickListener);

            // Cada dia de la setmana
            frequencyType3View = view.findViewById(R.id.frequency_type_3);
            frequencyType3View.setTag(3);
            frequencyType3View.setOnClickListener(onFrequencyTypeClickListener);

            // Cada dia del mes
            frequencyType4View = view.findViewById(R.id.frequency_type_4);
            frequencyType4View.setTag(4);
            frequencyType4View.setOnClickListener(onFrequencyTypeClickListener);

            // A preselected type starts the button on the clear label, so the first press resets
            // the form instead of leaving.
            if (frequencyTypeSelected > 0) {
                borrarButtonView.setText(R.string.form_borrar_label);
            }
            // Canvis
            if (frequencyTypeSelected == 1) {
                // Type 1 has no values panel, so only its row is highlighted.
                pressFrequencyContainer(frequencyType1View);
            }
            frequencyValues2View = view.findViewById(R.id.frequency_values_2);
            // Only the first value is read, as the day count; for example ["3"] gives daysValue 3
            // and the text " 3 ". A value that is not an integer makes Integer.parseInt throw
            // NumberFormatException.
            if (frequencyTypeSelected == 2 && frequencyValuesSelected != null && !frequencyValuesSelected.isEmpty()) {
                daysValue = Integer.parseInt(frequencyValuesSelected.get(0));
                daysView.setText(" " + daysValue + " ");
                pressFrequencyContainer(frequencyType2View);
                ViewUtils.showView(frequencyValues2View);
            }
            frequencyValues3View = view.findViewById(R.id.frequency_values_3);
            if (frequencyTypeSelected == 3 && frequencyValuesSelected != null && !frequencyValuesSelected.isEmpty()) {
                // Converts codes into grid letters: "2" to "7" become L, M, X, J, V, S, and "1"
                // becomes D. Any other code is dropped, and the save listener applies the reverse
                // mapping.
                for (String value : frequencyValuesSelected) {
                    if (value.equals("2")) {
                        daysOfWeek.put("L", true);
                    } else if (value.equals("3")) {
                        daysOfWeek.put("M", true);
                    } else if (value.equals("4")) {
                        daysOfWeek.put("X", true);
                    } else if (value.equals("5")) {
                        daysOfWeek.put("J", true);
                    } else if (value.equals("6")) {
                        daysOfWeek.put("V", true);
                    } else if (value.equals("7")) {
                        daysOfWeek.put("S", true);
                    } else if (value.equals("1")) {
                        daysOfWeek.put("D", true);
                    }
                }
                pressFrequencyContainer(frequencyType3View);
                ViewUtils.showView(frequencyValues3View);
            }
            // The grid is built whatever the type, so it exists if the user picks type 3 later; it
            // must follow the loop above so the restored days draw as selected.
            addDaysOfWeek(frequencyValues3View);
            frequencyValues4View = view.findViewById(R.id.frequency_values_4);
            if (frequencyTypeSelected == 4 && frequencyValuesSelected != null && !frequencyValuesSelected.isEmpty()) {
                for (String value : frequencyValuesSelected) {
                    // Values are stored exactly as given, so a value with no cell in the grid is
                    // never shown but is still returned by save, because save sends every key
                    // whose value is true.
                    daysOfMonth.put(value, true);
                }
                // Posting the scroll to the view's queue makes it run after the panel shown below
                // has been laid out, so the scroll range includes the month grid.
                scrollContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollContainer.smoothScrollTo(0, 1000);
                    }
                });
                pressFrequencyContainer(frequencyType4View);
                ViewUtils.showView(frequencyValues4View);
            }
            // Like the week grid, this is built for every type, after daysOfMonth is filled.
            addDaysOfMonth(frequencyValues4View);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.add_medication_calendar_frequency_view;
    }

    /**
     * Each unPress call resets frequencyTypeSelected when its row is the selected one, so after
     * these four calls no type is selected. daysValue, daysOfWeek and daysOfMonth keep their
     * values, so a type picked again shows its earlier choices.
     */
    private View.OnClickListener onBorrarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Desmarquem qualsevol opcio del formulari
            unPressFrequencyContainer(frequencyType1View);
            unPressFrequencyContainer(frequencyType2View);
            unPressFrequencyContainer(frequencyType3View);
            unPressFrequencyContainer(frequencyType4View);
            // Amaguem els container de valors
            ViewUtils.hideView(frequencyValues2View);
            ViewUtils.hideView(frequencyValues3View);
            ViewUtils.hideView(frequencyValues4View);
            // Si el boto ja mostra cancel·lar tornem enrere, si no passa a mostrar cancel·lar
            if (borrarButtonView.getText().toString().equals(getString(R.string.form_cancelar_label))) {
                getActivity().onBackPressed();
            } else {
                borrarButtonView.setText(R.string.form_cancelar_label);
            }
        }
    };

    /**
     * Type 0 or 1 produces an empty list. In both cases the type, even 0, is still returned with
     * RESULT_OK.
     */
    private View.OnClickListener onSaveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Borrem els valors anteriors de freqüencia
            if (frequencyValuesSelected == null) {
                frequencyValuesSelected = new ArrayList<String>();
            } else {
                frequencyValuesSelected.clear();
            }
            // Afegim els valors en cas que n'hi hagi
            if (frequencyTypeSelected == 2) {
                // Example: daysValue 3 gives the list ["3"].
                frequencyValuesSelected.add(Integer.toString(daysValue));
            } else if (frequencyTypeSelected == 3) {
                // Only entries set to true are added, in HashMap iteration order rather than week
                // order; for example L and D selected give "2" and "1" in an unspecified order.
                for (Map.Entry<String, Boolean> entry : daysOfWeek.entrySet()) {
                    if (entry.getKey().equals("L") && entry.getValue()) {
                        frequencyValuesSelected.add("2");
                    } else if (entry.getKey().equals("M") && entry.getValue()) {
                        frequencyValuesSelected.add("3");
                    } else if (entry.getKey().equals("X") && entry.getValue()) {
                        frequencyValuesSelected.add("4");
                    } else if (entry.getKey().equals("J") && entry.getValue()) {
                        frequencyValuesSelected.add("5");
                    } else if (entry.getKey().equals("V") && entry.getValue()) {
                        frequencyValuesSelected.add("6");
                    } else if (entry.getKey().equals("S") && entry.getValue()) {
                        frequencyValuesSelected.add("7");
                    } else if (entry.getKey().equals("D") && entry.getValue()) {
                        frequencyValuesSelected.add("1");
                    }
                }
            } else if (frequencyTypeSelected == 4) {
                // The day keys are added as text, in HashMap order, which is not numeric order.
                for (Map.Entry<String, Boolean> entry : daysOfMonth.entrySet()) {
                    if (entry.getValue()) {
                        frequencyValuesSelected.add(entry.getKey());
                    }
                }
            }
            // The extras use the same keys that handleArguments reads.
            Intent intent = new Intent();
            intent.putExtra("frequencyTypeSelected", frequencyTypeSelected);
            intent.putExtra("frequencyValuesSelected", frequencyValuesSelected);
            // The result is set before finish so that it is delivered with the closing activity.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

    private View.OnClickListener onFrequencyType2AddDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The count has no upper limit; each click adds one and refreshes the padded label.
            daysValue += 1;
            daysView.setText(" " + daysValue + " ");
        }
    };

    private View.OnClickListener onFrequencyType2RemoveDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks at 1 do nothing, which keeps the interval at least 1.
            if (daysValue > 1) {
                daysValue -= 1;
                daysView.setText(" " + daysValue + " ");
            }
        }
    };

    private View.OnClickListener onFrequencyTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is the Integer set in initCommonViews, so it is unboxed in the comparisons
            // below.
            Integer option = (Integer) view.getTag();
            if (option == 1) {
                // Desmarquem qualsevol altra opcio del formulari
                unPressFrequencyContainer(frequencyType2View);
                unPressFrequencyContainer(frequencyType3View);
                unPressFrequencyContainer(frequencyType4View);
                // Amaguem tots els altres containers de valors
                ViewUtils.hideView(frequencyValues2View);
                ViewUtils.hideView(frequencyValues3View);
                ViewUtils.hideView(frequencyValues4View);
                // Type 1 has no panel to toggle, so the row is highlighted directly.
                pressFrequencyContainer(frequencyType1View);
            } else if (option == 2) {
                // Desmarquem qualsevol altra opcio del formulari
                unPressFrequencyContainer(frequencyType1View);
                unPressFrequencyContainer(frequencyType3View);
                unPressFrequencyContainer(frequencyType4View);
                // Amaguem tots els altres containers de valors
                ViewUtils.hideView(frequencyValues3View);
                ViewUtils.hideView(frequencyValues4View);
                // toggleFrequencyValues presses or unpresses the row depending on whether the
                // panel is visible, and the press call after it always highlights the row again.
                // So a second click on an open row closes its panel but keeps type 2 selected, and
                // a click during an animation only highlights the row.
                toggleFrequencyValues(view, frequencyValues2View);
                pressFrequencyContainer(frequencyType2View);
            } else if (option == 3) {
                // Desmarquem qualsevol altra opcio del formulari
                unPressFrequencyContainer(frequencyType1View);
                unPressFrequencyContainer(frequencyType2View);
                unPressFrequencyContainer(frequencyType4View);
                // Amaguem tots els altres containers de valors
                ViewUtils.hideView(frequencyValues2View);
                ViewUtils.hideView(frequencyValues4View);
                // The same toggle-then-press order as type 2 applies to the week panel.
                toggleFrequencyValues(view, frequencyValues3View);
                pressFrequencyContainer(frequencyType3View);
            } else if (option == 4) {
                // Visibility is checked before the toggle, because the toggle's start callback
                // makes the panel visible. The scroll is only set up when opening, and is delayed
                // by DURATION so it runs after the fade-in.
                if (frequencyValues4View.getVisibility() == View.GONE) {
                    scrollContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, 1000);
                        }
                    }, DURATION);
                }
                // Desmarquem qualsevol altra opcio del formulari
                unPressFrequencyContainer(frequencyType1View);
                unPressFrequencyContainer(frequencyType2View);
                unPressFrequencyContainer(frequencyType3View);
                // Amaguem tots els altres containers de valors
                ViewUtils.hideView(frequencyValues2View);
                ViewUtils.hideView(frequencyValues3View);
                // The same toggle-then-press order applies; closing the month panel keeps type 4
                // selected.
                toggleFrequencyValues(view, frequencyValues4View);
                pressFrequencyContainer(frequencyType4View);
            }
        }
    };

    /**
     * Some rows may lack a label or an arrow child, so each one is styled only when found. Setting
     * the clear label re-arms the two-step behaviour of the clear button.
     */
    protected void pressFrequencyContainer(View frequencyTypeContainer) {
        if (frequencyTypeContainer.findViewById(R.id.label_type) != null) {
            ((TextView) frequencyTypeContainer.findViewById(R.id.label_type)).setTextColor(Color.WHITE);
        }
        if (frequencyTypeContainer.findViewById(R.id.arrow) != null) {
            ((ImageView) frequencyTypeContainer.findViewById(R.id.arrow)).setBackgroundResource(R.drawable.bt_fletxa_slide_white_up);
        }
        frequencyTypeContainer.setBackgroundColor(getResources().getColor(R.color.row_selected_2));
        // Apart from the arguments, this is the only place that selects a type; the value comes
        // from the tag set in initCommonViews.
        frequencyTypeSelected = (Integer) frequencyTypeContainer.getTag();
        borrarButtonView.setText(R.string.form_borrar_label);
    }

    /**
     * Restores the unselected look. The selection is reset only when this row is the selected one,
     * so unpressing the other rows leaves the current choice in place.
     */
    protected void unPressFrequencyContainer(View frequencyTypeContainer) {
        if (frequencyTypeContainer.findViewById(R.id.label_type) != null) {
            ((TextView) frequencyTypeContainer.findViewById(R.id.label_type)).setTextColor(getResources().getColor(R.color.font_color_type_2));
        }
        if (frequencyTypeContainer.findViewById(R.id.arrow) != null) {
            ((ImageView) frequencyTypeContainer.findViewById(R.id.arrow)).setBackgroundResource(R.drawable.bt_fletxa_slide_down);
        }
        // The row's background drawable is replaced with the cell background.
        frequencyTypeContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_background));
        // Si la opció es la mateixa que la seleccionada li borrem el valor per no ser un opció seleccionada
        if (frequencyTypeSelected == (Integer)frequencyTypeContainer.getTag()) {
            frequencyTypeSelected = 0;
        }
    }

    /**
     * Does nothing while an animation is running. Otherwise a visible panel unpresses its row and
     * fades out, and a hidden panel presses its row and fades in; the listener shows the panel
     * when a fade-in starts and hides it when a fade-out ends.
     */
    protected void toggleFrequencyValues(final View frequencyTypeContainer, final View frequencyValuesContainer) {
        if (!isFlying()) {
            Animation animation = null;
            if (frequencyValuesContainer.getVisibility() == View.VISIBLE) {
                unPressFrequencyContainer(frequencyTypeContainer);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_tab_fade_out);
            } else {
                pressFrequencyContainer(frequencyTypeContainer);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_tab_fade_in);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {

                // Records at the start of the animation whether the panel was just shown, so the
                // end callback knows whether to hide it.
                private boolean toDraw;

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag and the show decision are made under the same lock that isFlying
                    // uses, so both change together.
                    synchronized (MedicationCalendarFrequencyView.this.flyingLock) {
                        MedicationCalendarFrequencyView.this.setFlying(true);
                        // The panel is shown here, when the animation starts, because a GONE view
                        // would not draw the fade-in.
                        if (frequencyValuesContainer.getVisibility() == View.GONE) {
                            ViewUtils.showView(frequencyValuesContainer);
                            this.toDraw = true;
                        } else {
                            this.toDraw = false;
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (MedicationCalendarFrequencyView.this.flyingLock) {
                        // Only a fade-out hides the panel at the end; the arrow lookup is not
                        // null-checked, so the row passed in needs an arrow child.
                        if (!this.toDraw) {
                            ViewUtils.hideView(frequencyValuesContainer);
                            ((ImageView) frequencyTypeContainer.findViewById(R.id.arrow)).setBackgroundResource(R.drawable.bt_fletxa_slide_white_down);
                        }
                        MedicationCalendarFrequencyView.this.setFlying(false);
                    }
                }
            });
            // Overrides whatever duration the animation resource defines, so the fade and the type
            // 4 scroll delay stay equal.
            animation.setDuration(MedicationCalendarFrequencyView.DURATION);
            // Keeps the final frame of the animation applied after it ends, instead of snapping
            // back to the starting look.
            animation.setFillAfter(true);
            frequencyValuesContainer.startAnimation(animation);
        }
    }

    /**
     * Each of the four rows gets a separator, then seven pairs of cell and separator, which gives
     * 7 cells and 8 separators per row and days 1 to 28 in total. Each call appends more views, so
     * it must run only once per view.
     */
    private void addDaysOfMonth(View frequencyValues4View) {

        // Linia 1
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(1));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(2));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(3));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(4));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(5));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(6));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initDayOfMonth(7));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_1)).addView(initVerticalSeparator());

        // Linia 2
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(8));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(9));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(10));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(11));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(12));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(13));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initDayOfMonth(14));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_2)).addView(initVerticalSeparator());

        // Linia 3
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(15));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(16));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(17));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(18));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(19));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(20));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initDayOfMonth(21));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_3)).addView(initVerticalSeparator());

        // Linia 4
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(22));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(23));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(24));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(25));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(26));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(27));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initDayOfMonth(28));
        ((ViewGroup) frequencyValues4View.findViewById(R.id.row_4)).addView(initVerticalSeparator());
    }

    /**
     * The Boolean tag stores the selected state that the click listener flips. For example, if
     * daysOfMonth holds "5" with true, day 5 is drawn with the selected colours and the tag true.
     */
    private View initDayOfMonth(int day) {
        final TextView dayView = new TextView(getActivity());
        dayView.setTextAppearance(getActivity(), R.style.font_type_3);
        if (!daysOfMonth.isEmpty() && daysOfMonth.containsKey(Integer.toString(day)) && daysOfMonth.get(Integer.toString(day))) {
            dayView.setTag(true);
            dayView.setBackgroundColor(getResources().getColor(R.color.row_selected));
            dayView.setTextColor(getResources().getColor(R.color.font_color_type_3));
        } else {
            dayView.setBackgroundColor(getResources().getColor(R.color.form_label));
            dayView.setTextColor(getResources().getColor(R.color.font_color_type_2));
            dayView.setTag(false);
        }
        dayView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 shares each row's width equally among its seven cells, while
        // the separators keep their fixed width.
        dayView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        dayView.setText("" + day);
        dayView.setOnClickListener(onClickDayOfMonthListener);
        return dayView;
    }

    private View.OnClickListener onClickDayOfMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View dayView) {
            // The map key comes from the cell text, so that text must stay exactly the day number
            // for the save keys to match.
            boolean selected = (Boolean) dayView.getTag();
            if (selected) {
                daysOfMonth.put(((TextView) dayView).getText().toString(), false);
                dayView.setBackgroundColor(getResources().getColor(R.color.form_label));
                ((TextView) dayView).setTextColor(getResources().getColor(R.color.font_color_type_2));
            } else {
                daysOfMonth.put(((TextView) dayView).getText().toString(), true);
                dayView.setBackgroundColor(getResources().getColor(R.color.row_selected));
                ((TextView) dayView).setTextColor(getResources().getColor(R.color.font_color_type_3));
            }
            // The tag is flipped last so that it matches the colours and the map entry just set.
            dayView.setTag(!selected);
        }
    };

    /**
     * The cells are added straight into the week panel, cast to a ViewGroup, with no inner rows: 7
     * cells and 8 separators.
     */
    private void addDaysOfWeek(View frequencyValues3View) {
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('L'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('M'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('X'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('J'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('V'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('S'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
        ((ViewGroup) frequencyValues3View).addView(initDayOfWeek('D'));
        ((ViewGroup) frequencyValues3View).addView(initVerticalSeparator());
    }

    private View initVerticalSeparator() {
        View separatorView = new View(getActivity());
        // One density-independent pixel is converted to screen pixels and truncated to int; for
        // example a density of 2.0 gives a 2 pixel wide separator.
        separatorView.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.MATCH_PARENT));
        separatorView.setBackgroundColor(getResources().getColor(R.color.form_separator));
        return separatorView;
    }

    private View initDayOfWeek(char letter) {
        final TextView dayView = new TextView(getActivity());
        dayView.setTextAppearance(getActivity(), R.style.font_type_3);
        // The char is turned into a one-letter String so that it matches the keys written by
        // initCommonViews and the click listener.
        if (daysOfWeek.containsKey("" + letter)
                && daysOfWeek.get("" + letter)) {
            dayView.setTag(true);
            dayView.setBackgroundColor(getResources().getColor(R.color.row_selected));
            dayView.setTextColor(getResources().getColor(R.color.font_color_type_3));
        } else {
            dayView.setBackgroundColor(getResources().getColor(R.color.form_label));
            dayView.setTextColor(getResources().getColor(R.color.font_color_type_2));
            dayView.setTag(false);
        }
        dayView.setGravity(Gravity.CENTER);
        dayView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        dayView.setText("" + letter);
        dayView.setOnClickListener(onClickDayOfWeekListener);
        return dayView;
    }

    private View.OnClickListener onClickDayOfWeekListener = new View.OnClickListener() {
        @Override
        public void onClick(View dayView) {
            // Same toggle as the month cells, keyed by the cell's letter.
            boolean selected = (Boolean) dayView.getTag();
            if (selected) {
                daysOfWeek.put(((TextView) dayView).getText().toString(), false);
                dayView.setBackgroundColor(getResources().getColor(R.color.form_label));
                ((TextView) dayView).setTextColor(getResources().getColor(R.color.font_color_type_2));
            } else {
                daysOfWeek.put(((TextView) dayView).getText().toString(), true);
                dayView.setBackgroundColor(getResources().getColor(R.color.row_selected));
                ((TextView) dayView).setTextColor(getResources().getColor(R.color.font_color_type_3));
            }
            dayView.setTag(!selected);
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                frequencyTypeSelected = 1;
                unPressFrequencyContainer(frequencyType2View);
                unPressFrequencyContainer(frequencyType3View);
                unPressFrequencyContainer(frequencyType4View);
                ViewUtils.hideView(frequencyValues2View);
                ViewUtils.hideView(frequencyValues3View);
                ViewUtils.hideView(frequencyValues4View);
            }
        }
    };

    @Override
    public boolean isFlying() {
        // The read is done under the same lock that guards the animation callbacks.
        synchronized (flyingLock) {
            return flying;
        }
    }

    @Override
    public void setFlying(boolean flying) {
        // The write is done under the same lock as isFlying, so readers see the latest value.
        synchronized (flyingLock) {
            this.flying = flying;
        }
    }

}
