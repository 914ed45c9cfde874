/*
 * Polls the server for offer completions while an offer may still be pending, and passes verified
 * reward amounts to a Callback. Offerwall's lifecycle calls (opened, offer clicked, closed,
 * polling toggled) set flags and then reschedule. scheduleNextCheck posts checkOfferCompletion on
 * a main-thread Handler, so each poll's response decides whether another one follows. Rewards from
 * polling and rewards sent by the page both pass through consumeReward. It drops repeated
 * signatures and checks the RSA signature over user, campaign, amount and this session's salt.
 */
package com.seldara.android.internal.offerwall;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.seldara.android.internal.SeldaRaSdk;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.MessageVerifier;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import retrofit2.Call;
import retrofit2.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class OfferCompletionChecker {

  public interface Callback {
    void onRewardAck(int rewardAmount);
  }

  private final Transport mTransport;
  private final String mSalt;
  private final Callback mCallback;
  /**
   * Filled before verification, so a signature is rejected on every later attempt even if its
   * first check failed. Entries are never removed.
   */
  private final Set<String> mUsedRewardSignatures = new HashSet<>();
  private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
  private long mLastClosedTimestamp;
  private boolean mOfferwallOpen;
  private boolean mOfferClicked;
  private boolean mPollingEnabled;
  private MessageVerifier mMessageVerifier;

  OfferCompletionChecker(Transport transport, String salt, Callback callback) {
    mTransport = transport;
    mSalt = salt;
    mCallback = callback;
  }

  private void checkOfferCompletion() {
    // Clears any queued check so at most one stays pending, including when this is called directly
    // from onOfferwallOpened.
    mMainThreadHandler.removeCallbacksAndMessages(null);
    mTransport.getRetrofitService().checkOfferwallCompletion(mSalt)
        .enqueue(new retrofit2.Callback<SeldaRaResponse<SeldaRaAction.Reward>>() {
          @Override
          public void onFailure(Call<SeldaRaResponse<SeldaRaAction.Reward>> call, Throwable t) {
            scheduleNextCheck();
          }

          @Override
          public void onResponse(Call<SeldaRaResponse<SeldaRaAction.Reward>> call,
                                 Response<SeldaRaResponse<SeldaRaAction.Reward>> response) {
            final SeldaRaResponse<SeldaRaAction.Reward> body = response.body();
            // Retrofit delivers responses on the main thread on Android, the same thread the
            // Handler posts to. Only a successful body with a completed, positive, signed reward
            // is consumed.
            if (body != null && "success".equals(body.status)) {
              final SeldaRaAction.Reward data = body.data;
              if (data.completed
                      && data.amount > 0
                      && !TextUtils.isEmpty(data.signature)) {
                consumeReward(data);
              }
            }
            scheduleNextCheck();
          }
        });
  }

  void consumeReward(SeldaRaAction.Reward reward) {
    if (mUsedRewardSignatures.contains(reward.signature)) {
      SeldaRaSdk.logError("Reward " + reward.signature + " was already used");
    } else {
      mUsedRewardSignatures.add(reward.signature);

      if (mMessageVerifier == null) {
        mMessageVerifier = new MessageVerifier();
      }

      // Parts are joined without separators. Example: user "u1", campaign 42, amount 100 and salt
      // "ABC0123XYZ" give "u142100ABC0123XYZ".
      final String signedData =
              reward.user + Long.toString(reward.campaignId) + Integer.toString(reward.amount) + mSalt;
      final boolean verified = mMessageVerifier.verify(signedData, reward.signature);
      if (verified) {
        mCallback.onRewardAck(reward.amount);
      } else {
        SeldaRaSdk.logError("Attempt to use invalid reward was blocked!");
      }
    }
  }

  private void scheduleNextCheck() {
    mMainThreadHandler.removeCallbacksAndMessages(null);
    if (mPollingEnabled) {
      // Checks run every 20 s while the wall is open after a click. After a close they run every
      // 60 s, but only while the close is less than five minutes old when each check is scheduled.
      // Closed at 0:00, a check scheduled at 4:50 still runs at 5:50, and then none follow. Before
      // any close the timestamp is 0, so the second branch cannot fire.
      if (mOfferwallOpen && mOfferClicked) {
        mMainThreadHandler.postDelayed(() -> checkOfferCompletion(), TimeUnit.SECONDS.toMillis(20));
      } else if (mOfferClicked
              && (System.currentTimeMillis() - mLastClosedTimestamp)
              < TimeUnit.MINUTES.toMillis(5)) {
        mMainThreadHandler.postDelayed(() -> checkOfferCompletion(), TimeUnit.SECONDS.toMillis(60));
      }
    }
  }

  void onOfferClick() {
    mOfferClicked = true;
    scheduleNextCheck();
  }

  void onOfferwallClosed() {
    mOfferwallOpen = false;
    mLastClosedTimestamp = System.currentTimeMillis();
    scheduleNextCheck();
  }

  void onOfferwallOpened() {
    mOfferwallOpen = true;
    // Each opening starts a new click window and checks at once, even with polling disabled. Later
    // checks still need polling enabled.
    mOfferClicked = false;
    checkOfferCompletion();
  }

  void setPollingEnabled(boolean pollingEnabled) {
    mPollingEnabled = pollingEnabled;
    scheduleNextCheck();
  }
}
