// Stand-in for Google Play services' HitBuilders (its client library needs the Google Play services
// app on a device, which these machines lack). Here the builders make plain maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> m = new HashMap<>();
            m.put("type", "screenview");
            return m;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> m = new HashMap<>();

        public EventBuilder() {
            m.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            m.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            m.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            m.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m);
        }
    }
}
