package com.stunnel.sdk.core;

/**
 * Stand-in for the stunnel SDK's TunnelStatus (not the real SDK): the listener type a tunnel
 * reports its events to. The names `a` are the shrunk ones the app implements.
 */
public class TunnelStatus {

    /** What happened to the tunnel; callers only print it. */
    public enum EVENT_STATUS {
        EVENT_START, EVENT_STOP, EVENT_ERROR
    }

    /** Receives tunnel events with the tunnel's message (e.g. "代理服务启动成功" once the proxy runs). */
    public interface a {
        void a(EVENT_STATUS status, String message);
    }
}
