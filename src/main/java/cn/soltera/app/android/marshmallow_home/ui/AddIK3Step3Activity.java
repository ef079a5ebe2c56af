/*
 * Lets the user configure a multi-key wall switch: the device room, the power-up relay mode,
 * auto-sleep, what each key does, and which key and name each relay uses. initData builds the
 * device from the intent, and onCreate picks a layout by model and then starts a chain of central
 * requests: place settings, then scenes, then the device's stored config. Replies come through
 * onMqttMessage and are matched to requests by the seq fields. Key edits are held in the key*
 * scratch arrays and copied into the device's button table only when the user confirms.
 * submitConfig sends the whole device as JSON, and the reply shows a result dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.center.command.CenterCommands;
import app.center.command.CurtainActions;
import app.center.command.DeviceCatalog;
import app.center.command.InputRangeUtils;
import app.center.command.KelvinActions;
import app.center.command.LightLevelActions;
import app.center.command.ResourceHelper;
import app.center.command.SwitchKeyHelper;

import app.dialog.ChoiceDialog;
import app.dialog.ChoiceLightDialog;
import app.dialog.ChoiceSceneDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;
import app.dialog.SubgroupDialog;

import popup.BottomPopup;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddIK3Step3Activity extends BaseActivity {
    public Button btnSubmit;
    /**
     * Each array has 8 slots (see initData). A slot stays null when the chosen layout has no view
     * with that id.
     */
    public Button[] keyButtons;
    public TextView[] tvButtons, tvPositions, tvStates;
    /**
     * These four arrays are scratch copies, indexed by key. showKeyConfig fills them from the
     * device, and only the popup's OK button writes them back, so cancelling leaves the device
     * unchanged.
     */
    public int[] keyRooms; // 用户数据，存储房间id
    public int[] keySpecs; // 用户数据，存储场景id或灯组id
    public int[] keySubtypes; // 用户数据，存储窗帘动作
    public int[] keyTypes; // 用户数据，存储按键类型
    public boolean isModify;
    /**
     * Rows, in order: relay row layouts, bind text views, name text views, and default title
     * strings. Columns are relays 0 to 3, which caps every relay loop at four.
     */
    public int[][] relayRes = new int[][] {{R.id.layout_L1, R.id.layout_L2, R.id.layout_L3, R.id.layout_L4},
            {R.id.tv_relay1_bind, R.id.tv_relay2_bind, R.id.tv_relay3_bind, R.id.tv_relay4_bind},
            {R.id.tv_relay1_name, R.id.tv_relay2_name, R.id.tv_relay3_name, R.id.tv_relay4_name},
            {R.string.add_IK3_step3_L1, R.string.add_IK3_step3_L2, R.string.add_IK3_step3_L3, R.string.add_IK3_step3_L4}};
    public DeviceBean device;
    /**
     * The seq fields start at -1, and a -1 return from CenterCommands is treated as a send
     * failure. onMqttMessage and onMqttConnectionLost compare incoming ids against each field to
     * decide which request a reply belongs to.
     */
    public int getConfigSeq = -1; // 获取设备配置seq
    public int setConfigSeq = -1; // 更新设备配置seq
    public int placeSettingsSeq = -1; // 获取场所配置seq
    public int sceneSeq = -1; // 获取场景配置seq
    public TextView tvRoom, tvPwrUpRelaysMode, tvAutoSleep;
    public View keyConfigView;
    /**
     * placeSettings stays null until the place reply arrives, and scenes stays null until the
     * scene reply arrives. The key popups and refreshViews read both.
     */
    public PlaceSettingsBean placeSettings;
    public List<SceneBean> scenes;
    public TextView tvKeyType, tvKelvin, tvLight, tvLevel, tvCurtainAction, tvCurtain, tvScene, tvKeyRoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before the switch because the model comes from the device that
        // initData builds.
        initData();
        // Each group of model strings maps to one layout, and any model not listed falls back to
        // the default layout. The layouts differ in how many key and relay views they contain.
        switch (device.getModel()) {
            case "SF-KZA01":
            case "IK3-1B1R":
            case "IK3-0B1R":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_01);
                break;
            case "SF-KZA02":
            case "IK3-2B2R":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_02);
                break;
            case "SF-KZA03":
            case "IK3-3B3R":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_03);
                break;
            case "SF-KZA04":
            case "IK3-4B4R":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_04);
                break;
            case "SF-KZA06":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_06);
                break;
            case "SF-KZA08":
                setContentView(R.layout.activity_add_ik3_step3_sf_kza_08);
                break;
            default:
                setContentView(R.layout.activity_add_ik3_step3_ik3_4n);
        }

        // findTitleBarViews ends with a switchPanel call that reads the device, so it also depends
        // on initData having run.
        findTitleBarViews();
        setTitleBarClickListeners();

        // Starts the place, then scenes, then config chain under a loading dialog. That dialog is
        // dismissed only by onGetConfigSuccess or by one of the error handlers.
        requestPlaceSettings();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IK3_step3_title);

        // findViewById returns null for ids the chosen layout lacks, so smaller layouts leave the
        // higher slots null.
        keyButtons[0] = (Button) findViewById(R.id.btn1);
        keyButtons[1] = (Button) findViewById(R.id.btn2);
        keyButtons[2] = (Button) findViewById(R.id.btn3);
        keyButtons[3] = (Button) findViewById(R.id.btn4);
        keyButtons[4] = (Button) findViewById(R.id.btn5);
        keyButtons[5] = (Button) findViewById(R.id.btn6);
        keyButtons[6] = (Button) findViewById(R.id.btn7);
        keyButtons[7] = (Button) findViewById(R.id.btn8);

        tvButtons[0] = (TextView) findViewById(R.id.tv_btn1);
        tvButtons[1] = (TextView) findViewById(R.id.tv_btn2);
        tvButtons[2] = (TextView) findViewById(R.id.tv_btn3);
        tvButtons[3] = (TextView) findViewById(R.id.tv_btn4);
        tvButtons[4] = (TextView) findViewById(R.id.tv_btn5);
        tvButtons[5] = (TextView) findViewById(R.id.tv_btn6);
        tvButtons[6] = (TextView) findViewById(R.id.tv_btn7);
        tvButtons[7] = (TextView) findViewById(R.id.tv_btn8);

        tvPositions[0] = (TextView) findViewById(R.id.tv_btn1_position);
        tvPositions[1] = (TextView) findViewById(R.id.tv_btn2_position);
        tvPositions[2] = (TextView) findViewById(R.id.tv_btn3_position);
        tvPositions[3] = (TextView) findViewById(R.id.tv_btn4_position);
        tvPositions[4] = (TextView) findViewById(R.id.tv_btn5_position);
        tvPositions[5] = (TextView) findViewById(R.id.tv_btn6_position);
        tvPositions[6] = (TextView) findViewById(R.id.tv_btn7_position);
        tvPositions[7] = (TextView) findViewById(R.id.tv_btn8_position);

        tvStates[0] = (TextView) findViewById(R.id.tv_btn1_state);
        tvStates[1] = (TextView) findViewById(R.id.tv_btn2_state);
        tvStates[2] = (TextView) findViewById(R.id.tv_btn3_state);
        tvStates[3] = (TextView) findViewById(R.id.tv_btn4_state);
        tvStates[4] = (TextView) findViewById(R.id.tv_btn5_state);
        tvStates[5] = (TextView) findViewById(R.id.tv_btn6_state);
        tvStates[6] = (TextView) findViewById(R.id.tv_btn7_state);
        tvStates[7] = (TextView) findViewById(R.id.tv_btn8_state);

        tvRoom = findViewById(R.id.tv_room);
        tvPwrUpRelaysMode = findViewById(R.id.tv_pwrUpRelaysMode);
        tvAutoSleep = findViewById(R.id.tv_autoSleep);
        btnSubmit = findViewById(R.id.btn_submit);
        // Passing the relay-swap id selects the key panel, so the screen always opens on keys.
        switchPanel(R.id.btn_swap_relay);
    }

    @Override
    public void initData() {
        super.initData();
        // In modify mode the device is rebuilt from its JSON extra. Otherwise a new device is made
        // from the serial number and model extras.
        isModify = getIntent().getBooleanExtra("isModify", false);
        if (isModify) {
            String deviceValue = getIntent().getStringExtra("device");
            device = new Gson().fromJson(deviceValue, DeviceBean.class);
        } else {
            String model = getIntent().getStringExtra("model");
            String sn = getIntent().getStringExtra("sn");
            device = new DeviceBean(sn);
            device.setModel(model);
        }
        // Guarantees a button table exists before any view or dialog reads getButtons().
        if (device.getButtons() == null) {
            device.setButtons(new DeviceBean.SwitchButtons(8));
        }
        // The size 8 matches the ids btn1 to btn8 bound in findTitleBarViews.
        keyButtons = new Button[8];
        tvButtons = new TextView[8];
        tvPositions = new TextView[8];
        tvStates = new TextView[8];
        keyTypes = new int[8];
        keySpecs = new int[8];
        keySubtypes = new int[8];
        keyRooms = new int[8];
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Null entries are key slots that the current layout does not have.
        for (Button b : keyButtons) {
            if (b != null) b.setOnClickListener(this);
        }

        // These views are used without a null check, so every layout must contain all of these
        // ids.
        int[] ids = new int[]{R.id.tv_room, R.id.btn_submit, R.id.btn_swap, R.id.btn_swap_relay,
                R.id.tv_autoSleep, R.id.tv_pwrUpRelaysMode, R.id.layout_L1, R.id.layout_L2, R.id.layout_L3, R.id.layout_L4};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Key buttons open the key popup for index 0 to 7, and relay rows open the relay popup for
        // index 0 to 3.
        switch (v.getId()) {
            // 开关按键设置
            case R.id.btn1:
                showKeyConfig(0);
                break;
            case R.id.btn2:
                showKeyConfig(1);
                break;
            case R.id.btn3:
                showKeyConfig(2);
                break;
            case R.id.btn4:
                showKeyConfig(3);
                break;
            case R.id.btn5:
                showKeyConfig(4);
                break;
            case R.id.btn6:
                showKeyConfig(5);
                break;
            case R.id.btn7:
                showKeyConfig(6);
                break;
            case R.id.btn8:
                showKeyConfig(7);
                break;

            // 继电器设置
            case R.id.layout_L1:
                showRelayConfig(0);
                break;
            case R.id.layout_L2:
                showRelayConfig(1);
                break;
            case R.id.layout_L3:
                showRelayConfig(2);
                break;
            case R.id.layout_L4:
                showRelayConfig(3);
                break;

            case R.id.tv_room:
                // Passing true edits the device room, not a key room, and the index is ignored.
                showRoomDialog(true, 0);
                break;
            case R.id.tv_pwrUpRelaysMode:
                showPwrUpDialog();
                break;
            case R.id.tv_autoSleep:
                showAutoSleepDialog();
                break;
            case R.id.btn_submit:
                submitConfig();
                break;
            case R.id.btn_swap:
            case R.id.btn_swap_relay:
                // Both swap buttons go to switchPanel, which tells them apart by id.
                switchPanel(v.getId());
                break;
        }
    }

    /**
     * 上电记忆
     */
    public final void showPwrUpDialog() {
        // Each item's position is its array index, and that index is stored directly as the mode
        // value. The item whose index equals the current mode is pre-checked.
        String[] items = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            choiceItems.add(new ChoiceItem(i, items[i], i, i == device.getPwrUpRelaysMode()));
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_IK3_step3_pwrUp_hint));
        dialog.setItems(choiceItems).setConfirmListener(result -> {
            ChoiceItem item = result.get(0);
            device.setPwrUpRelaysMode(item.getPos());
            dialog.dismiss();
            refreshViews();
        });
        dialog.show();
    }

    /**
     * 自动休眠
     */
    public final void showAutoSleepDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.add_IK3_step3_sleep));
        // Input is limited to 3 characters and digits only. The range check below still rejects
        // values such as "300".
        dialog.setFilterLimit(3).setHint(getString(R.string.add_IK3_step3_sleep_hint)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).setDigits("0123456789");
        dialog.setActionListener(new EditTextDialog.OnEditActionListener() {
            @Override
            public void onPositiveClick() {
                // Rejects text outside 0 to 255 and keeps the dialog open.
                if (!InputRangeUtils.isInRange(dialog.getInputText(), 0, 255)) {
                    showLongToastRes(R.string.add_IK3_step3_sleep_err);
                    return;
                }
                dialog.dismiss();
                KeyboardUtils.hideSoftInput(AddIK3Step3Activity.this);

                // 进入休眠(0~255)
                device.setAutosleep(Integer.parseInt(dialog.getInputText()));
                refreshViews();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 开关按键设置
     *
     * @param position 按键位置
     */
    public final void showKeyConfig(final int position) {
        // Loads the stored values for this key into the scratch arrays. Field index 1 goes to
        // type, 2 to subtype, 4 to spec and 3 to room, and the same mapping is used when writing
        // back.
        keyTypes[position] = device.getButtons().getValue(1, position);
        keySubtypes[position] = device.getButtons().getValue(2, position);
        keySpecs[position] = device.getButtons().getValue(4, position);
        keyRooms[position] = device.getButtons().getValue(3, position);
        // A new view is inflated on every open. The tv* fields below are re-pointed at it, so the
        // sub-dialogs update the popup that is currently visible.
        keyConfigView = LayoutInflater.from(this).inflate(R.layout.dialog_ik3_key_config, null);
        String title = getString(R.string.add_IK3_step3_key_title, position + 1);
        ((TextView) keyConfigView.findViewById(R.id.tv_title)).setText(title);
        BottomPopup em = new BottomPopup.BottomPopupBuilder(this)
                .setView(keyConfigView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(keyConfigView, Gravity.BOTTOM, 0, 0);
        em.getPopupWindow().setOnDismissListener(() -> {
            em.dismiss();
        });

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_ok:
                    // Saves only when the combination is usable. Otherwise nothing is written and
                    // the popup stays open.
                    if (SwitchKeyHelper.isKeyTypeUsable(keyTypes[position], keySubtypes[position], keySpecs[position], keyRooms[position])) {
                        DeviceBean.SwitchButtons buttons = device.getButtons();
                        buttons.setValue(1, position, keyTypes[position]);
                        buttons.setValue(2, position, keySubtypes[position]);
                        buttons.setValue(4, position, keySpecs[position]);
                        buttons.setValue(3, position, keyRooms[position]);
                        refreshViews();
                        em.dismiss();
                    }
                    break;
                case R.id.tv_type:
                    showKeyTypeDialog(position);
                    break;
                case R.id.tv_kelvin:
                    showKelvinDialog(position);
                    break;
                case R.id.tv_light:
                    showLightDialog(position);
                    break;
                case R.id.tv_level:
                    showLevelDialog(position);
                    break;
                case R.id.tv_curtain:
                    showCurtainActionDialog(position);
                    break;
                case R.id.tv_curtain_name:
                    showCurtainDialog(position);
                    break;
                case R.id.tv_room:
                    showRoomDialog(false, position);
                    break;
                case R.id.tv_scene:
                    showSceneDialog(position);
                    break;
                case R.id.tv_cancel:
                    em.dismiss();
                    break;
            }
        };
        ((TextView) keyConfigView.findViewById(R.id.tv_cancel)).setOnClickListener(listener);
        ((TextView) keyConfigView.findViewById(R.id.tv_ok)).setOnClickListener(listener);

        // The label depends on model and position as well as the stored type code.
        SwitchKeyHelper.KeyType type = SwitchKeyHelper.resolveKeyType(device.getModel(), position, keyTypes[position]);
        tvKeyType = keyConfigView.findViewById(R.id.tv_type);
        tvKeyType.setOnClickListener(listener);
        tvKeyType.setText(type.getLabel());

        // 色温
        tvKelvin = keyConfigView.findViewById(R.id.tv_kelvin);
        tvKelvin.setOnClickListener(listener);

        // 灯组
        tvLight = keyConfigView.findViewById(R.id.tv_light);
        tvLight.setOnClickListener(listener);

        // 灯光等级
        tvLevel = keyConfigView.findViewById(R.id.tv_level);
        tvLevel.setOnClickListener(listener);

        // 窗帘动作
        tvCurtainAction = keyConfigView.findViewById(R.id.tv_curtain);
        tvCurtainAction.setOnClickListener(listener);

        // 窗帘
        tvCurtain = keyConfigView.findViewById(R.id.tv_curtain_name);
        tvCurtain.setOnClickListener(listener);

        // 房间
        tvKeyRoom = keyConfigView.findViewById(R.id.tv_room);
        tvKeyRoom.setOnClickListener(listener);

        // 场景
        tvScene = keyConfigView.findViewById(R.id.tv_scene);
        tvScene.setOnClickListener(listener);

        // Fills in defaults and shows the sections that match the current type.
        updateKeyConfigViews(position);
    }

    /**
     * 根据按键类型显示隐藏不同的控件
     *
     * @param position 按键位置
     */
    public final void updateKeyConfigViews(int position) {
        // keySpecs holds a light subgroup, level, kelvin value, scene or curtain subgroup
        // depending on the type, so only the section for that type reads it. A section whose
        // current value is missing gets a default written back into the scratch arrays.
        SwitchKeyHelper.KeyType type = SwitchKeyHelper.resolveKeyType(device.getModel(), position, keyTypes[position]);
        if (type.matchesType(5) || type.matchesType(7)) {
            keyConfigView.findViewById(R.id.ll_light).setVisibility(View.VISIBLE);
            // A spec of 0 or less is replaced by the first light subgroup's id. For example, spec
            // 0 with subgroups [id 12, id 15] becomes 12. With no subgroups, the spec is left as
            // it is.
            if (keySpecs[position] <= 0 && placeSettings.getLightsSubgroups().size() > 0) {
                keySpecs[position] = placeSettings.getLightsSubgroups().get(0).getId();
            }
            tvLight.setText(placeSettings.getLightsSubgroupName(keySpecs[position]));
        } else {
            keyConfigView.findViewById(R.id.ll_light).setVisibility(View.GONE);
        }

        if (type.matchesType(2)) {
            keyConfigView.findViewById(R.id.ll_level).setVisibility(View.VISIBLE);
            // An unknown level value falls back to the first level action, and that action's value
            // is stored.
            DeviceAction action = LightLevelActions.findAction(keySpecs[position]);
            if (action == null) {
                action = LightLevelActions.getActions().get(0);
                keySpecs[position] = action.getValue();
            }
            tvLevel.setText(action.getName());
        } else {
            keyConfigView.findViewById(R.id.ll_level).setVisibility(View.GONE);
        }

        if (type.matchesType(3)) {
            keyConfigView.findViewById(R.id.ll_kelvin).setVisibility(View.VISIBLE);
            DeviceAction action = KelvinActions.findAction(keySpecs[position]);
            if (action == null) {
                action = KelvinActions.getActions().get(0);
                keySpecs[position] = action.getValue();
            }
            tvKelvin.setText(action.getName());
        } else {
            keyConfigView.findViewById(R.id.ll_kelvin).setVisibility(View.GONE);
        }

        if (type.matchesType(4)) {
            keyConfigView.findViewById(R.id.ll_scene).setVisibility(View.VISIBLE);
            // No default is chosen for scenes. An unmatched id is shown through the unknown-scene
            // string, which includes the id.
            SceneBean scene = SceneBean.findById(scenes, keySpecs[position]);
            if (scene == null) {
                tvScene.setText(getString(R.string.IK3_unknown_scene, keySpecs[position]));
            } else {
                tvScene.setText(scene.getName());
            }
        } else {
            keyConfigView.findViewById(R.id.ll_scene).setVisibility(View.GONE);
        }

        if (type.matchesType(6)) {
            keyConfigView.findViewById(R.id.cl_curtain).setVisibility(View.VISIBLE);
            // Curtain action lives in keySubtypes, while the curtain subgroup lives in keySpecs.
            DeviceAction action = CurtainActions.findAction(keySubtypes[position]);
            if (action == null) {
                action = CurtainActions.getActions().get(0);
                keySubtypes[position] = action.getValue();
            }
            tvCurtainAction.setText(action.getName());

            // Only a negative spec is replaced here, so a spec of 0 is kept, unlike the light
            // branch above.
            if (keySpecs[position] < 0 && placeSettings.getCurtainsSubgroups().size() > 0) {
                keySpecs[position] = placeSettings.getCurtainsSubgroups().get(0).getId();
            }
            tvCurtain.setText(placeSettings.getCurtainsSubgroupName(keySpecs[position]));
        } else {
            keyConfigView.findViewById(R.id.cl_curtain).setVisibility(View.GONE);
        }

        // A room of 0 means unset and is replaced by the first room's id when the place has any
        // rooms.
        if (type.requiresValue()) {
            keyConfigView.findViewById(R.id.ll_room).setVisibility(View.VISIBLE);
            if (keyRooms[position] == 0 && placeSettings.getRooms().size() > 0) {
                keyRooms[position] = placeSettings.getRooms().get(0).getId();
            }
            tvKeyRoom.setText(placeSettings.getRoomName(keyRooms[position]));
        } else {
            keyConfigView.findViewById(R.id.ll_room).setVisibility(View.GONE);
        }
    }

    /**
     * Relay edits are held in the popup's views, with the name in the name view's text and the key
     * index in the bind view's tag. They reach the device only on OK. Touching outside does not
     * close this popup.
     */
    public final void showRelayConfig(final int position) {
        View view = LayoutInflater.from(AddIK3Step3Activity.this).inflate(R.layout.ppw_ik3_relay_config, null);
        BottomPopup em = new BottomPopup.BottomPopupBuilder(AddIK3Step3Activity.this)
                .setView(view)
                .setOutsideTouchable(false)
                .setFocusable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(view, Gravity.BOTTOM, 0, 0);
        em.getPopupWindow().setOnDismissListener(() -> {
            em.dismiss();
        });
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(relayRes[3][position]);

        final TextView name = view.findViewById(R.id.tv_name);
        name.setText(device.getRelaysNames()[position]);

        final TextView bind = view.findViewById(R.id.tv_bind);
        // The tag holds the bound key index, or -1 when the relay is unbound.
        bind.setTag(device.getRelaysButtons()[position]);
        bind.setText(getRelayBindText(device.getRelaysButtons()[position]));

        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.tv_ok) {
                // Copies the popup's pending values into the device, then redraws the main screen.
                device.setRelayButton(position, (Integer) bind.getTag());
                device.setRelayName(position, name.getText().toString());
                em.dismiss();
                refreshViews();
            } else if (v.getId() == R.id.tv_cancel) {
                em.dismiss();
            } else if (v.getId() == R.id.tv_name) {
                showRelayNameDialog(position, name);
            } else if (v.getId() == R.id.tv_bind) {
                showRelayBindDialog(position, bind);
            }
        };
        for (int id : new int[]{R.id.tv_ok, R.id.tv_cancel, R.id.tv_name, R.id.tv_bind}) {
            view.findViewById(id).setOnClickListener(listener);
        }
    }

    public final void showRelayBindDialog(final int position, final TextView bind) {
        List<ChoiceItem> items = new ArrayList<>();
        // The first choice is -1 (unbound), followed by one choice per key. For example, with 4
        // keys the positions are -1, 0, 1, 2 and 3, labelled unbound and keys 1 to 4.
        items.add(new ChoiceItem(-1, getRelayBindText(-1), -1, false));
        for (int i = 0; i < device.getButtons().getCount(); i++) {
            items.add(new ChoiceItem(i, getRelayBindText(i), i, false));
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_IK3_step3_relay_bind));
        dialog.setItems(items).setConfirmListener(result -> {
            ChoiceItem item = result.get(0);
            // Updates only the relay popup's pending tag. The device changes only when that
            // popup's OK is pressed.
            bind.setTag(item.getPos());
            bind.setText(item.getText());
            dialog.dismiss();
            refreshViews();
        });
        dialog.show();
    }

    /**
     * The index is 0-based, and -1 means unbound. For example, index 2 gives the label for key 3.
     */
    public final String getRelayBindText(int index) {
        if (index == -1) {
            return getString(R.string.add_IK3_step3_relay_unbind);
        }
        return getString(R.string.add_IK3_step3_key, index + 1);
    }

    /**
     * 自定义名称
     *
     * @param position 继电器位置
     * @param name     名称展示
     */
    public final void showRelayNameDialog(final int position, final TextView name) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.add_IK3_step3_relay_name));
        // Allows up to 64 characters. The hint is the relay's default label, and the field is
        // pre-filled with the current name.
        dialog.setFilterLimit(64).setHint(getString(relayRes[3][position])).setInputText(device.getRelaysNames()[position]);
        dialog.setActionListener(new EditTextDialog.OnEditActionListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                KeyboardUtils.hideSoftInput(AddIK3Step3Activity.this);

                // Changes only the popup's name view, which the relay popup's OK then saves.
                name.setText(dialog.getInputText());
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 房间
     *
     * @param all      是否设置设备房间，否则设置按键房间
     * @param position 按键位置
     */
    public final void showRoomDialog(boolean all, int position) {
        // The selection is pre-set from the device room or from this key's scratch room, depending
        // on the all flag.
        final RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        if (all) {
            dialog.setSelectedRoom(placeSettings.findRoom(device.getRoom()));
        } else {
            dialog.setSelectedRoom(placeSettings.findRoom(keyRooms[position]));
        }
        dialog.setSelectListener(result -> {
            new StringBuilder().append("onPositive: room=").append(result.getName());
            if (all) {
                // A device room change is applied and redrawn at once. A key room goes only into
                // the scratch array and the popup text until OK.
                device.setRoom(result.getId());
                refreshViews();
            } else {
                keyRooms[position] = result.getId();
                tvKeyRoom.setText(result.getName());
            }
            dialog.dismiss();
        }).show();
    }

    /**
     * 场景
     */
    public final void showSceneDialog(final int position) {
        ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener(result -> {
            new StringBuilder().append("choiceScene:onPositive:scene=").append(result.getName());
            // Choosing a scene also sets the key's room to the scene's room.
            keySpecs[position] = result.getId();
            keyRooms[position] = result.getRoom();
            tvScene.setText(result.getName());
            dialog.dismiss();
        }).show();
    }

    /**
     * 色温
     *
     * @param position 按键位置
     */
    public final void showKelvinDialog(final int position) {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        List<DeviceAction> actions = KelvinActions.getActions();
        for (DeviceAction action : actions) {
            // Pre-checks the action whose value equals the key's current spec.
            choiceItems.add(new ChoiceItem(action, action.getName(), action.matchesValue(keySpecs[position])));
        }

        String title = getString(R.string.add_IK3_step3_key_title, position + 1);
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title).setItems(choiceItems).setConfirmListener(result -> {
            DeviceAction action = (DeviceAction) result.get(0).getData();
            // The kelvin value is stored in keySpecs, the same slot used by the other key kinds.
            keySpecs[position] = action.getValue();
            tvKelvin.setText(action.getName());
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 类型
     *
     * @param position 按键位置
     */
    public final void showKeyTypeDialog(final int position) {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        List<SwitchKeyHelper.KeyType> types = SwitchKeyHelper.getKeyTypes();
        for (SwitchKeyHelper.KeyType type : types) {
            // Pre-checks the type that matches the key's current type code.
            choiceItems.add(new ChoiceItem(type, type.getLabel(), type.matchesType(keyTypes[position])));
        }

        String title = getString(R.string.add_IK3_step3_key_title, position + 1);
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title).setItems(choiceItems).setConfirmListener(result -> {
            SwitchKeyHelper.KeyType type = (SwitchKeyHelper.KeyType) result.get(0).getData();
            // When the type changes, spec, subtype and room are cleared to 0 so
            // updateKeyConfigViews picks fresh defaults. Re-choosing the same type keeps them.
            if (!type.matchesType(keyTypes[position])) { // 切换到新的类型
                keySpecs[position] = 0;
                keySubtypes[position] = 0;
                keyRooms[position] = 0;
            }
            keyTypes[position] = type.getType();
            tvKeyType.setText(type.getLabel());
            // Re-runs the section logic so the popup shows the fields for the new type.
            updateKeyConfigViews(position);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 灯光
     *
     * @param position 按键位置
     */
    public final void showLightDialog(final int position) {
        final ChoiceLightDialog dialog = new ChoiceLightDialog(this, placeSettings.getLightsSubgroups());
        // Pre-selects the subgroup whose id equals the key's current spec.
        dialog.setSelected(placeSettings.findLightsSubgroup(keySpecs[position]));
        dialog.setSubgroupListener(result -> {
            new StringBuilder().append("onPositive: subgroup=").append(result.getName());
            // The light subgroup id is stored in keySpecs.
            keySpecs[position] = result.getId();
            tvLight.setText(result.getName());
            dialog.dismiss();
        }).show();
    }

    /**
     * 灯的等级
     *
     * @param position 按键位置
     */
    public final void showLevelDialog(final int position) {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        List<DeviceAction> actions = LightLevelActions.getActions();
        for (DeviceAction action : actions) {
            choiceItems.add(new ChoiceItem(action, action.getName(), action.matchesValue(keySpecs[position])));
        }

        String title = getString(R.string.add_IK3_step3_key_title, position + 1);
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title).setItems(choiceItems).setConfirmListener(result -> {
            DeviceAction action = (DeviceAction) result.get(0).getData();
            // The level value shares keySpecs with the other key kinds.
            keySpecs[position] = action.getValue();
            tvLevel.setText(action.getName());
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 窗帘action
     *
     * @param position 按钮
     */
    public final void showCurtainActionDialog(final int position) {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        List<DeviceAction> actions = CurtainActions.getActions();
        for (DeviceAction action : actions) {
            choiceItems.add(new ChoiceItem(action, action.getName(), action.matchesValue(keySubtypes[position])));
        }

        String title = getString(R.string.add_IK3_step3_key_title, position + 1);
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title).setItems(choiceItems).setConfirmListener(result -> {
            DeviceAction action = (DeviceAction) result.get(0).getData();
            // The curtain action goes into keySubtypes, so a key's curtain subgroup in keySpecs is
            // kept.
            keySubtypes[position] = action.getValue();
            tvCurtainAction.setText(action.getName());
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 窗帘
     *
     * @param position 按键位置
     */
    public final void showCurtainDialog(final int position) {
        final SubgroupDialog dialog = new SubgroupDialog(this, placeSettings.getCurtainsSubgroupsAll(true));
        // Pre-selects the curtain subgroup matching the current spec, and the chosen id replaces
        // it.
        dialog.setSelectedSubgroup(placeSettings.findCurtainsSubgroup(keySpecs[position]));
        dialog.setSelectListener(result -> {
            new StringBuilder().append("onPositive: subgroup=").append(result.getName());
            keySpecs[position] = result.getId();
            tvCurtain.setText(result.getName());
            dialog.dismiss();
        }).show();
    }

    /**
     * 获取IK3配置
     */
    public final void requestConfig() {
        // Stores the request id so the reply can be matched, and shows a retry dialog when sending
        // fails.
        if ((getConfigSeq = CenterCommands.queryDeviceDetail(device.getSn())) == -1) {
            showGetConfigError();
        }
    }

    /**
     * 获取IK3配置错误提示框
     */
    public final void showGetConfigError() {
        // The loading dialog is closed first. Retry sends the request again, while the negative
        // button only closes the dialog.
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.err_add_ik3_get_config_message)).setDialogTitle(getString(R.string.err_add_ik3_get_config_title)).setPositiveText(getString(R.string.retry)).setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                requestConfig();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 保存设备属性
     *
     * @param data 设备配置
     */
    public final void onGetConfigSuccess(JSONObject data) {
        dismissLoadingDialog();
        // Only the button table is taken from the reply. Room, relays and the other device fields
        // keep the values built in initData.
        DeviceBean bean = new Gson().fromJson(data.toString(), DeviceBean.class);
        if (bean.getButtons() != null) {
            device.setButtons(bean.getButtons());
        }
        new StringBuilder().append("getConfigSuccess: room=").append(device.getRoom()).append(", buttons=").append(device.getButtons().getCount());
        // This is the last link of the loading chain, so placeSettings and scenes are already set
        // when refreshViews reads them.
        refreshViews();
    }

    /**
     * 获取场所配置
     */
    public final void requestPlaceSettings() {
        showLoadingDialog();
        // A send failure goes straight to a retry dialog.
        if ((placeSettingsSeq = CenterCommands.queryCurrentPlace()) == -1) {
            showPlaceSettingsError();
        }
    }

    /**
     * 获取场所配置错误提示框
     */
    public final void showPlaceSettingsError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.err_get_place_settings))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        requestPlaceSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 获取场景配置
     */
    public final void loadScenes() {
        // Delegates to requestScenes and is called once place settings have arrived.
        requestScenes();
    }

    /**
     * 获取场景信息
     */
    public final void requestScenes() {
        // The scene reply handler continues the chain by requesting the device config.
        if ((sceneSeq = CenterCommands.queryScenes()) == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        dismissLoadingDialog();
        // A scene failure gives only a toast with no retry, so the config request that would
        // follow is never sent.
        String msg = ResourceHelper.getString(this, R.string.err_get_scene);
        showLongToast(msg);
    }

    /**
     * 获取设备配置
     */
    public final void loadConfig() {
        requestConfig();
    }

    /**
     * 请求更新设备配置
     */
    public final void submitConfig() {
        // Builds the payload from the device. Key edits are already in the button table because
        // each popup's OK copied them there.
        JSONObject data = new JSONObject();
        JSONObject buttons = new JSONObject();
        JSONObject Specs = new JSONObject();
        JSONObject Rooms = new JSONObject();
        try {
            data.put("room", device.getRoom());
            data.put("pwrUpRelaysMode", device.getPwrUpRelaysMode());
            data.put("autosleep", device.getAutosleep());
            // Relay arrays are sent only when the device has them.
            if (device.getRelaysButtons() != null) {
                data.put("relaysButtons", new JSONArray(device.getRelaysButtons()));
            }
            if (device.getRelaysNames() != null) {
                data.put("relaysNames", new JSONArray(device.getRelaysNames()));
            }
            // The four button fields are sent as parallel arrays indexed by key.
            buttons.put("types", new JSONArray(device.getButtons().getTypes()));
            buttons.put("subtypes", new JSONArray(device.getButtons().getSubtypes()));
            buttons.put("specs", new JSONArray(device.getButtons().getSpecs()));
            buttons.put("rooms", new JSONArray(device.getButtons().getRooms()));
            data.put("buttons", buttons);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loading dialog is closed by showSetConfigResult on the reply, on a send failure or
        // on a lost connection.
        showLoadingDialog();
        if ((setConfigSeq = CenterCommands.publishLocalConfig(device.getSn(), data)) == -1) {
            showSetConfigResult(false);
        }
    }

    /**
     * 设置配置结果提示
     *
     * @param success 成功与否
     */
    public final void showSetConfigResult(boolean success) {
        // On success, OK closes this screen in modify mode and goes to the main screen otherwise.
        // A failure dialog shows only a title and message.
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setCancelable(true);
        if (success) {
            if (isModify) {
                dialog.setMessage(getString(R.string.add_IK3_step3_success_message_modify));
            } else {
                dialog.setMessage(getString(R.string.add_IK3_step3_success_message));
            }
            dialog.setIconRes(R.mipmap.ic_success).setButtonListener(new CommonDialog.OnButtonClickListener() {
                @Override
                public void onPositiveClick() {
                    dialog.dismiss();
                    if (isModify) {
                        finish();
                    } else {
                        navigateToMain(AddIK3Step3Activity.this);
                    }
                }

                @Override
                public void onNegativeClick() {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setMessage(getString(R.string.err_add_ik3_set_config_message)).setDialogTitle(getString(R.string.err_add_ik3_set_config_title));
        }
        dialog.show();
    }

    @Override
    public void onMqttConnectionLost(int messageId) {
        // The lost message id is matched against the pending requests in this order, and the first
        // match picks the error handler.
        super.onMqttConnectionLost(messageId);
        if (messageId == getConfigSeq) {
            showGetConfigError();
        } else if (messageId == setConfigSeq) {
            showSetConfigResult(false);
        } else if (messageId == placeSettingsSeq) {
            showPlaceSettingsError();
        } else if (messageId == sceneSeq) {
            showSceneError();
        }
    }

    @Override
    public boolean onMqttMessage(int errorCode, String topic, JSONObject commands) throws JSONException {
        // If the base class does not accept the message, it is not processed here.
        if (!super.onMqttMessage(errorCode, topic, commands)) return false;
        int seq = commands.getInt("seq");
        // ret defaults to 1 when absent, so a reply without ret counts as failure for the
        // get-config, place and scene requests.
        int ret = 1;
        if (commands.has("ret")) {
            ret = commands.getInt("ret");
        }
        if (seq == getConfigSeq) {
            if (ret != 0) {
                showGetConfigError();
            } else {
                JSONObject data = commands.getJSONObject("data");
                onGetConfigSuccess(data);
            }
        } else if (seq == setConfigSeq) {
            // The set-config reply is judged by its ret field alone.
            boolean success = commands.getInt("ret") == 0;
            showSetConfigResult(success);
        } else if (seq == placeSettingsSeq) {
            if (ret != 0) {
                showPlaceSettingsError();
                return false;
            }

            JSONObject data = commands.getJSONObject("data");
            // Place settings must arrive before scenes are requested, and scenes before the
            // config, because the views built after the config read both.
            placeSettings = new Gson().fromJson(data.toString(), PlaceSettingsBean.class);
            loadScenes();
        } else if (seq == sceneSeq) {
            if (ret != 0) {
                showSceneError();
                return false;
            }
            // Scene data is read as an array and parsed into a list of scenes.
            JSONArray data = commands.getJSONArray("data");
            scenes = new Gson().fromJson(data.toString(), new TypeToken<List<SceneBean>>() {
            }.getType());
            // A null scene list is handled like a failed reply, and the config is not requested.
            if (scenes == null) {
                showSceneError();
                return false;
            }
            loadConfig();
        }
        // Returns true for every seq not rejected above, including seqs that match no pending
        // request.
        return true;
    }

    /**
     * The swap button shows the relay panel and hides itself. Any other id shows the key panel and
     * shows the swap button only when the device has at least one relay binding.
     */
    public final void switchPanel(int id) {
        if (id == R.id.btn_swap) {
            findViewById(R.id.btn_swap).setVisibility(View.GONE);
            findViewById(R.id.layout_button).setVisibility(View.GONE);
            findViewById(R.id.layout_relay).setVisibility(View.VISIBLE);
        } else {
            if (device.getRelaysButtons() != null && device.getRelaysButtons().length > 0) {
                findViewById(R.id.btn_swap).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_swap).setVisibility(View.GONE);
            }
            findViewById(R.id.layout_button).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_relay).setVisibility(View.GONE);
        }
    }

    /**
     * 更新界面
     */
    public final void refreshViews() {
        // A room of 0 means unset and is shown as blank.
        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(getString(R.string.add_IK3_step3_room, placeSettings.getRoomName(device.getRoom())));
        }
        // Only modes 0 to 2 index the pwrUp string array. Any other value shows blank.
        if (device.getPwrUpRelaysMode() >= 0 && device.getPwrUpRelaysMode() <= 2) {
            String[] titles = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
            tvPwrUpRelaysMode.setText(getString(R.string.add_IK3_step3_pwrUp, titles[device.getPwrUpRelaysMode()]));
        } else {
            tvPwrUpRelaysMode.setText("");
        }
        // An auto-sleep value of 0 is shown as disabled, and other values use the format string.
        if (device.getAutosleep() == 0) {
            tvAutoSleep.setText(R.string.add_IK3_step3_sleep_disabled);
        } else {
            tvAutoSleep.setText(getString(R.string.add_IK3_step3_sleep_format, device.getAutosleep()));
        }

        // The per-key view arrays have 8 slots, so this loop expects the button count to be at
        // most 8.
        for (int i = 0; i < device.getButtons().getCount(); i++) {
            String[] keys = SwitchKeyHelper.buildButtonLabels(i, device, scenes, placeSettings);

            tvButtons[i].setText(keys[0]);
            tvPositions[i].setText(keys[1]);
            // The state view is enabled when the key's stored combination is usable, using the
            // same field-index mapping as the key popup.
            tvStates[i].setEnabled(SwitchKeyHelper.isKeyTypeUsable(device.getButtons().getValue(1, i), device.getButtons().getValue(2, i), device.getButtons().getValue(4, i), device.getButtons().getValue(3, i)));
        }
        int[] relayButtons = device.getRelaysButtons();
        String[] relayNames = device.getRelaysNames();
        // i ends up as the number of relays, and the relay rows from that index on are hidden. For
        // example, 2 relays hide L3 and L4. If either relay array is null, all four rows are
        // hidden.
        int i = 0;
        if (relayButtons != null && relayNames != null) {
            for (int j = 0; j < relayButtons.length; j++) {
                // Stops at the four relay columns in relayRes.
                if (j >= relayRes[1].length) {
                    break;
                }
                TextView bind = findViewById(relayRes[1][j]);
                // A bind view can be null when the chosen layout does not contain it.
                if (bind != null) {
                    bind.setText(getRelayBindText(relayButtons[j]));
                }
            }
            for (int j = 0; j < relayNames.length; j++) {
                if (j >= relayRes[2].length) {
                    break;
                }
                TextView name = findViewById(relayRes[2][j]);
                if (name != null) {
                    name.setText(relayNames[j]);
                }
            }
            i += relayButtons.length;
        }
        for (int j = i; j < relayRes[0].length; j++) {
            findViewById(relayRes[0][j]).setVisibility(View.GONE);
        }

        // Submit is enabled only when a device room is set and the button table reports itself
        // valid.
        btnSubmit.setEnabled(device.getRoom() != 0 && device.getButtons().isValid());
    }
}
