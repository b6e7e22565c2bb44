/*
 * All state is static: the settled height, a weak reference to the watched decor view, and its
 * layout listener. setListener detaches the previous listener, settles the height, and registers a
 * global layout listener that compares each new visible height with the settled one. Only a change
 * past the threshold resets the settled height and calls back.
 */
package com.privilin.hmcp.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Watches the soft keyboard through the visible height of an Activity's decor view. A drop of more
 * than a fifth of the settled height is the keyboard showing; a rise as large is the keyboard
 * leaving the window, gone or floating. Only the last setListener watches.
 */
public class SoftKeyBoardListener {
    private static final String TAG = "SoftKeyBoardListener";

    /**
     * The settled visible height, taken at setListener; 0 from clearVisibleHeight to the next layout.
     */
    private static int rootViewVisibleHeight;
    /**
     * Weak, so this static field does not keep a finished Activity's views alive. removeListener
     * needs it to detach the old listener.
     */
    private static WeakReference<View> sRootView;
    private static ViewTreeObserver.OnGlobalLayoutListener sLayoutListener;

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final View rootView = activity.getWindow().getDecorView();
        removeListener();
        // Can be 0 if the view has no frame yet, in which case the first layout settles it.
        rootViewVisibleHeight = visibleHeight(rootView);
        sLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int visibleHeight = visibleHeight(rootView);
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                int shrink = rootViewVisibleHeight - visibleHeight;
                // The threshold is an integer fifth of the settled height. With a settled height
                // of 2000, changes up to 400 are ignored, so going from 2000 to 1900 is ignored
                // and the settled height stays 2000.
                if (Math.abs(shrink) <= rootViewVisibleHeight / 5) {
                    return;
                }
                // Settles on the new height, so the next comparison and its threshold use it.
                // Going from 2000 to 1200 reports 800. Going back to 2000 then gives minus 800,
                // which is past 1200 / 5 = 240, so keyBoardFlowMode is called.
                rootViewVisibleHeight = visibleHeight;
                LogUtils.d(TAG, "visible height " + visibleHeight + ", change " + shrink);
                if (shrink > 0) {
                    listener.keyBoardShowHeight(shrink);
                } else {
                    listener.keyBoardFlowMode();
                }
            }
        };
        sRootView = new WeakReference<>(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(sLayoutListener);
    }

    /**
     * Forgets the settled height, so the next layout (after a rotation) settles it anew.
     */
    public static void clearVisibleHeight() {
        rootViewVisibleHeight = 0;
    }

    private static int visibleHeight(View rootView) {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }

    private static void removeListener() {
        // If the old view has already been collected, its listener went with it and there is
        // nothing to detach.
        View oldView = sRootView != null ? sRootView.get() : null;
        if (oldView != null) {
            oldView.getViewTreeObserver().removeOnGlobalLayoutListener(sLayoutListener);
        }
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShowHeight(int height);

        void keyBoardFlowMode();
    }
}
