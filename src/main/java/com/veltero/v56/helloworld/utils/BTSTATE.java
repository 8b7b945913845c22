/*
 * Link states that UartService tracks and MyGeckoEvent sends to the page by name.
 */
package com.veltero.v56.helloworld.utils;

public enum BTSTATE {
    BT_CONNECTED,
    BT_DISCONNECTED
}
