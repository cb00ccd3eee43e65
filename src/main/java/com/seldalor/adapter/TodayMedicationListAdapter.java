/*
 * Binds one list row per feed item in a layout that either shows a medication intake or a control
 * check-in, picked by whether the item has a "medication.id" or a "control.id" attribute. getView
 * first lets the base adapter fill the common cell, then turns buttons, status icons, EVA images
 * and the hour label on or off for that row. Row state comes from the item's category, compared
 * with the today_pending string, and from its "24h" and "old" attributes. Button taps go to the
 * medication or control callbacks, which may be set at any time because they are read only on
 * click.
 */
package com.seldalor.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.model.Control;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.dormedor.aam.activity.LIFeedViewActivity;
import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

public class TodayMedicationListAdapter extends LIListAdapter {

    /**
     * Receives edit-button taps on control rows; stays null until setControlCallbacks is called,
     * and taps are then ignored.
     */
    protected ControlCallbacks controlCallbacks;

    public interface ControlCallbacks {
        void onCheckInControl(Incontrol control);
    }

    /**
     * Receives accept and cancel taps on medication rows; null until setMedicationCallbacks is
     * called, in which case taps do nothing.
     */
    protected MedicationCallbacks medicationCallbacks;

    public interface MedicationCallbacks {
        void onAcceptIntake(Intake intake);

        void onCancelIntake(Intake intake);
    }

    /**
     * The row layout passed here must contain every view id that getView looks up, such as the
     * pill, status, EVA and hour views.
     */
    public TodayMedicationListAdapter(Object fragment) {
        super(fragment, R.layout.today_medication_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the cell and draws title and subtitle through the
        // overrides below. Every visibility is then set again in each branch because a recycled
        // view keeps the state of the row it last showed.
        View view = super.getView(position, convertView, parent);
        LIFeedItem item = (LIFeedItem) this.getItem(position);
        // Medication data takes precedence: an item with both ids is drawn only as a medication
        // row. An item with neither id gets only the hour icon at the end.
        if (item.getAttribute("medication.id") != null) {
            final Intake intake = new Intake(item);
            ((ImageView) view.findViewById(R.id.pill_image)).setImageDrawable(intake.medication.getLittlePill(this.getContext().getResources()));
            view.findViewById(R.id.list_item_subtitle_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_item_eva).setVisibility(View.GONE);
            view.findViewById(R.id.btn_item_edit).setVisibility(View.GONE);
            // Rows whose category text equals today_pending show the accept and cancel buttons.
            // All other medication rows show a read-only status icon.
            if (item.getCategory().equals(this.getContext().getResources().getString(R.string.today_pending))) {
                view.findViewById(R.id.btn_status_container).setVisibility(View.GONE);
                view.findViewById(R.id.btn_item_accept).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_item_cancel).setVisibility(View.VISIBLE);
                // The "24h" attribute must be exactly "true" for the orange icon. A missing
                // attribute or any other text gives the done icon.
                if (item.getAttribute("24h") != null && item.getAttribute("24h").equals("true")) {
                    view.findViewById(R.id.btn_item_accept).findViewById(R.id.bt_mismedicamentos)
                            .setBackgroundResource(R.drawable.bt_mismedicamentos_naranja);
                } else {
                    view.findViewById(R.id.btn_item_accept).findViewById(R.id.bt_mismedicamentos)
                            .setBackgroundResource(R.drawable.ico_mismedicamentos_fet);
                }
            } else {
                view.findViewById(R.id.btn_status_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_item_accept).setVisibility(View.GONE);
                view.findViewById(R.id.btn_item_cancel).setVisibility(View.GONE);
                // A status row whose intake is not checked keeps the pending icon. A checked
                // intake gets the orange or done icon by the same "24h" rule as the accept button.
                int imageResource = R.drawable.ico_mismedicamentos_pendent;
                if (intake.check) {
                    if (item.getAttribute("24h") != null && item.getAttribute("24h").equals("true")) {
                        imageResource = R.drawable.bt_mismedicamentos_naranja;
                    } else {
                        imageResource = R.drawable.ico_mismedicamentos_fet;
                    }
                }
                ((ImageView) view.findViewById(R.id.status)).setBackgroundResource(imageResource);
            }
            // The listeners are set again on every bind so the final intake captured is the one of
            // this position, not of the row the view showed before.
            view.findViewById(R.id.btn_item_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TodayMedicationListAdapter.this.medicationCallbacks != null) {
                        TodayMedicationListAdapter.this.medicationCallbacks.onAcceptIntake(intake);
                    }
                }
            });
            view.findViewById(R.id.btn_item_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TodayMedicationListAdapter.this.medicationCallbacks != null) {
                        TodayMedicationListAdapter.this.medicationCallbacks.onCancelIntake(intake);
                    }
                }
            });
            // With no hour the label is left untouched, so a recycled view can still show an
            // earlier row's text.
            if (intake.hour != null) {
                ((TextView) view.findViewById(R.id.list_item_hour)).setText(intake.hour.label + "h");
                ((TextView) view.findViewById(R.id.list_item_hour)).setTextColor(this.getTextColor(item));
            }
        } else if (item.getAttribute("control.id") != null) {
            final Incontrol incontrol = new Incontrol(item);
            // Control rows never show the status or accept/cancel views, which only medication
            // rows use.
            view.findViewById(R.id.btn_status_container).setVisibility(View.GONE);
            view.findViewById(R.id.btn_item_accept).setVisibility(View.GONE);
            view.findViewById(R.id.btn_item_cancel).setVisibility(View.GONE);
            if (Utils.hasValue(item.getSubtitle())) {
                view.findViewById(R.id.list_item_subtitle_container).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.list_item_subtitle_container).setVisibility(View.GONE);
            }
            // Pending controls show only the edit button. Finished controls show either their
            // value as subtitle (numeric) or an EVA face (visual).
            if (item.getCategory().equals(this.getContext().getResources().getString(R.string.today_pending))) {
                view.findViewById(R.id.btn_item_edit).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_item_eva).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.btn_item_edit).setVisibility(View.GONE);
                if (incontrol.control.numeric) {
                    view.findViewById(R.id.btn_item_eva).setVisibility(View.GONE);
                    // This overrides the earlier subtitle check, so numeric controls show the
                    // subtitle container even when the subtitle is empty.
                    view.findViewById(R.id.list_item_subtitle_container).setVisibility(View.VISIBLE);
                } else if (incontrol.control.visual) {
                    view.findViewById(R.id.list_item_subtitle_container).setVisibility(View.GONE);
                    view.findViewById(R.id.btn_item_eva).setVisibility(View.VISIBLE);
                    // The value defaults to 0 when both strings are empty or unparsable, and that
                    // maps to the first EVA image.
                    float value = 0.0f;
                    try {
                        if (LIUtils.hasValue(incontrol.value)) {
                            value = Float.parseFloat(incontrol.value);
                        }
                    } catch (NumberFormatException e) {
                    }
                    // Parsed second, so a parsable numeric string wins over value: value "3" with
                    // numeric "7" gives 7. The int cast below truncates, so 7.9 becomes 7.
                    try {
                        if (LIUtils.hasValue(incontrol.numeric)) {
                            value = Float.parseFloat(incontrol.numeric);
                        }
                    } catch (NumberFormatException e) {
                    }
                    // control type 9 uses the inverse EVA scale
                    if (incontrol.control.type == Control.TYPE_EJERCICIO) {
                        ((ImageView) view.findViewById(R.id.image_item_eva)).setBackgroundResource(this.getEvaInverseResource((int) value));
                    } else {
                        ((ImageView) view.findViewById(R.id.image_item_eva)).setBackgroundResource(this.getEvaResource((int) value));
                    }
                }
            }
            // The edit listener is set whatever the button's visibility and fires only while the
            // button is visible and a callback is set.
            view.findViewById(R.id.btn_item_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TodayMedicationListAdapter.this.controlCallbacks != null) {
                        TodayMedicationListAdapter.this.controlCallbacks.onCheckInControl(incontrol);
                    }
                }
            });
            // A defined hour slot (id other than 0) takes precedence over a raw timestamp, which
            // is formatted as HH:mm plus "h". With neither, the label is not set.
            if (incontrol.hour != null && incontrol.hour.id != 0) {
                ((TextView) view.findViewById(R.id.list_item_hour)).setText(incontrol.hour.label + "h");
                ((TextView) view.findViewById(R.id.list_item_hour)).setTextColor(this.getTextColor(item));
            } else if (incontrol.time != 0) {
                ((TextView) view.findViewById(R.id.list_item_hour)).setText(DateFormatUtils.dateToString(incontrol.time, "HH:mm") + "h");
                ((TextView) view.findViewById(R.id.list_item_hour)).setTextColor(this.getTextColor(item));
            }
        }
        ((ImageView) view.findViewById(R.id.hour_image)).setImageResource(this.getHourResource(item));
        return view;
    }

    /**
     * Maps an EVA score to its drawable: 2 to 10 pick eva_02 to eva_10, and every other value (0,
     * 1, negatives, above 10) falls back to eva_01. For example 0 from an empty value gives
     * eva_01, and 12 also gives eva_01.
     */
    private int getEvaResource(int value) {
        int resource = R.drawable.eva_01;
        switch (value) {
            case 2:
                resource = R.drawable.eva_02;
                break;
            case 3:
                resource = R.drawable.eva_03;
                break;
            case 4:
                resource = R.drawable.eva_04;
                break;
            case 5:
                resource = R.drawable.eva_05;
                break;
            case 6:
                resource = R.drawable.eva_06;
                break;
            case 7:
                resource = R.drawable.eva_07;
                break;
            case 8:
                resource = R.drawable.eva_08;
                break;
            case 9:
                resource = R.drawable.eva_09;
                break;
            case 10:
                resource = R.drawable.eva_10;
                break;
        }
        return resource;
    }

    /**
     * Same mapping as getEvaResource but on the inverse drawable set: 2 to 10 pick their own image
     * and any other value gives eva_01_inverse.
     */
    private int getEvaInverseResource(int value) {
        int resource = R.drawable.eva_01_inverse;
        switch (value) {
            case 2:
                resource = R.drawable.eva_02_inverse;
                break;
            case 3:
                resource = R.drawable.eva_03_inverse;
                break;
            case 4:
                resource = R.drawable.eva_04_inverse;
                break;
            case 5:
                resource = R.drawable.eva_05_inverse;
                break;
            case 6:
                resource = R.drawable.eva_06_inverse;
                break;
            case 7:
                resource = R.drawable.eva_07_inverse;
                break;
            case 8:
                resource = R.drawable.eva_08_inverse;
                break;
            case 9:
                resource = R.drawable.eva_09_inverse;
                break;
            case 10:
                resource = R.drawable.eva_10_inverse;
                break;
        }
        return resource;
    }

    /**
     * Only an "old" attribute equal to "true" gives the alert icon. A missing attribute or any
     * other text keeps the clock icon.
     */
    private int getHourResource(LIFeedItem item) {
        int resource = R.drawable.ico_reloj;
        if (item.getAttribute("old") != null) {
            if (item.getAttribute("old").equals("true")) {
                resource = R.drawable.ico_mismedicamentos_alertapendiente;
            }
        } else {
            resource = R.drawable.ico_reloj;
        }
        return resource;
    }

    /**
     * Three-way colour: no "old" attribute gives type_2, "true" gives type_5, and any other
     * present value, such as "false", gives type_3.
     */
    private int getTextColor(LIFeedItem item) {
        int color = this.getContext().getResources().getColor(R.color.font_color_type_2);
        if (item.getAttribute("old") != null) {
            if (item.getAttribute("old").equals("true")) {
                color = this.getContext().getResources().getColor(R.color.font_color_type_5);
            } else {
                color = this.getContext().getResources().getColor(R.color.font_color_type_3);
            }
        } else {
            color = this.getContext().getResources().getColor(R.color.font_color_type_2);
        }
        return color;
    }

    @Override
    protected void drawTitle(ListCellView viewHolder, LIListItem item) {
        if (viewHolder.title != null) {
            if (LIUtils.hasValue(item.getTitle())) {
                viewHolder.title.setVisibility(View.VISIBLE);
                // Only vertical table activities use the context-aware getTitle overload. Feed
                // activities and anything else use the plain title.
                if (fragment instanceof LIFeedViewActivity) {
                    viewHolder.title.setText(item.getTitle());
                } else if (fragment instanceof LIVerticalTableViewActivity) {
                    viewHolder.title.setText(item.getTitle(this.getContext()));
                } else {
                    viewHolder.title.setText(item.getTitle());
                }
                // Pending titles use the same colours as getTextColor: "true" gives type_5,
                // "false" gives type_3, and a missing or other value gives type_2. Non-pending
                // titles always use type_4.
                if (((LIFeedItem) item).getCategory().equals(this.getContext().getResources().getString(R.string.today_pending))) {
                    if (item.getAttribute("old") != null && item.getAttribute("old").equals("true")) {
                        viewHolder.title
                                .setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_5));
                    } else if (item.getAttribute("old") != null && item.getAttribute("old").equals("false")) {
                        viewHolder.title.setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_3));
                    } else {
                        viewHolder.title.setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_2));
                    }
                } else {
                    viewHolder.title.setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_4));
                }
                // A size of zero or less keeps the size from the layout or the base adapter. A
                // positive size is read as scaled pixels.
                if (this.getCellTitleFontSize() > 0.0f) {
                    viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getCellTitleFontSize());
                }
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void drawSubtitle(ListCellView viewHolder, LIListItem item) {
        if (viewHolder.subtitle != null) {
            if (!this.isCellHideSubtitle() && LIUtils.hasValue(item.getSubtitle())) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(item.getSubtitle());
                if (((LIFeedItem) item).getCategory().equals(this.getContext().getResources().getString(R.string.today_pending))) {
                    // A missing "old" attribute or any value other than "true" gives type_3.
                    if ("true".equals(item.getAttribute("old"))) {
                        viewHolder.subtitle
                                .setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_5));
                    } else {
                        viewHolder.subtitle.setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_3));
                    }
                } else {
                    viewHolder.subtitle.setTextColor(this.getContext().getResources().getColor(R.color.font_color_type_4));
                }
                // As with the title, only a positive subtitle font size is applied, in scaled
                // pixels.
                if (this.getCellSubtitleFontSize() > 0.0f) {
                    viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getCellSubtitleFontSize());
                }
            } else {
                viewHolder.subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be set or replaced after rows are bound, since the click listeners read the field at tap
     * time. Passing null turns accept and cancel into no-ops.
     */
    public void setMedicationCallbacks(MedicationCallbacks callbacks) {
        this.medicationCallbacks = callbacks;
    }

    /**
     * Read at tap time by the edit listeners, so it can be set or replaced after rows are bound.
     * Passing null makes edit taps do nothing.
     */
    public void setControlCallbacks(ControlCallbacks callbacks) {
        this.controlCallbacks = callbacks;
    }

}
