/*
 * Three network states: none, Wi-Fi, or a connection other than Wi-Fi.
 */
package com.privilin.hmcp.enums;

public enum NetWorkState {
    NO_NETWORK,
    ISWIFI,
    NOTWIFI
}
