package com.seldara.android.internal.transport;

/**
 * The envelope of every SeldaRa reply: {"status": "success", "data": {...}}.
 */
public final class SeldaRaResponse<T> {
    public String status;
    public T data;
}
