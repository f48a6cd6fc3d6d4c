package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * The token carried in TokenResponse.detail.
 */
public class Token implements Serializable {
}
