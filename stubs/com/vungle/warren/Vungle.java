package com.vungle.warren;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK (com.vungle.warren.Vungle). The app never initializes it, so it
 * stays uninitialized; loads mark a placement playable, a play uses it up.
 */
public class Vungle {
    private static boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<>();

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        loadedPlacements.remove(placementId);
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        loadedPlacements.add(placementId);
    }
}
