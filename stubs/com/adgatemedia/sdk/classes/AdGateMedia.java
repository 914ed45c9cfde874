package com.adgatemedia.sdk.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adgatemedia.sdk.network.OnOfferWallLoadFailed;
import com.adgatemedia.sdk.network.OnOfferWallLoadSuccess;

import java.util.HashMap;

/**
 * Stand-in for the AdGate Media SDK (com.adgatemedia.sdk.classes.AdGateMedia): a wall loads for a
 * wall code and user (reported on the main looper) and is shown as a plain dialog that reports its
 * close.
 */
public class AdGateMedia {
    private static AdGateMedia instance;
    private String wallCode;
    private String userId;
    private HashMap subIds;

    public interface OnOfferWallClosed {
        void onOfferWallClosed();
    }

    public static void initializeSdk(Context context) {
        if (instance == null) instance = new AdGateMedia();
    }

    public static AdGateMedia getInstance() {
        return instance;
    }

    public void loadOfferWall(Activity activity, String wallCode, String userId, HashMap subIds, OnOfferWallLoadSuccess success, OnOfferWallLoadFailed failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (wallCode == null || wallCode.isEmpty() || userId == null || userId.isEmpty()) {
                this.wallCode = null;
                failed.onOfferWallLoadFailed("wall code and user id are required");
            } else {
                this.wallCode = wallCode;
                this.userId = userId;
                this.subIds = subIds;
                success.onOfferWallLoadSuccess();
            }
        });
    }

    public void showOfferWall(Activity activity, OnOfferWallClosed closed) {
        if (wallCode == null) return;
        // This stub shows a plain dialog of the wall code, user and sub ids; the AdGate Media SDK
        // opens its own offer wall with real offers instead.
        new AlertDialog.Builder(activity).setTitle("AdGate offerwall " + wallCode).setMessage(userId + " " + subIds)
                .setOnDismissListener(d -> closed.onOfferWallClosed()).show();
    }
}
