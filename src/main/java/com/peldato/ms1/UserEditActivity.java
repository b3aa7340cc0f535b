/*
 * A form for adding or editing a user's name, six-character control password and alarm phone. It
 * hands the checked values back to the caller as an activity result and does not write them
 * itself. The caller's current name and phone arrive as extras and are kept, so the user's own
 * values do not count as duplicates. attemptSave checks the fields against the database, gives
 * clashing names a numeric suffix, then returns RESULT_OK and finishes.
 */
package com.peldato.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UserEditActivity extends AppCompatActivity {

    private EditText nameInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private CtdDatabase db;
    private Button saveButton;
    /**
     * Null when adding a new user, so no name or phone is exempt from the duplicate checks.
     */
    private String originalName;
    private String originalPhone;

    /**
     * Only the length is checked: any six chars pass.
     */
    private boolean isValidPassword(String password) {
        return password.length() == 6;
    }

    private void attemptSave() {

        nameInput.setError(null);
        passwordInput.setError(null);
        phoneInput.setError(null);

        String nameStr = nameInput.getText().toString();
        String passwordStr = passwordInput.getText().toString();
        String phoneStr = phoneInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Checks run phone, then password, then name, and each failure overwrites focusView. Focus
        // therefore goes to the last failing field in that order, e.g. name when both name and
        // phone fail.
        if (TextUtils.isEmpty(phoneStr)) {
            phoneInput.setError(getString(R.string.error_field_required));
            focusView = phoneInput;
            cancel = true;
        } else if (db.isUserPhoneExists(phoneStr) && !phoneStr.equals(originalPhone)) {
            phoneInput.setError(getString(R.string.error_repeat_phone));
            focusView = phoneInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(passwordStr)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        } else if (!isValidPassword(passwordStr)) {
            passwordInput.setError(getString(R.string.error_invalid_ctrl_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(nameStr)) {
            nameInput.setError(getString(R.string.error_field_required));
            focusView = nameInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Append a numeric suffix until the name is unique
            int i = 0;
            String tag = nameStr;
            while (db.isUserNameExists(tag) && !tag.equals(originalName)) {
                i++;
                tag = nameStr + "(" + i + ")";
            }
            Intent intent = new Intent();
            intent.putExtra("UserName", tag);
            intent.putExtra("UserCtrlPassword", passwordStr);
            intent.putExtra("UserPhone", phoneStr);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);

        nameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.user_ctrl_password);
        phoneInput = (EditText) findViewById(R.id.user_alarm_phone);
        saveButton = (Button) findViewById(R.id.user_save_btn);

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (EditorInfo.IME_ACTION_DONE == i) {
                    attemptSave();
                } else if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        attemptSave();
                    }
                }
                return false;
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserEditActivity.this.onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });

        // Original values are read before the fields are filled. Saved state wins over the intent,
        // so edits made before recreation are kept.
        Intent intent = getIntent();
        if (intent != null) {
            originalName = intent.getStringExtra("UserName");
            originalPhone = intent.getStringExtra("UserPhone");
        }
        if (savedInstanceState != null) {
            phoneInput.setText(savedInstanceState.getString("phone"));
            nameInput.setText(savedInstanceState.getString("name"));
            passwordInput.setText(savedInstanceState.getString("ctrlPassword"));
        } else if (intent != null) {
            nameInput.setText(originalName);
            passwordInput.setText(intent.getStringExtra("UserCtrlPassword"));
            phoneInput.setText(originalPhone);
        }

        // The database is opened last; it is queried only in attemptSave, which runs on later user
        // events.
        db = new CtdDatabase(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("phone", phoneInput.getText().toString());
        outState.putString("name", nameInput.getText().toString());
        outState.putString("ctrlPassword", passwordInput.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
