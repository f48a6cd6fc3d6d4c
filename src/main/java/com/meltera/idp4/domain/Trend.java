package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One item of TrendListResponse.announcements.
 */
public class Trend implements Serializable {
}
