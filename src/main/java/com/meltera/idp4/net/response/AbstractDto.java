package com.meltera.idp4.net.response;

import java.io.Serializable;

/**
 * Base of the DTOs that are kept or passed as Serializable.
 */
public abstract class AbstractDto implements Serializable {
}
