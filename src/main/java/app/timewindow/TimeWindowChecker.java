package app.timewindow;

import java.util.Date;

import app.reward.AppPrefs;
import app.reward.AppState;
import util.AppUtils;

/**
 * Both checks compare a stored show time against the app's current time, using the same configured
 * time-zone offset.
 */
public class TimeWindowChecker {

    /**
     * Compares the stored show time of the rank prompt dialog (100) with the current time,
     * using the configured time-zone offset in hours.
     *
     * @return true when both fall on the same day
     */
    public static boolean isRankPromptDialog100ShownToday() {
        Date shownAt = new Date(AppPrefs.getRankPromptDialog100ShowTime());
        Date now = new Date(AppState.getInstance().getCurrentTime());
        // The offset is converted from hours to milliseconds in int arithmetic, e.g. 24 h gives
        // 86,400,000; values above roughly 596 hours overflow int.
        return AppUtils.checkDayInterval(shownAt, now,
                AppState.getInstance().getConfig().getTzOffset() * 3600 * 1000) == 0;
    }

    /**
     * Compares the stored show time of the rank prompt dialog with the current time,
     * using the configured time-zone offset in hours.
     *
     * @return true when both fall on the same day
     */
    public static boolean isRankPromptDialogShownToday() {
        // Same as the check above but reads the other stored show time.
        Date shownAt = new Date(AppPrefs.getRankPromptDialogShowTime());
        Date now = new Date(AppState.getInstance().getCurrentTime());
        return AppUtils.checkDayInterval(shownAt, now,
                AppState.getInstance().getConfig().getTzOffset() * 3600 * 1000) == 0;
    }
}
