/*
 * Extends the repeater room screen with a no-one delay value, edited in a digits-only dialog and
 * sent together with the room in one command. Each overridden step calls super first, so the
 * parent's data and views exist before the delay field is added. The submit, reply matching and
 * result handling are inherited unchanged. Only the layout, the command and the toast messages are
 * swapped.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.center.command.CenterCommands;

import app.dialog.EditTextDialog;

import cn.myzm.marshmallow_home.R;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * 传感器设置：房间和无人延时.
 */
public class ISensorSettingsActivity extends IRepeaterSettingsActivity {
    public int nobodyDelay;   // 无人延时

    public TextView nobodyDelayText;

    @Override
    public void initData() {
        super.initData();
        // Runs after super.initData, which has already parsed device.
        nobodyDelay = device.getNobodyDelay();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        nobodyDelayText = findViewById(R.id.tv_nobody_delay);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        nobodyDelayText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick has already dispatched the room and submit ids, so only the delay entry is
        // handled here.
        if (v.getId() == R.id.tv_nobody_delay) {
            showNobodyDelayDialog();
        }
    }

    /**
     * 显示无人延时输入框.
     */
    public final void showNobodyDelayDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISensor_settings_nobody_delay))
                .setFilterLimit(5).setDigits("0123456789")
                .setInputText(Integer.toString(nobodyDelay))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Empty input keeps the previous delay, and the dialog closes either way.
                        // The new value is only stored locally until submit.
                        if (!TextUtils.isEmpty(dialog.getInputText())) {
                            nobodyDelay = Integer.parseInt(dialog.getInputText());
                            refreshViews();
                        }
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(ISensorSettingsActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_isensor_settings;
    }

    /**
     * 提交房间和无人延时到网关.
     */
    @Override
    public int sendConfig() {
        // Room and delay go in a single command, so one sequence number and one reply cover both
        // values.
        return CenterCommands.setNobodyDelay(sn, room.getId(), nobodyDelay);
    }

    @Override
    public int getSuccessMessage() {
        return R.string.save_success;
    }

    @Override
    public int getFailMessage() {
        return R.string.save_fail;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        nobodyDelayText.setText(getString(R.string.ISensor_settings_nobody_delay_value, nobodyDelay));
    }
}
