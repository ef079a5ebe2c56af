/*
 * Bottom sheet for adjusting the light, subgroup and room held in its fields. It offers brightness
 * on a 0 to 9999 bar, color temperature from 2700K to 6500K, and an RGB color from a picker, with
 * separate color and temperature tabs. Callers fill the target and the current values through
 * chained setters and then call show(), which creates the views and copies the fields into them
 * through refreshViews(). Each control, whether dragged or typed into through a small
 * EditTextDialog, ends in one of the setXFromBar methods. These update the label and the widget,
 * then ask isCallbackDelayed whether to send the change. A sent change is stored in its field and
 * passed to LightChangeListener, with -1 for the two values that did not change.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.center.command.LightLevelActions;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Locale;

import top.defaults.colorpicker.ColorPickerView;

/**
 * 灯控制窗口
 */
public class LightControlDialog extends Dialog {
    public HomeRoomBean.Light light;
    public HomeRoomBean.LightsSubgroup subgroup;
    public HomeRoomBean room;
    public LightChangeListener listener;     // 灯状态改变回调
    /**
     * Brightness as a ratio, converted to and from the bar's progress through LightLevelActions.
     */
    public double level = 0.5d;  // 亮度
    /**
     * A value of -1 marks temperature as unavailable and disables its tab in refreshViews().
     */
    public int kelvin = 2700;      // 色温
    /**
     * A value of -1 disables the color tab in refreshViews(); setColor() forces the alpha byte to
     * 0xFE or 0xFF.
     */
    public int color = 0xFFFFFF00;     // 颜色
    public RadioGroup modeGroup;       // 模式选择
    public SeekBar levelBar;       // 亮度拖动条
    public TextView levelText;     // 亮度文本显示
    public ConstraintLayout colorLayout;      // 颜色布局
    public ConstraintLayout kelvinLayout;     // 色温布局
    public SeekBar kelvinBar;      // 色温拖动条
    public TextView kelvinText;    // 色温文本显示
    public ColorPickerView colorPicker;      // 颜色选择器
    public TextView colorText;     // 颜色文本显示
    /**
     * Written only when a change is actually sent; a null slot means nothing has been sent yet for
     * that control, which lets its first change through.
     */
    public final Number[] lastValues = new Number[3];  // 最后一次的数值，亮度、色温、颜色
    public final long[] lastTimes = new long[3];  // 最后一次的事件时间，亮度、色温、颜色

    public LightControlDialog(Context context) {
        super(context,R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ilight_control);
        // Unlike the other dialogs, this one closes on an outside touch or a back press.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initViews();
        bindListeners();
    }

    public final void initViews() {
        // 不用修改的默认配置
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 修改一下WindowParams
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width and content height, docked at the bottom with its own slide animation; pan
        // mode lets the keyboard shift the window instead of resizing it.
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // 修改的默认配置
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setWindowAnimations(R.style.bottom_pop_anim);

        modeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        colorLayout = (ConstraintLayout) findViewById(R.id.cl_color);
        kelvinLayout = (ConstraintLayout) findViewById(R.id.cl_kelvin);
        levelBar = (SeekBar) findViewById(R.id.sb_level);   // 0~9999
        levelText = (TextView) findViewById(R.id.tv_level);
        kelvinBar = (SeekBar) findViewById(R.id.sb_kelvin); // 0~3800
        kelvinText = (TextView) findViewById(R.id.tv_kelvin);
        colorPicker = (ColorPickerView) findViewById(R.id.colorPickerView);
        colorText = (TextView) findViewById(R.id.tv_color);
    }

    public final void bindListeners() {
        // 模式选择
        modeGroup.setOnCheckedChangeListener(this::onModeChanged);
        // 亮度事件
        levelText.setOnClickListener(this::showLevelDialog);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                StringBuilder builder = new StringBuilder();
                builder.append("onProgressChanged: progress=").append(progress).append(" fromUser=").append(fromUser);
                // Drag steps are sent with shouldPropagate false, so isCallbackDelayed may drop
                // them; progress set from code is ignored here.
                if (fromUser) setLevelFromBar(progress,false,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                StringBuilder builder = new StringBuilder();
                builder.append("onStartTrackingTouch: progress=").append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                StringBuilder builder = new StringBuilder();
                builder.append("onStopTrackingTouch: progress=").append(seekBar.getProgress());
                // Releasing the bar always sends the final value, even when intermediate values
                // were dropped.
                setLevelFromBar(seekBar.getProgress(),false,true);
            }
        });
        // 色温事件
        kelvinBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                StringBuilder builder = new StringBuilder();
                builder.append("onProgressChanged: progress=").append(progress).append(" fromUser=").append(fromUser);
                // Applies the same drag handling as the brightness bar: user steps may be
                // throttled, and progress set from code is ignored.
                if (fromUser) setKelvinFromBar(progress,false,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                StringBuilder builder = new StringBuilder();
                builder.append("onStartTrackingTouch: progress=").append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                StringBuilder builder = new StringBuilder();
                builder.append("onStopTrackingTouch: progress=").append(seekBar.getProgress());
                // Releasing the bar forces the final temperature through.
                setKelvinFromBar(seekBar.getProgress(),false,true);
            }
        });
        kelvinText.setOnClickListener(this::showKelvinDialog);
        // 颜色事件
        colorPicker.subscribe(this::onPickerColorChanged);
        colorText.setOnClickListener(this::showColorDialog);
    }

    /**
     * 灯模式被改变
     * @param group RadioGroup
     * @param checkedId 模式ID
     */
    private void onModeChanged(RadioGroup group, int checkedId) {
        // Shows the section for the checked tab; INVISIBLE rather than GONE keeps the space of the
        // hidden section.
        if (group.getCheckedRadioButtonId() == R.id.rb_color) {
            colorLayout.setVisibility(View.VISIBLE);
            kelvinLayout.setVisibility(View.INVISIBLE);
        } else if (group.getCheckedRadioButtonId() == R.id.rb_kelvin) {
            colorLayout.setVisibility(View.INVISIBLE);
            kelvinLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 亮度更改，来自拖动条或用户输入
     * @param progress 进度
     * @param fromUser 是否同步拖动条
     * @param shouldPropagate 是否强制传播事件
     */
    public final void setLevelFromBar(int progress,boolean fromUser,boolean shouldPropagate) {
        // Clamps progress to the bar range of 0 to 9999, then adds one, so LightLevelActions
        // receives a raw value from 1 to 10000.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 9999) {
            progress = 9999;
        }

        double newLevel = LightLevelActions.rawToRatio(progress + 1);

        // The label changes on every call, but the level field and the listener change only when
        // the call is not throttled.
        levelText.setText(LightLevelActions.formatPercent(newLevel));
        if (fromUser) {
            // Only typed input moves the bar, since during a drag the bar already shows the value.
            levelBar.setProgress(progress);
        }

        // 减少事件回调
        if (isCallbackDelayed(0, newLevel,shouldPropagate)) return;
        // 正常进行
        level = newLevel;
        StringBuilder builder = new StringBuilder();
        builder.append("levelChange: level=").append(level).append(",percent=").append(LightLevelActions.formatPercent(level));
        // Kelvin and color are passed as -1 so the listener changes brightness alone.
        if (listener != null) listener.onLightChanged(light,subgroup,room,-1, level,-1);
    }

    /**
     * 亮度更改，来自用户输入
     * @param v View
     */
    private void showLevelDialog(View v) {
        EditTextDialog dialog = new EditTextDialog(getContext());
        dialog
                .setDialogTitle(getContext().getString(R.string.dialog_ilight_control_level))
                .setHint(getContext().getString(R.string.dialog_ilight_control_level_hint))
                .setFilterLimit(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setInputText(LightLevelActions.formatPercentNumber(level))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Rejects empty text and any text that parseRawValue reports as negative.
                        if (TextUtils.isEmpty(dialog.getInputText()) || LightLevelActions.parseRawValue(dialog.getInputText()) < 0) {
                            ToastUtils.showShort(R.string.dialog_ilight_control_level_invalid);
                            return;
                        }
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());
                        // Reverses the one-step shift in setLevelFromBar: input "50" becomes
                        // progress 4999, which the bar code then turns back into raw value 5000.
                        setLevelFromBar((int) (Float.parseFloat(dialog.getInputText()) * 100 - 1),true,true);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 色温更改，来自拖动条或用户输入
     * @param progress 进度
     * @param fromUser 是否同步拖动条
     * @param shouldPropagate 是否强制传播事件
     */
    public final void setKelvinFromBar(int progress,boolean fromUser,boolean shouldPropagate) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 3800) {
            progress = 3800;
        }
        // Progress from 0 to 3800 maps linearly onto 2700K to 6500K; for example, progress 1300
        // gives 4000K.
        int newKelvin = 2700 + progress;
        kelvinText.setText(newKelvin + "K");
        if (fromUser || kelvinBar.getProgress() != newKelvin) {
            kelvinBar.setProgress(progress);
        }

        // 减少事件回调
        if (isCallbackDelayed(1, newKelvin,shouldPropagate)) return;
        // 正常进行
        kelvin = newKelvin;
        StringBuilder builder = new StringBuilder();
        builder.append("kelvinChange: kelvin=").append(kelvin);
        // Level and color are passed as -1 so the listener changes color temperature alone.
        if (listener != null) listener.onLightChanged(light,subgroup,room,kelvin,-1,-1);
    }

    /**
     * 色温更改，来自用户输入
     * @param v View
     */
    private void showKelvinDialog(View v) {
        EditTextDialog dialog = new EditTextDialog(getContext());
        dialog
                .setDialogTitle(getContext().getString(R.string.dialog_ilight_control_kelvin))
                .setHint(getContext().getString(R.string.dialog_ilight_control_kelvin_hint))
                .setFilterLimit(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setInputText(kelvin + "")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        // Accepts only whole numbers from 2700 to 6500. The digit check runs
                        // before parseInt, so input such as "3.5" shows the toast instead of
                        // throwing.
                        if (
                                TextUtils.isEmpty(text) ||
                                !TextUtils.isDigitsOnly(text) ||
                                Integer.parseInt(text) < 2700 ||
                                Integer.parseInt(text) > 6500
                        ) {
                            ToastUtils.showShort(R.string.dialog_ilight_control_kelvin_invalid);
                            return;
                        }
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());
                        // Converts kelvin back to bar progress; for example, 4000 becomes 1300.
                        setKelvinFromBar(Integer.parseInt(text) - 2700,true,true);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 颜色更改，来自颜色选择器
     * @param color 颜色值
     * @param fromUser 是用户主动拖动？
     * @param shouldPropagate 是否强制传播事件
     */
    private void onPickerColorChanged(int color, boolean fromUser, boolean shouldPropagate) {
        StringBuilder builder = new StringBuilder();
        builder.append("color=").append(toHex(color))
                .append(",fromUser=").append(fromUser).append(",shouldPropagate=").append(shouldPropagate);
        // Only user-driven picker changes are handled, and false is passed so the picker, which
        // already holds the value, is not reset from its own event.
        if (fromUser) {
            setColorFromBar(color,false,shouldPropagate);
        }
    }

    /**
     * 颜色更改，来自用户输入
     * @param v View
     */
    private void showColorDialog(View v) {
        EditTextDialog dialog = new EditTextDialog(getContext());
        dialog
                .setDialogTitle(getContext().getString(R.string.dialog_ilight_control_color))
                .setHint(getContext().getString(R.string.dialog_ilight_control_color_hint))
                .setFilterLimit(6).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .setDigits("0123456789ABCDEFabcdef")
                .setInputText(toHex(color))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        // Requires exactly six characters. Parsing them as base 16 gives zero
                        // alpha; for example, "FF8800" gives 0x00FF8800.
                        if (TextUtils.isEmpty(text) || text.length() != 6) {
                            ToastUtils.showShort(R.string.dialog_ilight_control_color_invalid);
                            return;
                        }
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());
                        setColorFromBar(Integer.parseInt(text,16),true,true);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 颜色更改
     * @param color 颜色值
     * @param fromUser 是否同步颜色选择器
     * @param shouldPropagate 是否强制传播事件
     */
    public final void setColorFromBar(int color,boolean fromUser,boolean shouldPropagate) {
        colorText.setText("#" + toHex(color));
        // The picker is reset for typed input, or when it holds a different value than the one
        // given.
        if (fromUser || colorPicker.getColor() != color) {
            colorPicker.setInitialColor(color);
        }

        // 减少事件回调
        if (isCallbackDelayed(2, color,shouldPropagate)) return;
        // 正常进行
        this.color = color;
        StringBuilder builder = new StringBuilder();
        builder.append("colorChange: color=").append(toHex(this.color));
        // The alpha byte is masked off so the listener receives 24-bit RGB; for example,
        // 0xFEFF8800 gives 0xFF8800.
        if (listener != null) listener.onLightChanged(light,subgroup,room,-1,-1, this.color & 0x00FFFFFF);
    }

    /**
     * ARGB的色值转换为16进制
     * @param color 要转化的色值
     * @return 十六进制色值
     */
    public static String toHex(int color) {
        // Drops alpha and writes red, green and blue as six uppercase hex digits; for example,
        // 0xFE12AB34 gives "12AB34".
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return String.format(Locale.getDefault(), "%02X%02X%02X", red, green, blue);
    }

    public interface LightChangeListener {
        /**
         * 灯改变回调
         * @param light 灯主体
         * @param subgroup 灯组，若没有则为null
         * @param room 房间
         * @param kelvin 色温值，若值不存在为-1
         * @param level 亮度比率（0~1），若值不存在为-1
         * @param color 色彩值（24位RGB），若值不存在为-1
         */
        void onLightChanged(HomeRoomBean.Light light,HomeRoomBean.LightsSubgroup subgroup,HomeRoomBean room,int kelvin,double level,int color);
    }

    /**
     * 判断回调是否该被冷处理
     * @param valueIndex 哪一个值？（0：亮度，1：色温，2：颜色）
     * @param value 最新的值
     * @return 是否该被冷处理
     */
    public final boolean isCallbackDelayed(int valueIndex,Number value,boolean shouldPropagate) {
        // A change is dropped only when all three conditions hold: shouldPropagate is false,
        // something was already sent for that slot, and either under 500 ms have passed since that
        // send or the value equals it, compared as double. Dropped calls leave the slot untouched,
        // so the window counts from the last sent change. For example, a send at 1000 ms is
        // followed by a drag step at 1300 ms that is dropped and one at 1600 ms that is sent.
        long now = System.currentTimeMillis();
        // 如果不需要主动传播事件，并且距离上次传播事件的间隔小于500ms或数值未变，就冷处理事件
        if (!shouldPropagate && lastValues[valueIndex] != null && (now - lastTimes[valueIndex] < 500 || value.doubleValue() == lastValues[valueIndex].doubleValue())) {
            StringBuilder builder = new StringBuilder();
            builder.append("callbackDelay: now=").append(now).append(",lastTime=").append(lastTimes[valueIndex])
                    .append(", value=").append(value.toString()).append(",lastValue=").append(lastValues[valueIndex].toString());
            return true;
        } else {
            // Records the sent value and time, so later calls are measured against them.
            lastTimes[valueIndex] = now;
            lastValues[valueIndex] = value;
        }
        return false;
    }

    public HomeRoomBean.Light getLight() {
        return light;
    }

    public HomeRoomBean.LightsSubgroup getSubgroup() {
        return subgroup;
    }

    public HomeRoomBean getRoom() {
        return room;
    }

    /**
     * Each tab is enabled only when its value is not -1. The color tab is selected when a color
     * exists, unless the temperature tab is already selected and usable; the temperature tab is
     * selected when only kelvin exists. With neither value, the selection is left as it is.
     */
    public void refreshViews() {
        RadioButton colorButton = (RadioButton) findViewById(R.id.rb_color);
        RadioButton kelvinButton = (RadioButton) findViewById(R.id.rb_kelvin);
        colorButton.setEnabled(color != -1);
        kelvinButton.setEnabled(kelvin != -1);
        if (color != -1) {
            if (modeGroup.getCheckedRadioButtonId() != R.id.rb_kelvin || kelvin == -1) {
                modeGroup.check(R.id.rb_color);
            }
        } else if (color == -1 && kelvin != -1) {
            modeGroup.check(R.id.rb_kelvin);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("color=").append(color).append(", kelvin=").append(kelvin);
        // Uses the same rule as onModeChanged, so the sections match the tab even when check()
        // left the selection unchanged.
        if (modeGroup.getCheckedRadioButtonId() == R.id.rb_color) {
            colorLayout.setVisibility(View.VISIBLE);
            kelvinLayout.setVisibility(View.INVISIBLE);
        } else if (modeGroup.getCheckedRadioButtonId() == R.id.rb_kelvin) {
            colorLayout.setVisibility(View.INVISIBLE);
            kelvinLayout.setVisibility(View.VISIBLE);
        }

        // Reverses the shift in setLevelFromBar: the raw value from ratioToRaw minus one is the
        // bar progress.
        levelBar.setProgress(LightLevelActions.ratioToRaw(level) - 1);
        levelText.setText(LightLevelActions.formatPercent(level));
        // Kelvin minus 2700 gives the progress; for example, 4000K gives 1300.
        kelvinBar.setProgress(kelvin - 2700);
        kelvinText.setText(kelvin + "K");
        colorText.setText("#" + toHex(color));
        colorPicker.setInitialColor(color);
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first call, so refreshViews() finds the views and
        // listeners in place; every later show copies the current fields in again.
        super.show();
        refreshViews();
    }

    public LightControlDialog setListener(LightChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * ORs in 0xFE000000 so alpha becomes 0xFE or 0xFF. A value of -1 stays -1 because all its bits
     * are already set, so the no-color marker survives.
     */
    public LightControlDialog setColor(int color) {
        // 遮罩层
        this.color = color | 0xfe000000;
        return this;
    }

    public LightControlDialog setKelvin(int kelvin) {
        this.kelvin = kelvin;
        return this;
    }

    public LightControlDialog setLevel(double level) {
        this.level = level;
        return this;
    }

    public LightControlDialog setLight(HomeRoomBean.Light light) {
        this.light = light;
        return this;
    }

    public LightControlDialog setSubgroup(HomeRoomBean.LightsSubgroup subgroup) {
        this.subgroup = subgroup;
        return this;
    }

    public LightControlDialog setRoom(HomeRoomBean room) {
        this.room = room;
        return this;
    }
}
