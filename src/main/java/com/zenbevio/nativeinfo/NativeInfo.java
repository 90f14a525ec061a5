/*
 * Static helpers called from the Unity side that read device and account data and perform small UI
 * actions through UnityPlayer.currentActivity, which every method except GetEncryptKey and
 * GetElapsedRealtime uses, so an activity must exist before those are called. The account and
 * advertising ID lookups return an empty string when they find nothing or catch an exception,
 * while GetAndroidID returns whatever the settings provider gives. The methods share no state
 * beyond the log tag.
 */
package com.zenbevio.nativeinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.regex.Pattern;

public class NativeInfo {
    private static  String tag = "[unity]";

    public static String GetEmailAccount()
    {
        String email = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
         try {
              Account[] accounts = AccountManager.get(UnityPlayer.currentActivity).getAccounts();
              for (Account account : accounts)
              {
                  if(emailPattern.matcher(account.name).matches()){
                    email=account.name;
                    break;
                  }
              }
        } catch (Exception e) {
            Log.d(tag, "GetEmailAccount exception: " + e);
          }
        return email;
    }

    /**
     * Opens the system add-account screen limited to the "com.google" account type, starting it in
     * a new task; nothing reports back whether an account was added.
     */
    public static void StartAddGoogleAccountIntent()
    {
      Intent intent= new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
      UnityPlayer.currentActivity.startActivity(intent);

    }

    public static String  GetAndroidID(){
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the ID only when the user has not limited ad tracking; a null info, limited tracking
     * or one of the caught exceptions yields "". The library throws IllegalStateException when
     * called on the main thread, so calls from the UI thread also yield "".
     */
    public static String GetGoogleAdvertiseID()
    {
        String id = "";
        try{
          AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
          if(info!=null) {
              if(!info.isLimitAdTrackingEnabled())
                 id=info.getId();
          }
        } catch(IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException exception ) {
        }
        return id;
    }

    /**
     * Posts the clipboard write to the UI thread and returns before the copy happens; message is
     * final so the anonymous Runnable can capture it.
     */
    public static void CopyToClipboard(final String message){

      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
              ClipData clip = ClipData.newPlainText("label", message);
              clipboard.setPrimaryClip(clip);
          }
      });

    }

    /**
     * Returns a constant compiled into the class, so every call yields the same string.
     */
    public static String GetEncryptKey(){

     return "ENCRYPT_KEY_PLACEHOLDER";
    }

    /**
     * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes, so the
     * difference between two calls measures real elapsed time.
     */
    public static  long GetElapsedRealtime(){
        return SystemClock.elapsedRealtime();
    }

}
