/*
 * Screen orientation, read from and written to JSON as lowercase names.
 */
package com.seldara.android.internal.data;

import com.squareup.moshi.Json;

public enum Orientation {
    @Json(name = "auto") AUTO,
    @Json(name = "landscape") LANDSCAPE,
    @Json(name = "portrait") PORTRAIT
}
