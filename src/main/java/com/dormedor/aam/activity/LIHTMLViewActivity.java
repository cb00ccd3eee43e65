package com.dormedor.aam.activity;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormedor.aam.R;
import com.dormedor.aam.services.manager.LIResourceManager;

/**
 * Shows HTML in a WebView (id webview): by default the asset or cached file named by source.
 * Links with a scheme other than http, https or file go to handleIAMRequest, whose host names
 * the function.
 */
public class LIHTMLViewActivity extends LIFragment {

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadContent();
	}

	public static final String TYPE = ".activity.LIHTMLViewActivity";

	private WebView webView;

	@Override
	protected int getViewLayout() {
		return R.layout.li_list_html;
	}

	@Override
	protected void initCommonViews(View view) {
		super.initCommonViews(view);
		if (view != null) {
			webView = (WebView) view.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
						return false;
					}
					return handleIAMRequest(uri);
				}
			});
		}
	}

	@Override
	protected void loadContent() {
		String html = getHTML();
		if (webView != null && html != null) {
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
	}

	/** The HTML to show. */
	protected String getHTML() {
		return LIResourceManager.getContentFile(getActivity(), getSource());
	}

	/** Handles an in-app link; true when handled. */
	protected boolean handleIAMRequest(Uri uri) {
		return false;
	}
}
