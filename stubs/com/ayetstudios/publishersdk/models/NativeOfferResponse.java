package com.ayetstudios.publishersdk.models;

import java.util.ArrayList;

/** Stand-in for ayeT-Studios' native offer feed model: the list of offers a placement serves. */
public class NativeOfferResponse {
    public ArrayList<NativeAd> offers;

    public NativeOfferResponse(ArrayList<NativeAd> offers) {
        this.offers = offers;
    }

    /** One native offer; a() and i() are the feed's two status flags (0 = clear). */
    public static class NativeAd {
        private final String offerId;
        private final String title;
        private final String description;
        private final String instruction;
        private final String iconUrl;
        private final float points;
        private final int a;
        private final int i;

        public NativeAd(String offerId, String title, String description, String instruction, String iconUrl, float points, int a, int i) {
            this.offerId = offerId;
            this.title = title;
            this.description = description;
            this.instruction = instruction;
            this.iconUrl = iconUrl;
            this.points = points;
            this.a = a;
            this.i = i;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getInstruction() {
            return instruction;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public float getPoints() {
            return points;
        }

        public int a() {
            return a;
        }

        public int i() {
            return i;
        }
    }
}
