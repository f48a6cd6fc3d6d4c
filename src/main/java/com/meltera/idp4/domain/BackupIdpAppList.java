package com.meltera.idp4.domain;

import com.meltera.idp4.net.response.BaseResponse;

import java.util.List;

/**
 * The sync reply: every IDP app the server holds for this user and device.
 */
public class BackupIdpAppList extends BaseResponse {

    private List<AddIdpAppBean> otpUserList;

    public List<AddIdpAppBean> getOtpUserList() {
        return otpUserList;
    }
}
