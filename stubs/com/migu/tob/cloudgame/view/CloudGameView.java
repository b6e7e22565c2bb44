// Stand-in for the cloud-game client SDK's video view: the SDK's renderer is not rebuilt, so this is a
// plain View that the layout inflates; it hands key events to its listener.
package com.migu.tob.cloudgame.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.migu.tob.cloudgame.listener.OnKeyEventListener;

public class CloudGameView extends View {

    private Activity activity;
    private boolean backEventEnable;
    private OnKeyEventListener onKeyEventListener;

    public CloudGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void setBackEventEnable(boolean enable) {
        backEventEnable = enable;
    }

    public void setOnKeyEventListener(OnKeyEventListener listener) {
        onKeyEventListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !backEventEnable) {
            return super.dispatchKeyEvent(event);
        }
        if (onKeyEventListener != null) {
            onKeyEventListener.onKeyEvent(event.getKeyCode(), event);
        }
        return true;
    }

    public void onDestroy() {
        activity = null;
        onKeyEventListener = null;
    }
}
