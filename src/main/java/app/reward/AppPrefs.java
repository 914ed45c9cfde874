/*
 * Keeps the app's flags, counters and timestamps in the default SharedPreferences under fixed key
 * strings, behind static getters and setters. init() must run before any other method, because it
 * is what fills prefs and editor; before that both are null and every call fails with a
 * NullPointerException. Each setter puts one value through the one shared editor and then calls
 * commit(), which writes synchronously, so the value is stored when the setter returns. Each
 * getter returns a fixed default when its key has never been written.
 */
package app.reward;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavifen.RocketApplication;

public class AppPrefs
{
	/**
	 * Null until init() runs, and every getter reads through it.
	 */
	private static SharedPreferences prefs;
	/**
	 * Obtained once in init() and reused by every setter. Each setter commits right after its put,
	 * so no edit is left pending between calls.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * These strings are the names the values are saved under. Changing one makes values saved
	 * earlier unreachable, and the getter then returns its default.
	 */
	private static String ratedKey = "rated";
	private static String soundOnKey = "sound_on";
	private static String updatePromptTimeKey = "update_prompt_time";

	private static String loadAdResultKey = "load_ad_result";
	private static String privacyPolicyAcceptedKey = "privacy_policy_accepted";

	private static String lastRateDialogClicksKey = "lastCheckToShowRateDialogClicks";
	private static String rewardIconKey = "rewardIconIc";
	private static String continuousClicksKey = "continuousClickTimes";
	private static String kaiFangClicksKey = "kaiFangContinuousClicks";
	private static String nextKaiFangRepeatKey = "nextKaiFangClickRepeat";

	private static String numberAdShowedKey = "numberAdShowed";
	private static String kaiFangIntervalEndSentKey = "kaifangIntervalEndEventSent";

	private static String showAdTimeKey = "showAdTime";
	private static String syncTimeKey = "syncTime";

	private static String lastRankDateKey = "lastRankDate";
	private static String lastRankRewardClaimedKey = "lastRankRewardClaimed";

	private static String rankPromptDialogShowTimeKey = "rankPromptDialogShowTime";
	private static String rankPromptDialog100ShowTimeKey = "rankPromptDialog100PercentShowTime";
	private static String serverErrorFlagKey = "serverErrorFlag";

	/**
	 * Calling this again replaces both prefs and editor with fresh objects for the same default
	 * preferences file.
	 */
	public static void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RocketApplication.getAppContext());
		editor = prefs.edit();
	}

	public static boolean isSoundOn()
	{
		return prefs.getBoolean(soundOnKey, false);
	}

	public static boolean isRated()
	{
		return prefs.getBoolean(ratedKey, false);
	}

	public static void setRated(boolean rated)
	{
		editor.putBoolean(ratedKey, rated);
		editor.commit();
	}

	/**
	 * Returns 0 when no time has been stored yet. The other long getters below use the same
	 * default.
	 */
	public static long getUpdatePromptTime()
	{
		return prefs.getLong(updatePromptTimeKey, 0);
	}

	public static void setUpdatePromptTime(long time)
	{
		editor.putLong(updatePromptTimeKey, time);
		editor.commit();
	}

	/**
	 * The key gets the code as a suffix, e.g. code "ab" gives "load_ad_result_ab", so each code
	 * keeps its own counter. Writing 0 makes the value match what getLoadAdResult returns for a
	 * code that was never stored.
	 */
	public static void resetLoadAdResult(String encodedCountryCode)
	{
		editor.putInt(loadAdResultKey + "_" + encodedCountryCode, 0);
		editor.commit();
	}
	public static int getLoadAdResult(String encodedCountryCode)
	{
		return prefs.getInt(loadAdResultKey + "_" + encodedCountryCode, 0);
	}

	public static boolean isPrivacyPolicyAccepted()
	{
		return prefs.getBoolean(privacyPolicyAcceptedKey, false);
	}

	/**
	 * Only ever writes true, and no method in this class sets the flag back to false.
	 */
	public static void setPrivacyPolicyAccepted()
	{
		editor.putBoolean(privacyPolicyAcceptedKey, true);
		editor.commit();
	}

	public static int getLastRateDialogClicks()
	{
		return prefs.getInt(lastRateDialogClicksKey, 0);
	}

	public static void setLastRateDialogClicks(int clicks)
	{
		editor.putInt(lastRateDialogClicksKey, clicks);
		editor.commit();
	}

	/**
	 * Defaults to 1, not 0, when no icon index has been saved.
	 */
	public static int getRewardIcon() {
		return prefs.getInt(rewardIconKey, 1);
	}

	public static void setRewardIcon(int index) {
		editor.putInt(rewardIconKey, index);
		editor.commit();
	}

	public static void setContinuousClickTimes(int times) {
		editor.putInt(continuousClicksKey, times);
		editor.commit();
	}

	public static int getKaiFangContinuousClicks() {
		return prefs.getInt(kaiFangClicksKey, 0);
	}

	public static void setKaiFangContinuousClicks(int times) {
		editor.putInt(kaiFangClicksKey, times);
		editor.commit();
	}

	/**
	 * Defaults to 1 when nothing is stored, unlike the click counter above, which defaults to 0.
	 */
	public static int getNextKaiFangClickRepeat() {
		return prefs.getInt(nextKaiFangRepeatKey, 1);
	}

	public static void setNextKaiFangClickRepeat(int repeat) {
		editor.putInt(nextKaiFangRepeatKey, repeat);
		editor.commit();
	}

	public static boolean isNumberAdShowed() {
		return prefs.getBoolean(numberAdShowedKey, false);
	}

	public static void setNumberAdShowed(boolean shown) {
		editor.putBoolean(numberAdShowedKey, shown);
		editor.commit();
	}

	public static boolean isKaiFangIntervalEndEventSent() {
		return prefs.getBoolean(kaiFangIntervalEndSentKey, false);
	}

	/**
	 * Like the privacy flag, this can only be set to true here.
	 */
	public static void setKaiFangIntervalEndEventSent(){
		editor.putBoolean(kaiFangIntervalEndSentKey, true);
		editor.commit();
	}

	public static long getShowAdTime() {
		return prefs.getLong(showAdTimeKey, 0);
	}

	public static void setShowAdTime(long show_time) {
		editor.putLong(showAdTimeKey, show_time);
		editor.commit();
	}

	public static long getSyncTime() {
		return prefs.getLong(syncTimeKey, 0);
	}

	public static void setSyncTime(long sync_time) {
		editor.putLong(syncTimeKey, sync_time);
		editor.commit();
	}

	public static void setLastRankDate(String lastRankDate) {
		editor.putString(lastRankDateKey, lastRankDate);
		editor.commit();
	}

	/**
	 * Returns an empty string until setLastRankDate has stored a value.
	 */
	public static String getLastRankDate() {
		return prefs.getString(lastRankDateKey, "");
	}

	/**
	 * Defaults to true, so before any rank date is recorded the reward counts as already claimed.
	 */
	public static boolean isLastRankRewardClaimed() {
		return prefs.getBoolean(lastRankRewardClaimedKey, true);
	}

	public static void setLastRankRewardClaimed(boolean rewardClaimed) {
		editor.putBoolean(lastRankRewardClaimedKey, rewardClaimed);
		editor.commit();
	}

	public static void setRankPromptDialogShowTime(long time) {
		editor.putLong(rankPromptDialogShowTimeKey, time);
		editor.commit();
	}

	public static long getRankPromptDialogShowTime() {
		return prefs.getLong(rankPromptDialogShowTimeKey, 0);
	}

	public static void setRankPromptDialog100ShowTime(long time) {
		editor.putLong(rankPromptDialog100ShowTimeKey, time);
		editor.commit();
	}

	public static long getRankPromptDialog100ShowTime() {
		return prefs.getLong(rankPromptDialog100ShowTimeKey, 0);
	}

	public static void setServerErrorFlag(boolean flag) {
		editor.putBoolean(serverErrorFlagKey, flag);
		editor.commit();
	}

	/**
	 * Returns false until setServerErrorFlag has written a value.
	 */
	public static boolean getServerErrorFlag() {
		return prefs.getBoolean(serverErrorFlagKey, false);
	}
}
