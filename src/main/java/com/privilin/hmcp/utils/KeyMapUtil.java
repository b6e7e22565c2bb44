/*
 * Builds a single lookup table, PASS_KEYS, indexed by Android key code, in the static initializer,
 * and answers each key with one bounds-checked array read. Letters come from the LETTERS table by
 * position, while digits 1 to 9 and F1 to F10 are filled by arithmetic runs. Every other key comes
 * from the OTHERS pairs, which are written last.
 */
package com.privilin.hmcp.utils;

import android.view.KeyEvent;

/**
 * Android key codes to the instance's key codes, which are the Linux input event codes (KEY_*)
 * of a PC keyboard. Keys without one give 0, and the views send those by name.
 */
public class KeyMapUtil {
    /**
     * Covers indexes 0 through KEYCODE_F12. Every Android code written in the static block must
     * fit in this range, or class initialization fails. Entries left unset stay 0, meaning the key
     * has no code.
     */
    private static final int[] PASS_KEYS = new int[KeyEvent.KEYCODE_F12 + 1];
    /** KEY_A .. KEY_Z. */
    private static final int[] LETTERS = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16,
            19, 31, 20, 22, 47, 17, 45, 21, 44};
    /** Android key code, then its Linux code. */
    private static final int[] OTHERS = {
            KeyEvent.KEYCODE_0, 11,
            KeyEvent.KEYCODE_ESCAPE, 1, KeyEvent.KEYCODE_TAB, 15, KeyEvent.KEYCODE_ENTER, 28,
            KeyEvent.KEYCODE_SPACE, 57, KeyEvent.KEYCODE_DEL, 14, KeyEvent.KEYCODE_FORWARD_DEL, 111,
            KeyEvent.KEYCODE_DPAD_UP, 103, KeyEvent.KEYCODE_DPAD_DOWN, 108,
            KeyEvent.KEYCODE_DPAD_LEFT, 105, KeyEvent.KEYCODE_DPAD_RIGHT, 106,
            KeyEvent.KEYCODE_SHIFT_LEFT, 42, KeyEvent.KEYCODE_SHIFT_RIGHT, 54,
            KeyEvent.KEYCODE_CTRL_LEFT, 29, KeyEvent.KEYCODE_CTRL_RIGHT, 97,
            KeyEvent.KEYCODE_ALT_LEFT, 56, KeyEvent.KEYCODE_ALT_RIGHT, 100,
            KeyEvent.KEYCODE_META_LEFT, 125, KeyEvent.KEYCODE_META_RIGHT, 126, KeyEvent.KEYCODE_CAPS_LOCK, 58,
            KeyEvent.KEYCODE_MINUS, 12, KeyEvent.KEYCODE_EQUALS, 13, KeyEvent.KEYCODE_LEFT_BRACKET, 26,
            KeyEvent.KEYCODE_RIGHT_BRACKET, 27, KeyEvent.KEYCODE_BACKSLASH, 43, KeyEvent.KEYCODE_SEMICOLON, 39,
            KeyEvent.KEYCODE_APOSTROPHE, 40, KeyEvent.KEYCODE_GRAVE, 41, KeyEvent.KEYCODE_COMMA, 51,
            KeyEvent.KEYCODE_PERIOD, 52, KeyEvent.KEYCODE_SLASH, 53,
            KeyEvent.KEYCODE_MOVE_HOME, 102, KeyEvent.KEYCODE_MOVE_END, 107, KeyEvent.KEYCODE_PAGE_UP, 104,
            KeyEvent.KEYCODE_PAGE_DOWN, 109, KeyEvent.KEYCODE_INSERT, 110,
            KeyEvent.KEYCODE_F11, 87, KeyEvent.KEYCODE_F12, 88};

    static {
        for (int i = 0; i < LETTERS.length; i++) {
            // KEYCODE_A to KEYCODE_Z are consecutive, so letter i goes to index KEYCODE_A + i. For
            // example, KEYCODE_C is i = 2 and gets 46.
            PASS_KEYS[KeyEvent.KEYCODE_A + i] = LETTERS[i];
        }
        // KEY_1 .. KEY_9 are 2 .. 10, KEY_F1 .. KEY_F10 are 59 .. 68
        for (int i = 1; i <= 9; i++) {
            // i = 1 gives KEYCODE_1 the value 2. KEYCODE_0 is left to OTHERS, since its value 11
            // does not follow 1 + i.
            PASS_KEYS[KeyEvent.KEYCODE_0 + i] = 1 + i;
        }
        for (int i = 0; i < 10; i++) {
            // F4 is KEYCODE_F1 + 3 and gets 62. F11 and F12 come from OTHERS.
            PASS_KEYS[KeyEvent.KEYCODE_F1 + i] = 59 + i;
        }
        for (int i = 0; i < OTHERS.length; i += 2) {
            // Runs last, so a pair here overrides any earlier entry for the same Android code.
            PASS_KEYS[OTHERS[i]] = OTHERS[i + 1];
        }
    }

    /** The instance's code of the key, 0 for a key it has none for. */
    public static int androidKeyCode2PASSKey(int androidKeyCode) {
        // Codes below 0 or above KEYCODE_F12 give 0 instead of throwing.
        return androidKeyCode >= 0 && androidKeyCode < PASS_KEYS.length ? PASS_KEYS[androidKeyCode] : 0;
    }
}
