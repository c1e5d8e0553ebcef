/*
 * Stand-in for the Unity engine's player activity, which the game's activity extends. Here it is
 * a plain Activity; the engine's view and lifecycle are not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
