package com.ironsource.mediationsdk.logger;

/** Stand-in for ironSource's com.ironsource.mediationsdk.logger.LogListener. */
public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int level);
}
