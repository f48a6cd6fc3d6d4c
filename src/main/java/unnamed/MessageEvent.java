package unnamed;

/**
 * Event bus message about the update download: value 0 means the APK at url has been saved.
 */
public class MessageEvent {

    private int value;

    private String url;

    public MessageEvent(int value, String url) {
        this.value = value;
        this.url = url;
    }

    public int getValue() {
        return value;
    }
}
