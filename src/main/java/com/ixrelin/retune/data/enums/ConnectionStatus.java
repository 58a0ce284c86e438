/*
 * The four stages of a connection, from not connected to disconnecting.
 */
package com.ixrelin.retune.data.enums;

public enum ConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
