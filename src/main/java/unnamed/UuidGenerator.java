package unnamed;

import java.util.UUID;

/**
 * A new random UUID string for each call.
 */
public class UuidGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
