package com.seldara.android.internal.data;

import z3.g_2;

public final class SessionStartAction {
  @g_2(name = "should_poll")
  public final Integer enableOfferwallPolling = null;

  @g_2(name = "orientation")
  public final Orientation orientation = Orientation.AUTO;

  @g_2(name = "offerwall_color")
  public final String offerwallBackground = null;

}
