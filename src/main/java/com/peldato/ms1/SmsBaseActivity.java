/*
 * Base for activities that send SMS. onCreate sets up the shared preferences and an SmsSender, and
 * permission results are forwarded to that sender. The sender's receivers, and this class's own
 * delivery receiver, are registered in onStart and unregistered in onStop, so they are active only
 * while the activity is visible. A subclass implements onSmsReceived, which runs when a delivery
 * report arrives with RESULT_OK.
 */
package com.peldato.ms1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class SmsBaseActivity extends AppCompatActivity {
    SharedPreferences preferences;
    SmsSender smsSender;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        preferences = getSharedPreferences("CTDSharedPreferences", 0 );
        smsSender = new SmsSender(this);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        smsSender.onPermissionResult(permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(smsSender!=null) smsSender.registerReceivers();
        // Listens on the same action as SmsSender's delivered receiver, so one delivery report
        // reaches both.
        if(smsReceiver!=null) registerReceiver(smsReceiver, new IntentFilter("CTD_MS1_DELIVERED_SMS_ACTION"));
    }

    @Override
    protected void onStop() {
        if(smsSender!=null) smsSender.unregisterReceivers();
        if(smsReceiver!=null) unregisterReceiver(smsReceiver);
        super.onStop();
    }
    
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results other than RESULT_OK are ignored here; SmsSender's receiver shows the
            // failure toast.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    onSmsReceived(context, intent);
                    break;
            }
        }
    };
    
    protected abstract void onSmsReceived(Context context, Intent intent);
}
