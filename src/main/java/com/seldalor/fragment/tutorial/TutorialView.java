/*
 * A fragment that walks the user through a seven-step tutorial. Step 0 is an intro panel, steps 1
 * to 5 are content slides with play, pause, rewind and forward controls, and step 6 is a final
 * slide with a video button and a create-user button. The single `position` field holds the
 * current step, and `showSlide` turns it into panel visibility. Auto-play is a `Runnable` that
 * advances one step on `mHandler` every `LAPSE_TIME` milliseconds. The step survives recreation
 * through the saved state or the arguments, and an active-user lookup sets the label of the final
 * slide's button.
 */
package com.seldalor.fragment.tutorial;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.UserManager;
import com.seldalor.model.User;
import com.dormedor.aam.activity.LIFragment;
import com.ixvario.commons.db.DBManager;

public class TutorialView extends LIFragment {

	/**
	 * Delay in milliseconds between automatic slide advances, used both for the first post and for
	 * each repost.
	 */
	private static final int LAPSE_TIME = 5000;

	protected View firstStepsContainer;
	protected View healthHandsContainer;
	protected View playContainer;
	protected View content_1;
	protected View content_2;
	protected View content_3;
	protected View content_4;
	protected View content_5;
	protected View content_6;

	protected SQLiteOpenHelper openHelper;

	/**
	 * Current step, kept between 0 and 6 by `onRewindSlide` and `onForwardSlide`: 0 is the intro,
	 * 1 to 5 are content slides and 6 is the final slide.
	 */
	protected int position = 0;

	/**
	 * Each run advances one slide and then reposts itself `LAPSE_TIME` later, so the loop keeps
	 * going until `removeCallbacks` is called on `mHandler` after a post.
	 */
	protected Runnable playTutorial = new Runnable() {
		@Override
		public void run() {
			onForwardSlide();
			mHandler.postDelayed(playTutorial, LAPSE_TIME);
		}
	};

	@Override
	protected int getViewLayout() {
		return R.layout.tutorial_view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in `onCreate` and `handleArguments`.
		outState.putInt("position", position);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle is null on first creation, so the default of 0 (the intro panel) stays.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position");
		}
		// The fragment owns this helper, and `onDestroy` closes and clears it; the `UserManager`
		// in `onActivityCreated` reads through it.
		this.openHelper = new ExpertOpenHelper(getActivity());
	}

	@Override
	protected void handleArguments() {
		// A caller can open the tutorial at a given step by passing `position` as an argument.
		if (getArguments() != null && getArguments().containsKey("position")) {
			this.position = getArguments().getInt("position");
		}
	}

	@Override
	protected void initCommonViews(final View view) {
		super.initCommonViews(view);
		if (view != null) {
			this.firstStepsContainer = view.findViewById(R.id.first_steps_container);
			this.healthHandsContainer = view.findViewById(R.id.health_hands);
			this.playContainer = view.findViewById(R.id.play_container);
			this.content_1 = view.findViewById(R.id.content_slide_1);
			this.content_2 = view.findViewById(R.id.content_slide_2);
			this.content_3 = view.findViewById(R.id.content_slide_3);
			this.content_4 = view.findViewById(R.id.content_slide_4);
			this.content_5 = view.findViewById(R.id.content_slide_5);
			this.content_6 = view.findViewById(R.id.content_slide_6);

			((TextView) this.firstStepsContainer.findViewById(R.id.content)).setText(Html.fromHtml(getString(R.string.tutorial_fisrt_steps_content)));
			this.firstStepsContainer.findViewById(R.id.button).setOnClickListener(onFirstStepsClickListener);
			this.playContainer.findViewById(R.id.bt_forward).setOnClickListener(onForwardClickListener);
			this.playContainer.findViewById(R.id.bt_rewind).setOnClickListener(onRewindClickListener);
			this.playContainer.findViewById(R.id.bt_play).setOnClickListener(onPlayClickListener);
			this.playContainer.findViewById(R.id.bt_pause).setOnClickListener(onPauseClickListener);
			this.content_6.findViewById(R.id.btn_show_video).setOnClickListener(onShowClickListener);
			this.content_6.findViewById(R.id.btn_create_user).setOnClickListener(onCreateUserClickListener);

			// SETUP
			playContainer.findViewById(R.id.bt_play).setVisibility(View.GONE);
			playContainer.findViewById(R.id.bt_pause).setVisibility(View.VISIBLE);
			// Applies the current, possibly restored, position, so a recreated fragment reopens on
			// the same slide.
			showSlide();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The callback writes to `content_6`, which `initCommonViews` assigns. With an active user
		// the final button shows the access text, and with none it shows the sign-up text.
		UserManager userManager = new UserManager(openHelper);
		userManager.findActiveUser(new DBManager.DBFindCallbacks<User>() {
			
			@Override
			public void dataFound(User user) {
				if (user != null) {
					((TextView) content_6.findViewById(R.id.btn_create_user)).setText(Html.fromHtml(getString(R.string.tutorial_first_steps_access)));
				} else {
					((TextView) content_6.findViewById(R.id.btn_create_user)).setText(Html.fromHtml(getString(R.string.tutorial_first_health_alta_usuario)));	
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops auto-advance while the fragment is not in the foreground, but the play and pause
		// buttons keep their current state.
		mHandler.removeCallbacks(playTutorial);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null guard and the reset make a repeated call do nothing.
		if (this.openHelper != null) {
			this.openHelper.close();
			this.openHelper = null;
		}
	}

	public void onPauseSlide() {
		// Cancels any pending auto-advance, then shows play in place of pause.
		mHandler.removeCallbacks(playTutorial);
		playContainer.findViewById(R.id.bt_play).setVisibility(View.VISIBLE);
		playContainer.findViewById(R.id.bt_pause).setVisibility(View.GONE);
	}

	public void onPlaySlide() {
		// The first advance happens only after `LAPSE_TIME`, not at once.
		mHandler.postDelayed(playTutorial, LAPSE_TIME);
		playContainer.findViewById(R.id.bt_play).setVisibility(View.GONE);
		playContainer.findViewById(R.id.bt_pause).setVisibility(View.VISIBLE);
	}

	public void onRewindSlide() {
		// Rewinding at step 0 does nothing. For example, from step 2 it goes to 1 and shows
		// content slide 1.
		if (position > 0) {
			position--;
			showSlide();
		}
	}

	public void onForwardSlide() {
		// From step 5 this moves to 6 and shows the final slide. At step 6 it only removes pending
		// auto-play posts.
		if (position < 6) {
			position++;
			showSlide();
		} else {
			mHandler.removeCallbacks(playTutorial);
		}
	}

	/**
	 * Each branch sets every panel explicitly, so nothing from the previous slide stays visible. A
	 * position outside 0 to 6 leaves visibility unchanged. The play controls are hidden on steps 0
	 * and 6.
	 */
	private void showSlide() {
		if (position == 0) {
			this.firstStepsContainer.setVisibility(View.VISIBLE);
			this.healthHandsContainer.setVisibility(View.GONE);
			this.playContainer.setVisibility(View.GONE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 1) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.VISIBLE);
			this.content_1.setVisibility(View.VISIBLE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 2) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.VISIBLE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.VISIBLE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 3) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.VISIBLE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.VISIBLE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 4) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.VISIBLE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.VISIBLE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 5) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.VISIBLE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.VISIBLE);
			this.content_6.setVisibility(View.GONE);
		} else if (position == 6) {
			this.firstStepsContainer.setVisibility(View.GONE);
			this.healthHandsContainer.setVisibility(View.VISIBLE);
			this.playContainer.setVisibility(View.GONE);
			this.content_1.setVisibility(View.GONE);
			this.content_2.setVisibility(View.GONE);
			this.content_3.setVisibility(View.GONE);
			this.content_4.setVisibility(View.GONE);
			this.content_5.setVisibility(View.GONE);
			this.content_6.setVisibility(View.VISIBLE);
		}
	}
	
	public int getPosition(){
		return position;
	}

	private View.OnClickListener onShowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((ExpertApplication) getApplication()).onVideoClick(getActivity());
		}
	};

	private View.OnClickListener onCreateUserClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((ExpertApplication) getApplication()).setFirstTime(getActivity(), false);
			openViewActivity("HomeView");
			getActivity().finish();
		}
	};

	private View.OnClickListener onPauseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onPauseSlide();
		}
	};

	private View.OnClickListener onPlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onPlaySlide();
		}
	};

	private View.OnClickListener onRewindClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Manual skips pause auto-play first, so the timer cannot advance again right after
			// the user's step.
			onPauseSlide();
			onRewindSlide();
		}
	};

	private View.OnClickListener onForwardClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onPauseSlide();
			onForwardSlide();
		}
	};

	private View.OnClickListener onFirstStepsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Leaving the intro starts auto-play and jumps straight to content slide 1.
			mHandler.postDelayed(playTutorial, LAPSE_TIME);
			position = 1;
			showSlide();
		}
	};
}
