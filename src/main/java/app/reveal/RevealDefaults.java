package app.reveal;

import android.view.View;

/** Default settings of the circular reveal effect. */
public class RevealDefaults {
  /**
   * Hardware layer type used by default while the reveal runs.
   */
  public static final int DEFAULT_MODE = View.LAYER_TYPE_HARDWARE;
}
