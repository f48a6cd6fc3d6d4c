package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One company announcement of NoticListResponse.announcements: title, text and when it was made.
 */
public class IDPnotice implements Serializable {

    private String title;
    private String content;
    private String createTime;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
}
