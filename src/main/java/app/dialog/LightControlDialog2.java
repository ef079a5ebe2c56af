/*
 * Bottom sheet for adjusting a light's level, color temperature and RGB color. Level and kelvin
 * each have a seek bar, color has a picker, and each has a tappable text that opens an
 * EditTextDialog for exact entry. Callers set the initial level, kelvin and color and then show;
 * refreshViews writes them to the views and hides any section still at -1. Every input path ends
 * in updateLevel, updateKelvin or updateColor, which clamp and display the value, consult
 * isThrottled, and report just that field with -1 for the other two. lastValues and lastTimes hold
 * per-field throttle state, indexed 0 for level, 1 for kelvin and 2 for color.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.center.command.LightLevelActions;
import top.defaults.colorpicker.ColorObserver;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.myzm.marshmallow_home.R;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Locale;

import top.defaults.colorpicker.ColorPickerView;

public class LightControlDialog2 extends Dialog {
    /**
     * Passed unchanged as the first argument of every change callback; nothing here assigns it.
     */
    public LightState lightState;
    public ConstraintLayout levelLayout;
    public ConstraintLayout colorLayout;
    public ConstraintLayout kelvinLayout;
    public SeekBar levelSeekBar;
    public TextView levelText;
    public SeekBar kelvinSeekBar;
    public TextView kelvinText;
    public ColorPickerView colorPicker;
    public TextView colorText;
    /**
     * Raw level. -1 hides the level section; updateLevel only stores values in 6..65535.
     */
    public int level = -1;
    /**
     * Degrees Kelvin, 2700..6500 once set by updateKelvin. The seek bar holds this value minus
     * 2700.
     */
    public int kelvin = -1;
    public int color = -1;
    public OnLightChangeListener changeListener;
    /** 拖动过程中是否实时回调 */
    public boolean callbackEnabled = false;

    /** 各字段上次回调的值和时刻（毫秒），用于 500ms 节流 */
    public final Number[] lastValues = new Number[3];
    /**
     * Time of the last delivered callback per field. It is written together with lastValues, only
     * when a value passes the throttle.
     */
    public final long[] lastTimes = new long[3];

    /**
     * 灯光状态
     */
    public static class LightState {
    }

    /**
     * 灯光变化回调：只有当前变化的字段（kelvin / level / color 之一）带值，
     * 其他字段以 -1 占位表示未变更
     */
    public interface OnLightChangeListener {
        void onLightChanged(LightState state, int kelvin, int level, int color);
    }

    public LightControlDialog2(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * 将 ARGB 颜色值格式化为 6 位十六进制 RGB 字符串（不含 alpha）
     */
    public static String formatColor(int color) {
        int a = Color.alpha(color);
        // Only red, green and blue are printed, as two uppercase hex digits each; for example
        // 0xFF336699 gives "336699".
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return String.format(Locale.getDefault(), "%02X%02X%02X", r, g, b);
    }

    /**
     * 节流判定：非强制时，若距上次回调不足 500ms 或值未变化，返回 true 表示跳过本次回调；
     * 否则记录本次的时刻和值并返回 false
     */
    public final boolean isThrottled(int i, Number value, boolean isFinished) {
        long now = System.currentTimeMillis();
        // Skips only when the update is not finished, a previous value exists, and either fewer
        // than 500 ms have passed or the value is unchanged. Example: level 700 is sent at t=1000.
        // Then 800 at t=1300 is skipped (300 ms), 800 at t=1600 passes, and 800 again at t=2200 is
        // skipped as unchanged. A finished update always passes.
        if (!isFinished && lastValues[i] != null && (now - lastTimes[i] < 500 || value.doubleValue() == lastValues[i].doubleValue())) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("callbackDelay: now=")
                    .append(now).append(",lastTime=")
                    .append(lastTimes[i]).append(", value=")
                    .append(value.toString()).append(",lastValue=")
                    .append(lastValues[i].toString());
            return true;
        }
        // Recording only on delivery makes the 500 ms window count from the last value actually
        // sent, not the last attempt.
        lastTimes[i] = now;
        lastValues[i] = value;
        return false;
    }

    public final void updateColor(int color, boolean doLayout, boolean isFinished) {
        colorText.setText("#" + formatColor(color));
        // The picker is re-seeded only when forced or when its color differs.
        if (doLayout || colorPicker.getColor() != color) {
            colorPicker.setInitialColor(color);
        }
        if (isThrottled(2, color, isFinished)) return;
        this.color = color;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("colorChange: color=").append(formatColor(color));
        // Only the low 24 bits are reported, dropping alpha; 0xFF336699 is sent as 0x336699.
        if (changeListener != null)
            changeListener.onLightChanged(lightState, -1, -1, this.color & 0xFFFFFF);
    }

    public final void setupListeners() {
        levelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog dialog = new EditTextDialog(getContext());
                dialog.setDialogTitle(getContext().getString(R.string.dialog_ilight_control_level))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_level_hint))
                        .setFilterLimit(6)
                        .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .setInputText(LightLevelActions.formatRawPercentNumber(level))
                        .setActionListener(new EditTextDialog.OnEditActionListener() {
                            @Override
                            public void onPositiveClick() {
                                // Rejects empty input and anything parseRawValue scores negative.
                                // The edit dialog stays open so the user can correct the value.
                                if (TextUtils.isEmpty(dialog.getInputText()) || LightLevelActions.parseRawValue(dialog.getInputText()) < 0) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_level_invalid);
                                    return;
                                }
                                dialog.dismiss();
                                KeyboardUtils.hideSoftInput(getWindow());
                                // doLayout moves the seek bar to the typed value, and isFinished
                                // bypasses the throttle, so a confirmed entry is always reported.
                                updateLevel(LightLevelActions.percentToRaw(Float.parseFloat(dialog.getInputText())), true, true);
                            }

                            @Override
                            public void onNegativeClick() {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged: progress=")
                        .append(progress).append(" fromUser=").append(fromUser);
                // Programmatic progress changes (fromUser false) are ignored, so setProgress calls
                // from refreshViews or updateLevel do not loop back as changes.
                if (!fromUser || !callbackEnabled) return;
                updateLevel(progress, false, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStartTrackingTouch: progress=")
                        .append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStopTrackingTouch: progress=")
                        .append(seekBar.getProgress());
                //松手同步
                updateLevel(seekBar.getProgress(), false, true);
            }
        });
        kelvinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged: progress=").append(progress).append(" fromUser=").append(fromUser);
                if (!fromUser || !callbackEnabled) return;
                updateKelvin(progress, false, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStartTrackingTouch: progress=")
                        .append(seekBar.getProgress());

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStopTrackingTouch: progress=")
                        .append(seekBar.getProgress());
                updateKelvin(seekBar.getProgress(), false, true);
            }
        });
        kelvinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog dialog = new EditTextDialog(getContext());
                dialog.setDialogTitle(getContext().getString(R.string.dialog_ilight_control_kelvin))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_kelvin_hint))
                        .setFilterLimit(4)
                        .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .setInputText(kelvin + "")
                        .setActionListener(new EditTextDialog.OnEditActionListener() {
                            @Override
                            public void onPositiveClick() {
                                String text = dialog.getInputText();
                                // Only whole numbers from 2700 to 6500 inclusive pass;
                                // isDigitsOnly rejects decimals and signs.
                                if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && Integer.parseInt(text) >= 2700 && Integer.parseInt(text) <= 6500) {
                                    dialog.dismiss();
                                    KeyboardUtils.hideSoftInput(getWindow());
                                    // Converts back to seek-bar progress: 4000 K becomes 1300,
                                    // which updateKelvin offsets by 2700 again.
                                    updateKelvin(Integer.parseInt(text) - 2700, true, true);
                                    return;
                                }
                                ToastUtils.showShort(R.string.dialog_ilight_control_kelvin_invalid);
                            }

                            @Override
                            public void onNegativeClick() {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        colorPicker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int pickerColor, boolean action, boolean isFinished) {
                new StringBuilder().append("color=")
                        .append(formatColor(pickerColor)).append(",fromUser=")
                        .append(action).append(",shouldPropagate=")
                        .append(isFinished);
                // Events with action false are dropped without updating the text or reporting.
                if (!action) return;
                if (!callbackEnabled) {
                    // With live callbacks off, only the finished event goes through, forced past
                    // the throttle.
                    if (isFinished) updateColor(pickerColor, false, true);
                    return;
                }
                updateColor(pickerColor, false, isFinished);
            }
        });
        colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog dialog = new EditTextDialog(getContext());
                dialog.setDialogTitle(getContext().getString(R.string.dialog_ilight_control_color))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_color_hint))
                        .setFilterLimit(6)
                        .setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                        .setDigits("0123456789ABCDEF")
                        .setInputText(formatColor(color))
                        .setActionListener(new EditTextDialog.OnEditActionListener() {
                            @Override
                            public void onPositiveClick() {
                                String text = dialog.getInputText();
                                // Exactly six characters are required; setDigits limits input to
                                // 0-9 and A-F.
                                if (TextUtils.isEmpty(text) || text.length() != 6) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_color_invalid);
                                    return;
                                }
                                dialog.dismiss();
                                KeyboardUtils.hideSoftInput(getWindow());
                                // Six hex digits parse to a value with a zero top byte; for
                                // example "FF8000" becomes 0x00FF8000.
                                updateColor(Integer.parseInt(text, 16), true, true);
                            }

                            @Override
                            public void onNegativeClick() {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams wp = window.getAttributes();
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values. The sheet is full width,
        // as tall as its content, and anchored to the bottom.
        wp.width = -1;
        wp.height = -2;
        window.setAttributes(wp);
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(32);
        window.setWindowAnimations(R.style.bottom_pop_anim);
        levelLayout = findViewById(R.id.cl_level);
        colorLayout = findViewById(R.id.cl_color);
        kelvinLayout = findViewById(R.id.cl_kelvin);
        levelSeekBar = findViewById(R.id.sb_level);
        levelText = findViewById(R.id.tv_level);
        kelvinSeekBar = findViewById(R.id.sb_kelvin);
        kelvinText = findViewById(R.id.tv_kelvin);
        colorPicker = findViewById(R.id.colorPickerView);
        colorText = findViewById(R.id.tv_color);
    }

    public final void updateKelvin(int progress, boolean doLayout, boolean isFinished) {
        int kelvin;
        // Progress is clamped to 0..3800 and offset by 2700, giving 2700..6500 K. For example,
        // 4200 becomes 6500 K and -10 becomes 2700 K.
        if (progress < 0) {
            kelvin = 0;
        } else {
            kelvin = progress > 3800 ? 3800 : progress;
        }
        kelvin += 2700;
        kelvinText.setText(kelvin + "K");
        if (doLayout || kelvinSeekBar.getProgress() != kelvin) {
            kelvinSeekBar.setProgress(kelvin - 2700);
        }
        if (isThrottled(1, kelvin, isFinished)) return;
        this.kelvin = kelvin;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("kelvinChange: kelvin=").append(kelvin);
        if (changeListener != null)
            changeListener.onLightChanged(lightState, kelvin, -1, -1);
    }

    public final void updateLevel(int progress, boolean doLayout, boolean isFinished) {
        // Raw level is clamped to 6..65535, so 0 becomes 6 and 70000 becomes 65535.
        if (progress < 6) {
            progress = 6;
        } else if (progress > 65535) {
            progress = 65535;
        }
        levelText.setText(LightLevelActions.formatRawPercent(progress));
        // The seek bar is moved only on a forced layout, since during a drag it already shows the
        // thumb position.
        if (doLayout) levelSeekBar.setProgress(progress);
        if (isThrottled(0, progress, isFinished)) return;
        this.level = progress;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("levelChange: level=").append(progress)
                .append(",percent=").append(LightLevelActions.formatRawPercent(progress));
        if (changeListener != null) changeListener.onLightChanged(lightState, -1, progress, -1);
    }

    /** 根据当前的 level/kelvin/color 字段刷新可见性、SeekBar/文本和 ColorPicker */
    public void refreshViews() {
        // A field still at -1 hides its section, though the lines below still write that -1 into
        // the hidden views.
        colorLayout.setVisibility(color == -1 ? View.GONE : View.VISIBLE);
        kelvinLayout.setVisibility(kelvin == -1 ? View.GONE : View.VISIBLE);
        levelLayout.setVisibility(level == -1 ? View.GONE : View.VISIBLE);
        levelSeekBar.setProgress(level);
        levelText.setText(LightLevelActions.formatRawPercent(level));
        // The seek bar starts at zero, so kelvin is shifted down by 2700; 5000 K sets progress
        // 2300.
        kelvinSeekBar.setProgress(kelvin - 2700);
        kelvinText.setText(kelvin + "K");
        colorText.setText("#" + formatColor(color));
        colorPicker.setInitialColor(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_light_control);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // initViews must precede setupListeners, which attaches to the views it looks up. Values
        // reach the views only in show.
        initViews();
        setupListeners();
    }

    public LightControlDialog2 setChangeListener(OnLightChangeListener l) {
        changeListener = l;
        return this;
    }

    public LightControlDialog2 setColor(int color) {
        this.color = color | -33554432;
        return this;
    }

    public LightControlDialog2 setKelvin(int kelvin) {
        this.kelvin = kelvin;
        return this;
    }

    public LightControlDialog2 setLevel(int level) {
        this.level = level;
        return this;
    }

    @Override
    public void show() {
        // The first super.show runs onCreate, so the views exist before refreshViews copies the
        // preset level, kelvin and color into them.
        super.show();
        refreshViews();
    }
}
