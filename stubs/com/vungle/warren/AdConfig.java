package com.vungle.warren;

/** Stand-in for Vungle's com.vungle.warren.AdConfig. */
public class AdConfig {
}
