/*
 * Supplies the session id that Transport sends with its requests.
 */
package com.seldara.android.internal;

public interface SessionIdProvider {
    String getSessionId();
}
