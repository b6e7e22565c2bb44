package com.privilin.hmcp.beans;

/**
 * A tip from the game's meta infos. The views only keep the list, so it declares no members of its
 * own.
 */
public class TipsInfo {
}
