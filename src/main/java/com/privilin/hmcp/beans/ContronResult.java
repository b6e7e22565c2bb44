/*
 * Holds the single answer field; pkgName stays null when the answer lacks it.
 */
package com.privilin.hmcp.beans;

/**
 * The answer to a control request: the package name of the game now controlled.
 */
public class ContronResult {
    public String pkgName;
}
