/*
 * Player details for the offerwall, built only through a Builder that starts from a player id and
 * hands over a copy of its fields.
 */
package sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the player sent with every SeldaRa request.
 */
public final class PlayerMetaData {
    public final Map<String, String> optionalFields;

    private PlayerMetaData(Map<String, String> optionalFields) {
        this.optionalFields = optionalFields;
    }

    public static final class Builder {
        private final Map<String, String> mFields = new HashMap<>();

        public static Builder withPlayerId(String playerId) {
            Builder builder = new Builder();
            // Stored under the "player_id" key.
            builder.mFields.put("player_id", playerId);
            return builder;
        }

        public PlayerMetaData build() {
            // Copied, so a builder used again later cannot change an object it already built.
            return new PlayerMetaData(new HashMap<>(mFields));
        }
    }
}
