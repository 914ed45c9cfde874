package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's com.ironsource.mediationsdk.model.Placement. */
public class Placement {
}
