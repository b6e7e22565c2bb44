// Stand-in for the Unity engine's activity: the engine is not rebuilt, so this is a plain Activity
// that PlayActivity can extend and run on.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty in this stub, unlike Unity's UnityPlayerActivity, which creates a UnityPlayer in onCreate
 * and makes it the content view.
 */
public class UnityPlayerActivity extends Activity {
}
