/*
 * Screen that sends orders by SMS to the phone number passed in the launching Intent, together
 * with a control password. The arm, disarm and home buttons format an order string resource with
 * the password and pass it to smsSender for that number. The query and system buttons open other
 * screens and pass the number and password along. SmsSender's receivers are registered in onStart
 * and unregistered in onStop, and permission results are forwarded to it. onResume picks up a
 * password changed elsewhere through StringUtils.ctrlPassword, so later orders use it.
 */
package com.peldato.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CentreActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private String userPhone;
    private String userPassword;

    /**
     * All launch extras are kept so the settings screen receives the same ones.
     */
    private Bundle extras;

    private SmsSender smsSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centre);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.query_btn).setOnClickListener(this);
        findViewById(R.id.arm_btn).setOnClickListener(this);
        findViewById(R.id.disarm_btn).setOnClickListener(this);
        findViewById(R.id.home_btn).setOnClickListener(this);
        findViewById(R.id.system_btn).setOnClickListener(this);

        // Requires the launching Intent to carry extras with UserPhone and UserCtrlPassword.
        extras = getIntent().getExtras();
        userPhone = extras.getString("UserPhone");
        userPassword = extras.getString("UserCtrlPassword");
        // The password is also kept in StringUtils.ctrlPassword, from which onResume reads it back.
        StringUtils.ctrlPassword = extras.getString("UserCtrlPassword");

        smsSender = new SmsSender(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.query_btn:
                Intent queryIntent = new Intent(CentreActivity.this, QueryActivity.class);
                queryIntent.putExtra("UserPhone", userPhone);
                queryIntent.putExtra("UserCtrlPassword", userPassword);
                startActivity(queryIntent);
                break;
            case R.id.arm_btn:
                // Each order is the format string with the current password substituted, and the
                // third argument is null for all three orders.
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_arm), userPassword), null);
                break;
            case R.id.disarm_btn:
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_disarm), userPassword), null);
                break;
            case R.id.home_btn:
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_home_arm), userPassword), null);
                break;
            case R.id.system_btn:
                Intent settingsIntent = new Intent(CentreActivity.this, SettingsActivity.class);
                // Forwards every original extra, then overwrites UserCtrlPassword with the current
                // value, which may differ from the launch value after onResume.
                settingsIntent.putExtras(extras);
                settingsIntent.putExtra("UserCtrlPassword", userPassword);
                startActivity(settingsIntent);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permissions and grant results on to smsSender, without the request code.
        smsSender.onPermissionResult(permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Receivers are registered only while the screen is started; onStop undoes this before
        // calling super.onStop.
        smsSender.registerReceivers();
    }

    @Override
    protected void onStop() {
        smsSender.unregisterReceivers();

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a password stored in StringUtils.ctrlPassword while another screen was in front.
        // This is a reference comparison, so any other String object replaces it.
        if(StringUtils.ctrlPassword != userPassword) {
            userPassword = StringUtils.ctrlPassword;
        }
    }
}
