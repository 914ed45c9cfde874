package app.analytics;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
  private static final int MAX_NAME_LENGTH = 255;

  private StreamUtils() {
  }

  /**
   * Trims a name and cuts it to the longest length an event name may have.
   */
  public static String sanitize(String name) {
    if (name == null) {
      return null;
    }
    String trimmed = name.trim();
    return trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH) : trimmed;
  }

  /**
   * Copies the stream to its end and returns the number of bytes copied.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long total = 0;
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
      total += n;
    }
    return total;
  }

  public static void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      SdkLog.log(Log.DEBUG, "StreamUtils", "Error closing stream: " + e);
    }
  }
}
