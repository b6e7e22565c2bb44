/*
 * Holds two IME type values, both -1 until something sets them.
 */
package com.privilin.hmcp.beans;

/**
 * The IME type chosen on the client: imeTypeSource is what the app asked for, imeType what is in
 * use. -1 means none.
 */
public class ClientImeType {
    public int imeType = -1;
    public int imeTypeSource = -1;
}
