/*
 * Holds one int set by the constructor; getValue() is its only accessor, and there is no setter.
 */
package unnamed;

public class CloseEvent {

    private int value;

    public CloseEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
