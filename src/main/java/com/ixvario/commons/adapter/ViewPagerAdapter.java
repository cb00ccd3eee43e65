/*
 * Adapts a list to a ViewPager by handing every page's view work to one callbacks object; the
 * adapter itself only reports the count and matches pages to views. The count follows the list's
 * size, so a caller that changes the list must call notifyDataSetChanged, as PagerAdapter
 * requires.
 */
package com.ixvario.commons.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a list of items; the callbacks build, fill and release each page's view.
 */
public class ViewPagerAdapter<T> extends PagerAdapter {

    public interface ViewPagerAdapterCallbacks<T> {
        View onInflateView(ViewPagerAdapter<T> adapter, int position);

        void onInitView(ViewPagerAdapter<T> adapter, View view, int position);

        void onLoadView(ViewPagerAdapter<T> adapter, View view, int position);

        void onDestroyView(ViewPagerAdapter<T> adapter, View view, int position);

        String onTitleView(ViewPagerAdapter<T> adapter, int position);
    }

    private final List<T> items;
    private final ViewPagerAdapterCallbacks<T> callbacks;

    public ViewPagerAdapter(List<T> items, ViewPagerAdapterCallbacks<T> callbacks) {
        this.items = items;
        this.callbacks = callbacks;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Per page: inflate, init while the view is still detached, add it to the container, then
        // load once it is attached.
        View view = callbacks.onInflateView(this, position);
        callbacks.onInitView(this, view, position);
        container.addView(view);
        callbacks.onLoadView(this, view, position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // onDestroyView runs while the view is still in the container, before it is removed.
        callbacks.onDestroyView(this, (View) object, position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so identity comparison
        // suffices.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return callbacks.onTitleView(this, position);
    }
}
