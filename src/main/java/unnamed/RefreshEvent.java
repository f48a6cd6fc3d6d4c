/*
 * Holds one int from the constructor, plus the class-wide defaultValue of 13, which the
 * constructor does not apply.
 */
package unnamed;

public class RefreshEvent {
    public static int defaultValue = 13;

    private int value;

    public RefreshEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
