package com.seldara.android.internal.data;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's JSON mapper. A {@link SeldaRaAction} is read as the subclass its "action" names.
 */
public final class Data {
    private static final Map<String, Class<? extends SeldaRaAction>> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("reward", SeldaRaAction.Reward.class);
        ACTIONS.put("open_browser", SeldaRaAction.OpenBrowserAction.class);
        ACTIONS.put("open_play_store", SeldaRaAction.OpenPlayStoreAction.class);
    }

    private static final Moshi MOSHI = new Moshi.Builder().add(new ActionAdapterFactory()).build();

    private Data() {
    }

    public static Moshi jsonParser() {
        return MOSHI;
    }

    private static final class ActionAdapterFactory implements JsonAdapter.Factory {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            if (type != SeldaRaAction.class) {
                return null;
            }
            final JsonAdapter<SeldaRaAction> base = moshi.nextAdapter(this, type, annotations);
            return new JsonAdapter<SeldaRaAction>() {
                @Override
                public SeldaRaAction fromJson(JsonReader reader) throws IOException {
                    Object value = reader.readJsonValue();
                    Class<? extends SeldaRaAction> actionClass =
                            value instanceof Map ? ACTIONS.get(((Map<?, ?>) value).get("action")) : null;
                    return actionClass != null
                            ? moshi.adapter(actionClass).fromJsonValue(value)
                            : base.fromJsonValue(value);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void toJson(JsonWriter writer, SeldaRaAction value) throws IOException {
                    if (value == null || value.getClass() == SeldaRaAction.class) {
                        base.toJson(writer, value);
                    } else {
                        ((JsonAdapter<SeldaRaAction>) moshi.adapter(value.getClass())).toJson(writer, value);
                    }
                }
            };
        }
    }
}
