/*
 * Collects a new control password for the device and sends it by SMS. The caller's IntentOrder
 * selects the behaviour: only the change-password order gets a six-digit numeric field and sends
 * anything, while other orders accept input without acting on it. When onSmsReceived gets a
 * callback for the password command with a non-null password, the password is saved to preferences
 * and the callback intent is returned to the caller as RESULT_OK. The page then closes, and
 * SettingsActivity.onActivityResult reads the new password from that result.
 */
package com.peldato.ms1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class SubEditTextActivity extends SmsBaseActivity {

    private EditText editText;
    private String userPhone, userCtrlPassword;
    private int order;

    /**
     * Checks run in order: empty input shows the required error, then for the password order
     * anything other than exactly six characters shows the invalid error. The command text gets
     * the current password first and the new one second, and IntentData1 keeps the new password
     * for the callback.
     */
    private void sendResult() {
        editText.setError(null);
        String string = editText.getText().toString();
        if (TextUtils.isEmpty(string)) {
            editText.setError(getString(R.string.error_field_required));
        } else if (order == R.string.setting_sub_change_password) {
            if (string.length() != 6) {
                editText.setError(getString(R.string.error_invalid_password));
            } else {
                Intent intent = new Intent();
                intent.putExtra("IntentReceiverAction",
                        R.string.order_set_password);
                intent.putExtra("IntentData1", string);
                smsSender.confirmAndSendSms(userPhone, String.format(
                        getString(R.string.order_set_password),
                        userCtrlPassword, string), intent);
            }
        }
    }

    private void configureInput() {
        // Order -1 means IntentOrder was missing; the field then keeps the layout's own input
        // settings.
        if (order != -1) {
            if (order == R.string.setting_sub_change_password) {
                // Digits only, masked as a password.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                // The length filter stops input at six characters, so sendResult's length check
                // only rejects shorter passwords. The hint is then set on a TextInputLayout two
                // parents up, which the layout must provide.
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(6)
                });
                ((TextInputLayout) editText.getParent().getParent()).setHint(getString(R.string.error_invalid_password));
            }
        }
    }

    @Override
    protected void onSmsReceived(Context context, Intent data) {
        switch (data.getIntExtra("IntentReceiverAction", -1)) {
            case R.string.order_set_password:
                String password = data
                        .getStringExtra("IntentData1");
                // A callback without a password saves nothing and leaves the page open.
                if (password != null) {
                    preferences.edit()
                            .putString("UserCtrlPassword",
                                    password).apply();
                    // The callback intent itself becomes the result, so the caller sees
                    // IntentReceiverAction set to the password command and IntentData1 holding the
                    // new password.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_edit_text);
        Intent intent = getIntent();
        if (intent != null) {
            userPhone = intent.getStringExtra("UserPhone");
            userCtrlPassword = intent.getStringExtra("UserCtrlPassword");
            order = intent.getIntExtra("IntentOrder", -1);
        }
        editText = (EditText) findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId,
                                          KeyEvent event) {
                // The keyboard's Done action sends at once. A hardware Enter is consumed on key
                // down and sends on key up, so one press sends only once.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    sendResult();
                } else if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            sendResult();
                        }
                    }
                }
                return false;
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
        // Runs after the field has been found, since it reconfigures editText and its enclosing
        // layout.
        configureInput();
    }

}
