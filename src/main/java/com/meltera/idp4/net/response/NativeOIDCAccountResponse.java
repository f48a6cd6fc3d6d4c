/*
 * Standalone response that does not extend BaseResponse. It carries its own errorNumber and
 * errorMessage next to a host URL, an rpToken and a list of NativeOIDCAccountBean accounts. Each
 * field is read and written through plain getters and setters.
 */
package com.meltera.idp4.net.response;

import java.util.ArrayList;

public class NativeOIDCAccountResponse {

    private String hostUrl;

    /**
     * Kept as a String here, unlike the int errorNumber in CompanyBaseInfoBean.
     */
    private String errorNumber;

    private String errorMessage;

    private String rpToken;

    private ArrayList<NativeOIDCAccountBean> accounts;

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public String getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRpToken() {
        return rpToken;
    }

    public void setRpToken(String rpToken) {
        this.rpToken = rpToken;
    }

    public ArrayList<NativeOIDCAccountBean> getAccounts() {
        return accounts;
    }

    public void setAccounts(ArrayList<NativeOIDCAccountBean> accounts) {
        this.accounts = accounts;
    }
}
