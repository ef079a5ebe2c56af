/*
 * Builds command text for a serial-connected device and shows it in a dialog from which it can be
 * copied to the clipboard. Place settings, the device and a device list arrive as JSON intent
 * extras. Scenes are queried on start, and device groups once scenes arrive; each reply over MQTT
 * is matched to its query by the stored sequence number. The user picks a target (one device, a
 * group or a scene) and then an action, and chained EditTextDialogs collect the numbers before a
 * LightCommands call produces the text. The scenes and device-group lists stay null until loaded,
 * and several entry points check that null before going on.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

import app.center.command.LightCommands;
import app.center.command.KelvinActions;
import app.center.command.LightLevelActions;
import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDialog2;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.ChoiceSceneDialog;
import app.dialog.ChoiceDeviceDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ISerialSettings1Activity extends BaseActivity {
    /**
     * Sequence numbers of the scene and device-group queries. onMqttMessage and
     * onMqttConnectionLost compare incoming numbers against these to route a reply or a failure.
     * -1 is what CenterCommands returns when a query could not be issued.
     */
    public int sceneSeq = -1, deviceGroupSeq = -1;

    /**
     * Holds only the entries from the "devices" extra whose devType is 1 (filled in initData). It
     * is final, so the list object itself is never replaced, only appended to.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Null until a successful device-group reply is parsed; callers treat null as "not loaded yet"
     * and re-request.
     */
    public List<DeviceGroupBean> deviceGroups;
    public List<SceneBean> scenes;

    /**
     * The device being configured. The mode of its Serial settings is passed as the first argument
     * to every LightCommands call, so it must be set (initData) before any command is built.
     */
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;

    /**
     * The selector is single-choice and does not allow an empty choice, so index 0 is the picked
     * entry. A group is addressed by room and subgroup with a null sn. The (short)(byte) casts
     * keep only the low 8 bits, sign-extended; for example a room of 200 becomes -56. A single
     * device is addressed by sn, with -1 for room and subgroup.
     */
    private void onDeviceSelected(List<DeviceBean> selected) {
        DeviceBean selectedDevice = selected.get(0);
        if (selectedDevice.isGroup()) {
            showLightActionMenu(null,
                    (short) (byte) selectedDevice.getRoom(),
                    (short) (byte) selectedDevice.getSubgroup());
        } else {
            showLightActionMenu(selectedDevice.getSn(), (short) -1, (short) -1);
        }
    }


    /**
     * State 2 is the group path (tv_lights), which needs deviceGroups loaded. If they are not, the
     * user gets a toast and a new group query instead of a dialog, and can retry once the reply
     * arrives. Other states open the dialog straight away.
     */
    public final void showDeviceSelector(int state, List<DeviceBean> filteredDevices, List<DeviceGroupBean> filteredGroups) {
        if (state == 2) {
            if (deviceGroups == null) {
                showLongToastRes(R.string.try_later);
                requestDeviceGroups();
                return;
            }
        }

        new ChoiceDeviceDialog(this, filteredDevices, null, null, filteredGroups, placeSettings)
                .setTypeFilter(1)
                .setStateFilter(state)
                .setAllowEmpty(false)
                .setSingleChoice(true)
                .setSelectListener(this::onDeviceSelected)
                .show();
    }

    /**
     * Each item's id is its index in the string array. onLightActionSelected switches on that id,
     * so reordering or inserting array entries changes which command each label produces.
     */
    public final void showLightActionMenu(String sn, short room, short subgroup) {
        final String[] actions = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);

        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        for (int i = 0; i < actions.length; i++) {
            items.add(new ChoiceDialog2.ChoiceItem2(i, actions[i], true, false));
        }

        final ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(items)
                .setConfirmListener(selected -> onLightActionSelected(dialog, sn, room, subgroup, selected))
                .show();
    }

    /**
     * The choice dialog is dismissed before the next dialog opens. Cases 0, 1, 5 and 11 build text
     * immediately. The others prompt for a value first; the direction argument 0 or 1 is later
     * turned into a boolean or a code pair. Ids outside 0 to 13 do nothing.
     */
    private void onLightActionSelected(ChoiceDialog2 dialog, String sn, short room, short subgroup, List<ChoiceDialog2.ChoiceItem2> selected) {
        int action = selected.get(0).getId();
        dialog.dismiss();

        switch (action) {
            case 0: {
                showCommandDialog(LightCommands.curtainMove((short) device.getSerial().getMode(), sn, room, subgroup, true));
                break;
            }
            case 1: {
                showCommandDialog(LightCommands.curtainMove((short) device.getSerial().getMode(), sn, room, subgroup, false));
                break;
            }
            case 2: {
                promptLevelAndSend(sn, room, subgroup);
                break;
            }
            case 3: {
                promptSpeedPercentAndSend(sn, room, subgroup, 6, (short) 0);
                break;
            }
            case 4: {
                promptSpeedPercentAndSend(sn, room, subgroup, 6, (short) 1);
                break;
            }
            case 5: {
                showCommandDialog(LightCommands.curtainStop((short) device.getSerial().getMode(), sn, room, subgroup));
                break;
            }
            case 6: {
                promptSpeedPercentAndSend(sn, room, subgroup, 7, (short) 0);
                break;
            }
            case 7: {
                promptSpeedPercentAndSend(sn, room, subgroup, 7, (short) 1);
                break;
            }
            case 8: {
                promptKelvinAndSend(sn, room, subgroup);
                break;
            }
            case 9: {
                promptSpeedAndSend(sn, room, subgroup, 10, (short) 0);
                break;
            }
            case 10: {
                promptSpeedAndSend(sn, room, subgroup, 10, (short) 1);
                break;
            }
            case 11: {
                showCommandDialog(LightCommands.curtainSetting((short) device.getSerial().getMode(), sn, room, subgroup));
                break;
            }
            case 12: {
                promptSpeedAndSend(sn, room, subgroup, 11, (short) 0);
                break;
            }
            case 13: {
                promptSpeedAndSend(sn, room, subgroup, 11, (short) 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes a percentage and converts it with LightLevelActions.percentToRaw, then chains into the
     * transition-time prompt with code 5. Invalid text keeps the dialog open and shows the range
     * hint again.
     */
    public final void promptLevelAndSend(final String sn, final short room, final short subgroup) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.level_percent_range))
                .setFilterLimit(6)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setPositiveText(getString(R.string.next))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (!LightLevelActions.isValidPercentText(text)) {
                            showLongToast(getString(R.string.level_percent_range));
                            return;
                        }
                        // parseDouble is reached only after isValidPercentText accepted the text.
                        // The cast to short keeps the low 16 bits of whatever raw value is
                        // returned.
                        final short param = (short) LightLevelActions.percentToRaw(Double.parseDouble(text));

                        dialog.dismiss();
                        // The soft keyboard is hidden explicitly because the next dialog opens
                        // right away on this window.
                        KeyboardUtils.hideSoftInput(getWindow());

                        promptTransTimeAndSend(sn, room, subgroup, 5, param);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads a Kelvin value restricted to digits and at most 4 characters, validates it, and
     * forwards it with code 9 to the transition-time prompt.
     */
    public final void promptKelvinAndSend(final String sn, final short room, final short subgroup) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.kelvin_range))
                .setFilterLimit(4)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setPositiveText(getString(R.string.next))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (!KelvinActions.isValidKelvinText(text)) {
                            showLongToast(getString(R.string.kelvin_range));
                            return;
                        }
                        // Four digits at most means at most 9999, which fits in a short without
                        // wrapping.
                        final short param = (short) Integer.parseInt(text);

                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());

                        promptTransTimeAndSend(sn, room, subgroup, 9, param);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads a speed with digits only, up to 4 characters. Only emptiness is checked here, so any
     * value from 0 to 9999 passes. Code 10 sends a speed command directly, with direction 0 mapped
     * to true. Code 11 maps direction 0 to 2816 and 1 to 2817, then asks for a transition time.
     * Any other code dismisses the dialog without output.
     */
    public final void promptSpeedAndSend(final String sn, final short room, final short subgroup, final int code, final short direction) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.ISerial_Settings1_speed_kelvin_range))
                .setFilterLimit(4)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (TextUtils.isEmpty(text)) {
                            showLongToast(getString(R.string.ISerial_Settings1_speed_kelvin_range));
                            return;
                        }
                        short speed = (short) Integer.parseInt(text);

                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());

                        if (code == 10) {
                            showCommandDialog(LightCommands.speedCommand((short) device.getSerial().getMode(), sn, room, subgroup, (direction == 0), speed));
                        } else if (code == 11) {
                            if (direction == 0) {
                                promptTransTimeAndSend(sn, room, subgroup, 2816, speed);
                            } else {
                                promptTransTimeAndSend(sn, room, subgroup, 2817, speed);
                            }
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as promptSpeedAndSend, but the value is a validated percentage turned into a raw
     * number by parseRawValue. Code 6 sends levelSpeed directly. Code 7 maps direction 0 and 1 to
     * 1792 and 1793 for the transition-time step.
     */
    public final void promptSpeedPercentAndSend(final String sn, final short room, final short subgroup, final int code, final short direction) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.level_percent_range))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (!LightLevelActions.isValidPercentText(text)) {
                            showLongToast(getString(R.string.level_percent_range));
                            return;
                        }
                        short speed = (short) LightLevelActions.parseRawValue(text);

                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());

                        if (code == 6) {
                            showCommandDialog(LightCommands.levelSpeed((short) device.getSerial().getMode(), sn, room, subgroup, (direction == 0), speed));
                        } else if (code == 7) {
                            if (direction == 0) {
                                promptTransTimeAndSend(sn, room, subgroup, 1792, speed);
                            } else {
                                promptTransTimeAndSend(sn, room, subgroup, 1793, speed);
                            }
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Final step for codes 5, 9, 1792/1793 and 2816/2817. It reads up to 5 digits, validates them
     * with isValidRawText, and passes the entered number divided by 100 as the transition time,
     * together with the value collected earlier. A code not listed below dismisses the dialog and
     * produces nothing.
     */
    public final void promptTransTimeAndSend(final String sn, final short room, final short subgroup, final int code, final short param) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.trans_time))
                .setHint(getString(R.string.ISerial_Settings1_trans_time_hint))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (!LightLevelActions.isValidRawText(text)) {
                            showLongToast(getString(R.string.ISerial_Settings1_trans_time_range));
                            return;
                        }
                        // Integer division drops the remainder: 1250 becomes 12, anything under
                        // 100 becomes 0, and the 5-digit maximum 99999 becomes 999.
                        short transTime = (short) (Integer.parseInt(text) / 100);

                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(getWindow());

                        // 5: level, 9: kelvin, 1792/1793 and 2816/2817: stepping up/down with the entered speed
                        if (code == 5) {
                            showCommandDialog(LightCommands.levelTransTime((short) device.getSerial().getMode(), sn, room, subgroup, param, transTime));
                        } else if (code == 1792 || code == 1793) {
                            // The boolean is true for the first code of each pair (1792, or 2816
                            // below), which is what direction 0 was mapped to earlier.
                            showCommandDialog(LightCommands.levelStepTransTime((short) device.getSerial().getMode(), sn, room, subgroup, (code == 1792), param, transTime));
                        } else if (code == 9) {
                            showCommandDialog(LightCommands.kelvinTransTime((short) device.getSerial().getMode(), sn, room, subgroup, param, transTime));
                        } else if (code == 2816 || code == 2817) {
                            showCommandDialog(LightCommands.kelvinStepTransTime((short) device.getSerial().getMode(), sn, room, subgroup, (code == 2816), param, transTime));
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * These static helpers only forward to the matching instance members of the given activity.
     */
    public static void copyText(ISerialSettings1Activity mActivity, String text) {
        mActivity.copyToClipboard(text);
    }

    public static void promptAndSend(ISerialSettings1Activity mActivity, final String sn, final short room, final short subgroup, final int code, final short param) {
        mActivity.promptTransTimeAndSend(sn, room, subgroup, code, param);
    }

    public static DeviceBean getDevice(ISerialSettings1Activity mActivity) {
        return mActivity.device;
    }

    public static void showCommand(ISerialSettings1Activity mActivity, String text) {
        mActivity.showCommandDialog(text);
    }

    /**
     * Puts the text on the system clipboard as the primary clip and confirms with a toast; the
     * command dialog stays open.
     */
    public final void copyToClipboard(String commandText) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", commandText));
        showLongToastRes(R.string.ISerial_Settings1_copy_success);
    }

    /**
     * Needs the scene list; while it is null, the user gets a toast and a fresh query instead of
     * the dialog.
     */
    public final void showSceneDialog() {
        if (scenes == null) {
            showLongToastRes(R.string.try_later);
            requestScenes();
            return;
        }

        final ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener(scene -> onSceneSelected(dialog, scene))
                .show();
    }

    /**
     * The scene's id is the only scene data put into the generated command.
     */
    private void onSceneSelected(ChoiceSceneDialog dialog, SceneBean scene) {
        new StringBuilder().append("onPositive: scene=").append(scene.getName());
        dialog.dismiss();

        showCommandDialog(LightCommands.sceneExecute((short) device.getSerial().getMode(), scene.getId()));
    }

    /**
     * Both lists must be loaded before the next screen opens. Scenes are checked first, so a
     * single tap issues at most one query. The state is handed over as JSON strings under fixed
     * extra keys, with devices carrying the devType-1 list built in initData.
     */
    public final void openDeviceSettings2() {
        if (scenes == null) {
            showLongToastRes(R.string.try_later);
            requestScenes();
            return;
        }

        if (deviceGroups == null) {
            showLongToastRes(R.string.try_later);
            requestDeviceGroups();
            return;
        }

        Intent intent = new Intent(this, ISerialSettings2Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("sn", device.getSn());
        intent.putExtra("devices", new Gson().toJson(devices));
        intent.putExtra("scenes", new Gson().toJson(scenes));
        intent.putExtra("deviceGroups", new Gson().toJson(deviceGroups));
        startActivity(intent);
    }

    /**
     * The positive button copies without dismissing, so the user can copy repeatedly; only the
     * negative button closes the dialog.
     */
    public final void showCommandDialog(final String text) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings1_cmd_title))
                .setMessage(text)
                .setNegativeText(getString(R.string.close))
                .setPositiveText(getString(R.string.copy))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        copyToClipboard(text);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the new sequence number so the reply can be recognised. -1 means the query was not
     * issued, and the error is shown at once, since no reply will come.
     */
    public final void requestDeviceGroups() {
        deviceGroupSeq = CenterCommands.queryDeviceGroups();
        if (deviceGroupSeq == -1) {
            showDeviceGroupError();
        }
    }

    public final void showDeviceGroupError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_get_device_group));
    }

    /**
     * Replaces deviceGroups with the parsed array; called only from onMqttMessage after a reply
     * whose ret is 0.
     */
    public final void onDeviceGroupsSuccess(JSONArray array) {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceGroupsSuccess: deviceGroups=").append(array.toString());

        deviceGroups = new Gson().fromJson(array.toString(), new TypeToken<List<DeviceGroupBean>>() {
        }.getType());
    }

    /**
     * Mirrors requestDeviceGroups for scenes; a later scene reply with this seq may in turn start
     * the group query.
     */
    public final void requestScenes() {
        sceneSeq = CenterCommands.queryScenes();
        if (sceneSeq == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_get_scene));
    }

    /**
     * Reads both placeSettings and device, so it must run after initData has filled them.
     */
    public final void updateTitle() {
        setTitle(DeviceBean.describeLocation(placeSettings.findRoom(device.getRoom()), device));
    }

    /**
     * Gson.fromJson returns null for a null string, so a missing extra leaves the matching field
     * null.
     */
    @Override
    public void initData() {
        super.initData();
        String placeSettingsJson = getIntent().getStringExtra("placeSettings");
        placeSettings = new Gson().fromJson(placeSettingsJson, PlaceSettingsBean.class);

        String deviceJson = getIntent().getStringExtra("device");
        device = new Gson().fromJson(deviceJson, DeviceBean.class);
        // A default Serial is created when the extra has none, because every command built later
        // reads getSerial().getMode().
        if (device.getSerial() == null) {
            device.setSerial(new DeviceBean.Serial(9600, 8, 0, 1, 0, 1));
        }

        String devicesJson = getIntent().getStringExtra("devices");
        List<DeviceBean> REDevices = new Gson().fromJson(devicesJson, new TypeToken<List<DeviceBean>>() {
        }.getType());

        // The null check lets a missing or null "devices" extra give an empty list. Entries with
        // any devType other than 1 are dropped.
        for (int i = 0; REDevices != null && i < REDevices.size(); i++) {
            if (REDevices.get(i).getDevType() == 1) {
                devices.add(REDevices.get(i));
            }
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        // Each of these views sends its taps to this activity's onClick, which dispatches on the
        // view id.
        int[] vids = new int[]{R.id.tv_config, R.id.tv_scene, R.id.tv_light, R.id.tv_lights, R.id.tv_custom};
        for (int vid : vids) {
            findViewById(vid).setOnClickListener(this);
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
    }

    /**
     * super.onClick runs first, then the id picks the action. tv_config opens the next screen with
     * placeSettings and device and finishes this one, so Back does not return here. tv_lights may
     * pass a null deviceGroups; showDeviceSelector handles that case for state 2.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.tv_config) {
            Intent intent = new Intent(this, ISerialSettings3Activity.class);
            intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
            intent.putExtra("device", new Gson().toJson(device));
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.tv_scene) {
            showSceneDialog();
        } else if (v.getId() == R.id.tv_light) {
            showDeviceSelector(1, devices, null);
        } else if (v.getId() == R.id.tv_lights) {
            showDeviceSelector(2, null, deviceGroups);
        } else if (v.getId() == R.id.tv_custom) {
            openDeviceSettings2();
        }
    }

    /**
     * initData must precede updateTitle, which reads device and placeSettings. requestScenes
     * starts the loading chain; device groups are requested once the scene reply succeeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings1);

        initData();
        findTitleBarViews();
        setTitleBarClickListeners();

        requestScenes();
        updateTitle();
    }

    /**
     * The reason value is compared with the stored sequence numbers to show the error for the
     * matching query; anything else is left to the superclass.
     */
    @Override
    public void onMqttConnectionLost(int reason) {
        super.onMqttConnectionLost(reason);

        if (reason == sceneSeq) {
            showSceneError();
        } else if (reason == deviceGroupSeq) {
            showDeviceGroupError();
        }
    }

    /**
     * Returns false when the superclass rejects the message or a scene reply fails, and true
     * otherwise, including after a failed group reply. A missing "seq" makes getInt throw
     * JSONException. A missing "ret" counts as 1, so the message is treated as a failure.
     */
    @Override
    public boolean onMqttMessage(int topicType, String topicValue, JSONObject msgbodyJson) throws JSONException {
        if (!super.onMqttMessage(topicType, topicValue, msgbodyJson)) {
            return false;
        }
        int seq = msgbodyJson.getInt("seq");
        int ret = 1;
        if (msgbodyJson.has("ret")) {
            ret = msgbodyJson.getInt("ret");
        }

        if (seq == sceneSeq) {
            if (ret != 0) {
                showSceneError();
                return false;
            }
            JSONArray json = msgbodyJson.getJSONArray("data");
            scenes = new Gson().fromJson(json.toString(),
                    new TypeToken<List<SceneBean>>() {
                    }.getType());

            // Gson returns null here only if the parse yields nothing. In that case no group query
            // is started, and scenes stays null, so later taps re-request them.
            if (scenes == null) {
                showSceneError();
                return false;
            }

            // Groups are queried only after scenes load, and only if they are not already present,
            // so a repeated scene reply does not re-query them.
            if (deviceGroups == null) {
                requestDeviceGroups();
            }
        } else if (seq == deviceGroupSeq) {
            if (ret != 0) {
                showDeviceGroupError();
            } else {
                JSONArray json = msgbodyJson.getJSONArray("data");
                onDeviceGroupsSuccess(json);
            }
        }
        return true;
    }
}
