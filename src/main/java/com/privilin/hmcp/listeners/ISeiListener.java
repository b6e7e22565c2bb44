package com.privilin.hmcp.listeners;

/** Receives the SEI data of the video stream. */
public interface ISeiListener {
}
