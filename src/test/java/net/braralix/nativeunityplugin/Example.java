/*
 * Drives the plugin end to end under Robolectric the way the game would, and prints to standard
 * output what each call puts on screen or schedules. It sets up the player activity first, then
 * goes through app info, a toast, the rate-me dialog, a three-button alert, immersive mode and a
 * scheduled notification. After each call that shows something, it idles the main looper so that
 * work queued on the main thread has run before the result is read. At the end it prints every
 * message sent to the game, which UnityPlayer.UnitySendMessage records as log lines under
 * UnityPlayer.TAG.
 */
package net.braralix.nativeunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays Unity's part under Robolectric and prints what the plugin shows. Run it with
 * the README's example command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  /**
   * Prints a dialog as its title, its message and the text of each visible button in positive,
   * neutral, negative order, for example "Dialog: Quit? / Progress since the last save is lost.
   * [Quit] [Save first] [Stay]"; buttons that were never given text stay hidden and are skipped.
   */
  private static void print(AlertDialog dialog)
  {
    StringBuilder buttons = new StringBuilder();
    for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
    {
      if (dialog.getButton(button).getVisibility() == android.view.View.VISIBLE)
      {
        buttons.append(" [").append(dialog.getButton(button).getText()).append(']');
      }
    }
    System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + buttons);
  }

  private static AlertDialog shown()
  {
    // Dialogs the plugin requests exist only after queued main-thread work has run, so idle before
    // taking the newest one; the caller then clicks a button on the returned dialog.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    print(dialog);
    return dialog;
  }

  @Test
  public void run() throws Exception
  {
    // Routes Android log output, including each message that UnityPlayer.UnitySendMessage logs, to
    // standard output as it happens.
    ShadowLog.stream = System.out;
    // Creates, starts and resumes the player activity; its onCreate sets
    // UnityPlayer.currentActivity, so this step must come before any plugin call.
    UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    UnityPlugin plugin = new UnityPlugin();

    System.out.println("Version " + UnityPlugin.getAppVersion() + " of " + UnityPlugin.getAppPackageName()
        + ", up " + plugin.getUptime() + " s");

    plugin.showToast("Level saved", Toast.LENGTH_SHORT);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

    plugin.showRateMe("Rate this game", "Having fun?", "Rate now", "Later", "No, thanks");
    // Presses "Later", the neutral button.
    shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

    plugin.showAlertDialogOkMaybeCancel("GameManager", "OnQuit", "OnSave", "OnStay", "Quit?", "Progress since the last save is lost.",
        "Quit", "Save first", "Stay");
    // Presses "Save first", the neutral button, which should send OnSave to GameManager; the idle
    // that follows lets the click's queued work finish.
    shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    plugin.turnImmersiveModeOn();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Immersive flags: " + activity.getWindow().getDecorView().getSystemUiVisibility());

    plugin.showNotification("Your energy is full again", 3600, "Energy full", "Energy!", 42);
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Fires the alarm's PendingIntent now instead of waiting 3600 s, then idles so the broadcast
    // is handled and notification 42 is posted.
    shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notificationManager).getNotification(42);
    System.out.println("Notification 42: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
        + notification.extras.getString(Notification.EXTRA_TEXT) + " / ticker " + notification.tickerText);

    // Each log line under this tag is one message the plugin sent to the game.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
    {
      System.out.println("Sent to the game: " + item.msg);
    }
  }
}
