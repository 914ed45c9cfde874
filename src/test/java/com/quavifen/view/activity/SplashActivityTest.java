/*
 * Robolectric tests of app start-up through the launcher entry. They cover the privacy dialog on
 * first start, the login request and the hand-off to MainActivity. They also cover skipping the
 * dialog once accepted, declining, a login error with retry, and a forced update that stops before
 * main. launch() resolves MAIN/LAUNCHER from the manifest and asserts it is SplashActivity before
 * starting it, so every test runs the screen a user opens. Tests that must not see the dialog mark
 * the privacy policy accepted in AppPrefs before launching.
 */
package com.quavifen.view.activity;

import static com.quavifen.view.activity.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.reward.AppPrefs;
import app.reward.AppState;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    // The launcher path: MAIN/LAUNCHER resolved from the manifest.
    private SplashActivity launch() {
        // setPackage limits the query to this app's own activities; the first match is taken.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), name);
        return start(SplashActivity.class, main);
    }

    @Test
    public void firstStartAcceptLogsInAndOpensMainOnCubeWithBalance() throws Exception {
        server();
        // Points are set on the server user before launch, so after login MainActivity shows them
        // formatted.
        serverUser().put("points", 1234);
        SplashActivity splash = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // Accepting sends the login request, starts MainActivity and finishes the splash screen.
        tap(privacy.findViewById(R.id.acceptButton));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(server().lastRequest("login"));
        assertTrue(splash.isFinishing());

        // MainActivity is started with the intent the splash screen sent; settle lets the cube tab
        // and its fragment appear.
        MainActivity main = start(MainActivity.class, next);
        settle();
        assertEquals(R.id.tab_cube, ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        assertTrue(main.getCubeFragment().isVisible());
        assertEquals(AppUtils.formatNumber(1234), text(main, R.id.milesTextView));
    }

    @Test
    public void laterStartSkipsTheDialog() throws Exception {
        server();
        AppPrefs.setPrivacyPolicyAccepted();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void declineExits() throws Exception {
        SplashActivity splash = launch();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.declineButton));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginErrorShowsDialogAndRetrySendsLoginAgain() throws Exception {
        AppPrefs.setPrivacyPolicyAccepted();
        // failNext makes the next login fail with code 1201; the dialog message carries that code.
        // The positive button sends login again, which then succeeds and starts MainActivity.
        server().failNext("login", 1201);
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_error, "1201"),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateRunsTheUpdateFlowInsteadOfMain() throws Exception {
        AppPrefs.setPrivacyPolicyAccepted();
        // With miniVersion raised to 99, the update status is 2. The check-update dialog shows, no
        // activity is started, and the splash screen stays open.
        server().settings().put("miniVersion", 99);
        try {
            SplashActivity splash = launch();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(2, AppUtils.getUpdateStatus());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_check_update),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(!splash.isFinishing());
        } finally {
            // Resetting miniVersion in finally keeps the raised value from reaching later tests,
            // even when an assertion above fails.
            server().settings().put("miniVersion", 0);
        }
    }
}
