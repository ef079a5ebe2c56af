/*
 * Shows a non-cancelable floating dialog with a percentage, a read-only seek bar and a "done /
 * total" size text for a download. Callers set progress and total through the chained setters, but
 * the views only read them in onCreate and in each show(), so new values appear the next time
 * show() is called.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.center.command.FormatUtils;
import cn.myzm.marshmallow_home.R;

public class DownloadDialog extends Dialog {
    /**
     * Starts at 1 so the percentage division works before setTotal is called; any value set must
     * be nonzero, because updateProgress divides by it.
     */
    private long total = 1;
    private long progress = 0;
    private TextView detailText;
    private TextView percentText;
    private SeekBar seekBar;

    public DownloadDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public DownloadDialog setProgress(long progress) {
        this.progress = progress;

        return this;
    }

    public DownloadDialog setTotal(long total) {
        this.total = total;

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        updateProgress();
        initListeners();
    }

    @Override
    public void show() {
        super.show();

        updateProgress();
    }

    private void initView() {
        detailText = findViewById(R.id.tv_progress_detail);
        percentText = findViewById(R.id.tv_progress_percent);
        seekBar = findViewById(R.id.seekBar);
        // The seek bar is made non-interactive so that it only displays progress.
        seekBar.setClickable(false);
        seekBar.setEnabled(false);
        seekBar.setSelected(false);
        seekBar.setFocusable(false);
    }

    private void initListeners() {
    }

    private void updateProgress() {
        // Integer percentage, truncated: progress 512 with total 2048 gives 51200 / 2048 = 25.
        int progressPercent = (int) (progress * 100 / total);
        percentText.setText(progressPercent + "%");
        seekBar.setProgress(progressPercent);

        // Both sizes go through FormatUtils.formatSize with the same two numeric arguments, so
        // they are formatted alike.
        String progressString = FormatUtils.formatSize(progress, 2, 2);
        String totalString = FormatUtils.formatSize(total, 2, 2);
        detailText.setText(progressString + "/" + totalString);
    }
}
