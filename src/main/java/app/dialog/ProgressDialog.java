/*
 * Shows a floating dialog that cannot be cancelled and displays a title, a message, a SeekBar used
 * as a progress bar, and total, success and fail counters. Callers store the numbers with
 * setProgressData and the texts in the public fields, then call show(). refreshView copies that
 * state into the views. The positive button either calls the listener or dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

/**
 * 进度对话框
 */
public class ProgressDialog extends Dialog {

    public ProgressConfirmListener listener;

    public int total;
    public int success;
    public int fail;
    public int progress;
    public String titleText;
    public String messageText;
    public String positiveText;

    public Button positiveButton;
    public TextView titleView;
    public TextView messageView;
    public SeekBar progressBar;
    public TextView successView;
    public TextView totalView;
    public TextView failView;

    public interface ProgressConfirmListener {
        void onConfirm();
    }

    public ProgressDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * When a listener is set it decides whether the dialog closes; without one the button just
     * dismisses.
     */
    private void onPositiveClick(final View view) {
        if (listener != null) {
            listener.onConfirm();
        } else {
            dismiss();
        }
    }

    public final void bindListeners() {
        positiveButton.setOnClickListener(this::onPositiveClick);
    }

    /**
     * 找出需要显示/隐藏的视图
     */
    public final void findViews() {
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        progressBar = findViewById(R.id.seekBar);
        successView = findViewById(R.id.tv_success);
        totalView = findViewById(R.id.tv_total);
        failView = findViewById(R.id.tv_fail);
    }

    /**
     * An empty or null title or message falls back to a built-in string.
     */
    public final void refreshView() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.progress);
        }

        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        } else {
            messageView.setText(R.string.download_tips);
        }

        // An empty positive text leaves the button with its layout text.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }

        // Max is set before progress so a value above the previous max is not clipped; e.g. total
        // 20 and progress 15 fill three quarters of the bar.
        progressBar.setMax(total);
        progressBar.setProgress(progress);

        totalView.setText(String.valueOf(total));
        successView.setText(String.valueOf(success));
        failView.setText(String.valueOf(fail));
        new StringBuilder().append("refreshView: total=").append(total).append(", success=").append(success)
                .append(", fail=").append(fail).append(",progress=").append(progress);
    }

    /**
     * Only stores the values, in the argument order total, fail, success, progress; the views
     * change on the next refreshView, which show() runs.
     */
    public ProgressDialog setProgressData(int total, int fail, int success, int progress) {
        this.total = total;
        this.success = success;
        this.fail = fail;
        this.progress = progress;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 找出找要显示/隐藏的元素
        findViews();
        // 刷新视图
        refreshView();
        // 绑定事件
        bindListeners();
    }

    /**
     * Refreshes after super.show() because the views are looked up in onCreate, which the first
     * show() triggers.
     */
    @Override
    public void show() {
        super.show();
        refreshView();
    }

}
