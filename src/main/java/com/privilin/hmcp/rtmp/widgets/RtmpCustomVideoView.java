/*
 * Thin subclass that only forwards the three standard view constructors to
 * BaseRtmpCustomVideoView, so the view can be built in code or inflated from layouts.
 */
package com.privilin.hmcp.rtmp.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class RtmpCustomVideoView extends BaseRtmpCustomVideoView {

    public RtmpCustomVideoView(Context context) {
        super(context);
    }

    public RtmpCustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtmpCustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
