// Stand-in for devtodev's event parameters (not served here; this is not the real library): keeps them in order.
package com.devtodev.analytics.external.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class DTDCustomEventParameters {
    private final Map<String, String> values = new LinkedHashMap<>();

    // Strings are quoted and longs end in L, so that the log shows each value's type.
    public void add(String key, String value) {
        values.put(key, "\"" + value + "\"");
    }

    public void add(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        values.put(key, value + "L");
    }

    public void add(String key, double value) {
        values.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
