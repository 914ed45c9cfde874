/*
 * Holds the actions the offerwall page can send as JSON, and decodes them from percent-encoded
 * Base64 text carried in a link. parse asks the shared Moshi parser for the base type and returns
 * null if parsing fails. Offerwall then branches on the concrete subclass it gets.
 */
package com.seldara.android.internal.data;

import android.net.Uri;

import com.seldara.android.internal.SeldaRaSdk;

import java.io.IOException;

import com.squareup.moshi.Json;

import okio.ByteString;

public class SeldaRaAction {

  @Json(name = "action")
  public final String action = null;

  /**
   * user, campaignId and amount are joined with the session salt to form the string whose
   * signature must verify before the amount is paid out.
   */
  public static final class Reward extends SeldaRaAction {

    @Json(name = "completed")
    public final Boolean completed = true;

    @Json(name = "user")
    public final String user = null;

    @Json(name = "campaign")
    public final Long campaignId = 0L;

    @Json(name = "amount")
    public final Integer amount = 0;

    @Json(name = "signature")
    public final String signature = null;
  }

  public static final class OpenBrowserAction extends SeldaRaAction {

    @Json(name = "url")
    public final String url = null;
  }

  public static final class OpenPlayStoreAction extends SeldaRaAction {

    @Json(name = "url")
    public final String url = null;

    /**
     * appId is used to open the store page, while url is only handed to Transport to follow its
     * redirects.
     */
    @Json(name = "store_id")
    public final String appId = null;
  }

  public static SeldaRaAction parse(String rawData) {
    rawData = Uri.decode(rawData);
    // The URL-decoded payload is still encoded; unwrap it into JSON text.
    final String json = ByteString.decodeBase64(rawData).utf8();

    SeldaRaAction result = null;
    try {
      result = Data.jsonParser().adapter(SeldaRaAction.class)
          .fromJson(json);
    } catch (IOException e) {
      SeldaRaSdk.logError("Unable to parse " + rawData, e);
    } catch (RuntimeException e) {
      SeldaRaSdk.logError("Unable to parse " + rawData, e);
    }
    // Null when decoding or parsing failed, so every caller must check for it.
    return result;
  }
}
