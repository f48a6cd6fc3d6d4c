package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One company announcement of NoticListResponse.announcements.
 */
public class IDPnotice implements Serializable {
}
