/*
 * Shows a full-screen SeekBar dialog for choosing a value between a minimum and a maximum. The
 * chained setters store the range, an offset and a start value. show() applies them to the bar.
 * While dragging, the bar value plus the offset is shown in a label, or handed to a change
 * listener instead. On release the same value goes to the release listener, and the cancel view
 * dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

import com.blankj.utilcode.util.BarUtils;

/**
 * 调节条对话框
 */
public class VerticalSeekDialog extends Dialog {

    public ProgressChangeListener progressChangeListener;
    public ProgressReleaseListener releaseListener;

    /**
     * Enforced in the change callback, not on the SeekBar, so the bar itself still spans 0 to
     * maxProgress.
     */
    public int minProgress = 1;
    public int maxProgress = 100;
    /**
     * Added to the raw bar value before it is shown or reported; e.g. offset 10 and bar 20 give
     * 30.
     */
    public int offset = 0;
    public int initialProgress = 1;

    public SeekBar seekBar;
    public TextView progressText;
    public TextView cancelView;


    public interface ProgressChangeListener {
        void onProgressChanged(TextView progressView, int progress, boolean fromUser);
    }

    public interface ProgressReleaseListener {
        void onReleased(int progress);
    }
    
    public VerticalSeekDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public final void bindSeekListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**
             * 拖动的过程中，回调该方法
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged: progress=").append(progress).append(" fromUser=")
                        .append(fromUser);
                // Values below the minimum snap back: with minProgress 1, dragging to 0 resets the
                // bar to 1, and that setProgress fires this callback again with fromUser false.
                if (progress < minProgress) {
                    progress = minProgress;
                    seekBar.setProgress(minProgress);
                }
                int realProgress = progress + offset;
                // A change listener takes over the label and gets the text view to format it
                // itself; otherwise the label shows the value followed by a percent sign.
                if (progressChangeListener != null) {
                    progressChangeListener.onProgressChanged(progressText, realProgress, fromUser);
                } else {
                    progressText.setText(realProgress + "%");
                }

            }

            /**
             * 按住SeekBar后，刚拖动时，回调该方法
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStartTrackingTouch: progress=").append(seekBar.getProgress());
            }

            /**
             *  松开SeekBar时，回调该方法
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStopTrackingTouch: progress=").append(seekBar.getProgress());
                // Reports once, on release, with the same offset; the snapping above keeps it at
                // no less than minProgress plus offset.
                if (releaseListener != null) {
                    releaseListener.onReleased(seekBar.getProgress() + offset);
                }
            }
        });

        cancelView.setOnClickListener(v -> dismiss());
    }

    public final void initWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, 0);
        BarUtils.setStatusBarLightMode(window, false);

        // 初始化视图
        seekBar = findViewById(R.id.seekBar);
        progressText = findViewById(R.id.tv_progress);
        cancelView = findViewById(R.id.tv_cancel);
    }

    /**
     * Max is set first so initialProgress is not clipped to the old maximum; setProgress also
     * triggers the change callback, which draws the first label.
     */
    public final void applyRange() {
        // 应用范围
        seekBar.setMax(maxProgress);
        seekBar.setProgress(initialProgress);
    }

    public VerticalSeekDialog setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public VerticalSeekDialog setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        return this;
    }

    public VerticalSeekDialog setMinProgress(int minProgress) {
        this.minProgress = minProgress;
        return this;
    }

    public VerticalSeekDialog setInitialProgress(int initialProgress) {
        this.initialProgress = initialProgress;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_verical_seek_bar);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 初始化窗口
        initWindow();

        // 绑定事件
        bindSeekListener();
    }

    /**
     * Because the range is applied on every show, reopening resets the bar to initialProgress, and
     * setters called while the dialog is open take effect only on the next show().
     */
    @Override
    public void show() {
        super.show();
        // 应用范围
        applyRange();
    }

}
