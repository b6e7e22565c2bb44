/*
 * Holds only the player's id, and toString shows just that id, printing null when it is unset.
 */
package com.privilin.hmcp.beans;

/**
 * The user that plays.
 */
public class UserInfo {
    public String userId;

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + "}";
    }
}
