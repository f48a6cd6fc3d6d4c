package com.meltera.idp4.domain;

import com.meltera.idp4.net.response.BaseResponse;

/**
 * Reply to the forgotten-password code request; codeUuid names the code sent, for the next steps.
 */
public class GetForgetPswCodeResponse extends BaseResponse {

    private String codeUuid;

    public String getCodeUuid() {
        return codeUuid;
    }
}
