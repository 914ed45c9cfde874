package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.BaseBundle;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The SDK configuration.
 */
public final class Config {
    private static final String CONFIG_XML_KEY = "com.seldara.Config";
    private static final LockFreeReference<Config, Context> INSTANCE =
            new LockFreeReference<>(Config::create);

    public final int applicationId;
    public final boolean offerwallEnabled;
    final boolean lockOrientation;
    public final boolean debuggable;

    private Config(int applicationId, boolean offerwallEnabled, boolean lockOrientation,
            boolean debuggable) {
        this.applicationId = applicationId;
        this.offerwallEnabled = offerwallEnabled;
        this.lockOrientation = lockOrientation;
        this.debuggable = debuggable;
    }

    /**
     * Every failure path (missing meta-data, wrong value type, unknown package, unreadable XML)
     * ends in createUnknown() instead of throwing.
     */
    private static Config create(Context context) {
        int resourceId = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            BaseBundle bundle = applicationInfo.metaData;
            if (bundle == null || !bundle.containsKey(CONFIG_XML_KEY)) {
                Log.e(SeldaRaSdk.LOG_TAG, "SeldaRa SDK config was not found. Make sure it is specified " +
                        "in the AndroidManifest.xml by adding\n<meta-data " + "android:name=\""
                        + CONFIG_XML_KEY + "\"\n           android:resource=\"@xml/seldara_config\"" +
                        "\n/>" + "in the <application> tag.");
            } else {
                Object value = bundle.get(CONFIG_XML_KEY);
                // A meta-data entry declared with android:resource arrives as an Integer resource
                // ID. A plain android:value string falls into the else branch and is rejected.
                if (value instanceof Integer) {
                    resourceId = (int) value;
                } else {
                    Log.e(SeldaRaSdk.LOG_TAG, "Invalid SeldaRa config reference \"" + value + "\".");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SeldaRaSdk.LOG_TAG, "Could not configure SDK", e);
        }

        // If resourceId is still 0 here, no usable reference was found above.
        if (resourceId <= 0) {
            return createUnknown();
        }

        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            return parse(context, parser);
        } catch (IOException | XmlPullParserException e) {
            Log.e(SeldaRaSdk.LOG_TAG, "Could not configure SDK", e);
            e.printStackTrace();
            return createUnknown();
        }
    }

    private static Config createUnknown() {
        // The fallback is application ID 0 with every feature flag off, so locking and the
        // offerwall stay disabled.
        return new Config(0, false, false, false);
    }

    /**
     * Gets the {@link Config} object.
     * @param context Context object to access the APK's metadata.
     */
    public static Config get(Context context) {
        return INSTANCE.get(context);
    }

    private static Config parse(Context context, XmlResourceParser parser)
            throws IOException, XmlPullParserException {
        // Manually parse the XML. A resource parser reports START_DOCUMENT on its first next().
        parser.next();
        // The root element must directly follow the document start and be named
        // seldara-configuration. Otherwise require() throws XmlPullParserException, which create()
        // turns into the fallback config.
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "seldara-configuration");
        // Missing attributes take the defaults given here: 0 for the ID and false for each flag.
        int applicationId = parser.getAttributeIntValue(null, "applicationId", 0);
        boolean offerwallEnabled =
                parser.getAttributeBooleanValue(null, "offerwallEnabled", false);
        boolean lockOrientation = parser.getAttributeBooleanValue(null, "lockOrientation", false);
        boolean debuggable = parser.getAttributeBooleanValue(null, "debuggable", false);
        return new Config(applicationId, offerwallEnabled, lockOrientation, debuggable);
    }
}
