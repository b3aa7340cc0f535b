/*
 * Edits a four-digit RF address together with an on/off flag and sends both to the device in one
 * SMS command. Starting values come from preferences key by key, falling back to the caller's
 * IntentData1 and IntentData2 for any key never saved. Confirm validates the address and builds
 * the command from the password, the flag as 1 or 0, and the address. It passes smsSender an
 * intent carrying the same values. onSmsReceived stores a callback for that command under the keys
 * read at start.
 */
package com.peldato.ms1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldato.checkableimagebutton.CheckableImageButton;

public class SubEditTextSwitchActivity extends SmsBaseActivity {

    private EditText editText;
    private CheckableImageButton switchButton;

    private String userPhone, userCtrlPassword;
    private int order;

    /**
     * Checks run in order: empty input first, then, for the RF order, a length other than four;
     * input under any other order is not sent. For example, address 0123 with the switch checked
     * is formatted with the password, 1 and "0123" in that order.
     */
    private void sendResult() {
        editText.setError(null);
        String string = editText.getText().toString();
        if (TextUtils.isEmpty(string)) {
            editText.setError(getString(R.string.error_field_required));
        } else if (order == R.string.setting_sub_rf_switch) {
            if (string.length() != 4) {
                editText.setError(getString(R.string.error_invalid_rf_address));
            } else {
                Intent intent = new Intent();
                intent.putExtra("IntentReceiverAction",
                        R.string.order_rf_address);
                intent.putExtra("IntentData1", string);
                intent.putExtra("IntentData2",
                        switchButton.isChecked());
                smsSender.confirmAndSendSms(userPhone, String.format(
                        getString(R.string.order_rf_address),
                        userCtrlPassword,
                        switchButton.isChecked() ? 1 : 0,
                        string), intent);
            }
        }
    }

    private void configureInput() {
        if (order != -1) {
            if (order == R.string.setting_sub_rf_switch) {
                // Digits only.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Capped at four digits, so sendResult's length check only catches shorter input.
                // The hint on the TextInputLayout two parents up reuses the invalid-address text.
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(4)
                });
                ((TextInputLayout) editText.getParent().getParent()).setHint(getString(R.string.error_invalid_rf_address));
            }
        }
    }

    @Override
    protected void onSmsReceived(Context context, Intent data) {
        switch (data.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_rf_address:
                SharedPreferences.Editor editor = preferences.edit();
                // Each part is saved only when its extra is present, so the address and the flag
                // can be stored independently.
                if (data.hasExtra("IntentData1")) {
                    editor.putString("DataRFCode",
                            data.getStringExtra("IntentData1"));
                }
                if (data.hasExtra("IntentData2")) {
                    editor.putBoolean("DataRFChecked",
                            data.getBooleanExtra("IntentData2",
                                    false));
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
        setContentView(R.layout.activity_sub_edit_text_switch);
        // Saved values take precedence over the ones passed in
        String str = preferences.contains("DataRFCode") ? preferences
                .getString("DataRFCode", null) : null;
        // Without a saved flag this starts as false and may be replaced by the caller's value
        // below.
        boolean flag = preferences.contains("DataRFChecked") ? preferences
                .getBoolean("DataRFChecked", false) : false;
        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);
            // Intent values are used only for keys never saved, so a saved address can be combined
            // with a flag passed in by the caller.
            if (!preferences.contains("DataRFCode")) {
                str = intent.getStringExtra("IntentData1");
            }
            if (!preferences.contains("DataRFChecked")) {
                flag = intent.getBooleanExtra("IntentData2",
                        false);
            }
        }
        editText = (EditText) findViewById(R.id.edit_text);
        switchButton = (CheckableImageButton) findViewById(R.id.switch_btn);
        // A null address leaves the field empty.
        editText.setText(str);
        switchButton.setChecked(flag);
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
        // Runs after the views are found and filled, since it reconfigures editText and its
        // enclosing layout.
        configureInput();
    }

}
