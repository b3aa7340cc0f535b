/*
 * Edits one wheel-selected zone's type, chosen from a drop-down of zone_type_group strings, and
 * two flags set by radio groups, then sends them as an SMS command. Per-zone state sits in three
 * arrays: the types are packed two bits each into a long, and each flag set one bit each into an
 * int. All three live in shared preferences, with the intent's extras as a fallback.
 * selectedPosition holds the type being edited; it follows the drop-down and is reset from the
 * stored types when the wheel turns. Stored arrays change only in onSmsReceived, one zone at a
 * time.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldato.ms1.wheel.DropDownPopup;
import com.peldato.ms1.wheel.NumericWheelAdapter;
import com.peldato.ms1.wheel.OnWheelChangedListener;
import com.peldato.ms1.wheel.WheelView;

import java.util.Arrays;
import java.util.List;

public class SubZonePropertyActivity extends SmsBaseActivity {
    private TextView valueView;
    private DropDownPopup<String> dropDown;
    private List<String> zoneTypes;
    private RadioGroup radioGroup, radioGroup2;

    private WheelView wheel;
    private String userPhone;
    private String userCtrlPassword;
    private int order;

    // 用于保存各防区是否静音属性
    private boolean[] silentFlags;

    // 用于保存各防区是否静音属性2
    private boolean[] silentFlags2;
    /**
     * Per-zone type as a position in zoneTypes; each value must fit in two bits (0 to 3) to
     * survive packTypes.
     */
    private int[] attrTypes;
    /**
     * Drop-down position sent as the zone's type; it is not stored until onSmsReceived.
     */
    private int selectedPosition;

    /**
     * Preference keys: the type array is stored as a long, the two flag arrays as ints.
     */
    private final String attrTypeKey = "DataArmingAttrType";
    private final String silentKey = "DataArmingAttrIsSilent";
    private final String silentKey2 = "DataArmingAttrIsSilent2";

    // 将布尔数组按位打包成一个int，每项占1位
    private int packBits(boolean[] states) {
        // states[i] ends up in bit i, so {false, true} gives 1, shifted to 2, OR 0 = 2 (binary
        // 10). An int holds at most 32 flags.
        int result = 0;
        for (int i = states.length - 1; i >= 0; i--) {
            result |= (states[i] ? 1 : 0);
            if (i != 0) {
                result <<= 1;
            }
        }

        return result;
    }

    // 将数组打包成一个long，每项占2位
    private long packTypes(int[] states) {
        // states[i] lands in bits 2i and 2i+1. For {1, 2, 3}: 3, shifted to 12, OR 2 = 14, shifted
        // to 56, OR 1 = 57. Values are ORed in unmasked, so each must be 0 to 3, and a long holds
        // 32 entries.
        long result = 0L;
        for (int i = states.length - 1; i >= 0; i--) {
            result |= states[i];
            if (i != 0) {
                result <<= 2;
            }
        }

        return result;
    }

    // 从long中每2位解出一项
    private int[] unpackTypes(long state) {
        // The length comes from the wheel adapter, so the adapter must be set first; 57 with three
        // items gives {1, 2, 3}.
        int[] result = new int[wheel.getAdapter().getItemsCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) (state & 3);
            state >>= 2;
        }

        return result;
    }

    private boolean[] unpackBits(int state) {
        // Reads bit i into result[i], so 2 with two items gives {false, true}. Like unpackTypes,
        // it is sized by the wheel adapter.
        boolean[] result = new boolean[wheel.getAdapter().getItemsCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (state & 1) == 1;
            state >>= 1;
        }

        return result;
    }

    /**
     * Opens the drop-down under valueView at that view's width and turns the arrow up;
     * dismissListener turns it back down.
     */
    private View.OnClickListener valueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_value:
                    dropDown.setWidth(valueView.getWidth());
                    dropDown.showAsDropDown(valueView);
                    setArrowIcon(R.drawable.icon_up);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Records the picked type for sendResult without saving it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            dropDown.dismiss();

            valueView.setText(zoneTypes.get(position));
            selectedPosition = position;

            Log.e("OnItemClickListener", "tvPosition=" + selectedPosition);
        }
    };

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setArrowIcon(R.drawable.icon_down);
        }
    };

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
     * size first.
     */
    private void setArrowIcon(int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        valueView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * The intent carries the zero-based zone index, the type position, and whether radio2 and
     * radio4 are checked, for onSmsReceived to store.
     */
    private void sendResult() {

        Intent intent = new Intent();
        intent.putExtra("IntentReceiverAction", R.string.order_zone_attr);

        intent.putExtra("IntentData1", wheel.getCurrentItem());
        intent.putExtra("IntentData2", selectedPosition);
        Log.e("tvPosition输出结果", "" + selectedPosition);
        intent.putExtra("IntentData3", radioGroup.getCheckedRadioButtonId() == R.id.radio2);
        intent.putExtra("IntentData4", radioGroup2.getCheckedRadioButtonId() == R.id.radio4);
        // The SMS uses one-based zone and type numbers. It writes 1 when radio1 or radio3 is
        // checked, the reverse of the boolean flags put in the intent.
        smsSender.sendSms(userPhone, String.format(getString(R.string.order_zone_attr),
                userCtrlPassword, wheel.getCurrentItem() + 1, selectedPosition + 1, radioGroup.getCheckedRadioButtonId() == R.id.radio1 ? 1 : 0, radioGroup2.getCheckedRadioButtonId() == R.id.radio3 ? 1 : 0), intent);

    }

    @Override
    protected void onSmsReceived(Context context, Intent intent) {

        switch (intent.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_zone_attr:

                SharedPreferences.Editor editor = preferences.edit();

                // Only this zone's entries change, and each affected array is then repacked whole.
                // Without IntentData1 nothing is written.
                if (intent.hasExtra("IntentData1")) {
                    int armIndex = intent.getIntExtra("IntentData1", -1);

                    if (intent.hasExtra("IntentData2")) {
                        attrTypes[armIndex] = intent.getIntExtra("IntentData2", -1);
                        editor.putLong(attrTypeKey, packTypes(attrTypes));
                    }

                    if (intent.hasExtra("IntentData3")) {
                        silentFlags[armIndex] = intent.getBooleanExtra("IntentData3", false);
                        editor.putInt(silentKey, packBits(silentFlags));

                    }

                    if (intent.hasExtra("IntentData4")) {
                        silentFlags2[armIndex] = intent.getBooleanExtra("IntentData4", false);
                        editor.putInt(silentKey2, packBits(silentFlags2));
                    }

                }
                editor.apply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_zone_property);

        valueView = (TextView) findViewById(R.id.tv_value);
        valueView.setOnClickListener(valueClickListener);
        zoneTypes = Arrays.asList(getResources().getStringArray(R.array.zone_type_group));
        dropDown = new DropDownPopup<String>(this, zoneTypes, itemClickListener);
        dropDown.setOnDismissListener(dismissListener);

        wheel = (WheelView) findViewById(R.id.wheel1);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radioGroup2 = (RadioGroup) findViewById(R.id.radio_group2);
        // Set before the unpack calls below, which size their arrays from this adapter's item
        // count.
        wheel.setAdapter(new NumericWheelAdapter(1, 17, "%02d"));
        wheel.setCyclic(true);


        // Preferences win over the intent extras read below.
        if (preferences.contains(attrTypeKey)) {
            attrTypes = unpackTypes(preferences.getLong(attrTypeKey, 0));
        }
        if (preferences.contains(silentKey)) {
            silentFlags = unpackBits(preferences.getInt(silentKey, 0));
        }
        if (preferences.contains(silentKey2)) {
            silentFlags2 = unpackBits(preferences.getInt(silentKey2, 0));
        }


        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);

            // 若preferences中没有，则从Intent中获取
            if (!preferences.contains(attrTypeKey)) {
                // Intent fallback: IntentData1 is a long of two-bit types, and IntentData2 and
                // IntentData3 are ints of one-bit flags.
                attrTypes = unpackTypes(intent.getLongExtra("IntentData1", 0));
            }
            if (!preferences.contains(silentKey)) {
                silentFlags = unpackBits(intent.getIntExtra("IntentData2", 0));
            }
            if (!preferences.contains(silentKey2)) {
                silentFlags2 = unpackBits(intent.getIntExtra("IntentData3", 0));
            }
        }

        // Entry 0's stored state fills the controls at start: the type text and, for each flag,
        // the second button when true.
        valueView.setText(zoneTypes.get(attrTypes[0]));
        Log.e("RadioGroup打印", silentFlags[0] + "");

        radioGroup.check(silentFlags[0] ? R.id.radio2 : R.id.radio1);
        radioGroup2.check(silentFlags2[0] ? R.id.radio4 : R.id.radio3);

        // 初始化selectedPosition值
        selectedPosition = attrTypes[0];

        //如果wheel改变，则下拉框和RadioGroup也会对应改变
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Log.e("onChanged", attrTypes[newValue] + "");
                Log.e("onChanged___C", silentFlags[newValue] + "");
                Log.e("onChanged___D", silentFlags2[newValue] + "");
                // The new zone's stored type and flags replace any unsent edits, including
                // selectedPosition, so confirming sends what is displayed.
                selectedPosition = attrTypes[newValue];
                valueView.setText(zoneTypes.get(attrTypes[newValue]));
                radioGroup.check(silentFlags[newValue] ? R.id.radio2 : R.id.radio1);
                radioGroup2.check(silentFlags2[newValue] ? R.id.radio4 : R.id.radio3);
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
