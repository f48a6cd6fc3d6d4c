/*
 * Carries one int value, fixed at construction and read through getValue(); there is no other
 * state.
 */
package unnamed;

public class LoadingEvent {

    private int value;

    public LoadingEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
