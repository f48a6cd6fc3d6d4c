package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * One app of AppsListResponse.applicationList: its name and the address it opens.
 */
public class IDPApp implements Serializable {
    private String applicationName;
    private String applicationUrl;

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }
}
