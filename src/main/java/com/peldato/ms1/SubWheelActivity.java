/*
 * Lets the user pick the device language from a two-entry wheel and sends the choice as an SMS
 * command. The starting selection comes from the DataLanguage preference, else from the intent's
 * IntentData1, else 0. The chosen index is saved to DataLanguage only in onSmsReceived, which
 * reads the IntentData1 extra that sendResult attaches.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldato.ms1.wheel.ArrayWheelAdapter;
import com.peldato.ms1.wheel.WheelView;

import java.util.ArrayList;

public class SubWheelActivity extends SmsBaseActivity {

    private WheelView wheel;

    private String userPhone;
    private String userCtrlPassword;
    private int order;


    /**
     * Both the intent and the SMS carry the zero-based wheel index unchanged: 0 for the first
     * entry (Chinese), 1 for English.
     */
    private void sendResult() {
        Intent intent = new Intent();
        intent.putExtra("IntentReceiverAction", R.string.order_language_setting);
        intent.putExtra("IntentData1", wheel.getCurrentItem());

        smsSender.sendSms(userPhone, String.format(getString(R.string.order_language_setting), userCtrlPassword, wheel.getCurrentItem()), intent);
    }

    @Override
    protected void onSmsReceived(Context context, Intent intent) {

        switch (intent.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_language_setting:
                SharedPreferences.Editor editor = preferences.edit();
                // Without IntentData1 nothing is written, though the editor is still applied.
                if (intent.hasExtra("IntentData1")) {
                    editor.putInt("DataLanguage", intent.getIntExtra("IntentData1", -1));
                }

                editor.apply();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_wheel);

        // The default 0 selects the first entry when neither preferences nor the intent give a
        // value.
        int language = 0;
        if (preferences.contains("DataLanguage")) {
            language = preferences.getInt("DataLanguage", 0);
        }

        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);

            if (!preferences.contains("DataLanguage"))
                language = intent.getIntExtra("IntentData1", 0);
        }

        wheel = (WheelView) findViewById(R.id.wheel);

        // Order matters, because the index sent and stored is the position in this list.
        ArrayList<String> languages = new ArrayList<String>();
        languages.add(getString(R.string.word_chinese));
        languages.add(getString(R.string.word_english));

        wheel.setAdapter(new ArrayWheelAdapter(languages));

        wheel.setCurrentItem(language);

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
