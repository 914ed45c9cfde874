/*
 * Wraps every call to the game's HTTP API. Public methods build the parameters for one request and
 * pass them to sendRequest, which queues a Volley StringRequest on one shared queue. At send time
 * buildParams adds device and user fields, signs the sorted parameter text and, when the config
 * asks for it, packs everything into a single Base64 "data" field. Replies come back through
 * handleResponse, which drops anything that fails the signature check, shows server errors to the
 * user, routes the JSON to the ResponseHandler method chosen by endpoint URL and then calls the
 * caller's callback. State is shared through the AppState singleton: it is read when a request is
 * built and updated from "lastModified" in successful replies.
 */
package analytics;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quavifen.RocketApplication;
import com.yiqing.spacetreasure.R;

import ads.AdManager;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.EventNames;
import app.reward.ServerSettings;
import app.reward.UserRewards;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.EventTracker;
import util.AppUtils;
import util.Logger;

/**
 * Process-wide singleton whose one queue carries every request. Volley's default delivery runs
 * listeners on the main thread, and the dialogs and toasts in handleServerError depend on that.
 */
public class ApiManager {
    /**
     * Created eagerly when the class loads, so RocketApplication.getAppContext() must already
     * return a context the first time ApiManager is touched.
     */
    private static final ApiManager instance = new ApiManager();

    /**
     * Assigned once in the constructor; every public call ends up here through sendRequest.
     */
    private RequestQueue requestQueue;

    // System property "game.server" (e.g. http://127.0.0.1:8080) replaces the fixed host for every request.
    private ApiManager() {
        final String server = System.getProperty("game.server");
        if (server == null || server.isEmpty()) {
            // Without the override Volley picks its default stack, and URLs go out exactly as
            // written below.
            requestQueue = Volley.newRequestQueue(RocketApplication.getAppContext());
        } else {
            requestQueue = Volley.newRequestQueue(RocketApplication.getAppContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return originalUrl.replace("https://api.game-server.example", server);
                }
            }));
        }
    }

    // method: 0 = GET, 1 = POST
    private void sendRequest(int method, final String url, final Map<String, String> params, final ResponseCallback callback) {
        // The listeners capture the caller's url and raw params, not the signed map. Success and
        // failure both go through handleResponse, so signature checking and dispatch happen in one
        // place.
        StringRequest sr = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String strContent = response;
                        // A reply that does not start with "{" is treated as URL-safe Base64 JSON.
                        // The decoded bytes become text in the platform default charset through
                        // new String(byte[]).
                        if(!strContent.startsWith("{")) {
                            try {
                                strContent = new String(android.util.Base64.decode(strContent, android.util.Base64.URL_SAFE));
                            } catch (IllegalArgumentException e) {
                                // Not Base64 either: the raw text fails the signature check below.
                            }
                        }
                        handleResponse(url, params, strContent, callback);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure becomes a synthetic JSON error with code "101".
                        // isValidResponse lets this exact shape through unsigned, and
                        // handleServerError shows nothing for 101, so the callback receives the
                        // error object without any message to the user.
                        String errorCode = String.valueOf(101);
                        String message = error.getMessage();
                        if(message==null) {
                            message = "unknown";
                        } else {
                            // A double quote would end the JSON string early. Swapping it for a
                            // single quote keeps the built reply parseable, e.g. the message a "b"
                            // becomes a 'b'.
                            message = message.replace("\"", "'");
                        }
                        String response = String.format("{\"error\":{\"code\":\"%s\",\"message\":\"%s\"}}", errorCode, message);
                        handleResponse(url, params, response, callback);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Every request carries the device's own User-Agent from AppState, whatever the
                // HTTP method.
                headers.put("User-Agent", AppState.getInstance().getDevice().getUserAgent());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads getParams only for methods with a body, such as POST. It runs when
                // the body is built, so uuid, last_modified and the signature reflect AppState at
                // that moment. GET callers also put the same parameters into the URL through
                // buildUrl.
                return buildParams(url, params);
            }
        };
        // 30 s timeout, zero retries, backoff multiplier 1.0. Each request is sent once, and a
        // timeout arrives as a VolleyError through the error listener above.
        sr.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0F));
        requestQueue.add(sr);
    }

    /**
     * Replies that fail isValidResponse are dropped silently: neither a ResponseHandler method nor
     * the callback runs. Otherwise both run for success and error replies alike, so callbacks must
     * look for an "error" key themselves.
     */
    private void handleResponse(String url, Map<String, String> params, String response, ResponseCallback callback) {
        if(!isValidResponse(response)) {
            return;
        }
        try {
            // These local ids only link the URL switch to the handler switch below; they are never
            // sent.
            final int REQ_LOGIN = 1;
            final int REQ_SETTINGS = 2;
            final int REQ_SYNC = 3;
            final int REQ_UPDATE_DATA = 4;
            final int REQ_CHECKIN = 5;
            final int REQ_SET_WITHDRAW_INFO = 6;
            final int REQ_WITHDRAW_CASH = 7;
            final int REQ_REPORT_POINTS = 8;
            final int REQ_GET_USER_TREASURES = 9;
            final int REQ_WITHDRAW_TREASURE = 10;
            final int REQ_GET_TREASURE = 11;
            final int REQ_CHOOSE_TREASURE = 12;
            final int REQ_GET_WINNERS = 13;
            final int REQ_RESET_FLY = 14;
            final int REQ_GET_INVITE_REWARD = 15;
            final int REQ_GET_DAILY_TASK_REWARD = 16;
            final int REQ_SPIN_WHEEL = 17;
            final int REQ_GET_RANK_WINNERS = 18;
            final int REQ_GET_RANKS_TODAY = 19;
            final int REQ_GET_RANK_BIG_REWARDS = 20;
            final int REQ_REDEEM_RANK_REWARD = 21;
            final int REQ_GET_USER_LAST_RANK_REWARD = 22;
            final int REQ_COMPLETE_INSTALL_OFFER = 23;

            int requestId = -1;
            // Text that is not valid JSON, or a reply with neither "error" nor "data", throws
            // JSONException and ends in the catch below, so the callback does not run.
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.has("error")) {
                JSONObject errObj = jsonObject.getJSONObject("error");
                handleServerError(errObj);
            } else {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                // lastModified changes only on success replies and only while a user exists.
                // buildParams sends it back as last_modified on the next request.
                if(AppState.getInstance().getUser()!=null && dataObj.has("lastModified")) {
                    String lastModified = dataObj.getString("lastModified");
                    AppState.getInstance().getUser().setLastModified(lastModified);
                }
            }
            // GET urls from buildUrl carry a query string. Cutting at the first "?" restores the
            // bare endpoint so it matches the cases below, e.g. ".../api/fei/?data=x" becomes
            // ".../api/fei/".
            int positionParam = url.indexOf("?");
            String uri = url;
            if(positionParam!=-1) {
                uri = uri.substring(0, positionParam);
            }
            // Matching uses the fixed-host url, so the game.server rewrite does not affect it. An
            // endpoint with no case leaves requestId at -1 and reaches the default branch.
            switch (uri) {
                case "https://api.game-server.example/api/get_settings/": {
                    requestId = REQ_SETTINGS;
                }
                break;
                case "https://api.game-server.example/api/update_data/": {
                    requestId = REQ_UPDATE_DATA;
                }
                break;
                case "https://api.game-server.example/api/login/": {
                    requestId = REQ_LOGIN;
                }
                break;
                case "https://api.game-server.example/api/sync/": {
                    requestId = REQ_SYNC;
                }
                break;
                case "https://api.game-server.example/api/checkin/": {
                    requestId = REQ_CHECKIN;
                }
                break;
                case "https://api.game-server.example/api/get_invite_reward/": {
                    requestId = REQ_GET_INVITE_REWARD;
                }
                break;
                case "https://api.game-server.example/api/set_withdrawal_info/": {
                    requestId = REQ_SET_WITHDRAW_INFO;
                }
                break;
                case "https://api.game-server.example/api/withdraw_qian/": {
                    requestId = REQ_WITHDRAW_CASH;
                }
                break;
                case "https://api.game-server.example/api/withdraw_treasure/": {
                    requestId = REQ_WITHDRAW_TREASURE;
                }
                break;
                case "https://api.game-server.example/api/get_user_treasure/": {
                    requestId = REQ_GET_USER_TREASURES;
                }
                break;
                case "https://api.game-server.example/api/get_treasure/": {
                    requestId = REQ_GET_TREASURE;
                }
                break;
                case "https://api.game-server.example/api/choose_treasure/": {
                    requestId = REQ_CHOOSE_TREASURE;
                }
                break;
                case "https://api.game-server.example/api/get_winners/": {
                    requestId = REQ_GET_WINNERS;
                }
                break;
                case "https://api.game-server.example/api/reset_fly/": {
                    requestId = REQ_RESET_FLY;
                }
                break;
                case "https://api.game-server.example/api/fei/": {
                    requestId = REQ_REPORT_POINTS;
                }
                break;
                case "https://api.game-server.example/api/get_daily_task_reward/": {
                    requestId = REQ_GET_DAILY_TASK_REWARD;
                }
                break;
                case "https://api.game-server.example/api/spin_wheel/": {
                    requestId = REQ_SPIN_WHEEL;
                }
                break;
                case "https://api.game-server.example/api/get_rank_winners/": {
                    requestId = REQ_GET_RANK_WINNERS;
                }
                break;
                case "https://api.game-server.example/api/get_rank_today/": {
                    requestId = REQ_GET_RANKS_TODAY;
                }
                break;
                case "https://api.game-server.example/api/get_user_all_rank_big_rewards/": {
                    requestId = REQ_GET_RANK_BIG_REWARDS;
                }
                break;
                case "https://api.game-server.example/api/redeem_rank_reward/": {
                    requestId = REQ_REDEEM_RANK_REWARD;
                }
                break;
                case "https://api.game-server.example/api/get_user_last_rank_reward/": {
                    requestId = REQ_GET_USER_LAST_RANK_REWARD;
                }
                break;
                case "https://api.game-server.example/api/complete_install_offer/": {
                    requestId = REQ_COMPLETE_INSTALL_OFFER;
                }
                break;
            }
            // Dispatch does not depend on the "error" check above, so each ResponseHandler method
            // also receives error replies, including the synthetic network error.
            switch (requestId) {
                case REQ_LOGIN: {
                    ResponseHandler.getInstance().onLogin(jsonObject, params);
                }
                break;
                case REQ_UPDATE_DATA: {
                    ResponseHandler.getInstance().onUpdateData(jsonObject, params);
                }
                break;
                case REQ_SYNC: {
                    ResponseHandler.getInstance().onSync(jsonObject, params);
                }
                break;
                case REQ_SETTINGS: {
                    ResponseHandler.getInstance().onGetSettings(jsonObject, params);
                }
                break;
                case REQ_CHECKIN: {
                    ResponseHandler.getInstance().onCheckin(jsonObject, params);
                }
                break;
                case REQ_GET_INVITE_REWARD: {
                    ResponseHandler.getInstance().onGetInviteReward(jsonObject, params);
                }
                break;
                case REQ_SET_WITHDRAW_INFO: {
                    // nothing to process for this response
                }
                break;
                case REQ_GET_USER_TREASURES: {
                    ResponseHandler.getInstance().onGetUserTreasure(jsonObject, params);
                }
                break;
                case REQ_WITHDRAW_TREASURE: {
                    ResponseHandler.getInstance().onWithdrawTreasure(jsonObject, params);
                }
                break;
                case REQ_WITHDRAW_CASH: {
                    ResponseHandler.getInstance().onWithdrawQian(jsonObject, params);
                }
                break;
                case REQ_REPORT_POINTS: {
                    ResponseHandler.getInstance().onFei(jsonObject, params);
                }
                break;
                case REQ_GET_TREASURE: {
                    ResponseHandler.getInstance().onGetTreasure(jsonObject, params);
                }
                break;
                case REQ_CHOOSE_TREASURE: {
                    ResponseHandler.getInstance().onChooseTreasure(jsonObject, params);
                }
                break;
                case REQ_GET_WINNERS: {
                    ResponseHandler.getInstance().onGetWinners(jsonObject, params);
                }
                break;
                case REQ_RESET_FLY: {
                    ResponseHandler.getInstance().onResetFly(jsonObject, params);
                }
                break;
                case REQ_GET_DAILY_TASK_REWARD: {
                    ResponseHandler.getInstance().onGetDailyTaskReward(jsonObject, params);
                }
                break;
                case REQ_SPIN_WHEEL: {
                    ResponseHandler.getInstance().onSpinWheel(jsonObject, params);
                }
                break;
                case REQ_GET_RANK_WINNERS: {
                    ResponseHandler.getInstance().onGetRankWinners(jsonObject, params);
                }
                break;
                case REQ_GET_RANKS_TODAY: {
                    ResponseHandler.getInstance().onGetRankToday(jsonObject, params);
                }
                break;
                case REQ_GET_RANK_BIG_REWARDS: {
                    ResponseHandler.getInstance().onGetUserAllRankBigRewards(jsonObject, params);
                }
                break;
                case REQ_REDEEM_RANK_REWARD: {
                    ResponseHandler.getInstance().onRedeemRankReward(jsonObject, params);
                }
                break;
                case REQ_GET_USER_LAST_RANK_REWARD: {
                    ResponseHandler.getInstance().onGetUserLastRankReward(jsonObject, params);
                }
                break;
                case REQ_COMPLETE_INSTALL_OFFER: {
                    ResponseHandler.getInstance().onCompleteInstallOffer(jsonObject, params);
                }
                break;
                default: {
                    // An unknown endpoint is only logged; the callback below still runs.
                    Logger.log("treasurehunt", "NetworkManger Invalid URL");
                }
            }
            if (callback != null) {
                // The callback is optional, and when given it runs only after the ResponseHandler
                // method has returned.
                callback.onResponse(jsonObject, params);
            }
        } catch (JSONException e) {
            // Parse failures are only logged, and the caller's callback is skipped.
            Logger.log("treasurehunt", "RequestMgr ackRequest error: " + e.getMessage());
        }
    }

    /**
     * getInt also accepts the numeric string "101" built by onErrorResponse. The code selects both
     * the message text and how it is shown.
     */
    private void handleServerError(JSONObject errObj) {
        try {
            int errorCode = errObj.getInt("code");
            final String errMessage;
            boolean toShowError = true;
            Logger.log("treasurehunt", "NetworkManger ackServerError " + errorCode);
            Resources stringResources = RocketApplication.getAppContext().getResources();
            // Looks for a string resource named server_error_<code>, e.g. code 1204 gives
            // server_error_1204. When there is none, getIdentifier returns 0 and the generic
            // server_error text is formatted with the code instead.
            int strId = stringResources.getIdentifier("server_error_" + errorCode, "string", RocketApplication.getAppContext().getPackageName());
            if (strId == 0) {
                errMessage = String.format(stringResources.getString(R.string.server_error), String.valueOf(errorCode));
            } else {
                errMessage = stringResources.getString(strId);
            }

            switch (errorCode) {
                // These codes show a dialog whose only button calls AppUtils.handleFatalError.
                // With no active context no dialog appears, yet toShowError is still cleared, so
                // no toast shows either.
                case 1404:
                case 1406:
                case 2015: {
                    if(RocketApplication.getActiveContext()!=null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RocketApplication.getActiveContext());
                        builder.setTitle(R.string.common_error);
                        builder.setMessage(errMessage);
                        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppUtils.handleFatalError();
                            }
                        });
                        // Not cancelable, so the only way out of the dialog is the OK button and
                        // its handleFatalError call.
                        builder.setCancelable(false);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    toShowError = false;
                }
                break;
                // For 1204 the message is formatted with the user's invitation when a user exists;
                // with no user the text is shown as is. Its button only closes the dialog.
                case 1204: {
                    if(RocketApplication.getActiveContext()!=null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RocketApplication.getActiveContext());
                        builder.setTitle(R.string.common_error);
                        String info = errMessage;
                        if(AppState.getInstance().hasUser()) {
                            info = String.format(info, AppState.getInstance().getUser().getInvitation());
                        }
                        builder.setMessage(info);
                        builder.setPositiveButton(R.string.common_ok, null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    toShowError = false;
                }
                break;
            }

            // Reached only by codes the dialog cases above did not take. Code 101 stays silent,
            // 2028 only sets a flag in AppPrefs, and every other code shows a short toast.
            if(toShowError) {
                if(errorCode == 101) {
                    // Do nothing
                } else if(errorCode == 2028) {
                    AppPrefs.setServerErrorFlag(true);
                } else {
                    Toast.makeText(RocketApplication.getAppContext(), errMessage, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (JSONException e) {
            // A missing or non-numeric code is only printed, and nothing is shown to the user.
            e.printStackTrace();
        }
    }

    /**
     * Accepts a reply only if it ends with a signature field whose value matches, or if it is the
     * unsigned network-error shape built in onErrorResponse.
     */
    private boolean isValidResponse(String response) {
        String signKey = getSignKeyName();
        // lastIndexOf takes the last occurrence of the quoted key name. The signature must
        // therefore be the final member of the top-level object.
        int signIndex = response.lastIndexOf("\"" + signKey + "\"");
        if (signIndex != -1) { // Have signature
            // Example with a key named K and the reply {"a":1,"K":"s"}: signIndex points at the
            // quote before K. signValue becomes {"K":"s"}, because the closing brace is cut and
            // then added back. originContent becomes {"a":1}, because the comma before the key is
            // dropped. The exact remaining text must hash to s, so byte-for-byte formatting of the
            // body matters.
            String signValue = "{" + response.substring(signIndex, response.length() - 1) + "}";
            String originContent = response.substring(0, signIndex - 1) + "}";
            try {
                JSONObject jsObj = new JSONObject(signValue);
                String responseSign = jsObj.getString(signKey);
                if (responseSign.equals(sign(originContent))) {
                    return true;
                }
            } catch (JSONException e) {
            }
            // A signature that is present but unparsable, or that does not match, rejects the
            // reply.
            return false;
        }
        // Unsigned, only the network error reply built in onErrorResponse passes: an error with
        // code 101 and no data.
        try {
            JSONObject jsObj = new JSONObject(response);
            // getString also turns a numeric 101 into "101", so either form matches.
            return !jsObj.has("data") && String.valueOf(101).equals(jsObj.getJSONObject("error").getString("code"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Used only by the GET calls. It appends the fully built parameters, signed and possibly
     * packed, as the query string, e.g. ".../api/fei/?data=<encoded>" when packing is on.
     */
    private String buildUrl(String url, Map<String, String> requestParams) {
        return url + "?" + toQueryString(buildParams(url, requestParams));
    }

    /**
     * Works on a copy, so the caller's map, which the response listeners also hold, is never
     * changed.
     */
    private Map<String, String> buildParams(String url, Map<String, String> requestParams) {
        Map<String, String> params;
        if (requestParams == null) {
            params = new HashMap<>();
        } else {
            params = new HashMap<>(requestParams);
        }

        // uuid is added to every request. last_modified is "" until a user exists.
        params.put("uuid", AppState.getInstance().getDevice().getUuid());

        UserRewards user = AppState.getInstance().getUser();
        params.put("last_modified", user == null ? "" : user.getLastModified());
        if(url != "https://api.game-server.example/api/login/" && url != "https://api.game-server.example/api/get_settings/") {
            params.put("settingVersion", String.valueOf(AppState.getInstance().getConfig().getSettingVersion()));
        }

        // The signature covers every field put so far, sorted by key through toQueryString. The
        // sign field is added after hashing, so it is not part of its own input.
        String sign = sign(toQueryString(params));
        String key = getSignKeyName();
        params.put(key, sign);

        // With no user in AppState packing is on; once a user exists, the config flag decides.
        boolean isReleased = AppState.getInstance().hasUser() ? AppState.getInstance().getConfig().isLuanEnabled() : true;

        // When packing, the whole map, sign included, is written as JSON, Base64-encoded URL-safe
        // without line breaks, and sent as the single field "data".
        if (isReleased) {
            JSONObject dataObj = new JSONObject(params);
            String data = dataObj.toString();
            data = new String(Base64.encode(data.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            params = new HashMap<>();
            params.put("data", data);
        }
        return params;
    }

    private String sign(String content) {
        // Hashes the content joined by ":" to the key from AppState. Requests and reply checks
        // both go through here, so both use the same key.
        return AppUtils.hash(content + ":" + AppState.getKey());
    }

    public static synchronized ApiManager getInstance() {
        // Returns the instance that was created at class load.
        return instance;
    }

    private String getSignKeyName() {
        // The signature field's name, shared by buildParams when signing requests and by
        // isValidResponse when checking replies.
        return AppUtils.decode("xnls", 5);
    }

    /**
     * A TreeMap sorts the keys, so the same parameters always give the same text to sign, e.g.
     * {b=2, a=1} gives "a=1&b=2". Values go through AppUtils.urlEncode; keys are used as they are.
     * A null or empty map gives "".
     */
    private String toQueryString(Map<String, String> params) {
        String ret = "";
        if (params != null) {
            Map<String, String> sorted = new TreeMap<>(params);
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                ret += String.format("&%s=%s", entry.getKey(), AppUtils.urlEncode(entry.getValue()));
            }
            // Each pair starts with "&", so dropping the first character removes the one in front
            // of the first pair.
            if (ret.length() > 1) {
                ret = ret.substring(1);
            }
        }
        return ret;
    }

    public void resetFly(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Sends the device timezone offset as tz_offset; the reply goes to onResetFly.
        int tzOffset = AppState.getInstance().getDevice().getTimezoneOffset();
        params.put("tz_offset", String.valueOf(tzOffset));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/reset_fly/", params, callback);
    }

    public void setWithdrawalInfo(String type, String value, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("redeem_info_type", type);
        params.put("redeem_info_value", value);
        // Needs a user in AppState, because the user's id and isNewUser are read here.
        String userId = AppState.getInstance().getUser().getId();
        params.put("user_id", userId);
        params.put("is_new_user", String.valueOf(AppState.getInstance().getUser().isNewUser()));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/set_withdrawal_info/", params, callback);
    }

    public void spinWheel(ResponseCallback callback, String adName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tz_offset", String.valueOf(AppState.getInstance().getDevice().getTimezoneOffset()));
        // The counters are sent as their next value, current + 1, and are not changed locally;
        // e.g. 2 wheel clicks today send times_today 3.
        int clicks = AppState.getInstance().getUser().getWheelClicks() + 1;
        params.put("times_today", String.valueOf(clicks));
        params.put("repeat", String.valueOf(AppState.getInstance().getUser().getWheelRepeat() + 1));
        params.put("ad", adName);
        // ad_repeat is AdManager's count for this ad under the "interstitialWheel" key.
        params.put("ad_repeat", String.valueOf(AdManager.getAvailableClicks(adName, "interstitialWheel")));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/spin_wheel/", params, callback);

        // The event is logged as soon as the request is queued, whatever the reply turns out to
        // be.
        Map<String, String> props = new HashMap<>();
        props.put("ad", adName);
        props.put("times", String.valueOf(clicks));
        EventTracker.logEventWithParams(EventNames.eventSpinWheel, props);
    }

    public void sync(ResponseCallback callback) {
        // Carries only the common fields that buildParams adds.
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/sync/", null, callback);
    }

    public void getInviteReward(String invitation, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("invitation", invitation);
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_invite_reward/", params, callback);
    }

    public void withdrawCash(int reward_id, String account, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Needs a user in AppState for the first name; reward_id is sent as its decimal string.
        params.put("first_name", AppState.getInstance().getUser().getFirstName());
        params.put("account", account);
        params.put("reward_id", String.valueOf(reward_id));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/withdraw_qian/", params, callback);
    }

    /**
     * GET to the fei endpoint, with parameters in the URL. Analytics events are logged before the
     * request is sent. Needs both a user and a config in AppState.
     */
    public void reportPoints(int points, String action, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("points", String.valueOf(points));
        params.put("action", action);

        Map<String, String> props = new HashMap<>();
        UserRewards user = AppState.getInstance().getUser();
        ServerSettings settings = AppState.getInstance().getConfig();

        if(action.equals("number")) {
            props.put("fly_set", String.valueOf(user.getFlySet()));
            props.put("number_times", String.valueOf(user.getNumberTimes()));
            EventTracker.logEventWithParams(EventNames.eventNumber, props);
            try {
                JSONObject opt = settings.getNumberConfig();
                // Example: with totalTimes 5 and an offer number of 3, count is 15. The set-end
                // event fires once numberTimes reaches 5, and the today-end event once getNumber
                // reaches 15.
                int totalTimes = opt.getInt("totalTimes");
                if(user.getNumberTimes() >= totalTimes) {
                    EventTracker.logEventWithParams(EventNames.eventNumberSetEnd, props);
                    opt = settings.getNumberConfig();
                    try {
                        totalTimes = opt.getInt("totalTimes");
                        int count = settings.getOfferNum("number") * totalTimes;
                        if(user.getNumber() >= count) {
                            EventTracker.logEvent(EventNames.eventNumberTodayEnd);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(action.equals("speed_number")) {
            // speed_number logs its own events; actions other than "number" and "speed_number" log
            // nothing.
            props.put("number_times", String.valueOf(user.getSpeedNumber()));
            EventTracker.logEventWithParams(EventNames.eventKaifangNumber, props);
            if(user.isSpeedNumberReached()) {
                EventTracker.logEvent(EventNames.eventKaifangNumberEnd);
            }
        }
        String url = buildUrl("https://api.game-server.example/api/fei/", params);
        sendRequest(Request.Method.GET, url, params, callback);
    }

    public void reportVideoAd(Map<String, Object> data, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        // String.valueOf turns a missing entry into "null". A missing action is therefore sent as
        // "null" and never matches "video", and a missing points value is sent as "null" too.
        String action = String.valueOf(data.get("action"));
        params.put("action", action);
        params.put("points", String.valueOf(data.get("points")));
        if(action.equals("video")) {
            String ad_name = String.valueOf(data.get("ad"));
            params.put("ad", ad_name);
            Map<String, String> props = new HashMap<>();
            props.put("name", ad_name);
            // The watch event always records result "1" here, before any reply arrives.
            props.put("result", "1");
            EventTracker.logEventWithParams(EventNames.eventWatchVideo, props);
        }
        String url = buildUrl("https://api.game-server.example/api/fei/", params);
        sendRequest(Request.Method.GET, url, params, callback);
    }

    public void reportFly(Map<String, Object> points, String action, long time, String adName, ResponseCallback callback) {
        // Same as reportFlyWithLastFlag with is_last_fly_time sent as 0.
        reportFlyWithLastFlag(points, action, time, adName, false, callback);
    }

    public void reportFlyWithLastFlag(Map<String, Object> points, String action, long time, String adName, boolean isLastFlyTime, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The caller's values are copied as strings. Keys put afterwards, such as action,
        // interval, fly_set, fly_times, ad and repeat, overwrite entries of the same name from
        // points.
        for (Map.Entry<String, Object> entry : points.entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        params.put("action", action);
        params.put("interval", String.valueOf(time));
        params.put("is_last_fly_time", String.valueOf(isLastFlyTime ? 1 : 0));
        // A null or empty ad name is sent and logged as "no_ad", and the repeat count below is
        // also looked up under that name.
        if (adName == null || adName.isEmpty()) {
            adName = "no_ad";
        }
        // Only the "kai_fang" ad adds the client interval and click counters.
        if (adName.equals("kai_fang")) {
            params.put("cli_interval", String.valueOf(AppState.getInstance().getUser().getKaiFangInterval()));
            params.put("cli_times", String.valueOf(AppState.getInstance().getUser().getKaiFangClick()));
        }

        UserRewards user = AppState.getInstance().getUser();
        AppState.getInstance().getConfig();

        Map<String, String> props = new HashMap<>();
        // The event depends on the action; actions other than these three send the request without
        // logging anything.
        if (action.equals("fly_click")) {
            props.put("fly_set", String.valueOf(user.getFlySet()));
            props.put("fly_times", String.valueOf(user.getFlyTimes()));
            props.put("ad", adName);
            props.put("fly_times_today", String.valueOf(user.getKeyedClicks("fly_click")));
            EventTracker.logEventWithParams(EventNames.eventFly, props);
        } else if (action.equals("kai_fang_click")) {
            props.put("fly_times", String.valueOf(user.getKaiFangClick()));
            EventTracker.logEventWithParams(EventNames.eventKaifangFly, props);
        } else if(action.equals("kai_fang_end")) {
            EventTracker.logEvent(EventNames.eventKaifangEnd);
        }

        params.put("fly_set", String.valueOf(user.getFlySet()));
        params.put("fly_times", String.valueOf(user.getFlyTimes()));
        params.put("ad", adName);
        // The repeat count is the user's per-ad count for the ad name as resolved above.
        params.put("repeat", String.valueOf(AppState.getInstance().getUser().getRepeatClicks(adName)));

        String url = buildUrl("https://api.game-server.example/api/fei/", params);
        sendRequest(Request.Method.GET, url, params, callback);
    }

    public void completeInstallOffer(String app_id, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", app_id);
        // The reply goes to onCompleteInstallOffer.
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/complete_install_offer/", params, callback);
    }

    public void getUserAllRankBigRewards(ResponseCallback callback) {
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_user_all_rank_big_rewards/", null, callback);
    }

    public void checkIn(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        int tzOffset = AppState.getInstance().getDevice().getTimezoneOffset();
        // The key here is camel-case tzOffset, unlike tz_offset in resetFly, spinWheel and login.
        // The daily-reward event is logged as soon as the request is queued.
        params.put("tzOffset", String.valueOf(tzOffset));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/checkin/", params, callback);

        EventTracker.logEvent(EventNames.eventGetDailyReward);
    }

    public void getRankToday(ResponseCallback callback) {
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_rank_today/", null, callback);
    }

    public void getRankWinners(int startId, int page_size, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Paging: start_id is where the page begins and num is the page size; getWinners sends the
        // same two fields.
        params.put("start_id", String.valueOf(startId));
        params.put("num", String.valueOf(page_size));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_rank_winners/", params, callback);
    }

    public void getUserTreasure(ResponseCallback callback) {
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_user_treasure/", null, callback);
    }

    public void getUserLastRankReward(String rankId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The rankId argument is sent under the key "date".
        params.put("date", rankId);
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_user_last_rank_reward/", params, callback);
    }

    public void getWinners(int startId, int page_size, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("start_id", String.valueOf(startId));
        params.put("num", String.valueOf(page_size));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_winners/", params, callback);
    }

    public void login(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Sends only device identifiers and the timezone offset. If no user exists yet,
        // buildParams sends an empty last_modified and packs everything into "data".
        params.put("platform", AppState.getInstance().getDevice().getOsName());
        params.put("foreign_key", AppState.getInstance().getDevice().getDeviceHash());
        params.put("aid", AppState.getInstance().getDevice().getAdvertisingId());
        params.put("android_id", AppState.getInstance().getDevice().getAndroidId());
        int tzOffset = AppState.getInstance().getDevice().getTimezoneOffset();
        params.put("tz_offset", String.valueOf(tzOffset));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/login/", params, callback);
    }

    public void withdrawTreasure(String item_id, String address, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Needs a user for the first name; item_id is sent as reward_id and address as account.
        params.put("first_name", AppState.getInstance().getUser().getFirstName());
        params.put("account", address);
        params.put("reward_id", item_id);
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/withdraw_treasure/", params, callback);
    }

    public void getTreasure(ResponseCallback callback) {
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/get_treasure/", null, callback);
    }

    public void chooseTreasure(int index, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The chosen index is sent as a decimal string.
        params.put("index", String.valueOf(index));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/choose_treasure/", params, callback);
    }

    public void redeemRankReward(int rewardId, String address, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The first name goes out under "name", whereas the withdrawal calls use "first_name"; it
        // needs a user in AppState.
        params.put("name", AppState.getInstance().getUser().getFirstName());
        params.put("account", address);
        params.put("reward_id", String.valueOf(rewardId));
        sendRequest(Request.Method.POST, "https://api.game-server.example/api/redeem_rank_reward/", params, callback);
    }
}
