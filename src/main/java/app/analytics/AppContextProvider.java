package app.analytics;

import android.content.Context;

import com.quavifen.RocketApplication;

public final class AppContextProvider {
  private AppContextProvider() {
  }

  /**
   * The application's context; null before the application is created.
   */
  public static Context getContext() {
    return RocketApplication.getAppContext();
  }
}
