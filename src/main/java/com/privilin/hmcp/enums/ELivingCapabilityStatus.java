/*
 * A three-state answer for the living capability: unknown, supported or unsupported.
 */
package com.privilin.hmcp.enums;

public enum ELivingCapabilityStatus {
    UNKNOWN,
    SUPPORTED,
    UNSUPPORTED
}
