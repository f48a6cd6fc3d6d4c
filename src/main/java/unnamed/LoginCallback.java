package unnamed;

/**
 * Sangfor VPN login progress from SangforManager: ready once the SDK is set up, done once the VPN
 * login succeeded. Both do nothing unless a screen needs them.
 */
public interface LoginCallback {

    default void onLoginReady() {
    }

    default void onLoginDone() {
    }
}
