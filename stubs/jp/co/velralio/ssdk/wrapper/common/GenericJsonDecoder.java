// Stand-in for the device SDK's GenericJsonDecoder: parses a JSON object into nested maps and
// lists (numbers become Double).
package jp.co.velralio.ssdk.wrapper.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class GenericJsonDecoder {

    private static final Gson GSON = new Gson();

    private GenericJsonDecoder() {}

    /**
     * @return the object's entries, or null when the text is null, empty or not a JSON object
     */
    public static Map<String, Object> decodeToMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
