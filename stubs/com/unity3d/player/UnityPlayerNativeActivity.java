// Stand-in for Unity's player activity, which Unity brings at run time: it only makes itself
// UnityPlayer.currentActivity when it is created, as Unity's player does. Not part of the plugin's jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
