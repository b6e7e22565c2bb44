// Stand-in for the cloud-game client SDK's key event listener.
package com.migu.tob.cloudgame.listener;

import android.view.KeyEvent;

public interface OnKeyEventListener {

    void onKeyEvent(int keyCode, KeyEvent e);
}
