package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * App login info carried in AppLoginInfoResponse.detail.
 */
public class BasicAppInfo implements Serializable {
}
