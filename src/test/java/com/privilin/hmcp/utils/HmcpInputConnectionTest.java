/*
 * Tests HmcpInputConnection wrapped around an EditText's own input connection, with a keyboard
 * listener and the activity. After finishComposingText, the connection checks
 * ShadowKeyboardDisplay.keyboardHeight 300 ms later and calls onKeyBoardHide if the keyboard has
 * gone. It calls it once per disappearance and never after the listener is cleared.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyboardDisplay.class)
public class HmcpInputConnectionTest {
    /**
     * Counts onKeyBoardHide calls; it is the only state the assertions read.
     */
    private int hides;
    private final HmIMEManager.HmKeyBoardListener listener = new HmIMEManager.HmKeyBoardListener() {
        @Override
        public boolean onKeyBoardShowHeight(int value) {
            return true;
        }

        @Override
        public void onKeyBoardFlowMode() {
        }

        @Override
        public boolean onKeyBoardHide() {
            hides++;
            return true;
        }

        @Override
        public void onError() {
        }
    };

    @Test
    public void tellsOnceThatTheKeyboardHasGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        HmcpInputConnection connection = new HmcpInputConnection(editText.onCreateInputConnection(new EditorInfo()), true, listener, activity);

        // A keyboard still 300 high after the delay must not count as hidden.
        ShadowKeyboardDisplay.keyboardHeight = 300;
        connection.finishComposingText();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, hides);

        // With the height at 0, nothing happens at 299 ms and the hide comes at exactly 300 ms.
        ShadowKeyboardDisplay.keyboardHeight = 0;
        connection.finishComposingText();
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals(0, hides);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, hides);
        // Another finish while the keyboard is still gone must not call the listener a second
        // time.
        connection.finishComposingText();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, hides);

        // Clearing the listener after finishComposingText but before the 300 ms check means the
        // pending check calls nothing.
        HmcpInputConnection cleared = new HmcpInputConnection(editText.onCreateInputConnection(new EditorInfo()), true, listener, activity);
        cleared.finishComposingText();
        cleared.clearHmKeyBoardListener();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, hides);
    }
}
