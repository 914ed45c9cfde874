/*
 * Tracks one ad network's cooldown: the stored load result from AppPrefs and the time left in the
 * configured interval since the user's last click.
 */
package ads;

import app.reward.AppPrefs;
import app.reward.AppState;

public class NetworkState {
    private String networkName;
    public NetworkState(String networkName) {
        this.networkName = networkName;
    }

    /**
     * Example: with a 30000 ms interval, a click 10000 ms ago gives 20000. A click 40000 ms ago
     * gives -10000, which is clamped to 0.
     */
    public long getRemainingMillis() {
        long lastClickTime = getLastClickTime();
        long clickLimitMillis = AppState.getInstance().getConfig().getIntervalMillis(getNetworkName());
        long timeFromShow = AppState.getInstance().getCurrentTime() - lastClickTime;
        long clickableIn = clickLimitMillis - timeFromShow;
        return clickableIn < 0 ? 0 : clickableIn;
    }

    public int getState() {
        return AppPrefs.getLoadAdResult(networkName);
    }

    public String getNetworkName() {
        return networkName;
    }

    public long getWaitMillis() {
        // A stored result of -3 or lower returns Integer.MAX_VALUE, far above any interval,
        // instead of the remaining time.
        if(getState() <= -3)
            return Integer.MAX_VALUE;

        return getRemainingMillis();
    }

    public long getLastClickTime() {
        return AppState.getInstance().getUser().getTypedOfferTime(networkName, "click");
    }
}
