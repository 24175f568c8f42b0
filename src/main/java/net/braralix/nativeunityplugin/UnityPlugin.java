/*
 * Native helpers called from Unity. The constructor stores UnityPlayer.currentActivity and its
 * application context in static fields, which getAppVersion, getAppPackageName and AppRater read,
 * so an instance must exist before those are used. Dialogs, toasts and system UI flags are posted
 * with runOnUiThread, so calls made from Unity's thread are allowed. Dialog buttons report back to
 * Unity through DialogOnClicker. Notifications are scheduled as AlarmManager broadcasts to
 * PluginReceiver, and the instance keeps the last PendingIntent so cancelNotification can remove
 * that alarm.
 */
package net.braralix.nativeunityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class UnityPlugin
{
  final static public String TAG = "BraraLixUnityPlugin";
  
  /**
   * Static and overwritten by every constructor call, so the most recently created instance sets
   * it for all code here and for AppRater.
   */
  public static Activity activity;

  /**
   * Null until showNotification first runs; it then holds the PendingIntent of the latest
   * scheduled alarm.
   */
  public PendingIntent pendingAlarmIntent;
  private AlarmManager alarmManager;

  /**
   * Application context, used for toasts, notification intents and the package name.
   */
  private static Context context;

  private Vibrator vibrator;

  public UnityPlugin()
  {    
    activity = UnityPlayer.currentActivity;
    context = activity.getApplicationContext();
    vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
  }

  /*
   * Show a rate-me dialog
   */
  public void showRateMe(final String rateAppTitle, final String rateAppMessage,
      final String rateAppButtonRate, final String rateAppButtonLater,
      final String rateAppButtonNever) {

    // AppRater builds and shows an AlertDialog, which must happen on the UI thread.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        AppRater.rateMe(activity, rateAppTitle, rateAppMessage,
            rateAppButtonRate, rateAppButtonLater, rateAppButtonNever);
      }
    });    

  }

  /**
   * The duration goes straight to Toast.makeText, which takes Toast.LENGTH_SHORT or
   * Toast.LENGTH_LONG.
   */
  public void showToast(final String message, final int duration)
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
      }
    });
  }

  // vibrate
  public void vibrate(long miliSeconds)
  {
    // On a device without a vibrator the call does nothing.
    if (vibrator.hasVibrator())
    {
      vibrator.vibrate(miliSeconds);
    }
  }

  public void vibrateCancel()
  {
    if (vibrator.hasVibrator())
    {
      vibrator.cancel();
    }
  }
  
  /**
   * Single-button dialog whose button calls methodName on gameObjectName in Unity; since it is not
   * cancelable, that button is the only way to close it.
   */
  public void showAlertDialogOk(final String gameObjectName, final String methodName, final String title,
      final String message, final String textOnButton) {

    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
          .setMessage(message)
          .setCancelable(false)
          .setNegativeButton(textOnButton,new DialogOnClicker(gameObjectName, methodName));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      }
    });

  }  

  /**
   * Each button calls its own method on the same game object, so Unity learns which one was
   * chosen.
   */
  public void showAlertDialogOkCancel(final String gameObjectName, final String methodNameOk, final String methodNameCancel, final String title,
      final String message, final String textOnOkButton, final String textOnCancelButton) {

    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(textOnOkButton,new DialogOnClicker(gameObjectName, methodNameOk))
          .setNegativeButton(textOnCancelButton,new DialogOnClicker(gameObjectName, methodNameCancel));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      }
    });

  }
  
  /**
   * Positive, neutral and negative buttons map to the Ok, Maybe and Cancel methods in that order.
   */
  public void showAlertDialogOkMaybeCancel(final String gameObjectName, final String methodNameOk, final String methodNameMaybe, 
      final String methodNameCancel, final String title, final String message, final String textOnOkButton, final String textOnMaybeButton, 
      final String textOnCancelButton) {

    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(textOnOkButton,new DialogOnClicker(gameObjectName, methodNameOk))
          .setNeutralButton(textOnMaybeButton,new DialogOnClicker(gameObjectName, methodNameMaybe))
          .setNegativeButton(textOnCancelButton,new DialogOnClicker(gameObjectName, methodNameCancel));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      }
    });

  }  

  public void turnImmersiveModeOn() 
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        // Sticky immersive mode hides the navigation and status bars; a swipe shows them briefly
        // and they hide again by themselves.
        UnityPlugin.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    });

  }

  public void turnImmersiveModeOff() 
  {
    activity.runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        // This replaces the whole visibility value, which clears the hide and sticky flags; the
        // layout flags keep content laid out as if the bars were hidden, so the view does not
        // resize when they return.
        UnityPlugin.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    });
  }

  /**
   * Fires after the given number of seconds, measured on the elapsed-realtime clock, and wakes the
   * device. The delay is computed in long, so it doesn't wrap for any number of seconds.
   */
  public void showNotification(String message, int seconds, String title, String ticker, int id) 
  {
    Intent intent = new Intent(context, PluginReceiver.class);
    intent.putExtra(PluginReceiver.TITLE_KEY, title);
    intent.putExtra(PluginReceiver.MESSAGE_KEY, message);
    intent.putExtra(PluginReceiver.TICKER_KEY, ticker);
    intent.putExtra(PluginReceiver.ID_KEY, id);

    alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Request code 0 and an intent that differs only in extras yield the same PendingIntent every
    // time, so FLAG_UPDATE_CURRENT overwrites its extras and the new alarm replaces any earlier
    // one, whatever id was passed.
    pendingAlarmIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // For example, seconds = 90 sets the trigger to the current elapsed time plus 90000 ms.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (seconds * 1000L), pendingAlarmIntent);
  }

  public void cancelNotification() 
  {
    // Nothing was scheduled through this instance, so there is nothing to cancel.
    if ((alarmManager == null) || (pendingAlarmIntent == null))
    {
      return;
    }

    // Removes only the pending alarm; a notification that PluginReceiver already posted stays
    // visible.
    alarmManager.cancel(pendingAlarmIntent);
  }

  public int getUptime()
  {
    long millseconds = SystemClock.elapsedRealtime();
    // Whole seconds since boot, including deep sleep; for example, 3725400 ms becomes 3725.
    int seconds = (int) (millseconds / 1000);
    return seconds;
  }

  
  /**
   * Returns null if the package lookup throws NameNotFoundException; AppRater builds its
   * preference key from this value.
   */
  public static String getAppVersion()
  {
    String versionName = null;
    try 
    {
      PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getAppPackageName(), 0);
      versionName = pInfo.versionName;
    } 
    catch (PackageManager.NameNotFoundException e) 
    {
      e.printStackTrace();
    }
    
    return versionName;    
  }
  
  /**
   * Reads the static context, so a UnityPlugin instance must have been constructed first.
   */
  public static String getAppPackageName()
  {
    return context.getPackageName();
  }
  
}
