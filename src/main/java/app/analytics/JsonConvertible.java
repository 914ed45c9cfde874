package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface of a class that is convertible to a Json Object.
 */
public interface JsonConvertible {
  /**
   * May throw JSONException if a value cannot be put into the object.
   */
  JSONObject toJson() throws JSONException;
}
