/*
 * Lets the user pick a zone on the wheel and set three on/off options for it, then sends them as a
 * formatted SMS command. Each option's per-zone state is kept in a boolean array. In shared
 * preferences each array is packed into one int, and the launching intent supplies it when
 * preferences hold none. onCreate must set the wheel adapter before unpacking, because the array
 * lengths come from its item count. Turning the wheel only redisplays stored state. A zone's
 * stored entries change only in onSmsReceived, which reads the same extras keys that sendResult
 * attaches.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldato.ms1.wheel.NumericWheelAdapter;
import com.peldato.ms1.wheel.OnWheelChangedListener;
import com.peldato.ms1.wheel.WheelView;

public class SubHomeArmActivity extends SmsBaseActivity {

    private WheelView wheel;
    private RadioGroup radioGroupSub, radioGroupSub2, radioGroupSub3;
    NumericWheelAdapter wheelAdapter;
    private String userPhone;
    private String userCtrlPassword;
    private int order;

    // 用于保存各防区是否居家布防
    private boolean[] armStates;

    /**
     * Per-zone flags for the second radio group, indexed like armStates and persisted under
     * armKey2.
     */
    private boolean[] armStates2;

    /**
     * Per-zone flags for the third radio group, persisted under armKey3.
     */
    private boolean[] armStates3;
    /**
     * Preference keys, one packed int per option array.
     */
    private final String armKey = "DataHomeArm";
    private final String armKey2 = "DataHomeArm2";
    private final String armKey3 = "DataHomeArm3";


    /**
     * Packs the flags into an int with states[i] in bit i. It works from the last entry down and
     * shifts after each one except index 0. For {true, false, true}: 1, shift to 2, OR 0, shift to
     * 4, OR 1 gives 5 (binary 101). An int holds at most 32 flags.
     */
    private int packBits(boolean[] states) {
        int result = 0;
        for (int i = states.length - 1; i >= 0; i--) {
            result |= (states[i] ? 1 : 0);
            if (i != 0) {
                result <<= 1;
            }
        }

        return result;
    }

    /**
     * Reverses packBits by reading bit i into result[i], so 5 with three items gives {true, false,
     * true}. The length comes from the wheel adapter, so the adapter must already be set, and bits
     * beyond that length are ignored.
     */
    private boolean[] unpackBits(int state) {
        boolean[] result = new boolean[wheel.getAdapter().getItemsCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (state & 1) == 1;
            state >>= 1;
        }

        return result;
    }

    /**
     * Builds the SMS command for the zone on the wheel, plus an intent carrying the values to
     * store: the zone index and, for each radio group, whether its second button is checked.
     */
    private void sendResult() {
        Intent intent = new Intent();
        intent.putExtra("IntentReceiverAction", R.string.order_zone_home);

        // IntentData1 is the zero-based wheel index, which onSmsReceived uses directly as the
        // array index.
        intent.putExtra("IntentData1", wheel.getCurrentItem());
        intent.putExtra("IntentData2", radioGroupSub.getCheckedRadioButtonId() == R.id.radio_sub2);

        intent.putExtra("IntentData3", radioGroupSub2.getCheckedRadioButtonId() == R.id.radio_sub4);
        intent.putExtra("IntentData4", radioGroupSub3.getCheckedRadioButtonId() == R.id.radio_sub6);

        // The text gets the control password, the one-based zone number (index + 1) and, per
        // group, 0 when its first button is checked, else 1.
        smsSender.sendSms(userPhone, String.format(getString(R.string.order_zone_home),
                userCtrlPassword, wheel.getCurrentItem() + 1, radioGroupSub.getCheckedRadioButtonId() == R.id.radio_sub1 ? 0 : 1, radioGroupSub2.getCheckedRadioButtonId() == R.id.radio_sub3 ? 0 : 1,
                radioGroupSub3.getCheckedRadioButtonId() == R.id.radio_sub5 ? 0 : 1), intent);

    }

    @Override
    protected void onSmsReceived(Context context, Intent intent) {

        // Only the order_zone_home tag that sendResult sets is handled; any other action passes
        // through the switch with no effect.
        switch (intent.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_zone_home:

                SharedPreferences.Editor editor = preferences.edit();

                // Each flag present updates only this zone's entry, then the whole array is
                // repacked and stored, so other zones keep their saved values. Without IntentData1
                // nothing is written, though the empty editor is still applied.
                if (intent.hasExtra("IntentData1")) {
                    int armIndex = intent.getIntExtra("IntentData1", -1);
                    if (intent.hasExtra("IntentData2")) {
                        armStates[armIndex] = intent.getBooleanExtra("IntentData2", false);
                        editor.putInt(armKey, packBits(armStates));
                    }

                    if (intent.hasExtra("IntentData3")) {
                        armStates2[armIndex] = intent.getBooleanExtra("IntentData3", false);
                        editor.putInt(armKey2, packBits(armStates2));
                    }

                    if (intent.hasExtra("IntentData4")) {
                        armStates3[armIndex] = intent.getBooleanExtra("IntentData4", false);
                        editor.putInt(armKey3, packBits(armStates3));
                    }
                }

                editor.apply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_home_arm);

        wheel = (WheelView) findViewById(R.id.wheel);
        radioGroupSub = (RadioGroup) findViewById(R.id.radio_group_sub);
        radioGroupSub2 = (RadioGroup) findViewById(R.id.radio_group_sub2);
        radioGroupSub3 = (RadioGroup) findViewById(R.id.radio_group_sub3);


        // Zone wheel built from the range 1 to 17 with the pattern %02d, and cyclic so it wraps at
        // both ends. It must come before the unpackBits calls below.
        wheelAdapter = new NumericWheelAdapter(1, 17, "%02d");
        wheel.setAdapter(wheelAdapter);
        wheel.setCyclic(true);

        // Saved preferences take priority; the intent's packed ints are only the fallback below.
        if (preferences.contains(armKey)) {
            armStates = unpackBits(preferences.getInt(armKey, 0));
        }
        if (preferences.contains(armKey2)) {
            armStates2 = unpackBits(preferences.getInt(armKey2, 0));
        }
        if (preferences.contains(armKey3)) {
            armStates3 = unpackBits(preferences.getInt(armKey3, 0));
        }



        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);

            // 若preferences中没有，则从Intent中获取
            if (!preferences.contains(armKey)) {
                // Here IntentData1 to IntentData3 are packed ints in packBits' layout, unlike the
                // per-zone extras read in onSmsReceived.
                armStates = unpackBits(intent.getIntExtra("IntentData1", 0));
            }
            if (!preferences.contains(armKey2)) {
                armStates2 = unpackBits(intent.getIntExtra("IntentData2", 0));
            }
            if (!preferences.contains(armKey3)) {
                armStates3 = unpackBits(intent.getIntExtra("IntentData3", 0));
            }
        }
        Log.e("Sub测试", armStates[0] + "");
        // The radio groups start from entry 0's stored flags: true checks the second button, false
        // the first.
        radioGroupSub.check(armStates[0] ? R.id.radio_sub2 : R.id.radio_sub1);
        radioGroupSub2.check(armStates2[0] ? R.id.radio_sub4 : R.id.radio_sub3);
        radioGroupSub3.check(armStates3[0] ? R.id.radio_sub6 : R.id.radio_sub5);

        //设置WheelView改变时RadioGroup需要处理的状态
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Redisplays the stored flags for the newly selected zone, so unsent radio changes
                // made for the previous zone are overwritten.
                radioGroupSub.check(armStates[newValue] ? R.id.radio_sub2 : R.id.radio_sub1);
                radioGroupSub2.check(armStates2[newValue] ? R.id.radio_sub4 : R.id.radio_sub3);
                radioGroupSub3.check(armStates3[newValue] ? R.id.radio_sub6 : R.id.radio_sub5);
            }
        });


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
