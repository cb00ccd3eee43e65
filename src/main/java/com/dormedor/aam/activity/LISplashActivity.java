package com.dormedor.aam.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.module.SplashTimer;

/**
 * Splash screen: in the config's splashScreenOrientation, it waits splashTime milliseconds (the
 * timer's default when unset) and then calls startMainActivity. Back stops the wait.
 */
public class LISplashActivity extends FragmentActivity implements SplashTimer.OnSplashTimerCallbacks {

	private SplashTimer splashTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LIConfig config = ((LIApplication) getApplication()).getConfig();
		String orientation = config.getSplashScreenOrientation(this);
		if ("landscape".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		SplashTimer.SplashTimerConfig timerConfig = new SplashTimer.DefaultTimerConfig();
		if (LIUtils.hasValue(config.getSplashTime())) {
			timerConfig.time = Long.parseLong(config.getSplashTime().trim());
		}
		splashTimer = new SplashTimer(timerConfig);
		splashTimer.setOnSplashTimerCallback(this);
		splashTimer.appLaunched();
	}

	@Override
	public void onBackPressed() {
		splashTimer.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		splashTimer.onDestroy();
	}

	@Override
	public void onSplashTimerEnd() {
		startMainActivity();
	}

	@Override
	public void onSplashTimerCancelled() {
	}

	/** Opens the main view with the splash animations and closes the splash. */
	protected void startMainActivity() {
		Intent intent = LIViewManager.getMainActivityView(this);
		startActivity(intent);
		overridePendingTransition(getViewAnimationIn(), getViewAnimationOut());
		finish();
	}

	/** Animation resource of the config's splashViewAnimationIn, 0 when none. */
	public int getViewAnimationIn() {
		return animation(((LIApplication) getApplication()).getConfig().getSplashViewAnimationIn());
	}

	/** Animation resource of the config's splashViewAnimationOut, 0 when none. */
	public int getViewAnimationOut() {
		return animation(((LIApplication) getApplication()).getConfig().getSplashViewAnimationOut());
	}

	/** "animId:name.xml", "name.xml" or "name" to the anim resource id. */
	private int animation(String value) {
		if (!LIUtils.hasValue(value)) {
			return 0;
		}
		String name = value.substring(value.indexOf(':') + 1);
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return LIUtils.getResourceID(this, name, LIUtils.LIResourceType.ANIMATION);
	}
}
