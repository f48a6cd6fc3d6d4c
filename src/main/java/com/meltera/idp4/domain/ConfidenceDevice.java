package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One trusted device of ConfidenceDeviceResponse.detail.
 */
public class ConfidenceDevice implements Serializable {
}
