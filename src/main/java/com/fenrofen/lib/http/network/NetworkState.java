/*
 * Two-valued connection status: connected or disconnected, nothing in between.
 */
package com.fenrofen.lib.http.network;

public enum NetworkState
{
    NETWORK_STATE_CONNECTED, NETWORK_STATE_DISCONNECTED
}
