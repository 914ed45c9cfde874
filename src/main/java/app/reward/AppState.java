/*
 * Holds the one shared in-memory state of the reward screens: server settings, the current user,
 * device details, and cached JSON lists for rewards, history, ranking and the fly list. Callers
 * load settings with loadConfig and then the user with loadUser, which rebuilds the task list, so
 * the settings must be present before a user is loaded. Time logic runs on the user's server time
 * rather than the device clock, so getCurrentTime, the sync-age checks and the day keys all need a
 * loaded user whose server time is set. Dirty flags and cleared lists are kept here for other code
 * to poll, and nothing in this class reads the flags.
 */
package app.reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdManager;
import analytics.ApiManager;
import util.AppUtils;

public class AppState {
    /**
     * Created eagerly, and the private constructor keeps it the only instance, so every caller
     * shares the same fields.
     */
    private static final AppState INSTANCE = new AppState();
    /**
     * URLs of the tasks still shown when getVisibleTasks filters the list; entries are matched by
     * getUrl, not by label.
     */
    private static String[] fixedTaskNames = new String[]{
            "checkin",
            "input_invitation_code"
    };

    /**
     * Reset to an empty array by initDevice and replaced wholesale by setPendingItems.
     */
    private JSONArray pendingItems;
    private boolean spinning;
    private JSONObject extraInfo;
    /**
     * Server-time millisecond stamp of the last fly-list store; it starts at 0 until setFlyList or
     * setLastSyncTime runs.
     */
    private long lastSyncTime;
    private ServerSettings config;
    private DeviceInfo device;
    /**
     * Both flags start true, so the first poll treats tasks and ranking as stale; the mark methods
     * set them and the clear methods reset them.
     */
    private boolean tasksDirty = true;
    private boolean rankDirty = true;
    /**
     * Null until buildTasks runs, and getVisibleTasks uses that null as its cue to build the list.
     */
    private ArrayList<BaseEntry> tasks;

    private CheckinTask checkinTask;
    private JSONArray flyList;
    private int flyDistance;

    private boolean rewardReady;
    private JSONArray rewardItems;
    private JSONArray historyItems;

    private JSONArray rankItems;
    private UserRewards user;

    private AppState() {

    }

    public static AppState getInstance() {
        return INSTANCE;
    }

    public static String getKey() {
        return AppUtils.deriveKey(AppUtils.baseKey, 5);
    }

    /**
     * Requires the speed threshold first, then decides on the kai-fang click count: 0 blocks, 1
     * allows only once the remaining amount is at or below zero, and any other count, negative
     * included, allows. Example: clicks 1 with remaining 3 gives false, and remaining 0 gives
     * true.
     */
    public boolean isFlyAvailable() {
        UserRewards user = getUser();
        boolean speedNumberReached = user.isSpeedNumberReached();

        if (!speedNumberReached) return false;

        int kaiFangClick = user.getKaiFangClick();
        if (kaiFangClick == 0) {
            return false;
        } else if (kaiFangClick == 1) {
            return user.getKaiFangRemaining() <= 0;
        } else {
            return true;
        }
    }

    public boolean hasUser() {
        return getUser() != null;
    }

    /**
     * Empties the pending items and gathers device details; the advertising id is filled in later
     * on a background thread.
     */
    public void initDevice() {
        this.pendingItems = new JSONArray();
        this.device = new DeviceInfo();
        this.device.collectDeviceInfo();
    }

    /**
     * Rebuilds the list from scratch in a fixed order. The invitation-code task comes first when
     * the user has no inviter, then one install_offer entry per configured offer app the user has
     * not already got, then one use_app entry per configured app offer that is also a known
     * offerwall network. Needs both settings and user loaded. The checkin task is kept in its own
     * field and is not added to the list.
     */
    public void buildTasks() {
        markTasksDirty();
        this.tasks = new ArrayList();
        checkinTask = new CheckinTask();
        checkinTask.setUrl("checkin");
        checkinTask.setLabel("checkin");

        if (getUser().isInviterEmpty()) {
            BaseEntry inputTask = new BaseEntry();
            inputTask.setUrl("input_invitation_code");
            inputTask.setLabel("input_invitation_code");
            inputTask.setCount(getConfig().getInviteeReward());
            this.tasks.add(inputTask);
        }

        JSONArray installOffers = getConfig().getInstallOffers();
        for (int i = 0; i < installOffers.length(); i++) {
            try {
                JSONObject pkg = installOffers.getJSONObject(i);
                String pkgName = pkg.getString("appId");
                // Offers the user already has recorded are skipped; onOfferInstalled records one
                // and calls this method again, so that entry drops out.
                if (getUser().hasInstallOffer(pkgName)) continue;

                BaseEntry entry = new BaseEntry();
                entry.setUrl("install_offer");
                entry.setTitle(pkgName);
                this.tasks.add(entry);
            } catch (JSONException e) {
                // A malformed offer entry aborts the whole rebuild instead of being skipped,
                // leaving the list filled only up to that point.
                throw new RuntimeException(e);
            }
        }

        // use_app titles are 1-based positions among matching apps only: for app offers A, X, B
        // where X is not an offerwall network, A gets title 1 and B gets 2.
        int taskIndex = 1;
        List offerNetworks = Arrays.asList(AdManager.offerwallNetworks);
        String[] useApps = getConfig().getAppOffers();
        for (int i = 0; i < useApps.length; i++) {
            if (offerNetworks.contains(useApps[i])) {
                BaseEntry entry = new BaseEntry();
                entry.setUrl("use_app");
                entry.setTitle(String.valueOf(taskIndex));
                ++taskIndex;
                entry.setLabel(useApps[i]);
                this.tasks.add(entry);
            }
        }

    }

    public void loadConfig(JSONObject settings) {
        ServerSettings serverSettings = new ServerSettings();
        this.config = serverSettings;
        serverSettings.loadSettings(settings);
    }

    /**
     * Must follow loadConfig, because buildTasks reads the invitee reward and the offer lists from
     * the settings.
     */
    public void loadUser(JSONObject userData) {
        UserRewards user = new UserRewards();
        this.user = user;
        user.loadUserInfo(userData);
        buildTasks();
    }

    public void clearFlyList() {
        this.flyList = null;
    }

    public void clearRankItems() {
        this.rankItems = null;
    }

    public void markRankDirty() {
        this.rankDirty = true;
    }

    public void markTasksDirty() {
        this.tasksDirty = true;
    }

    public boolean isRewardReady() {
        return this.rewardReady;
    }

    /**
     * kai_fang_click is excluded explicitly; otherwise any name containing _click or fly_ counts,
     * so fly_start gives true while kai_fang_click and null give false.
     */
    public boolean isClickEvent(String event) {
        return event == null ? false : (event.equals("kai_fang_click") ? false : event.contains("_click") || event.contains("fly_"));
    }

    public boolean isSpinning() {
        return this.spinning;
    }

    /**
     * True when the stored last rank date equals today's key in the server zone, or when the last
     * rank reward was already claimed, whatever the date. The stored date must use the same
     * unpadded form as getTodayKey to match.
     */
    public boolean isSameDay() {
        String lastRankDate = AppPrefs.getLastRankDate();
        boolean rewardClaimed = AppPrefs.isLastRankRewardClaimed();
        String today = getTodayKey();
        return lastRankDate.equals(today) || rewardClaimed;
    }

    /**
     * Not the exact complement of isClickEvent: kai_fang_click is false here too, so it counts as
     * neither a click nor a non-click.
     */
    public boolean isNonClickEvent(String event) {
        return event == null ? false : (event.contains("_click") || event.contains("fly_") ? false : true);
    }


    /**
     * Sync is needed when no list is cached, when the user's fly_distance counter differs from the
     * snapshot taken by setFlyList, or when more than 300000 ms (five minutes) of server time have
     * passed since the last sync.
     */
    public boolean needsFlySync() {
        if (getFlyList() == null) {
            return true;
        }
        if (getUser().getKeyedClicks("fly_distance") != getFlyDistance()) {
            return true;
        }
        if (getElapsedMillis() > 300000) {
            return true;
        }
        return false;
    }

    public void setFlyDistance(int distance) {
        this.flyDistance = distance;
    }

    /**
     * Snapshots the counter and the sync time so that needsFlySync can detect later changes;
     * within this class it is the only caller of setLastSyncTime.
     */
    public void setFlyList(JSONArray list) {
        this.flyList = list;
        setFlyDistance(user.getKeyedClicks("fly_distance"));
        setLastSyncTime(AppState.getInstance().getCurrentTime());
    }

    /**
     * Writes status into the cached reward object in place; the id must exist, since
     * findRewardById returns null for a missing id or an unloaded list.
     */
    public void setRewardStatus(int rewardId, int status) {
        JSONObject item = findRewardById(rewardId);
        try {
            item.put("status", status);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setRewardItems(JSONArray items) {
        this.rewardItems = items;
    }

    /**
     * The first page is adopted as the list itself, and later pages are copied onto it element by
     * element, so the first array passed in is changed by later calls. A failed element read is
     * logged and stops copying the rest of that page; clearRankItems starts the list over.
     */
    public void appendRankItems(JSONArray items) {
        if (this.rankItems == null) {
            this.rankItems = items;
        } else {
            try {
                for (int i = 0; i < items.length(); i++) {
                    this.rankItems.put(items.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPendingItems(JSONArray pendingItems) {
        this.pendingItems = pendingItems;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Uses the same paging scheme as appendRankItems; with no clear method here, history pages
     * pile up for the life of the instance.
     */
    public void appendHistoryItems(JSONArray items) {
        if (this.historyItems == null) {
            this.historyItems = items;
        } else {
            try {
                for (int i = 0; i < items.length(); i++) {
                    this.historyItems.put(items.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRewardReady() {
        this.rewardReady = true;
    }

    /**
     * Gate for showing the full task list: refused on restricted devices or when the user is
     * flagged yin, and otherwise decided by isFlyAvailable.
     */
    public boolean isAutoFlyAllowed() {
        if (AppUtils.isRestrictedDevice()) {
            return false;
        }
        if (getUser().isYin()) return false;
        if (!isFlyAvailable()) return false;

        return true;
    }

    public void setSpinning() {
        this.spinning = true;
    }

    /**
     * Measured in server time since the last sync, and the comparison is strict, so exactly 60000
     * ms still gives false.
     */
    public boolean hasMinutePassed() {
        long ms = getElapsedMillis();
        return ms > 60000;
    }

    public void clearRewardReady() {
        this.rewardReady = false;
    }

    /**
     * Records the install under install_offer_ plus the package name before rebuilding the tasks,
     * then reports completion to the API with a null second argument.
     */
    public void onOfferInstalled(String packageName) {
        user.setKeyedClicks("install_offer_" + packageName, 1);
        buildTasks();

        ApiManager.getInstance().completeInstallOffer(packageName, null);
    }

    public void clearSpinning() {
        this.spinning = false;
    }

    public CheckinTask getCheckinTask() {
        return checkinTask;
    }

    /**
     * Applies each key present in the server payload. A points value below the current balance
     * returns at once and skips money, offer counts, review version, server time and yin from the
     * same payload; equal or higher values are taken. serverTime arrives in seconds and is stored
     * in milliseconds, so 12 becomes 12000. reviewVersion is itself a JSON string holding an
     * android field. A JSON error is logged and stops processing at that key, keeping the changes
     * already applied.
     */
    public void applySyncData(JSONObject syncData) {
        UserRewards user = getUser();
        ServerSettings config = getConfig();
        try {
            if (syncData.has(CurrencyNames.pointsName)) {
                int points = syncData.getInt(CurrencyNames.pointsName);
                if (points < user.getPointsBalance()) return;
                user.setPointsValue(points);
            }
            if (syncData.has(CurrencyNames.moneyName)) {
                float qian = (float) syncData.getDouble(CurrencyNames.moneyName);
                user.setQian(qian);
            }
            if (syncData.has("offerNumToday")) {
                JSONObject todayOffers = syncData.getJSONObject("offerNumToday");
                for (Iterator<String> it = todayOffers.keys(); it.hasNext(); ) {
                    String offerName = it.next();
                    int offerVal = todayOffers.getInt(offerName);
                    user.setKeyedClicks(offerName, offerVal);
                }
            }
            if (syncData.has("reviewVersion")) {
                String versionJson = syncData.getString("reviewVersion");
                JSONObject versionObj = new JSONObject(versionJson);
                int androidVersion = versionObj.getInt("android");
                config.setReviewVersion(androidVersion);
            }
            if (syncData.has("serverTime")) {
                long time = syncData.getLong("serverTime");
                user.setServerTime(time * 1000);
            }
            if (syncData.has("yin")) {
                int yin = syncData.getInt("yin");
                user.setYin(yin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DeviceInfo getDevice() {
        return this.device;
    }

    public void clearRankDirty() {
        this.rankDirty = false;
    }

    /**
     * Both values are in server time; because lastSyncTime starts at 0, before any sync this
     * equals the whole server time, which makes the sync checks fire.
     */
    public long getElapsedMillis() {
        long ms = AppState.getInstance().getCurrentTime() - AppState.getInstance().getLastSyncTime();
        return ms;
    }

    public void clearTasksDirty() {
        this.tasksDirty = false;
    }

    /**
     * Returns the first entry of that kind, or null; buildTasks must have run, since iterating a
     * null list throws.
     */
    public BaseEntry getInstallOfferTask() {
        for (BaseEntry entry : tasks) {
            if (entry.getUrl().equals("install_offer")) {
                return entry;
            }
        }
        return null;
    }

    public BaseEntry getUseAppTask() {
        for (BaseEntry entry : tasks) {
            if (entry.getUrl().equals("use_app")) {
                return entry;
            }
        }
        return null;
    }

    public int getFlyDistance() {
        return flyDistance;
    }

    /**
     * The result is always a new list, so callers may change it without touching tasks, though the
     * entries themselves are shared. When auto fly is allowed it is a shallow copy of every task;
     * otherwise it holds only entries whose URL is in fixedTaskNames, in their original order.
     */
    public ArrayList<BaseEntry> getVisibleTasks() {
        if (tasks == null) {
            buildTasks();
        }

        ArrayList<BaseEntry> result;

        if (isAutoFlyAllowed()) {
            result = (ArrayList<BaseEntry>) tasks.clone();
        } else {
            result = new ArrayList<>();
            List fixedNames = Arrays.asList(fixedTaskNames);
            for (int i = 0; i < tasks.size(); i++) {
                BaseEntry entry = tasks.get(i);
                if (fixedNames.indexOf(entry.getUrl()) != -1) {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    public JSONArray getRewardItems() {
        return rewardItems;
    }

    /**
     * Calendar months are zero-based, hence the plus one. The offset is in whole hours from the
     * settings, and fields are not zero-padded, so month 3 day 5 gives year-3-5.
     */
    public String getTodayKey() {
        int offset = getConfig().getTzOffset();
        TimeZone tz = new SimpleTimeZone(offset * 3600 * 1000, "rank");
        Calendar cal = Calendar.getInstance(tz);
        long ms = getCurrentTime();
        cal.setTimeInMillis(ms);
        String dateText = String.format("%s-%s-%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        return dateText;
    }

    /**
     * Elapsed part of the current day: 86400000 ms minus the time left until the next midnight, so
     * 6 hours left gives 18 hours since the reset.
     */
    public long getMillisSinceReset() {
        long ms = AppState.getInstance().getMillisUntilMidnight();
        ms = 86400000 - ms;
        return ms;
    }

    public JSONArray getFlyList() {
        return flyList;
    }

    /**
     * On a lenient Calendar, setting HOUR_OF_DAY to 24 rolls over to the start of the next day,
     * and zeroing the smaller fields makes that exact midnight. SimpleTimeZone built this way has
     * no daylight saving, so each day is 86400000 ms long.
     */
    public long getMillisUntilMidnight() {
        int offset = AppState.getInstance().getConfig().getTzOffset();
        TimeZone tz = new SimpleTimeZone(offset * 3600 * 1000, "rank");
        Calendar now = Calendar.getInstance(tz);
        long ms = getCurrentTime();
        now.setTimeInMillis(ms);
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 24);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long diff = midnight.getTimeInMillis() - now.getTimeInMillis();
        return diff;
    }

    /**
     * Scans the whole list and keeps the last match, so with duplicate ids the later entry wins;
     * an item without an integer reward_id throws.
     */
    public JSONObject findRewardById(int rewardId) {
        if (this.rewardItems == null) {
            return null;
        }
        JSONObject targetItem = null;
        try {
            for (int i = 0; i < this.rewardItems.length(); i++) {
                JSONObject item = this.rewardItems.getJSONObject(i);
                if (item.getInt("reward_id") == rewardId) {
                    targetItem = item;
                }
            }
            return targetItem;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONArray getRankItems() {
        return rankItems;
    }

    public JSONArray getPendingItems() {
        return pendingItems;
    }

    public ServerSettings getConfig() {
        return config;
    }

    /**
     * Server time, not device time, so every time-based check here depends on a loaded and synced
     * user.
     */
    public long getCurrentTime() {
        return getUser().getServerTime();
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public UserRewards getUser() {
        return user;
    }

    public JSONObject getExtraInfo() {
        return this.extraInfo;
    }

    public JSONArray getHistoryItems() {
        return historyItems;
    }
}
