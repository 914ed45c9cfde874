/*
 * Main screen that hosts five tab fragments behind a bottom navigation bar. The fragments are
 * created once and kept in a list whose order matches the indices selectTab takes. Switching hides
 * the current fragment and adds or shows the chosen one, so each fragment keeps its state. Taps
 * are refused when there is no user, and while spinning any tab but the cube shows a toast
 * instead. The activity registers itself with RocketApplication and AdManager, and refreshTabs
 * updates whichever of the first two tabs is visible.
 */
package com.quavifen.view.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavifen.RocketApplication;
import com.yiqing.spacetreasure.R;

import java.util.ArrayList;
import java.util.List;

import ads.AdManager;

import app.rewards.BaseActivity;
import app.rewards.CubeFragment;
import app.rewards.InviteFriendsFragment;
import app.rewards.RewardsFragment;
import app.rewards.TaskListFragment;
import app.rewards.WinnersFragment;

import app.reward.AppState;
import app.reward.EventNames;

import tracking.EventTracker;

import util.Logger;

//主页面
public class MainActivity extends BaseActivity {

	private BottomNavigationView bottomNavigationView;
	// 存放各个界面的容器
	private List<Fragment> fragments;
	private CubeFragment cubeFragment;
	private TaskListFragment zenvuFragment;
	// 奖赏礼品界面
	private RewardsFragment rewardsFragment;
	// 公示栏界面
	private WinnersFragment winnersFragment;
	// 邀请好友界面
	private InviteFriendsFragment inviteFragment;
	// 当前选中的界面索引
	private int currentTabIndex = -1;

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		Logger.debug("treasurehunt", "MainActivity createActivity");
		setContentView(R.layout.activity_main);
		bottomNavigationView = findViewById(R.id.bottomNavigationView);
		bottomNavigationView.setOnNavigationItemSelectedListener(
    	new BottomNavigationView.OnNavigationItemSelectedListener() {
			// 当前选中页跳转界面
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Returning false rejects the selection, so the previously chosen tab stays
				// highlighted.
				if (!AppState.getInstance().hasUser()) {
					return false;
				}
				if (AppState.getInstance().isSpinning() && item.getItemId() != R.id.tab_cube) {
					Toast.makeText(MainActivity.this, R.string.cube_screen_is_accelerating_click, Toast.LENGTH_LONG).show();
					return false;
				}
				switch (item.getItemId()) {
					case R.id.tab_cube: {
						selectTab(0);
					}
					break;
					case R.id.tab_zenvu: {
						selectTab(1);
					}
					break;
					case R.id.tab_rewards: {
						// 跳转界面
						selectTab(2);
					}
					break;
					case R.id.tab_winners: {
						selectTab(3);
					}
					break;
					case R.id.tab_invite: {
						selectTab(4);
					}
					break;
				}
				// The event name is the fixed prefix plus the menu item's resource entry name, for
				// example the prefix followed by "tab_rewards".
				EventTracker.logEvent(
						EventNames.eventShowUi + bottomNavigationView.getResources().getResourceEntryName(item.getItemId()));
				return true;
			}
		});
    	// 各个界面
		fragments = new ArrayList<>();
		cubeFragment = new CubeFragment();
		fragments.add(cubeFragment);
		zenvuFragment = new TaskListFragment();
		fragments.add(zenvuFragment);
		rewardsFragment = new RewardsFragment();
		fragments.add(rewardsFragment);
		winnersFragment = new WinnersFragment();
		fragments.add(winnersFragment);
		inviteFragment = new InviteFriendsFragment();
		fragments.add(inviteFragment);
		// Shows the cube fragment directly, without the listener's user and spinning checks.
		selectTab(0);
		RocketApplication.setMainActivity(this);
		// 主页面广告
		AdManager.setMainActivity(this);
		updateBottomMenu();
		EventTracker.logEvent(
				EventNames.eventShowUi + "tab_cube");
	}

	public CubeFragment getCubeFragment() {
		return cubeFragment;
	}

	public void selectTab(int tabIndex) {
		// Selecting the tab that is already current does nothing, so repeat taps build no
		// transaction.
		if (tabIndex == currentTabIndex) {
			return;
		}
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// The cube tab has its own status bar colour; the other four share colorPrimaryDark.
		if (tabIndex == 0) {
			window.setStatusBarColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimaryDarkRocketActivity));
		} else {
			window.setStatusBarColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimaryDark));
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentTabIndex != -1) {
			transaction.hide(fragments.get(currentTabIndex));
		}
		currentTabIndex = tabIndex;
		Fragment fragment = fragments.get(currentTabIndex);
		// A fragment is added to the container on its first selection only; after that the
		// transaction just shows it.
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			transaction.add(R.id.fragmentLayout, fragment);
		}
		transaction.show(fragment);
		// commitAllowingStateLoss lets this run even after the activity's state is saved, though
		// the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Takes a menu item id, not a list index; the change goes through the navigation listener and
	 * its checks.
	 */
	public void setSelectedTab(int tabId) {
		bottomNavigationView.setSelectedItemId(tabId);
	}

	public void refreshTabs() {
		// Only visible fragments are refreshed; hidden ones are skipped.
		if (cubeFragment.isVisible()) {
			getCubeFragment().refreshViews();
			getCubeFragment().refreshMilesAndQian(true);
			getCubeFragment().refreshGameState();
		}
		if (zenvuFragment.isVisible()) {
			zenvuFragment.updateBalance();
		}
	}

	public void updateBottomMenu() {
		// The menu resource depends on whether auto-fly is allowed; in both cases the menu is
		// rebuilt and the cube tab selected.
		if (AppState.getInstance().isAutoFlyAllowed()) {
			bottomNavigationView.getMenu().clear();
			bottomNavigationView.inflateMenu(R.menu.menu_main_bottom_navigation_view);
		} else {
			bottomNavigationView.getMenu().clear();
			bottomNavigationView.inflateMenu(R.menu.menu_main_bottom_navigation_view_kaifang);
		}
		bottomNavigationView.setSelectedItemId(R.id.tab_cube);
	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing, so the main activity and its
		// fragments stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		Logger.debug("treasurehunt", "MainActivity onDestroy");
		super.onDestroy();
	}
}
