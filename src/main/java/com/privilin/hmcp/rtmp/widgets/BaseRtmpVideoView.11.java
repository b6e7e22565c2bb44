package com.privilin.hmcp.rtmp.widgets;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.LogUtils;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener
{
    private final static String TAG;

    protected ConcurrentHashMap<String, String> mapModeEventMap;

    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;

    protected ArrayList<Integer> fnList;

    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;

    protected boolean mFnDown;

    protected PointCoord mTrackBallR;
    protected PointCoord mTrackBallRZ;

    protected PointCoord mTrackBallL;
    protected PointCoord buttonDirection;
    protected FPoint dpadPoint;

    protected static final GamePadId[] __GAME_PAD_LIST;
    /** 是否检测到手柄事件 */
    protected boolean gamepadEventDetected;
    protected boolean morePointIsRun;


    protected void cacheModeMapEvent(int actionType, float x, float y, PointCoord c) {
        // The key is the two float strings joined with no separator, so x=0.5, y=0.25 gives
        // "0.50.25". Release must pass the same x and y to find the entry again.
        String k = "" + x + y;

        // Action 1 caches a held point and 2 drops it. A plain point stores its ready-made release
        // message ("mouse:2:…"), which clearMapModeEvent replays later.
        if (actionType == 1) {
            String value = "";
            if (c == null) {
                value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(k, value);
            } else {
                // Identity comparison: only these exact field objects select the fixed keys, and
                // the stored value is then the coordinate key.
                if (c == buttonDirection) {
                    mapModeEventMap.put("dpadDirection", k);
                } else if (c == mTrackBallL) {
                    mapModeEventMap.put("trackBallL", k);
                } else if (c == mTrackBallR) {
                    mapModeEventMap.put("trackBallR", k);
                }
            }
        } else if (actionType == 2) {
            if (c == null) {
                mapModeEventMap.remove(k);
            } else {
                if (c == buttonDirection) {
                    mapModeEventMap.remove("dpadDirection");
                } else if (c == mTrackBallL) {
                    mapModeEventMap.remove("trackBallL");
                } else if (c == mTrackBallR) {
                    mapModeEventMap.remove("trackBallR");
                }
            }

        }
    }

    /**
     * 存储组合键
     */
    protected void cacheModeMapEvent2(int actionType, float x, float y, int fn) {
        if (actionType == 1) {
            String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(fn, value);
        } else if (actionType == 2) {
            mapFnModeEventMap.remove(fn);
        }
    }

    public boolean processKey2(KeyEvent event, int actionType) {
        if ((event.getRepeatCount() == 0)) {
            if (!MappingEventMapIsEmpty()) {
                int keyCode = event.getKeyCode();
                PointCoord pc = mappingEventMap.get(keyCode);
                if (pc == null) {
                    return false;
                }
                if (pc.isFn) {
                    if (actionType == 1) {
                        mFnDown = true;
                        fnList.add(keyCode);
                    } else {
                        // Only releasing the oldest held Fn key removes it from fnList. mFnDown
                        // stays true until the list is empty.
                        if (fnList.size() > 0 && fnList.get(0) == keyCode) {
                            fnList.remove(0);
                            cleanFnModeMapEvent(keyCode, true);
                        }
                        if (fnList.isEmpty()) {
                            mFnDown = false;
                        }
                    }
                    // Fn keys themselves never send a touch event.
                    return false;
                }

                // 组合键
                if (actionType == 1) {
                    if (mFnDown) {
                        boolean flag = false;
                        for (int j = fnList.size(); j > 0; j--) {
                            // A combo code is Fn keyCode * 1000 + keyCode, e.g. Fn 59 with key 29
                            // gives 59029. This only decodes back if keyCode < 1000. Fn keys are
                            // tried from the most recently pressed back to the first.
                            int fnK = fnList.get(j - 1) * 1000 + keyCode;
                            if (mappingEventMap.containsKey(fnK)) {
                                pc = mappingEventMap.get(fnK);
                                /** 多点触控移动的轨迹*/
                                if (pc != null && pc.pointList != null && pc.pointList.size() > 0 && !morePointIsRun) {
                                    sendMorePointEvent(pc, actionType);
                                } else {
                                    if (!morePointIsRun) {
                                        sendMappingEvent(pc, actionType, fnK);
                                        flag = true;
                                    }
                                }
                            }
                        }
                        if (!flag) {
                            /**组合键没有映射时，单独的功能键有映射 */
                            if (!morePointIsRun) {
                                sendMappingEvent(pc, actionType, keyCode);
                            }
                        }
                    } else {
                        /** 多点触控移动的轨迹*/
                        if (pc.pointList != null && pc.pointList.size() > 0 && !morePointIsRun) {
                            sendMorePointEvent(pc, actionType);
                        } else {
                            if (!morePointIsRun) {
                                sendMappingEvent(pc, actionType, pc.keyCode);
                            }
                        }

                    }
                } else {
                    if (!morePointIsRun) {
                        cleanFnModeMapEvent(keyCode, false);
                    }
                }
            }
        }
        // Always returns false, whatever was sent.
        return false;
    }

    /**
     * 模拟按键
     */
    public void processKey2(int keyCode, int actionType) {
        // The synthetic event has repeat count 0. Only its key code is read, so the action it
        // carries does not matter here.
        KeyEvent event = new KeyEvent(actionType, keyCode);
        processKey2(event, actionType);
    }

    public boolean sendMorePointEvent(PointCoord pc, int actionType) {
        if (actionType == 1) {
            // The flag is set first so key and motion handling stop while the multi-point thread
            // runs.
            setMorePointIsRun(true);
            // Every held point is released by replaying its cached message. The maps are cleared
            // only afterwards because clearMapModeEvent reads their values.
            for (String k : mapModeEventMap.keySet()) {
                clearMapModeEvent(k);
            }
            mapModeEventMap.clear();
            for (int fnK : mapFnModeEventMap.keySet()) {
                clearMapModeEvent2(fnK);
            }
            mapFnModeEventMap.clear();

            MorePointThread morePointThread = new MorePointThread(pc);
            morePointThread.start();
        }
        return false;
    }

    protected void clearMapModeEvent(String k) {
        if ("dpadDirection".equals(k)) {
            // The direction keys replay action 3 and then the release 2 on the stored point.
            // "dpadDirection" uses dpadPoint, not buttonDirection.
            sendMotionEvent(3, dpadPoint);
            sendMotionEvent(2, dpadPoint);
        } else if ("trackBallL".equals(k)) {
            sendMotionEvent(3, mTrackBallL);
            sendMotionEvent(2, mTrackBallL);
        } else if ("trackBallR".equals(k)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("trackBallRMove".equals(k)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("morePointMove".equals(k)) {
            // This entry holds bare coordinates, so each action prefix is added here.
            String value = String.format(Locale.US, "mouse:%d:%s", 3, mapModeEventMap.get(k));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, value);

            value = String.format(Locale.US, "mouse:%d:%s", 2, mapModeEventMap.get(k));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, value);
        } else {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapModeEventMap.get(k));
        }
    }

    protected void setMorePointIsRun(boolean b) {
        morePointIsRun = b;
    }

    protected void cleanFnModeMapEvent(int keyCode, boolean isfn) {
        LogUtils.d(TAG, "cleanFnModeMapEvent keycode:" + keyCode + " isfn" + isfn);
        PointCoord pc = null;
        ArrayList<Integer> keyList = new ArrayList<>();
        // Only with isfn false are entries collected: combos whose low three digits equal keyCode
        // (59029 % 1000 = 29). Each is then released with action 2.
        for (int k : mapFnModeEventMap.keySet()) {
            int fn;
            if (isfn) {
                fn = k / 1000;
            } else {
                fn = k % 1000;
            }
            if (keyCode == fn) {
                if (!isfn) {
                    keyList.add(k);
                }
            }

        }
        if (keyList.size() < 1) {
            return;
        }
        for (Integer k : keyList) {
            pc = mappingEventMap.get(k);
            sendMappingEvent(pc, 2, k);
        }
    }




    protected boolean sendMappingEvent(PointCoord pc, int actionType, int fnK) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + fnK + " coord: " + pc + " actionType" + actionType + " mTrackBallR==null：" + (mTrackBallR == null));

        // With no right trackball, mTrackBallRZ remembers the first pressed point. keyCode 0 marks
        // it free, and this path needs mTrackBallRZ to be non-null.
        if (pc != null && mTrackBallR == null) {
            if (actionType == 1) {
                // The press is still sent below even after claiming the slot.
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = pc.x;
                    mTrackBallRZ.oY = pc.y;
                    mTrackBallRZ.x = pc.x;
                    mTrackBallRZ.y = pc.y;
                    mTrackBallRZ.keyCode = pc.keyCode;
                }
            } else if (actionType == 2) {
                if (mTrackBallRZ.keyCode == pc.keyCode) {

                    // The slot is freed before the release is sent. This release returns early, so
                    // the generic release below is skipped for it.
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(actionType, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));

                    cacheModeMapEvent(actionType, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);

                    LogUtils.d(TAG, "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }

        boolean ret = sendMotionEvent(actionType, pc);
        if (ret && pc != null) {
            cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return ret;
    }

    protected boolean sendKeboardEvent(PointCoord pc, int actionType, int fnK) {
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + fnK + " coord: " + pc + " actionType" + actionType + " mTrackBallR==null：" + (mTrackBallR == null));
        boolean ret = sendMotionEvent(actionType, pc);
        if (ret) {
            // ret is true only for a non-null pc, so pc.x is reachable.
            cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return ret;
    }

    protected void clearMapModeEvent2(int k) {
        // Sends the cached release message of a held combo.
        mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapFnModeEventMap.get(k));
    }

    protected boolean sendMotionEvent(int actionType, PointCoord pc) {
        if (pc != null) {
            sendMotionEvent(actionType, new FPoint(pc.x, pc.y));
            return true;
        }
        return false;
    }

    protected boolean isGamePad(UsbDevice device) {
        // Listed vendor/product pairs match first. After that, any device with a HID-class
        // interface counts, which includes keyboards and mice.
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == device.getVendorId()
                    && gamePadId.productId == device.getProductId()) {
                return true;
            }
        }

        // 检测该Usb设备中是否有HID类接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Checked before the multi-point early return, so mouse input is reported even then.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            sendInputDevice(2, 1);
        }
        // While the multi-point thread runs, the event is neither handled nor passed to super.
        if (morePointIsRun) {
            return false;
        }
        // Check that the event came from a joystick
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!gamepadEventDetected) {
                // The flag is set only when the message was sent, so it is retried on later
                // events.
                if (sendMessageToInstance("startGamePad:")) {
                    gamepadEventDetected = true;
                }
            }
            sendInputDevice(3, 1);
            final int historySize = event.getHistorySize();
            // Batched history samples are processed oldest first, then -1 for the current values.
            for (int i = 0; i < historySize; i++) {
                processJoystickInput(event, i);
            }
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);

    }
}
