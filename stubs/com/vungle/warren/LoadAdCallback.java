package com.vungle.warren;

/** Stand-in for Vungle's com.vungle.warren.LoadAdCallback. */
public interface LoadAdCallback {
}
