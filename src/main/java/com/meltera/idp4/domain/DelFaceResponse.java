package com.meltera.idp4.domain;

/**
 * Face service reply to deleting a person: success, and how many faces went with it.
 */
public class DelFaceResponse {

    public boolean success;

    public int deleted;
}
