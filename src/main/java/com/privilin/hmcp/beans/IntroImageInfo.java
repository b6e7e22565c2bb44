package com.privilin.hmcp.beans;

/**
 * An intro image from the game's meta infos. The views only keep the first one, so it declares no
 * members of its own.
 */
public class IntroImageInfo {
}
