package com.privilin.hmcp.listeners;

/** Receives the video frames that FrameDataProxy hands on. */
public interface HmFrameCallback {
}
