/*
 * Wraps a single int login-state value, set once and read back with getValue().
 */
package unnamed;

public class LoginStateEvent {
    private int value;

    public LoginStateEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
