/*
 * Lets the user pick a pill image and returns it to the hosting activity. A ViewPager shows the
 * nine `items` images: page 0 is a customizable pill, whose shape comes from
 * `pillsItems[formSelected]` and whose tint comes from `colors[colorSelected]`, and the other
 * pages show fixed images. `handleArguments` turns a previous choice back into those two indices.
 * `onActivityCreated` builds the pager and fills the shape and color rows, and it uses views that
 * only `initCommonViews` assigns, so that method must run first. The row listeners retint the
 * page-0 image through `costomView`, and saving sends the chosen resource id and color back
 * through `setResult`.
 */
package com.seldalor.fragment.medication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.fragment.BaseView;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.adapter.ViewPagerAdapter;

import java.util.Arrays;

public class PillsView extends BaseView {

    private static final String CLASSTAG = PillsView.class.getSimpleName();

    /*
    * Attributes
     */
    public static final Integer[] items = new Integer[]{
            R.drawable.item_2,
            R.drawable.bote_tratamiento,
            R.drawable.crema_tratamiento,
            R.drawable.gotas_tratamiento,
            R.drawable.innalador_tratamiento,
            R.drawable.inyeccion_tratamiento,
            R.drawable.sobre_tratamiento,
            R.drawable.supositorio_tratamiento,
            R.drawable.parche
    };

    public static final Integer[] items_little = new Integer[]{
            R.drawable.item_little_2,
            R.drawable.ico_jarabe_s,
            R.drawable.crema_tratamiento,
            R.drawable.ico_gotas_s,
            R.drawable.ico_inhaler_s,
            R.drawable.ico_xeringa_s,
            R.drawable.ico_sobre_s,
            R.drawable.supositorio_tratamiento,
            R.drawable.ico_parche_s
    };

    /**
     * Six shape images for the customizable page, indexed by `formSelected`; index 0 is the same
     * id as `items[0]`, so the default shape matches page 0.
     */
    public static final Integer[] pillsItems = new Integer[]{
            R.drawable.item_2,
            R.drawable.item_1,
            R.drawable.item_3,
            R.drawable.item_4,
            R.drawable.item_5,
            R.drawable.item_6
    };

    public static final Integer[] pillsLittleItems = new Integer[]{
            R.drawable.item_little_2,
            R.drawable.item_little_1,
            R.drawable.item_little_3,
            R.drawable.item_little_4,
            R.drawable.item_little_5,
            R.drawable.item_little_6
    };

    /**
     * Thumbnails for the shape row, parallel by index to `pillsItems`, so the tag `i` on a
     * thumbnail selects `pillsItems[i]`.
     */
    public static final Integer[] pillsGrayItems = new Integer[]{
            R.drawable.ico_pill_circulo_b,
            R.drawable.ico_pill_cuadrado_b,
            R.drawable.ico_pill_oval_b,
            R.drawable.ico_pill_triangulo_b,
            R.drawable.ico_pill_rectangulo_b,
            R.drawable.ico_pill_capsula_b
    };

    /**
     * Tints applied with `PorterDuff.Mode.MULTIPLY`, indexed by `colorSelected` and by the tags of
     * the color row; white at index 0 multiplies to the unchanged image, so it is the neutral
     * default.
     */
    public static final Integer[] colors = new Integer[]{
            Color.WHITE,
            Color.parseColor("#FEA0EC"),
            Color.parseColor("#F53F00"),
            Color.parseColor("#F59000"),
            Color.parseColor("#FCB924"),
            Color.parseColor("#78DA21"),
            Color.parseColor("#24B4CC"),
            Color.parseColor("#AF6914"),
            Color.parseColor("#8E8C8D")
    };

    protected ViewPager viewPager;
    /**
     * Mirrors the pager's current page; the arrow listeners keep it within 0 to `items.length -
     * 1`, and `onPageSelected` resyncs it after a swipe.
     */
    protected int itemSelected;
    /**
     * Index into `pillsItems`, and below it an index into `colors`; both are read again whenever
     * page 0 is rebuilt, so a choice survives the page being destroyed.
     */
    protected int formSelected = 0;
    protected int colorSelected = 0;

    /**
     * The color value (not an index) sent back on save; it starts as white and is only replaced
     * when a color is picked or passed in.
     */
    protected int resourcePillColorSelected = colors[0];
    /**
     * The resource id sent back on save: a `pillsItems` entry for page 0, otherwise an `items`
     * entry.
     */
    protected int resourcePillSelected = pillsItems[0];

    protected ViewGroup formsView;
    protected ViewGroup formsContainer;
    protected ViewGroup colorsView;
    protected ViewGroup colorsContainer;
    private View divider;
    private View divider2;
    protected View leftButton;
    protected View rightButton;
    protected TextView pillLabelView;
    protected String[] pillLabels;
    /**
     * The view currently shown as page 0, or null while that page is not loaded; the shape and
     * color listeners retint its image only when it is present.
     */
    private View costomView;
    protected View selectFormButton;
    protected View selectColorButton;

    /**
     * Only plays the exit animation and hides the button; it changes no selection state.
     */
    public View.OnClickListener onClickSelectFormButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectFormButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.selector_left_exit));
            selectFormButton.setVisibility(View.GONE);
        }
    };

    public View.OnClickListener onClickSelectColorButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectColorButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.selector_left_exit));
            selectColorButton.setVisibility(View.GONE);
        }
    };

    public View.OnClickListener onClickPillFormSelectedButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the shape index set when the shape row was built in `onActivityCreated`.
            formSelected = (Integer) view.getTag();
            // `formSelected` is already updated, so even when page 0 is not loaded the new shape
            // appears once `onLoadView` rebuilds that page.
            if(costomView != null
                    && (costomView.findViewById(R.id.pill) != null
                    && costomView.findViewById(R.id.pill) instanceof ImageView)) {
                Drawable drawable = getResources().getDrawable(pillsItems[formSelected]);
                if (drawable != null) {
                    resourcePillSelected = pillsItems[formSelected];
                    // `mutate` gives this drawable its own state, so the color filter does not
                    // reach other drawables loaded from the same resource.
                    drawable.mutate();
                    drawable.setColorFilter(colors[colorSelected], PorterDuff.Mode.MULTIPLY);
                    ((ImageView) costomView.findViewById(R.id.pill)).setImageDrawable(null);
                    ((ImageView) costomView.findViewById(R.id.pill)).setImageDrawable(drawable);
                }
            }
        }
    };

    public View.OnClickListener onClickColorSelectedButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the index into `colors` set when the color row was built.
            colorSelected = (Integer) view.getTag();
            if(costomView != null
                    && (costomView.findViewById(R.id.pill) != null
                              && costomView.findViewById(R.id.pill) instanceof ImageView)) {
                ImageView imageView = ((ImageView) costomView.findViewById(R.id.pill));
                // The drawable already in page 0 was mutated when it was created, so its filter
                // can be replaced in place with the new color.
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    resourcePillColorSelected = colors[colorSelected];
                    drawable.setColorFilter(colors[colorSelected], PorterDuff.Mode.MULTIPLY);
                    // Clearing first makes the `ImageView` take the same drawable object as a new
                    // one and redraw it with the new filter.
                    imageView.setImageDrawable(null);
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    };

    public View.OnClickListener onClickPillSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // Fixed images that `isColorAllowed` rejects are returned with color 0; for example
            // `crema_tratamiento` sends 0 whatever color was picked.
            intent.putExtra("resourcePillSelected", resourcePillSelected);
            intent.putExtra("resourcePillColorSelected", isColorAllowed(resourcePillSelected)
                                                                 ? resourcePillColorSelected
                                                                 : 0);
            // Closes the hosting activity, so this listener, which also serves as the pill image's
            // click handler, ends the screen.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

    public View.OnClickListener onClickLeftButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops at page 0, so the index never goes negative.
            if (itemSelected > 0) {
                itemSelected--;
                viewPager.setCurrentItem(itemSelected);
                Log.d(CLASSTAG, "currentItem: " + itemSelected + " " + viewPager.getCurrentItem());
            }
        }
    };

    public View.OnClickListener onClickRightButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops at the last of the nine pages (index 8).
            if (itemSelected < items.length - 1) {
                itemSelected++;
                viewPager.setCurrentItem(itemSelected);
                Log.d(CLASSTAG, "currentItem: " + itemSelected + " " + viewPager.getCurrentItem());
            }
        }
    };

    public ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // keep the arrow buttons in step with pages reached by swiping
            itemSelected = position;
            // the first page shows the customizable pill with the chosen form
            resourcePillSelected = position == 0 ? pillsItems[formSelected] : items[position];
            // Page 0 shows the shape and color rows and their dividers, with only the right arrow;
            // every other page hides the rows.
            if (position == 0) {
                formsContainer.setVisibility(View.VISIBLE);
                colorsContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
            } else {
                formsContainer.setVisibility(View.GONE);
                colorsContainer.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
                // The right arrow is hidden only on the last page, the adapter's count minus one.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    rightButton.setVisibility(View.GONE);
                } else {
                    rightButton.setVisibility(View.VISIBLE);
                }
            }
            // Labels are indexed by page, so `pill_labels` needs at least as many entries as
            // `items`.
            pillLabelView.setText(pillLabels[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void handleArguments() {
        super.handleArguments();
        // Without arguments the defaults stay: shape 0, color white, customizable page.
        if(getArguments() != null) {
            // `getInt` yields 0 when the key is missing.
            resourcePillSelected = getArguments().getInt("resourcePillSelected");
            // The shape index is searched only when the caller marks the id as a shape; otherwise
            // `formSelected` stays 0.
            if(getArguments().getBoolean("shapeSelected")) {
                for (int i=0; i < pillsItems.length; i++) {
                    // Comparing an `Integer` element with an `int` unboxes it, so this compares
                    // values and not references.
                    if (pillsItems[i] == resourcePillSelected) {
                        formSelected = i;
                    }
                }
            }
            // A color of 0 means none was passed, and `colorSelected` keeps its default of white;
            // a value not found in `colors` is kept as is but also leaves the index at 0.
            resourcePillColorSelected = getArguments().getInt("resourcePillColorSelected");
            if (resourcePillColorSelected != 0) {
                for (int i=0; i < colors.length; i++) {
                    if (colors[i] == resourcePillColorSelected) {
                        colorSelected = i;
                    }
                }
            }
        }
    }

    /*
    * Methods
     */
    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        // Every view looked up here is later dereferenced in `onActivityCreated` and in the
        // listeners.
        if(view != null) {
            pillLabelView = (TextView) view.findViewById(R.id.pill_label);

            viewPager = (ViewPager) view.findViewById(R.id.pager);
            // Swipes and arrow clicks both end in `onPageSelected`, which updates the rows, arrows
            // and label.
            viewPager.setOnPageChangeListener(onPageChangeListener);

            leftButton = view.findViewById(R.id.btn_left);
            leftButton.setOnClickListener(onClickLeftButton);
            rightButton = view.findViewById(R.id.btn_right);
            rightButton.setOnClickListener(onClickRightButton);

            divider = view.findViewById(R.id.divider1);
            divider2 = view.findViewById(R.id.divider2);

            formsContainer = (ViewGroup) view.findViewById(R.id.forms_container);
            colorsContainer = (ViewGroup) view.findViewById(R.id.colors_container);

            formsView = (ViewGroup) view.findViewById(R.id.horizontal_container_1);
            colorsView = (ViewGroup) view.findViewById(R.id.horizontal_container_2);

            selectFormButton = view.findViewById(R.id.select_form_btn);
            selectFormButton.setOnClickListener(onClickSelectFormButton);
            selectColorButton = view.findViewById(R.id.select_color_btn);
            selectColorButton.setOnClickListener(onClickSelectColorButton);
            view.findViewById(R.id.btn_guardar).setOnClickListener(onClickPillSelected);
        }
    }

    /*
    * Implements Activity callbacks
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded before the pager is set up, because `onPageSelected` and the label search below
        // index into it.
        pillLabels = getResources().getStringArray(R.array.pill_labels);

        // The adapter holds the `items` list, so page `i` corresponds to `items[i]`,
        // `pillLabels[i]` and the arrows' bounds.
        ViewPagerAdapter<Integer> adapter = new ViewPagerAdapter<>(Arrays.asList(items), new ViewPagerAdapter.ViewPagerAdapterCallbacks<Integer>() {
            @Override
            public View onInflateView(ViewPagerAdapter<Integer> adapter, int position) {
                // Each page is inflated without a parent, and `onLoadView` fills it.
                return LayoutInflater.from(getActivity()).inflate(R.layout.pill_pager_item, null, false);
            }

            @Override
            public void onInitView(ViewPagerAdapter<Integer> adapter, View view, int position) {
            }

            @Override
            public void onDestroyView(ViewPagerAdapter<Integer> adapter, View view, int position) {
                ((ImageView) view.findViewById(R.id.pill)).setImageDrawable(null);
                // Dropping `costomView` when page 0 is destroyed stops the listeners from drawing
                // into a detached view.
                if (position == 0) {
                    costomView = null;
                }
            }

            @Override
            public void onLoadView(ViewPagerAdapter<Integer> adapter, View view, int position) {
                Drawable drawable;
                // Page 0 is rebuilt from the current indices, so a form or color picked while the
                // page was off screen shows up here.
                if (position == 0) {
                    drawable = getResources().getDrawable(pillsItems[formSelected]);
                    if (drawable != null) {
                        // A fresh mutate per load keeps this tint apart from the thumbnails that
                        // use the same resources.
                        drawable.mutate();
                        drawable.setColorFilter(colors[colorSelected], PorterDuff.Mode.MULTIPLY);
                    }
                    // Registers page 0 as the target of the shape and color listeners until
                    // `onDestroyView` clears it.
                    costomView = view;
                }
                else {
                    // Other pages show their `items` image untinted.
                    drawable = getResources().getDrawable(adapter.getItems().get(position));
                }
                ((ImageView) view.findViewById(R.id.pill)).setImageDrawable(null);
                ((ImageView) view.findViewById(R.id.pill)).setImageDrawable(drawable);
                ((ImageView) view.findViewById(R.id.pill)).setOnClickListener(onClickPillSelected);
            }

            @Override
            public String onTitleView(ViewPagerAdapter<Integer> adapter, int position) {
                return null;
            }
        });
        viewPager.setAdapter(adapter);
        // Ids outside the eight fixed images (`items[1..8]`) start on page 0; the fixed ones start
        // on their own page.
        if(!isColorAllowed(resourcePillSelected)) {
            // The search starts at 1 because only indices 1 to 8 hold fixed images; an id not
            // found leaves the pager on its first page.
            for (int i = 1; i < items.length; i++) {
                if (items[i] == resourcePillSelected) {
                    // Hides the right arrow directly when the match is the last page, index 8.
                    if (i == adapter.getCount() - 1) {
                        rightButton.setVisibility(View.GONE);
                    }
                    itemSelected = i;
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
        else {
            // `ViewPager` reports `onPageSelected` only when the item changes, so staying on page
            // 0 gets no callback, and the arrow state is set here.
            leftButton.setVisibility(View.GONE);
            itemSelected = 0;
            viewPager.setCurrentItem(itemSelected);
        }

        // Builds one thumbnail per shape; its tag `i` is the index that
        // `onClickPillFormSelectedButton` reads back.
        for (int i=0; i < pillsItems.length; i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pill_pager_item, null, false);
            view.setOnClickListener(onClickPillFormSelectedButton);
            view.setTag(i);
            Drawable drawable = getResources().getDrawable(pillsGrayItems[i]);
            drawable.mutate();
            // Multiplying by `colors[0]`, white, leaves the thumbnail's colors as they are.
            drawable.setColorFilter(colors[0], PorterDuff.Mode.MULTIPLY);
            ((ImageView) view.findViewById(R.id.pill)).getLayoutParams().width =
                    (int) getResources().getDimension(R.dimen.pill_scroll_size);
            ((ImageView) view.findViewById(R.id.pill)).getLayoutParams().height =
                    (int) getResources().getDimension(R.dimen.pill_scroll_size);
            ((ImageView) view.findViewById(R.id.pill)).setImageDrawable(drawable);
            // Views are appended in index order, so the row reads left to right as
            // `pillsGrayItems` does.
            formsView.addView(view);
        }

        for (int i=0; i < colors.length; i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pill_pager_item, null, false);
            view.setOnClickListener(onClickColorSelectedButton);
            view.setTag(i);
            // Every color thumbnail uses the same base image; without `mutate` the nine copies
            // could share one state and show the same last-applied tint.
            Drawable drawable = getResources().getDrawable(R.drawable.item_2);
            drawable.mutate();
            drawable.setColorFilter(colors[i], PorterDuff.Mode.MULTIPLY);
            ((ImageView) view.findViewById(R.id.pill)).getLayoutParams().width =
                    (int) getResources().getDimension(R.dimen.pill_scroll_size);
            ((ImageView) view.findViewById(R.id.pill)).getLayoutParams().height =
                    (int) getResources().getDimension(R.dimen.pill_scroll_size);
            ((ImageView) view.findViewById(R.id.pill)).setImageDrawable(drawable);
            // Each swatch's tag is its index in `colors`, read back by
            // `onClickColorSelectedButton`.
            colorsView.addView(view);
        }

        // A shape from `pillsItems` other than index 0 matches no `items` entry, so it keeps
        // `pillLabels[0]`; for example `item_3` shows the first label.
        String label = pillLabels[0];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == resourcePillSelected) {
                label = pillLabels[i];
            }
        }
        pillLabelView.setText(label);
    }

    /**
     * True for every id except the eight fixed images `items[1..8]`, so the shapes and unknown
     * ids, 0 included, accept a color.
     */
    public static boolean isColorAllowed(int resourcePillSelected) {
        return resourcePillSelected != R.drawable.bote_tratamiento
                && resourcePillSelected != R.drawable.crema_tratamiento
                && resourcePillSelected != R.drawable.gotas_tratamiento
                && resourcePillSelected != R.drawable.innalador_tratamiento
                && resourcePillSelected != R.drawable.inyeccion_tratamiento
                && resourcePillSelected != R.drawable.sobre_tratamiento
                && resourcePillSelected != R.drawable.supositorio_tratamiento
                && resourcePillSelected != R.drawable.parche;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.presentation_view;
    }
}
