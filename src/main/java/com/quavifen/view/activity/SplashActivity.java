/*
 * Gates app start on two loads that begin together once the privacy policy is accepted: login,
 * started 500 ms later, and the offer fetch. Each finished load sets its flag in a map held by
 * LiveData, and setting the same map again triggers the observer. The observer moves on only when
 * both flags are true. It then logs login events and goes to the main screen, unless the update
 * status demands the update check first. A login error shows a non-cancelable dialog whose retry
 * calls requestLogin again.
 */
package com.quavifen.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.yiqing.spacetreasure.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.ApiManager;
import app.dialog.BaseDialog;
import app.dialog.PrivacyPolicyDialog;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.EventNames;
import app.reward.OfferManager;
import app.reward.UserRewards;
import ads.AdManager;
import tracking.EventTracker;
import util.AppStateHolder;
import util.AppUtils;
import util.Logger;

public class SplashActivity extends AppCompatActivity {
	/**
	 * Flags are keyed "login" and "offers"; the map is changed in place and then set again so
	 * observers are notified.
	 */
	private MutableLiveData<HashMap<String, Boolean>> loadFlags = new MutableLiveData<HashMap<String, Boolean>>(new HashMap<String, Boolean>());

	private void onLoginResponse(JSONObject result, final Map<String, String> params) {
		handleLoginResponse(result);
	}

	private void handleLoginResponse(JSONObject result) {
		Logger.log("treasurehunt", "SplashActivity ackLogin");
		try {
			if (result.has("error")) {
				String code = result.getJSONObject("error").getString("code");
				// getIdentifier returns 0 when no string named "server_error_" plus the code
				// exists, e.g. code "42" looks up server_error_42; on 0 the generic message
				// formatted with the code is used.
				int messageId = getResources().getIdentifier("server_error_" + code, "string", getPackageName());
				String message;
				if (messageId == 0) {
					String format = getResources().getString(R.string.server_error);
					message = String.format(format, code);
				} else {
					message = getResources().getString(messageId);
				}

				// The dialog is only built while the activity is neither finishing nor destroyed.
				if (!isFinishing() && !isDestroyed()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.common_error);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.requestLogin();
						}
					});
					final Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
				}
			} else {
				loadFlags.getValue().put("login", true);
				// Setting the same map instance again is what makes checkLoadingDone run.
				loadFlags.setValue(loadFlags.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onOffersLoaded(boolean isCache) {
		loadFlags.getValue().put("offers", true);
		loadFlags.setValue(loadFlags.getValue());
	}

	private void loadInitialData() {
		// Timer runs the task on its own thread, so login is posted back to the UI thread.
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestLogin();
					}
				});
			}
		};
		(new Timer()).schedule(task, 500);

		OfferManager.getInstance().fetchOffers(this::onOffersLoaded);
		HashMap<String, Boolean> loadFlagsValue = loadFlags.getValue();
		// Both flags are set to false before the observer is attached, so checkLoadingDone cannot
		// pass until each load has reported true.
		loadFlagsValue.put("login", false);
		loadFlagsValue.put("offers", false);
		loadFlags.observe(this, this::checkLoadingDone);
	}

	private void checkLoadingDone(HashMap<String, Boolean> loadFlags) {
		if (Boolean.TRUE.equals(loadFlags.get("login")) &&
				Boolean.TRUE.equals(loadFlags.get("offers"))) {
			onLoadingDone();
		}
	}

	private void onLoadingDone() {
		Logger.log("treasurehunt", "SplashActivity onLoadingDone");

		UserRewards userRewards = AppState.getInstance().getUser();
		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("points", String.valueOf(userRewards.getPoints()));
		EventTracker.logEvent(EventNames.eventLogin, eventParams);

		if (userRewards.isNewUser()) {
			EventTracker.logEvent(EventNames.eventNewUser);
		}

		// When the update status equals 2, checkUpdate runs and this screen stays open; otherwise
		// the main screen replaces it.
		boolean mustUpdate = AppUtils.getUpdateStatus() == 2;
		if (mustUpdate) {
			AppUtils.checkUpdate(this, false);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void requestLogin() {
		Logger.log("treasurehunt", "SplashActivity reqLogin");
		// Every login attempt, retries included, also initializes the ad network and sets the
		// tracker's user id from the device hash.
		AdManager.initAdNetwork(this);
		ApiManager.getInstance().login(this::onLoginResponse);

		String userId = AppState.getInstance().getDevice().getDeviceHash();
		EventTracker.setUserId(userId);
	}

	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);

		if (AppPrefs.isPrivacyPolicyAccepted()) {
			loadInitialData();
		} else {
			BaseDialog dialog = new PrivacyPolicyDialog(this);
			dialog.setOnConfirmListener(() -> {loadInitialData();});
			// Declining the policy exits the app; confirming starts loading.
			dialog.setOnCancelListener(AppUtils::exitApp);
			dialog.show();
		}
	}

	public void onBackPressed() {
		// Back moves the task to the background and does not close the splash screen.
		moveTaskToBack(true);
	}

	protected void onCreate(Bundle savedInstanceState) {
		Logger.log("treasurehunt", "SplashActivity onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		int intentFlags = getIntent().getFlags();
		// A launch that only brought an existing task to the front finishes here without loading
		// again.
		if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Logger.log("treasurehunt", "SplashActivity onCreate finish");
			finish();
			return;
		}

		AppStateHolder.getInstance().setStage(1);
		initContent(savedInstanceState);
	}
}
