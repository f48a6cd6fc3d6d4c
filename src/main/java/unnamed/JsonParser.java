package unnamed;

import com.google.gson.Gson;

/**
 * Gson parsing for server replies and decoded QR payloads. Returns null for null, empty or
 * unreadable input, which callers treat as an unreadable reply or QR code.
 */
public class JsonParser {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
