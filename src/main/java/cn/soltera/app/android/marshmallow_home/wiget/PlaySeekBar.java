/*
 * Seek bar whose setProgress drops every call while pause is true, so a caller can set pause
 * during a drag and the thumb stays under the finger until pause is cleared.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 播放进度条：拖动期间(暂停状态)忽略外部的进度更新，使滑块停留在手指下方
 */
public class PlaySeekBar extends AppCompatSeekBar {

    public boolean pause;

    public PlaySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (pause)
            return;
        super.setProgress(progress);
    }
}
