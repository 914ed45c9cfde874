/*
 * Computes the daily check-in reward from the config's base, step and max values and from the
 * user's last check-in. The user counts as checked in today when the day difference between the
 * last check-in time and the server time is zero. getCount returns the next reward after a
 * check-in today, and the upcoming reward otherwise.
 */
package app.reward;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;

public class CheckinTask extends BaseEntry {

    public CheckinTask() {
    }

    @Override
    public int getCount() {
        // With base 10, step 5, max 30 and a last reward of 15: checked in today gives 20; not yet
        // checked in with a valid streak also gives 20; with a broken streak it gives 10.
        return isCheckedInToday() ? getAccumulatedReward() : getNormalReward();
    }

    /**
     * Day 1 yields base. With base 10, step 5 and max 30, day 3 gives 20, and day 6 would give 35
     * but is capped at 30. A config missing any key returns 0.
     */
    public int computeDayReward(int dayIndex) {
        try {
            JSONObject rewardConfig = AppState.getInstance().getConfig().getDailyReward();
            int base = rewardConfig.getInt("base");
            int step = rewardConfig.getInt("step");
            int max = rewardConfig.getInt("max");
            int value = base + step * (dayIndex - 1);
            return Math.min(value, max);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * When isCheckinValid is false, the reward restarts at base instead of advancing from the last
     * reward.
     */
    public int getNormalReward() {
        UserRewards user = AppState.getInstance().getUser();
        if (isCheckedInToday()) {
            return user.getLastCheckinReward();
        } else {
            try {
                JSONObject rewardConfig = AppState.getInstance().getConfig().getDailyReward();
                int base = rewardConfig.getInt("base");
                int step = rewardConfig.getInt("step");
                int max = rewardConfig.getInt("max");
                int lastReward = user.getLastCheckinReward();
                boolean shouldAdvance = user.isCheckinValid();
                if (!shouldAdvance) {
                    return base;
                }
                int value = lastReward + step;
                return Math.min(value, max);
            } catch (JSONException ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * One step beyond getNormalReward, still capped at max; missing keys give 0.
     */
    public int getAccumulatedReward() {
        JSONObject rewardConfig = AppState.getInstance().getConfig().getDailyReward();
        try {
            int step = rewardConfig.getInt("step");
            int max = rewardConfig.getInt("max");
            int value = getNormalReward() + step;
            return Math.min(value, max);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public boolean isCheckedInToday() {
        Date lastCheckinTime = AppState.getInstance().getUser().getLastCheckinTime();
        long currentTime = AppState.getInstance().getCurrentTime();
        int daysBetween = AppUtils.daysBetween(lastCheckinTime, new Date(currentTime));
        return daysBetween == 0;
    }
}
