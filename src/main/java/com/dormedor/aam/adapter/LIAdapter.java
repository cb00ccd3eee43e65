package com.dormedor.aam.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * What the framework's list adapters share: items by position and a configuration handler that
 * tells them how to draw their cells.
 */
public interface LIAdapter {

	/** Cell and header settings of a list, usually taken from the view's config attributes. */
	public interface ILIAdapterConfiguration {
		String getHeaderViewClass();
		String getCellViewClass();
		int getCellHeight();
		int getEvenColor();
		int getOddColor();
		int getCellTitleColor();
		int getCellSubtitleColor();
		boolean isCellHideSubtitle();
		float getCellTitleFontSize();
		float getCellSubtitleFontSize();
		int getCellBackgroundImage();
		int getCellBackgroundColor();
		Drawable getCellBackgroundSelectedImage();
		int getCellBackgroundSelectedColor();
		Drawable getCellAccessoryImage();
		boolean isShowThumbnail();
		boolean isGridShowTitle();
		int getGridTitleColor();
		int getGridTitleFontSize();
		ImageView.ScaleType getThumbnailContentMode();
		Drawable getDefaultThumbnail();
		int getThumbnailSizeWidth();
		int getThumbnailSizeHeight();
		View getHeaderView();
		String getView();
		int[] getPosYView();
	}

	Object getItem(int position);

	void setConfigurationHandler(ILIAdapterConfiguration configurationHandler);
}
