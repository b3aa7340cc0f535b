/*
 * Lets the user set three delay values on scrolling wheels and sends them to the device as one SMS
 * command. Each wheel starts at the value stored in preferences when there is one, otherwise at
 * the value passed in by the caller, otherwise at 0. Confirm formats the command from the control
 * password and the three wheel positions. It hands the command to the inherited smsSender together
 * with an intent carrying the same values. onSmsReceived saves the values from a callback carrying
 * that action under the keys read at start.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldato.ms1.wheel.NumericWheelAdapter;
import com.peldato.ms1.wheel.WheelView;

public class SubDelayTimeActivity extends SmsBaseActivity {

    private int order;
    private String userPhone, userCtrlPassword;
    private WheelView wheel1, wheel2, wheel3;

    /**
     * The wheel positions are sent as the values themselves. They follow the password as
     * String.format arguments in the order wheel1, wheel2, wheel3, so positions 5, 10 and 2 are
     * passed as 5, 10 and 2. The same numbers go into IntentData1 to IntentData3.
     */
    private void sendResult() {
        Intent intent = new Intent();
        intent.putExtra("IntentReceiverAction",
                R.string.order_delay_time);
        intent.putExtra("IntentData1",
                wheel1.getCurrentItem());
        intent.putExtra("IntentData2",
                wheel2.getCurrentItem());
        intent.putExtra("IntentData3",
                wheel3.getCurrentItem());
        smsSender.confirmAndSendSms(userPhone, String.format(
                getString(R.string.order_delay_time),
                userCtrlPassword, wheel1.getCurrentItem(),
                wheel2.getCurrentItem(),
                wheel3.getCurrentItem()), intent);
    }

    @Override
    protected void onSmsReceived(Context context, Intent data) {
        switch (data.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_delay_time:
                SharedPreferences.Editor editor = preferences.edit();
                // Each value is saved only when its extra is present, so a partial result leaves
                // the other stored values as they were. The -1 default applies only to an extra of
                // another type.
                if (data.hasExtra("IntentData1")) {
                    editor.putInt("DataDelayDefence",
                            data.getIntExtra("IntentData1", -1));
                }
                if (data.hasExtra("IntentData2")) {
                    editor.putInt("DataDelayAlarm",
                            data.getIntExtra("IntentData2", -1));
                }
                if (data.hasExtra("IntentData3")) {
                    editor.putInt("DataTimeAlarm",
                            data.getIntExtra("IntentData3", -1));
                }
                editor.apply();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_delay_time);
        Intent intent = getIntent();
        int sec1, sec2, min;
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            // Used below as the title resource.
            order = intent.getIntExtra("IntentOrder", -1);
            // Saved values take precedence over the ones passed in
            sec1 = preferences.contains("DataDelayDefence") ? preferences
                    .getInt("DataDelayDefence", 0)
                    : intent.getIntExtra("IntentData1", 0);
            sec2 = preferences.contains("DataDelayAlarm") ? preferences
                    .getInt("DataDelayAlarm", 0)
                    : intent.getIntExtra("IntentData2", 0);
            min = preferences.contains("DataTimeAlarm") ? preferences
                    .getInt("DataTimeAlarm", 0)
                    : intent.getIntExtra("IntentData3", 0);
        } else {
            // Without an intent, all three wheels start at 0.
            sec1 = sec2 = min = 0;
        }
        wheel1 = (WheelView) findViewById(R.id.wheel1);
        wheel2 = (WheelView) findViewById(R.id.wheel2);
        wheel3 = (WheelView) findViewById(R.id.wheel3);
        // Each wheel offers 0 to 99, shown as two digits, and wraps around when scrolled past
        // either end. The first two are labelled in seconds and the third in minutes.
        wheel1.setAdapter(new NumericWheelAdapter(0, 99, "%02d"));
        wheel1.setLabel(getString(R.string.label_second));
        wheel1.setCyclic(true);
        wheel2.setAdapter(new NumericWheelAdapter(0, 99, "%02d"));
        wheel2.setLabel(getString(R.string.label_second));
        wheel2.setCyclic(true);
        wheel3.setAdapter(new NumericWheelAdapter(0, 99, "%02d"));
        wheel3.setLabel(getString(R.string.label_minute));
        wheel3.setCyclic(true);
        wheel1.setCurrentItem(sec1);
        wheel2.setCurrentItem(sec2);
        wheel3.setCurrentItem(min);
        ((TextView) findViewById(R.id.title)).setText(order);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });
    }

}
