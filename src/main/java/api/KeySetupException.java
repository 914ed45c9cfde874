package api;

/**
 * The reward signature check cannot be set up on this device.
 */
public final class KeySetupException extends RuntimeException {
    public KeySetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
