package com.vungle.warren;

/** Stand-in for Vungle's com.vungle.warren.PlayAdCallback. */
public interface PlayAdCallback {
}
