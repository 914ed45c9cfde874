/*
 * Publishes the default time zone ID to observers each time the system broadcasts a time zone
 * change. No value is published at construction.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.TimeZone;

public final class TimeZoneProvider extends DataProvider<String> {
  protected BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
      TimeZoneProvider.this.notifyObservers(TimeZone.getDefault().getID());
    }
  };

  public TimeZoneProvider() {
    super("TimeZoneProvider");

    Context ctx = AppContextProvider.getContext();
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
    // Without a context the receiver is never registered, so no changes are ever published and
    // only an error is logged.
    if (ctx != null) {
      ctx.registerReceiver(this.timeZoneReceiver, intentFilter);
    } else {
      SdkLog.log(Log.ERROR, "TimeZoneProvider", "Context is null when initializing.");
    }
  }
}
