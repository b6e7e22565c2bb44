/*
 * Checks that KeyMapUtil.androidKeyCode2PASSKey maps Android keyboard key codes to the listed
 * numbers, and that it gives 0 for any key code outside its table.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapUtilTest {

    @Test
    public void keyboardKeysGetTheirLinuxCodesAndOthersZero() {
        // Each pair is an Android key code and the number expected for it. The expected numbers
        // are Linux input key codes, such as 30 for A and 14 for Backspace, which Android calls
        // KEYCODE_DEL.
        int[][] mapped = {{KeyEvent.KEYCODE_A, 30}, {KeyEvent.KEYCODE_Z, 44}, {KeyEvent.KEYCODE_1, 2},
                {KeyEvent.KEYCODE_0, 11}, {KeyEvent.KEYCODE_F1, 59}, {KeyEvent.KEYCODE_F12, 88},
                {KeyEvent.KEYCODE_DEL, 14}, {KeyEvent.KEYCODE_DPAD_LEFT, 105}, {KeyEvent.KEYCODE_SHIFT_LEFT, 42}};
        for (int[] pair : mapped) {
            // The key's name is the failure message, so a failing assertion names the key that was
            // mapped wrongly.
            assertEquals(KeyEvent.keyCodeToString(pair[0]), pair[1], KeyMapUtil.androidKeyCode2PASSKey(pair[0]));
        }
        // A gamepad button, a media key, the code just after F12 and a negative value all fall
        // outside the table, so each must give 0.
        for (int none : new int[]{KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_F12 + 1, -1}) {
            assertEquals(0, KeyMapUtil.androidKeyCode2PASSKey(none));
        }
    }
}
