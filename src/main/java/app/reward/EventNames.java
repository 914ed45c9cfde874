/*
 * Analytics event names held as public static string fields; they are not final, so any code can
 * reassign them.
 */
package app.reward;

public class EventNames {
    public static String eventEnterRank = "enter_rank";
    public static String eventFly = "fly";
    /**
     * Both names contain fly_, so AppState.isClickEvent treats them as click events and
     * isNonClickEvent rejects them.
     */
    public static String eventFlySetEnd = "fly_set_end";
    public static String eventFlyTodayEnd = "fly_today_end";
    public static String eventGetDailyReward = "get_daily_reward";
    public static String eventInputEmail = "input_email";
    public static String eventInputReferralCode = "input_referral_code";
    public static String eventKaifangEnd = "kaifang_end";
    public static String eventKaifangFly = "kaifang_fly";
    public static String eventKaifangIntervalEnd = "kaifang_interval_end";
    public static String eventKaifangNumber = "kaifang_number";
    public static String eventKaifangNumberEnd = "kaifang_number_end";
    public static String eventLogin = "login";
    public static String eventNewUser = "new_user";
    public static String eventNoCheckinAd = "no_checkin_ad";
    public static String eventNoNumberAd = "no_number_ad";
    public static String eventNumber = "number";
    public static String eventNumberSetEnd = "number_set_end";
    public static String eventNumberTodayEnd = "number_today_end";
    public static String eventShowOfferWall = "show_offer_wall";
    public static String eventShowUi = "show_ui_";
    public static String eventSpinWheel = "spin_wheel";
    public static String eventWatchVideo = "watch_video";

    /**
     * A public constructor, although every member is static.
     */
    public EventNames() {
    }
}
