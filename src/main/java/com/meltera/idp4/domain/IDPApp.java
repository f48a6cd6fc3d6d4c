package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One app of AppsListResponse.applicationList.
 */
public class IDPApp implements Serializable {
}
