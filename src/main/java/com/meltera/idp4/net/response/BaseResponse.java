package com.meltera.idp4.net.response;

import java.io.Serializable;

/**
 * Common envelope of the identity server's replies: code ("0" is success on most calls, "200" on
 * a few), message, and the payload under data. Subclasses add their fields at the top level.
 */
public class BaseResponse<T> implements Serializable {

  public String code;

  public String message;

  public T data;

  public T getData() {
    return data;
  }

  @Override public String toString() {
    return "BaseResponse{code='" + code + "', message='" + message + "', data=" + data + '}';
  }
}
