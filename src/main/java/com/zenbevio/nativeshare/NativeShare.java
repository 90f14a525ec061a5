/*
 * Builds ACTION_SEND intents for text, an optional image and fixed targets, starts them from
 * UnityPlayer.currentActivity, and reports outcomes to the Unity object "AY_ShareHelper" through
 * UnitySendMessage. Each share method stores its actionId in currentActionId before starting, and
 * onActivityResult later replies OnPositive or OnNegative with that id, while permission replies
 * carry currentRequestId. The two static handlers act only when the activity's results are passed
 * to them. Most variants wrap the file in a FileProvider content URI and grant receivers access,
 * while the FromExternal variants pass a raw file URI. Because each id is a single static field,
 * only the most recent request's id is reported.
 */
package com.zenbevio.nativeshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class NativeShare  {

    /**
     * Used for every share start; onActivityResult does not compare its own requestCode with this
     * value.
     */
    public static final int requestCode = 1;

    /**
     * Set by each share method just before launching and echoed in OnPositive or OnNegative; it
     * holds only the latest action.
     */
    public static String currentActionId;
    /**
     * Set by RequestExternalPermission and echoed in both permission replies.
     */
    public static String currentRequestId;

    public static final int requestExternalPermissionCode = 1;

    /**
     * Stores the id first so that the immediate reply and the later one from
     * onRequestPermissionsResult carry the same id; if the permission is already held,
     * OnGrantPermissionSuccessed is sent at once.
     */
    public static void RequestExternalPermission(String requestId){

        currentRequestId = requestId;
        if(!CheckExternalPermission()){
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestExternalPermissionCode);
        }else{
            UnityPlayer.UnitySendMessage( "AY_ShareHelper","OnGrantPermissionSuccessed",currentRequestId);
        }

    }

    public static  int GetDeviceBuildVersion(){
        return  android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true; the ||
     * short-circuits and checkSelfPermission runs only on API 23 and later.
     */
    public static boolean CheckExternalPermission(){
        return  (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only requestExternalPermissionCode is handled, and other codes get no reply. Success needs
     * WRITE_EXTERNAL_STORAGE in permissions with a granted entry at the same index; empty arrays,
     * as sent when the dialog is interrupted, count as failure.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

        switch (requestCode){
            case requestExternalPermissionCode:{
                boolean isGranted = false;
                if(permissions.length>0) {
                    for(int i = 0;i<permissions.length;i++) {
                        // The grantResults.length check guards against unequal array lengths.
                        // Example: permissions [READ, WRITE] with grantResults [GRANTED, DENIED]
                        // gives false, because only index 1 holds WRITE.
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults.length>i &&
                                grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            isGranted = true;
                            break;
                        }
                    }
                }
                String unityReceiver = "AY_ShareHelper";
                String message = "OnGrantPermissionSuccessed";

                if(!isGranted){

                    message = "OnGrantPermissionFailed";

                }

                UnityPlayer.UnitySendMessage(unityReceiver,message, currentRequestId);

            }break;
        }


    }

    public  static void ShareAllContentFromExternal(String actionId, String subject, String text, String link, String filePath, String chooserTitle){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        boolean hasExtraStream = false;

        if(filePath!=null&&!filePath.isEmpty()) {

            Uri uri = null;

            try {
                uri = Uri.fromFile(new java.io.File(filePath));
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                hasExtraStream = true;
            }

        }

        if(!hasExtraStream) intent.setType("text/plain");

        String message = "";

        if(text!=null && !text.isEmpty()){

            message += text;

        }

        if(link!=null&& !link.isEmpty()){

            if(!message.isEmpty())message += "\n";

            message += link;

        }

        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Stored before starting so that a failure inside StartShareActivityForResult reports this
        // action's id.
        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));

    }

    /**
     * Assembles the message the same way as ShareAllContentFromExternal, but the file goes through
     * GetShareIntentWithImage, so it must exist and lie within the FileProvider paths; otherwise
     * the share becomes text only.
     */
    public  static void ShareAllContent(String actionId, String subject, String text, String link, String filePath, String chooserTitle){

        Intent intent = GetShareIntentWithImage(filePath);

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        String message = "";

        if(text!=null && !text.isEmpty()){

            message += text;

        }

        if(link!=null&& !link.isEmpty()){

            if(!message.isEmpty())message += "\n";

            message += link;

        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Permissions are granted on the inner intent before createChooser wraps it, so each
        // activity that resolves it gets access.
        if(intent.hasExtra(Intent.EXTRA_STREAM))
             GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));

    }

    /**
     * Same file handling as ShareAllContentFromExternal, with a single text and no subject.
     */
    public static  void ShareFromExternal(String actionId, String videoText, String filePath, String chooserTitle){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        boolean hasExtraStream = false;
        if(filePath!=null&&!filePath.isEmpty()) {

            Uri uri = null;

            try {
                uri = Uri.fromFile(new java.io.File(filePath));
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                hasExtraStream = true;
            }

        }

        if(!hasExtraStream) intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, videoText);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));

    }

    /**
     * FileProvider counterpart of ShareFromExternal: an existing file becomes a content URI with
     * explicit grants.
     */
    public static void Share(String actionId, String videoText, String filePath, String chooserTitle){

        Intent intent = GetShareIntentWithImage(filePath);

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, videoText);

        if(intent.hasExtra(Intent.EXTRA_STREAM))
             GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Targets one fixed package with no chooser; if that package is not installed, starting
     * throws, and StartShareActivityForResult sends OnNegative.
     */
    public static void ShareWithFacebook(String actionId, String text, String filePath){

        String bundleID = "com.facebook.katana";

        Intent intent = GetShareIntentWithImage(filePath);

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT,text);
        intent.setPackage(bundleID);

        // Because setPackage was applied first, the query inside GrantUriPermission matches only
        // that package's activities.
        if(intent.hasExtra(Intent.EXTRA_STREAM))
            GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(intent);

    }

    public static void ShareWithTwitter(String actionId, String text, String filePath) {

        String bundleID = "com.twitter.android";

        String[] activityClasses = {"com.twitter.android.composer.ComposerActivity","com.twitter.android.composer.ComposerShareActivity"};

        Intent intent = GetShareIntentWithImage(filePath);

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(bundleID);

        if(intent.hasExtra(Intent.EXTRA_STREAM))
            GrantUriPermission(intent);

        currentActionId = actionId;

        boolean successed = true;



        // Tries each composer class in order and stops at the first one that starts. successed is
        // reset on each pass, so only the last attempt decides whether OnNegative is sent.
        // Example: if the first class is missing and the second starts, nothing is sent now, and
        // the result arrives through onActivityResult.
        for(int i = 0;i<activityClasses.length;i++) {


            successed = true;

            try {
                intent.setClassName(bundleID, activityClasses[i]);
                UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                successed = false;
                e.printStackTrace();
            }

            if(successed)
                break;


        }

        if (!successed) {
            UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
        }
    }

    public static void ShareWithEMail(String actionId, String subject, String body, String filePath, String chooserTitle){

        Intent intent = GetShareIntentWithImage(filePath);

        intent.setType("message/rfc822");

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if(intent.hasExtra(Intent.EXTRA_STREAM))
             GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Overload that sends an HTML body followed by the link.
     */
    public static void ShareWithEMail(String actionId,String subject, String body, String link, String filePath, String chooserTitle){

        Intent intent = GetShareIntentWithImage(filePath);

        intent.setType("message/rfc822");

        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        String htmlMessage = "";
        // Line breaks become <br />: body "a\nb" with link "L" gives "<p>a<br />b</p><a
        // href="L">L</a>", which Html.fromHtml turns into styled text. body is dereferenced here,
        // so it must not be null.
        htmlMessage+=String.format("<p>%s</p>",body.replaceAll("(\r\n|\n)","<br />"));
        htmlMessage+=String.format("<a href=\"%s\">%s</a>",link,link);

        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(htmlMessage));

        if(intent.hasExtra(Intent.EXTRA_STREAM))
             GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));
    }

    public static void ShareWithSMS(String actionId, String videoText, String filePath, String chooserTitle){

        Intent intent = GetShareIntentWithImage(filePath);
        boolean hasExtraStream =  intent.hasExtra(Intent.EXTRA_STREAM);

        if(!hasExtraStream)intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, videoText);
        // The text goes under both EXTRA_TEXT and "sms_body", so receivers that read either key
        // get it.
        intent.putExtra("sms_body", videoText);

        if(intent.hasExtra(Intent.EXTRA_STREAM))
             GrantUriPermission(intent);

        currentActionId = actionId;

        StartShareActivityForResult(Intent.createChooser(intent, chooserTitle));

    }

    /**
     * Maps RESULT_OK to OnPositive and any other code, including RESULT_CANCELED, to OnNegative;
     * data and requestCode are not read.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){

        if(resultCode==Activity.RESULT_OK)
            UnityPlayer.UnitySendMessage("AY_ShareHelper","OnPositive", currentActionId);
        else
            UnityPlayer.UnitySendMessage( "AY_ShareHelper","OnNegative", currentActionId);
    }

    /**
     * Any exception while starting, such as no matching activity, is reported to Unity as
     * OnNegative with currentActionId, so a start failure still produces a reply.
     */
    private static void StartShareActivityForResult(Intent intent){

        try
        {

        UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);

         }
        catch(Exception e)
        {

            UnityPlayer.UnitySendMessage( "AY_ShareHelper","OnNegative", currentActionId);
            e.printStackTrace();
        }

    }

    private static void StartShareActivity(Intent intent){

        try
        {

            UnityPlayer.currentActivity.startActivity(intent);

        }
        catch(Exception e)
        {

            e.printStackTrace();
        }

    }

    private static Intent GetShareIntentWithImage(String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if(filePath!=null&&!filePath.isEmpty()){

            File file = new File(filePath);

            if(file.exists()){

                Uri uri = null;

                try
                {
                    uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                            String.format("%s.fileprovider",UnityPlayer.currentActivity.getPackageName()),file);

                }catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

                if(uri!=null) {

                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        // The grant flags let the receiving activity open the content URI; the
                        // catch falls back to only the read and write flags.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    } catch (IllegalArgumentException e) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        e.printStackTrace();
                    }

                }

            }

        }

        return intent;
    }

    private static void GrantUriPermission(Intent intent)
    {

        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            Bundle bundle = intent.getExtras();
            Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            if (uri != null) {
                // Grants read and write on the URI to the package of each activity that resolves
                // the intent, so access does not depend on the chooser passing the intent's grant
                // flags on to the final target.
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    UnityPlayer.currentActivity.grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Also grant access to the Amazon unified share chooser.
                UnityPlayer.currentActivity.grantUriPermission("com.amazon.unifiedshare.actionchooser", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }
}
