package analytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives a server reply (success or error body) together with the request's own parameters.
 */
public interface ResponseCallback {
    void onResponse(JSONObject response, Map<String, String> params);
}
