/*
 * Gathers app and device details once through collectDeviceInfo and keeps them for reading through
 * getters: package, version, label, model, OS version, locale, time zone offset and a composed
 * user agent. It also derives a per-app device identifier and its SHA-1 hex hash, based on the
 * Android ID or else a random UUID stored in default preferences. The advertising id and
 * ad-tracking flag are fetched on a background thread and may still hold their defaults, empty and
 * true, when read right after collection, which is why those two fields are volatile.
 */
package app.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quavifen.RocketApplication;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import util.AppUtils;
import util.Logger;

public class DeviceInfo {
    private volatile String advertisingId = "";
    private String androidId;
    private String appLabel;
    private String deviceHash;
    private String deviceModel;
    private volatile boolean limitAdTracking = true;
    private String locale;
    private String osName;
    private String osVersion;
    private String packageName;
    private int timezoneOffset;
    private String uuid;
    private String userAgent;
    private String versionName;
    private int versionCode;

    /**
     * Static accessors that let the anonymous background task read and write the volatile
     * advertising fields.
     */
    static String readAdvertisingId(DeviceInfo deviceInfo) {
        return deviceInfo.advertisingId;
    }

    static void writeAdvertisingId(DeviceInfo deviceInfo, String advertisingId) {
        deviceInfo.advertisingId = advertisingId;
    }

    static void writeLimitAdTracking(DeviceInfo deviceInfo, boolean limitAdTracking) {
        deviceInfo.limitAdTracking = limitAdTracking;
    }

    /**
     * Uses the Android ID when present, otherwise a UUID made once and kept under the uuid
     * preference key so it survives restarts. It then prefixes the package name, giving pkg_id,
     * and stores the hex SHA-1 of that string. packageName must already be set, so this runs at
     * the end of collectDeviceInfo, and if hashing fails deviceHash stays null.
     */
    private void computeDeviceHash() {
        if (this.androidId == null || this.androidId.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RocketApplication.getAppContext());
            String storedUuid = prefs.getString("uuid", null);
            if (storedUuid == null) {
                storedUuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", storedUuid);
                // commit writes synchronously, so the same UUID is read back on the next launch.
                editor.commit();
            }
            this.uuid = storedUuid;
        } else {
            this.uuid = this.androidId;
        }

        // uuid is overwritten with the prefixed form, so getUuid returns the package name, an
        // underscore and the id, not the bare id.
        this.uuid = getPackageName() + "_" + this.uuid;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] rawHash = digest.digest(this.uuid.getBytes());
            this.deviceHash = AppUtils.toHexString(rawHash);
        } catch (Exception e) {
            Logger.error("treasurehunt", "DeviceInfo MessageDigest error.");
        }
    }

    public String getAdvertisingId() {
        return this.advertisingId;
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getAppLabel() {
        return this.appLabel;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getOsName() {
        return this.osName;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getTimezoneOffset() {
        return this.timezoneOffset;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getDeviceHash() {
        return this.deviceHash;
    }

    // The invite image as published for sharing, named after the app's package.
    public String getShareImageLink() {
        return "https://static.cdn.example/" + this.packageName + "/share/img_invite.jpg";
    }

    /**
     * Reads package details first because the user agent and the device hash both use packageName;
     * if that lookup fails those fields stay null and show up as null text in the user agent.
     */
    public void collectDeviceInfo() {
        final Context context = RocketApplication.getAppContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.appLabel = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            this.packageName = context.getPackageName();
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Logger.error("treasurehunt", "DeviceInfo getPackageManager error.");
        }

        this.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        this.deviceModel = Build.MODEL;
        this.osName = "Android";
        this.osVersion = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        this.locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        // The format is package_version_code(model;Android release_sdk;language-country).
        this.userAgent = this.packageName + "_" + this.versionName + "_" + this.versionCode + "(" + this.deviceModel + ";" + this.osName + " " + this.osVersion + ";" + this.locale + ")";

        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        long time = calendar.getTimeInMillis();
        // Offset in seconds at the current instant, including any daylight saving in effect; for
        // example, UTC+5:30 gives 19800.
        this.timezoneOffset = timeZone.getOffset(time) / 1000;

        // The advertising id lookup blocks, so it runs on the shared AsyncTask executor, and the
        // listed failures reset the id to empty and tracking to limited. computeDeviceHash runs
        // right after scheduling and does not wait for the lookup.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info advInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    DeviceInfo.writeAdvertisingId(DeviceInfo.this, advInfo.getId());
                    DeviceInfo.writeLimitAdTracking(DeviceInfo.this, advInfo.isLimitAdTrackingEnabled());
                    Logger.debug("treasurehunt", "DeviceInfo mAdvertisingId " + DeviceInfo.readAdvertisingId(DeviceInfo.this));
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
                    Logger.debug("treasurehunt", "DeviceInfo mAdvertisingId exception " + ex.getMessage());
                    ex.printStackTrace();
                    DeviceInfo.writeAdvertisingId(DeviceInfo.this, "");
                    DeviceInfo.writeLimitAdTracking(DeviceInfo.this, true);
                }
            }
        });
        computeDeviceHash();
    }
}
