package com.meltera.idp4.net.response;

import java.io.Serializable;

/**
 * One entry of NativeOIDCAccountResponse.accounts.
 */
public class NativeOIDCAccountBean implements Serializable {
}
