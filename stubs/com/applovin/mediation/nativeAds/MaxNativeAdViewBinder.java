package com.applovin.mediation.nativeAds;

/** Stand-in for AppLovin MAX's com.applovin.mediation.nativeAds.MaxNativeAdViewBinder: a layout and the ids of its asset views. */
public class MaxNativeAdViewBinder {
    final int layoutResourceId;
    int titleTextViewId;
    int bodyTextViewId;

    private MaxNativeAdViewBinder(int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
    }

    public static class Builder {
        private final MaxNativeAdViewBinder binder;

        public Builder(int layoutResourceId) {
            binder = new MaxNativeAdViewBinder(layoutResourceId);
        }

        /**
         * The icon, call-to-action and options ids are ignored here, so the stub never fills those
         * views, unlike AppLovin's binder.
         */
        public Builder setIconImageViewId(int id) {
            return this;
        }

        public Builder setTitleTextViewId(int id) {
            binder.titleTextViewId = id;
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            binder.bodyTextViewId = id;
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            return this;
        }

        public Builder setOptionsContentViewGroupId(int id) {
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return binder;
        }
    }
}
