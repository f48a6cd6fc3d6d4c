package com.meltera.idp4.domain;

import com.meltera.idp4.net.response.BaseResponse;

/**
 * Reply to the SMS code request: the number the code went to (masked before it is shown).
 */
public class GetVerifyCodeBean extends BaseResponse {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
