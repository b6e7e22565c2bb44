/*
 * Supplies Android Resources through a lazily created shared instance, using either the
 * application's own resources or resources loaded from a separate file path. init builds the
 * Resources once, and later init calls are ignored whatever path they pass. The static getString
 * and getResources read that shared instance and return an empty string or null before it exists.
 * getResourceString rebuilds the Resources from the saved application context and path when they
 * are missing.
 */
package com.privilin.hmcp.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.privilin.hmcp.utils.LogUtils;

import java.lang.reflect.Method;

public class ResourceManager {
    private static ResourceManager mResourceManager;
    private Resources mResources;
    private Context mContext;
    public final static String TAG = "ResourceManager";

    public static ResourceManager getInstance() {
        // Creates the instance on first call without synchronisation.
        if (mResourceManager == null) mResourceManager = new ResourceManager();

        return mResourceManager;
    }

    public static String getString(int res) {
        // Returns an empty string when getInstance has never been called.
        return mResourceManager != null ? mResourceManager.getResourceString(res) : "";
    }

    public static Resources getResources() {
        return mResourceManager != null ? mResourceManager.mResources : null;
    }

    private String resPath;

    public void init(Context context, String path) {
        // Once Resources exist, the new path is ignored, so the first successful init decides
        // which resources are used.
        if (!hasInit()) {
            mResources = getResources(context, path);
            LogUtils.i(TAG, "ResourceManager init success! resPath= " + path);
        } else {
            LogUtils.i(TAG, "ResourceManager already init! resPath= " + path);
        }
    }

    private boolean hasInit() {
        return mResourceManager != null && mResourceManager.mResources != null;
    }

    private ResourceManager() {
    }

    @SuppressLint("PrivateApi")
    private AssetManager createAssetManager(String path) {
        AssetManager assetManager = null;
        try {
            // 实例化AssetManager
            assetManager = AssetManager.class.newInstance();
            // 获取AssetManager的addAssetPath()的方法
            Method method = null;
            try {
                // addAssetPath is not public API, so it is looked up by reflection; if that fails,
                // the asset manager is returned without the path, and if instantiation fails, null
                // is returned.
                method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                // 把自己 的resources路径添加到AssetManager
                method.invoke(assetManager, path);
            } catch (Throwable e1) {
                System.out.println("debug:createAssetManager :" + e1.getMessage());
                e1.printStackTrace();

            }
        } catch (Throwable e) {
            System.out.println("debug:createAssetManager :" + e.getMessage());
            e.printStackTrace();
        }
        return assetManager;
    }

    @SuppressLint("NewApi")
    private Resources getResources(Context context, String path) {
        if (context == null) {
            LogUtils.d(TAG, "context can not be null!,return");
            return null;
        }
        // Keeps the application context, not the caller's context, together with the path so
        // getResourceString can rebuild the Resources later.
        mContext = context.getApplicationContext();
        resPath = path;
        if (TextUtils.isEmpty(path)) {
            mResources = mContext.getResources();
        } else {
            // Uses the application's display metrics and configuration, so the loaded resources
            // resolve qualifiers the same way the app does.
            mResources = new Resources(createAssetManager(path), mContext.getResources().getDisplayMetrics(), mContext.getResources().getConfiguration());
        }
        return mResources;
    }

    private String getResourceString(int res) {
        if (mResources != null) {
            return mResources.getString(res);
        } else if (mContext != null) {
            if (TextUtils.isEmpty(resPath)) {
                mResources = mContext.getResources();
            } else {
                mResources = getResources(mContext, resPath);
            }
            return mResources.getString(res);
        } else return "";
    }

}
