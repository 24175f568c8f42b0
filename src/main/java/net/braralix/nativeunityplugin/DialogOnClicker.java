/*
 * A dialog button listener: on click it sends an empty-string message to the given Unity game
 * object and method through UnityPlayer.UnitySendMessage, then closes the dialog.
 */
package net.braralix.nativeunityplugin;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class DialogOnClicker implements DialogInterface.OnClickListener
{
  private String gameObjectName;
  private String methodName;

  public DialogOnClicker(String aGameObjectName, String aMethodName)
  {
    gameObjectName = aGameObjectName;
    methodName = aMethodName;
  }

  public void onClick(DialogInterface dialog, int which) {
    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "");
    dialog.cancel();
  }
}
