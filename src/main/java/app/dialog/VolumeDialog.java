/*
 * Shows a small floating volume slider for one HomeRoomBean.Music item, placed below or above an
 * anchor view. It reports volume as a fraction from 0.0 to 1.0. show() sets the bar from the
 * stored volume and positions the window. Dragging updates the label at once. It passes a change
 * to the listener only when at least 500 ms have passed and the value differs. Releasing the bar
 * always sends the final value. changeVolume and updatePosition share the volume field.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.BarUtils;

public class VolumeDialog extends Dialog {

    public View anchorView;
    public VolumeChangeListener volumeListener;

    public HomeRoomBean.Music music;

    /**
     * When false, drag changes are not sent; the release still sends its value.
     */
    public boolean enabled = true;

    /**
     * A fraction from 0.0 to 1.0; the bar and label show it multiplied by 100.
     */
    public double volume = 0.0;

    public SeekBar volumeSeekBar;
    public TextView volumeText;

    public VolumeDialog(final Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void bindSeekBar() {
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**
             * 拖动的过程中，回调该方法
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 此回调在拖动的过程中可以回调多次，需要细做处理
                new StringBuilder().append("onProgressChanged: progress=").append(progress).append(" fromUser=")
                        .append(fromUser);
                // Only user drags count, so the setProgress call in updatePosition sends nothing.
                if (fromUser && enabled) {
                    changeVolume(progress, false, false);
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
                // forceCommit skips the throttle, so the position at release is always delivered.
                changeVolume(seekBar.getProgress(), false, true);
            }
        });
    }


    /**
     * Per-slot last delivered value and its time, read by isCallbackThrottled; changeVolume uses
     * slot 0.
     */
    public final Number[] lastValues = new Number[3];
    public final long[] lastTimes = new long[3];

    /**
     * 回调延迟
     *
     * @param index        值编号
     * @param currentValue 当前值
     * @param forceCommit  强制发送
     * @return 不调用回调返回true，可调用返回false
     */
    public final boolean isCallbackThrottled(int index, Number currentValue, boolean forceCommit) {
        // A call is held back if under 500 ms passed since the last delivery or the value equals
        // the last one; the first call for a slot and forced calls always pass and become the new
        // reference. Example: 0.5 delivered at 1000 ms, 0.6 at 1300 ms held back, 0.6 at 1600 ms
        // passes. Held-back calls leave the reference time unchanged.
        long now = System.currentTimeMillis();
        if (!forceCommit && lastValues[index] != null) {
            if ((now - lastTimes[index] < 500) ||
                    (currentValue.doubleValue() == lastValues[index].doubleValue())) {
                new StringBuilder().append("callbackDelay: now=").append(now).append(",lastTime=")
                        .append(lastTimes[index]).append(", value=").append(currentValue.toString())
                        .append(",lastValue=").append(lastValues[index].toString());
                return true;
            }
        }
        lastTimes[index] = now;
        lastValues[index] = currentValue;
        return false;
    }

    /**
     * 初始化窗口
     */
    public final void initWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setDimAmount(0.3f);

        // 从左开始
        window.setGravity(Gravity.LEFT | Gravity.TOP);

        // 找出视图
        volumeText = findViewById(R.id.tv_volume);
        volumeSeekBar = findViewById(R.id.sb_volume);
    }

    public void updatePosition() {
        // Truncates to a whole percent; e.g. volume 0.5 gives 50 on the bar and 50% in the label.
        int v = (int) (volume * 100.0);
        volumeSeekBar.setProgress(v);
        volumeText.setText(v + "%");

        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            int ancorHeight = SizeUtils.getMeasuredHeight(anchorView);

            int x = location[0];
            int y = location[1];

            int screenHeight = ScreenUtils.getScreenHeight();
            // Room left under the anchor; e.g. screen 2000, anchor top 400 and height 100 leave
            // 1500.
            int bottomSpace = screenHeight - ancorHeight - y;

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            View root = findViewById(R.id.root);
            int windowHeight = SizeUtils.getMeasuredHeight(root);
            int statusBarHeight = BarUtils.getStatusBarHeight();
            int anim;
            // Opens below the anchor when the dialog's measured height fits there, otherwise above
            // it. Continuing the example with a status bar of 60 and a window height of 300, 1500
            // > 300 gives lp.y = 400 - 60 + 100 = 440 with the drop-down animation; the upward
            // case would be 400 - 60 - 300 = 40.
            if (bottomSpace > windowHeight) {
                lp.y = y - statusBarHeight + ancorHeight;
                anim = R.style.dropdown_anim;
            } else {
                lp.y = y - statusBarHeight - windowHeight;
                anim = R.style.pop_anim;
            }

            lp.x = x;

            new StringBuilder().append("top=").append(y).append(", windowHeight=").append(windowHeight)
                    .append(", bottom=").append(bottomSpace);
            window.setAttributes(lp);
            window.setWindowAnimations(anim);
        }

    }

    public interface VolumeChangeListener {
        void onVolumeChanged(HomeRoomBean.Music music, double volume);
    }

    public VolumeDialog setAnchorView(View view) {
        this.anchorView = view;
        return this;
    }

    public VolumeDialog setVolumeListener(VolumeChangeListener listener) {
        this.volumeListener = listener;
        return this;
    }

    public VolumeDialog setMusic(HomeRoomBean.Music music) {
        this.music = music;
        return this;
    }


    public VolumeDialog setVolume(double volume) {
        this.volume = volume;
        return this;
    }

    public final void changeVolume(int v, boolean forceUpdate, boolean forceCommit) {
        // Clamps to 0..100 and scales, e.g. 57 becomes 0.57; the label changes even when the
        // callback is then held back.
        int value = Math.max(0, Math.min(100, v));
        double volume = (double) value / (double) 100.0;
        volumeText.setText(value + "%");
        if (isCallbackThrottled(0, volume, forceCommit)) {
            return;
        }
        // Updated only when a value is delivered, so the field holds the last volume sent unless
        // setVolume replaces it.
        this.volume = volume;
        new StringBuilder().append("volumeChange: volume=").append(volume);
        if (volumeListener != null) {
            volumeListener.onVolumeChanged(music, volume);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_volume_control);
        // An outside tap or the back key closes this dialog.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // 初始化窗口
        initWindow();

        // 绑定事件
        bindSeekBar();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() because the first show creates the views, and the root must
        // exist before its height can be measured.
        updatePosition();
    }


}
