package com.ayetstudios.publishersdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ayetstudios.publishersdk.interfaces.ActivateOfferCallback;
import com.ayetstudios.publishersdk.interfaces.NativeOffersCallback;
import com.ayetstudios.publishersdk.models.NativeOfferResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/**
 * Stand-in for the ayeT-Studios publisher SDK (com.ayetstudios.publishersdk.AyetSdk). Its offers
 * come from native_offers.json next to this file (read from the working directory, the project
 * root). The native feed serves the offers this user has not activated yet; activating an unknown
 * or used offer fails; the offerwall is a plain dialog listing the open offers on the activity in
 * front.
 */
public class AyetSdk {
    private static boolean initialized;
    private static String externalId;
    private static ArrayList<NativeOfferResponse.NativeAd> offers;
    private static final Set<String> activated = new HashSet<>();
    private static Application watchedApplication;
    private static Activity resumedActivity;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Application application, String externalIdentifier) {
        externalId = externalIdentifier;
        offers = loadOffers();
        watch(application);
        initialized = true;
    }

    // Follows the activity in front of the application that uses the SDK, for the offerwall.
    private static void watch(Application application) {
        if (application == watchedApplication) return;
        watchedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumedActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { if (resumedActivity == activity) resumedActivity = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static ArrayList<NativeOfferResponse.NativeAd> loadOffers() {
        // A missing or unreadable file, or any entry lacking one of these fields, leaves offers
        // null, so the native feed reports failure and the offerwall shows nothing; ayeT's SDK
        // fetches its offers from its servers instead.
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/com/ayetstudios/publishersdk/native_offers.json"))) {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            ArrayList<NativeOfferResponse.NativeAd> list = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                JSONObject o = array.getJSONObject(n);
                list.add(new NativeOfferResponse.NativeAd(o.getString("id"), o.getString("title"), o.getString("description"),
                        o.getString("instruction"), o.getString("icon"), (float) o.getDouble("points"), o.getInt("a"), o.getInt("i")));
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    private static ArrayList<NativeOfferResponse.NativeAd> openOffers() {
        ArrayList<NativeOfferResponse.NativeAd> open = new ArrayList<>();
        for (NativeOfferResponse.NativeAd offer : offers) {
            if (!activated.contains(offer.getOfferId())) open.add(offer);
        }
        return open;
    }

    public static void getNativeOffers(Application application, String placement, NativeOffersCallback callback) {
        watch(application);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized || offers == null) callback.onResult(false, null);
            else callback.onResult(true, new NativeOfferResponse(openOffers()));
        });
    }

    public static void activateOffer(Activity activity, String offerId, ActivateOfferCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (NativeOfferResponse.NativeAd offer : offers == null ? new ArrayList<NativeOfferResponse.NativeAd>() : offers) {
                // Activations live only in this in-memory set, so every offer is open again in a
                // new process, whereas ayeT's SDK does not reset them on restart.
                if (offer.getOfferId().equals(offerId) && activated.add(offerId)) {
                    callback.onSuccess();
                    return;
                }
            }
            callback.onFailed();
        });
    }

    public static void showOfferwall(Application application, String placement) {
        if (resumedActivity == null || offers == null) return;
        StringBuilder text = new StringBuilder(externalId);
        for (NativeOfferResponse.NativeAd offer : openOffers()) {
            text.append('\n').append(offer.getTitle()).append("  +").append((int) offer.getPoints());
        }
        // With no resumed activity the call does nothing and gives no error, while ayeT's SDK
        // launches its own offerwall screen rather than a dialog.
        new AlertDialog.Builder(resumedActivity).setTitle("ayeT offerwall " + placement).setMessage(text).show();
    }
}
