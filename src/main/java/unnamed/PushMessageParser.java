package unnamed;

/**
 * Reads a raw push message (JSON) into the given message class; null when it is not readable.
 */
public class PushMessageParser<T> {

    private final Class<T> type;

    public PushMessageParser(Class<T> type) {
        this.type = type;
    }

    public T parse(String raw) {
        return JsonParser.fromJson(raw, type);
    }
}
