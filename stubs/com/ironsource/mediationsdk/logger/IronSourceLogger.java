package com.ironsource.mediationsdk.logger;

/** Stand-in for ironSource's com.ironsource.mediationsdk.logger.IronSourceLogger (its log tags). */
public class IronSourceLogger {
    public enum IronSourceTag { API }
}
