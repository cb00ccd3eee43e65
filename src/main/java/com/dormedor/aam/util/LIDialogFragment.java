/*
 * A loading-indicator dialog that can be centred over one pane of a two-pane composed screen
 * instead of the whole screen. When shown for an LIFragment, showLoader walks the fragment's
 * parent tags up to the enclosing LIComposedViewActivity and works out the pane's pixel size and
 * which side it sits on. It stores them in widthContainer, heightContainer and gravityContainer,
 * which onCreateDialog later turns into a window offset. hideLoader removes the dialog by tag on a
 * later handler message. The setters for font, colour and style must be called before the dialog
 * is shown, because onCreate and onCreateView read them.
 */
package com.dormedor.aam.util;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormedor.aam.R;
import com.dormedor.aam.activity.LIComposedViewActivity;
import com.dormedor.aam.activity.LIFragment;

public class LIDialogFragment extends DialogFragment {

    private static final String CLASSTAG = LIDialogFragment.class.getSimpleName();
    /**
     * Bound to the looper of the thread that constructs this fragment; hideLoader posts its
     * removal here.
     */
    private final Handler mHandler = new Handler();

    private Typeface dialogFont;
    private int dialogFontColor;
    /**
     * Pane size in pixels and a Gravity side constant, all set by showLoader; 0 means no
     * pane-specific placement.
     */
    private int widthContainer;
    private int heightContainer;
    private int gravityContainer;
    private int loadingIndicatorStyle;

    /**
     * Only the indicator style and font colour survive recreation; the typeface and pane placement
     * fields start again at their defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("loadingIndicatorStyle", loadingIndicatorStyle);
        out.putInt("dialogFontColor", dialogFontColor);
    }

    public static LIDialogFragment newInstance() {
        return new LIDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            loadingIndicatorStyle = savedInstanceState.getInt("loadingIndicatorStyle");
            dialogFontColor = savedInstanceState.getInt("dialogFontColor");
        }
        // The style must be set here, before the dialog is created. The default of 0 is
        // STYLE_NORMAL, which keeps the default theme.
        int style = loadingIndicatorStyle;
        int theme = 0;
        // A frameless style gets the light Holo panel theme on Honeycomb and later; otherwise
        // theme 0 lets DialogFragment pick the theme for the style.
        if (style == STYLE_NO_FRAME) {
            if (LIUtils.isHoneycomb()) theme = android.R.style.Theme_Holo_Light_Panel;
        } else {
            theme = 0;
        }
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.li_progressbar_view, container, false);
        v.setVisibility(View.VISIBLE);
        View tv = v.findViewById(R.id.message);
        if (dialogFont != null) {
            ((TextView) tv).setTypeface(dialogFont);
        }
        // A colour of 0 is treated as unset, so fully transparent black cannot be applied as a
        // text colour.
        if (dialogFontColor != 0) {
            ((TextView) tv).setTextColor(dialogFontColor);
        }
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Place the dialog on a given position

        // You need a value: -1 to place on the left (or top) and 1 to place on the right (or bottom)
        int value = 0;

        // Only the exact LEFT, TOP, RIGHT and BOTTOM constants match; 0 or a combined gravity
        // leaves value at 0, so the dialog stays centred.
        switch (getGravityContainer()) {
            case Gravity.LEFT:
            case Gravity.TOP:
                value = -1;
                break;
            case Gravity.RIGHT:
            case Gravity.BOTTOM:
                value = 1;
                break;
        }

        if (getWidthContainer() > 0) {
            int screenWidthSize = getResources().getDisplayMetrics().widthPixels; // Here you check the total available size
            // Shifts the dialog centre to the pane centre. Example: a 1080 px screen, a 540 px
            // pane and RIGHT give (540 - 270) * 1 = 270 px to the right, and LEFT gives -270.
            int widthPosition = (screenWidthSize / 2 - getWidthContainer() / 2) * (value); // Horizontal offset from the centre of the screen

            // The offset is written straight into the window's live attributes object; x and y
            // count from the window's default centred position.
            WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
            WMLP.x = widthPosition;
        }

        if (getHeightContainer() > 0) {
            int screenHeightSize = getResources().getDisplayMetrics().heightPixels; // Here you check the total available size
            // Example: a 1920 px tall screen, a 960 px pane and BOTTOM give (960 - 480) * 1 = 480
            // px down.
            int heightPosition = (screenHeightSize / 2 - getHeightContainer() / 2) * (value); // Vertical offset from the centre of the screen

            WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
            WMLP.y = heightPosition;
        }

        return dialog;
    }

    public void showLoader(FragmentActivity activity) {
        showLoader(activity, "dialog");
    }

    /**
     * Placement fields are recalculated on every call, so each show reflects the current
     * composition and orientation.
     */
    public void showLoader(LIFragment fragment, String dialogName) {

        if (fragment.getParentFragmentTag() != null) {

            Container container = findComposedFragment(fragment);

            LIComposedViewActivity parentFragment = container.parentFragment;
            // From here, fragment is the pane that sits directly inside the composed parent, which
            // may be an ancestor of the fragment passed in.
            fragment = container.fragment;

            if (parentFragment != null) {
                switch (parentFragment.getCompositionStyle()) {
                    case VERTICAL:
                    case VERTICAL_FIRSTFIXED:
                    case VERTICAL_SECONDFIXED:
                        manageVertical(fragment, parentFragment);
                        break;
                    case HORIZONTAL:
                    case HORIZONTAL_FIRSTFIXED:
                    case HORIZONTAL_SECONDFIXED:
                        manageHorizontal(fragment, parentFragment);
                        break;
                    // Rotating compositions split side by side in landscape and stacked in
                    // portrait, so each orientation reuses the matching horizontal or vertical
                    // calculation.
                    case ROTATING:
                    case ROTATING_FIRSTFIXED:
                    case ROTATING_SECONDFIXED:
                        if (fragment != null) {
                            if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                manageHorizontal(fragment, parentFragment);
                            } else {
                                manageVertical(fragment, parentFragment);
                            }
                        }
                        break;
                }
            } else {
                // Reached when no composed ancestor was found: zeroed fields make onCreateDialog
                // skip all offsets.
                resetValues();
            }
        } else {
            resetValues();
        }

        // Uses the resolved pane's activity, which in a chain of fragments is the same activity as
        // the caller's.
        showLoader(fragment.getActivity(), dialogName);
    }

    private void manageHorizontal(LIFragment fragment, LIComposedViewActivity parentFragment) {
        setWidthContainer(getWidthContainer(parentFragment, fragment, parentFragment.getCompositionStyle()));
        // The first tag in the parent's list is the left pane and the second is the right one. If
        // neither matches, gravity keeps its previous value.
        if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
            setGravityContainer(Gravity.LEFT);
        } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
            setGravityContainer(Gravity.RIGHT);
        }
    }

    private void manageVertical(LIFragment fragment, LIComposedViewActivity parentFragment) {
        setHeightContainer(getHeightContainer(parentFragment, fragment, parentFragment.getCompositionStyle()));
        if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
            setGravityContainer(Gravity.TOP);
        } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
            setGravityContainer(Gravity.BOTTOM);
        }
    }

    /**
     * Follows getParentFragmentTag links through the activity's fragment manager. Every fragment
     * found this way must be an LIFragment, or the cast throws ClassCastException. The walk stops
     * at the first LIComposedViewActivity or at a tag that no longer resolves, leaving
     * parentFragment null in the second case.
     */
    private Container findComposedFragment(LIFragment f) {
        Container container = new Container();
        container.parentFragment = null;
        container.fragment = f;

        String parentFragmentTag = f.getParentFragmentTag();
        LIFragment childTempFragment = null;

        while (parentFragmentTag != null) {
            LIFragment parentTempFragment = (LIFragment) f.getActivity().getSupportFragmentManager().findFragmentByTag(parentFragmentTag);
            if (parentTempFragment == null) {
                break;
            } else if (parentTempFragment instanceof LIComposedViewActivity) {
                container.parentFragment = (LIComposedViewActivity) parentTempFragment;
                // childTempFragment is the last ancestor visited before the composed parent, so it
                // is the pane itself. If the direct parent is composed, it stays null and f is the
                // pane.
                if (childTempFragment != null) {
                    container.fragment = childTempFragment;
                }

                break;
            } else {
                parentFragmentTag = parentTempFragment.getParentFragmentTag();
                childTempFragment = parentTempFragment;
            }
        }

        return container;
    }

    private int getWidthContainer(LIComposedViewActivity parentFragment, LIFragment fragment, LIComposedViewActivity.CompositionStyle style) {
        int width = 0;
        switch (style) {
            case HORIZONTAL:
            case ROTATING:
                // A positive fixed size is used as the pane width for this free split.
                if (parentFragment.getCompositionFixedSize() > 0) {
                    width = parentFragment.getCompositionFixedSize();
                } else if ((parentFragment.getViewControllers().get(0) != null && !LIUtils.hasValue(parentFragment.getViewControllers().get(0))) ||
                        (parentFragment.getViewControllers().get(0) != null && !LIUtils.hasValue(parentFragment.getViewControllers().get(1)))) {
                    // When one of the two controller slots is empty, the other pane is assumed to
                    // fill the whole width. If both have content, each gets half, for example 1080
                    // / 2 = 540.
                    width = fragment.getResources().getDisplayMetrics().widthPixels;
                } else {
                    width = fragment.getResources().getDisplayMetrics().widthPixels / 2;
                }
                break;
            case HORIZONTAL_FIRSTFIXED:
            case ROTATING_FIRSTFIXED:
                // The first pane has the fixed width and the second gets the rest. Example: with a
                // 1080 px screen and a fixed size of 300, the second pane is 780. If neither tag
                // matches, 0 is returned and no horizontal offset is applied.
                if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
                    width = parentFragment.getCompositionFixedSize();
                } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
                    width = fragment.getResources().getDisplayMetrics().widthPixels - parentFragment.getCompositionFixedSize();
                }
                break;
            case HORIZONTAL_SECONDFIXED:
            case ROTATING_SECONDFIXED:
                if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
                    // Mirror of the first-fixed case: the second pane is fixed and the first takes
                    // the remainder.
                    width = fragment.getResources().getDisplayMetrics().widthPixels - parentFragment.getCompositionFixedSize();
                } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
                    width = parentFragment.getCompositionFixedSize();
                }
                break;
        }
        return width;
    }

    /**
     * Same rules as getWidthContainer, applied to screen height for stacked panes.
     */
    private int getHeightContainer(LIComposedViewActivity parentFragment, LIFragment fragment, LIComposedViewActivity.CompositionStyle style) {
        int height = 0;
        switch (style) {
            case VERTICAL:
            case ROTATING:
                if (parentFragment.getCompositionFixedSize() > 0) {
                    height = parentFragment.getCompositionFixedSize();
                } else if ((parentFragment.getViewControllers().get(0) != null && !LIUtils.hasValue(parentFragment.getViewControllers().get(0))) ||
                        (parentFragment.getViewControllers().get(0) != null && !LIUtils.hasValue(parentFragment.getViewControllers().get(1)))) {
                    height = fragment.getResources().getDisplayMetrics().heightPixels;
                } else {
                    height = fragment.getResources().getDisplayMetrics().heightPixels / 2;
                }
                break;
            case VERTICAL_FIRSTFIXED:
            case ROTATING_FIRSTFIXED:
                if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
                    height = parentFragment.getCompositionFixedSize();
                } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
                    height = fragment.getResources().getDisplayMetrics().heightPixels - parentFragment.getCompositionFixedSize();
                }
                break;
            case VERTICAL_SECONDFIXED:
            case ROTATING_SECONDFIXED:
                if (parentFragment.getViewTagControllers().get(0).equals(fragment.getTag())) {
                    height = fragment.getResources().getDisplayMetrics().heightPixels - parentFragment.getCompositionFixedSize();
                } else if (parentFragment.getViewTagControllers().get(1).equals(fragment.getTag())) {
                    height = parentFragment.getCompositionFixedSize();
                }
                break;
        }
        return height;
    }

    /**
     * With everything at 0, onCreateDialog computes value 0 and skips both offsets, so the dialog
     * is centred on the screen.
     */
    private void resetValues() {
        setWidthContainer(0);
        setHeightContainer(0);
        setGravityContainer(0);
    }

    /**
     * Any fragment already under this tag is removed in the same transaction that show commits, so
     * only one loader per tag is visible.
     */
    public void showLoader(FragmentActivity activity, String dialogName) {
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment loaderFragment = activity.getSupportFragmentManager().findFragmentByTag(dialogName);
            if (loaderFragment != null) {
                Log.d(CLASSTAG, "Loader: showLoader(" + dialogName + ") - remove!!!");
                ft.remove(loaderFragment);
            }
            try {
                Log.d(CLASSTAG, "Loader: showLoader(" + dialogName + ")");
                // show commits the transaction, which throws IllegalStateException after the
                // activity has saved its state. It is logged so that a late show call does not
                // crash.
                show(ft, dialogName);
            } catch (IllegalStateException e) {
                Log.e(CLASSTAG, e.getMessage(), e);
            }
        }
    }

    public void hideLoader(FragmentActivity activity) {
        hideLoader(activity, "dialog");
    }

    /**
     * Placement does not matter for removal, so this only resolves the activity.
     */
    public void hideLoader(LIFragment fragment, String dialogName) {
        hideLoader(fragment.getActivity(), dialogName);
    }

    public void hideLoader(final FragmentActivity activity, final String dialogName) {

        if (activity != null) {
            // The removal runs as a later message on mHandler's looper, not during the caller's
            // current call.
            mHandler.post(
                    new Runnable() {
                        public void run() {
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogName);
                            if (prev != null) {
                                Log.d(CLASSTAG, "Loader: hideLoader(" + dialogName + ")");
                                // Removes whatever fragment holds the tag, not necessarily this
                                // instance. commitAllowingStateLoss lets it run after state is
                                // saved, and the removal may then be missing when state is
                                // restored.
                                ft.remove(prev).commitAllowingStateLoss();
                            } else {
                                Log.d(CLASSTAG, "Loader: hideLoader(" + dialogName + ") - no Loader to hide");
                            }
                        }
                    });
        }
    }

    public Typeface getDialogFont() {
        return dialogFont;
    }

    public void setDialogFont(Typeface dialogFont) {
        this.dialogFont = dialogFont;
    }

    public int getDialogFontColor() {
        return dialogFontColor;
    }

    public void setDialogFontColor(int dialogFontColor) {
        this.dialogFontColor = dialogFontColor;
    }

    public int getWidthContainer() {
        return widthContainer;
    }

    public void setWidthContainer(int widthContainer) {
        this.widthContainer = widthContainer;
    }

    public int getHeightContainer() {
        return heightContainer;
    }

    public void setHeightContainer(int heightContainer) {
        this.heightContainer = heightContainer;
    }

    public int getGravityContainer() {
        return gravityContainer;
    }

    public void setGravityContainer(int gravityContainer) {
        this.gravityContainer = gravityContainer;
    }

    public int getLoadingIndicatorStyle() {
        return loadingIndicatorStyle;
    }

    public void setLoadingIndicatorStyle(int loadingIndicatorStyle) {
        this.loadingIndicatorStyle = loadingIndicatorStyle;
    }

    /**
     * Lets findComposedFragment return both the composed ancestor and the pane below it in one
     * value.
     */
    private class Container {

        public LIComposedViewActivity parentFragment;
        public LIFragment fragment;

    }
}
