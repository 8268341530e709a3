// Stand-in for the device SDK's Element: a view over one parsed JSON object.
package jp.co.velralio.ssdk.wrapper.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Element {

    private final Map<String, Object> values;

    protected Element(Map<String, Object> values) {
        this.values = values != null ? values : Collections.<String, Object>emptyMap();
    }

    /**
     * The nested object under key, or null when absent or not an object.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getObjectValue(String key) {
        Object value = values.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The array under key, or null when absent or not an array.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getArrayValue(String key) {
        Object value = values.get(key);
        return value instanceof List ? (List<T>) value : null;
    }

    /**
     * The value under key as text, or null when absent.
     */
    protected String getStringValue(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }
}
