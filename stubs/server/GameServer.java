package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the game's server (https://api.game-server.example/api/<name>/), run in-process on
 * 127.0.0.1 for tests and the launcher. It keeps every user's state in memory by uuid, computes
 * each reply from the request and that state, serves the settings from settings.json next to this
 * file, and signs its replies the way ApiManager.isValidResponse checks them.
 *
 * Start: GameServer.start() (free port; sets the system property "game.server" that ApiManager
 * reads when it builds its Volley queue). Tests: lastRequest(name), userInfo(uuid), settings(),
 * failNext(name, code), badSignatureNext(name).
 */
public class GameServer {
    public static final String PROPERTY = "game.server";
    // Shared with the app: AppState.getKey() and the signature member's name (AppUtils.decode("xnls", 5)).
    private static final String KEY = "Gq7tNw2xVb9LcR4m";
    private static final String SIGN_NAME = "xnls";
    private static final long DAY_SECS = 24 * 3600;

    private static GameServer running;

    private final HttpServer http;
    private final JSONObject settings;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private final Map<String, Integer> nextErrors = new HashMap<>();
    private final Set<String> badSignatures = new HashSet<>();
    private final Map<String, String> rawReplies = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 100001;
    // The launcher shows each request the app makes.
    public boolean printRequests;

    private static class User {
        JSONObject info;
        List<JSONObject> redeemLog = new ArrayList<>();
        List<JSONObject> rankRewards = new ArrayList<>();
        Map<String, Integer> rankMiles = new HashMap<>();
        Set<String> rankClaimed = new HashSet<>();
        int tzOffset;
        long day;
        long resetDay = -1;
    }

    public static synchronized GameServer start() throws IOException, JSONException {
        if (running == null) {
            try {
                // the in-source offerwall SDK's endpoints, which the app reaches beside the game server
                seldara.SeldaraServer.start();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
            running = new GameServer();
            System.setProperty(PROPERTY, "http://127.0.0.1:" + running.http.getAddress().getPort());
        }
        return running;
    }

    private GameServer() throws IOException, JSONException {
        settings = new JSONObject(readSettings());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    private static String readSettings() throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("settings.json");
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/settings.json"));
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // ---- for tests ----

    public synchronized Map<String, String> lastRequest(String name) {
        return lastRequests.get(name);
    }

    // The live state of a user (created if unknown), e.g. to set "points" or "status".
    public synchronized JSONObject userInfo(String uuid) throws JSONException {
        return user(uuid).info;
    }

    // The settings served on login and get_settings (e.g. "miniVersion" for a forced update).
    public JSONObject settings() {
        return settings;
    }

    // The next request to this endpoint gets an error reply with this code.
    public synchronized void failNext(String name, int code) {
        nextErrors.put(name, code);
    }

    // The next reply from this endpoint carries a signature that does not match it.
    public synchronized void badSignatureNext(String name) {
        badSignatures.add(name);
    }

    // The next reply from this endpoint is this body, sent as it is (unsigned).
    public synchronized void rawReplyNext(String name, String body) {
        rawReplies.put(name, body);
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/api/".length()).replace("/", "");
        String reply;
        boolean badSignature;
        String raw;
        synchronized (this) {
            badSignature = badSignatures.remove(name);
            raw = rawReplies.remove(name);
        }
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            if (params.containsKey("data") && !params.containsKey(SIGN_NAME)) {
                JSONObject wrapped = new JSONObject(new String(Base64.getUrlDecoder().decode(params.remove("data")), StandardCharsets.UTF_8));
                for (Iterator<String> it = wrapped.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, wrapped.isNull(k) ? "" : wrapped.getString(k));
                }
            }
            String sign = params.remove(SIGN_NAME);
            synchronized (this) {
                lastRequests.put(name, params);
                if (printRequests) System.out.println("   request: " + name + (params.containsKey("action") ? " " + params.get("action") : ""));
                if (sign == null || !sign.equals(hash(toQueryString(params) + ":" + KEY))) {
                    reply = error(1001, "bad signature", null).toString();
                } else {
                    reply = answer(name, params).toString();
                }
            }
        } catch (Exception e) {
            reply = "{\"error\":{\"code\":1000,\"message\":\"bad request\"}}";
        }
        byte[] body = (raw != null ? raw : signed(reply, badSignature ? "not" + KEY : KEY)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String toQueryString(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            sb.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.length() > 0 ? sb.substring(1) : "";
    }

    static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The signature member goes last, right after a comma, over the body it closes.
    static String signed(String json, String key) {
        return json.substring(0, json.length() - 1) + ",\"" + SIGN_NAME + "\":\"" + hash(json + ":" + key) + "\"}";
    }

    private static JSONObject error(int code, String message, JSONObject data) throws JSONException {
        JSONObject e = new JSONObject().put("code", code).put("message", message);
        if (data != null) {
            e.put("data", data);
        }
        return new JSONObject().put("error", e);
    }

    // ---- state ----

    private static long nowSecs() {
        return System.currentTimeMillis() / 1000;
    }

    private static String gmt(long secs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(secs * 1000));
    }

    private static long parseGmt(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private long localDay(User u, long secs) {
        return Math.floorDiv(secs + u.tzOffset, DAY_SECS);
    }

    // The rank day in the settings' rank zone, formatted like AppState.getTodayKey().
    private String rankDay(long secs) throws JSONException {
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(settings.getJSONObject("rank").getInt("tzOffset") * 3600 * 1000, "rank"));
        cal.setTimeInMillis(secs * 1000);
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    private static int inc(JSONObject o, String key, int by) throws JSONException {
        int v = o.optInt(key) + by;
        o.put(key, v);
        return v;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private double drawMoney(JSONArray range) throws JSONException {
        double v = range.getDouble(0) + random.nextDouble() * (range.getDouble(1) - range.getDouble(0));
        return Math.max(0.01, Math.round(v * 100) / 100.0);
    }

    private User user(String uuid) throws JSONException {
        User u = users.get(uuid);
        if (u != null) {
            return u;
        }
        u = new User();
        JSONObject i = new JSONObject();
        i.put("id", String.valueOf(nextId++));
        i.put("points", 0).put("totalPoints", 0).put("money", 0.0);
        i.put("gettingReward", "").put("alipay", "").put("paypal", "").put("status", true);
        i.put("offerNumToday", new JSONObject().put("click", 0)).put("offerLastModified", new JSONObject()).put("clickOfferRepeat", new JSONObject());
        i.put("email", "").put("firstName", "");
        i.put("nextClickTime", 0).put("lastClickTime", 0).put("redeemError", 0).put("serverTime", nowSecs());
        i.put("rewardsNum", 0).put("flySet", 0).put("flyTimes", 0);
        i.put("qianSetting", new JSONObject().put("maxQian", settings.getInt("totalQian")).toString());
        i.put("speedNumberProgress", 0).put("isNewUser", true);
        JSONObject qianReward = new JSONObject();
        JSONArray qians = settings.getJSONArray("qianRewards");
        for (int k = 0; k < qians.length(); k++) {
            qianReward.put(String.valueOf(qians.getJSONObject(k).getInt("id")), new JSONObject().put("progress", 0).put("repeat", 0));
        }
        i.put("qianReward", qianReward);
        i.put("invitation", hash(uuid).substring(0, 6).toUpperCase(Locale.US)).put("inviter", "");
        i.put("continuousCheckin", 0).put("lastCheckinReward", 0).put("lastCheckinTime", gmt(0));
        i.put("numberTimes", 0).put("yin", 0).put("lastModified", String.valueOf(System.currentTimeMillis()));
        u.info = i;
        newFlyRewards(u);
        users.put(uuid, u);
        return u;
    }

    private void newFlyRewards(User u) throws JSONException {
        JSONObject conf = settings.getJSONObject("flyRewards");
        JSONArray pts = conf.getJSONArray("points");
        int points = pts.getInt(0) + random.nextInt(pts.getInt(1) - pts.getInt(0) + 1);
        u.info.put("flyRewards", new JSONObject().put("points", points).put("money", drawMoney(conf.getJSONArray("money"))).toString());
        int times = settings.getJSONObject("flySetting").getJSONArray("times").optInt(u.info.getInt("flySet"), 1);
        u.info.put("getMoneyFlyTimes", random.nextInt(Math.max(1, times)));
    }

    // A new local day clears the day's counters (install offers stay done).
    private void rollover(User u) throws JSONException {
        long today = localDay(u, nowSecs());
        if (u.day == today) {
            return;
        }
        u.day = today;
        JSONObject kept = new JSONObject().put("click", 0);
        JSONObject counts = u.info.getJSONObject("offerNumToday");
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith("install_offer_")) {
                kept.put(k, counts.get(k));
            }
        }
        u.info.put("offerNumToday", kept).put("clickOfferRepeat", new JSONObject());
    }

    private void addPoints(User u, int points) throws JSONException {
        inc(u.info, "points", points);
        if (points > 0) {
            inc(u.info, "totalPoints", points);
        }
    }

    private void addMoney(User u, double money) throws JSONException {
        double max = new JSONObject(u.info.getString("qianSetting")).getDouble("maxQian");
        u.info.put("money", Math.min(max, Math.round((u.info.getDouble("money") + money) * 100) / 100.0));
    }

    private JSONObject redeemItem(User u, String reward, String account, int status) throws JSONException {
        JSONObject item = new JSONObject().put("reward_id", nextId++).put("reward", reward)
                .put("creation_time", gmt(nowSecs())).put("account", account).put("status", status)
                .put("uid", u.info.getString("id")).put("name", u.info.getString("firstName")).put("time", nowSecs());
        u.redeemLog.add(0, item);
        inc(u.info, "rewardsNum", 1);
        return item;
    }

    private int rewardCost(String spec) throws JSONException {
        String[] s = spec.split(":");
        JSONObject cost = settings.getJSONObject("rewardCost");
        if (s[1].equals("free_fire") || s[1].equals("bitcoin")) {
            return cost.optInt(s[1] + "_" + s[2], Integer.MAX_VALUE);
        }
        JSONObject country = settings.getJSONObject("rewardList").optJSONObject(s[0]);
        if (country == null) {
            return Integer.MAX_VALUE;
        }
        double rate = settings.getJSONObject("currencyRate").getDouble(country.getString("unit"));
        return cost.optInt("usd_" + (int) Math.ceil(Integer.parseInt(s[2]) / rate), Integer.MAX_VALUE);
    }

    // Users ranked by the miles flown on a rank day, best first.
    private List<User> ranking(final String day) {
        List<User> ranked = new ArrayList<>();
        for (User u : users.values()) {
            if (u.rankMiles.getOrDefault(day, 0) > 0) {
                ranked.add(u);
            }
        }
        ranked.sort((a, b) -> b.rankMiles.get(day) - a.rankMiles.get(day));
        return ranked;
    }

    private static JSONArray page(List<JSONArray> rows, Map<String, String> p) {
        JSONArray out = new JSONArray();
        int start = intParam(p, "start_id");
        for (int k = start; k < rows.size() && k < start + intParam(p, "num"); k++) {
            out.put(rows.get(k));
        }
        return out;
    }

    // ---- endpoints ----

    private JSONObject answer(String name, Map<String, String> p) throws Exception {
        Integer forced = nextErrors.remove(name);
        if (forced != null) {
            return error(forced, "error " + forced, null);
        }
        if (!name.equals("login") && !name.equals("get_settings") && !users.containsKey(p.get("uuid"))) {
            return error(1100, "unknown user", null);
        }
        User u = user(p.get("uuid"));
        JSONObject info = u.info;
        rollover(u);
        long now = nowSecs();
        JSONObject data = new JSONObject();
        switch (name) {
            case "login": {
                u.tzOffset = intParam(p, "tz_offset");
                rollover(u);
                info.put("serverTime", now);
                data.put("settings", settings).put("userInfo", new JSONObject(info.toString()));
                info.put("isNewUser", false);
                break;
            }
            case "get_settings":
                return new JSONObject().put("data", settings);
            case "update_data":
                info.put("serverTime", now);
                data = new JSONObject(info.toString());
                break;
            case "sync": {
                data.put("points", info.getInt("points")).put("money", info.getDouble("money"))
                        .put("offerNumToday", info.getJSONObject("offerNumToday")).put("serverTime", now)
                        .put("yin", info.getInt("yin")).put("reviewVersion", settings.getJSONObject("reviewVersion").toString());
                break;
            }
            case "checkin": {
                u.tzOffset = intParam(p, "tzOffset");
                long lastDay = localDay(u, parseGmt(info.getString("lastCheckinTime")));
                long today = localDay(u, now);
                if (lastDay == today) {
                    return error(1301, "already checked in today", new JSONObject()
                            .put("rewardTime", info.getString("lastCheckinTime")).put("dailyReward", info.getInt("lastCheckinReward")));
                }
                JSONObject conf = settings.getJSONObject("dailyReward");
                int streak = lastDay == today - 1 ? info.getInt("continuousCheckin") + 1 : 1;
                int reward = Math.min(conf.getInt("base") + conf.getInt("step") * (streak - 1), conf.getInt("max"));
                info.put("continuousCheckin", streak).put("lastCheckinReward", reward).put("lastCheckinTime", gmt(now));
                addPoints(u, reward);
                data.put("rewardTime", info.getString("lastCheckinTime")).put("dailyReward", reward).put("continuousCheckin", streak);
                break;
            }
            case "get_invite_reward": {
                String code = p.get("invitation").trim().toUpperCase(Locale.US);
                User inviter = null;
                for (User other : users.values()) {
                    if (other != u && other.info.getString("invitation").equals(code)) {
                        inviter = other;
                    }
                }
                if (!info.getString("inviter").isEmpty()) {
                    return error(1202, "invitation already used", null);
                }
                if (inviter == null) {
                    return error(1201, "unknown invitation code", null);
                }
                info.put("inviter", code);
                addPoints(u, settings.getInt("inviteeReward"));
                addPoints(inviter, settings.getInt("inviterReward"));
                data.put("points", info.getInt("points"));
                break;
            }
            case "set_withdrawal_info": {
                String type = p.get("redeem_info_type");
                String value = p.get("redeem_info_value");
                info.put(type, value);
                int same = 0;
                for (User other : users.values()) {
                    if (value.equals(other.info.optString(type))) {
                        same++;
                    }
                }
                data.put("sameEmailAccountCount", same);
                break;
            }
            case "withdraw_qian": {
                int id = intParam(p, "reward_id");
                JSONObject conf = null;
                JSONArray qians = settings.getJSONArray("qianRewards");
                for (int k = 0; k < qians.length(); k++) {
                    if (qians.getJSONObject(k).getInt("id") == id) {
                        conf = qians.getJSONObject(k);
                    }
                }
                JSONObject state = info.getJSONObject("qianReward").optJSONObject(String.valueOf(id));
                if (conf == null || state == null || state.getDouble("progress") < 100
                        || (conf.getInt("repeat") != 0 && state.getInt("repeat") >= conf.getInt("repeat"))) {
                    return error(1501, "not enough progress", new JSONObject().put("progress", state == null ? 0 : state.getDouble("progress")));
                }
                state.put("progress", 0).put("repeat", state.getInt("repeat") + 1);
                info.put("firstName", p.get("first_name"));
                redeemItem(u, "usa:" + conf.getString("type") + ":" + conf.getString("amount"), p.get("account"), 1);
                data.put("rewardsNum", info.getInt("rewardsNum"));
                break;
            }
            case "withdraw_treasure": {
                String spec = p.get("reward_id");
                info.put("firstName", p.get("first_name"));
                JSONObject won = null;
                for (JSONObject item : u.redeemLog) {
                    if (item.getInt("status") == 0 && item.getString("reward").equals(spec)) {
                        won = item;
                    }
                }
                if (won != null) {
                    won.put("status", 1).put("account", p.get("account"));
                } else {
                    int cost = rewardCost(spec);
                    if (info.getInt("points") < cost) {
                        return error(1502, "not enough points", new JSONObject().put("points", info.getInt("points")));
                    }
                    addPoints(u, -cost);
                    redeemItem(u, spec, p.get("account"), 1);
                }
                data.put("points", info.getInt("points"));
                break;
            }
            case "get_user_treasure":
                data.put("redeemLog", new JSONArray(u.redeemLog));
                break;
            case "choose_treasure": {
                JSONObject flySetting = settings.getJSONObject("flySetting");
                JSONArray times = flySetting.getJSONArray("times");
                int half = (int) Math.floor(times.getInt(0) / 2F);
                if (!info.getString("gettingReward").isEmpty() || info.getJSONObject("offerNumToday").optInt("treasure") > 0
                        || info.getJSONObject("offerNumToday").optInt("fly_click") < half) {
                    return error(1401, "no treasure now", new JSONObject()
                            .put("getting_reward", info.getString("gettingReward")).put("points", info.getInt("points")));
                }
                JSONObject usa = settings.getJSONObject("rewardList").getJSONObject("usa");
                List<String> types = new ArrayList<>();
                for (Iterator<String> it = usa.keys(); it.hasNext(); ) {
                    String t = it.next();
                    if (!t.equals("unit")) {
                        types.add(t);
                    }
                }
                String type = types.get((intParam(p, "index") + random.nextInt(types.size())) % types.size());
                info.put("gettingReward", "usa:" + type + ":" + usa.getJSONArray(type).getString(0));
                inc(info.getJSONObject("offerNumToday"), "treasure", 1);
                data.put("getting_reward", info.getString("gettingReward")).put("points", info.getInt("points"));
                break;
            }
            case "get_treasure": {
                if (info.getString("gettingReward").isEmpty()) {
                    return error(1402, "no treasure chosen", new JSONObject().put("getting_reward", "").put("points", info.getInt("points")));
                }
                redeemItem(u, info.getString("gettingReward"), "", 0);
                info.put("gettingReward", "");
                data.put("getting_reward", "").put("points", info.getInt("points"));
                break;
            }
            case "get_winners": {
                List<JSONObject> all = new ArrayList<>();
                for (User other : users.values()) {
                    all.addAll(other.redeemLog);
                }
                all.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
                List<JSONArray> rows = new ArrayList<>();
                for (JSONObject item : all) {
                    rows.add(new JSONArray().put(item.getInt("reward_id")).put(item.getString("uid")).put(item.getString("name"))
                            .put(item.getString("reward")).put(item.getLong("time")));
                }
                data.put("winners", page(rows, p));
                break;
            }
            case "reset_fly": {
                u.tzOffset = intParam(p, "tz_offset");
                long today = localDay(u, now);
                int points = 0;
                JSONObject progress = new JSONObject();
                if (u.resetDay != today) {
                    u.resetDay = today;
                    points = settings.getJSONObject("dailyTask").getInt("points");
                    addPoints(u, points);
                    JSONArray qians = settings.getJSONArray("qianRewards");
                    for (int k = 0; k < qians.length(); k++) {
                        String id = String.valueOf(qians.getJSONObject(k).getInt("id"));
                        JSONObject state = info.getJSONObject("qianReward").getJSONObject(id);
                        state.put("progress", Math.min(100, state.getDouble("progress") + qians.getJSONObject(k).getDouble("step")));
                        progress.put(id, state.getDouble("progress"));
                    }
                }
                info.put("flySet", 0).put("flyTimes", 0).put("nextClickTime", 0);
                newFlyRewards(u);
                data.put("points", points).put("money", progress)
                        .put("flyRewards", new JSONObject(info.getString("flyRewards"))).put("getMoneyFlyTimes", info.getInt("getMoneyFlyTimes"));
                break;
            }
            case "fei": {
                String action = p.get("action");
                addPoints(u, intParam(p, "points"));
                addMoney(u, doubleParam(p, "money"));
                JSONObject counts = info.getJSONObject("offerNumToday");
                inc(counts, action, 1);
                if (action.equals("fly_click")) {
                    int miles = intParam(p, "miles");
                    inc(counts, "fly_distance", miles);
                    inc(counts, "click", intParam(p, "points"));
                    String day = rankDay(now);
                    u.rankMiles.put(day, u.rankMiles.getOrDefault(day, 0) + miles);
                    inc(info, "flyTimes", 1);
                    long interval = Long.parseLong(p.get("interval"));
                    if (interval > 0 || "1".equals(p.get("is_last_fly_time"))) {
                        info.put("flySet", info.getInt("flySet") + 1).put("flyTimes", 0);
                        info.put("lastClickTime", now).put("nextClickTime", now + interval / 1000);
                    }
                    inc(info.getJSONObject("clickOfferRepeat"), p.get("ad"), 1);
                    newFlyRewards(u);
                    data.put("flyRewards", new JSONObject(info.getString("flyRewards"))).put("getMoneyFlyTimes", info.getInt("getMoneyFlyTimes"));
                } else if (action.equals("kai_fang_click")) {
                    info.getJSONObject("offerLastModified").put("kai_fang_click", now);
                } else if (action.equals("speed_number")) {
                    inc(info, "speedNumberProgress", 1);
                } else if (action.equals("number")) {
                    inc(info, "numberTimes", 1);
                } else if (action.equals("video")) {
                    inc(counts, p.get("ad") + "_video", 1);
                    info.getJSONObject("offerLastModified").put("video", now).put(p.get("ad") + "_video", now);
                }
                data.put("points", info.getInt("points")).put("money", info.getDouble("money"));
                break;
            }
            case "spin_wheel": {
                JSONObject counts = info.getJSONObject("offerNumToday");
                if (counts.optInt("wheel") >= settings.getJSONObject("offerNum").getJSONArray("wheel").getInt(0)) {
                    return error(1601, "no more spins today", null);
                }
                JSONArray items = settings.getJSONObject("fortuneWheel").getJSONArray("rewardItems");
                JSONObject item = items.getJSONObject(random.nextInt(items.length()));
                data.put("rewardName", item.getString("name"));
                if (item.getString("type").equals("money")) {
                    addMoney(u, item.getDouble("amount"));
                    data.put("money", item.getDouble("amount"));
                } else {
                    addPoints(u, item.getInt("amount"));
                    data.put("points", item.getInt("amount"));
                }
                inc(counts, "wheel", 1);
                inc(info.getJSONObject("clickOfferRepeat"), "wheel", 1);
                info.getJSONObject("offerLastModified").put("wheel", now);
                break;
            }
            case "get_rank_today": {
                String day = rankDay(now);
                List<User> ranked = ranking(day);
                JSONArray rank = new JSONArray();
                for (User r : ranked) {
                    rank.put(new JSONObject().put("userId", r.info.getString("id")).put("email", r.info.getString("email"))
                            .put("miles", r.rankMiles.get(day)));
                }
                data.put("rank", rank).put("userRank", new JSONObject().put("rank", ranked.indexOf(u) + 1)
                        .put("miles", u.rankMiles.getOrDefault(day, 0)));
                break;
            }
            case "get_rank_winners": {
                List<JSONArray> rows = new ArrayList<>();
                for (User other : users.values()) {
                    for (JSONObject r : other.rankRewards) {
                        rows.add(new JSONArray().put(other.info.getString("id")).put(other.info.getString("email"))
                                .put(r.getString("reward")).put(r.getString("date")));
                    }
                }
                data.put("winners", page(rows, p));
                break;
            }
            case "get_user_all_rank_big_rewards":
                data.put("rankRewards", new JSONArray(u.rankRewards));
                break;
            case "redeem_rank_reward": {
                JSONObject reward = null;
                for (JSONObject r : u.rankRewards) {
                    if (r.getInt("reward_id") == intParam(p, "reward_id") && r.getInt("status") == 0) {
                        reward = r;
                    }
                }
                if (reward == null) {
                    return error(1701, "no such rank reward", null);
                }
                reward.put("status", 1).put("account", p.get("account"));
                info.put("firstName", p.get("name"));
                break;
            }
            case "get_user_last_rank_reward": {
                String day = p.get("date");
                List<User> ranked = ranking(day);
                int rankNum = ranked.indexOf(u) + 1;
                JSONArray big = settings.getJSONObject("rank").getJSONArray("bigRewards");
                boolean winner = rankNum > 0 && rankNum <= big.length();
                data.put("is_winner", winner).put("rank_num", rankNum);
                JSONObject reward = null;
                for (JSONObject r : u.rankRewards) {
                    if (r.getString("date").equals(day)) {
                        reward = r;
                    }
                }
                if (winner) {
                    if (reward == null) {
                        reward = new JSONObject().put("reward_id", nextId++).put("reward", big.getString(rankNum - 1))
                                .put("creation_time", gmt(now)).put("account", "").put("status", 0).put("date", day);
                        u.rankRewards.add(0, reward);
                    }
                    data.put("reward", reward.getString("reward")).put("reward_id", reward.getInt("reward_id"));
                } else if (rankNum > 0 && u.rankClaimed.add(day)) {
                    int points = u.rankMiles.get(day) * settings.getJSONObject("rank").getJSONArray("multiple").optInt(rankNum - 1, 1) / 10;
                    addPoints(u, points);
                    data.put("reward", new JSONObject().put("points", points));
                }
                break;
            }
            case "complete_install_offer": {
                String appId = p.get("app_id");
                JSONObject offer = null;
                JSONArray offers = settings.getJSONArray("installOffers");
                for (int k = 0; k < offers.length(); k++) {
                    if (offers.getJSONObject(k).getString("appId").equals(appId)) {
                        offer = offers.getJSONObject(k);
                    }
                }
                JSONObject counts = info.getJSONObject("offerNumToday");
                if (offer == null || counts.optInt("install_offer_" + appId) != 0) {
                    return error(1801, "offer not available", null);
                }
                counts.put("install_offer_" + appId, 1);
                addPoints(u, offer.getInt("points"));
                data.put("points", info.getInt("points"));
                break;
            }
            default:
                return error(1000, "unknown endpoint " + name, null);
        }
        info.put("lastModified", String.valueOf(System.currentTimeMillis()));
        if (!name.equals("login")) {
            data.put("lastModified", info.getString("lastModified"));
        }
        return new JSONObject().put("data", data);
    }
}
