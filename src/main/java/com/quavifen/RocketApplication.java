/*
 * Sets up shared state and SDKs at startup and keeps the current activity, the main activity and
 * the foreground flag in static fields that other classes read. The SdkManager is registered with
 * this object as its AppStateListener, and it calls onAppForeground and onAppBackground. On each
 * return to the foreground with a signed-in user and a live main activity, it may start a server
 * sync and schedules a check-in ad load one second later. The offer manager is resumed and paused
 * along with the foreground state.
 */
package com.quavifen;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.quavifen.view.activity.MainActivity;
import com.seldara.android.internal.Config;
import com.seldara.android.internal.SeldaRaSdk;

import base.LifecycleApplication;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;

import ads.AdManager;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.OfferManager;

import util.Logger;
import util.SdkManager;

// 火箭应用
public class RocketApplication extends LifecycleApplication implements SdkManager.AppStateListener {

	private SdkManager sdkManager;

	@Override
	public void onCreate() {
		Logger.debug("treasurehunt", "RocketApplication onCreate");
		super.onCreate();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// Kept in a static field so getAppContext can return it without an instance of this class.
		appContext=getApplicationContext();
		AppPrefs.init();
		AppState.getInstance().initDevice();
		// The device hash comes from initDevice on the line above, so these two calls must stay in
		// this order.
		OfferManager.getInstance().init(this, AppState.getInstance().getDevice().getDeviceHash());
		initSdk();
		// The offerwall SDK must be set up before the first activity resumes, which starts its session.
		SeldaRaSdk.get().init(this, String.valueOf(Config.get(this).applicationId));

	}

	/**
	 * Returns the activity on screen if there is one, then the registered MainActivity, and null
	 * when neither has been set.
	 */
	public static Context getActiveContext() {
		Activity ctx = getCurrentActivity();
		if (ctx != null) {
			return ctx;
		}
		ctx = getMainActivity();
		if (ctx != null) {
			return ctx;
		}
		return null;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		RocketApplication.currentActivity = currentActivity;
	}

	public static void setMainActivity(MainActivity mainActivity) {
		RocketApplication.mainActivity = mainActivity;
	}
	@Override
	public void onAppForeground() {
		Logger.debug("treasurehunt", "RocketApplication onFront");
		inForeground = true;
		if (AppState.getInstance().hasUser() && RocketApplication.getMainActivity() != null) {
			long syncTime = AppPrefs.getSyncTime();
			long currentTime = AppState.getInstance().getCurrentTime();
			// Time since the last recorded sync; a sync runs only when this exceeds the configured
			// interval. For example, last sync 1000, now 5000 and interval 3000 gives 4000 > 3000,
			// so it syncs.
			long interval = currentTime - syncTime;
			long needInterval = AppState.getInstance().getConfig().getSyncInterval();
			if (interval > needInterval) {
				// The time is recorded before the request is sent, so the next sync waits a full
				// interval whatever the outcome of this one.
				AppPrefs.setSyncTime(currentTime);
				ApiManager.getInstance().sync(new ResponseCallback() {
					@Override
					public void onResponse(JSONObject payload, Map<String, String> params) {
						// Tabs are refreshed only if the user is still on the main activity when
						// the response arrives.
						if(currentActivity instanceof MainActivity) {
							((MainActivity) currentActivity).refreshTabs();
						}
					}
				});
			}
			TimerTask checkTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's background thread one second after the app comes
					// forward, so the ad load is posted back to the UI thread.
					if (!AppState.getInstance().getCheckinTask().isCheckedInToday()) {
						if(currentActivity instanceof MainActivity){
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AdManager.loadCheckinAd();
								}
							});
						}
					}
				}
			};
			Timer checkTimer = new Timer();
			checkTimer.schedule(checkTask, 1000);
		}
		OfferManager.getInstance().resume();
	}

	@Override
	public void onAppBackground() {
		Logger.debug("treasurehunt", "RocketApplication onBack");
		inForeground = false;
		OfferManager.getInstance().pause();
	}

	public void initSdk() {
		// Repeated calls return here, so a second SdkManager is never created or registered.
		if (this.sdkManager != null) {
			return;
		}
		this.sdkManager = new SdkManager();
		this.sdkManager.register(this, this);
	}

	private static Context appContext;
	private static Activity currentActivity;
	private static MainActivity mainActivity;
	/**
	 * Starts false and changes only in the foreground and background callbacks.
	 */
	private static boolean inForeground = false;
}
