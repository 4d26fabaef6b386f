/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games.playergameevent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayerGameEvent {
    private final String eventName;
    private final Map<String, Object> eventProperties;

    private PlayerGameEvent(String eventName, Map<String, Object> eventProperties) {
        this.eventName = eventName;
        this.eventProperties = Collections.unmodifiableMap(eventProperties);
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }

    public static final class Builder {
        private final String eventName;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder addProperty(String name, long value) {
            properties.put(name, value);
            return this;
        }

        public Builder addProperty(String name, double value) {
            properties.put(name, value);
            return this;
        }

        public Builder addProperty(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public Builder addProperty(String name, boolean value) {
            properties.put(name, value);
            return this;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(eventName, new LinkedHashMap<>(properties));
        }
    }
}
