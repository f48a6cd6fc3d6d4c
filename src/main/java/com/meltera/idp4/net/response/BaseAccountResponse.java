package com.meltera.idp4.net.response;

/**
 * Base of the account-list replies; subclasses add their own accounts list.
 */
public class BaseAccountResponse extends BaseResponse {
}
