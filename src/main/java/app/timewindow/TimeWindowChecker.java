package app.timewindow;

import java.util.Date;

import app.reward.AppPrefs;
import app.reward.AppState;
import util.AppUtils;

/**
 * Both checks compare a stored show time against the app's current time, using the same configured
 * interval.
 */
public class TimeWindowChecker {

    /**
     * Compares the stored show time of the rank prompt dialog (100) with the current time,
     * using the configured interval in hours.
     *
     * @return true when the comparison yields 0
     */
    public static boolean isWithinPrimaryWindow() {
        long showTimeMs = AppPrefs.getRankPromptDialog100ShowTime();
        Date end = new Date(showTimeMs);
        Date start = new Date(AppState.getInstance().getCurrentTime());
        // The interval is converted from hours to milliseconds in int arithmetic, e.g. 24 h gives
        // 86,400,000; values above roughly 596 hours overflow int.
        return AppUtils.checkDayInterval(end, start,
                AppState.getInstance().getConfig().getTzOffset() * 3600 * 1000) == 0;
    }

    /**
     * Compares the stored show time of the rank prompt dialog with the current time,
     * using the configured interval in hours.
     *
     * @return true when the comparison yields 0
     */
    public static boolean isWithinSecondaryWindow() {
        // Same as the primary check but reads the other stored show time.
        long showTimeMs = AppPrefs.getRankPromptDialogShowTime();
        Date end = new Date(showTimeMs);
        Date start = new Date(AppState.getInstance().getCurrentTime());
        return AppUtils.checkDayInterval(end, start,
                AppState.getInstance().getConfig().getTzOffset() * 3600 * 1000) == 0;
    }
}
