/*
 * Holds session-start settings read with Moshi: a numeric polling flag, an orientation that
 * defaults to AUTO, and a background color string.
 */
package com.seldara.android.internal.data;

import com.squareup.moshi.Json;

public final class SessionStartAction {
  @Json(name = "should_poll")
  public final Integer enableOfferwallPolling = null;

  @Json(name = "orientation")
  public final Orientation orientation = Orientation.AUTO;

  @Json(name = "offerwall_color")
  public final String offerwallBackground = null;

}
