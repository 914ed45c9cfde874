/*
 * Applies parsed server responses to the app's shared reward state, one handler per request type,
 * each taking the response JSON and the request's parameter map. Most handlers first check for an
 * "error" key: on success they read the "data" object and write into the UserRewards held by
 * AppState or into AppState's lists and config, while on error they show a dialog, read fallback
 * values from "error.data", or do nothing. JSON failures are caught per handler and logged or
 * printed, so any writes made before the failing read stay applied. Some handlers depend on each
 * other through AppState: the rank list is cleared only by onGetRankToday, and the rank dirty flag
 * is set by onWithdrawTreasure and cleared by onGetUserTreasure.
 */
package analytics;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quavifen.RocketApplication;
import com.yiqing.spacetreasure.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reward.AppState;
import app.reward.EventNames;
import app.reward.UserRewards;

import tracking.EventTracker;
import util.AppUtils;
import util.Logger;

public class ResponseHandler {

  /**
   * Created eagerly when the class loads; the handler keeps no fields of its own, so all state it
   * touches lives in AppState.
   */
  private static final ResponseHandler INSTANCE = new ResponseHandler();

  public static synchronized ResponseHandler getInstance() {
    return INSTANCE;
  }

  /**
   * On error, builds the message from a per-code string resource: code 42 looks up
   * "server_error_42", and if no such resource exists (id 0) it formats the generic server_error
   * text with "42" instead. The dialog uses the active context for display, because a dialog needs
   * a window, and the application context for resources. It is not cancelable, so only the OK
   * button closes it, and that button is what triggers onServerErrorAcknowledged.
   */
  public void onFei(JSONObject data, Map<String, String> request) {
    try {
      UserRewards user = AppState.getInstance().getUser();
      if (data.has("error")) {
        int errorCode = data.getJSONObject("error").getInt("code");
        Resources resources = RocketApplication.getAppContext().getResources();
        int errorResId = resources.getIdentifier(
            "server_error_" + errorCode, "string", RocketApplication.getAppContext().getPackageName());
        String message = errorResId == 0 ? String.format(resources.getString(R.string.server_error), String.valueOf(errorCode))
            : resources.getString(errorResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(RocketApplication.getActiveContext());
        builder.setTitle(R.string.common_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AppUtils.onServerErrorAcknowledged();
          }
        });
        builder.setCancelable(false);
        builder.create().show();
      } else {
        JSONObject dataObj = data.getJSONObject("data");
        if (dataObj.has("flyRewards")) {
          // Both values are read before setFlyRewards runs, so a response with "flyRewards" but no
          // "getMoneyFlyTimes" throws and leaves the user unchanged.
          user.setFlyRewards(dataObj.getJSONObject("flyRewards"), dataObj.getInt("getMoneyFlyTimes"));
        }
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "rsp_add_points " + e.getMessage());
    }
  }

  /**
   * Server errors go to AppUtils.handleErrorCode rather than a dialog; on success the points value
   * replaces the balance instead of adding to it.
   */
  public void onCompleteInstallOffer(JSONObject data, Map<String, String> request) {
    try {
      if (data.has("error")) {
        int errorCode = data.getJSONObject("error").getInt("code");
        AppUtils.handleErrorCode(errorCode);
      } else {
        int points = data.getJSONObject("data").getInt("points");
        UserRewards user = AppState.getInstance().getUser();
        user.setPointsValue(points);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_complete_install_offer " + e.getMessage());
    }
  }

  public void onGetUserAllRankBigRewards(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONArray rewards = data.getJSONObject("data").getJSONArray("rankRewards");
        // Replaces the reward items with the response array as a whole; on error the previous
        // items stay.
        AppState.getInstance().setRewardItems(rewards);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_rank_rewards " + e.getMessage());
    }
  }

  /**
   * An error response still carries the last check-in time and reward in "error.data", and they
   * are stored, but no points are added and the streak is left untouched.
   */
  public void onCheckin(JSONObject data, Map<String, String> request) {
    try {
      UserRewards user = AppState.getInstance().getUser();
      if (data.has("error")) {
        JSONObject dataObj = data.getJSONObject("error").getJSONObject("data");
        String rewardTime = dataObj.getString("rewardTime");
        int dailyReward = dataObj.getInt("dailyReward");
        user.setLastCheckinTime(rewardTime);
        user.setLastCheckinReward(dailyReward);
      } else {
        // All three fields are read before any setter runs, so a missing field throws before the
        // user changes. Only this success path adds dailyReward to the existing balance.
        String rewardTime = data.getJSONObject("data").getString("rewardTime");
        int dailyReward = data.getJSONObject("data").getInt("dailyReward");
        int continuousCheckin = data.getJSONObject("data").getInt("continuousCheckin");
        user.setLastCheckinTime(rewardTime);
        user.setLastCheckinReward(dailyReward);
        user.setContinuousCheckin(continuousCheckin);
        user.addPoints(dailyReward);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_daily_reward " + e.getMessage());
    }
  }


  /**
   * Same error dialog as onFei. On success the order matters: if "money" is missing, points
   * and the daily_task count have already changed before the exception.
   */
  public void onResetFly(JSONObject data, Map<String, String> request) {
    try {
      if (data.has("error")) {
        int errorCode = data.getJSONObject("error").getInt("code");
        Resources resources = RocketApplication.getAppContext().getResources();
        int errorResId = resources.getIdentifier(
            "server_error_" + errorCode, "string", RocketApplication.getAppContext().getPackageName());
        String message = errorResId == 0 ? String.format(resources.getString(R.string.server_error), String.valueOf(errorCode))
            : resources.getString(errorResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(RocketApplication.getActiveContext());
        builder.setTitle(R.string.common_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AppUtils.onServerErrorAcknowledged();
          }
        });
        builder.setCancelable(false);
        builder.create().show();
      } else {
        JSONObject reward = data.getJSONObject("data");
        int points = reward.getInt("points");
        UserRewards user = AppState.getInstance().getUser();
        user.addPoints(points);
        // Increments the stored daily_task count by one, for example from 2 to 3.
        user.setKeyedClicks("daily_task", user.getKeyedClicks("daily_task") + 1);
        user.updateQianProgress(reward.getJSONObject("money"));
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_reset_fly " + e.getMessage());
    }
  }

  /**
   * Clearing before appending makes the rank list hold exactly this response's "rank" array.
   */
  public void onGetRankToday(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONArray rank = data.getJSONObject("data").getJSONArray("rank");
        AppState.getInstance().clearRankItems();
        AppState.getInstance().appendRankItems(rank);

        // Read after the rank list has been replaced, so a response without "userRank" leaves the
        // new list with the old extra info.
        JSONObject extra = data.getJSONObject("data").getJSONObject("userRank");
        AppState.getInstance().setExtraInfo(extra);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_rank_today " + e.getMessage());
    }
  }

  /**
   * Appends without clearing, so winners are added after whatever the list already holds; in this
   * class only onGetRankToday clears it.
   */
  public void onGetRankWinners(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {

        JSONArray rankItems = data.getJSONObject("data").getJSONArray("winners");
        AppState.getInstance().appendRankItems(rankItems);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_rank_winners " + e.getMessage());
    }
  }

  public void onGetUserTreasure(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        // If "redeemLog" is missing, the exception skips the clear below and the dirty flag stays
        // set.
        JSONArray redeemLog = data.getJSONObject("data").getJSONArray("redeemLog");
        AppState.getInstance().setPendingItems(redeemLog);
        // Successful redeem log load clears the flag that onWithdrawTreasure sets.
        AppState.getInstance().clearRankDirty();
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_redeem_log " + e.getMessage());
    }
  }

  /**
   * The error check sits outside the try block, so an error response does nothing and only a
   * missing "data" object or a failure inside loadConfig is logged.
   */
  public void onGetSettings(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      try {
        AppState.getInstance().loadConfig(data.getJSONObject("data"));
      } catch (JSONException e) {
        Logger.logError("treasurehunt", "rsp_get_settings " + e.getMessage());
      }
    }
  }

  public void onUpdateData(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      try {
        final UserRewards user = AppState.getInstance().getUser();
        // Takes the balance before loading and again after it, and shows a toast only when the
        // balance rose: 120 then 150 shows 30, while an equal or lower balance shows nothing.
        int oldBalance = user.getPointsBalance();
        JSONObject userInfo = data.getJSONObject("data");
        user.loadUserInfo(userInfo);
        int newBalance = user.getPointsBalance();
        if (newBalance > oldBalance) {
          Resources resources = RocketApplication.getAppContext().getResources();
          String message = resources.getString(R.string.common_got_clicks, String.valueOf(newBalance - oldBalance));
          Toast.makeText(RocketApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
        }
        // "reviewVersion" is optional and is passed to the config only when present.
        if (userInfo.has("reviewVersion")) {
          String reviewVersion = userInfo.getString("reviewVersion");
          AppState.getInstance().getConfig().parseReviewVersion(reviewVersion);
        }
      } catch (JSONException e) {
        // Logs under the rsp_get_settings tag even though it handles the update_data response.
        Logger.logError("treasurehunt", "rsp_get_settings " + e.getMessage());
      }
    }
  }

  public void onGetUserLastRankReward(JSONObject data, Map<String, String> request) {
    if (data.has("error")) {
    }
  }

  /**
   * Appends the winners to the history list rather than replacing it.
   */
  public void onGetWinners(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONArray historyItems = data.getJSONObject("data").getJSONArray("winners");
        AppState.getInstance().appendHistoryItems(historyItems);
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_get_winners " + e.getMessage());
    }
  }

  public void onLogin(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      try {
        JSONObject result = data.getJSONObject("data");
        // Settings load before user info, so if "userInfo" is missing the new config is already
        // applied when the exception is logged.
        AppState.getInstance().loadConfig(result.getJSONObject("settings"));
        AppState.getInstance().loadUser(result.getJSONObject("userInfo"));
      } catch (JSONException e) {
        Logger.logError("treasurehunt", "ack_login " + e.getMessage());
      }
    }
  }

  /**
   * Both branches set the getting-reward value and the absolute points balance, taking them from
   * "data" on success or from "error.data" on error; only success adds one to the rewards count.
   * Failures are printed as stack traces rather than sent to Logger.
   */
  public void onGetTreasure(JSONObject data, Map<String, String> request) {
    UserRewards user = AppState.getInstance().getUser();
    if (!data.has("error")) {
      try {
        JSONObject retVal = data.getJSONObject("data");
        user.setGettingReward(retVal.getString("getting_reward"));
        // If "points" is missing, the getting-reward value set just above stays changed and the
        // count is not incremented.
        user.setPointsValue(retVal.getInt("points"));
        user.addRewardsNum(1);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      try {
        JSONObject retVal = data.getJSONObject("error").getJSONObject("data");

        user.setGettingReward(retVal.getString("getting_reward"));
        user.setPointsValue(retVal.getInt("points"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Either outcome replaces the points balance with the server's value, read from "data" or from
   * "error.data".
   */
  public void onWithdrawTreasure(JSONObject data, Map<String, String> request) {
    try {
      UserRewards user = AppState.getInstance().getUser();
      if (!data.has("error")) {
        user.setPointsValue(data.getJSONObject("data").getInt("points"));
        // The rank data is marked stale after a successful redeem; onGetUserTreasure clears it.
        AppState.getInstance().markRankDirty();
      } else {
        JSONObject retVal = data.getJSONObject("error").getJSONObject("data");
        user.setPointsValue(retVal.getInt("points"));
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "RequestMgr rsp_redeem " + e.getMessage());
    }
  }

  /**
   * The reward id comes from the request parameters, not the response. There is no try block, so a
   * missing or non-numeric "reward_id" throws a NumberFormatException to the caller; on success
   * the reward's status is set to 1.
   */
  public void onRedeemRankReward(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      int rewardId = Integer.parseInt(request.get("reward_id"));
      AppState.getInstance().setRewardStatus(rewardId, 1);
    }
  }

  /**
   * Same fly-rewards update as onFei's success path, including reading both fields before writing.
   * Failures are logged under the rsp_reset_fly tag.
   */
  public void onGetDailyTaskReward(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONObject retObj = data.getJSONObject("data");
        if (retObj.has("flyRewards")) {
          AppState.getInstance().getUser().setFlyRewards(retObj.getJSONObject("flyRewards"), retObj.getInt("getMoneyFlyTimes"));
        }
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_reset_fly " + e.getMessage());
    }
  }

  /**
   * Same success writes as onGetTreasure without the rewards-count increment; error responses
   * change nothing.
   */
  public void onChooseTreasure(JSONObject data, Map<String, String> request) {
    UserRewards user = AppState.getInstance().getUser();
    if (!data.has("error")) {
      try {
        JSONObject retVal = data.getJSONObject("data");

        user.setGettingReward(retVal.getString("getting_reward"));
        user.setPointsValue(retVal.getInt("points"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void onSpinWheel(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONObject retObj = data.getJSONObject("data");
        String rewardName = retObj.getString("rewardName");
        // The wheel item's type, taken from the config by the returned name, decides which
        // response field is read: type "money" reads "money" as a float added through addQian, and
        // any other type reads "points" and adds them.
        JSONObject reward = AppState.getInstance().getConfig().getWheelItemByName(rewardName);
        String type = reward.getString("type");
        UserRewards user = AppState.getInstance().getUser();
        if (type.equals("money")) {
          user.addQian((float) retObj.getDouble("money"));
        } else {
          user.addPoints(retObj.getInt("points"));
        }
        // Runs after the reward is granted: the wheel click and repeat counts each go up by one,
        // and the offer time is set to AppState's current time.
        user.setKeyedClicks("wheel", user.getWheelClicks() + 1);
        user.setRepeatClicks("wheel", user.getWheelRepeat() + 1);
        user.setOfferTime("wheel", AppState.getInstance().getCurrentTime());
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "NetworkManger rsp_spin_wheel " + e.getMessage());
    }
  }

  /**
   * Same balance toast logic as onUpdateData, but applySyncData loads the data.
   */
  public void onSync(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      try {
        // Same balance comparison as onUpdateData, so the toast shows only a rise in the balance
        // after applySyncData.
        final UserRewards user = AppState.getInstance().getUser();
        int oldBalance = user.getPointsBalance();
        JSONObject userInfo = data.getJSONObject("data");
        AppState.getInstance().applySyncData(userInfo);
        int newBalance = user.getPointsBalance();
        if (newBalance > oldBalance) {
          Resources resources = RocketApplication.getAppContext().getResources();
          String message = resources.getString(R.string.common_got_clicks, String.valueOf(newBalance - oldBalance));
          Toast.makeText(RocketApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
        }
        if (userInfo.has("reviewVersion")) {
          String reviewVersion = userInfo.getString("reviewVersion");
          AppState.getInstance().getConfig().parseReviewVersion(reviewVersion);
        }
      } catch (JSONException e) {
        Logger.logError("treasurehunt", "rsp_sync " + e.getMessage());
      }
    }
  }

  /**
   * Runs outside any try block. The points added come from the config's invitee reward, not from
   * the response, and the same config value is shown in the toast.
   */
  public void onGetInviteReward(JSONObject data, Map<String, String> request) {
    if (!data.has("error")) {
      UserRewards user = AppState.getInstance().getUser();
      user.addPoints(AppState.getInstance().getConfig().getInviteeReward());
      // The inviter is taken from the request's "invitation" parameter and set before buildTasks,
      // so the rebuilt task list sees it; the referral event is logged last.
      user.setInviter(request.get("invitation"));
      AppState.getInstance().buildTasks();
      Resources resources = RocketApplication.getAppContext().getResources();
      String message = resources.getString(
          R.string.common_got_clicks, String.valueOf(AppState.getInstance().getConfig().getInviteeReward()));
      Toast.makeText(RocketApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
      EventTracker.logEvent(EventNames.eventInputReferralCode);
    }
  }

  public void onWithdrawQian(JSONObject data, Map<String, String> request) {
    try {
      if (!data.has("error")) {
        JSONObject retVal = data.getJSONObject("data");
        // Same reward_id rule as onRedeemRankReward: a missing or non-numeric value throws uncaught.
        int giftId = Integer.parseInt(request.get("reward_id"));
        UserRewards user = AppState.getInstance().getUser();
        // Resets the gift's progress through the user and also writes progress 0 into the JSON
        // object that getQianReward returns. Its "repeat" count goes up by one, for example from 2
        // to 3, and a missing "repeat" throws and is logged after progress has already been reset.
        user.setProgress(giftId, 0f);
        JSONObject gift = user.getQianReward(giftId);
        gift.put("progress", 0);
        gift.put("repeat", gift.getInt("repeat") + 1);
      } else {
        JSONObject retVal = data.getJSONObject("error").getJSONObject("data");
      }
    } catch (JSONException e) {
      Logger.logError("treasurehunt", "RequestMgr rsp_redeem " + e.getMessage());
    }
  }
}
