/*
 * Singleton that shows, hides and toggles the soft keyboard for one Activity. The Activity is held
 * weakly; once it is cleared, the framework's ActivityThread is read by reflection to find the
 * running Activity. A keyboard-shown flag is set from the keyboard listener's return value and
 * cleared by hideInput. The class also throttles rapid calls through a shared timestamp, maps
 * org.json objects to IME message beans, and reads the package of the current input method.
 */
package com.privilin.hmcp.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.privilin.hmcp.beans.IMEListMessage;
import com.privilin.hmcp.beans.IMESwitchMessage;
import com.privilin.hmcp.countly.CountlyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 管理键盘的弹出、收起等操作，单例实现，可将界面Activity与之绑定
 */
public class HmIMEManager {
    public static final String CODE_FAIL = "0";
    public static final String CODE_SUCCESS = "1";
    public static final String ERROR_CODE_NOT_ENABLE = "1001";
    public static final String ERROR_CODE_NOT_SUPPORT = "1002";
    public static final String ERROR_CODE_OTHER = "1003";

    /**
     * Minimum gap in milliseconds that isFastCall requires. lastCallTime is static, so this window
     * is shared by all callers.
     */
    private static final int MIN_CALL_INTERVAL = 500;
    private static long lastCallTime;

    public static String TAG = HmIMEManager.class.getSimpleName();

    public static int LOCAL_TYPE_IDLE = 0;
    public static int LOCAL_TYPING = 1;

    public static final int IME_SWITCH_FAIL = 0;
    public static final int IME_SWITCH_SUCCESS = 1;
    public static final int IME_SWITCHING = 2;

    private static HmIMEManager mHmIMEManager;
    /**
     * Held weakly so the manager does not keep a finished Activity alive. When the reference is
     * cleared, getCurrentActivity looks the Activity up again.
     */
    private WeakReference<Activity> mAttachContext;
    /**
     * Keyboard-shown flag. It is set from HmKeyBoardListener.onKeyBoardShowHeight and cleared only
     * by a successful hideInput.
     */
    private boolean mIsShwoInput = false;
    private int mShowInputOffset = 0;

    private HmIMEManager() {

    }

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static HmIMEManager getInstance() {
        if (mHmIMEManager == null) {
            synchronized (HmIMEManager.class) {
                if (mHmIMEManager == null) {
                    mHmIMEManager = new HmIMEManager();
                }
            }
        }
        return mHmIMEManager;
    }

    public Activity getCurrentActivity() {

        // Resolves the Activity again when none is attached or the weak reference has been
        // cleared. If reflection throws, the old reference stays and the error is recorded, so the
        // result can be null.
        if (mAttachContext == null || mAttachContext.get() == null) {
            try {
                mAttachContext = new WeakReference<>(HmIMEManager.getGlobleActivity());
            } catch (Exception e) {
                e.printStackTrace();
                CountlyUtil.recordErrorEvent("getGlobleActivity error:" + e.getMessage());
            }

        }
        return mAttachContext != null ? mAttachContext.get() : null;
    }

    /**
     * 设置当前操作使用的上下文
     */
    public void setAttachContext(Activity attachContext) {
        // A null argument is ignored, and the previous reference is kept.
        if (attachContext != null) {
            mAttachContext = new WeakReference<>(attachContext);
        }
    }

    /**
     * 弹出键盘
     */
    public boolean showInput(final EditText editText) {
        LogUtils.i(TAG, "键盘 弹出开始============>");
        try {
            Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                CountlyUtil.recordErrorEventRaw("弹出键盘失败：getCurrentActivity=null");
                return false;
            }
            final InputMethodManager inputMethodManager = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The EditText is made focusable and focused first, because showSoftInput targets the
            // view that should receive the text.
            if (editText != null) {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();

                if (inputMethodManager != null) {
                    //选择强制弹出键盘
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    //弹出后延迟调用requestLayout()并重新获取焦点
                    final View rootView = currentActivity.getWindow().getDecorView();
                    // 500 ms after the request, the decor view is laid out again and the EditText
                    // asks for focus again.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (rootView != null) {
                                rootView.requestLayout();
                                editText.requestFocus();
                            }

                        }
                    }, 500);
                    return true;
                } else {
                    // In the EditText path, a missing InputMethodManager fails without a log line,
                    // unlike the decor-view branch below.
                    return false;
                }
            } else {
                //editText为空时，由根布局获取焦点并弹出键盘

                //获取Activity中的根布局
                View rootView = currentActivity.getWindow().getDecorView();
                // With no EditText, the window's decor view takes focus and becomes the target of
                // the keyboard request.
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(rootView, InputMethodManager.SHOW_FORCED);
                } else {
                    LogUtils.e(TAG, "弹出键盘失败：InputMethodManager=null");
                    return false;
                }

            }
            // Reached only from the decor-view branch. mIsShwoInput is not set by showInput; it
            // follows the keyboard listener instead.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "弹出键盘报错:" + e.getMessage());
            return false;
        }
    }

    /**
     * 键盘收起
     */
    public boolean hideInput() {
        LogUtils.i(TAG, "键盘 收起开始============>");
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                CountlyUtil.recordErrorEventRaw("键盘收起失败:activity==null");
                return false;
            }
            InputMethodManager inputmgr = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // peekDecorView returns null when no decor view exists yet. In that case nothing is
            // hidden and false is returned, and no decor view is created.
            View view = currentActivity.getWindow().peekDecorView();
            if (null != view && inputmgr != null) {
                inputmgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                mIsShwoInput = false;
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "弹出收起报错:" + e.getMessage());
            return false;
        }
    }

    /**
     * 键盘显示状态切换
     */
    public boolean toggleInput() {
        try {
            boolean isToggole = false;

            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                return false;
            }
            InputMethodManager inputmgr = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputmgr != null) {
                isToggole = true;
                // toggleSoftInput flips whatever the current state is. The return value only means
                // the request was made, not that the keyboard ended up shown.
                inputmgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            return isToggole;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 键盘收起并切换
     */
    public boolean showInputNoFocus() {
        // Hides first, so the toggle that follows starts from a closed keyboard.
        hideInput();
        return toggleInput();
    }

    /**
     * @return Activity 获取当前Activity的方法
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws NoSuchFieldException
     */
    public static Activity getGlobleActivity() throws ClassNotFoundException,
            IllegalArgumentException, SecurityException,
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, NoSuchFieldException {

        // 获取ActivityThread实例对象
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        // Reads the framework's internal ActivityThread and its map of activity records. Returns
        // the Activity of the first record whose paused flag is false, or null if all are paused.
        // A missing class, method or field surfaces as one of the declared exceptions.
        Object currentActivityThread = activityThread.getMethod(
                "currentActivityThread").invoke(null);
        // 获取ActivityThread里面原有的mActivities变量
        java.lang.reflect.Field activitiesField = activityThread
                .getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
        // 从ActivityThread里面获取mActivities的实例
        Map<Object, Object> activities = (Map<Object, Object>) activitiesField
                .get(currentActivityThread);

        // Which resumed Activity counts as first depends on the map's iteration order.
        for (Object activityRecord : activities.values()) {
            Class<?> activityRecordClass = activityRecord.getClass();

            // 获得pause状态
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);

            // 返回第一个未暂停的Activity
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(activityRecord);
            }
        }
        return null;
    }


    /**
     * Returns the cached flag, not a live query of the input method.
     */
    public boolean isShowInput() {
        LogUtils.i(TAG, "键盘弹出状态:" + mIsShwoInput);
        return mIsShwoInput;
    }

    /**
     * 设置挤压过去的高度
     */
    public void setInputOffset(int needOffsetM) {
        // Only stored here; callers read it back with getInputOffset.
        mShowInputOffset = needOffsetM;
    }

    public int getInputOffset() {
        return mShowInputOffset;
    }

    public void setKeyBoardListener(final HmKeyBoardListener listener) {
        try {
            // Registers on the Activity from getCurrentActivity. Each reported height updates
            // mIsShwoInput from the listener's return value, and any exception during registration
            // goes to listener.onError.
            SoftKeyBoardListener.setListener(getCurrentActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardShowHeight(int height) {
                    mIsShwoInput = listener.onKeyBoardShowHeight(height);
                }

                @Override
                public void keyBoardFlowMode() {
                    listener.onKeyBoardFlowMode();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError();
        }
    }

    public static void release() {
        // The next getInstance builds a new instance with no Activity, a cleared flag and offset
        // 0. lastCallTime is static and survives this.
        if (mHmIMEManager != null) {
            mHmIMEManager = null;
        }
    }

    public boolean isFastCall() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean isFastCall;
        // Example: calls at 1000 ms and 1300 ms are 300 ms apart, which is under 500, so the
        // second is fast. The timestamp is updated either way, so calls kept 400 ms apart stay
        // fast indefinitely. The first call compares against 0 and is not fast.
        if (currentTimeMillis - lastCallTime < MIN_CALL_INTERVAL) {
            isFastCall = true;
        } else {
            isFastCall = false;
        }
        lastCallTime = currentTimeMillis;
        return isFastCall;
    }

    public IMEListMessage toIMEListBean(JSONObject object) {
        if (object == null) {
            return null;
        } else {
            IMEListMessage bean = new IMEListMessage();
            // optString with a null fallback turns a missing key into null rather than an empty
            // string.
            bean.type = object.optString("type", null);
            bean.event = object.optString("event", null);
            bean.payload = object.optString("payload", null);
            bean.code = object.optString("code", null);
            bean.message = object.optString("message", null);
            return bean;
        }
    }

    /**
     * Same mapping as toIMEListBean, but payload is not read.
     */
    public IMESwitchMessage toIMESwitchBean(JSONObject object) {
        if (object == null) {
            return null;
        } else {
            IMESwitchMessage bean = new IMESwitchMessage();
            bean.type = object.optString("type", null);
            bean.setEvent(object.optString("event", null));

            bean.setCode(object.optString("code", null));
            bean.setMessage(object.optString("message", null));
            return bean;
        }
    }



    /**
     * 获取当前手机中正在使用的输入法包名
     * 可能会返回空
     *
     * @return 输入法包名
     */
    public String getInputMethodName() {

        String id = "";
        try {
            Context currentActivity = getCurrentActivity();

            if (currentActivity != null) {
                // The setting holds a component id of the form package/class. It is null when
                // unset, and that null is returned unchanged.
                id = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            }

            if (!TextUtils.isEmpty(id)) {
                // Keeps only the part before the first '/', which is the package. The result stays
                // an empty string when no Activity is found or an error occurs before the lookup.
                id = id.split("/")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getInputMethodName error" + e.getMessage());
        }
        return id;
    }

    /**
     * Receives keyboard events. The return value of onKeyBoardShowHeight becomes the manager's
     * shown flag. onKeyBoardHide is called by HmcpInputConnection once the keyboard is judged
     * closed, and onError reports a failed listener registration.
     */
    public interface HmKeyBoardListener {
        boolean onKeyBoardShowHeight(int value);

        void onKeyBoardFlowMode();

        boolean onKeyBoardHide();

        void onError();
    }

}
