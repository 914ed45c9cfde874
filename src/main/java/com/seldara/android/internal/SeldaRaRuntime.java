package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.icu.util.TimeZone;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Provides access to runtime metadata such as device ID, device name, device OS, etc.
 */
public final class SeldaRaRuntime {

    /**
     * The runtime is built with SeldaRaRuntime::new from the Context passed to get().
     */
    private static final LockFreeReference<SeldaRaRuntime, Context> INSTANCE =
            new LockFreeReference<>(SeldaRaRuntime::new);

    public final float displayDensity;
    public final int displayHeight;
    public final int displayWidth;
    public final String packageName;
    public final String versionCode;
    public final String versionName;

    public final String deviceId;
    private final Context mContext;

    @SuppressLint("HardwareIds")
    private SeldaRaRuntime(Context context) {
        mContext = context;

        final PackageManager packageManager = context.getPackageManager();
        packageName = mContext.getPackageName();
        // Used for both version fields when the package info cannot be read.
        final String unknown = "Not found";

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SeldaRaSdk.LOG_TAG, "Could not retrieve package into. Is package manager running?");
        }

        if (packageInfo != null) {
            // versionCode is an int stored as a decimal string, e.g. 42 becomes "42".
            versionCode = Integer.toString(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } else {
            versionName = unknown;
            versionCode = unknown;
        }

        ContentResolver resolver = context.getContentResolver();
        // This reads the per-device ANDROID_ID and may be null. Callers get it through
        // getDeviceId() unchanged.
        deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // densityDpi is the integer dots-per-inch value, e.g. 480, stored as a float. It is not
        // the scale factor (3.0).
        displayDensity = metrics.densityDpi;
        Point size = new Point();
        // The size is captured once at construction, so it reflects the orientation at that moment
        // and is not refreshed on rotation.
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
    }

    /**
     * Get the {@link SeldaRaRuntime}.
     */
    public static SeldaRaRuntime get(Context context) {
        return INSTANCE.get(context);
    }

    /**
     * Returns the name of the current network operator.
     */
    public String getCarrierName() {
        TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager returns an empty string when no operator name is known.
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Get the device ID.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the player's time zone.
     */
    public String getTimeZone() {
        // android.icu.util.TimeZone exists only from API 24 (N). Older devices fall back to
        // java.util.TimeZone, which returns the same kind of ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return TimeZone.getDefault().getID();
        } else {
            return java.util.TimeZone.getDefault().getID();
        }
    }
}
