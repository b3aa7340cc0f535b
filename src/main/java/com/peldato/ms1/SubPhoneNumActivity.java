/*
 * Edits up to five phone numbers for either the alarm-call list or the SMS list, chosen by the
 * IntentOrder resource id. The numbers load into phoneNumbers and the five edit fields from that
 * list's &-separated preference string, or from the intent's IntentData1 when preferences hold
 * none. Each field's button sends one SMS command for its slot. onSmsReceived writes the slot into
 * phoneNumbers and saves the joined array back under the list's key.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class SubPhoneNumActivity extends SmsBaseActivity implements View.OnClickListener {

    /**
     * Number of slots; it fixes the sizes of editTexts and frames and the split limit.
     */
    private final int maxCount = 5;

    private String userPhone;

    private String userCtrlPassword;

    private int order;

    private String[] phoneNumbers;

    private EditText[] editTexts = new EditText[maxCount];

    /**
     * Sends one slot's current text. The intent carries the zero-based index and the number, and
     * the SMS carries the one-based slot number. When order matches neither list, nothing is sent.
     */
    private void sendNumber(int index) {
        if (order == R.string.setting_sub_set_phone) {
            String phone = editTexts[index].getText().toString();

            Intent intent = new Intent("CTD_MS1_DELIVERED_SMS_ACTION");
            intent.putExtra("IntentReceiverAction", R.string.order_set_phone);
            intent.putExtra("IntentData1", index);
            intent.putExtra("IntentData2", phone);

            smsSender.sendSms(userPhone, String.format(getString(R.string.order_set_phone),
                    userCtrlPassword, index + 1, phone), intent);

        } else if (order == R.string.setting_sub_set_sms) {
            String phone = editTexts[index].getText().toString();

            Intent intent = new Intent("CTD_MS1_DELIVERED_SMS_ACTION");
            intent.putExtra("IntentReceiverAction", R.string.order_set_sms);
            intent.putExtra("IntentData1", index);
            intent.putExtra("IntentData2", phone);

            smsSender.sendSms(userPhone, String.format(getString(R.string.order_set_sms),
                    userCtrlPassword, index + 1, phone), intent);
        }
    }

    @Override
    protected void onSmsReceived(Context context, Intent intent) {
        // A missing or out-of-range index leaves phoneNumbers unchanged, but the array is still
        // saved below.
        int index = intent.getIntExtra("IntentData1", -1);
        String newPhone = intent.getStringExtra("IntentData2");

        if (index >= 0 && index < maxCount) {
            phoneNumbers[index] = newPhone;
        }

        // The action picks which preference key receives the joined list; any other action saves
        // nothing.
        switch (intent.getIntExtra("IntentReceiverAction", -1)) {

            case R.string.order_set_phone:
                preferences.edit().putString("DataPhoneAlarm", StringUtils.join(phoneNumbers)).apply();
                break;
            case R.string.order_set_sms:
                preferences.edit().putString("DataSmsAlarm", StringUtils.join(phoneNumbers)).apply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag holds the Integer slot index set on each button in onCreate.
        int index = (Integer) v.getTag();
        sendNumber(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_phone_num);

        String data = null;
        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);
        }

        // The preference for the list matching order wins, and the intent extra is only a
        // fallback; an unmatched order loads nothing from preferences.
        if (order == R.string.setting_sub_set_phone) {
            if (preferences.contains("DataPhoneAlarm"))
                data = preferences.getString("DataPhoneAlarm", null);
        } else if (order == R.string.setting_sub_set_sms) {
            if (preferences.contains("DataSmsAlarm"))
                data = preferences.getString("DataSmsAlarm", null);
        }

        if (data == null) {
            data = getIntent().getStringExtra("IntentData1");
        }


        ((TextView) findViewById(R.id.title)).setText(order);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        ViewGroup[] frames = new ViewGroup[maxCount];

        frames[0] = (ViewGroup) findViewById(R.id.sub_frame1);
        frames[1] = (ViewGroup) findViewById(R.id.sub_frame2);
        frames[2] = (ViewGroup) findViewById(R.id.sub_frame3);
        frames[3] = (ViewGroup) findViewById(R.id.sub_frame4);
        frames[4] = (ViewGroup) findViewById(R.id.sub_frame5);

        if (!TextUtils.isEmpty(data)) {
            // The limit keeps at most five parts, so any further & stays in the last one
            // ("a&b&c&d&e&f" ends with "e&f"). A positive limit also keeps trailing empty fields,
            // so "a&&&&" yields five entries.
            phoneNumbers = data.split("&", maxCount);
        } else {
            // With no saved data every slot starts null, which setText shows as empty.
            phoneNumbers = new String[maxCount];
        }

        // Each frame shows its one-based number, and its button is tagged with the zero-based
        // index for onClick.
        for (int i = 0; i < frames.length; i++) {
            ((TextView) frames[i].findViewById(R.id.sub_num)).setText(String.valueOf(i + 1));

            editTexts[i] = (EditText) frames[i].findViewById(R.id.sub_edit_text);
            editTexts[i].setText(phoneNumbers[i]);

            ImageButton btn = (ImageButton) frames[i].findViewById(R.id.sub_button);
            btn.setOnClickListener(this);
            btn.setTag(Integer.valueOf(i));
        }
    }
}
