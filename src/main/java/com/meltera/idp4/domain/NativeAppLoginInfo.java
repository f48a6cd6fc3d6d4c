package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * Native app login info carried in NativeAppLoginInfoResponse.detail.
 */
public class NativeAppLoginInfo implements Serializable {
}
