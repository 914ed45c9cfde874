/*
 * Checks that PushNotificationService's countdown posts a notification only while the app is in
 * the background, and that tapping it opens MainActivity. countdown starts the service with an
 * interval of 10 and polls the notification manager. The foreground state is read from
 * RocketApplication.isInForeground, which the test changes by moving a plain activity through its
 * lifecycle.
 */
package com.quavifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quavifen.RocketApplication;
import com.quavifen.view.activity.MainActivity;
import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    private List<Notification> countdown() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        // The interval extra is put as a long (10L), so a getLongExtra read gets 10 and not the
        // default.
        service.onStartCommand(new Intent(app, PushNotificationService.class).putExtra("interval", 10L), 0, 1);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The countdown runs on the service's timer thread: wait up to 3 s for a post.
        for (int i = 0; i < 30 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            // Polls up to 30 times, 100 ms apart, and stops at the first posted notification.
            Thread.sleep(100);
        }
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void postsCountdownOverOnlyInBackgroundAndTapOpensMain() throws Exception {
        // A resumed activity makes the app count as in the foreground, so the countdown posts
        // nothing.
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(RocketApplication.isInForeground());
        assertTrue(countdown().isEmpty());

        // After pause and stop, no activity is started, and isInForeground turns false.
        shown.pause().stop();
        assertFalse(RocketApplication.isInForeground());
        List<Notification> posted = countdown();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_click_ad_countdown_over_title),
                shadowOf(n).getContentTitle());
        // The content PendingIntent's saved intent must target MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
