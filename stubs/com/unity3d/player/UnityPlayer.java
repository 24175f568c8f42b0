// Stand-in for Unity's player, which Unity brings at run time: it holds the current activity and
// logs each message sent to the game instead of delivering it. Not part of the plugin's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
  public static final String TAG = "Unity";

  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObjectName, String methodName, String message)
  {
    Log.i(TAG, gameObjectName + "." + methodName + "(\"" + message + "\")");
  }
}
