/*
 * A started service that, for each start intent with a positive "interval" extra, schedules a
 * one-shot task on a shared Timer. When the task runs while the app is not in the foreground, it
 * posts a high-importance notification that opens MainActivity. The timer exists from onCreate to
 * onDestroy, where cancelling it drops any task that has not run yet. Returning
 * START_REDELIVER_INTENT makes the system restart the service with the last intent, which
 * schedules the delay again.
 */
package com.quavifen.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quavifen.RocketApplication;
import com.quavifen.view.activity.MainActivity;
import com.yiqing.spacetreasure.R;

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;

// 推送通知服务
public class PushNotificationService extends Service {

	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		Logger.debug("treasurehunt", "PushNotificationService onCreate");
		super.onCreate();
		timer = new Timer();
	}

	@Override
	public void onDestroy() {
		Logger.debug("treasurehunt", "PushNotificationService onDestroy");
		super.onDestroy();
		timer.cancel();
		timer = null;
	}

	@SuppressLint("UnspecifiedImmutableFlag")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("treasurehunt", "PushNotificationService onStartCommand");
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			// The delay is in milliseconds; a missing extra defaults to 0, and then nothing is
			// scheduled.
			long interval = intent.getLongExtra("interval", 0);
			if (interval > 0) {
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Checked when the task runs, not when it is scheduled, so a user who has
						// come back to the app gets no notification.
						if (!RocketApplication.isInForeground()) {
							NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// Channels are required from Android O; the builder below posts to
								// this same "click" id.
								NotificationChannel channel = new NotificationChannel("click", "TreasureHunt",
										NotificationManager.IMPORTANCE_HIGH);
								nm.createNotificationChannel(channel);
							}
							NotificationCompat.Builder b = new NotificationCompat.Builder(PushNotificationService.this,
									"click");
							b.setAutoCancel(true);
							b.setDefaults(Notification.DEFAULT_ALL);
							b.setSmallIcon(R.drawable.ic_notification);
							Resources res = PushNotificationService.this.getResources();
							Bitmap bmp = BitmapFactory.decodeResource(res,R.mipmap.ic_launcher_round);
							b.setLargeIcon(bmp);
							b.setContentTitle(
									PushNotificationService.this.getString(R.string.notification_click_ad_countdown_over_title));
							b.setContentText(
									PushNotificationService.this.getString(R.string.notification_click_ad_countdown_over_content));
							Intent notifyIntent = new Intent(PushNotificationService.this,MainActivity.class);
							PendingIntent pi;
							// FLAG_IMMUTABLE is only set from API 23 up; both branches use request
							// code 1 and FLAG_ONE_SHOT, so the pending intent can be sent only
							// once.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								pi = PendingIntent.getActivity(PushNotificationService.this,1,notifyIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
							} else {
								pi = PendingIntent.getActivity(PushNotificationService.this,1,notifyIntent,PendingIntent.FLAG_ONE_SHOT);
							}
							b.setContentIntent(pi);
							b.setFullScreenIntent(pi, false);
							Notification n = b.build();
							// The notification id is fixed at 1, so a later notification replaces
							// any earlier one still on screen.
							nm.notify(1, n);
						}
					}
				}, interval);
			}
		}
		return START_REDELIVER_INTENT;
	}
}
