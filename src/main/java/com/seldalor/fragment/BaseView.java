/*
 * Base fragment that sets up a title bar, a sliding info panel and a loading dialog for its
 * subclasses. initCommonViews looks up the views and attaches the click handlers: the home button
 * runs the activity's back handling, and the info buttons call toggleInfo. toggleInfo animates the
 * panel in or out. The flying and infoShowed flags it relies on are read and written only under
 * stateLock. The loader dialog is built in onCreate, shown by preLoadContent, and hidden by
 * postLoadContent or onPause, each time under a tag made from the view definition name and the
 * fragment id.
 */
package com.seldalor.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.util.LIDialogFragment;
import com.ixvario.commons.util.Utils;

public class BaseView extends LIFragment {

	/**
	 * Monitor for infoShowed and flying; the animation callbacks and the accessors all synchronize
	 * on it.
	 */
	private Object stateLock = new Object();

	/**
	 * Built once and reused, so a show and a later hide with the same tag act on the same dialog.
	 */
	private LIDialogFragment loaderDialog;

	/**
	 * Indicates if the info detail is show.
	 */
	private boolean infoShowed = false;
	/**
	 * Indicates if the info animation is in course.
	 */
	private boolean flying;

	// views
	protected View titleBarContainer;
	protected View infoContainer;
	protected View dummyView;
	protected View homeButton;
	protected View infoButton;

	/* lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preLoadContent and postLoadContent use the dialog directly, so it is created here before
		// any loading starts.
		initLoaderDialog();
	}

	@Override
	protected void initCommonViews(View view) {
		super.initCommonViews(view);
		if (view != null) {
			titleBarContainer = view.findViewById(R.id.title_bar_container);
			infoContainer = view.findViewById(R.id.info_view_container);
			if (infoContainer != null) {
				// The version label is optional in the layout, so it is only filled when found.
				if (infoContainer.findViewById(R.id.app_version) != null) {
					((TextView) infoContainer.findViewById(R.id.app_version)).setText("v."
							+ Utils.getVersionName(getActivity()));
				}
				(infoContainer.findViewById(R.id.btn_expanded_info))
						.setOnClickListener(onClickInfoButton);

				((TextView) infoContainer.findViewById(R.id.info_text_1)).setText(Html
						.fromHtml(getString(R.string.tutorial_fisrt_steps_content)));

				infoContainer.findViewById(R.id.video_button).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								((ExpertApplication) getApplication()).onVideoClick(getActivity());
							}
						});

				infoContainer.findViewById(R.id.first_steps_button).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								((ExpertApplication) getApplication())
										.onFirstStepsClick(getActivity());
							}
						});

				infoContainer.findViewById(R.id.manual).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String url = "http://manual.example/docs/Manual.pdf";
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});

				infoContainer.findViewById(R.id.buzon).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((ExpertApplication) getApplication()).onMailBoxClick(getActivity());
					}
				});
			}
			dummyView = view.findViewById(R.id.dummyAutotext);
			homeButton = view.findViewById(R.id.btn_home);
			// The info button and btn_expanded_info share onClickInfoButton, so either one toggles
			// the panel.
			homeButton.setOnClickListener(onClickHomeButton);
			infoButton = view.findViewById(R.id.btn_info);
			infoButton.setOnClickListener(onClickInfoButton);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((ExpertApplication) getApplication()).drawUserName(getActivity(), titleViewBar);

		// The user selector is hidden in every fragment built on this class.
		getView().findViewById(R.id.user_selector).setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (dummyView != null) {
			dummyView.requestFocus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((ExpertApplication) getApplication()).setUsersShowed(false);
		((ExpertApplication) getApplication()).setFlying(false);

		// Same tag as preLoadContent, so a loader still showing when the fragment pauses is
		// dismissed.
		if (getLoaderDialog() != null) {
			getLoaderDialog().hideLoader(this, "dialog_" + getViewDefinition().getName() + getId());
		}
	}

	public LIDialogFragment getLoaderDialog() {
		return loaderDialog;
	}

	/* loader dialog */

	private void initLoaderDialog() {
		// Guard keeps one dialog per fragment instance.
		if (loaderDialog == null) {
			loaderDialog = LIDialogFragment.newInstance();
			if (loaderDialog != null) {
				loaderDialog.setDialogFontColor(getResources().getColor(R.color.font_color_type_2));
				loaderDialog.setLoadingIndicatorStyle(1);
			}
		}
	}

	/* toggle info view */

	/**
	 * Toggle the info detail view.
	 */
	public void toggleInfo() {
		// Toggles arriving while an animation runs are dropped, so rapid taps cannot start a
		// second animation on the container.
		if (!isFlying()) {
			Animation animation;
			// When shown, play the exit animation; otherwise play the enter animation and make the
			// panel visible first so it is drawn while it slides in.
			if (isInfoShowed()) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_exit);
			} else {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_enter);
				if (infoContainer != null) {
					infoContainer.setVisibility(View.VISIBLE);
				}
			}
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// On an enter (infoShowed still false) the title bar is hidden and the panel
					// shown; flying blocks further toggles until the end callback.
					synchronized (stateLock) {
						if (!infoShowed) {
							titleBarContainer.setVisibility(View.GONE);
							if (infoContainer != null) {
								infoContainer.setVisibility(View.VISIBLE);
							}
						}
						setFlying(true);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					synchronized (stateLock) {
						// infoShowed flips only at the end. Example: hidden → enter ends with
						// true; the next toggle picks exit, which ends with false, restoring the
						// title bar and hiding the panel.
						infoShowed = !infoShowed;
						if (!infoShowed) {
							titleBarContainer.setVisibility(View.VISIBLE);
							if (infoContainer != null) {
								infoContainer.setVisibility(View.GONE);
							}
						}
						setFlying(false);
					}
				}
			});
			// Without fill-after the panel returns to its layout state, so the end callback hides
			// it explicitly after an exit.
			animation.setFillAfter(false);
			// With no container the animation never starts, so neither callback fires and the
			// flags stay as they were.
			if (infoContainer != null) {
				infoContainer.startAnimation(animation);
			}
		}
	}

	public View.OnClickListener onClickHomeButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getActivity().onBackPressed();
		}
	};

	public View.OnClickListener onClickInfoButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleInfo();
		}
	};

	/* view loading management */

	/**
	 * Do some actions just after load the content of the view.
	 */
	protected void postLoadContent() {
		// Pairs with preLoadContent through the same tag.
		getLoaderDialog().hideLoader(this, "dialog_" + getViewDefinition().getName() + getId());
	}

	/**
	 * Do some actions just before start loading the content of the view.
	 */
	protected void preLoadContent() {
		getLoaderDialog().showLoader(this, "dialog_" + getViewDefinition().getName() + getId());
	}

	/* internal state management */

	public boolean isFlying() {
		synchronized (stateLock) {
			return flying;
		}
	}

	public void setFlying(boolean flying) {
		// Also called from the animation callbacks, where stateLock is already held; Java monitors
		// are reentrant, so this does not block.
		synchronized (stateLock) {
			this.flying = flying;
		}
	}

	public boolean isInfoShowed() {
		synchronized (stateLock) {
			return infoShowed;
		}
	}
}
