package com.seldalor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;
import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.CronReceiver;
import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIUser;
import com.seldalor.api.model.APIError;
import com.seldalor.cron.ExpertCronReceiver;
import com.seldalor.db.UserManager;
import com.seldalor.model.User;

import org.apache.http.client.CookieStore;

import java.util.Calendar;
import java.util.List;

import es.in2.ticsalut.services.PSD;

/**
 * The application: holds the active user and the shared session cookies, stores the messaging
 * registration id and the first-run flag, draws the user name and the logged-users list, and
 * schedules the reminder crons on ExpertCronReceiver.
 */
public class ExpertApplication extends LIApplication {

	/** Token for the health-data (PSD) backend; a placeholder, as the messaging sender id. */
	private static final String PSD_API_KEY = "YOUR_PSD_API_KEY";
	private static final String PREFERENCES = "expert";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final String PROPERTY_FIRST_TIME = "first_time";
	/** Sent to every open view so that they close, when the user is disconnected. */
	private static final String ACTION_HOME = "com.seldalor.ACTION_HOME";
	private static final long DAILY_CRON_ID = 1L;

	public interface ListUsersCallbacks {
		void onUserSelected(User user);

		void onCreateUserRequest();
	}

	/** The active user; id 0 when nobody is logged in. */
	public User user = new User();

	private CookieStore cookieStore;
	private boolean showBlockFormAfterLogin;
	private boolean usersShowed;
	private boolean flying;

	@Override
	public void onCreate() {
		super.onCreate();
		PSD.initialize(this, PSD_API_KEY);
	}

	/* messaging registration and first run */

	/** The stored registration id, or "" when there is none or the app version changed since. */
	public String getRegistrationId() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
			return "";
		}
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	public void storeRegistrationId(String regId) {
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId)
				.putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
	}

	private int getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public boolean isFirstTime(Context context) {
		return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(PROPERTY_FIRST_TIME, true);
	}

	public void setFirstTime(Context context, boolean firstTime) {
		context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(PROPERTY_FIRST_TIME, firstTime).commit();
	}

	/* session */

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public boolean isShowBlockFormAfterLogin() {
		return showBlockFormAfterLogin;
	}

	public void setShowBlockFormAfterLogin(boolean showBlockFormAfterLogin) {
		this.showBlockFormAfterLogin = showBlockFormAfterLogin;
	}

	/**
	 * Checks the session of each user in turn; the first one the server accepts goes to dataReaded
	 * (the caller activates it). When none is accepted, dataError gets the last error.
	 */
	public void findLoggedUserWithValidSession(Context context, SQLiteOpenHelper oh, List<User> users,
			APIBase.APIReadCallbacks<User> callbacks) {
		checkSessionFrom(context, users, 0, null, callbacks);
	}

	private void checkSessionFrom(final Context context, final List<User> users, final int index, APIError lastError,
			final APIBase.APIReadCallbacks<User> callbacks) {
		if (users == null || index >= users.size()) {
			callbacks.dataError(lastError);
			return;
		}
		new APIUser().checkSession(context, users.get(index), new APIUser.APICheckUserCallbacks() {
			@Override
			public void dataSessionChecked(User checked) {
				callbacks.dataReaded(checked);
			}

			@Override
			public void dataError(APIError error) {
				checkSessionFrom(context, users, index + 1, error, callbacks);
			}
		});
	}

	/**
	 * Deletes the active user from this device, closes every open view and opens the home view
	 * anew, where the user can log in again.
	 */
	public void disconnectUser(final Activity activity, SQLiteOpenHelper oh) {
		disconnectActiveUser(oh, new Runnable() {
			@Override
			public void run() {
				activity.sendBroadcast(new Intent(ACTION_HOME).setPackage(activity.getPackageName()));
				Intent home = LIViewManager.getView(activity, "HomeView");
				if (home != null) {
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(home);
				}
			}
		});
	}

	/** As disconnectUser, but stays on the current view. */
	public void onlyDisconnectUser(Activity activity, SQLiteOpenHelper oh) {
		disconnectActiveUser(oh, null);
	}

	private void disconnectActiveUser(SQLiteOpenHelper oh, final Runnable then) {
		final UserManager userManager = new UserManager(oh);
		userManager.findActiveUser(new DBManager.DBFindCallbacks<User>() {
			@Override
			public void dataFound(User active) {
				user = new User();
				cookieStore = null;
				if (active == null) {
					if (then != null) {
						then.run();
					}
					return;
				}
				userManager.delete(active, new DBManager.DBDeleteCallbacks<User>() {
					@Override
					public void dataDeleted(User data) {
						if (then != null) {
							then.run();
						}
					}
				});
			}
		});
	}

	/** After the active user's row is gone: forgets the user and redraws the name and the list. */
	public void clearUser(Activity activity, SQLiteOpenHelper oh, View view, ListUsersCallbacks callbacks) {
		user = new User();
		cookieStore = null;
		drawUserName(activity, view);
		if (view != null) {
			View selector = view.findViewById(R.id.user_selector);
			// the callbacks are the view's fragment (HomeView): a user picked from this list is activated through it
			LIFragment fragment = callbacks instanceof LIFragment ? (LIFragment) callbacks : null;
			if (selector instanceof ViewGroup) {
				fillUsers((ViewGroup) selector, fragment,
						fragment != null ? fragment.getLoaderDialog() : null, oh, view, callbacks);
			}
		}
	}

	/* user name and list */

	/** Writes the active user's name into the title (the given view, or its title_view_bar). */
	public void drawUserName(Activity activity, View view) {
		if (view == null) {
			return;
		}
		View title = view instanceof TextView ? view : view.findViewById(R.id.title_view_bar);
		if (title instanceof TextView) {
			((TextView) title).setText(displayName(user));
		}
	}

	private static String displayName(User u) {
		if (u == null || u.id == 0) {
			return "";
		}
		if (u.name != null && u.name.trim().length() > 0) {
			return u.name;
		}
		return u.userName != null ? u.userName : "";
	}

	/**
	 * Fills the view's user_selector with one row per logged user and a last row to create a new
	 * one; a tap on the title shows or hides it. Picking a user activates it and checks its
	 * session before it becomes the active user.
	 */
	public void initListUsers(final LIFragment fragment, final LIDialogFragment loader, final SQLiteOpenHelper oh,
			final View view, final ListUsersCallbacks callbacks) {
		if (view == null) {
			return;
		}
		final View selector = view.findViewById(R.id.user_selector);
		if (!(selector instanceof ViewGroup)) {
			return;
		}
		selector.setVisibility(usersShowed ? View.VISIBLE : View.GONE);
		View title = view.findViewById(R.id.title_view_bar);
		if (title != null) {
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// users logged in since the last fill are listed too
					if (!usersShowed) {
						fillUsers((ViewGroup) selector, fragment, loader, oh, view, callbacks);
					}
					toogleListUsers(view);
				}
			});
		}
		fillUsers((ViewGroup) selector, fragment, loader, oh, view, callbacks);
	}

	private void fillUsers(final ViewGroup selector, final LIFragment fragment, final LIDialogFragment loader,
			final SQLiteOpenHelper oh, final View view, final ListUsersCallbacks callbacks) {
		final UserManager userManager = new UserManager(oh);
		userManager.findLoggedUsers(new DBManager.DBFindAllCallbacks<User>() {
			@Override
			public void dataFound(List<User> users) {
				selector.removeAllViews();
				for (final User u : users) {
					addRow(selector, displayName(u), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectUser(fragment, loader, userManager, u, view, callbacks);
						}
					});
				}
				addRow(selector, getString(R.string.form_not_user_connectet_create_account), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideListUsers(view);
						if (callbacks != null) {
							callbacks.onCreateUserRequest();
						}
					}
				});
			}
		});
	}

	private void addRow(ViewGroup selector, String text, View.OnClickListener listener) {
		TextView row = new TextView(selector.getContext());
		row.setText(text);
		row.setPadding(24, 16, 24, 16);
		row.setOnClickListener(listener);
		selector.addView(row);
	}

	private void selectUser(final LIFragment fragment, final LIDialogFragment loader, UserManager userManager,
			User selected, final View view, final ListUsersCallbacks callbacks) {
		final String tag = "dialog_users";
		if (loader != null && fragment != null) {
			loader.showLoader(fragment, tag);
		}
		userManager.activateUser(selected, new DBManager.DBSaveCallbacks<User>() {
			@Override
			public void dataSaved(final User activated) {
				if (fragment == null || fragment.getActivity() == null) {
					return;
				}
				new APIUser().checkSession(fragment.getActivity(), activated, new APIUser.APICheckUserCallbacks() {
					@Override
					public void dataSessionChecked(User checked) {
						if (loader != null) {
							loader.hideLoader(fragment, tag);
						}
						user = checked;
						drawUserName(fragment.getActivity(), view);
						hideListUsers(view);
						if (callbacks != null) {
							callbacks.onUserSelected(checked);
						}
					}

					@Override
					public void dataError(APIError error) {
						if (loader != null) {
							loader.hideLoader(fragment, tag);
						}
						if (fragment.getActivity() != null) {
							APIError.showDialog(fragment.getActivity(), R.string.error_api_login_user_title, error);
						}
					}
				});
			}
		});
	}

	/** Shows or hides the logged-users list of the view. */
	public void toogleListUsers(View view) {
		if (view == null || flying) {
			return;
		}
		View selector = view.findViewById(R.id.user_selector);
		if (selector == null) {
			return;
		}
		usersShowed = !usersShowed;
		selector.setVisibility(usersShowed ? View.VISIBLE : View.GONE);
	}

	private void hideListUsers(View view) {
		usersShowed = false;
		View selector = view != null ? view.findViewById(R.id.user_selector) : null;
		if (selector != null) {
			selector.setVisibility(View.GONE);
		}
	}

	public void setUsersShowed(boolean usersShowed) {
		this.usersShowed = usersShowed;
	}

	public void setFlying(boolean flying) {
		this.flying = flying;
	}

	/* info links */

	public void onVideoClick(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/video/tutorial")));
	}

	public void onFirstStepsClick(Activity activity) {
		Intent tutorial = LIViewManager.getView(activity, "TutorialView");
		if (tutorial != null) {
			activity.startActivity(tutorial);
		}
	}

	public void onMailBoxClick(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contacto@portal.example")));
	}

	/* crons */

	/** Stores the daily cron (id 1) and arms it for every midnight. */
	public static void create24Cron(Context context, CronOpenHelper oh) {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		Cron cron = new Cron(DAILY_CRON_ID);
		cron.setTriggerAtTime(midnight.getTimeInMillis());
		SQLiteDatabase db = oh.getWritableDatabase();
		DBManager.save(db, "com_esthar_cron", cron.readContentValues(), "cron_id=?",
				new String[] { Long.toString(DAILY_CRON_ID) });
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cron.getTriggerAtTime(), AlarmManager.INTERVAL_DAY,
				cronIntent(context, DAILY_CRON_ID));
	}

	public static void startCron(Context context, CronOpenHelper oh, Cron cron) {
		if (cron == null || cron.getId() <= 0) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cron.getTriggerAtTime(), cronIntent(context, cron.getId()));
	}

	public static void stopCron(Context context, CronOpenHelper oh, Cron cron) {
		if (cron == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(cronIntent(context, cron.getId()));
	}

	public static void startCrons(Context context, CronOpenHelper oh, List<Cron> crons) {
		if (crons == null) {
			return;
		}
		for (Cron cron : crons) {
			startCron(context, oh, cron);
		}
	}

	public static void stopCrons(Context context, CronOpenHelper oh, List<Cron> crons) {
		if (crons == null) {
			return;
		}
		for (Cron cron : crons) {
			stopCron(context, oh, cron);
		}
	}

	/** One alarm per cron id, delivered to ExpertCronReceiver. */
	private static PendingIntent cronIntent(Context context, long cronId) {
		Intent intent = new Intent(context, ExpertCronReceiver.class);
		intent.setData(Uri.parse("cron://" + cronId));
		intent.putExtra(CronReceiver.EXTRA_CRON_ID, cronId);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
