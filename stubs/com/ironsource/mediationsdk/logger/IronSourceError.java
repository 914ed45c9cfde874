package com.ironsource.mediationsdk.logger;

/** Stand-in for ironSource's com.ironsource.mediationsdk.logger.IronSourceError. */
public class IronSourceError {
}
