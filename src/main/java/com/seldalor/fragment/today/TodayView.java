/*
 * Shows a day-by-day pager of medication intakes or control check-ins, with 61 pages running from
 * 30 days before today to 30 days after, and opens on today's page. Each page holds a sectioned
 * list that loadContent fills from two chained local database lookups: first the items scheduled
 * for that date, then the ones already recorded. Scheduled items that are already recorded are
 * dropped, and the rest are grouped into pending and complete sections. The shared
 * medicationsButton flag picks which kind every page loads. Row actions and taps on completed rows
 * go through API create or delete calls, and each success calls refresh, which reloads the visible
 * page.
 */
package com.seldalor.fragment.today;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.adapter.TodayMedicationHeaderListAdapter;
import com.seldalor.adapter.TodayMedicationListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIInControl;
import com.seldalor.api.APIIntake;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ControlManager;
import com.seldalor.db.IncontrolManager;
import com.seldalor.db.IntakeManager;
import com.seldalor.db.MedicationManager;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.dormedor.aam.adapter.LIAdapter;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISection;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.dormedor.aam.view.LICheckableRelativeLayout;
import com.ixvario.commons.adapter.ViewPagerAdapter;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.AlertDialogUtils;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements both callback interfaces of TodayMedicationListAdapter. Every section adapter made in
 * fillAdapter is pointed back at this instance, so the row buttons end up in onAcceptIntake,
 * onCancelIntake and onCheckInControl.
 */
public class TodayView extends BaseView implements TodayMedicationListAdapter.MedicationCallbacks, TodayMedicationListAdapter.ControlCallbacks {

    /**
     * Tag used by the Log.d call in onPageSelected.
     */
    private static final String CLASSTAG = TodayView.class.getSimpleName();

    protected TextView dateView;
    protected View dateLeftButtonView;
    protected View dateRightButtonView;
    protected ViewPager viewPager;
    protected PagerAdapter adapter;
    /**
     * True loads intakes and false loads controls. loadContent reads it to choose its queries, and
     * onInitView reads it to set the button check states. It is written to the saved state so the
     * chosen tab survives re-creation.
     */
    protected boolean medicationsButton = true;
    protected Incontrol incontrolNotificationSelected;
    protected Intake intakeNotificationSelected;
    /**
     * Local-midnight Date of the page currently shown, set at the end of onActivityCreated and on
     * every page change. onSaveInControl stamps new Incontrol records with it, so it must be set
     * before a check-in is saved.
     */
    protected Date dateSelected;

    @Override
    protected int getViewLayout() {
        return R.layout.today_view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putBoolean("medicationsButton", medicationsButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only when a bundle exists; otherwise the field keeps its initializer or
        // whatever handleArguments set.
        if (savedInstanceState != null) {
            this.medicationsButton = savedInstanceState.getBoolean("medicationsButton");
        }
    }

    @Override
    protected void handleArguments() {
        // An "intake" argument takes precedence over "incontrol" when both are present. Each one
        // also picks the matching tab: the intake argument selects medications and the incontrol
        // argument selects controls.
        if (getArguments() != null) {
            if (getArguments().containsKey("intake")) {
                medicationsButton = true;
                intakeNotificationSelected = getArguments().getParcelable("intake");
            } else if (getArguments().containsKey("incontrol")) {
                medicationsButton = false;
                incontrolNotificationSelected = getArguments().getParcelable("incontrol");
            }
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        if (view != null) {
            this.dateView = (TextView) view.findViewById(R.id.date);
            this.viewPager = (ViewPager) view.findViewById(R.id.today_view_pager);
            this.dateLeftButtonView = view.findViewById(R.id.btn_calendar_left);
            // Steps one page back and does nothing on page index 0, the date 30 days before today.
            this.dateLeftButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                }
            });
            this.dateRightButtonView = view.findViewById(R.id.btn_calendar_right);
            this.dateRightButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps one page forward through the dates list.
                    if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount()) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Will hold the index of today's page, used for the initial page and the initial
        // dateSelected.
        int position = 0;
        final List<Date> dates = new ArrayList<Date>();
        // Builds the 30 days before today, oldest first. For example, i = -30 yields today minus
        // 30 days at 00:00:00.000 and i = -1 yields yesterday. Each Calendar starts from the
        // current moment, is truncated to midnight, and is then shifted.
        for (int i = -30; i < 0; i++) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Zeroing every time field makes each entry an exact local midnight. This lets page
            // tags be compared with Date.equals in refresh, and gives loadContent a day boundary
            // to query by.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, i);
            dates.add(cal.getTime());
        }
        // Appends today and the following 30 days. When i is 0 the list already holds 30 entries,
        // so position becomes 30, today's index, and the pager ends with 61 pages (indices 0 to
        // 60).
        for (int i = 0; i <= 30; i++) {
            if (i == 0) {
                position = dates.size();
            }
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, i);
            dates.add(cal.getTime());
        }

        // The adapter takes each page through these callbacks: inflate the layout, wire the tab
        // buttons, set up and load the list, and supply a title.
        this.adapter = new ViewPagerAdapter<Date>(dates, new ViewPagerAdapter.ViewPagerAdapterCallbacks<Date>() {
            @Override
            public View onInflateView(ViewPagerAdapter<Date> adapter, int position) {
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.today_view_pager_view, null);
                // Tags the page root with its Date. refresh relies on this tag to find the current
                // page among the ViewPager children, which hold only the pages near the current
                // one.
                contentView.setTag(dates.get(position));
                return contentView;
            }

            @Override
            public void onInitView(ViewPagerAdapter<Date> adapter, View contentView, int position) {
                // Each page has its own pair of tab buttons, but all pages share the fragment-wide
                // medicationsButton flag. A tap on one page therefore decides what pages
                // initialized later will show as checked.
                final LICheckableRelativeLayout medicationsButtonView = (LICheckableRelativeLayout) contentView.findViewById(R.id.btn_medications);
                final LICheckableRelativeLayout controlsButtonView = (LICheckableRelativeLayout) contentView.findViewById(R.id.btn_controls);
                medicationsButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        medicationsButtonView.setChecked(true);
                        controlsButtonView.setChecked(false);
                        medicationsButton = true;
                        // Reloads only the page of the current item, using the new flag value.
                        refresh();
                    }
                });
                medicationsButtonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_medications));
                // The two buttons are set to opposite states, so exactly one of them is checked.
                medicationsButtonView.setChecked(medicationsButton);
                controlsButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        medicationsButtonView.setChecked(false);
                        controlsButtonView.setChecked(true);
                        medicationsButton = false;
                        refresh();
                    }
                });
                controlsButtonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_controls));
                controlsButtonView.setChecked(!medicationsButton);
            }

            @Override
            public void onDestroyView(ViewPagerAdapter<Date> adapter, View contentView, int position) {
                // do nothing
            }

            @Override
            public void onLoadView(ViewPagerAdapter<Date> adapter, View contentView, int position) {
                // Builds a fresh sectioned adapter each time a page is loaded, configures its
                // appearance, attaches the tap handler, and then loads the data for the page's
                // date.
                final ListView listView = (ListView) contentView.findViewById(android.R.id.list);
                final View headerView = contentView.findViewById(R.id.header_layout);
                // This adapter renders the section headers; the per-section cell adapters are
                // created and added later in fillAdapter.
                LISectionedAdapter sectionedAdapter = new TodayMedicationHeaderListAdapter(TodayView.this);
                // Supplies the header and cell view class names, colors, font sizes and
                // backgrounds. The thumbnail and grid settings get zero, null or false.
                sectionedAdapter.setConfigurationHandler(new LIAdapter.ILIAdapterConfiguration() {
                    @Override
                    public String getHeaderViewClass() {
                        return "com.seldalor.adapter.TodayMedicationHeaderListAdapter";
                    }

                    @Override
                    public String getCellViewClass() {
                        return "com.seldalor.adapter.TodayMedicationListAdapter";
                    }

                    @Override
                    public int getCellHeight() {
                        return 56;
                    }

                    @Override
                    public int getEvenColor() {
                        return 0;
                    }

                    @Override
                    public int getOddColor() {
                        return 0;
                    }

                    @Override
                    public int getCellTitleColor() {
                        return Color.parseColor("#00637E");
                    }

                    @Override
                    public int getCellSubtitleColor() {
                        return Color.parseColor("#9E9083");
                    }

                    @Override
                    public boolean isCellHideSubtitle() {
                        return false;
                    }

                    @Override
                    public float getCellTitleFontSize() {
                        // Tablets get a 22 title font instead of 14; the subtitle below uses 18
                        // instead of 14.
                        return (Utils.isTablet(TodayView.this.getActivity()) ? 22f : 14f);
                    }

                    @Override
                    public float getCellSubtitleFontSize() {
                        return (Utils.isTablet(TodayView.this.getActivity()) ? 18f : 14f);
                    }

                    @Override
                    public int getCellBackgroundImage() {
                        return R.drawable.cell_background;
                    }

                    @Override
                    public int getCellBackgroundColor() {
                        return 0;
                    }

                    @Override
                    public Drawable getCellBackgroundSelectedImage() {
                        return null;
                    }

                    @Override
                    public int getCellBackgroundSelectedColor() {
                        return Color.parseColor("#D5EFF0");
                    }

                    @Override
                    public Drawable getCellAccessoryImage() {
                        return getResources().getDrawable(R.drawable.bt_fletxa_slide_dreta);
                    }

                    @Override
                    public boolean isShowThumbnail() {
                        return false;
                    }

                    @Override
                    public boolean isGridShowTitle() {
                        return false;
                    }

                    @Override
                    public int getGridTitleColor() {
                        return 0;
                    }

                    @Override
                    public int getGridTitleFontSize() {
                        return 0;
                    }

                    @Override
                    public ImageView.ScaleType getThumbnailContentMode() {
                        return null;
                    }

                    @Override
                    public Drawable getDefaultThumbnail() {
                        return null;
                    }

                    @Override
                    public int getThumbnailSizeWidth() {
                        return 0;
                    }

                    @Override
                    public int getThumbnailSizeHeight() {
                        return 0;
                    }

                    @Override
                    public View getHeaderView() {
                        // Returns the header layout captured from this page, so each page's
                        // adapter uses its own header view.
                        return headerView;
                    }

                    @Override
                    public String getView() {
                        return null;
                    }

                    @Override
                    public int[] getPosYView() {
                        return null;
                    }
                });
                // With section headers on, the pending and complete categories from initListItem
                // appear as labeled groups.
                sectionedAdapter.setShowSectionHeader(true);
                listView.setAdapter(sectionedAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clears the checked state of the tapped row, so no row stays marked after
                        // the tap.
                        listView.setItemChecked(position, false);
                        // List positions count header views first, so they are subtracted to get
                        // the adapter index. With one header, a tap at position 3 maps to item 2.
                        int headerViews = ((ListView) parent).getHeaderViewsCount();
                        LIFeedItem listItem = (LIFeedItem) ((LISectionedAdapter) ((ListView) parent).getAdapter()).getItem(position - headerViews);
                        // Only rows in the completed category respond to taps; pending rows act
                        // through the adapter callbacks instead. A "medication.id" attribute marks
                        // an intake row and "control.id" marks a control row. The row is rebuilt
                        // into its model object to ask the user about an undo.
                        if (listItem.getCategory().equals(getResources().getString(R.string.today_complete))) {
                            if (listItem.getAttribute("medication.id") != null) {
                                Intake intake = new Intake(listItem);
                                onUndoIntake(intake);
                            } else if (listItem.getAttribute("control.id") != null) {
                                Incontrol incontrol = new Incontrol(listItem);
                                onUndoIncontrol(incontrol);
                            }
                        }
                    }
                });
                // Takes the page's Date from the same items list that supplied the tag in
                // onInflateView.
                Date date = adapter.getItems().get(position);
                loadContent(contentView, date);
            }

            @Override
            public String onTitleView(ViewPagerAdapter<Date> adapter, int position) {
                // Returns null, so the pages have no titles.
                return null;
            }
        });
        // The adapter is set before setCurrentItem so that index 30 exists when the pager jumps to
        // today.
        this.viewPager.setAdapter(adapter);
        this.viewPager.setCurrentItem(position);
        // Keeps dateSelected and the date header in step with swipes and with the arrow buttons.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The field is declared as PagerAdapter, so it is cast back to reach the items
                // list.
                dateSelected = (Date) ((ViewPagerAdapter) adapter).getItems().get(position);
                Log.d(CLASSTAG, "date " + position + " " + dateSelected.toString());
                dateView.setText(DateFormatUtils.dateToString(dateSelected.getTime(), "dd-MMM-yyyy"));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // Init first date
        this.dateSelected = dates.get(position);
        // The page listener is registered after setCurrentItem, so the starting page's date and
        // header text are set here directly.
        this.dateView.setText(DateFormatUtils.dateToString(this.dateSelected.getTime(), "dd-MMM-yyyy"));
    }

    @Override
    public void refresh() {
        super.refresh();
        // Loops over the pages the ViewPager currently holds and reloads the one tagged with the
        // current item's Date. Neighbouring pages keep their old content until they are loaded
        // again.
        for (int i = 0; i < this.viewPager.getChildCount(); i++) {
            View view = this.viewPager.getChildAt(i);
            Date date = (Date) ((ViewPagerAdapter) adapter).getItems().get(viewPager.getCurrentItem());
            if (view.getTag().equals(date) &&
                    view != null &&
                    view.findViewById(android.R.id.list) != null &&
                    date != null) {
                loadContent(view, date);
            }
        }
    }

    /**
     * Runs two database lookups in a chain: the scheduled items for the date, then the recorded
     * ones. The list is built only inside the inner callback. The list adapter must already have
     * been set by onLoadView. Each callback checks getActivity, so results that arrive after the
     * fragment is detached are dropped.
     */
    protected void loadContent(View contentView, final Date date) {
        final ListView listView = (ListView) contentView.findViewById(android.R.id.list);
        final LISectionedAdapter adapter = (LISectionedAdapter) listView.getAdapter();
        final View emptyView = contentView.findViewById(R.id.empty_view);
        if (this.medicationsButton) {
            // Preintakes
            MedicationManager medicationManager = new MedicationManager(((ExpertMainActivity) getActivity()).getOpenHelper());
            // The first lookup fetches the intakes scheduled for the current user on this date,
            // which are later compared against the recorded ones.
            medicationManager.findIntakesByDate(((ExpertApplication) getApplication()).user, date.getTime(), true, new DBManager.DBFindAllCallbacks<Intake>() {
                @Override
                public void dataFound(final List<Intake> preIntakes) {
                    // Without an activity, the open helper needed for the second lookup cannot be
                    // reached, so the chain stops here.
                    if (getActivity() != null) {

                        // Intakes
                        IntakeManager intakeManager = new IntakeManager(((ExpertMainActivity) getActivity()).getOpenHelper());
                        intakeManager.findAllByDate(((ExpertApplication) getApplication()).user, date.getTime(), true, new DBManager.DBFindAllCallbacks<Intake>() {
                            @Override
                            public void dataFound(final List<Intake> intakes) {
                                if (getActivity() != null) {
                                    // Fill adapter
                                    List<LIListItem> listFeed = new ArrayList<LIListItem>();
                                    // Scheduled intakes that existIntake finds among the recorded
                                    // ones are skipped, so a dose does not appear twice. For
                                    // example, three scheduled doses and one recorded match give
                                    // two rows from the schedule plus one recorded row: three rows
                                    // instead of four.
                                    if (preIntakes != null && !preIntakes.isEmpty()) {
                                        for (Intake pIntake : preIntakes) {
                                            if (!IntakeManager.existIntake(pIntake, intakes)) {
                                                LIFeedItem listItem = initListItem(pIntake, date.getTime());
                                                listFeed.add(listItem);
                                            }
                                        }
                                    }
                                    // Every recorded intake is added after the remaining scheduled
                                    // ones; initListItem sorts each into pending or complete by
                                    // its date field.
                                    if (intakes != null && !intakes.isEmpty()) {
                                        for (Intake intake : intakes) {
                                            LIFeedItem listItem = initListItem(intake, date.getTime());
                                            listFeed.add(listItem);
                                        }
                                    }

                                    // Fill content
                                    if (listFeed == null || listFeed.isEmpty()) {
                                        showEmptyMessage(emptyView);
                                    } else {
                                        hideEmptyMessage(emptyView);
                                    }
                                    fillAdapter(adapter, listFeed);

                                    // Go to section
                                    postLoadContent(listView);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Precontrols
            ControlManager controlManager = new ControlManager(((ExpertMainActivity) getActivity()).getOpenHelper());
            // The controls branch mirrors the intake branch, using ControlManager for scheduled
            // items, IncontrolManager for recorded ones, and existControl to drop duplicates.
            controlManager.findIncontrolByDate(((ExpertApplication) getApplication()).user, date.getTime(), new DBManager.DBFindAllCallbacks<Incontrol>() {
                @Override
                public void dataFound(final List<Incontrol> preIncontrols) {
                    if (getActivity() != null) {

                        // Incontrols
                        IncontrolManager incontrolManager = new IncontrolManager(((ExpertMainActivity) getActivity()).getOpenHelper());
                        incontrolManager.findAllByDate(((ExpertApplication) getApplication()).user, date.getTime(), new DBManager.DBFindAllCallbacks<Incontrol>() {
                            @Override
                            public void dataFound(final List<Incontrol> incontrols) {
                                if (getActivity() != null) {
                                    // Fill adapter
                                    List<LIListItem> listFeed = new ArrayList<LIListItem>();
                                    // Scheduled controls already recorded are skipped in the same
                                    // way, so each control slot appears once.
                                    if (preIncontrols != null && !preIncontrols.isEmpty()) {
                                        for (Incontrol pIncontrol : preIncontrols) {
                                            if (!IncontrolManager.existControl(pIncontrol, incontrols)) {
                                                LIFeedItem listItem = initListItem(pIncontrol, date.getTime());
                                                listFeed.add(listItem);
                                            }
                                        }
                                    }
                                    if (incontrols != null && !incontrols.isEmpty()) {
                                        for (Incontrol incontrol : incontrols) {
                                            LIFeedItem listItem = initListItem(incontrol, date.getTime());
                                            listFeed.add(listItem);
                                        }
                                    }

                                    // Fill content
                                    if (listFeed == null || listFeed.isEmpty()) {
                                        showEmptyMessage(emptyView);
                                    } else {
                                        hideEmptyMessage(emptyView);
                                    }
                                    fillAdapter(adapter, listFeed);

                                    // Go to section
                                    postLoadContent(listView);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Clears all sections and regroups the items by their category. An item with no category value
     * goes under the unknown_category string. notifyDataSetChanged is called once, after every
     * item has been placed.
     */
    private void fillAdapter(LISectionedAdapter sectionedAdapter, List<LIListItem> listItems) {
        sectionedAdapter.clear();
        for (LIListItem item : listItems) {
            String category;
            if (LIUtils.hasValue(((LIFeedItem) item).getCategory())) {
                category = ((LIFeedItem) item).getCategory();
            } else {
                category = getString(R.string.unknown_category);
            }
            // Looks up an existing section by its category name, so all items sharing a category
            // end up in one adapter.
            LISection sectionItem = sectionedAdapter.getLISection(category);
            LIListAdapter listAdapter = null;
            if (sectionItem != null) {
                listAdapter = sectionItem.getAdapter();
            } else {
                // A new section adapter is wired to this fragment for both intake and control
                // callbacks before it is added.
                listAdapter = new TodayMedicationListAdapter(this);
                ((TodayMedicationListAdapter) listAdapter).setMedicationCallbacks(this);
                ((TodayMedicationListAdapter) listAdapter).setControlCallbacks(this);
                sectionedAdapter.addSection(category, listAdapter);
            }
            listAdapter.add(item);
        }
        sectionedAdapter.notifyDataSetChanged();
    }

    /**
     * Converts an intake into a feed item and stores the page's midnight milliseconds as a string
     * in the "date" attribute. The intake's date field decides the category and which flags are
     * added. Returns null when the fragment has no activity.
     */
    private LIFeedItem initListItem(Intake intake, long currentDate) {
        LIFeedItem listItem = null;
        if (getActivity() != null) {
            listItem = (LIFeedItem) intake.writeToListItem(getResources());
            listItem.getAttributes().put("date", Long.toString(currentDate));
            // A zero date marks an unrecorded intake, which goes to the pending section with "old"
            // and "24h" flags. A nonzero date goes to the complete section with only the "24h"
            // flag. The item tap handler compares against this category to offer an undo.
            if (intake.date == 0L) {
                if (IntakeManager.isExpired(currentDate, intake)) {
                    listItem.getAttributes().put("old", "true");
                } else {
                    listItem.getAttributes().put("old", "false");
                }
                if (IntakeManager.isExpired24h(currentDate, intake)) {
                    listItem.getAttributes().put("24h", "true");
                } else {
                    listItem.getAttributes().put("24h", "false");
                }
                listItem.setCategory(getString(R.string.today_pending));
            } else {
                if (IntakeManager.isExpired24h(currentDate, intake)) {
                    listItem.getAttributes().put("24h", "true");
                } else {
                    listItem.getAttributes().put("24h", "false");
                }
                listItem.setCategory(getString(R.string.today_complete));
            }
        }
        return listItem;
    }

    /**
     * Handles controls like the intake version but sets no "24h" flag: a zero date gives a pending
     * item with an "old" flag, and any other date gives a complete item.
     */
    private LIFeedItem initListItem(Incontrol incontrol, long currentDate) {
        LIFeedItem listItem = (LIFeedItem) incontrol.writeToListItem(getResources());
        listItem.getAttributes().put("date", Long.toString(currentDate));
        if (incontrol.date == 0L) {
            if (IncontrolManager.isExpired(currentDate, incontrol)) {
                listItem.getAttributes().put("old", "true");
            } else {
                listItem.getAttributes().put("old", "false");
            }
            listItem.setCategory(getString(R.string.today_pending));
        } else {
            listItem.setCategory(getString(R.string.today_complete));
        }
        return listItem;
    }

    /**
     * Scrolls the list to its first row 200 ms after loading. The activity and view are checked
     * again inside the runnable because the fragment can be detached during the delay.
     */
    protected void postLoadContent(final ListView listView) {
        // Go to section
        if (getActivity() != null && getView() != null) {
            listView.postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() != null && getView() != null) {
                        listView.smoothScrollToPosition(0);
                    }
                }
            }, 200);
        }
    }

    /**
     * Tolerates a page layout that has no empty view.
     */
    protected void showEmptyMessage(View emptyView) {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden empty view takes no space in the layout.
     */
    protected void hideEmptyMessage(View emptyView) {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /*--- Intake ---*/

    @Override
    public void onAcceptIntake(Intake intake) {
        // Computes today's local midnight. An intake is accepted only if its date is at or before
        // that midnight, so an intake dated tomorrow gets the not-today dialog. A pending intake
        // with date 0 always passes.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() >= intake.date) {
            // The intake is marked as taken at the current time and sent through saveIntake.
            intake.check = true;
            intake.time = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
            saveIntake(intake);
        } else {
            AlertDialogUtils.showAlertDialog(getActivity(), R.string.intake_not_today_title, R.string.intake_not_today_message, new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
        }
    }

    @Override
    public void onCancelIntake(final Intake intake) {
        // The same midnight guard as onAcceptIntake keeps future-dated intakes from being
        // declined.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() >= intake.date) {
            // The intake is marked as not taken, and a dialog with a text field asks for a reason.
            // Accepting saves it with the typed comment; cancelling the dialog still saves it,
            // without a comment.
            intake.check = false;
            intake.time = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
            RelativeLayout view = new RelativeLayout(getActivity());
            final EditText comments = new EditText(getActivity());
            // The form_margintop dimension is reused as the left and right margin of the comment
            // field.
            int margin = (int) getResources().getDimension(R.dimen.form_margintop);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            comments.setLayoutParams(lp);
            view.addView(comments);
            AlertDialog dialog = AlertDialogUtils.showAlertDialog(getActivity(), R.string.today_intake_check_false_title, 0, view, new AlertDialogUtils.AlertDialogButton(R.string.photo_aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intake.comment = comments.getText().toString();
                    saveIntake(intake);
                }
            }));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    saveIntake(intake);
                }
            });
        } else {
            AlertDialogUtils.showAlertDialog(getActivity(), R.string.intake_not_today_title, R.string.intake_not_today_message, new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
        }
    }

    /**
     * Asks for confirmation before deleting a recorded intake through APIIntake.delete. OK shows
     * the loader until the callback and refreshes on success; Cancel does nothing.
     */
    protected void onUndoIntake(final Intake intake) {

        AlertDialogUtils.showAlertDialog(getActivity(),
                R.string.today_medications_undo_title,
                R.string.today_medications_undo_message,
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loader key is "dialog_" plus the view name plus the fragment id.
                        // hideLoader must be given the same string to close this loader.
                        getLoaderDialog().showLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                        APIIntake apiIntake = new APIIntake();
                        apiIntake.delete(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), intake, new APIBase.APIDeleteCallbacks<Intake>() {
                            @Override
                            public void dataDeleted(Intake data) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    refresh();
                                }
                            }

                            @Override
                            public void dataError(APIError error) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    // An error with code 409 shows an accept dialog whose button
                                    // disconnects the user. Any other error, including a null one,
                                    // goes to the generic dialog titled error_checkin.
                                    if (error != null && error.code == 409) {
                                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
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
                }),
                new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, null)
        );
    }

    /**
     * Sends an intake to APIIntake.create; both accepted and declined intakes come through here.
     * The loader stays up until a callback arrives, and on success refresh re-queries the visible
     * page so the intake moves to the complete section.
     */
    private void saveIntake(Intake intake) {
        getLoaderDialog().showLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
        APIIntake apiIntake = new APIIntake();
        apiIntake.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), intake, new APIBase.APICreateCallbacks<Intake>() {
            @Override
            public void dataSaved(Intake data) {
                // If the fragment was detached before the callback, the loader is left alone and
                // nothing is refreshed.
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                // Errors follow the same 409 disconnect path as the undo handlers.
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                    if (error != null && error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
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

    /*--- Incontrol ---*/

    // Check-in controls
    @Override
    public void onCheckInControl(final Incontrol incontrol) {
        // A control dated after today's local midnight gets the not-today dialog instead of
        // opening the check screen.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() >= incontrol.date) {
            ControlManager controlManager = new ControlManager(((ExpertMainActivity) getActivity()).getOpenHelper());
            // Loads the full Control by its id passed as a string. It then opens the
            // ControlCheckView screen for a result, passing the slot hour, the current time and
            // the control.
            controlManager.find(Long.toString(incontrol.control.id), new DBManager.DBFindCallbacks<Control>() {
                @Override
                public void dataFound(Control control) {
                    if (getActivity() != null) {
                        Intent intent = getActivityContainer().getIntent("ControlCheckView");
                        intent.putExtra("hour", incontrol.hour);
                        intent.putExtra("time", Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
                        intent.putExtra("control", control);
                        openViewActivityForResult(intent, ExpertMainActivity.REQUEST_CODE_CHECK_CONTROL);
                    }
                }
            });
        } else {
            AlertDialogUtils.showAlertDialog(getActivity(), R.string.incontrol_not_today_title, R.string.incontrol_not_today_message, new AlertDialogUtils.AlertDialogButton(android.R.string.ok, null));
        }
    }

    /**
     * Builds a checked Incontrol from the entered values and sends it to APIInControl.create. The
     * loader stays up until the callback, and refresh runs on success.
     */
    public void onSaveInControl(Control control, Hour hour, long time, String comment, String value) {
        getLoaderDialog().showLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
        Incontrol incontrol = new Incontrol();
        incontrol.control = control;
        incontrol.hour = hour;
        // The record takes the date of the page shown when the save runs, which is a local
        // midnight, while time holds the moment passed in.
        incontrol.date = this.dateSelected.getTime();
        incontrol.value = value;
        incontrol.comment = comment;
        incontrol.time = time;
        incontrol.check = true;
        APIInControl apiIncontrol = new APIInControl();
        apiIncontrol.create(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), incontrol, new APIBase.APICreateCallbacks<Incontrol>() {

            @Override
            public void dataSaved(Incontrol data) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                    refresh();
                }
            }

            @Override
            public void dataError(APIError error) {
                if (getActivity() != null) {
                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                    // A 409 error leads to disconnecting the user after the accept button; other
                    // errors show the generic check-in dialog.
                    if (error != null && error.code == 409) {
                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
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

    /**
     * Asks for confirmation before deleting a recorded control through APIInControl.delete, using
     * the same loader key, refresh and error handling as onUndoIntake.
     */
    public void onUndoIncontrol(final Incontrol incontrol) {

        AlertDialogUtils.showAlertDialog(getActivity(),
                R.string.today_controls_undo_title,
                R.string.today_controls_undo_message,
                new AlertDialogUtils.AlertDialogButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLoaderDialog().showLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                        APIInControl apiControl = new APIInControl();
                        apiControl.delete(getActivity(), ((ExpertMainActivity) getActivity()).getOpenHelper(), incontrol, new APIBase.APIDeleteCallbacks<Incontrol>() {
                            @Override
                            public void dataDeleted(Incontrol data) {
                                // Only a view that is still attached hides the loader and reloads
                                // the page after the delete succeeds.
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    refresh();
                                }
                            }

                            @Override
                            public void dataError(APIError error) {
                                if (getActivity() != null) {
                                    getLoaderDialog().hideLoader(TodayView.this, "dialog_" + getViewDefinition().getName() + getId());
                                    if (error != null && error.code == 409) {
                                        APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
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
                }),
                new AlertDialogUtils.AlertDialogButton(android.R.string.cancel, null)
        );
    }

}
