/*
 * Shows a light device's configuration for editing and publishes the edited settings as local
 * config over MQTT. onCreate decodes the device and place settings from intent JSON, binds and
 * wires the views, sends a scene query and draws the current values with refreshDisplay. Each
 * editor writes accepted values into the shared device object and redraws. Top-level fields change
 * at once; PWM and power-up fields are first held in popup views and copied into device only when
 * the popup's OK is pressed. saveConfig sends a JSON payload built from device. onMqttMessage and
 * onMqttConnectionLost match the sequence number on each reply to either the save request or the
 * scene query.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

import app.center.command.CenterCommands;
import app.center.command.LightLevelActions;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDialog2;
import app.dialog.ChoiceSceneDialog;
import app.dialog.ColorPickerDialog;
import app.dialog.EditTextDialog;

import popup.BottomPopup;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灯参数配置activity
 */

public class ILightSettings2Activity extends BaseActivity {

    /**
     * Sequence number returned by publishLocalConfig, matched against incoming replies and
     * connection losses to recognise the save result. It starts at -1; saveConfig reports a -1
     * from the publish call as a failed save at once.
     */
    public int saveSeq = -1;  // 保存数据序号
    /**
     * Sequence number of the scene query sent by requestScenes, used the same way as saveSeq to
     * route the scene list reply or a lost connection.
     */
    public int sceneSeq = -1;  // 查询场景数据序号


    /**
     * Decoded from the intent's "device" JSON in initData. Every dialog edits this object in place
     * and saveConfig serializes it, so edits stay local until the user submits.
     */
    public DeviceBean device;   // 所操作的设备
    /**
     * Decoded from the intent's "placeSettings" JSON; used to describe the device location in the
     * title and passed to the scene picker.
     */
    public PlaceSettingsBean placeSettings;   // 位置配置对象

    public Button submitButton;
    public TextView currentMaxView;
    public TextView lightModelView;
    public ConstraintLayout pwmLayout;
    public TextView pwmChannelsView;
    public TextView pwmFreqView;
    public ConstraintLayout pwrUpLayout;
    public TextView pwrUpValueView;
    public TextView pwrUpValue1View;
    public TextView pwrUpValue2View;
    public TextView onTransTimeView;
    public TextView offTransTimeView;
    public TextView levelMinView;
    public TextView levelMaxView;

    /**
     * Empty until the scene query reply arrives, then cleared and refilled in place. While empty,
     * the scene picker only shows a toast and scene names are looked up in an empty list.
     */
    public List<SceneBean> scenes = new ArrayList<>(); // 场景列表

    /**
     * Device channel codes, parallel by index to the ILight_settings2_pwmChannels string array. A
     * choice at index i is stored as channelCodes[i], and channelName maps a code back to the name
     * at the same index, so the array and the resource must have the same length and order.
     */
    public final int[] channelCodes = {0, 87, 67, 82, 71, 66};   // 通道值

    /**
     * 读取通道配置字段
     */
    public final void readPwmFields(View dialogView) {
        // The frequency texts hold either the device's values written by showPwmDialog or digits
        // accepted by the frequency dialogs, so they parse as plain integers.
        device.setPwmFreqMin(Integer.parseInt(((TextView) dialogView.findViewById(R.id.tv_pwmFreqMin)).getText().toString()));
        device.setPwmFreqMax(Integer.parseInt(((TextView) dialogView.findViewById(R.id.tv_pwmFreqMax)).getText().toString()));
        // Channel slots are written back only up to the existing array length, matching the rows
        // showPwmDialog made visible. Each visible row's tag holds a channel code, set when the
        // popup was filled or by showChannelDialog, and it is written into the array returned by
        // getPwmChannels.
        if (device.getPwmChannels().length > 0) {
            device.getPwmChannels()[0] = (int) dialogView.findViewById(R.id.tv_pwmCh1).getTag();
        }
        if (device.getPwmChannels().length > 1) {
            device.getPwmChannels()[1] = (int) dialogView.findViewById(R.id.tv_pwmCh2).getTag();
        }
        if (device.getPwmChannels().length > 2) {
            device.getPwmChannels()[2] = (int) dialogView.findViewById(R.id.tv_pwmCh3).getTag();
        }
        if (device.getPwmChannels().length > 3) {
            device.getPwmChannels()[3] = (int) dialogView.findViewById(R.id.tv_pwmCh4).getTag();
        }
        if (device.getPwmChannels().length > 4) {
            device.getPwmChannels()[4] = (int) dialogView.findViewById(R.id.tv_pwmCh5).getTag();
        }
    }

    /**
     * 上电开灯状态配置字段
     */
    public final void readPwrUpFields(View dialogView) {
        // fillPwrUpDialog sets this tag on every call and showPwrUpDialog calls it, so it is
        // present. Only the values the chosen mode uses are read: level for modes 3 and 4, kelvin
        // for 3, colour for 4 and scene for 5. The device's other power-up values stay as they
        // were.
        int pwrUpMode = (int) dialogView.findViewById(R.id.tv_pwrUpMode).getTag();
        device.setPwrUpMode(pwrUpMode);
        if (pwrUpMode == 3 || pwrUpMode == 4) {
            double pwrUpLevel = (double) dialogView.findViewById(R.id.tv_pwrUpLevel).getTag();
            device.setPwrUpLevel(pwrUpLevel);
        }
        if (pwrUpMode == 3) {
            int pwrUpKelvin = (int) dialogView.findViewById(R.id.tv_pwrUpKelvin).getTag();
            device.setPwrUpKelvin(pwrUpKelvin);
        }
        if (pwrUpMode == 4) {
            int pwrUpRgb = (int) dialogView.findViewById(R.id.tv_pwrUpRgb).getTag();
            device.setPwrUpRgb(pwrUpRgb);
        }
        if (pwrUpMode == 5) {
            // The scene tag stays null when no loaded scene matched the stored id and the user
            // picked none; in that case the device keeps its previous scene.
            Object sceneTag = dialogView.findViewById(R.id.tv_pwrUpScene).getTag();
            if (sceneTag != null) {
                int pwrUpScene = (int) sceneTag;
                device.setPwrUpScene(pwrUpScene);
                new StringBuilder().append("scene:").append(pwrUpScene);
            }
        }
    }

    /**
     * 获取场景列表并存储
     */

    public final void requestScenes() {
        // Keeps the request's sequence so onMqttMessage can recognise the reply; -1 means the
        // query could not be sent and is reported right away.
        sceneSeq = CenterCommands.queryScenes();
        if (sceneSeq == -1) {
            showGetSceneError();
        }
    }

    public final void showGetSceneError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_get_scene));
    }

    /**
     * 回显界面判断是否为场景模式
     */
    public final void refreshIfSceneMode() {
        // Called once scenes arrive. Only the mode-5 power-up line depends on the scene list, so
        // other modes skip the redraw.
        if (device.getPwrUpMode() == 5) {
            refreshDisplay();
        }
    }

    /**
     * 刷新显示界面
     */

    public final void refreshDisplay() {
        // Redraws every summary field from device alone; it does not read the popup views, so
        // unconfirmed popup edits never show here.
        currentMaxView.setText(Integer.toString(device.getCurrentMax()));

        // An index past the end of the model array shows the first name instead of throwing,
        // without changing the stored value. For example, index 7 with a 3-entry array shows entry
        // 0.
        int lightModelIndex = device.getLightModel();
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_lightModel);
        if (lightModelIndex >= lightModels.length) {
            lightModelIndex = 0;
        }
        lightModelView.setText(lightModels[lightModelIndex]);

        int[] pwmChannels = device.getPwmChannels();
        // With no PWM channels the whole PWM row is hidden, which also removes the click target
        // that opens showPwmDialog. getPwmChannels is therefore non-null and non-empty whenever
        // that popup opens.
        if (pwmChannels == null || pwmChannels.length <= 0) {
            pwmLayout.setVisibility(View.GONE);
        } else {
            pwmLayout.setVisibility(View.VISIBLE);
            // Channel names are joined with " | ". For example, two codes give "name0 | name1",
            // and a code not found in channelCodes appears as its number.
            String chs = "";
            if (pwmChannels.length > 0) {
                chs += channelName(pwmChannels[0]);
            }
            for (int i = 1; i < pwmChannels.length; i++) {
                chs += " | " + channelName(pwmChannels[i]);
            }
            pwmChannelsView.setText(chs);
            // One frequency is shown when min equals max. For example, 1000 and 1000 give
            // "1000Hz", while 500 and 2000 give "500 - 2000Hz".
            String freq = Integer.toString(device.getPwmFreqMin());
            if (device.getPwmFreqMin() != device.getPwmFreqMax()) {
                freq += " - " + device.getPwmFreqMax();
            }
            freq += "Hz";
            pwmFreqView.setText(freq);
        }

        int pwrUpMode = device.getPwrUpMode();
        // Modes other than 0, 1, 2 and 5 use two value lines: the level first, then kelvin for
        // mode 3 or the colour for mode 4.
        if (pwrUpMode != 0 &&
                pwrUpMode != 1 &&
                pwrUpMode != 2 &&
                pwrUpMode != 5) {
            pwrUpValue1View.setVisibility(View.VISIBLE);
            pwrUpValue2View.setVisibility(View.VISIBLE);
            pwrUpValueView.setVisibility(View.GONE);
            // The level is stored as a fraction (the dialogs divide percent input by 100) and
            // formatPercent turns it back into display text.
            pwrUpValue1View.setText(getString(R.string.ILight_settings2_pwrUpMode_level, LightLevelActions.formatPercent(device.getPwrUpLevel())));
            if (pwrUpMode == 3) {
                pwrUpValue2View.setText(device.getPwrUpKelvin() + "K");
                pwrUpValue2View.setText(getString(R.string.ILight_settings2_pwrUpMode_kelvin, device.getPwrUpKelvin()));
            } else if (pwrUpMode == 4) {
                pwrUpValue2View.setText(getString(R.string.ILight_settings2_pwrUpMode_color, ColorPickerDialog.toHex(device.getPwrUpRgb())));
            }
        } else {
            // Modes 0, 1, 2 and 5 use the single value line: the scene name for mode 5, otherwise
            // the mode's name.
            pwrUpValueView.setVisibility(View.VISIBLE);
            pwrUpValue1View.setVisibility(View.GONE);
            pwrUpValue2View.setVisibility(View.GONE);
            if (pwrUpMode == 5) {
                // The scene id is looked up in scenes, which is empty until the query reply
                // arrives. refreshIfSceneMode redraws this line once the list is filled.
                pwrUpValueView.setText(getString(R.string.ILight_settings2_pwrUpMode_scene, SceneBean.getNameById(scenes, device.getPwrUpScene())));
            } else {
                pwrUpValueView.setText(pwrUpModeName(pwrUpMode));
            }
        }

        onTransTimeView.setText(Integer.toString(device.getOnTransTime()));
        offTransTimeView.setText(Integer.toString(device.getOffTransTime()));

        // Min and max levels are fractions, shown as percentages through formatPercent.
        levelMinView.setText(LightLevelActions.formatPercent(device.getLevelMin()));
        levelMaxView.setText(LightLevelActions.formatPercent(device.getLevelMax()));
    }

    /**
     * Searches channelCodes for ch and returns the resource name at the same index. A code that is
     * not found is shown as its decimal number; for example, 99 gives "99".
     */
    public final String channelName(int ch) {
        String[] channelNames = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
        for (int i = 0; i < channelCodes.length; i++) {
            if (channelCodes[i] == ch) {
                return channelNames[i];
            }
        }
        return Integer.toString(ch);
    }

    @Override
    public void initData() {
        super.initData();
        // Both objects arrive as JSON strings in the intent extras. They must be decoded before
        // findTitleBarViews, which reads them to build the title.
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new Gson().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        // The title is built from the room found by the device's room value plus the device
        // itself.
        setTitle(DeviceBean.describeLocation(placeSettings.findRoom(device.getRoom()), device));

        // Every view is bound here, and setTitleBarClickListeners needs them non-null, so it must
        // run after this method.
        submitButton = findViewById(R.id.btn_submit);
        currentMaxView = findViewById(R.id.tv_currentMax);
        lightModelView = findViewById(R.id.tv_lightModel);
        pwmLayout = findViewById(R.id.cl_pwm);
        pwmChannelsView = findViewById(R.id.tv_pwmChannels);
        pwmFreqView = findViewById(R.id.tv_pwmFreq);
        pwrUpLayout = findViewById(R.id.cl_pwrUp);
        pwrUpValueView = findViewById(R.id.tv_pwrUpValue);
        pwrUpValue1View = findViewById(R.id.tv_pwrUpValue1);
        pwrUpValue2View = findViewById(R.id.tv_pwrUpValue2);
        onTransTimeView = findViewById(R.id.tv_onTransTime);
        offTransTimeView = findViewById(R.id.tv_offTransTime);
        levelMinView = findViewById(R.id.tv_levelMin);
        levelMaxView = findViewById(R.id.tv_levelMax);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        // The activity is the click listener for every editable row, and onClick dispatches on the
        // view id.
        submitButton.setOnClickListener(this);
        currentMaxView.setOnClickListener(this);
        lightModelView.setOnClickListener(this);
        pwmLayout.setOnClickListener(this);
        pwrUpLayout.setOnClickListener(this);
        onTransTimeView.setOnClickListener(this);
        offTransTimeView.setOnClickListener(this);
        levelMinView.setOnClickListener(this);
        levelMaxView.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findTitleBarViews looks up views in it.
        setContentView(R.layout.activity_ilight_settings2);

        // The order matters: device data, then views, then listeners, because each step reads what
        // the previous one set.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        // The scene query is sent before the first draw, so that draw uses an empty scene list;
        // the reply redraws if the device is in scene mode.
        requestScenes();

        refreshDisplay();
    }

    @Override
    public void onClick(View view) {
        // The base class sees each click first; ids not listed below fall through with no action.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_submit: {
                saveConfig();
            }
            break;
            case R.id.tv_currentMax: {
                showCurrentMaxDialog();
            }
            break;
            case R.id.tv_lightModel: {
                showLightModelDialog();
            }
            break;
            case R.id.cl_pwm: {
                showPwmDialog();
            }
            break;
            case R.id.cl_pwrUp: {
                showPwrUpDialog();
            }
            break;
            case R.id.tv_onTransTime: {
                showOnTransTimeDialog();
            }
            break;
            case R.id.tv_offTransTime: {
                showOffTransTimeDialog();
            }
            break;
            case R.id.tv_levelMin: {
                showLevelMinDialog();
            }
            break;
            case R.id.tv_levelMax: {
                showLevelMaxDialog();
            }
            break;
        }
    }

    /**
     * Edits the maximum current, allowing 1 up to the device's physical maximum. For example, with
     * a physical maximum of 700, "0" and "701" show the range toast and leave the dialog open,
     * while "350" is stored and the screen redrawn.
     */
    public final void showCurrentMaxDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_currentMax))
                .setHint(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()))
                .setFilterLimit(5).setDigits("0123456789")
                .setInputText(Integer.toString(device.getCurrentMax()))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        // The empty check comes first, so parseInt never sees an empty string.
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 1 || Integer.parseInt(inputString) > device.getCurrentPhyMax()) {
                            showLongToast(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()));
                        } else {
                            dialog.dismiss();
                            // The soft keyboard is hidden only on success; on failure the dialog
                            // stays open for another try.
                            KeyboardUtils.hideSoftInput(getWindow());
                            device.setCurrentMax(Integer.parseInt(inputString));
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Edits the maximum level as a percent from 0.01 to 100 that must also pass
     * isValidPercentText. It is pre-filled with formatPercentNumber of the stored fraction.
     */
    public final void showLevelMaxDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_levelMax))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setFilterLimit(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setInputText(LightLevelActions.formatPercentNumber(device.getLevelMax()))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        // isValidPercentText is checked before parseDouble, so text it rejects
                        // never reaches the numeric range checks.
                        if (TextUtils.isEmpty(inputString) || !LightLevelActions.isValidPercentText(inputString) || Double.parseDouble(inputString) < 0.01 || Double.parseDouble(inputString) > 100) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            // Dividing by 100 stores the percent as a fraction; for example,
                            // "75.5" becomes 0.755.
                            device.setLevelMax(Double.parseDouble(inputString) / 100);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Edits the minimum level with the same percent rules and fraction storage as
     * showLevelMaxDialog.
     */
    public final void showLevelMinDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_levelMin))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setFilterLimit(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setInputText(LightLevelActions.formatPercentNumber(device.getLevelMin()))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString) || !LightLevelActions.isValidPercentText(inputString) || Double.parseDouble(inputString) < 0.01 || Double.parseDouble(inputString) > 100) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            // For example, "0.01" is stored as 0.0001, the smallest accepted
                            // level.
                            device.setLevelMin(Double.parseDouble(inputString) / 100);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Offers each light model name with its array index as id. The confirmed id becomes the stored
     * lightModel, so the resource order defines the stored values.
     */
    public final void showLightModelDialog() {
        String[] lightModelNames = getResources().getStringArray(R.array.ILight_settings2_lightModel);
        List<ChoiceDialog2.ChoiceItem2> channels = new ArrayList<>();
        for (int i = 0; i < lightModelNames.length; i++) {
            channels.add(new ChoiceDialog2.ChoiceItem2(i, lightModelNames[i], true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ILight_settings2_lightModel)).setItems(channels)
                .setConfirmListener(selectedItems -> {
                    // Only the first selected item is read.
                    device.setLightModel(selectedItems.get(0).getId());
                    dialog.dismiss();
                    refreshDisplay();
                }).show();
    }

    /**
     * Edits the off transition time, accepting whole numbers from 1 to 65535 and showing the
     * shared transition-time range text for both hint and error.
     */
    public final void showOffTransTimeDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_offTransTime))
                .setHint(getString(R.string.ILight_settings2_onTransTime_range))
                .setFilterLimit(5).setDigits("0123456789")
                .setInputText(Integer.toString(device.getOffTransTime()))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        // For example, "0" and "70000" are rejected with the range toast, while
                        // "500" is stored.
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 1 || Integer.parseInt(inputString) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_onTransTime_range));
                        } else {
                            device.setOffTransTime(Integer.parseInt(inputString));
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Edits the on transition time with the same 1 to 65535 range as the off time.
     */
    public final void showOnTransTimeDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_onTransTime))
                .setHint(getString(R.string.ILight_settings2_onTransTime_range))
                .setFilterLimit(5).setDigits("0123456789")
                .setInputText(Integer.toString(device.getOnTransTime()))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 1 || Integer.parseInt(inputString) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_onTransTime_range));
                        } else {
                            device.setOnTransTime(Integer.parseInt(inputString));
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Opens a bottom popup that holds a working copy of the PWM settings: frequencies in the row
     * texts and channel codes in the row tags. device changes only when OK runs readPwmFields;
     * cancelling discards the popup views together with their edits.
     */
    public final void showPwmDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pwm_config, null);
        final BottomPopup popup = new BottomPopup.BottomPopupBuilder(this)
                .setView(dialogView).setFocusable(true).setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim).setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).build()
                .showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);
        // Sends any dismissal of the underlying PopupWindow, such as an outside touch, through the
        // popup's own dismiss.
        popup.getPopupWindow().setOnDismissListener(() -> popup.dismiss());
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.tv_ok: {
                    // The fields are read before dismissing and the summary is redrawn afterwards,
                    // so the screen shows the new values.
                    readPwmFields(dialogView);
                    popup.dismiss();
                    refreshDisplay();
                }
                break;
                case R.id.tv_cancel: {
                    popup.dismiss();
                }
                break;
                case R.id.tv_pwmFreqMin: {
                    // The frequency and channel editors update only the popup row that was tapped.
                    showPwmFreqMinDialog((TextView) view);
                }
                break;
                case R.id.tv_pwmFreqMax: {
                    showPwmFreqMaxDialog((TextView) view);
                }
                break;
                case R.id.tv_pwmCh1: {
                    showChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh1));
                }
                break;
                case R.id.tv_pwmCh2: {
                    showChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh2));
                }
                break;
                case R.id.tv_pwmCh3: {
                    showChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh3));
                }
                break;
                case R.id.tv_pwmCh4: {
                    showChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh4));
                }
                break;
                case R.id.tv_pwmCh5: {
                    showChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh5));
                }
                break;
            }
        };
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(onClickListener);
        // The frequency rows start from the device's current values, and readPwmFields parses this
        // text back.
        TextView pwmFreqMinView = dialogView.findViewById(R.id.tv_pwmFreqMin);
        pwmFreqMinView.setOnClickListener(onClickListener);
        pwmFreqMinView.setText(Integer.toString(device.getPwmFreqMin()));
        TextView pwmFreqMaxView = dialogView.findViewById(R.id.tv_pwmFreqMax);
        pwmFreqMaxView.setOnClickListener(onClickListener);
        pwmFreqMaxView.setText(Integer.toString(device.getPwmFreqMax()));
        TextView pwmCh1View = dialogView.findViewById(R.id.tv_pwmCh1);
        pwmCh1View.setOnClickListener(onClickListener);
        TextView pwmCh2View = dialogView.findViewById(R.id.tv_pwmCh2);
        pwmCh2View.setOnClickListener(onClickListener);
        TextView pwmCh3View = dialogView.findViewById(R.id.tv_pwmCh3);
        pwmCh3View.setOnClickListener(onClickListener);
        TextView pwmCh4View = dialogView.findViewById(R.id.tv_pwmCh4);
        pwmCh4View.setOnClickListener(onClickListener);
        TextView pwmCh5View = dialogView.findViewById(R.id.tv_pwmCh5);
        pwmCh5View.setOnClickListener(onClickListener);
        // Each of up to five channel rows is shown only if the device has that many channels, and
        // its tag is seeded with the current code. Hidden rows get no tag, and readPwmFields never
        // reads them because it uses the same length checks.
        int[] chs = device.getPwmChannels();
        if (chs.length >= 5) {
            dialogView.findViewById(R.id.cl_pwmCh5).setVisibility(View.VISIBLE);
            pwmCh5View.setText(channelName(chs[4]));
            pwmCh5View.setTag(chs[4]);
        } else {
            dialogView.findViewById(R.id.cl_pwmCh5).setVisibility(View.GONE);
        }
        if (chs.length >= 4) {
            dialogView.findViewById(R.id.cl_pwmCh4).setVisibility(View.VISIBLE);
            pwmCh4View.setText(channelName(chs[3]));
            pwmCh4View.setTag(chs[3]);
        } else {
            dialogView.findViewById(R.id.cl_pwmCh4).setVisibility(View.GONE);
        }
        if (chs.length >= 3) {
            dialogView.findViewById(R.id.cl_pwmCh3).setVisibility(View.VISIBLE);
            pwmCh3View.setText(channelName(chs[2]));
            pwmCh3View.setTag(chs[2]);
        } else {
            dialogView.findViewById(R.id.cl_pwmCh3).setVisibility(View.GONE);
        }
        if (chs.length >= 2) {
            dialogView.findViewById(R.id.cl_pwmCh2).setVisibility(View.VISIBLE);
            pwmCh2View.setText(channelName(chs[1]));
            pwmCh2View.setTag(chs[1]);
        } else {
            dialogView.findViewById(R.id.cl_pwmCh2).setVisibility(View.GONE);
        }
        if (chs.length >= 1) {
            dialogView.findViewById(R.id.cl_pwmCh1).setVisibility(View.VISIBLE);
            pwmCh1View.setText(channelName(chs[0]));
            pwmCh1View.setTag(chs[0]);
        } else {
            dialogView.findViewById(R.id.cl_pwmCh1).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a bottom popup for the power-up state. The mode and its values live in the row tags
     * until OK copies them into device through readPwrUpFields; cancelling discards them.
     */
    public final void showPwrUpDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pwrup_config, null);
        final BottomPopup popup = new BottomPopup.BottomPopupBuilder(this)
                .setView(dialogView).setFocusable(true).setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim).setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).build()
                .showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);
        popup.getPopupWindow().setOnDismissListener(() -> popup.dismiss());
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.tv_ok: {
                    readPwrUpFields(dialogView);
                    popup.dismiss();
                    refreshDisplay();
                }
                break;
                case R.id.tv_cancel: {
                    popup.dismiss();
                }
                break;
                case R.id.tv_pwrUpMode: {
                    showPwrUpModeDialog(dialogView, (TextView) view);
                }
                break;
                case R.id.tv_pwrUpLevel: {
                    showLevelDialog((TextView) view);
                }
                break;
                case R.id.tv_pwrUpKelvin: {
                    showKelvinDialog((TextView) view);
                }
                break;
                case R.id.tv_pwrUpRgb: {
                    showRgbDialog((TextView) view);
                }
                break;
                case R.id.tv_pwrUpScene: {
                    showSceneDialog((TextView) view);
                }
                break;
            }
        };
        // One listener serves all seven views and dispatches on the view id.
        for (int viewId : new int[]{
                R.id.tv_cancel, R.id.tv_ok,
                R.id.tv_pwrUpMode, R.id.tv_pwrUpLevel, R.id.tv_pwrUpKelvin, R.id.tv_pwrUpRgb, R.id.tv_pwrUpScene}) {
            dialogView.findViewById(viewId).setOnClickListener(onClickListener);
        }
        // The popup starts from the stored mode; its value rows start empty, so fillPwrUpDialog
        // seeds each visible row from device.
        fillPwrUpDialog(device.getPwrUpMode(), dialogView);
    }

    /**
     * Shows only the rows the mode uses and seeds a row from device only while it is still empty,
     * so switching modes within one popup keeps values already entered. For example, going from
     * mode 3 to 4 hides kelvin and shows colour, and the level row keeps its text and tag.
     */
    public final void fillPwrUpDialog(int modeId, View dialogView) {
        TextView pwrUpModeView = dialogView.findViewById(R.id.tv_pwrUpMode);
        pwrUpModeView.setText(pwrUpModeName(modeId));
        pwrUpModeView.setTag(modeId);
        TextView pwrUpLevelView = (TextView) dialogView.findViewById(R.id.tv_pwrUpLevel);
        if (modeId == 3 || modeId == 4) {
            dialogView.findViewById(R.id.cl_pwrUpLevel).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpLevelView.getText())) {
                pwrUpLevelView.setText(LightLevelActions.formatPercent(device.getPwrUpLevel()));
                pwrUpLevelView.setTag(device.getPwrUpLevel());
            }
        } else {
            dialogView.findViewById(R.id.cl_pwrUpLevel).setVisibility(View.GONE);
        }
        TextView pwrUpKelvinView = (TextView) dialogView.findViewById(R.id.tv_pwrUpKelvin);
        if (modeId == 3) {
            dialogView.findViewById(R.id.cl_pwrUpKelvin).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpKelvinView.getText())) {
                pwrUpKelvinView.setText(device.getPwrUpKelvin() + "K");
                pwrUpKelvinView.setTag(device.getPwrUpKelvin());
            }
        } else {
            dialogView.findViewById(R.id.cl_pwrUpKelvin).setVisibility(View.GONE);
        }
        TextView pwrUpRgbView = (TextView) dialogView.findViewById(R.id.tv_pwrUpRgb);
        if (modeId == 4) {
            dialogView.findViewById(R.id.cl_pwrUpRgb).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpRgbView.getText())) {
                pwrUpRgbView.setText("#" + ColorPickerDialog.toHex(device.getPwrUpRgb()));
                pwrUpRgbView.setTag(device.getPwrUpRgb());
            }
        } else {
            dialogView.findViewById(R.id.cl_pwrUpRgb).setVisibility(View.GONE);
        }
        TextView sceneView = (TextView) dialogView.findViewById(R.id.tv_pwrUpScene);
        if (modeId == 5) {
            dialogView.findViewById(R.id.cl_pwrUpScene).setVisibility(View.VISIBLE);
            // The scene row checks its tag, not its text. If no loaded scene matches the stored
            // id, the row stays blank with a null tag, which readPwrUpFields treats as no change.
            if (sceneView.getTag() == null) {
                SceneBean scene = SceneBean.findById(scenes, device.getPwrUpScene());
                if (scene != null) {
                    sceneView.setText(scene.getName());
                    sceneView.setTag(device.getPwrUpScene());
                }
            }
        } else {
            dialogView.findViewById(R.id.cl_pwrUpScene).setVisibility(View.GONE);
        }
    }

    /**
     * Lists channel names with their index as id. The selected index is converted through
     * channelCodes into the device code stored in the row's tag, and the row text becomes the
     * name; device itself changes later in readPwmFields.
     */
    public final void showChannelDialog(TextView targetView, String title) {
        String[] channelNames = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
        List<ChoiceDialog2.ChoiceItem2> channels = new ArrayList<>();
        for (int i = 0; i < channelNames.length; i++) {
            channels.add(new ChoiceDialog2.ChoiceItem2(i, channelNames[i], true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);

        dialog.setTitle(title).setItems(channels)
                .setConfirmListener(selectedItems -> {
                    targetView.setText(selectedItems.get(0).getText());
                    targetView.setTag(channelCodes[selectedItems.get(0).getId()]);
                    dialog.dismiss();
                }).show();

    }

    /**
     * Lets the user pick a power-up mode by array index. After a pick, the popup rows are refilled
     * for the new mode before this chooser closes.
     */
    public final void showPwrUpModeDialog(View dialogView, TextView targetView) {
        String[] pwrUpModeNames = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
        List<ChoiceDialog2.ChoiceItem2> modes = new ArrayList<>();
        for (int i = 0; i < pwrUpModeNames.length; i++) {
            modes.add(new ChoiceDialog2.ChoiceItem2(i, pwrUpModeNames[i], true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);

        dialog.setTitle(getString(R.string.ILight_settings2_pwrUpMode)).setItems(modes)
                .setConfirmListener(selectedItems -> {
                    int modeId = selectedItems.get(0).getId();
                    targetView.setText(selectedItems.get(0).getText());
                    targetView.setTag(modeId);
                    fillPwrUpDialog(modeId, dialogView);
                    dialog.dismiss();
                }).show();
    }

    /**
     * Maps a mode to the name at that index of the mode array. A mode outside the array shows its
     * number; for example, 9 gives "9".
     */
    public final String pwrUpModeName(int modeId) {
        String[] pwmUpModes = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
        if (modeId < pwmUpModes.length && modeId >= 0) {
            return pwmUpModes[modeId];
        }
        return Integer.toString(modeId);
    }

    /**
     * Accepts 100 to 65535 Hz for the minimum frequency. Only the popup row text is updated;
     * readPwmFields parses it into device when OK is pressed.
     */
    public final void showPwmFreqMinDialog(TextView targetView) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_pwmFreqMin))
                .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
                .setFilterLimit(6).setDigits("0123456789")
                .setInputText(targetView.getText().toString())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        // For example, "50" is rejected with the range toast, while "1000"
                        // replaces the row text.
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 100 || Integer.parseInt(inputString) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_pwmFreqRange));
                        } else {
                            targetView.setText(inputString);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same 100 to 65535 Hz rule as the minimum, applied to the maximum frequency row.
     */
    public final void showPwmFreqMaxDialog(TextView targetView) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_settings2_pwmFreqMax))
                .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
                .setFilterLimit(6).setDigits("0123456789")
                .setInputText(targetView.getText().toString())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 100 || Integer.parseInt(inputString) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_pwmFreqRange));
                        } else {
                            targetView.setText(inputString);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshDisplay();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Accepts a colour temperature from 2700 to 6500. The int goes into the row's tag, which
     * readPwrUpFields reads, and the text shows it with a K suffix, e.g. 4000 shows "4000K".
     */
    public final void showKelvinDialog(TextView targetView) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.ILight_settings2_kelvin_range))
                .setFilterLimit(6).setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString) || Integer.parseInt(inputString) < 2700 || Integer.parseInt(inputString) > 6500) {
                            showLongToast(getString(R.string.ILight_settings2_kelvin_range));
                        } else {
                            int kelvin = Integer.parseInt(inputString);
                            targetView.setTag(kelvin);
                            targetView.setText(kelvin + "K");
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Accepts a percent from 0.01 to 100 and stores it in the tag as a fraction (double), which
     * readPwrUpFields casts back; for example, "50" gives 0.5.
     */
    public final void showLevelDialog(TextView targetView) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setFilterLimit(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString) || !LightLevelActions.isValidPercentText(inputString) ||
                                Double.parseDouble(inputString) < 0.01 ||
                                Double.parseDouble(inputString) > 100) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            double level = Double.parseDouble(inputString) / 100;
                            targetView.setTag(level);
                            targetView.setText(LightLevelActions.formatPercent(level));
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Reads a hex colour, restricted to hex digits, and stores its integer value in the row's tag
     * for readPwrUpFields.
     */
    public final void showRgbDialog(TextView targetView) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_color))
                .setHint(getString(R.string.ILight_settings2_rgb_hint))
                .setFilterLimit(6).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS).setDigits("0123456789ABCDEFabcdef")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String inputString = dialog.getInputText();
                        if (TextUtils.isEmpty(inputString)) {
                            showLongToast(getString(R.string.ILight_settings2_rgb_null));
                        } else {
                            // Parsed as base 16; for example, "FF8000" becomes 16744448.
                            int rgb = Integer.parseInt(inputString, 16);
                            targetView.setTag(rgb);
                            targetView.setText("#" + ColorPickerDialog.toHex(rgb));
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(getWindow());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * With no scenes loaded, only a toast is shown. Otherwise the chosen scene's id goes into the
     * row's tag and its name into the text.
     */
    public final void showSceneDialog(TextView targetView) {
        if (scenes == null || scenes.size() == 0) {
            showLongToastRes(R.string.ILight_settings2_scene_null);
        } else {
            ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
            dialog.setSelectListener(scene -> {
                new StringBuilder().append("choiceScene:onPositive:scene=").append(scene.getName());
                targetView.setTag(scene.getId());
                targetView.setText(scene.getName());
                dialog.dismiss();
            }).show();
        }
    }

    /**
     * 保存灯参数配置
     */

    public final void saveConfig() {
        // The payload comes only from device, so popup edits not confirmed with OK are left out.
        // PWM keys are sent only when channels exist, and power-up extras follow the same per-mode
        // rules as readPwrUpFields.
        JSONObject data = new JSONObject();
        try {
            data.put("currentMax", device.getCurrentMax());
            data.put("lightModel", device.getLightModel());
            if (device.getPwmChannels() != null && device.getPwmChannels().length > 0) {
                data.put("pwmChannels", new JSONArray(device.getPwmChannels()));
                data.put("pwmFreqMin", device.getPwmFreqMin());
                data.put("pwmFreqMax", device.getPwmFreqMax());
            }
            data.put("pwrUpMode", device.getPwrUpMode());
            if (device.getPwrUpMode() == 3 || device.getPwrUpMode() == 4) {
                data.put("pwrUpLevel", device.getPwrUpLevel());
            }
            if (device.getPwrUpMode() == 3) {
                data.put("pwrUpKelvin", device.getPwrUpKelvin());
            }
            if (device.getPwrUpMode() == 4) {
                data.put("pwrUpRgb", device.getPwrUpRgb());
            }
            if (device.getPwrUpMode() == 5) {
                data.put("pwrUpScene", device.getPwrUpScene());
            }
            data.put("onTransTime", device.getOnTransTime());
            data.put("offTransTime", device.getOffTransTime());
            data.put("levelMin", device.getLevelMin());
            data.put("levelMax", device.getLevelMax());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog is shown before publishing. onSaveResult closes it on each outcome:
        // an immediate -1, a reply, or a lost connection.
        showLoadingDialog();
        saveSeq = CenterCommands.publishLocalConfig(device.getSn(), data);
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Closes the loading dialog and shows a success or failure toast.
     */
    public final void onSaveResult(boolean isSuccess) {
        dismissLoadingDialog();
        if (isSuccess) {
            showShortToastRes(R.string.save_success);
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.save_fail));
        }
    }

    @Override
    public boolean onMqttMessage(int seq, String cmd, JSONObject data) throws JSONException {
        // Messages the base class rejects are not handled here.
        if (!super.onMqttMessage(seq, cmd, data)) {
            return false;
        }
        // The reply's own "seq" field, not the seq parameter, is matched against the pending
        // requests. A missing "ret" counts as failure, so a save reply without it shows the
        // save-fail toast.
        int reqId = data.getInt("seq");
        int returnCode = 1;
        if (data.has("ret")) {
            returnCode = data.getInt("ret");
        }
        if (reqId == saveSeq) {
            onSaveResult(returnCode == 0);
        } else if (reqId == sceneSeq) {
            if (returnCode != 0) {
                showGetSceneError();
                return false;
            }
            // The "data" array is decoded with Gson into scene beans.
            JSONArray sceneJsonArray = data.getJSONArray("data");
            List<SceneBean> scenes = new Gson().fromJson(sceneJsonArray.toString(), new TypeToken<List<SceneBean>>() {
            }.getType());
            if (scenes == null) {
                showGetSceneError();
                return false;
            }
            // The scene list is refilled in place, then the power-up line is redrawn if the device
            // is in scene mode.
            this.scenes.clear();
            this.scenes.addAll(scenes);
            refreshIfSceneMode();
        }
        return true;
    }

    @Override
    public void onMqttConnectionLost(int reqSeq) {
        super.onMqttConnectionLost(reqSeq);
        if (reqSeq == saveSeq) {
            onSaveResult(false);
        } else if (reqSeq == sceneSeq) {
            showGetSceneError();
        }
    }
}
