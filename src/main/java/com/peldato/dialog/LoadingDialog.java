/*
 * A progress dialog that the back key can cancel but a touch outside cannot, and that replaces its
 * content with the progress_dialog layout each time it is shown. messageView is assigned only in
 * show, so setMessage depends on show having run first.
 */
package com.peldato.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog extends ProgressDialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void show() {
        super.show();
        // Inflated after super.show(), so each show builds a fresh view and rebinds messageView to
        // it.
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        messageView = (TextView)view.findViewById(android.R.id.message);
        setContentView(view);
    }
}
