/*
 * Offerwall event listener. Each method defaults to doing nothing, so implementers override only
 * the events they need.
 */
package sdk;

/**
 * Offerwall events; override the ones you need.
 */
public interface OfferwallCallback {

    default void onOfferwallClosed() {
    }

    default void onOfferwallLoadingFailed(String reason) {
    }

    default void onOfferwallLoadingFinished() {
    }

    default void onOfferwallLoadingStarted() {
    }

    default void onOfferwallRewardReceived(int amount) {
    }
}
