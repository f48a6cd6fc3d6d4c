package com.meltera.idp4.domain;

/**
 * Bus event from the face camera; 0 means the face is already registered or could not be deleted.
 */
public class FaceEvent {

    private final int value;

    public FaceEvent(int value) {
        this.value = value;
    }
}
