/*
 * Non-cancelable dialog with a title, a message and the three-dot progress animation. The
 * constructors only store the title and message and clear the window background. The views are
 * inflated in onCreate, which Dialog runs during the first show, and show then starts the
 * animation. dismiss and hide stop the animation before closing, so its thread's loop ends.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;

public class ProcessingDialog extends Dialog {
    String title = "";
    String message;
    /**
     * Null until onCreate has run, which is why dismiss and hide check it before use.
     */
    private CustomSDKProgressAnimView progressView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ms_dialog_processing);
        progressView = (CustomSDKProgressAnimView) findViewById(R.id.progess_dlg_CPA_processing);
        titleView = (TextView) findViewById(R.id.progess_dlg_TXT_title);
        TextView messageView = (TextView) findViewById(R.id.progess_dlg_LBL_processing);
        messageView.setText(message);
        titleView.setText(title);
        // Back presses do not cancel the dialog, so it closes only when code calls dismiss or
        // hide.
        setCancelable(false);
        // Applied after setContentView, so the window spans the full width and is only as tall as
        // its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public ProcessingDialog(Context context, String title) {
        super(context, R.style.StyleCustomProgressDlg_white);
        this.title = title;
        // The two-argument form falls back to the R.string.processing text for the message.
        this.message = context.getResources().getString(R.string.processing);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ProcessingDialog(Context context, String title, String message) {
        super(context, R.style.StyleCustomProgressDlg_white);
        this.title = title;
        this.message = message;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Changes only the on-screen label, so onCreate must already have run; the stored message
     * field keeps its old value.
     */
    public void setMessage(String message) {
        TextView messageView = (TextView) findViewById(R.id.progess_dlg_LBL_processing);
        messageView.setText(message);
    }

    @Override
    public void show() {
        // super.show() comes first because it triggers onCreate on the first call, and that
        // assigns progressView before it is used.
        super.show();
        progressView.startAnimation();
    }

    @Override
    public void dismiss() {
        if (progressView != null) {
            progressView.stopAnimation();
        }
        super.dismiss();
    }

    @Override
    public void hide() {
        if (progressView != null) {
            progressView.stopAnimation();
        }
        super.hide();
    }
}
