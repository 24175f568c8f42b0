/*
 * Shows a three-button "rate this app" dialog unless the user already chose Rate or Never for the
 * current app version. That choice is recorded in the "apprater" preferences under a key ending in
 * the version name. The Rate button gets a store link from getStoreIntent, which tries a Google
 * Play URI and then an Amazon App Store URI, checking each with isIntentAvailable.
 * UnityPlugin.showRateMe calls rateMe on the UI thread, and UnityPlugin's static activity and
 * context must already be set because the key and the store lookup read them.
 */
package net.braralix.nativeunityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class AppRater
{
  public static void rateMe(final Context mContext,
      final String rateAppTitle, final String rateAppMessage,
      final String rateAppButtonRate, final String rateAppButtonLater,
      final String rateAppButtonNever) {
    
    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    // The key carries the version name, so version "1.2" gives "dontshowagain1.2" and a new
    // version shows the dialog again; a null version concatenates as "dontshowagainnull".
    if (prefs.getBoolean("dontshowagain" + UnityPlugin.getAppVersion(), false))
    {
      return;
    }

    // The listeners below capture this editor and commit through it when clicked, long after
    // rateMe has returned.
    final SharedPreferences.Editor editor = prefs.edit();
    editor.commit();

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

    alertDialogBuilder.setTitle(rateAppTitle);
    // Not cancelable, so back or an outside tap cannot close it; one of the three buttons must be
    // chosen.
    alertDialogBuilder
      .setMessage(rateAppMessage)
      .setCancelable(false)
      .setPositiveButton(rateAppButtonRate, new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int which) 
        {
          Intent intentStore = getStoreIntent(UnityPlugin.activity, UnityPlugin.getAppPackageName());
          if (intentStore == null)
          {
            // With no store app the dialog closes without recording anything, so it appears again
            // on the next call.
            dialog.cancel();
          }
          else
          {  
            mContext.startActivity(intentStore);

            if (editor != null)
            {
              // The flag is stored only after the store activity was started.
              editor.putBoolean("dontshowagain" + UnityPlugin.getAppVersion(), true);
              editor.commit();
            }
            
            dialog.cancel();
          }
        }
      });

    alertDialogBuilder.setNeutralButton(rateAppButtonLater, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Later records nothing, so the next rateMe call shows the dialog again.
        dialog.cancel();
      }
    });

    alertDialogBuilder.setNegativeButton(rateAppButtonNever, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (editor != null)
        {
          editor.putBoolean("dontshowagain" + UnityPlugin.getAppVersion(), true);
          editor.commit();
        }
        
        dialog.cancel();
      }
    });
    
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();    
  }

  
  /**
   * Returns a VIEW intent for the first store that resolves, or null when neither does.
   */
  private static Intent getStoreIntent(Activity activity, String packageName) {
    
    Intent i = new Intent(Intent.ACTION_VIEW);

    String url = "market://details?id=" + packageName;
    i.setData(Uri.parse(url));

    if (!isIntentAvailable(activity, i)) {
      // Google Play is not available, fall back to the Amazon App Store
      i.setData(Uri.parse("amzn://apps/android?p=" + packageName));

      if (!isIntentAvailable(activity, i)) {
        // no store app can handle the link
        return null;
      }

    }

    return i;
  }
  
  
  private static boolean isIntentAvailable(Context context, Intent intent) 
  {
    final PackageManager packageManager = context.getPackageManager();
    
    // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones startActivity can
    // launch for an implicit intent.
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }  

}
