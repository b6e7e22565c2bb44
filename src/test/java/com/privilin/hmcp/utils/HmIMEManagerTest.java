/*
 * Tests the HmIMEManager singleton against Robolectric's input method shadow and
 * ShadowKeyboardDisplay. The Config makes Robolectric instrument this package so the shadow
 * applies to it. Tests set ShadowKeyboardDisplay.keyboardHeight, force a relayout and idle the
 * main looper, then check what the keyboard listener was told. setUp releases the singleton and
 * zeroes the height, because both are static and would otherwise carry from one test to the next.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.privilin.hmcp.beans.IMEListMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyboardDisplay.class, instrumentedPackages = "com.privilin.hmcp.utils")
public class HmIMEManagerTest {
    /**
     * Heights go in as Integers, beside the "flow" and "error" markers, so one list checks the
     * order of all callbacks.
     */
    private final List<Object> events = new ArrayList<>();
    private final HmIMEManager.HmKeyBoardListener listener = new HmIMEManager.HmKeyBoardListener() {
        @Override
        public boolean onKeyBoardShowHeight(int value) {
            events.add(value);
            return true;
        }

        @Override
        public void onKeyBoardFlowMode() {
            events.add("flow");
        }

        @Override
        public boolean onKeyBoardHide() {
            return true;
        }

        @Override
        public void onError() {
            events.add("error");
        }
    };

    @Before
    public void setUp() {
        HmIMEManager.release();
        ShadowKeyboardDisplay.keyboardHeight = 0;
    }

    @Test
    public void showsHidesTogglesAndWatchesTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        ShadowInputMethodManager imm = shadowOf(activity.getSystemService(InputMethodManager.class));
        HmIMEManager ime = HmIMEManager.getInstance();

        // The manager finds the activity set up above without being given it.
        assertSame(activity, ime.getCurrentActivity());
        assertTrue(ime.showInput(editText));
        assertTrue(imm.isSoftInputVisible());
        assertTrue(ime.hideInput());
        assertFalse(imm.isSoftInputVisible());
        assertTrue(ime.toggleInput());
        assertTrue(imm.isSoftInputVisible());
        assertTrue(ime.showInputNoFocus());
        assertTrue(imm.isSoftInputVisible());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // After attaching a second activity and the listener, a relayout with a height of 300 must
        // give exactly one onKeyBoardShowHeight(300).
        ime.setAttachContext(other);
        ime.setKeyBoardListener(listener);
        ShadowKeyboardDisplay.keyboardHeight = 300;
        other.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(300), events);
        assertTrue(ime.isShowInput());
        // When the height drops back to 0, the listener hears flow mode.
        ShadowKeyboardDisplay.keyboardHeight = 0;
        other.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(300, "flow"), events);
        assertTrue(ime.hideInput());
        assertFalse(ime.isShowInput());
    }

    @Test
    public void answersFalseWithNoActivity() {
        HmIMEManager ime = HmIMEManager.getInstance();
        // No activity exists in this test after the release in setUp, so every call returns false,
        // and setting the listener calls onError once.
        assertFalse(ime.showInput(null));
        assertFalse(ime.hideInput());
        assertFalse(ime.toggleInput());
        ime.setKeyBoardListener(listener);
        assertEquals(List.of("error"), events);
    }

    @Test
    public void fastCallsAreThoseWithin500msOfTheLastCall() {
        HmIMEManager ime = HmIMEManager.getInstance();
        // The four calls come at 500, 999, 1498 and 1998 ms, gaps of 499, 499 and 500. The second
        // 499 gap still counts as fast, so the window is measured from the last call, and a gap of
        // 500 is not fast.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(ime.isFastCall());
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertTrue(ime.isFastCall());
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertTrue(ime.isFastCall());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(ime.isFastCall());
    }

    @Test
    public void imeListBeanLeavesAbsentKeysNull() throws Exception {
        // A JSON object with only type and code leaves event, payload and message null, and a null
        // object gives a null bean.
        IMEListMessage bean = HmIMEManager.getInstance().toIMEListBean(new JSONObject("{\"type\":\"ime\",\"code\":\"1\"}"));
        assertEquals("ime", bean.type);
        assertEquals("1", bean.code);
        assertNull(bean.event);
        assertNull(bean.payload);
        assertNull(bean.message);
        assertNull(HmIMEManager.getInstance().toIMEListBean(null));
    }
}
