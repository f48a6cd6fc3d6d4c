package com.meltera.idp4.domain;

import com.meltera.idp4.net.response.BaseResponse;

/**
 * Reply to the invitation sign-up: on "0" the company binding, encrypted as {authKey, info}.
 */
public class InviteRegisterResponse extends BaseResponse {

    public String authKey;

    public String info;
}
