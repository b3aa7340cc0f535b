/*
 * Lets the user pick a zone on a cyclic wheel, edit a short text for it, and send that text as a
 * zone SMS built from the control password, the 1-based zone number and the text. Zone texts live
 * in an array indexed by wheel position. onCreate loads it once: from the newline-joined string
 * saved in preferences or, if none is saved, from the launching intent. When onSmsReceived sees
 * the zone-SMS action, it writes the sent text into the array and saves the joined array again.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peldato.ms1.wheel.NumericWheelAdapter;
import com.peldato.ms1.wheel.OnWheelChangedListener;
import com.peldato.ms1.wheel.WheelView;

import java.util.Arrays;

public class SubZoneSMSActivity extends SmsBaseActivity {

    private WheelView wheelView;
    private EditText textInput;
    private String userPhone;
    private int titleRes;
    private String ctrlPassword;

    private String[] zoneMessages;
    private final String prefKey = "DataArmingSMS";

    /**
     * Budget for the estimated encoded size of one zone text: an ASCII char counts 1 and any other
     * char counts 4, an upper bound per char.
     */
    private final int maxBytes = 32;
    /**
     * Keeps the field's estimated size within maxBytes. It first sums the chars of dest outside
     * the replaced range, then adds chars of source until the sum passes the limit, and keeps only
     * the part of source that fitted. Example: with 30 ASCII chars in dest, typing "abc" at the
     * end gives counts 31, 32 and 33, so "ab" is kept. Typing one non-ASCII char gives 34, so
     * nothing is kept.
     */
    private InputFilter lengthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Step 1: validate the bytes of the dest EditText
            int dindex = 0;
            int count = 0;
            while (count <= maxBytes && dindex < dest.length()) {
                char c = dest.charAt(dindex++);
                // dindex has already moved past c, so this skips exactly the chars at indices
                // dstart to dend - 1.
                if (dindex > dstart && dindex <= dend) {
                    continue; // replaced by source, so not counted
                }
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 4; // in UTF-8, any character is at most 4
                    // bytes
                }
            }
            if (count > maxBytes) {
                return dest.subSequence(0, dindex - 1);
            }

            // Step 2: calculate the max allowed length
            int sindex = 0;
            while (count <= maxBytes && sindex < source.length()) {
                char c = source.charAt(sindex++);
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 4; // in UTF-8, any character is at most 4
                    // bytes
                }
            }
            // Step 3: return the result
            if (count > maxBytes) {
                sindex--;
            }
            return source.subSequence(0, sindex);
        }
    };

    /**
     * Null entries become empty lines, and no separator follows the last entry, so {"a", null,
     * "c"} yields a, an empty line, then c.
     */
    private String joinLines(String[] msgs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i] != null) {
                sb.append(msgs[i]);
            }
            if (i != msgs.length - 1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Always returns an array as long as the wheel's item count, so any wheel index is in range.
     * split drops trailing empty strings, and copyOf pads the array with null or cuts extra lines.
     * A null input gives an all-null array.
     */
    private String[] splitLines(String msg) {
        return msg == null ? new String[wheelView.getAdapter().getItemsCount()] :
                Arrays.copyOf(msg.split("\n"), wheelView.getAdapter().getItemsCount());
    }

    /**
     * The reply intent carries the action, zone index and text under the same keys onSmsReceived
     * reads. The message uses current item + 1, so wheel index 0 is sent as zone 1.
     */
    private void sendSms() {
        Intent i = new Intent();
        i.putExtra("IntentReceiverAction", R.string.order_zone_sms);
        i.putExtra("IntentData1", wheelView.getCurrentItem());
        i.putExtra("IntentData2", textInput.getText().toString());
        smsSender.confirmAndSendSms(userPhone,
                String.format(getString(R.string.order_zone_sms), ctrlPassword, wheelView.getCurrentItem() + 1,
                        textInput.getText().toString()), i);
    }

    /**
     * Only the zone-SMS action is handled: its text goes into zoneMessages at the carried index,
     * and the whole array is saved again under prefKey.
     */
    @Override
    protected void onSmsReceived(Context context, Intent intent) {
        switch (intent.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_zone_sms:
                SharedPreferences.Editor editor = preferences.edit();
                if (intent.hasExtra("IntentData1")) {
                    int index = intent.getIntExtra("IntentData1", -1);
                    if (intent.hasExtra("IntentData2")) {
                        zoneMessages[index] = intent.getStringExtra("IntentData2");
                        editor.putString(prefKey, joinLines(zoneMessages));
                    }
                }

                editor.apply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_zone_sms);

        wheelView = (WheelView) findViewById(R.id.wheel);
        textInput = (EditText) findViewById(R.id.edit_text);

        wheelView.setAdapter(new NumericWheelAdapter(1, 17, "%02d"));
        wheelView.setCyclic(true);
        // Saved preferences take precedence; the intent's list is used only when nothing has been
        // saved yet.
        if (preferences.contains(prefKey)) {
            zoneMessages = splitLines(preferences.getString(prefKey, null));
        }
        textInput.setFilters(new InputFilter[]{lengthFilter});

        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            ctrlPassword = intent.getStringExtra("UserCtrlPassword");
            titleRes = intent.getIntExtra("IntentOrder", -1);
            if (!preferences.contains(prefKey)) {
                zoneMessages = splitLines(intent.getStringExtra("IntentData1"));
            }
        }

        textInput.setText(zoneMessages[0]);

        // Each wheel change shows the stored text for the newly selected zone; a null entry shows
        // an empty field.
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                textInput.setText(zoneMessages[newValue]);
            }
        });

        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done sends at once. For a hardware Enter, the down event is consumed and the
                // send happens on the up event, so one key press sends once.
                if (EditorInfo.IME_ACTION_DONE == i) {
                    sendSms();
                } else if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        sendSms();
                    }
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.title)).setText(titleRes);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms();
            }
        });
    }
}
