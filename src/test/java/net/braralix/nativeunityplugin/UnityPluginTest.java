/*
 * Checks each public call of UnityPlugin under Robolectric against the state Android holds
 * afterwards: dialogs, started activities, shared preferences, the vibrator, decor view flags,
 * alarms, notifications and messages logged for the game. Before each test, a fresh player
 * activity is set up, which sets UnityPlayer.currentActivity, and a new plugin is created. Helpers
 * fake an installed store, open the rate-me dialog and press buttons. Calls that show UI are
 * followed by idling the main looper, so that queued main-thread work has run before anything is
 * asserted.
 */
package net.braralix.nativeunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
  /**
   * Must equal the app's package name, which appVersionAndPackageNameComeFromManifest checks; both
   * store links below are built from it.
   */
  private static final String PACKAGE = "org.onepf.openiab";
  /**
   * The two store links the rate button can open, Play Store first and Amazon as the fallback.
   */
  private static final String MARKET = "market://details?id=" + PACKAGE;
  private static final String AMAZON = "amzn://apps/android?p=" + PACKAGE;

  private UnityPlayerNativeActivity activity;
  private UnityPlugin plugin;

  @Before
  public void startUnity()
  {
    activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    plugin = new UnityPlugin();
  }

  /**
   * Registers a fake activity that answers ACTION_VIEW on this exact URL, so the package manager
   * reports a store for it; tests that skip this have no store at all.
   */
  private void store(String url)
  {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "store";
    info.activityInfo.name = "Store";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
  }

  private AlertDialog rateMe()
  {
    // Clears earlier dialogs so that a null result means the plugin showed no rate-me dialog this
    // time.
    ShadowAlertDialog.reset();
    plugin.showRateMe("Rate us", "Enjoying it?", "Rate", "Later", "Never");
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Clicking only queues the button's work, so the idle lets the dialog close and its handlers run
   * before the caller asserts.
   */
  private void click(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean dontShowAgain()
  {
    // Reads the flag that the rate and never buttons set; it defaults to false until one of them
    // has written it.
    return activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain1.0", false);
  }

  @Test
  public void rateOpensPlayStoreAndIsNotOfferedAgain()
  {
    store(MARKET);
    AlertDialog dialog = rateMe();
    assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
    assertEquals("Enjoying it?", shadowOf(dialog).getMessage().toString());
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

    // With MARKET registered, the positive button starts a view intent on that link, stores the
    // flag, and stops the dialog from being offered again.
    click(dialog, DialogInterface.BUTTON_POSITIVE);

    assertFalse(dialog.isShowing());
    assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(dontShowAgain());
    assertNull(rateMe());
  }

  @Test
  public void rateFallsBackToAmazonWhenOnlyItAnswers()
  {
    // Only the Amazon link resolves here, so the positive button must fall back to AMAZON.
    store(AMAZON);
    click(rateMe(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(AMAZON, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void rateWithoutStoreAndLaterCloseAndOfferAgain()
  {
    // With no store registered, the positive button still closes the dialog but starts nothing and
    // leaves the flag unset; "Later" also leaves it unset, so the dialog is offered again.
    AlertDialog dialog = rateMe();
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertFalse(dialog.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(dontShowAgain());

    dialog = rateMe();
    click(dialog, DialogInterface.BUTTON_NEUTRAL);
    assertFalse(dialog.isShowing());
    assertFalse(dontShowAgain());
    assertNotNull(rateMe());
  }

  @Test
  public void neverClosesForGood()
  {
    AlertDialog dialog = rateMe();
    // The negative button, "Never", sets the flag, so the next request shows nothing.
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(dialog.isShowing());
    assertTrue(dontShowAgain());
    assertNull(rateMe());
  }

  @Test
  public void toastShowsMessageForDuration()
  {
    plugin.showToast("Saved", Toast.LENGTH_LONG);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void vibrateAndCancelOnlyWithVibrator()
  {
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    plugin.vibrate(500);
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(500, shadowOf(vibrator).getMilliseconds());
    plugin.vibrateCancel();
    assertFalse(shadowOf(vibrator).isVibrating());

    // Once the device reports no vibrator, vibrate must not start vibrating.
    shadowOf(vibrator).setHasVibrator(false);
    plugin.vibrate(300);
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  /**
   * Clears the log first so that entry 0 is the message from this press; each message has the form
   * Object.Method("") with an empty argument.
   */
  private String pressAndReadMessage(int button)
  {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(shadowOf(dialog).isCancelable());
    ShadowLog.clear();
    click(dialog, button);
    assertFalse(dialog.isShowing());
    return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
  }

  @Test
  public void alertDialogButtonsSendTheirMethodToTheGame()
  {
    plugin.showAlertDialogOk("Game", "OnOk", "Title", "Message", "OK");
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Title", shadowOf(dialog).getTitle().toString());
    assertEquals("Message", shadowOf(dialog).getMessage().toString());
    // A dialog with one button puts it in the negative slot.
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    assertEquals("Game.OnOk(\"\")", pressAndReadMessage(DialogInterface.BUTTON_NEGATIVE));

    plugin.showAlertDialogOkCancel("Game", "OnOk", "OnCancel", "T", "M", "OK", "Cancel");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Game.OnCancel(\"\")", pressAndReadMessage(DialogInterface.BUTTON_NEGATIVE));

    plugin.showAlertDialogOkMaybeCancel("Game", "OnOk", "OnMaybe", "OnCancel", "T", "M", "OK", "Maybe", "Cancel");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Maybe", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    assertEquals("Game.OnMaybe(\"\")", pressAndReadMessage(DialogInterface.BUTTON_NEUTRAL));
  }

  @Test
  public void immersiveModeSetsDecorViewFlags()
  {
    View decor = activity.getWindow().getDecorView();
    plugin.turnImmersiveModeOn();
    shadowOf(Looper.getMainLooper()).idle();
    // Turning the mode on sets hide-navigation, fullscreen and immersive-sticky; turning it off
    // does not clear the flags to zero but sets the three layout flags.
    assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
        decor.getSystemUiVisibility());
    plugin.turnImmersiveModeOff();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
        decor.getSystemUiVisibility());
  }

  @Test
  public void notificationIsPostedUnderCallersIdWhenAlarmFires() throws Exception
  {
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    long now = SystemClock.elapsedRealtime();
    // The delay is given in seconds: 3000000 s becomes now + 3000000000 ms, which is above the int
    // maximum 2147483647, hence the long literal.
    plugin.showNotification("Come back", 3000000, "Energy full", "Ticker", 7);

    ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(now + 3000000000L, alarm.getTriggerAtMs());

    // Fires the alarm at once and idles so the broadcast is delivered and the notification posted
    // under id 7, the caller's id.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notificationManager).getNotification(7);
    assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Ticker", notification.tickerText.toString());
    assertEquals(1, notification.number);
    assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals(Notification.DEFAULT_ALL, notification.defaults);
    assertNotNull(notification.getSmallIcon().loadDrawable(activity));
    assertEquals(UnityPlayerNativeActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void laterNotificationReplacesScheduledOneAndCancelDropsIt()
  {
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Starts from no scheduled notification.
    plugin.cancelNotification();

    long now = SystemClock.elapsedRealtime();
    plugin.showNotification("First", 60, "T", "T", 1);
    plugin.showNotification("Second", 120, "T", "T", 2);
    // The second call replaces the first alarm rather than adding one: a single alarm remains, due
    // at now + 120 × 1000 ms and carrying "Second".
    assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
    assertEquals(now + 120000, alarm.getTriggerAtMs());
    assertEquals("Second", shadowOf(alarm.operation).getSavedIntent().getStringExtra(PluginReceiver.MESSAGE_KEY));

    plugin.cancelNotification();
    assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
  }

  @Test
  public void uptimeIsWholeSecondsSinceBoot()
  {
    // The test clock becomes 3725400 ms since boot; getUptime drops the 400 ms and returns 3725
    // whole seconds.
    SystemClock.setCurrentTimeMillis(3725400);
    assertEquals(3725, plugin.getUptime());
  }

  @Test
  public void appVersionAndPackageNameComeFromManifest()
  {
    assertEquals("1.0", UnityPlugin.getAppVersion());
    assertEquals(PACKAGE, UnityPlugin.getAppPackageName());
  }
}
