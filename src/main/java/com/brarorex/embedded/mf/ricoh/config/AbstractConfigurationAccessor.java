/*
 * Keeps a keyed set of settings as a JSON object in memory, loaded from a file named by the
 * subclass and written back to it through FileOperations. Every read and write of the object is
 * serialized on one private lock, each value is stored under its enum constant's name, and Gson
 * converts values in both directions. One setter always writes the file and the other writes only
 * when a value differs, and both then call each listener's configChanged. Until initialize runs,
 * the object is empty and every getter returns null.
 */
package com.brarorex.embedded.mf.ricoh.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brarorex.embedded.mf.ricoh.exception.FileOperationsException;
import com.brarorex.embedded.mf.ricoh.hddAccess.FileOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigurationAccessor<K extends Enum<?>> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConfigurationAccessor.class);

    /**
     * Held by initialize, both getters and both setters; the listener list is used outside it.
     */
    private final Object propertiesLock = new Object();

    /**
     * A subclass that reads or replaces this field directly does so without holding
     * propertiesLock.
     */
    protected JsonObject properties;
    private final String configurationName;
    /**
     * Listeners run in the order added, and one added twice runs twice.
     */
    private final List<PaperCutConfigurationListener<K>> configListeners = new ArrayList<>();

    public AbstractConfigurationAccessor(String configurationName) {
        properties = new JsonObject();
        this.configurationName = configurationName;
    }

    public void initialize() throws FileOperationsException {

        synchronized (propertiesLock) {
            // Resetting before the read means a read failure, blank content or bad JSON leaves an
            // empty configuration rather than stale values.
            properties = new JsonObject();
            // A FileOperationsException from the read goes to the caller, with properties already
            // empty.
            String json = FileOperations.getInstance().readFileAsString(configurationName);

            try {
                // For blank or whitespace-only content the empty object stays, and the success
                // message is still logged.
                if (!StringUtils.isBlank(json)) {
                    properties = JsonParser.parseString(json).getAsJsonObject();
                }
                logger.info("Successfully loaded configuration: {}", configurationName);
            } catch (Exception x) {
                logger.error("Unable to load configuration properties.", x);
            }
        }
    }

    /**
     * Returns null when the key is absent; a stored value Gson cannot convert to valueType makes
     * Gson throw. For example, a stored 9192 read with Integer.class gives 9192.
     */
    public <T> T getConfigurationValue(K property, Class<T> valueType) {
        synchronized (propertiesLock) {
            T value = null;
            if (properties != null && properties.has(property.name())) {
                value = new Gson().fromJson(properties.get(property.name()), valueType);
            }
            return value;
        }
    }

    public String getConfigurationStringValue(K property) {
        synchronized (propertiesLock) {
            String value = null;
            if (properties != null && properties.has(property.name())) {
                JsonElement element = properties.get(property.name());
                // A stored number 9192 comes back as "9192", and a string comes back without its
                // quotes. A stored JSON null is not a primitive, so it comes back as the text
                // "null" rather than Java null.
                if (element.isJsonPrimitive()) {
                    value = element.getAsString();
                } else {
                    value = element.toString();
                }
            }
            return value;
        }
    }

    /**
     * Each key is added or replaced in memory and then the whole object is written. Listeners are
     * told only when the write succeeds; on a failed write the new values stay in memory but not
     * in the file.
     */
    public void setConfigurationValues(Pair<K>... newValues) {
        synchronized (propertiesLock) {
            Gson gson = new Gson();

            // When two pairs share a key, the later one wins.
            for (Pair<K> p : newValues) {
                // Gson turns an enum into its constant name and a null value into JSON null.
                JsonElement elm = gson.toJsonTree(p.getValue());
                properties.add(p.getKey().name(), elm);
            }

            String json;
            try {
                json = gson.toJson(properties);
                FileOperations.getInstance().writeFile(configurationName, json);
                logger.info("Successfully saved configuration: {}", configurationName);
                notifyListeners();
            } catch (FileOperationsException x) {
                logger.error("Unable to save configuration properties.", x);
            }
        }
    }

    /**
     * If any of the given parameters is different to the saved value the configuration will be saved.
     * If none of the values have changed no file action is performed.
     * @param newValues pairs of properties to change
     */
    public boolean saveConfigurationValuesIfChanged(Pair<K>... newValues) {
        synchronized (propertiesLock) {
            Gson gson = new Gson();

            boolean hasChanges = false;

            for (Pair<K> p : newValues) {
                final String name = p.getKey().name();
                final JsonElement elm = gson.toJsonTree(p.getValue());

                // A key not yet present gives null here, so adding a new key always counts as a
                // change.
                if (!Objects.equals(properties.get(name), elm)) {
                    properties.add(name, elm);
                    hasChanges = true;
                }
            }

            if (hasChanges) {
                String json = gson.toJson(properties);
                try {
                    FileOperations.getInstance().writeFile(configurationName, json);
                    logger.info("Successfully saved configuration: {}", configurationName);
                } catch (FileOperationsException x) {
                    logger.error("Unable to save configuration properties.", x);
                }
                // Listeners are told here even when the write above failed, unlike
                // setConfigurationValues.
                notifyListeners();
            }
            // True when memory changed, whether or not the file write succeeded.
            return hasChanges;
        }
    }

    public void addPaperCutConfigurationListener(PaperCutConfigurationListener<K> listener) {
        // Not under propertiesLock.
        configListeners.add(listener);
    }

    /**
     * Listeners run on the caller's thread; when called from the setters that is while
     * propertiesLock is held, so a listener that reads the configuration on the same thread
     * re-enters the lock.
     */
    protected void notifyListeners() {
        logger.debug("Notify configuration listeners that config has changed.");
        for (PaperCutConfigurationListener<K> configListener : configListeners) {
            configListener.configChanged();
        }
    }
}
