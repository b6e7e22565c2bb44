/*
 * An immutable id pair; it does not override equals or hashCode, so two instances with the same
 * ids are not equal.
 */
package com.privilin.hmcp.beans;

/**
 * A USB vendor and product id pair that is known to be a gamepad.
 */
public class GamePadId {
    public final int vendorId;
    public final int productId;

    public GamePadId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
