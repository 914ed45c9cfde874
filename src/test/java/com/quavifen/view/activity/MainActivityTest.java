/*
 * Tests MainActivity's bottom navigation and its sync when it returns to the foreground, using the
 * static helpers from AppTestSupport. select sets a tab and lets the looper settle, and selected
 * reads back the item the bar reports. The tests check the tab count for unlocked and locked mode,
 * and refusals while spinning or with no user.
 */
package com.quavifen.view.activity;

import static com.quavifen.view.activity.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.reward.AppPrefs;
import app.reward.AppState;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static int selected(MainActivity main) {
        return ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId();
    }

    private static void select(MainActivity main, int tab) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(tab);
        settle();
    }

    @Test
    public void bottomBarSwitchesTabsAndRefusesWhileSpinning() throws Exception {
        MainActivity main = openMain(true);
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getMenu();
        // In unlocked mode the menu has five items, including winners, and the cube tab is
        // selected at start.
        assertEquals(5, menu.size());
        assertNotNull(menu.findItem(R.id.tab_winners));
        assertEquals(R.id.tab_cube, selected(main));

        select(main, R.id.tab_zenvu);
        assertEquals(R.id.tab_zenvu, selected(main));
        assertFalse(main.getCubeFragment().isVisible());
        select(main, R.id.tab_winners);
        assertEquals(R.id.tab_winners, selected(main));

        select(main, R.id.tab_cube);
        // While AppState is spinning, choosing another tab is refused: the cube tab stays selected
        // and visible, and a toast shows. The flag is cleared afterwards so later steps do not see
        // it.
        AppState.getInstance().setSpinning();
        select(main, R.id.tab_rewards);
        assertEquals(R.id.tab_cube, selected(main));
        assertTrue(main.getCubeFragment().isVisible());
        assertEquals(main.getString(R.string.cube_screen_is_accelerating_click), ShadowToast.getTextOfLatestToast());
        AppState.getInstance().clearSpinning();
    }

    @Test
    public void lockedModeUsesTheKaifangMenuAndNoUserBlocksSwitching() throws Exception {
        MainActivity main = openMain(false);
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getMenu();
        // In locked mode the menu has four items and no winners tab.
        assertEquals(4, menu.size());
        assertEquals(null, menu.findItem(R.id.tab_winners));

        Field user = AppState.class.getDeclaredField("user");
        user.setAccessible(true);
        Object saved = user.get(AppState.getInstance());
        // Nulls the private user field only around the select call and restores it before settle,
        // so the refusal must be decided during setSelectedItemId itself.
        user.set(AppState.getInstance(), null);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.tab_invite);
        user.set(AppState.getInstance(), saved);
        settle();
        assertEquals(R.id.tab_cube, selected(main));
    }

    @Test
    public void foregroundAfterSyncIntervalSyncsRefreshesAndToastsTheGain() throws Exception {
        // login sets the stage, so MainActivity can be built directly without the splash.
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.pause().stop();
        int points = AppState.getInstance().getUser().getPoints();
        // While the activity is stopped, the server's points are raised by 500, and a sync time of
        // 0 makes the next resume sync.
        serverUser().put("points", points + 500);
        AppPrefs.setSyncTime(0);
        controller.restart().resume();
        // idleUntil returns whether the points reached the new total; the gain is then toasted as
        // "500", and after settling the balance shows formatNumber of the new total.
        assertTrue(idleUntil(() -> AppState.getInstance().getUser().getPoints() == points + 500));
        assertEquals(main.getString(R.string.common_got_clicks, "500"), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(AppUtils.formatNumber(points + 500), text(main, R.id.milesTextView));
    }
}
