/*
 * Sends text messages through SmsManager and reports progress in a loading dialog and toasts. Sent
 * and delivered results come back as broadcasts on two fixed actions. The receivers that handle
 * them are created by registerReceivers, and the owning activity must register them before sending
 * and unregister them later. confirmAndSendSms asks the user to confirm. On API 23 and above, if
 * SEND_SMS is missing, it requests the permission and stores the send in pendingAction, which
 * onPermissionResult runs after a grant. Both receivers share the progress dialog that sendSms
 * shows.
 */
package com.peldato.ms1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog.Builder;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.peldato.dialog.LoadingDialog;

import java.util.ArrayList;

public class SmsSender {
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    private AlertDialog progressDialog;
    private Activity activity;
    /**
     * Holds at most one deferred send, and a later permission request replaces it.
     */
    private Runnable pendingAction;
    
    public SmsSender(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each receiver is built once and reused, so repeated onStart calls register the same objects
     * again.
     */
    public void registerReceivers(){
        if(sentReceiver == null){
            sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    switch ( getResultCode() ) {
                        case Activity.RESULT_OK:
                            if(progressDialog!=null) progressDialog.setMessage(activity.getString(R.string.send_succeeded));
                            // Returning keeps the dialog open on success until the delivery report
                            // dismisses it; every failure falls through to the dismiss below.
                            return;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText( activity, R.string.send_error_radio_off, Toast.LENGTH_LONG ).show();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText( activity, R.string.send_error_generic_failure, Toast.LENGTH_LONG ).show();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText( activity, R.string.send_error_no_service, Toast.LENGTH_LONG ).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText( activity, R.string.send_error_null_pdu, Toast.LENGTH_LONG ).show();
                            break;
                        default:
                            Toast.makeText( activity, R.string.send_failure, Toast.LENGTH_LONG ).show();
                            break;
                    }
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            };
        }
        if(deliveredReceiver == null){
            deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    switch ( getResultCode() ) {
                        case Activity.RESULT_OK:
                            Toast.makeText( activity, R.string.receive_succeeded, Toast.LENGTH_SHORT ).show();
                            break;
                        default:
                            Toast.makeText( activity, R.string.receive_failure, Toast.LENGTH_SHORT ).show();
                            break;
                    }
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }  
            };  
        }
        // Must be paired with unregisterReceivers, or the activity leaks these registrations.
        activity.registerReceiver(sentReceiver, new IntentFilter("CTD_MS1_SENT_SMS_ACTION"));
        activity.registerReceiver(deliveredReceiver, new IntentFilter("CTD_MS1_DELIVERED_SMS_ACTION"));
    }
    
    public void sendSms(String phoneNr, String smsText, Intent deliveredIntent) {
        if(phoneNr == null){
            Toast.makeText(activity, activity.getString(R.string.empty_phone), Toast.LENGTH_SHORT).show();
        }else if(smsText == null){
            Toast.makeText(activity, activity.getString(R.string.empty_body), Toast.LENGTH_SHORT).show();
        }else{
            SmsManager smsManager = SmsManager.getDefault();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per matching intent
            // across sends, replacing its extras with the latest ones.
            PendingIntent sentPendingIntent = 
                    PendingIntent.getBroadcast(activity, 0, 
                            new Intent("CTD_MS1_SENT_SMS_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT);
            // A caller intent without an action gets the delivered action so that both delivery
            // receivers match it. An intent with another action keeps it and is not seen by them.
            if(deliveredIntent == null){
                deliveredIntent = new Intent("CTD_MS1_DELIVERED_SMS_ACTION");
            }else{
                if(deliveredIntent.getAction()==null)
                    deliveredIntent.setAction("CTD_MS1_DELIVERED_SMS_ACTION");
            }
            PendingIntent deliveredPendingIntent = 
                    PendingIntent.getBroadcast(activity, 0, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
            // Longer texts are split by divideMessage, and each part is sent with the same pending
            // intents. The sent and delivered receivers can therefore fire once per part, and the
            // first one dismisses the dialog.
            if(smsText.length()>70){
                ArrayList<String> texts = smsManager.divideMessage(smsText);
                for(String text:texts){
                    smsManager.sendTextMessage(phoneNr, null, text, sentPendingIntent, deliveredPendingIntent);
                }
            }else{
                smsManager.sendTextMessage(phoneNr, null, smsText, sentPendingIntent, deliveredPendingIntent);
            }
            // Created lazily and reused, so the dialog survives between sends.
            if(progressDialog == null){
                progressDialog = new LoadingDialog(activity);
            }
            progressDialog.show();
            progressDialog.setMessage(activity.getString(R.string.sending));
        }
    }
    
    @SuppressLint("NewApi")
    public void onPermissionResult(String[] permissions, int[] grantResults){
        if(Build.VERSION.SDK_INT >= 23){
            if(permissions.length == 1 && Manifest.permission.SEND_SMS.equals(permissions[0])
                && grantResults.length>0){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(pendingAction != null){
                        pendingAction.run();
                        // Cleared after running, so a later grant does not send the same message
                        // twice.
                        pendingAction = null;
                    }
                }else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                    if(activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)){
                        Builder builder = new Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setMessage(activity.getString(R.string.get_permission_request));
                        builder.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 0);
                            }
                        }).show();
                    }else{
                        Builder builder = new Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setMessage(activity.getString(R.string.remove_prohibition_request));
                        builder.show();
                    }
                }
            }
        }
    }
    
    public void unregisterReceivers(){
        if(sentReceiver != null){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and these fields stay non-null, so calls must alternate with
            // registerReceivers.
            activity.unregisterReceiver(sentReceiver);
        }
        if(deliveredReceiver != null){
            activity.unregisterReceiver(deliveredReceiver);
        }
    }
    
    /**
     * The final arguments are captured by the click listener and, when permission is missing, by
     * the deferred Runnable.
     */
    public void confirmAndSendSms(final String phone,final String body,final Intent intent){
        Builder builder = new Builder(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        builder.setMessage(activity.getString(R.string.confirm_send_or_not));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                if(Build.VERSION.SDK_INT >= 23){
                    if(activity.checkSelfPermission(Manifest.permission.SEND_SMS) 
                            != PackageManager.PERMISSION_GRANTED){
                        activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 0);
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                sendSms(phone, body, intent);
                            }
                        };
                        // Returning here means the message goes out later from onPermissionResult,
                        // or never if permission is not granted.
                        return;
                    }
                }
                sendSms(phone, body, intent);
            }
        }).show();
    }
}
