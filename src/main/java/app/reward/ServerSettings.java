/*
 * Holds a server-supplied settings payload and answers typed lookups against it for the rest of
 * the app. loadSettings must run before any getter. It keeps the raw payload in serverData and
 * parses each section, mostly JSON text nested inside string values, into its own field. Getters
 * read either those parsed fields or serverData directly. Most return a fixed default (0, empty
 * string, Integer.MAX_VALUE or null) when a key is missing, but the rankConfig getters and some
 * flySetting getters throw RuntimeException instead. The offer getters share getOfferArray, the
 * wheel getters share getWheelArray, and the distance, ad and time getters read through
 * getFlySetting.
 */
package app.reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.Initializer;
import util.Logger;

public class ServerSettings {
    /**
     * Set only when the payload has a fortuneWheel section. Until then it stays null, so
     * getWheelRewardList returns null.
     */
    private JSONArray wheelRewardList;
    /**
     * Starts as an empty array, so getWheelItemByName returns null instead of failing before any
     * fortuneWheel section has been loaded.
     */
    private JSONArray wheelRewardItems = new JSONArray();
    private JSONObject countryRewards;
    /**
     * Maps cost keys such as free_fire_<amount>, bitcoin_<amount> and usd_<n> to the int that
     * getHongbaoClicks returns.
     */
    private JSONObject rewardCost;
    /**
     * Holds a divisor per currency unit; getHongbaoClicks uses it to turn a local amount into a
     * usd_ cost key.
     */
    private JSONObject currencyRate;
    private JSONObject acceleratingClick;
    private JSONObject dailyReward;
    private JSONObject serverData;
    /**
     * Parsed offerNum section. It holds the per-app arrays read by getOfferArray, the "wheel"
     * array, and plain int counts read by getOfferNum.
     */
    private JSONObject offerNum;
    private JSONObject videoReward;
    private int reviewVersion;
    private JSONArray rewardItems;
    private JSONObject flySettingConfig;
    private String[] appOffers;
    private String[] videoOffers;
    private int addClicksInterval;
    /**
     * Stored as the raw long from the payload, with no seconds-to-milliseconds scaling, unlike
     * syncInterval.
     */
    private long videoInterval;
    private JSONObject bannerConfig;
    private JSONObject interstitialClickConfig;
    private JSONObject kaiFangConfig;
    private JSONObject newAppConfig;
    private JSONObject ironSourceConfig;
    private JSONObject unityConfig;
    private JSONObject tapjoyConfig;
    private JSONObject dailyTaskConfig;
    private JSONObject speedConfig;
    private JSONObject fortuneWheelConfig;
    /**
     * Both start as empty objects, so getApplovinValue and the crypto getters fall back to their
     * defaults when the payload lacks these sections.
     */
    private JSONObject applovinConfig = new JSONObject();
    private JSONObject cryptoConfig = new JSONObject();
    private JSONObject numberConfig;
    private JSONObject rankConfig;
    private JSONObject pointsFactorConfig;
    /**
     * Starts empty, so getInstallOffer returns null and getInstallOffers returns an empty array
     * until an installOffers section is loaded.
     */
    private JSONArray installOffers = new JSONArray();
    /**
     * Kept in milliseconds. It stays 0 when no payload so far has carried syncInterval.
     */
    private long syncInterval;
    private String privacyPolicy;
    /**
     * Any nonzero value makes isLuanEnabled return true.
     */
    private int luanFlag;
    /**
     * These name positions inside a per-app offer array: 0 feeds getDailyLimit, 1 getRepeatLimit,
     * 2 getIntervalMillis (seconds), 3 getCooldownMillis (seconds) and 4 getPointsRate.
     */
    private static int INDEX_ZERO = 0;
    private static int INDEX_ONE = 1;
    private static int INDEX_TWO = 2;
    private static int INDEX_THREE = 3;
    private static int INDEX_FOUR = 4;

    /**
     * Scans installOffers in order and returns the first entry whose appId string equals appName,
     * or null when none matches. An entry that is not an object or lacks appId ends the scan with
     * a RuntimeException that wraps the JSONException.
     */
    public JSONObject getInstallOffer(String appName) {
        for (int i = 0; i < installOffers.length(); ++i) {
            try {
                JSONObject offer = installOffers.getJSONObject(i);
                boolean isMatch = offer.getString("appId").equals(appName);
                if (isMatch) {
                    return offer;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public JSONArray getInstallOffers() {
        return installOffers;
    }

    /**
     * Returns an empty array when offerNum has no "wheel" array.
     */
    private JSONArray getWheelArray() {
        JSONArray wheel = new JSONArray();
        try {
            wheel = offerNum.getJSONArray("wheel");
        } catch (JSONException e) {
        }
        return wheel;
    }

    /**
     * Reads position 0 of the wheel array. It returns 0 when the array is empty or that element is
     * not an int.
     */
    public int getWheelDailyLimit() {
        JSONArray wheel = getWheelArray();
        int value = 0;
        try {
            value = wheel.getInt(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Parses every section from the payload. The required keys share one try block, so the first
     * missing or unparsable one stops the rest. Sections after it keep whatever they held before
     * this call, which is null on a first load (empty for applovinNetwork, crypto and the wheel's
     * rewardItems). Keys checked with has() are optional. An empty string for newApp, tapjoy,
     * ironsource or unity leaves that config null.
     */
    public void loadSettings(JSONObject settingsJSON) {
        new Initializer();
        // Stored before any parsing. If a section below fails, the getters that read serverData
        // directly (versions, URLs, rewards) still work.
        serverData = settingsJSON;
        String rawCountryRewards;
        String rawCurrencyRate;
        String rewardCosts;
        String rawClicks;
        String rawDailyReward;
        String rawOfferNum;
        String rawAppOffers;
        String rawVideoOffers;
        String rawVideoReward;
        String rawReviewVersion;
        String rawBanner;
        String rawInterstitialClicks;
        String kaiFang;
        String rawFlySetting;
        String rawSpeedNumber;
        // Each section arrives as JSON text inside a string value. It is read with getString and
        // then parsed into its own object or array.
        try {
            rawCountryRewards = serverData.getString("rewardList");
            countryRewards = new JSONObject(rawCountryRewards);
            rawCurrencyRate = serverData.getString("currencyRate");
            currencyRate = new JSONObject(rawCurrencyRate);
            rewardCosts = serverData.getString("rewardCost");
            rewardCost = new JSONObject(rewardCosts);
            rawClicks = serverData.getString("acceleratingClick");
            acceleratingClick = new JSONObject(rawClicks);
            rawDailyReward = serverData.getString("dailyReward");
            dailyReward = new JSONObject(rawDailyReward);
            rawOfferNum = serverData.getString("offerNum");
            offerNum = new JSONObject(rawOfferNum);
            rawAppOffers = serverData.getString("appOffers");
            // appOffers and videoOffers are comma-separated: "a,b" becomes ["a","b"]. Spaces
            // around the commas are not trimmed.
            appOffers = rawAppOffers.split(",");
            rawVideoOffers = serverData.getString("videoOffers");
            videoOffers = rawVideoOffers.split(",");
            rawVideoReward = serverData.getString("videoReward");
            videoReward = new JSONObject(rawVideoReward);
            rawReviewVersion = serverData.getString("reviewVersion");
            // reviewVersion is itself a JSON object, and only its "android" int is kept.
            // parseReviewVersion reads the same format.
            JSONObject reviewVersionObject = new JSONObject(rawReviewVersion);
            reviewVersion = reviewVersionObject.getInt("android");
            addClicksInterval = serverData.getInt("addClicksInterval");
            rawBanner = serverData.getString("banner");
            bannerConfig = new JSONObject(rawBanner);
            rawInterstitialClicks = serverData.getString("interstitialClick");
            interstitialClickConfig = new JSONObject(rawInterstitialClicks);
            videoInterval = serverData.getLong("videoInterval");
            luanFlag = serverData.getInt("luan");
            kaiFang = serverData.getString("kaiFang");
            kaiFangConfig = new JSONObject(kaiFang);
            rawFlySetting = serverData.getString("flySetting");
            flySettingConfig = new JSONObject(rawFlySetting);
            // A present but empty newApp string skips the assignment. Whatever newAppConfig held
            // from an earlier load therefore stays in place; the same holds for tapjoy, ironsource
            // and unity below.
            if (serverData.has("newApp")) {
                String rawNewApp = serverData.getString("newApp");
                if (!rawNewApp.isEmpty()) {
                    newAppConfig = new JSONObject(rawNewApp);
                }
            }
            rawSpeedNumber = serverData.getString("speedNumber");
            speedConfig = new JSONObject(rawSpeedNumber);
            if (serverData.has("tapjoy")) {
                String rawTapjoy = serverData.getString("tapjoy");
                if (!rawTapjoy.isEmpty()) {
                    tapjoyConfig = new JSONObject(rawTapjoy);
                }
            }
            if (serverData.has("ironsource")) {
                String raw = serverData.getString("ironsource");
                if (!raw.isEmpty()) {
                    ironSourceConfig = new JSONObject(raw);
                }
            }
            if (serverData.has("unity")) {
                String raw = serverData.getString("unity");
                if (!raw.isEmpty()) {
                    unityConfig = new JSONObject(raw);
                }
            }
            String rawNumber = serverData.getString("number");
            numberConfig = new JSONObject(rawNumber);
            String rawDailyTask = serverData.getString("dailyTask");
            dailyTaskConfig = new JSONObject(rawDailyTask);
            if (serverData.has("syncInterval")) {
                // Converts seconds to milliseconds using a long multiplier, so 30 becomes 30000L.
                // When the key is absent, the previous value is kept.
                syncInterval = serverData.getInt("syncInterval") * 1000L;
            }
            // A present fortuneWheel section must contain both rewardList and rewardItems arrays.
            // If either is missing, the exception skips every section parsed after it.
            if (serverData.has("fortuneWheel")) {
                String rawFortuneWheel = serverData.getString("fortuneWheel");
                fortuneWheelConfig = new JSONObject(rawFortuneWheel);
                wheelRewardList = fortuneWheelConfig.getJSONArray("rewardList");
                wheelRewardItems = fortuneWheelConfig.getJSONArray("rewardItems");
            }
            if (settingsJSON.has("applovinNetwork")) {
                String applovinNetwork = serverData.getString("applovinNetwork");
                applovinConfig = new JSONObject(applovinNetwork);
            }
            if (settingsJSON.has("crypto")) {
                String crypto = serverData.getString("crypto");
                cryptoConfig = new JSONObject(crypto);
            }
            String rank = serverData.getString("rank");
            rankConfig = new JSONObject(rank);
            if (settingsJSON.has("pointsFactor")) {
                String pointsFactor = serverData.getString("pointsFactor");
                pointsFactorConfig = new JSONObject(pointsFactor);
            }
            if (settingsJSON.has("installOffers")) {
                String installOffers = serverData.getString("installOffers");
                // Needs this. because the local string shadows the field. Without it, the parsed
                // array would never be stored.
                this.installOffers = new JSONArray(installOffers);
            }
            if (settingsJSON.has("qianRewards")) {
                // Supplies the list that getRewardById searches. Until a payload carries
                // qianRewards, the field keeps its earlier value.
                rewardItems = new JSONArray(serverData.getString("qianRewards"));
            }
        } catch (JSONException e) {
            Logger.log("treasurehunt", "ServerSettings initWithServerData error: " + e.getMessage());
            e.printStackTrace();
        }
        // Runs in its own try, so privacyPolicy is read even when the main block aborts early. It
        // falls back to an empty string when the key is missing.
        try {
            privacyPolicy = serverData.getString("privacyPolicy");
        } catch (JSONException e) {
            e.printStackTrace();
            privacyPolicy = "";
        }
    }

    /**
     * Reads element 1 of the interstitialClick array for the given position. It returns 0 when the
     * position key, the array or that element is missing.
     */
    public int getNonRewardCount(String position) {
        int nonRewardCount = 0;
        try {
            JSONArray positionConfig = interstitialClickConfig.getJSONArray(position);
            nonRewardCount = positionConfig.getInt(1);
        } catch (JSONException e) {
        }
        return nonRewardCount;
    }

    /**
     * Defaults to true: a missing or non-int antiEmulator key is treated as enabled. Only an
     * explicit 0 disables it.
     */
    public boolean isAntiEmulator() {
        int antiEmulator = 1;
        try {
            antiEmulator = serverData.getInt("antiEmulator");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return antiEmulator != 0;
    }

    public int getInviteeReward() {
        int reward = 0;
        try {
            reward = serverData.getInt("inviteeReward");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reward;
    }

    public boolean isLuanEnabled() {
        return luanFlag != 0;
    }

    public int getInviterReward() {
        int reward = 0;
        try {
            reward = serverData.getInt("inviterReward");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reward;
    }

    /**
     * Checks whether index is the last index of the first half or of the whole count stored in
     * times[position]. For time 7, floor(3.5)-1 gives 2 and 7-1 gives 6, so only indexes 2 and 6
     * return true. An out-of-range position gives time 0, so only index -1 matches.
     */
    public boolean isLastIndex(int position, int index) {
        int time = getTimeAt(position);
        return index == (int) Math.floor(time / 2F) - 1 || index == time - 1;
    }

    public String getIronSourceAppKey() {
        if (ironSourceConfig != null) {
            try {
                return ironSourceConfig.getString("appKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Overwrites the value loaded from the payload directly. parseReviewVersion instead takes the
     * JSON text form.
     */
    public void setReviewVersion(int version) {
        reviewVersion = version;
    }

    public boolean isForceUpdate() {
        if (newAppConfig == null) {
            return false;
        }
        int forceUpdate = 0;
        try {
            forceUpdate = newAppConfig.getInt("force");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return forceUpdate != 0;
    }

    /**
     * Null or empty input is ignored. Text that is not JSON, or that lacks an int android key,
     * leaves the current reviewVersion unchanged.
     */
    public void parseReviewVersion(String version) {
        if (version != null && !version.isEmpty()) {
            try {
                JSONObject reviewVersionJSON = new JSONObject(version);
                reviewVersion = reviewVersionJSON.getInt("android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps index into the points array before reading it. With 5 points, index -3 reads element
     * 0 and index 9 reads element 4. An empty or missing array returns 0.
     */
    public int getPointsAt(int index) {
        int points = 0;
        try {
            JSONArray kaiFangPoints = kaiFangConfig.getJSONArray("points");
            if (index < 0) {
                index = 0;
            }
            if (index >= kaiFangPoints.length()) {
                index = kaiFangPoints.length() - 1;
            }
            points = kaiFangPoints.getInt(index);
        } catch (JSONException e) {
        }
        return points;
    }

    /**
     * Uses the same clamping as getPointsAt on the intervals array. With an empty array the index
     * becomes -1, the read throws, and the method returns 0.
     */
    public int getIntervalAt(int index) {
        int interval = 0;
        try {
            JSONArray intervals = kaiFangConfig.getJSONArray("intervals");
            if (index < 0) {
                index = 0;
            }
            if (index >= intervals.length()) {
                index = intervals.length() - 1;
            }
            interval = intervals.getInt(index);
        } catch (JSONException e) {
        }
        return interval;
    }

    /**
     * Picks a value from the half-open range [manualPoints[0], manualPoints[1]). For [10, 20],
     * random*10 floors to 0..9, so the result is 10..19 and never 20. It returns 0 when the array
     * is missing.
     */
    public int getRandomManualPoints() {
        int randomPoints = 0;
        try {
            JSONArray manualPoints = kaiFangConfig.getJSONArray("manualPoints");
            int startManual = manualPoints.getInt(0);
            int endManual = manualPoints.getInt(1);
            double random = Math.random();
            double offset = random * (endManual - startManual);
            randomPoints = (int) Math.floor(offset) + startManual;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return randomPoints;
    }

    /**
     * Adds up every element of the points array; an absent array gives 0.
     */
    public int sumPoints() {
        int sum = 0;
        try {
            JSONArray points = kaiFangConfig.getJSONArray("points");
            for (int i = 0; i < points.length(); ++i) {
                int value = points.getInt(i);
                sum += value;
            }
        } catch (JSONException e) {
        }
        return sum;
    }

    /**
     * Returns the length of the same points array that getPointsAt clamps against, or 0 when that
     * array is missing.
     */
    public int getPointsCount() {
        int length = 0;
        try {
            JSONArray points = kaiFangConfig.getJSONArray("points");
            length = points.length();
        } catch (JSONException e) {
        }
        return length;
    }

    /**
     * latestVersion and miniVersion are read straight from serverData, not from a parsed section.
     * Each returns 0 when its key is absent.
     */
    public int getLatestVersion() {
        int latestVersion = 0;
        try {
            latestVersion = serverData.getInt("latestVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latestVersion;
    }

    public int getMiniVersion() {
        int miniVersion = 0;
        try {
            miniVersion = serverData.getInt("miniVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return miniVersion;
    }

    /**
     * getAppId, getMiniApi and getAppUrl all return their default when no non-empty newApp section
     * has been loaded, or when the key is missing from it.
     */
    public String getAppId() {
        if (newAppConfig == null) {
            return "";
        }
        String appId = "";
        try {
            appId = newAppConfig.getString("appId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public int getMiniApi() {
        if (newAppConfig == null) {
            return 0;
        }
        int miniAPI = 0;
        try {
            miniAPI = newAppConfig.getInt("miniApi");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return miniAPI;
    }

    public String getAppUrl() {
        if (newAppConfig == null) {
            return "";
        }
        String url = "";
        try {
            url = newAppConfig.getString("appUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    public JSONObject getNumberConfig() {
        return numberConfig;
    }

    /**
     * Converts element 2 of the app's offer array from seconds to milliseconds. For example, 30
     * becomes 30000. A short or missing array yields 0.
     */
    public int getIntervalMillis(String appId) {
        JSONArray config = getOfferArray(appId);
        try {
            return config.getInt(INDEX_TWO) * 1000;
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Reads a plain int entry of offerNum by name, or returns 0 when it is absent or not an int.
     */
    public int getOfferNum(String name) {
        int num = 0;
        try {
            num = offerNum.getInt(name);
        } catch (JSONException e) {
        }
        return num;
    }

    /**
     * Builds the composite key appId_offerType. For example, ("a", "b") reads offerNum entry
     * "a_b".
     */
    public int getOfferNum(String appId, String offerType) {
        return getOfferNum(appId + "_" + offerType);
    }

    /**
     * Element 1 of the app's offer array, or 0 when the array is too short.
     */
    public int getRepeatLimit(String appId) {
        JSONArray config = getOfferArray(appId);
        int value = 0;
        try {
            value = config.getInt(INDEX_ONE);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Element 0 of the app's offer array, or 0 when the array is too short.
     */
    public int getDailyLimit(String appId) {
        JSONArray config = getOfferArray(appId);
        int value = 0;
        try {
            value = config.getInt(INDEX_ZERO);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Element 3 of the app's offer array, in seconds, scaled to milliseconds. A missing element
     * returns 0 before the scaling.
     */
    public int getCooldownMillis(String appId) {
        JSONArray config = getOfferArray(appId);
        int delayMillis = 0;
        try {
            delayMillis = config.getInt(INDEX_THREE);
        } catch (JSONException e) {
            return 0;
        }

        return delayMillis * 1000;
    }

    /**
     * Element 4 of the app's offer array, read as a double, so fractional rates survive. It is 0
     * when absent.
     */
    public double getPointsRate(String appId) {
        JSONArray config = getOfferArray(appId);
        try {
            return config.getDouble(INDEX_FOUR);
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Returns a fresh empty array when appId has no array entry. The index getters can therefore
     * read it without null checks and fall back to their own defaults.
     */
    public JSONArray getOfferArray(String appId) {
        JSONArray config;
        try {
            config = offerNum.getJSONArray(appId);
        } catch (JSONException e) {
            config = new JSONArray();
        }
        return config;
    }

    public String getApplovinValue(String key) {
        // falls back to the key itself when no value is configured
        String value = key;
        try {
            value = applovinConfig.getString(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public JSONObject getPointsFactor() {
        return pointsFactorConfig;
    }

    /**
     * Reads "rate" from the acceleratingClick section, or returns 0 when it is absent.
     */
    public int getRate() {
        int rate = 0;
        try {
            rate = acceleratingClick.getInt("rate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rate;
    }

    /**
     * Searches the qianRewards list for the first item whose int id matches, and returns null when
     * none does. Malformed items are skipped after their stack trace is printed.
     */
    public JSONObject getRewardById(int id) {
        JSONArray cashList = getRewardItems();
        for (int i = 0; i < cashList.length(); ++i) {
            try {
                JSONObject item = cashList.getJSONObject(i);
                if (item.getInt("id") == id) {
                    return item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String[] getAppOffers() {
        return appOffers;
    }

    public JSONArray getRewardItems() {
        return rewardItems;
    }

    /**
     * Reads the appURL key. getUpdateUrl reads the separate updateURL key.
     */
    public String getAppDownloadUrl() {
        String downloadURL = "";
        try {
            downloadURL = serverData.getString("appURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadURL;
    }

    /**
     * Unlike most getters here, a missing tzOffset raises RuntimeException rather than returning
     * 0.
     */
    public int getTzOffset() {
        int tzOffset = 0;
        try {
            tzOffset = rankConfig.getInt("tzOffset");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return tzOffset;
    }

    /**
     * Picks an int in [min, max) from flySetting autoDistance. For [100, 300], the result is
     * 100..299. Equal bounds always give min, and a missing array gives 0.
     */
    public int getAutoDistance() {
        int autoDistance = 0;
        try {
            JSONArray autoDistanceConfig = getFlySetting().getJSONArray("autoDistance");
            int min = autoDistanceConfig.getInt(0);
            int max = autoDistanceConfig.getInt(1);
            autoDistance = min + (int) (Math.random() * (max - min));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return autoDistance;
    }

    /**
     * Uses only the last bigRewards entry and parses its third colon-separated field as an int.
     * For example, "x:y:50" gives 50. A missing array raises RuntimeException.
     */
    public int getBigRewardTop() {
        int bigRewardTop = 0;
        try {
            JSONArray bigRewardTopList = rankConfig.getJSONArray("bigRewards");
            int lastItem = bigRewardTopList.length() - 1;
            String lastItemString = bigRewardTopList.getString(lastItem);
            String[] split = lastItemString.split(":");
            String top = split[2];
            bigRewardTop = Integer.parseInt(top);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return bigRewardTop;
    }

    /**
     * bigDistance holds [min, max, probability]. For [500, 1000, 0.2], about one call in five
     * returns a value in 500..999, and the rest return 0.
     */
    public int getBigDistance() {
        int distance = 0;
        try {
            JSONArray bigDistanceConfig = getFlySetting().getJSONArray("bigDistance");
            float probability = (float) bigDistanceConfig.getDouble(2);
            boolean shouldSetBigDistance = Math.random() < probability;
            if (shouldSetBigDistance) {
                int min = bigDistanceConfig.getInt(0);
                int max = bigDistanceConfig.getInt(1);
                distance = min + (int) (Math.random() * (max - min));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return distance;
    }

    public String getReallyPay() {
        String reallyPay = "";
        try {
            reallyPay = serverData.getString("reallyPay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reallyPay;
    }

    /**
     * Converts the computeTime bounds from seconds to milliseconds and picks a random value
     * between them. For [2, 5], the result falls in 2000..4999 ms.
     */
    public long getComputeTimeMillis() {
        long computeTime = 0;
        try {
            JSONArray computeTimeConfig = rankConfig.getJSONArray("computeTime");
            int min = 1000 * computeTimeConfig.getInt(0);
            int max = 1000 * computeTimeConfig.getInt(1);
            double random = Math.random();
            computeTime = (long) (min + (random * (max - min)));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return computeTime;
    }

    public String getRecover() {
        String recover = "";
        try {
            recover = serverData.getString("recover");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recover;
    }

    public String getContactUs() {
        String contactUs = "";
        try {
            contactUs = serverData.getString("contactUs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contactUs;
    }

    public int getReviewVersion() {
        return reviewVersion;
    }

    /**
     * Returns null, and logs the error, when the country code has no entry. getHongbaoClicks
     * relies on that null to return Integer.MAX_VALUE.
     */
    public JSONObject getCountryRewardList(String localCountry) {
        JSONObject rewardList = null;
        try {
            rewardList = countryRewards.getJSONObject(localCountry);
        } catch (JSONException e) {
            Logger.log("treasurehunt", "ServerSettings getCountryRewardList error: " + e.getMessage());
        }
        return rewardList;
    }

    /**
     * Returns the text before the first "|", so "5|10" gives "5". Input like "|" splits into no
     * segments because trailing empty strings are dropped, so it falls back to "0".
     */
    public String getFirstSegment(String reward) {
        String[] segments = reward.split("\\|");
        return segments.length > 0 ? segments[0] : "0";
    }

    public String getCryptoExchange() {
        String exchange = "";
        try {
            exchange = cryptoConfig.getString("exchange");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exchange;
    }

    /**
     * free_fire and bitcoin look up a fixed cost key. Any other name converts the local amount
     * into whole USD first. For example, with unit rate 75 and amount "100", 100/75 = 1.33 rounds
     * up to 2, and the cost comes from usd_2. Any missing key leaves Integer.MAX_VALUE.
     */
    public int getHongbaoClicks(String localCountry, String hongbaoName, String amount) {
        JSONObject rewardList = getCountryRewardList(localCountry);
        if (rewardList == null) {
            return Integer.MAX_VALUE;
        }

        int hongbaoClick = Integer.MAX_VALUE;
        try {
            if (hongbaoName.equals("free_fire")) {
                String reward = "free_fire_" + amount;
                hongbaoClick = rewardCost.getInt(reward);
            } else if (hongbaoName.equals("bitcoin")) {
                String reward = "bitcoin_" + amount;
                hongbaoClick = rewardCost.getInt(reward);
            } else {
                String unit = rewardList.getString("unit");
                double countryRate = currencyRate.getDouble(unit);
                int value = Integer.parseInt(amount);
                double usdValue = value / countryRate;
                int convertValue = (int) Math.ceil(usdValue);
                String usd = "usd_" + convertValue;
                hongbaoClick = rewardCost.getInt(usd);
            }
        } catch (JSONException e) {
            Logger.log("treasurehunt", "ServerSettings getHongbaoClicks error: " + e.getMessage());
            e.printStackTrace();
        }
        return hongbaoClick;
    }

    public String getCryptoWeb() {
        String web = "";
        try {
            web = cryptoConfig.getString("web");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return web;
    }

    /**
     * Guards against a call before loadSettings has stored any payload, returning 0 in that case.
     */
    public int getSettingVersion() {
        int settingVersion = 0;
        if (serverData == null) {
            return 0;
        }
        try {
            settingVersion = serverData.getInt("settingVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settingVersion;
    }

    public JSONObject getDailyReward() {
        return dailyReward;
    }

    public int getNumberLength() {
        int length = 0;
        try {
            length = speedConfig.getInt("numberLength");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Splits flySetting "ads" on commas. The result from Arrays.asList is fixed-size, while the
     * fallback when "ads" is missing is an empty ArrayList.
     */
    public List<String> getAds() {
        JSONObject flySetting = getFlySetting();
        List ads = new ArrayList();
        try {
            ads = Arrays.asList(flySetting.getString("ads").split(","));
        } catch (JSONException e) {
        }
        return ads;
    }

    public int getSpeedPoints() {
        int speedPoints = 0;
        try {
            speedPoints = speedConfig.getInt("points");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return speedPoints;
    }

    /**
     * Tries getBigDistance first and falls back to getAutoDistance when it yields 0. The Boolean
     * flag records which one supplied the result. A big roll that itself comes out as 0 is
     * reported as not big.
     */
    public Object[] getDistanceWithFlag() {
        int distance = getBigDistance();
        boolean isBig;
        if (distance == 0) {
            isBig = false;
            distance = getAutoDistance();
        } else {
            isBig = true;
        }
        return new Object[]{isBig, distance};
    }

    /**
     * Defaults to Integer.MAX_VALUE when speedNumber has no "speed".
     */
    public int getSpeed() {
        int speed = Integer.MAX_VALUE;
        try {
            speed = speedConfig.getInt("speed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return speed;
    }

    /**
     * Returns null, not an empty array, when flySetting has no "interval" array.
     */
    public JSONArray getIntervals() {
        JSONObject flySettings = getFlySetting();
        JSONArray intervals = null;
        try {
            intervals = flySettings.getJSONArray("interval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intervals;
    }

    /**
     * Defaults to Integer.MAX_VALUE when speedNumber has no "totalTimes".
     */
    public int getTotalTimes() {
        int totalTimes = Integer.MAX_VALUE;
        try {
            totalTimes = speedConfig.getInt("totalTimes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return totalTimes;
    }

    /**
     * Converts flySetting minAdInterval from seconds to milliseconds with a long multiplier. It is
     * 0 when the key is missing.
     */
    public long getMinAdInterval() {
        JSONObject flySetting = getFlySetting();
        long interval = 0;
        try {
            interval = 1000L * flySetting.getLong("minAdInterval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return interval;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public int getFixedValue() {
        return 2;
    }

    /**
     * Reads totalQian straight from serverData, or returns 0 when absent.
     */
    public int getTotalQian() {
        int totalQian = 0;
        try {
            totalQian = serverData.getInt("totalQian");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return totalQian;
    }

    /**
     * Returns "" when no unity section has been loaded or it lacks "click".
     */
    public String getUnityClick() {
        if (unityConfig != null) {
            try {
                return unityConfig.getString("click");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the length of flySetting "times", the bound used by getTotalTime. It is 0 when the
     * array is missing.
     */
    public int getTimesCount() {
        try {
            JSONObject flySetting = getFlySetting();
            JSONArray times = flySetting.getJSONArray("times");
            return times.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 for any index outside the times array, including negative ones, instead of
     * throwing.
     */
    public int getTimeAt(int index) {
        int time = 0;
        try {
            JSONObject flySetting = getFlySetting();
            JSONArray times = flySetting.getJSONArray("times");
            if (index >= 0 && index < times.length()) {
                time = times.getInt(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Unlike most getters here, a missing updateDistanceInterval raises RuntimeException.
     */
    public int getUpdateDistanceInterval() {
        JSONObject flySettings = getFlySetting();
        try {
            return flySettings.getInt("updateDistanceInterval");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject getFlySetting() {
        return flySettingConfig;
    }

    public String getUpdateUrl() {
        String updateUrl = "";
        try {
            updateUrl = serverData.getString("updateURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateUrl;
    }

    /**
     * Converts flySetting flyTime from seconds to milliseconds. For example, 15 becomes 15000. A
     * missing key gives 0.
     */
    public int getFlyTimeMillis() {
        int flyTimeSecs = 0;
        try {
            flyTimeSecs = getFlySetting().getInt("flyTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flyTimeSecs * 1000;
    }

    /**
     * Indexes past the end of rank "multiple" yield 1. A missing array raises RuntimeException.
     */
    public int getMultiple(int index) {
        int multiple = 1;
        try {
            JSONArray multipleConfig = rankConfig.getJSONArray("multiple");
            if (index < multipleConfig.length()) {
                multiple = multipleConfig.getInt(index);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return multiple;
    }

    /**
     * Sums every entry of flySetting "times". For [7, 3, 5], the total is 15.
     */
    public int getTotalTime() {
        int totalTime = 0;
        int timesCount = getTimesCount();
        for (int i = 0; i < timesCount; ++i) {
            totalTime += getTimeAt(i);
        }
        return totalTime;
    }

    public long getVideoInterval() {
        return videoInterval;
    }

    /**
     * Halves times[0] and rounds down, so 7 gives 3. getTimeAt returns 0 for an empty array, which
     * makes this 0.
     */
    public int getHalfFirstTime() {
        float half = getTimeAt(0) / 2F;
        return (int) Math.floor(half);
    }

    /**
     * Uses the adType entry of videoReward when present, otherwise "common". It returns 0 when
     * neither is an int.
     */
    public int getClicksFor(String adType) {
        int clicks = 0;
        try {
            if (videoReward.has(adType)) {
                clicks = videoReward.getInt(adType);
            } else {
                clicks = videoReward.getInt("common");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clicks;
    }

    public JSONArray getWheelRewardList() {
        return wheelRewardList;
    }

    /**
     * Converts wheel element 2 from seconds to milliseconds, or returns 0 when the wheel array is
     * shorter.
     */
    public long getWheelCooldownMillis() {
        JSONArray wheelIntervals = getWheelArray();
        long wheelInterval = 0;
        try {
            wheelInterval = wheelIntervals.getInt(2) * 1000;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wheelInterval;
    }

    /**
     * Returns the first wheel reward item whose "name" equals the argument, or null. Items without
     * a name are skipped after their stack trace is printed.
     */
    public JSONObject getWheelItemByName(String name) {
        for (int i = 0; i < wheelRewardItems.length(); ++i) {
            try {
                JSONObject item = wheelRewardItems.getJSONObject(i);
                String itemName = item.getString("name");
                if (itemName.equals(name)) {
                    return item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Defaults to Integer.MAX_VALUE when inputInvitationCodeLimitPoints is missing.
     */
    public int getInputCodeLimitPoints() {
        int limitPoint = Integer.MAX_VALUE;
        try {
            limitPoint = serverData.getInt("inputInvitationCodeLimitPoints");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return limitPoint;
    }

    /**
     * Reads wheel array element 1, alongside element 0 (getWheelDailyLimit) and element 2
     * (getWheelCooldownMillis). It returns 0 when missing.
     */
    public int getWheelRepeatLimit() {
        JSONArray wheel = getWheelArray();
        int value = 0;
        try {
            value = wheel.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }
}
