/*
 * Holds one user's reward state, filled from a server JSON object by loadUserInfo. It answers
 * questions about points, a capped money balance (qian), per-day counters, cooldowns and a "fly"
 * schedule. Several values live both in typed fields and inside the JSON objects kept from that
 * load (userData, offerNumToday, offerLastModified, clickOfferRepeat, qianReward), and many
 * getters and setters read and change those objects in place. Timing uses a serverTime that a
 * one-second Timer keeps advancing after load, and limits come from the ServerSettings held by
 * AppState. Point and money changes call markChanged so the main activity's cube fragment can
 * refresh, and loadUserInfo must run first because the JSON fields start out null.
 */
package app.reward;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavifen.RocketApplication;
import com.quavifen.view.activity.MainActivity;

import util.AppUtils;

/**
 * Most JSON lookups here catch JSONException, print it, and fall back to 0, an empty string or the
 * unchanged value, so a missing key shows up as a default rather than a failure; getSpeedFactor
 * differs and rethrows as a RuntimeException.
 */
public class UserRewards {
    /**
     * The raw user object given to loadUserInfo, kept by reference, so puts made by the setters
     * below change that same object.
     */
    private JSONObject userData;
    private String userId;
    /**
     * points is the spendable balance and totalPoints the running total; addPoints grows both,
     * setPointsValue changes only points, and getSpeedFactor reads totalPoints.
     */
    private int points,totalPoints;
    private String email;
    private String firstName;
    private boolean redeemError;
    /**
     * All four are epoch milliseconds: loadUserInfo multiplies the server's second values by 1000,
     * and lastTickTime is the device clock at the last timer tick.
     */
    private long lastClickTime,nextClickTime,lastTickTime,serverTime;
    private int rewardsNum;
    private int stepCount;
    /**
     * offerNumToday maps counter keys such as "kai_fang_click", "fly_click" or "wheel" to ints,
     * offerLastModified maps keys to times in seconds, and clickOfferRepeat maps keys to repeat
     * counts.
     */
    private JSONObject offerNumToday,offerLastModified,clickOfferRepeat;
    private JSONObject latestRedemption;
    /**
     * Created once by startTimer and not replaced, so a second loadUserInfo keeps the same ticking
     * task.
     */
    private Timer timer;
    /**
     * flySet indexes the current group in the settings' times and intervals; flyTimes counts flies
     * done within that group.
     */
    private int flySet;
    private int flyTimes;
    private JSONObject flyRewards;
    /**
     * The one flyTimes value on which the money entry in flyRewards is offered.
     */
    private int getMoneyFlyTimes;
    private JSONObject qianSetting, qianReward;
    private float qian;
    private int speedNumberProgress;
    private int extraNumber;
    private boolean isNewUser;
    /**
     * -1 means not loaded yet; getCheckinCount then reads it once from AppPrefs, and
     * setCachedNumber can override it or set it back to -1 to force a reload.
     */
    private int cachedNumber = -1;
    private String gettingReward,alipayAccount,paypalAccount;
    private boolean status;

    /**
     * A missing "number" key gives 0 without printing; offerNumToday must already be set by
     * loadUserInfo.
     */
    public int getNumber() {
        int amount = 0;
        try {
            if (offerNumToday.has("number")) {
                amount = offerNumToday.getInt("number");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * A missing "numberTimes" key prints the exception and gives 0.
     */
    public int getNumberTimes() {
        int amount = 0;
        try {
            amount = userData.getInt("numberTimes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * Read-modify-write on userData: a missing key counts as 0, so the first call stores 1.
     */
    public void incrementNumberTimes() {
        int amount = getNumberTimes();
        try {
            userData.put("numberTimes", amount+1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 0 whether or not the key existed before.
     */
    public void resetNumberTimes() {
        getNumberTimes();
        try {
            userData.put("numberTimes", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The day reward is the points entry at the index equal to today's kai_fang click count, so
     * after 2 check-ins it is getPointsAt(2).
     */
    public int getDayReward() {
        int kaiFangClick = getKaiFangClick();
        int reward = AppState.getInstance().getConfig().getPointsAt(kaiFangClick);
        return reward;
    }

    public int getSpeedNumber() {
        return speedNumberProgress;
    }

    public void incrementSpeedNumber() {
        speedNumberProgress++;
    }

    /**
     * With totalTimes 5 this turns true at the fifth incrementSpeedNumber when the loaded progress
     * was 0.
     */
    public boolean isSpeedNumberReached() {
        int totalTimes = AppState.getInstance().getConfig().getTotalTimes();
        return speedNumberProgress >= totalTimes;
    }

    /**
     * True only on the last group: with timesCount 4, flySet must be at least 3 and flyTimes must
     * have reached that group's time count.
     */
    public boolean isLastFlyDone() {
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        int timesCount = serverSettings.getTimesCount();
        int lastTimes = serverSettings.getTimeAt(getFlySet());

        return getFlySet() >= timesCount - 1 && getFlyTimes() >= lastTimes;
    }



    /**
     * Compares today's "fly_click" counter with the half-first-time limit; reaching the limit
     * exactly already counts as maxed.
     */
    public boolean isFlyMaxed() {
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        int halfFirstTime = serverSettings.getHalfFirstTime();
            int flyClicks = getFlyClicks();
            if (flyClicks >= halfFirstTime) {
                return true;
            }
        return false;
    }

    /**
     * Counts as finished one fly early: with a group limit of 6, flyTimes 5 already returns true,
     * matching the last-fly index of limit minus 1 used by getNextClickDelay.
     */
    public boolean isFlyFinished() {
        int limit = AppState.getInstance().getConfig().getTimeAt(getFlySet());
        return getFlyTimes() >= limit - 1;
    }

    public Map<String, Object> getFlyRewardMap() {
        Map<String, Object> map = AppUtils.jsonToMap(flyRewards);
        // The money reward is only offered on the fly whose number equals getMoneyFlyTimes. It is
        // also dropped when addQian would discard it, at or over maxQian.
        if (getFlyTimes() != getMoneyFlyTimes && map.containsKey(CurrencyNames.moneyName)) {
            map.remove(CurrencyNames.moneyName);
        }
        if (map.containsKey(CurrencyNames.moneyName)) {
            // Worked case: qian 9.5, val 0.5 and maxQian 10 sum to 10, which is not below the cap,
            // so the entry is removed.
            double val = (double) map.get(CurrencyNames.moneyName);
            if (qian + val >= getMaxQian()) {
                map.remove(CurrencyNames.moneyName);
            }
        }
        return map;
    }

    // Advances the locally tracked server time by the wall-clock time elapsed each second.
    private void startTimer() {
        // Makes startTimer idempotent: later loads only reset serverTime and lastTickTime, which
        // the running task keeps advancing.
        if (timer != null) {
            return;
        }

        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // Adding the measured gap rather than a fixed 1000 keeps serverTime in step with
                // the device clock even when a tick runs late.
                long now = new Date().getTime();
                long elapsedTime = now - lastTickTime;
                serverTime += elapsedTime;
                lastTickTime = now;
            }
        };

        // First tick one second after scheduling, then every second.
        timer.schedule(task, 1000, 1000);
    }

    public int getFlyClicks() {
        return getTypedClicks("fly", "click");
    }

    /**
     * Reads keys in order inside one try; optional keys are guarded by has(), but the first
     * missing required key (for example "email") throws, is printed, and leaves every later field
     * at its earlier value, which can skip startTimer as well.
     */
    public void loadUserInfo(JSONObject _userData) {
        userData = _userData;
        try {
            userId = userData.getString("id");
            points = userData.getInt("points");
            totalPoints = userData.getInt("totalPoints");
            if (userData.has(CurrencyNames.moneyName)) {
                // Optional money value; without it qian keeps its earlier value, 0 on a first
                // load.
                qian = (float) userData.getDouble(CurrencyNames.moneyName);
            }
            gettingReward = userData.getString("gettingReward");
            alipayAccount = userData.getString("alipay");
            paypalAccount = userData.getString("paypal");
            status = userData.getBoolean("status");

            // Kept by reference, so counter writes through setKeyedClicks also change this object
            // inside userData.
            offerNumToday = userData.getJSONObject("offerNumToday");
            // When a key is absent its field stays null on a first load, or keeps the object from
            // an earlier load.
            if (userData.has("offerLastModified")) {
                offerLastModified = userData.getJSONObject("offerLastModified");
            }
            if (userData.has("clickOfferRepeat")) {
                clickOfferRepeat = userData.getJSONObject("clickOfferRepeat");
            }

            email = userData.getString("email");
            firstName = userData.getString("firstName");

            // The server sends seconds; multiplying by 1000 gives the milliseconds that
            // getServerTime and getRemainingClickTime use.
            nextClickTime = userData.getLong("nextClickTime") * 1000;
            lastClickTime = userData.getLong("lastClickTime") * 1000;
            redeemError = userData.getInt("redeemError") != 0;
            serverTime = userData.getLong("serverTime") * 1000;
            // The tick baseline is the device clock at load, so the timer's first measured gap
            // starts here.
            lastTickTime = new Date().getTime();

            startTimer();
            if (userData.has("rewardsNum")) {
                rewardsNum = userData.getInt("rewardsNum");
            }
            if (userData.has("latestRedemption")) {
                latestRedemption = userData.getJSONObject("latestRedemption");
            }

            flySet = userData.getInt("flySet");
            flyTimes = userData.getInt("flyTimes");
            // flyRewards and qianSetting arrive as JSON text inside strings, so they are parsed
            // here instead of read as objects.
            String flyRewardsData = userData.getString("flyRewards");
            flyRewards = new JSONObject(flyRewardsData);
            getMoneyFlyTimes = userData.getInt("getMoneyFlyTimes");

            String qianSettingData = userData.getString("qianSetting");
            qianSetting = new JSONObject(qianSettingData);
            speedNumberProgress = userData.getInt("speedNumberProgress");
            isNewUser = userData.getBoolean("isNewUser");

            if (userData.has("qianReward")) {
                qianReward = userData.getJSONObject("qianReward");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns milliseconds until the next fly. In fixed mode (getFixedValue 1) only the last fly
     * of a group gets a delay, up to the next slot's hour; other flies fall through to 0. In the
     * other mode the delay is the current group's interval plus random minutes.
     */
    public long getNextClickDelay() {
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        if (serverSettings.getFixedValue() == 1) {
            int lastFlyIndex = serverSettings.getTimeAt(getFlySet()) - 1;

            if (getFlyTimes() == lastFlyIndex) {
                long serverTime = getServerTime();
                Date date = new Date(serverTime);
                // Minutes since midnight in the device's default time zone, taken from the local
                // serverTime.
                int dayTime = date.getHours() * 60 + date.getMinutes();
                JSONArray times = serverSettings.getIntervals();
                int slotIndex = computeSlotIndex();

                long flyDelay = Integer.MAX_VALUE;
                try {
                    int currentFlySetTime;
                    // Past the last slot the next one is tomorrow's first: at 22:30 (dayTime 1350)
                    // with a first slot hour of 8, that is 1440 - 1350 + 480 = 570 minutes.
                    if (slotIndex == times.length()) {
                        currentFlySetTime= 1440 - dayTime + times.getInt(0) * 60;
                    } else {
                        // Otherwise wait until the slot's hour today: at 9:15 (dayTime 555) with
                        // slot hour 12, that is 720 - 555 = 165 minutes.
                        currentFlySetTime = times.getInt(slotIndex) * 60 - dayTime;
                    }
                    int minInterval = serverSettings.getFlySetting().getInt("minInterval");
                    int randomInterval = serverSettings.getFlySetting().getInt("randomInterval");
                    int delay = (int) (Math.random() * randomInterval);
                    // Waits at least minInterval minutes, then adds 0 to randomInterval - 1 random
                    // minutes: 165 with minInterval 60 and randomInterval 10 gives 165 to 174
                    // minutes.
                    long minuteDelay = Math.max((long) currentFlySetTime, minInterval) + delay;
                    flyDelay = minuteDelay * 60L * 1000L;
                } catch (JSONException e) {
                }
                // If a fly setting key is missing, the returned delay stays at Integer.MAX_VALUE
                // milliseconds.
                return flyDelay;
            }
        } else {
            JSONArray flySettingTimes = null;
            long nextFlyDelay = 0;
            try {
                flySettingTimes = serverSettings.getIntervals();
                // Intervals are read at the flySet index and hold minutes: 30 becomes 1,800,000
                // ms.
                nextFlyDelay = flySettingTimes.getLong(getFlySet());
                nextFlyDelay *= 1000 * 60;
                // On the last group the wait is stretched to at least the time until midnight.
                if (getFlySet() == serverSettings.getTimesCount() - 1) {
                    nextFlyDelay = Math.max(nextFlyDelay, AppState.getInstance().getMillisUntilMidnight());
                }
                int randomInterval = serverSettings.getFlySetting().getInt("randomInterval");
                int randomDelay = (int) (Math.random() * randomInterval);
                // Adds 0 to randomInterval - 1 whole minutes; on a JSON error the value built so
                // far is returned.
                nextFlyDelay += randomDelay*60*1000;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return nextFlyDelay;

        }
        // Reached only in fixed mode when the current fly is not the last of its group, meaning no
        // wait.
        return 0;

    }

    // In fixed mode, finds the first slot whose start hour is not before the current time of day.
    private int computeSlotIndex() {
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        if (serverSettings.getFixedValue() == 1) {
            Date date = new Date(getServerTime());
            int dayTime = date.getHours() * 60 + date.getMinutes();
            JSONArray times = serverSettings.getIntervals();
            int slotIndex = 0;
            try {
                // The comparison is strict, so at exactly 12:00 with a slot at hour 12 the index
                // stops on that slot; the result equals times.length() once every slot has passed.
                while (slotIndex < times.length() && dayTime > times.getInt(slotIndex) * 60) {
                    slotIndex++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return slotIndex;
        }

        // Outside fixed mode this is the next group's index, wrapping to 0 when flySet is already
        // on the last group.
        int slotIndex = 0;
        if (getFlySet() < serverSettings.getTimesCount() - 1) {
            slotIndex = getFlySet() + 1;
        }
        return slotIndex;

    }

    public int getFlySet() {
        return flySet;
    }

    public int getFlyTimes() {
        return flyTimes;
    }

    /**
     * Unlike getKeyedClicks, a missing "click" key is printed as an error before 0 is returned.
     */
    public int getClickCount() {
        int amount = 0;
        try {
            amount = offerNumToday.getInt("click");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * Adds count to the stored value, so a negative count lowers it.
     */
    public void addClickCount(int count) {
        int amount = getClickCount();
        try {
            offerNumToday.put("click", count + amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean isRedeemError() {
        return redeemError;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * AppPrefs is read only on the first call; later changes there are not seen until
     * setCachedNumber changes the cache.
     */
    public int getCheckinCount() {
        if (cachedNumber == -1) {
            cachedNumber = AppPrefs.getKaiFangContinuousClicks();
        }
        return cachedNumber;
    }

    public int getWheelClicks() {
        return getKeyedClicks("wheel");
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Stored values are seconds and are returned in milliseconds; a missing key gives 0, which the
     * remaining-time methods treat as long ago.
     */
    public long getOfferTimeMillis(String key) {
        try {
            return offerLastModified.getLong(key) * 1000;
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Stores whole seconds: 12,345 ms is stored as 12.
     */
    public void setOfferTime(String key, long time) {
        try {
            offerLastModified.put(key, (long) Math.floor(time/1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing invitation gives "" without printing, while getInviter prints the exception first.
     */
    public String getInvitation() {
        try  {
            return userData.getString("invitation").toUpperCase();
        } catch (JSONException e) {
        }
        return "";
    }

    public String getInviter() {
        try  {
            return userData.getString("inviter").toUpperCase();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setInviter(String inviter) {
        try {
            userData.put("inviter", inviter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also true when no "inviter" key exists, since getInviter then returns "".
     */
    public boolean isInviterEmpty() {
        return getInviter().isEmpty();
    }

    public String getAlipay() {
        return alipayAccount;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Unknown types give ""; a known type returns whatever its field holds, which is null if
     * loadUserInfo never set it.
     */
    public String getAccount(String type) {
        String account = "";

        switch (type) {
            case "email":
                account = getEmail();
                break;
            case "alipay":
                account = getAlipay();
                break;
            case "paypal":
                account = getPaypalAccount();
                break;
        }

        return account;
    }

    public long getWheelTime() {
        return getOfferTimeMillis("wheel");
    }

    /**
     * Not clamped, so it turns negative once the cooldown has passed: a 60,000 ms cooldown with
     * the last spin 90,000 ms ago gives -30,000.
     */
    public long getWheelRemaining() {
        long wheelCooldown = AppState.getInstance().getConfig().getWheelCooldownMillis();
        long lastWheelTime = getWheelTime();
        long currentTime = AppState.getInstance().getCurrentTime();
        long timeSinceLastWheel = currentTime - lastWheelTime;
        long remaining = wheelCooldown - timeSinceLastWheel;
        return remaining;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * Reads the time stored under type + "_video"; with a 300,000 ms interval and the last video
     * 120,000 ms ago it returns 180,000, and 0 once the interval has passed or no time was stored.
     */
    public long getTypedRemaining(String type) {
        long videoInterval = AppState.getInstance().getConfig().getVideoInterval();
        long videoLastTime = getTypedOfferTime(type, "video");
        long now = AppState.getInstance().getCurrentTime();

        long remaining = videoInterval - (now - videoLastTime);
        if (remaining < 0) {
            remaining = 0;
        }

        return remaining;
    }

    public long getVideoRemaining() {
        long videoInterval = AppState.getInstance().getConfig().getVideoInterval();
        long videoLastTime = getOfferTimeMillis("video");
        long now = AppState.getInstance().getCurrentTime();

        long remaining = videoInterval - (now - videoLastTime);
        if (remaining < 0) {
            remaining = 0;
        }

        return remaining;
    }

    /**
     * nextClickTime comes in milliseconds from loadUserInfo, so setNextClickTime must also be
     * given milliseconds.
     */
    public long getRemainingClickTime() {
        long remaining = nextClickTime - getServerTime();

        if (remaining <= 0) {
            remaining = 0;
        }

        return remaining;
    }

    /**
     * Sums the points entries for the check-ins done, capped at the number of configured entries,
     * then adds the cached check-in count: with entries 10, 20, 30 and 2 clicks that is 30 plus
     * getCheckinCount().
     */
    public int getTotalCheckinReward() {
        int kaiFangClick = getKaiFangClick();
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        int pointsCount = serverSettings.getPointsCount();
        int total = 0;
        int i = 0;
        while (i < kaiFangClick && i < pointsCount){
            total += serverSettings.getPointsAt(i);
            i++;
        }

        total += getCheckinCount();
        return total;


    }

    /**
     * True while today's kai_fang click count is below the number of configured points entries.
     */
    public boolean hasCheckinRemaining() {
        return getKaiFangClick() < AppState.getInstance().getConfig().getPointsCount();
    }

    public void addPoints(int value) {
        points += value;
        totalPoints += value;
        markChanged();
    }

    public void setPointsValue(int _pts) {
        points = _pts;
        markChanged();
    }

    // The cube shows the points and the cash: each change marks its data changed.
    private static void markChanged() {
        MainActivity main = RocketApplication.getMainActivity();
        if (main != null && main.getCubeFragment() != null) {
            main.getCubeFragment().markDataChanged();
        }
    }

    /**
     * The cap is exclusive and all-or-nothing: with maxQian 10 and qian 9.5, adding 0.5 is dropped
     * entirely instead of partly credited.
     */
    public void addQian(float val) {
        if (qian + val < getMaxQian()) {
            qian += val;
            markChanged();
        }
    }

    public void setQian(float value) {
        qian = value;
        markChanged();
    }

    /**
     * At or above the cap the whole balance reads as 0, not as the cap.
     */
    public float getAvailableQian() {
        float limit = getMaxQian();

        float available = qian;
        if (qian >= limit) {
            available = 0;
        }

        return available;
    }

    /**
     * A missing maxQian gives 0, which makes getAvailableQian return 0 for any non-negative
     * balance.
     */
    public float getMaxQian() {
        float maxQian;
        try {
            maxQian = (float) qianSetting.getDouble("maxQian");
        } catch (JSONException e) {
            maxQian = 0.0f;
            e.printStackTrace();
        }
        return maxQian;
    }

    /**
     * Interpolates linearly from startFactor at 0 total points to endFactor at targetPoints and
     * stays at endFactor beyond: target 1000, start 2, end 1 and totalPoints 250 give 0.75 * 1 + 1
     * = 1.75. Missing settings throw a RuntimeException.
     */
    public float getSpeedFactor() {
        float factor = 1.0f;
        try {
            JSONObject factorSetting = AppState.getInstance().getConfig().getPointsFactor();
            int targetPoints = factorSetting.getInt("targetPoints");
            float startFactor = (float) factorSetting.getDouble("startFactor");
            float endFactor = (float) factorSetting.getDouble("endFactor");

            if (totalPoints < targetPoints) {
                factor = ((float)(targetPoints - totalPoints)/targetPoints)*(startFactor - endFactor) + endFactor;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return factor;
    }

    public int getPointsBalance() {
        return points;
    }

    public boolean isStatus() {
        return status;
    }

    /**
     * Keys are joined with an underscore: ("kai_fang", "click") reads the time under
     * "kai_fang_click".
     */
    public long getTypedOfferTime(String type, String subkey) {
        return getOfferTimeMillis(type + "_" + subkey);
    }

    public void setTypedOfferTime(String type, String subkey, long time) {
        setOfferTime(type + "_" + subkey, time);
    }

    /**
     * A missing key gives 0 quietly; a value that is not an int is printed and gives 0.
     */
    public int getKeyedClicks(String key) {
        int amount = 0;
        try {
            if (offerNumToday.has(key)) {
                amount = offerNumToday.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amount;

    }

    public void setKeyedClicks(String key, int count) {
        try {
            offerNumToday.put(key, count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to clickOfferRepeat, not offerNumToday, under key + "_click", the same key
     * getClickCountFor reads.
     */
    public void setClickRepeat(String key, int count) {
        setRepeatClicks(key + "_click", count);
    }

    public int getClickCountFor(String key) {
        int amount = 0;
        try {
            amount = clickOfferRepeat.getInt(key + "_click");
        } catch (JSONException e) {
        }
        return amount;
    }

    public int getTypedClicks(String type, String subtype) {
        return getKeyedClicks(type + "_" + subtype);
    }

    public void setTypedClicks(String type, String subtype, int count) {
        setKeyedClicks(type + "_" + subtype, count);
    }

    /**
     * A null map does nothing. The points value must be an Integer and the money value a Double or
     * the casts throw; money goes through addQian, so it is dropped if it would reach maxQian.
     */
    public void applyRewardMap(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.containsKey(CurrencyNames.pointsName)) {
            int value = (int) map.get(CurrencyNames.pointsName);
            addPoints(value);
        }
        if (map.containsKey(CurrencyNames.moneyName)) {
            double value = (double) map.get(CurrencyNames.moneyName);
            addQian((float) value);
        }
    }

    /**
     * Scales the fly reward's points by the rate for type + "_click", truncated, but a positive
     * reward stays at least 1: 3 points at rate 0.2 gives 0.6, cast to 0, raised to 1. Zero or
     * negative points stay as they are, and the money entry is left as getFlyRewardMap filtered
     * it.
     */
    public Map<String, Object> getPointsMap(String type) {
        Map map = getFlyRewardMap();
        if (map.containsKey("points")) {
            String key = type + "_click";
            double factor = AppState.getInstance().getConfig().getPointsRate(key);
            int oriPoints = (int) map.get("points");
            int _pts = oriPoints;
            if (oriPoints > 0) {
                _pts = Math.max(1, (int) (oriPoints * factor));
            }
            map.put("points", _pts);
        }

        return map;
    }

    /**
     * Holds only points, set to the day reward at the current check-in index.
     */
    public Map<String, Object> getRewardMap() {
        Map<String, Object> map = new HashMap<>();
        int reward = getDayReward();

        map.put(CurrencyNames.pointsName, reward);

        return map;
    }

    public int getRewardsNum() {
        return rewardsNum;
    }

    public void addRewardsNum(int value) {
        rewardsNum += value;
    }

    public void setFlyTimes(int times) {
        flyTimes = times;
    }

    public void incrementFlyTimes() {
        flyTimes = flyTimes + 1;
    }

    public void setFlySet(int set) {
        flySet = set;
    }

    /**
     * Set together so the money offer index belongs to the new reward object.
     */
    public void setFlyRewards(JSONObject rewards, int moneyFlyTimes) {
        flyRewards = rewards;
        getMoneyFlyTimes = moneyFlyTimes;
    }

    /**
     * Returns the stored count only while isCheckinValid holds, otherwise 0.
     */
    public int getContinuousCheckin() {
        int count = 0;
        try {
            count = userData.getInt("continuousCheckin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isCheckinValid()) {
            return count;
        }

        return 0;
    }

    public void setContinuousCheckin(int count) {
        try {
            userData.put("continuousCheckin", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getRepeatClicks(String key) {
        int count = 0;
        try {
            count = clickOfferRepeat.getInt(key);
        } catch (JSONException e) {
        }

        return count;
    }

    public void setRepeatClicks(String key, int count) {
        try {
            clickOfferRepeat.put(key, count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLastCheckinReward() {
        int lastReward = 0;

        try {
            lastReward = userData.getInt("lastCheckinReward");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lastReward;
    }

    public void setLastCheckinReward(int reward) {
        try {
            userData.put("lastCheckinReward", reward);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLastCheckinTime(String time) {
        try {
            userData.put("lastCheckinTime", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLastModified(String time) {
        try {
            userData.put("lastModified", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLastModified() {
        try {
            return userData.getString("lastModified");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Passes for any daysBetween result from the last check-in to now that is -1 or more.
     */
    public boolean isCheckinValid() {
        Date lastCheckin = getLastCheckinTime();
        long today = AppState.getInstance().getCurrentTime();

        Date date = new Date(today);
        int days = AppUtils.daysBetween(lastCheckin, date);
        return days >= -1;
    }

    /**
     * Parses "lastCheckinTime" as GMT "yyyy-MM-dd HH:mm:ss"; a missing key or unparsable text
     * leaves the device's current time as the result.
     */
    public Date getLastCheckinTime() {
        Date date = new Date();
        try {
            String d = userData.getString("lastCheckinTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = sdf.parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long milliseconds = date.getTime();
            date = new Date(milliseconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return date;
    }

    public boolean isYin() {
        if (userData.has("yin")) {
            try {
                return userData.getInt("yin") != 0;
            } catch (JSONException e) {
            }
        }
        return false;
    }

    public void setYin(int yin) {
        try {
            userData.put("yin", yin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes each repeat counter whose key contains "_click", except "kai_fang_click", which keeps
     * its count.
     */
    public void resetRepeatClicks() {
        Iterator<String> keys = clickOfferRepeat.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.lastIndexOf("_click") != -1) {
                if (key.equals("kai_fang_click")) {
                    continue;
                }

                try {
                    clickOfferRepeat.put(key, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * AppState.isClickEvent picks the keys to zero; resetRepeatClicksByStatus uses
     * isNonClickEvent, so calling both zeroes every key that either test matches.
     */
    public void resetRepeatClicksByCondition() {
        Iterator<String> _keys = clickOfferRepeat.keys();
        while (_keys.hasNext()) {
            String key = _keys.next();
            if (AppState.getInstance().isClickEvent(key)) {
                try {
                    clickOfferRepeat.put(key, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetRepeatClicksByStatus() {
        Iterator<String> _keys = clickOfferRepeat.keys();
        while (_keys.hasNext()) {
            String key = _keys.next();
            if (AppState.getInstance().isNonClickEvent(key)) {
                try {
                    clickOfferRepeat.put(key, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same split as the repeat resets, but over today's counters in offerNumToday.
     */
    public void resetKeyedClicks() {
        Iterator<String> _keys = offerNumToday.keys();
        while (_keys.hasNext()) {
            String key = _keys.next();
            if (AppState.getInstance().isClickEvent(key)) {
                try {
                    offerNumToday.put(key, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetKeyedClicksByCondition() {
        Iterator<String> _keys = offerNumToday.keys();
        while (_keys.hasNext()) {
            String key = _keys.next();
            if (AppState.getInstance().isNonClickEvent(key)) {
                try {
                    offerNumToday.put(key, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fixed mode jumps to the current slot, wrapping to 0 once all of today's slots have passed,
     * and restarts flyTimes. Otherwise a group before the last moves to the next one; on the last
     * group flySet stays and flyTimes is set to that group's limit, which makes isLastFlyDone
     * true.
     */
    public void updateFlyPosition() {
        int slotIndex = computeSlotIndex();

        ServerSettings serverSettings = AppState.getInstance().getConfig();

        if (serverSettings.getFixedValue() == 1) {
            int countSetting = serverSettings.getIntervals().length();
            if (slotIndex == countSetting) {
                flySet = 0;
            } else {
                flySet = slotIndex;
            }
            flyTimes = 0;
        } else {
            if (getFlySet() == serverSettings.getTimesCount() - 1) {
                flyTimes = serverSettings.getTimeAt(getFlySet());
            } else {
                flySet = slotIndex;
                flyTimes = 0;
            }
        }
    }

    /**
     * Base reward for the key, scaled by getSpeedFactor and floored: 15 at factor 1.75 gives 26.
     */
    public int getTypedReward(String key) {
        int reward = AppState.getInstance().getConfig().getClicksFor(key);
        reward = (int)Math.floor(reward*getSpeedFactor());

        return reward;
    }

    public void setEmail(String _email) {
        email = _email;
    }

    public void setAccountByType(String type, String account) {
        switch (type) {
            case "email":
                setEmail(account);
                break;
            case "alipay":
                setAlipay(account);
                break;
            case "paypal":
                setPaypalAccount(account);
                break;
        }
    }

    public void setFirstName(String _firstname) {
        firstName = _firstname;
    }

    public void setNextClickTime(long time) {
        nextClickTime = time;
    }

    public String getGettingReward() {
        return gettingReward;
    }

    public void setGettingReward(String value) {
        gettingReward = value;
    }

    public void setExtraNumber(int number) {
        extraNumber = number;
    }

    public int getExtraNumber() {
        return extraNumber;
    }

    public void setCachedNumber(int number) {
        cachedNumber = number;
    }

    /**
     * Any type other than "paypal" is stored as the email.
     */
    public void setPaypalOrEmail(String type, String account) {
        if (type.equals("paypal")) {
            setAccountByType("paypal", account);
        } else {
            setAccountByType("email", account);
        }
    }

    public int getKaiFangClick() {
        return getTypedClicks("kai_fang", "click");
    }

    public int getWheelRepeat() {
        return getRepeatClicks("wheel");
    }

    /**
     * True when today's counter "install_offer_" + key is nonzero.
     */
    public boolean hasInstallOffer(String key) {
        return getKeyedClicks("install_offer_" + key) != 0;
    }

    public void setStepCount(int count) {
        stepCount = count;
    }

    /**
     * Gives 0 when there was no kai_fang click today or no recorded time. The wait uses the
     * interval at index clickCount - 1, while getKaiFangInterval uses index clickCount: with 2
     * clicks, an interval of 600,000 ms and the last click 200,000 ms ago, 400,000 remains.
     */
    public long getKaiFangRemaining() {
        int clickCount = getKaiFangClick();
        long remaining = 0;

        if (clickCount == 0) {
            return remaining;
        }

        long lastKaiFangTime = getTypedOfferTime("kai_fang", "click");
        if (lastKaiFangTime == 0) {
            return 0;
        }

        long interval = AppState.getInstance().getConfig().getIntervalAt(clickCount - 1);
        long now = AppState.getInstance().getCurrentTime();
        long diff = now - lastKaiFangTime;
        remaining = interval - diff;

        if (remaining < 0) {
            remaining = 0;
        }

        return remaining;
    }

    public void setPaypalAccount(String account) {
        paypalAccount = account;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public JSONObject getFlyRewards() {
        return flyRewards;
    }

    public int getKaiFangInterval() {
        int clickCount = getKaiFangClick();
        int interval = AppState.getInstance().getConfig().getIntervalAt(clickCount);

        return interval;
    }


    /**
     * qianReward entries are keyed by the id as a string; a missing entry is printed and gives 0.
     */
    public int getRepeat(int id) {
        int count = 0;
        try {
            count = qianReward.getJSONObject(String.valueOf(id)).getInt("repeat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;

    }

    public void setProgress(int id, float value) {
        try {
            qianReward.getJSONObject(String.valueOf(id)).put("progress", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public float getProgress(int id) {
        float value = 0;
        try {
            value = (float) qianReward.getJSONObject(String.valueOf(id)).getDouble("progress");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Each key in progress must already exist in qianReward; an unknown key is printed and skipped
     * while the rest still apply.
     */
    public void updateQianProgress(JSONObject progress) {
        if (progress != null && progress.length() != 0) {
            Iterator<String> keys = progress.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    qianReward.getJSONObject(key).put("progress", (float) progress.getDouble(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the id has no entry.
     */
    public JSONObject getQianReward(int id) {
        JSONObject reward = null;

        try {
            reward = qianReward.getJSONObject(String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reward;
    }

    public String getId() {
        return userId;
    }

    public void setAlipay(String account) {
        alipayAccount = account;
    }

    /**
     * Replaces the timer-advanced clock; expects milliseconds, unlike the seconds value the server
     * sends to loadUserInfo.
     */
    public void setServerTime(long _time) { serverTime = _time; }

}
