/*
 * Immutable key and value pair passed as varargs to the configuration setters; the key's constant
 * name becomes the JSON property name and the value is anything Gson can serialize.
 */
package com.brarorex.embedded.mf.ricoh.config;

public class Pair<K extends Enum<?>> {
    private final K key;
    private final Object value;

    /**
     * Private, so instances come only from of.
     */
    private Pair(K key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static <K extends Enum<?>> Pair<K> of(K key, Object value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return this.key;
    }

    public Object getValue() {
        return value;
    }
}
