package net.braralix.nativeunityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.onepf.openiab.R;

/**
 * Posts a notification when the alarm scheduled by UnityPlugin.showNotification fires. It reads
 * title, message, ticker and the notification's id from the extras under the keys below.
 */
public class PluginReceiver extends BroadcastReceiver
{   
   public static final String TITLE_KEY = "TITLE_KEY";
   public static final String MESSAGE_KEY = "MESSAGE_KEY";
   public static final String TICKER_KEY = "TICKER_KEY";
   public static final String ID_KEY = "ID_KEY";    

   @Override
   public void onReceive(Context context, Intent intent) 
   {   
      String title = intent.getStringExtra(TITLE_KEY);
      String message = intent.getStringExtra(MESSAGE_KEY);
      String ticker = intent.getStringExtra(TICKER_KEY);
      
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
      notificationBuilder.setContentTitle(title);
      notificationBuilder.setContentText(message);
      notificationBuilder.setTicker(ticker);
      notificationBuilder.setSmallIcon(R.layout.main);
      notificationBuilder.setNumber(1);        
      // Tapping the notification opens UnityPlayerNativeActivity.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, UnityPlayerNativeActivity.class), 0);       
      notificationBuilder.setContentIntent(pendingIntent);             
      // The notification is removed once it is tapped.
      notificationBuilder.setAutoCancel(true); 
      notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
      notificationBuilder.setWhen(System.currentTimeMillis());      
      
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Posted under the caller's id, so a new notification replaces only an earlier one with that
      // id; 2048 when the intent holds none.
      int notificationId = intent.getIntExtra(ID_KEY, 2048);
      notificationManager.notify(notificationId, notificationBuilder.build());
      
      this.abortBroadcast();          
      this.clearAbortBroadcast();
   }
}
