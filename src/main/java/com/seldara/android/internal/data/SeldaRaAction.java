package com.seldara.android.internal.data;

import android.net.Uri;

import com.seldara.android.internal.RealGem;

import java.io.IOException;

import z3.g_2;

public class SeldaRaAction {

  @g_2(name = "action")
  public final String action = null;

  public static final class Reward extends SeldaRaAction {

    @g_2(name = "completed")
    public final Boolean completed = true;

    @g_2(name = "user")
    public final String user = null;

    @g_2(name = "campaign")
    public final Long campaignId = 0L;

    @g_2(name = "amount")
    public final Integer amount = 0;

    @g_2(name = "signature")
    public final String signature = null;
  }

  public static final class OpenBrowserGemAction extends SeldaRaAction {

    @g_2(name = "url")
    public final String url = null;
  }

  public static final class OpenPlayStoreGemAction extends SeldaRaAction {

    @g_2(name = "url")
    public final String url = null;

    @g_2(name = "store_id")
    public final String appId = null;
  }

  public static SeldaRaAction parse(String rawData) {
    rawData = Uri.decode(rawData);
    // The URL-decoded payload is still encoded; unwrap it into JSON text.
    final String json = b6.g_2.c(rawData).x();

    SeldaRaAction result = null;
    try {
      result = (SeldaRaAction) Data.jsonParser().c(SeldaRaAction.class)
          .b(json);
    } catch (IOException e) {
      RealGem.logError("Unable to parse " + rawData, e);
    } catch (RuntimeException e) {
      RealGem.logError("Unable to parse " + rawData, e);
    }
    return result;
  }
}
