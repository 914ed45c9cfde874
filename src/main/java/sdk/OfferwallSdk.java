package sdk;

import android.content.Context;

import com.seldara.android.internal.SeldaRaSdk;

/**
 * The SeldaRa offerwall as the app sees it.
 */
public abstract class OfferwallSdk {

    /**
     * Gets the SDK; {@link SeldaRaSdk#init} must have run.
     */
    public static OfferwallSdk get() {
        return SeldaRaSdk.get();
    }

    public abstract void registerOfferwallCallback(OfferwallCallback callback);

    public abstract void unregisterOfferwallCallback(OfferwallCallback callback);

    public abstract void setPlayerMetaData(PlayerMetaData playerMetaData);

    public abstract void showOfferwall(Context context);
}
