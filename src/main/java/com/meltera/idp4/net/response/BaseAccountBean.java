package com.meltera.idp4.net.response;

import java.io.Serializable;

/**
 * Base of the account entries of the account-list replies.
 */
public class BaseAccountBean implements Serializable {
}
