package com.facebook.ads;

/** Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings: holds the data processing options. */
public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
