package com.sangfor.ssl;

/**
 * Stand-in for the Sangfor SSL VPN SDK's callback (not the real SDK): SangforAuth reports each
 * login and logout result here, on the main thread.
 */
public interface IVpnDelegate {

    int RESULT_VPN_AUTH_SUCCESS = 0;
    // the gateway refused the user, could not be reached, or the user refused the VPN consent
    int RESULT_VPN_AUTH_FAIL = 1;
    int RESULT_VPN_AUTH_LOGOUT = 2;

    void vpnCallback(int vpnResult, String message);
}
