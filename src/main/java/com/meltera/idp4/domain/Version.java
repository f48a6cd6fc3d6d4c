package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * The version carried in VersionResponse.detail.
 */
public class Version implements Serializable {
}
