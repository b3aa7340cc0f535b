/*
 * Query screen: each of four buttons formats a query order string resource with the control
 * password and passes it to smsSender for the phone number from the launching Intent. The number
 * and password arrive as Intent extras, as CentreActivity sends them. As in CentreActivity,
 * SmsSender's receivers are registered between onStart and onStop, and permission results are
 * forwarded to it.
 */
package com.peldato.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class QueryActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private String userPhone;
    private String userPassword;

    private SmsSender smsSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.iemi_btn).setOnClickListener(this);
        findViewById(R.id.state_btn).setOnClickListener(this);
        findViewById(R.id.version_btn).setOnClickListener(this);
        findViewById(R.id.gsm_signal_btn).setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        // The shared title view in the layout gets this screen's title.
        title.setText(getString(R.string.title_system_query));

        Intent intent = getIntent();
        // If an extra is absent, getStringExtra gives null, and String.format then writes the text
        // null into the order.
        userPhone = intent.getStringExtra("UserPhone");
        // Read once; unlike CentreActivity, this screen never refreshes the password from
        // StringUtils.ctrlPassword.
        userPassword = intent.getStringExtra("UserCtrlPassword");

        smsSender = new SmsSender(this);
    }

    /**
     * 查询按钮的点击动作.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.iemi_btn:
                // All four orders follow one pattern: a resource format string, the password as
                // the only argument, and null as the third argument.
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_imei_query), userPassword), null);
                break;
            case R.id.state_btn:
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_state_query), userPassword), null);
                break;
            case R.id.version_btn:
                smsSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_version_query), userPassword), null);
                break;
            case R.id.gsm_signal_btn:
                smsSender.confirmAndSendSms(userPhone,String.format(getString(R.string.order_gsm_signal_query), userPassword), null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the permissions and grant results on without the request code.
        smsSender.onPermissionResult(permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterReceivers in onStop, so receivers are active only while the screen
        // is started.
        smsSender.registerReceivers();
    }

    @Override
    protected void onStop() {
        smsSender.unregisterReceivers();

        super.onStop();
    }
}
