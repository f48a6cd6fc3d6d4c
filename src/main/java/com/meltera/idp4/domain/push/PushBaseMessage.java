package com.meltera.idp4.domain.push;

/**
 * What every push message carries: its type, which the handler acts on, and its text.
 */
public class PushBaseMessage {

    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
