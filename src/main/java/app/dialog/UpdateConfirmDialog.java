/*
 * Shows an update prompt with version, formatted size and message, plus confirm and cancel
 * buttons. Values come from chained setters and are copied into the views by refreshContent, which
 * runs in onCreate and again after every show(), so setters called before show() take effect. A
 * forced update hides cancel and its divider. Back key and outside touch cannot close it; with a
 * listener set, the buttons only call the listener and leave closing to it, while without one they
 * just dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import app.center.command.SizeUtils;

public class UpdateConfirmDialog extends Dialog {

    public Button negativeButton;
    public Button positiveButton;
    public TextView messageText;
    public TextView versionText;
    public TextView sizeText;
    public View dividerLine;

    public UpdateConfirmDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_confirm);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        findViews();
        // onCreate runs inside the first show(); views must be found before refreshContent writes
        // to them.
        refreshContent();
        setListeners();
    }

    @Override
    public void show() {
        super.show();
        // Re-applies the fields on each show, so a reused dialog shows updated setter values.
        refreshContent();
    }

    public final void setListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the dialog stays open unless the listener dismisses it.
                if (listener != null) {
                    listener.onConfirm();
                } else {
                    dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                } else {
                    dismiss();
                }
            }
        });
    }

    public final void findViews() {
        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        messageText = findViewById(R.id.message);
        versionText = findViewById(R.id.tv_version);
        sizeText = findViewById(R.id.tv_size);
        dividerLine = findViewById(R.id.column_line);
    }

    public final void refreshContent() {
        versionText.setText(version);
        sizeText.setText(SizeUtils.formatSize(size, 0));
        messageText.setText(message);
        if (forced) {
            dividerLine.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When true, cancel is hidden and confirm is the only button.
     */
    public boolean forced = false;
    public String message;
    public long size;
    public String version;

    public UpdateConfirmDialog setForced(boolean forced) {
        this.forced = forced;
        return this;
    }

    public UpdateConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpdateConfirmDialog setListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public UpdateConfirmDialog setSize(long size) {
        this.size = size;
        return this;
    }

    public UpdateConfirmDialog setVersion(String version) {
        this.version = version;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public OnConfirmListener listener;
}
