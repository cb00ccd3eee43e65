/*
 * Base list screen for the tablet layout, wrapping a sectioned list with a title bar, home and
 * info buttons, a sliding info panel, a user selector and an empty-state view. Lists are filled
 * through fillAdapter and edited one item at a time in the first section, with the empty view
 * shown whenever that section ends up with nothing. The info panel slides in and out, and a flying
 * flag held under a lock drops clicks while a slide runs. On resume the user selector is set up
 * inside the main activity and hidden inside the view activity.
 */
package com.seldalor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.model.User;
import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.ixvario.commons.util.Utils;

import java.util.List;

public class BaseVerticalTabletView extends LIVerticalTableViewActivity {
	private static final String CLASSTAG = BaseVerticalTabletView.class.getSimpleName();

	protected View titleBarContainer;
	protected View infoContainer;

	protected View homeButton;
	protected View infoButton;
	protected View emptyView;

	/**
	 * Guards infoShowed and flying, which both the animation callbacks and the accessors below
	 * touch.
	 */
	private Object animationLock = new Object();
	private boolean infoShowed = false;
	private boolean flying;

	@Override
	protected void initCommonViews(final View contentView) {
		super.initCommonViews(contentView);
		if (contentView != null) {
			this.titleBarContainer = contentView.findViewById(R.id.title_bar_container);

			// The info panel is looked up in the activity's root layout, not this content view, so
			// it may be absent; all panel wiring below is then skipped.
			this.infoContainer = getActivityContainer().getRootLayout().findViewById(R.id.info_view_container);
			if (this.infoContainer != null) {

				if (this.infoContainer.findViewById(R.id.app_version) != null)
					((TextView) this.infoContainer.findViewById(R.id.app_version)).setText("v."
							+ Utils.getVersionName(getActivity()));
				this.infoContainer.findViewById(R.id.btn_expanded_info).setOnClickListener(this.onClickInfoButton);
				((TextView) this.infoContainer.findViewById(R.id.info_text_1)).setText(Html
						.fromHtml(getString(R.string.tutorial_fisrt_steps_content)));
				this.infoContainer.findViewById(R.id.video_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ExpertApplication) getApplication()).onVideoClick(getActivity());
					}
				});

				this.infoContainer.findViewById(R.id.first_steps_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ExpertApplication) getApplication()).onFirstStepsClick(getActivity());
					}
				});

				this.infoContainer.findViewById(R.id.manual).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "http://docs.example/docs/ManualPacientes.pdf";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				});

				this.infoContainer.findViewById(R.id.buzon).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ExpertApplication) getApplication()).onMailBoxClick(getActivity());
					}
				});

			}

			this.homeButton = contentView.findViewById(R.id.btn_home);
			this.homeButton.setOnClickListener(this.onClickHomeButton);

			this.infoButton = contentView.findViewById(R.id.btn_info);
			this.infoButton.setOnClickListener(this.onClickInfoButton);

			this.emptyView = contentView.findViewById(R.id.empty_view);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((ExpertApplication) getApplication()).drawUserName(getActivity(), this.titleViewBar);

		// Only the main activity gets the user list: picking a user reloads this screen, and a
		// request for a new user finishes the activity with RESULT_OK and operation set to
		// showRegister.
		if (getActivity() != null && getActivity() instanceof ExpertMainActivity)
			((ExpertApplication) getApplication()).initListUsers(this, getLoaderDialog(),
					((ExpertMainActivity) getActivity()).getOpenHelper(), getView(), new ExpertApplication.ListUsersCallbacks() {
						@Override
						public void onUserSelected(User user) {
							if (getActivity() != null) refresh();
						}

						@Override
						public void onCreateUserRequest() {
							if (getActivity() != null) {
								Intent intent = new Intent();
								intent.putExtra("operation", "showRegister");
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							}
						}
					});
		else if (getActivity() != null && getActivity() instanceof ExpertViewActivity) getView().findViewById(
				R.id.user_selector).setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		// Resets the application-wide flags, which are separate from this screen's own flying
		// field.
		super.onPause();
		((ExpertApplication) getApplication()).setUsersShowed(false);
		((ExpertApplication) getApplication()).setFlying(false);
	}

	/**
	 * Calls to the no-argument hooks do nothing here; the boolean overloads are the path that
	 * reaches the base class versions.
	 */
	@Override
	protected void preLoadContent() {

	}
	
	@Override
	protected void postLoadContent() {

	}
	
	protected void preLoadContent(boolean fromEmpty) {
		super.preLoadContent();	
	}
	
	protected void postLoadContent(boolean fromEmpty) {
		super.postLoadContent();
	}

	@Override
	public void fillAdapter(final List<LIListItem> items) {
		// A null or empty list skips super, so the adapter is not refilled and only the empty view
		// is shown.
		if (items != null && !items.isEmpty()) {
			super.fillAdapter(items);
			hideEmptyMessage();
		} else showEmptyMessage();
	}

	protected void showEmptyMessage() {
		if (this.emptyView != null) this.emptyView.setVisibility(View.VISIBLE);
	}

	protected void hideEmptyMessage() {
		if (this.emptyView != null) this.emptyView.setVisibility(View.GONE);
	}

	/**
	 * Fades the row out first and removes the item only when the fade ends; if the adapter or its
	 * first section is missing, items stays 0 and the empty view appears anyway.
	 */
	protected void removeItemFromListAdapter(final View view, final LIListItem item) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				int items = 0;
				if (getListAdapter() != null && ((LISectionedAdapter) getListAdapter()).getLISections() != null
						&& !((LISectionedAdapter) getListAdapter()).getLISections().isEmpty()
						&& ((LISectionedAdapter) getListAdapter()).getLISections().get(0) != null) {
					((LISectionedAdapter) getListAdapter()).getLISections().get(0).getAdapter().remove(item);
					((LISectionedAdapter) getListAdapter()).notifyDataSetChanged();
					items = ((LISectionedAdapter) getListAdapter()).getLISections().get(0).getAdapter().getCount();
				}
				if (items == 0) showEmptyMessage();
			}
		});
		view.startAnimation(animation);
	}

	protected void addItemToListAdapter(final LIListItem item) {
		// Appends to the first section and scrolls to the end; without a usable first section it
		// falls back to refresh() to rebuild the list.
		if (getListAdapter() != null && ((LISectionedAdapter) getListAdapter()).getLISections() != null
				&& !((LISectionedAdapter) getListAdapter()).getLISections().isEmpty()
				&& ((LISectionedAdapter) getListAdapter()).getLISections().get(0) != null) {
			((LISectionedAdapter) getListAdapter()).getLISections().get(0).getAdapter().add(item);
			((LISectionedAdapter) getListAdapter()).notifyDataSetChanged();
			getListView().smoothScrollToPosition(getListView().getCount());
			hideEmptyMessage();
		} else refresh();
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

	public void toggleInfo() {
		// Clicks during a slide are ignored while flying is true.
		if (this.infoContainer != null && !isFlying()) {
			Animation animation;
			// infoShowed still holds the state before this toggle, since it flips only when the
			// animation ends.
			if (isInfoShowed()) animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_exit);
			else {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.register_top_enter);
				this.infoContainer.setVisibility(View.VISIBLE);
			}
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					synchronized (animationLock) {
						// On a show the title bar is hidden as the panel slides in; on a hide
						// nothing changes until the end.
						if (!infoShowed) {
							titleBarContainer.setVisibility(View.GONE);
							infoContainer.setVisibility(View.VISIBLE);
						}
						setFlying(true);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					synchronized (animationLock) {
						// The flip happens once per finished animation; after a hide the title bar
						// returns and the panel leaves the layout.
						infoShowed = !infoShowed;
						if (!infoShowed) {
							titleBarContainer.setVisibility(View.VISIBLE);
							infoContainer.setVisibility(View.GONE);
						}
						setFlying(false);
					}
				}
			});
			// Fill-after is off, so the panel does not keep the animation's final transform; the
			// visibility set in the callbacks decides what stays on screen.
			animation.setFillAfter(false);
			this.infoContainer.startAnimation(animation);
		}
	}

	public boolean isFlying() {
		synchronized (this.animationLock) {
			return flying;
		}
	}

	public void setFlying(boolean flying) {
		synchronized (this.animationLock) {
			this.flying = flying;
		}
	}

	public boolean isInfoShowed() {
		synchronized (this.animationLock) {
			return infoShowed;
		}
	}
}
