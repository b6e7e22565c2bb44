package com.privilin.hmcp.rtc.widgets;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.utils.LogUtils;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG;
    protected static final GamePadId[] __GAME_PAD_LIST;

    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected ConcurrentHashMap<String, String> mapModeEventMap;
    protected ArrayList<Integer> fnList;
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;
    protected FPoint dpadPoint;
    protected boolean mFnDown;
    protected boolean morePointIsRun;
    protected String mappingVersion;
    protected ButtonMappings mCurrentButtonMappings;
    protected boolean gamepadEventDetected;
    protected PointCoord mTrackBallL;
    protected PointCoord mTrackBallR;
    protected PointCoord mTrackBallRZ;
    protected PointCoord buttonDirection;

    protected void mappingProcessKey(final KeyEvent event, final int action) {
        LogUtils.e(TAG, "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        // An empty mappingVersion selects the ButtonMappings layout; any other value selects
        // mappingEventMap.
        if (TextUtils.isEmpty(mappingVersion)) {
            processKey(event, action);
        } else {
            processKey2(event, action);
        }
    }

    protected PointCoord getMapPointCoord(int keyCode) {
        PointCoord pointCoord = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                pointCoord = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                pointCoord = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                pointCoord = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                pointCoord = mCurrentButtonMappings.buttonY;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                pointCoord = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                pointCoord = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                pointCoord = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                pointCoord = mCurrentButtonMappings.buttonR2;
                break;
            // 994..997 are the program's own codes for the direction buttons
            case 997:
                pointCoord = mCurrentButtonMappings.buttonUp;
                break;
            case 996:
                pointCoord = mCurrentButtonMappings.buttonDown;
                break;
            case 995:
                pointCoord = mCurrentButtonMappings.buttonLeft;
                break;
            case 994:
                pointCoord = mCurrentButtonMappings.buttonRight;
                break;
            default:
                break;
        }
        return pointCoord;
    }

    // action: 1 = press, 2 = release
    public boolean processKey(KeyEvent event, int action) {
        // Only the first event of a key counts, so auto-repeat does not send the press again.
        if (event.getRepeatCount() == 0) {
            if (null != mCurrentButtonMappings) {
                int keyCode = event.getKeyCode();
                // The Fn button only toggles the Fn state
                if (mCurrentButtonMappings.buttonFn == keyCode) {
                    if (action == 1) {
                        mFnDown = true;
                    } else {
                        mFnDown = false;
                    }
                    return true;
                }
                PointCoord movePointCoord = getMapPointCoord(keyCode);

                // Keys without a mapping are not consumed.
                if (movePointCoord == null) return false;
                if (movePointCoord != null && mTrackBallR == null) {
                    if (action == 1) {
                        // Same single-owner rule as in sendMappingEvent, but keyed by the event's
                        // key code.
                        if (mTrackBallRZ.keyCode == 0) {
                            mTrackBallRZ.oX = movePointCoord.x;
                            mTrackBallRZ.oY = movePointCoord.y;
                            mTrackBallRZ.x = movePointCoord.x;
                            mTrackBallRZ.y = movePointCoord.y;
                            mTrackBallRZ.keyCode = keyCode;
                        }
                    } else if (action == 2) {
                        if (mTrackBallRZ.keyCode == keyCode) {
                            mTrackBallRZ.keyCode = 0;
                            sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                            cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                            return true;
                        }
                    }
                }
                boolean isok = sendMotionEvent(action, movePointCoord);
                if (isok) {
                    cacheModeMapEvent(action, movePointCoord.x, movePointCoord.y, null);
                }
                return isok;
            }
        }
        return false;
    }

    protected boolean MappingEventMapIsEmpty() {
        return null == mappingEventMap || mappingEventMap.isEmpty();
    }

    /**
     * Cache key is the two floats concatenated, e.g. x=0.5, y=0.25 gives "0.50.25", so a release
     * at the same position finds the entry stored by the press.
     */
    protected void cacheModeMapEvent(int action, float x, float y, PointCoord point) {
        String key = "" + x + y;
        if (action == 1) {
            if (null == point) {
                // The press is cached as a ready release command, e.g. "mouse:2:0.5000,0.2500", so
                // clearMapModeEvent can send it unchanged to let go of the touch.
                String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(key, value);
            } else if (point == buttonDirection) {
                mapModeEventMap.put("dpadDirection", key);
            } else if (point == mTrackBallL) {
                mapModeEventMap.put("trackBallL", key);
            } else if (point == mTrackBallR) {
                mapModeEventMap.put("trackBallR", key);
            }
        } else if (action == 2) {
            if (null == point) {
                mapModeEventMap.remove(key);
            } else if (point == buttonDirection) {
                mapModeEventMap.remove("dpadDirection");
            } else if (point == mTrackBallL) {
                mapModeEventMap.remove("trackBallL");
            } else if (point == mTrackBallR) {
                mapModeEventMap.remove("trackBallR");
            }
        }
    }

    protected void cacheModeMapEvent2(int action, float x, float y, int fnKeyCode) {
        if (action == 1) {
            String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(fnKeyCode, value);
        } else if (action == 2) {
            mapFnModeEventMap.remove(fnKeyCode);
        }
    }

    /**
     * Used when mappingVersion is set. Fn keys are kept in fnList in press order; Fn keys and
     * repeats always return false, and other keys also return false once handled.
     */
    public boolean processKey2(KeyEvent event, int action) {
        if (event.getRepeatCount() != 0) return false;
        if (MappingEventMapIsEmpty()) return false;
        int keyCode = event.getKeyCode();

        PointCoord movePointCoord = mappingEventMap.get(keyCode);
        if (movePointCoord == null) return false;
        if (movePointCoord.isFn) {
            if (action == 1) {
                mFnDown = true;
                fnList.add(keyCode);
            } else {
                // Only the oldest held Fn key is popped on release; Fn mode stays on until fnList
                // is empty.
                if (fnList.size() > 0 && fnList.get(0) == keyCode) {
                    fnList.remove(0);
                    cleanFnModeMapEvent(keyCode, true);
                }
                if (fnList.isEmpty()) {
                    mFnDown = false;
                }
            }
            return false;
        }
        if (action == 1) {

            if (mFnDown) {
                // Fn combinations are keyed as fnKeyCode * 1000 + keyCode
                int fnCombineKeyCode;
                boolean isok = false;
                // Walks from the newest Fn key to the oldest and does not stop at the first match,
                // so every held Fn key with a combination for this key sends its own press.
                // Example: Fn 100 with key 96 looks up 100096.
                for (int i = fnList.size(); i > 0; i--) {
                    fnCombineKeyCode = fnList.get(i - 1) * 1000 + keyCode;
                    if (mappingEventMap.containsKey(fnCombineKeyCode)) {
                        movePointCoord = mappingEventMap.get(fnCombineKeyCode);
                        if (movePointCoord != null && movePointCoord.pointList != null && movePointCoord.pointList.size() > 0 && !morePointIsRun) {
                            sendMorePointEvent(movePointCoord, action);

                        } else if (!morePointIsRun) {
                            sendMappingEvent(movePointCoord, action, fnCombineKeyCode);
                            isok = true;
                        }
                    }
                }
                // Without any sent combination, the plain mapping is pressed. movePointCoord may
                // by now hold the last matched combination rather than the plain key's point.
                if (!isok && !morePointIsRun) {
                    sendMappingEvent(movePointCoord, action, keyCode);
                }
            } else {

                if (movePointCoord != null && movePointCoord.pointList != null && movePointCoord.pointList.size() > 0 && !morePointIsRun) {
                    sendMorePointEvent(movePointCoord, action);
                } else if (!morePointIsRun) {
                    // The cache is keyed by the mapping's own keyCode here, not by the event's.
                    sendMappingEvent(movePointCoord, action, movePointCoord.keyCode);
                }
            }
        } else {
            // A release clears every cached press whose low three digits are this key, plain or
            // combined.
            if (!morePointIsRun) cleanFnModeMapEvent(keyCode, false);
        }
        return false;
    }

    public void processKey2(int keyCode, int actionNew) {
        // actionNew serves as both the KeyEvent action and the mapping action; the new event has a
        // repeat count of 0, so it is never dropped as a repeat.
        KeyEvent keyEvent = new KeyEvent(actionNew, keyCode);
        processKey2(keyEvent, actionNew);
    }

    public boolean sendMorePointEvent(PointCoord morePointCoord, int action) {
        if (action == 1) {
            // Set first so that key and joystick input is ignored while the multi-point sequence
            // runs.
            setMorePointIsRun(true);
            // Every held touch is released before the sequence starts. clearMapModeEvent reads
            // mapModeEventMap, so the map is cleared only after the loop.
            for (String key : mapModeEventMap.keySet()) {
                clearMapModeEvent(key);
            }
            mapModeEventMap.clear();
            for (Integer fnCombineKeyCode : mapFnModeEventMap.keySet()) {
                clearMapModeEvent2(fnCombineKeyCode);
            }
            mapFnModeEventMap.clear();
            new MorePointThread(morePointCoord).start();
        }
        return false;
    }

    protected void clearMapModeEvent(String key) {
        if ("dpadDirection".equals(key)) {
            // Move (3) then release (2) at the stored point ends the held drag where it is.
            sendMotionEvent(3, dpadPoint);
            sendMotionEvent(2, dpadPoint);
        } else if ("trackBallL".equals(key)) {
            sendMotionEvent(3, mTrackBallL);
            sendMotionEvent(2, mTrackBallL);

        } else if ("trackBallR".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);

        } else if ("trackBallRMove".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);

        } else if ("morePointMove".equals(key)) {
            // This entry holds only the coordinates, so the move and release commands are built
            // around it.
            String command = String.format(Locale.US, "mouse:%d:%s", 3, mapModeEventMap.get(key));
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, command);

            command = String.format(Locale.US, "mouse:%d:%s", 2, mapModeEventMap.get(key));
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, command);
        } else {
            // Other entries already hold the full "mouse:2:..." release command cached on press.
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, mapModeEventMap.get(key));
        }
    }

    protected void setMorePointIsRun(boolean is) {
        morePointIsRun = is;
    }

    protected void cleanFnModeMapEvent(int fnCombineKeyCode, boolean isDisableFn) {
        LogUtils.d(TAG, "cleanFnModeMapEvent keycode:" + fnCombineKeyCode + " isfn" + isDisableFn);

        ArrayList<Integer> removeList = new ArrayList<>();
        int realKeyCode;
        for (Integer keyCodeCombine : mapFnModeEventMap.keySet()) {
            // Combined codes split as fnKeyCode * 1000 + keyCode, e.g. 100096 / 1000 = 100 and
            // 100096 % 1000 = 96. A plain code below 1000 matches itself through % 1000.
            realKeyCode = isDisableFn ? keyCodeCombine / 1000 : keyCodeCombine % 1000;
            if (fnCombineKeyCode == realKeyCode && !isDisableFn) {
                removeList.add(keyCodeCombine);
            }
        }
        if (removeList.size() < 1) return;
        for (Integer rkeyCodeCombine : removeList) {
            PointCoord pointCoord = mappingEventMap.get(rkeyCodeCombine);
            // Each matched entry is released through the same path that pressed it, which also
            // removes it from mapFnModeEventMap.
            sendMappingEvent(pointCoord, 2, rkeyCodeCombine);
        }
    }

    protected boolean sendMappingEvent(PointCoord movePointCoord, int action, int keyCode) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + movePointCoord + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        // With no right trackball, mTrackBallRZ follows the first held mapped key, and later
        // presses do not replace it until that key is released. mTrackBallRZ must be non-null
        // here.
        if (movePointCoord != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = movePointCoord.x;
                    mTrackBallRZ.oY = movePointCoord.y;
                    mTrackBallRZ.x = movePointCoord.x;
                    mTrackBallRZ.y = movePointCoord.y;
                    mTrackBallRZ.keyCode = movePointCoord.keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == movePointCoord.keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    // The release is sent at mTrackBallRZ's current x,y, which may have moved
                    // since the press, so the positional cache is cleared there as well.
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
                    LogUtils.d(TAG, "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }

        boolean isok = sendMotionEvent(action, movePointCoord);
        if (isok && movePointCoord != null) {

            cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
            LogUtils.d(TAG, "cacheModeMapEvent2");

        }
        return isok;
    }

    /**
     * Unlike sendMappingEvent, this skips the mTrackBallRZ tracking. The cache is updated only
     * after a send, so movePointCoord is non-null there.
     */
    protected boolean sendKeboardEvent(PointCoord movePointCoord, int action, int keyCode) {
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + movePointCoord + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        boolean isok = sendMotionEvent(action, movePointCoord);
        if (isok) {
            cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return isok;
    }

    protected void clearMapModeEvent2(int fnCombineKeyCode) {
        String key = mapFnModeEventMap.get(fnCombineKeyCode);
        HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, key);
    }


    /**
     * A null point sends nothing and reports false, which callers use to skip caching.
     */
    protected boolean sendMotionEvent(int action, PointCoord movePointCoord) {
        if (movePointCoord != null) {
            sendMotionEvent(action, new FPoint(movePointCoord.x, movePointCoord.y));
            return true;
        } else {
            return false;
        }

    }

    protected boolean isGamePad(UsbDevice device) {
        // Known vendor and product pairs are checked first; otherwise any HID interface counts as
        // a gamepad.
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == device.getVendorId() && gamePadId.productId == device.getProductId()) {
                return true;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            // Mouse input is reported even while a multi-point sequence runs.
            sendInputDevice(2, 1);
        }

        if (this.morePointIsRun) return false;

        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!gamepadEventDetected) {
                // Retried on each joystick move until the instance accepts "startGamePad:".
                gamepadEventDetected = sendMessageToInstance("startGamePad:");
            }
            sendInputDevice(3, 1);
            // Process all historical movement samples in the batch
            final int historySize = event.getHistorySize();
            // Process the movements starting from the
            // earliest historical position in the batch
            for (int i = 0; i < historySize; i++) {
                processJoystickInput(event, i);
            }
            // Process the current movement sample in the batch (position -1)
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

}
