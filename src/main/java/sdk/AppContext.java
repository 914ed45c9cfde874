package sdk;

/**
 * An SDK error: what went wrong, as a message.
 */
public final class AppContext {
    private final String mMessage;

    private AppContext(String message) {
        mMessage = message;
    }

    public static AppContext a(String message) {
        return new AppContext(message);
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
