/*
 * Caches native offers fetched through AyetSdk and picks the one with the most points. init()
 * initializes the SDK if it is not already initialized and stores the Application. fetchOffers()
 * requests the "nativeOfferFeed" placement, and handleOffersResult stores the list and the fetch
 * time. The first successful result also starts a main-looper Handler that runs RefreshTask every
 * 15 minutes. pause() and resume() toggle isPaused, which RefreshTask checks, and resume()
 * refetches once the cache is stale. activateOffer either drops the activated offer or clears the
 * cache and refetches.
 */
package app.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ayetstudios.publishersdk.AyetSdk;
import com.ayetstudios.publishersdk.interfaces.ActivateOfferCallback;
import com.ayetstudios.publishersdk.models.NativeOfferResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import util.Logger;

public class OfferManager {

    /**
     * Created on the first getInstance() call and then reused for the rest of the process.
     */
    private static OfferManager instance;
    private boolean initialized = false;

    private Application application;

    private ArrayList<NativeOfferResponse.NativeAd> offers = new ArrayList<>();
    /**
     * -1 means never fetched. 0 is written after a failed fetch. Any other value is the
     * epoch-millisecond time of the last successful fetch.
     */
    private long lastFetchTime = -1;

    /**
     * Package-private so RefreshTask can read it before it refetches.
     */
    boolean isPaused = false;
    /**
     * Blocks overlapping requests. It is cleared only in handleOffersResult, so a callback that
     * never arrives would block all later fetches.
     */
    private boolean isFetching = false;

    Handler handler;

    private OfferManager() {
    }

    public static OfferManager getInstance() {
        if (instance == null) {
            instance = new OfferManager();
        }
        return instance;
    }

    /**
     * A cache that was never fetched counts as fresh, so resume() does not start the first fetch.
     * After a failure lastFetchTime is 0, the age is huge, and the cache counts as expired. A
     * fetch 10 minutes ago gives 600000 < 900000, which is not expired.
     */
    private boolean isCacheExpired() {
        if (lastFetchTime == -1) {
            return false;
        }

        long timeAgo = new Date().getTime() - lastFetchTime;
        int FifteenMinutesInMs = 15 * 60 * 1000;

        return timeAgo >= FifteenMinutesInMs;
    }

    /**
     * Keeps only offers with a() == 0 and i() == 0, sorts them by getPoints() from high to low and returns
     * the first, or null if none qualify.
     */
    public NativeOfferResponse.NativeAd getBestOffer() {
        ArrayList<NativeOfferResponse.NativeAd> sortedList = new ArrayList<>();
        int i = 0;

        while (true) {

            if (i >= offers.size()) {
                // descending by getPoints()
                Collections.sort(sortedList, (offer1, offer2) -> {
                    if (offer1.getPoints() == offer2.getPoints()) {
                        return 0;
                    }
                    return offer1.getPoints() < offer2.getPoints() ? 1 : -1;
                });

                // This list is empty when no offers are cached or when none pass the filter.
                if (sortedList.isEmpty()) {
                    return null;
                }

                return sortedList.get(0);
            }

            NativeOfferResponse.NativeAd offer = offers.get(i);
            if ((offer.a() == 0) && (offer.i() == 0)) {
                sortedList.add(offer);
            }

            i++;
        }
    }

    public void init(Application application, String ayet_app_key) {
        //init only once
        if (!AyetSdk.isInitialized()) {
            // The SDK is initialized only once, but the fields below are overwritten on every
            // call.
            AyetSdk.init(application, ayet_app_key);
        }

        this.application = application;

        initialized = true;
    }

    public void pause() {
        if (!initialized) {
            return;
        }
        isPaused = true;
    }

    public void resume() {
        if (!initialized) {
            return;
        }

        isPaused = false;
        refreshIfExpired();
    }

    private void handleOffersResult(ResultCallback callback, boolean success, NativeOfferResponse offersResponse) {
        // Cleared before the callback runs, so the callback can start another fetch.
        isFetching = false;
        if (success) {
            // The cached list becomes the response's own list. removeOfferById and the
            // activation-failure path then modify this same list.
            offers = offersResponse.offers;
            lastFetchTime = new Date().getTime();

            // The null check means only the first success schedules RefreshTask. After that, the
            // task reposts itself, so a single refresh chain runs.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new RefreshTask(this),15 * 60 * 1000);
            }

        } else {
            Logger.log("treasurehunt", "getNativeOffers failed!");
            // Setting 0 instead of -1 makes isCacheExpired report the cache as expired, so the
            // next resume() retries.
            lastFetchTime = 0;
        }

        // The refresh paths pass null, so the callback is optional.
        if (callback != null) {
            callback.onResult(success);
        }
    }

    private void removeOfferById(String id) {
        if ((offers == null) || (offers.isEmpty())) {
            return;
        }

        // Returns as soon as it removes an offer, so the loop never continues over the changed
        // list. Only the first offer with a matching id is removed.
        for (NativeOfferResponse.NativeAd offer : offers) {
            if (offer.getOfferId().equals(id)) {
                offers.remove(offer);
                return;
            }
        }
    }

    private void refreshIfExpired() {
        if (isCacheExpired()) {
            fetchOffers(null);
        }
    }

    public void fetchOffers(ResultCallback callback) {
        if (!initialized) {
            return;
        }

        if (isFetching) {
            return;
        }

        isFetching = true;

        AyetSdk.getNativeOffers(application, "nativeOfferFeed", (success, offersResponse) -> {
            handleOffersResult(callback, success, offersResponse);
        });
    }

    public void activateOffer(Activity activity, String offerId, OfferClickListener listener) {
        // Unlike fetchOffers, this does not check initialized.
        AyetSdk.activateOffer(activity, offerId, new ActivateOfferCallback() {
            @Override
            public void onSuccess() {
                // Removes the activated offer, so getBestOffer no longer returns it.
                OfferManager.this.removeOfferById(offerId);
            }

            @Override
            public void onFailed() {
                // If a fetch is already running, the fetchOffers call below returns at once, and
                // the list stays empty until that fetch finishes.
                offers.clear();
                fetchOffers(null);
            }
        });
    }

    /**
     * Receives the success flag of the fetch that was started with this callback.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface OfferClickListener {
    }

}
