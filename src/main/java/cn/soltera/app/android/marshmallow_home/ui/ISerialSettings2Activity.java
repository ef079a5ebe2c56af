/*
 * Manages the list of extension configuration entries held by the device identified by sn: it
 * loads them, adds, modifies and deletes single entries, and copies or pastes the whole list as
 * JSON. Every change is sent through a CenterCommands call that returns a request sequence number,
 * kept in one of the seq fields. onMqttMessage and onMqttConnectionLost match incoming sequence
 * numbers against those fields to pick the success or failure handler. Editing happens in a bottom
 * popup bound to editingConfig. Nested input and picker dialogs change that bean and then call
 * fillConfigDialog to redraw it. Its desc is read and written through TlvData, with tag 1 for the
 * wireless value and tag 2 for the serial value.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.center.command.CenterCommands;
import app.center.command.KelvinActions;
import app.center.command.LightCommands;
import app.center.command.LightLevelActions;
import app.center.command.ResourceHelper;
import app.center.command.TlvData;

import app.dialog.ChoiceDeviceDialog;
import app.dialog.ChoiceDialog2;
import app.dialog.ChoiceSceneDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;

import popup.BottomPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the swipe-refresh listener, so a pull gesture restarts loading from offset 0
 * through onRefresh.
 */
public class ISerialSettings2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * These five fields are parsed from intent extras in initData; the device, group and scene
     * lists only feed the pickers used to build a wireless command.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Identifies the target in every CenterCommands request this screen sends: query, save, delete
     * and set.
     */
    public String sn;
    public List<DeviceBean> devices;
    public List<DeviceGroupBean> deviceGroups;
    public List<SceneBean> scenes;
    /**
     * Sequence number of the latest request of each kind. -1 means the request could not be sent.
     * A reply whose seq matches none of these falls through onMqttMessage without any handler
     * running.
     */
    public int queryRequestSeq = -1,
            deleteRequestSeq = -1,
            addRequestSeq = -1,
            modifyRequestSeq = -1,
            pasteRequestSeq = -1;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * This same list instance is handed to the adapter, so it is cleared and appended in place and
     * never replaced; the adapter only redraws after notifyDataSetChanged.
     */
    public final List<ExtConfigBean> configs = new ArrayList<>();
    public TextView countView;
    public RecyclerView recyclerView = null;
    public ExtConfigAdapter adapter = null;
    public ImageButton addButton,
            moreButton;
    public BottomPopup actionsPopup,
            configPopup;
    /**
     * Root of the currently open add/modify popup. fillConfigDialog writes into it, so
     * showConfigDialog must have run before any of the input dialogs finish.
     */
    public View configDialogView;
    /**
     * Bean being edited. For modify it is the list's own instance taken from the adapter, so
     * accepted field edits change that row object directly until the next reload replaces the list
     * contents.
     */
    public ExtConfigBean editingConfig;

    @Override
    public void initData() {
        super.initData();
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"),
                PlaceSettingsBean.class);
        sn = getIntent().getStringExtra("sn");
        devices = new Gson().fromJson(getIntent().getStringExtra("devices"),
                new TypeToken<List<DeviceBean>>() {
                }.getType());
        deviceGroups = new Gson().fromJson(getIntent().getStringExtra("deviceGroups"),
                new TypeToken<List<DeviceGroupBean>>() {
                }.getType());
        scenes = new Gson().fromJson(getIntent().getStringExtra("scenes"),
                new TypeToken<List<SceneBean>>() {
                }.getType());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings2);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        loadConfigs(0);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.ISerial_Settings2_title);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        countView = findViewById(R.id.tv_count);
        addButton = setTitleBarAction2(R.drawable.ic_add_white_24);
        moreButton = setTitleBarAction1(R.drawable.ic_more_vert_white_24dp);
        addButton.setContentDescription(getString(R.string.add));
        moreButton.setContentDescription(getString(R.string.more));
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        addButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onTitleBarClick() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_title_bar_action2:
                showConfigDialog(null);
                break;
            case R.id.btn_title_bar_action1:
                showActionsPopup();
                break;
            case R.id.tv_copy:
                hideActionsPopup();
                copyConfigsToClipboard();
                break;
            case R.id.tv_paste:
                hideActionsPopup();
                pasteConfigsFromClipboard();
                break;
            default:
                break;
        }
    }

    /**
     * A new popup is inflated on every tap. Because it is not focusable but is outside-touchable,
     * a tap elsewhere closes it, and it drops down anchored under the overflow button.
     */
    public final void showActionsPopup() {
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.ppw_iserial_settings2_actions, null);
        int[] viewIds = new int[]{
                R.id.tv_copy,
                R.id.tv_paste
        };
        for (int viewId : viewIds) {
            contentView.findViewById(viewId).setOnClickListener(this);
        }
        actionsPopup = new BottomPopup.BottomPopupBuilder(this)
                .setView(contentView)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(moreButton, 0, 0);
        // Dismissal by any route calls back into onActionsPopupDismissed.
        actionsPopup.getPopupWindow().setOnDismissListener(() -> ISerialSettings2Activity.this.onActionsPopupDismissed());
    }

    public final void hideActionsPopup() {
        actionsPopup.dismiss();
    }

    private void onActionsPopupDismissed() {
        actionsPopup.dismiss();
    }

    /**
     * A null argument means add: a blank bean with id 0 and empty name and desc is edited. A
     * non-null argument means modify, and the row's own bean is edited.
     */
    public final void showConfigDialog(final ExtConfigBean config) {
        configDialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_iserial_settings_config, null);
        int titleId;
        if (config != null) {
            titleId = R.string.modify;
            editingConfig = config;
        } else {
            editingConfig = new ExtConfigBean(0, "", "", 0);
            titleId = R.string.add;
        }
        ((TextView) configDialogView.findViewById(R.id.tv_title)).setText(titleId);
        // Full-width and focusable, shown at the bottom of the window; configPopup is kept so the
        // success handlers can close it.
        configPopup = new BottomPopup.BottomPopupBuilder(this)
                .setView(configDialogView)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(configDialogView, Gravity.BOTTOM, 0, 0);
        configPopup.getPopupWindow().setOnDismissListener(
                () -> ISerialSettings2Activity.this.onConfigPopupDismissed());

        // One listener serves every view in the popup. It captures the original argument so OK can
        // still tell add from modify after editingConfig has been changed.
        View.OnClickListener listener = (view -> {
            onConfigDialogClick(config, view);
        });

        ((TextView) configDialogView.findViewById(R.id.tv_cancel)).setOnClickListener(listener);
        ((TextView) configDialogView.findViewById(R.id.tv_ok)).setOnClickListener(listener);

        // For modify, the id view is disabled so it cannot open showIdInput; the id sent by
        // modifyConfig therefore stays the existing entry's id.
        TextView tvId = configDialogView.findViewById(R.id.tv_id);
        tvId.setOnClickListener(listener);
        if (config != null) {
            tvId.setEnabled(false);
        }

        ((TextView) configDialogView.findViewById(R.id.tv_name)).setOnClickListener(listener);
        ((TextView) configDialogView.findViewById(R.id.tv_wireless)).setOnClickListener(listener);

        // The underlined label opens raw hex entry for tag 1, while the tv_wireless value itself
        // opens the target picker that builds a light or scene command.
        TextView tvWirelessLabel = configDialogView.findViewById(R.id.tv_wireless_label);
        // setFlags replaces the whole paint flag set with the underline flag.
        tvWirelessLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvWirelessLabel.setOnClickListener(listener);
        ((TextView) configDialogView.findViewById(R.id.tv_serial)).setOnClickListener(listener);
        // Runs after the listeners are attached and shows the blank or existing values of
        // editingConfig.
        fillConfigDialog(editingConfig);
    }


    private void onConfigPopupDismissed() {
        configPopup.dismiss();
    }

    /**
     * OK does nothing while editingConfig fails isValid. The popup is closed only on cancel or by
     * onAddSuccess or onModifySuccess, so after a failed save the user can correct the entry and
     * retry.
     */
    private void onConfigDialogClick(final ExtConfigBean config, View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                configPopup.dismiss();
                break;
            case R.id.tv_ok:
                if (editingConfig.isValid()) {
                    if (config == null) {
                        addConfig(editingConfig);
                    } else {
                        modifyConfig(editingConfig);
                    }
                }
                break;
            case R.id.tv_id:
                showIdInput(editingConfig);
                break;
            case R.id.tv_name:
                showNameInput(editingConfig);
                break;
            case R.id.tv_wireless_label:
                showWirelessInput(editingConfig);
                break;
            case R.id.tv_wireless:
                showWirelessTargetDialog(editingConfig);
                break;
            case R.id.tv_serial:
                showSerialInput(editingConfig);
                break;
        }
    }

    /**
     * The adapter and RecyclerView are built on the first call and only notified afterwards. Both
     * branches then switch between the list with a count label and the no-data view, based on the
     * shared configs list.
     */
    public final void refreshList() {
        if (adapter == null) {
            adapter = new ExtConfigAdapter(R.layout.item_iserial_settings2, configs);
            adapter.addChildClickViewIds(R.id.tv_delete, R.id.tv_modify);
            adapter.setOnItemChildClickListener((baseListAdapter, v, position) -> {
                onItemChildClick(baseListAdapter, v, position);
            });
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // For example, with 3 entries the count string gets 3 and the list is shown; with 0
        // entries the label is blanked and the empty-state view replaces the list.
        if (configs.size() > 0) {
            countView.setText(getString(R.string.ISerial_Settings2_count, configs.size()));
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            countView.setText("");
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The position comes from the adapter, so the bean is the same instance held in configs.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        final ExtConfigBean config = (ExtConfigBean) adapter.getItem(position);
        new StringBuilder().append("onItemChildClick: id=").append(config.getId()).append(",name=").append(config.getName());
        switch (view.getId()) {
            case R.id.tv_delete:
                confirmDelete(config);
                break;
            case R.id.tv_modify:
                showConfigDialog(config);
                break;
        }
    }

    @Override
    public void onRefresh() {
        loadConfigs(0);
    }

    /**
     * Add and modify both call saveExtConfig; only the seq field that is written differs, and that
     * decides whether onMqttMessage reports through the add handlers or the modify handlers. A -1
     * result is reported at once as a failure.
     */
    public final void addConfig(ExtConfigBean config) {
        showLoadingDialog();
        addRequestSeq = CenterCommands.saveExtConfig(sn, config.getId(), config.getName(), config.getDesc());
        if (addRequestSeq == -1) {
            showAddFailDialog(-1);
        }
    }

    /**
     * Error codes 101, 102 and 103 each have their own message. Any other code, including -1 from
     * a failed send or a lost connection, shows the timeout text. For example, ret 102 in a reply
     * selects add_fail_102.
     */
    public final void showAddFailDialog(int errorCode) {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        if (errorCode == 101) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_101));
        } else if (errorCode == 102) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_102));
        } else if (errorCode == 103) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_103));
        } else {
            dialog.setMessage(ResourceHelper.getString(this, R.string.ISerial_Settings2_add_fail_timeout));
        }
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_add_fail_title))
                .setHideButtons(true)
                .show();
    }

    private void reloadAfterAdd() {
        loadConfigs(0);
    }

    /**
     * Closes the edit popup and reloads at once. A second reload is scheduled 3000 ms later on the
     * UI thread, and it clears and re-queries the list again.
     */
    public final void onAddSuccess() {
        configPopup.dismiss();
        dismissLoadingDialog();
        showShortToastRes(R.string.ISerial_Settings2_add_success);
        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(() -> ISerialSettings2Activity.this.reloadAfterAdd(), 3000L);
    }

    /**
     * At most 30 characters. An empty entry only shows a toast and leaves the dialog open; an
     * accepted name goes into the bean and the popup is redrawn.
     */
    public final void showNameInput(final ExtConfigBean config) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_name))
                .setFilterLimit(30)
                .setInputText(config.getName())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.ISerial_Settings2_name_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this);
                            config.setName(dialog.getInputText());
                            fillConfigDialog(config);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Prefill shows only a positive id, so the blank bean's id 0 appears as an empty field. The
     * 3-character limit with number input keeps entries within 0 to 999.
     */
    public final void showIdInput(final ExtConfigBean config) {
        final EditTextDialog dialog = new EditTextDialog(this);
        String id = "";
        if (config.getId() > 0) {
            id = "" + config.getId();
        }
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_id))
                .setHint(getString(R.string.ISerial_Settings2_id_hint))
                .setFilterLimit(3)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setInputText(id)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Rejects empty or non-digit text before parseInt runs, so parsing cannot
                        // throw here; text such as 007 parses to 7.
                        if (TextUtils.isEmpty(dialog.getInputText()) || !TextUtils.isDigitsOnly(dialog.getInputText())) {
                            showLongToastRes(R.string.ISerial_Settings2_id_invalid);
                        } else {
                            int id = Integer.parseInt(dialog.getInputText());
                            List<ExtConfigBean> configs = ISerialSettings2Activity.this.configs;
                            // Duplicates are checked against the currently loaded list. For
                            // example, if an entry with id 5 is loaded, entering 5 shows id_exists
                            // and keeps the dialog open.
                            if (ExtConfigBean.containsId(configs, id)) {
                                showLongToastRes(R.string.ISerial_Settings2_id_exists);
                            } else {
                                dialog.dismiss();
                                KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this);
                                config.setId(id);
                                fillConfigDialog(config);
                            }
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Single-choice picker over either the device list or the group list, whichever is non-null.
     * The state argument comes from onWirelessTargetChosen: 1 for devices and 2 for groups.
     */
    public final void showDeviceSelector(final ExtConfigBean config, int state, List<DeviceBean> devices, List<DeviceGroupBean> groups) {
        new ChoiceDeviceDialog(this, devices, null, null, groups, placeSettings)
                .setTypeFilter(1)
                .setStateFilter(state)
                .setAllowEmpty(false)
                .setSingleChoice(true)
                .setSelectListener(selectedData -> {
                    onDeviceChosen(config, selectedData);
                }).show();
    }

    /**
     * Only the first selected element is read. A group is addressed by room and subgroup with a
     * null sn; a single device is addressed by its sn, with -1 for room and subgroup.
     */
    private void onDeviceChosen(final ExtConfigBean config, List<DeviceBean> selectedData) {
        DeviceBean device = selectedData.get(0);
        if (device.isGroup()) {
            // The byte cast keeps the low 8 bits and sign-extends them, so for example a room of
            // 200 becomes (byte) -56 and then the short -56.
            showLightActionDialog(config, null, (short) (byte) device.getRoom(), (short) (byte) device.getSubgroup());
        } else {
            showLightActionDialog(config, device.getSn(), (short) -1, (short) -1);
        }
    }

    /**
     * Edits the tag-1 value of desc directly as hex. Input is limited to hex digits and spaces, up
     * to 256 characters. The prefill shows the current tag-1 bytes as space-separated hex, and
     * accepting writes them back through updateTlvHex without touching tag 2.
     */
    public final void showWirelessInput(final ExtConfigBean config) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_wireless))
                .setFilterLimit(256)
                .setInputText(TlvData.getValueHex(config.getDesc(), (byte) 1, " "))
                .setHint(getString(R.string.hexadecimal))
                .setMaxLines(5)
                .setDigits("0123456789ABCDEFabcdef ")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.ISerial_Settings2_wireless_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this);
                            config.setDesc(TlvData.updateTlvHex(config.getDesc(),
                                    (byte) 1,
                                    dialog.getInputText()));
                            fillConfigDialog(config);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same flow as showWirelessInput but for tag 2, the serial value shown in tv_serial. Empty
     * input shows the serial_null toast instead.
     */
    public final void showSerialInput(final ExtConfigBean config) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_serial))
                .setFilterLimit(256)
                .setInputText(TlvData.getValueHex(config.getDesc(), (byte) 2, " "))
                .setHint(getString(R.string.hexadecimal))
                .setMaxLines(5)
                .setDigits("0123456789ABCDEFabcdef ")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.ISerial_Settings2_serial_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this);
                            config.setDesc(TlvData.updateTlvHex(config.getDesc(),
                                    (byte) 2,
                                    dialog.getInputText()));
                            fillConfigDialog(config);
                        }

                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The list item id is the index in the string array, and that index picks the action. Indices
     * 0, 1, 5 and 11 build a tag-1 command at once. Indices 3, 4, 6, 7, 9, 10, 12 and 13 pass a
     * routing code and a 0/1 flag on to a numeric input dialog. Index 2 goes to the level input
     * and index 8 to the Kelvin input; both then continue to the transition time dialog.
     */
    public final void showLightActionDialog(final ExtConfigBean config, final String sn, final short room, final short subgroup) {
        final String[] selectArray = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        final List<ChoiceDialog2.ChoiceItem2> list = new ArrayList<>();
        for (int i = 0; i < selectArray.length; i++) {
            list.add(new ChoiceDialog2.ChoiceItem2(i, selectArray[i], true, false));
        }
        final ChoiceDialog2 choiceDialog = new ChoiceDialog2(this);
        choiceDialog.setTitle(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(list)
                .setConfirmListener(selectedData -> {
                    // Every branch dismisses the chooser before writing desc or opening the next
                    // dialog, so at most one of these dialogs is open at a time.
                    switch (selectedData.get(0).getId()) {
                        case 0:
                            choiceDialog.dismiss();
                            config.setDesc(TlvData.updateTlvBytes(
                                    config.getDesc(),
                                    (byte) 1,
                                    LightCommands.buildPower(sn, room, subgroup, true)));
                            fillConfigDialog(config);
                            break;
                        case 1:
                            choiceDialog.dismiss();
                            config.setDesc(TlvData.updateTlvBytes(
                                    config.getDesc(),
                                    (byte) 1,
                                    LightCommands.buildPower(sn, room, subgroup, false)));
                            fillConfigDialog(config);
                            break;
                        case 2:
                            choiceDialog.dismiss();
                            showLevelInput(config, sn, room, subgroup);
                            break;
                        case 3:
                            choiceDialog.dismiss();
                            // Code 6 makes showSpeedPercentInput build the command directly. Code
                            // 7, used by indices 6 and 7, instead sends it on to the transition
                            // time dialog. A flag of 0 becomes true in the builder and 1 becomes
                            // false.
                            showSpeedPercentInput(config, sn, room, subgroup, 6, (short) 0);
                            break;
                        case 4:
                            choiceDialog.dismiss();
                            showSpeedPercentInput(config, sn, room, subgroup, 6, (short) 1);
                            break;
                        case 5:
                            choiceDialog.dismiss();
                            config.setDesc(TlvData.updateTlvBytes(
                                    config.getDesc(),
                                    (byte) 1,
                                    LightCommands.buildPowerSavings(sn, room, subgroup)));
                            fillConfigDialog(config);
                            break;
                        case 6:
                            choiceDialog.dismiss();
                            showSpeedPercentInput(config, sn, room, subgroup, 7, (short) 0);
                            break;
                        case 7:
                            choiceDialog.dismiss();
                            showSpeedPercentInput(config, sn, room, subgroup, 7, (short) 1);
                            break;
                        case 8:
                            choiceDialog.dismiss();
                            showKelvinInput(config, sn, room, subgroup);
                            break;
                        case 9:
                            choiceDialog.dismiss();
                            // Code 10 makes showSpeedInput build the command directly, while code
                            // 11, used by indices 12 and 13, continues to the transition time
                            // dialog.
                            showSpeedInput(config, sn, room, subgroup, 10, (short) 0);
                            break;
                        case 10:
                            choiceDialog.dismiss();
                            showSpeedInput(config, sn, room, subgroup, 10, (short) 1);
                            break;
                        case 11:
                            choiceDialog.dismiss();
                            config.setDesc(TlvData.updateTlvBytes(
                                    config.getDesc(),
                                    (byte) 1,
                                    LightCommands.buildOpenWay(sn, room, subgroup)));
                            fillConfigDialog(config);
                            break;
                        case 12:
                            choiceDialog.dismiss();
                            showSpeedInput(config, sn, room, subgroup, 11, (short) 0);
                            break;
                        case 13:
                            choiceDialog.dismiss();
                            showSpeedInput(config, sn, room, subgroup, 11, (short) 1);
                            break;
                        default:
                            choiceDialog.dismiss();
                            break;
                    }
                }).show();
    }

    /**
     * Lists the scenes passed in through the intent; the chosen scene is handled by onSceneChosen.
     */
    public final void showSceneSelector(final ExtConfigBean config) {
        final ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener(selectedData -> {
            onSceneChosen(dialog, config, selectedData);
        }).show();
    }


    /**
     * Replaces only the tag-1 value with a scene command built from the scene id, leaving tag 2 as
     * it was, then redraws the popup.
     */
    private void onSceneChosen(ChoiceSceneDialog dialog, ExtConfigBean config, SceneBean scene) {
        new StringBuilder().append("onPositive: scene=").append(scene.getName());
        dialog.dismiss();
        config.setDesc(TlvData.updateTlvBytes(
                config.getDesc(),
                (byte) 1,
                LightCommands.buildScene(scene.getId())));
        fillConfigDialog(config);
    }

    /**
     * Choice ids follow the string array order: 0 opens the scene picker, 1 opens the
     * single-device picker and 2 opens the group picker.
     */
    public final void showWirelessTargetDialog(final ExtConfigBean config) {
        final String[] choices = getResources().getStringArray(R.array.ISerial_Settings2_choice_target);
        final List<ChoiceDialog2.ChoiceItem2> list = new ArrayList<>();
        for (int i = 0; i < choices.length; i++) {
            list.add(new ChoiceDialog2.ChoiceItem2(i, choices[i], true, false));
        }
        final ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings2_choice_target))
                .setItems(list)
                .setConfirmListener(selectedData -> {
                    onWirelessTargetChosen(dialog, config, selectedData);
                }).show();
    }

    /**
     * Each branch dismisses the chooser before opening the next picker. Any other id only
     * dismisses it.
     */
    private void onWirelessTargetChosen(ChoiceDialog2 dialog, ExtConfigBean config, List<ChoiceDialog2.ChoiceItem2> selectedData) {
        switch (selectedData.get(0).getId()) {
            case 0:
                dialog.dismiss();
                showSceneSelector(config);
                break;
            case 1:
                dialog.dismiss();
                showDeviceSelector(config,
                        1,
                        devices, null);
                break;
            case 2:
                dialog.dismiss();
                showDeviceSelector(config,
                        2,
                        null, deviceGroups);
                break;
            default:
                dialog.dismiss();
                break;
        }
    }

    /**
     * The percent text is checked by isValidPercentText before parseDouble, so an invalid entry
     * only shows the range toast. The converted raw level travels on to showTransTimeInput under
     * code 5.
     */
    public final void showLevelInput(final ExtConfigBean config, final String sn, final short room, final short subgroup) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.level_percent_range))
                .setFilterLimit(6)
                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .setPositiveText(getString(R.string.next))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String level = dialog.getInputText();
                        if (LightLevelActions.isValidPercentText(level)) {
                            short levelRaw = (short) LightLevelActions.percentToRaw(Double.parseDouble(level));
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this.getWindow());
                            showTransTimeInput(config, sn, room, subgroup, 5, levelRaw);
                        } else {
                            showLongToast(getString(R.string.level_percent_range));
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
     * Digits only, up to 4 characters. The validated value is narrowed to short, which holds any
     * 4-digit number, and is passed on under code 9.
     */
    public final void showKelvinInput(final ExtConfigBean config, final String sn, final short room, final short subgroup) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.kelvin_range))
                .setFilterLimit(4)
                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .setDigits("0123456789")
                .setPositiveText(getString(R.string.next))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String kelvinText = dialog.getInputText();
                        if (KelvinActions.isValidKelvinText(kelvinText)) {
                            short kelvin = (short) Integer.parseInt(kelvinText);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this.getWindow());
                            showTransTimeInput(config, sn, room, subgroup, 9, kelvin);
                        } else {
                            showLongToast(getString(R.string.kelvin_range));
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
     * Only emptiness is checked. With at most 4 digits the largest value is 9999, which fits in a
     * short. The cmd argument chooses between building the command here and continuing to the
     * transition time dialog.
     */
    public final void showSpeedInput(final ExtConfigBean config, final String sn, final short room, final short subgroup, final int cmd, final short on) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.ISerial_Settings1_speed_kelvin_range))
                .setFilterLimit(4)
                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String text = dialog.getInputText();
                        if (TextUtils.isEmpty(text)) {
                            showLongToast(getString(R.string.ISerial_Settings1_speed_kelvin_range));
                        } else {
                            short seconds = (short) Integer.parseInt(text);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this.getWindow());
                            if (cmd == 10) {
                                config.setDesc(TlvData.updateTlvBytes(
                                        config.getDesc(),
                                        (byte) 1,
                                        LightCommands.buildSpeed(sn, room, subgroup, on == 0, seconds)));
                                fillConfigDialog(config);
                            } else if (cmd == 11) {
                                // The 0/1 flag is folded into the routing code: on 0 gives 2816
                                // and on 1 gives 2817. showTransTimeInput turns it back into a
                                // boolean through cmd == 2816.
                                showTransTimeInput(config, sn, room, subgroup, on == 0 ?
                                        2816 :
                                        2817, seconds);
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
     * The percent text is checked with isValidPercentText but converted with parseRawValue, not
     * percentToRaw as in showLevelInput, before being narrowed to short.
     */
    public final void showSpeedPercentInput(final ExtConfigBean config, final String sn, final short room, final short subgroup, final int cmd, final short on) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.level_percent_range))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String percent = dialog.getInputText();
                        if (LightLevelActions.isValidPercentText(percent)) {
                            short percentValue = (short) LightLevelActions.parseRawValue(percent);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this.getWindow());
                            if (cmd == 6) {
                                config.setDesc(TlvData.updateTlvBytes(
                                        config.getDesc(),
                                        (byte) 1,
                                        LightCommands.buildSpeedPercent(sn, room, subgroup, on == 0, percentValue)));
                                fillConfigDialog(config);
                            } else if (cmd == 7) {
                                // The flag is folded into the routing code the same way as in
                                // showSpeedInput: on 0 gives 1792 and on 1 gives 1793.
                                // showTransTimeInput checks cmd == 1792.
                                showTransTimeInput(config, sn, room, subgroup, on == 0 ?
                                                1792 :
                                                1793, percentValue);
                            }
                        } else {
                            showLongToast(getString(R.string.level_percent_range));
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
     * Final step of the multi-dialog flows. It combines the value carried from the previous dialog
     * with a transition time and writes the resulting command into tag 1 of desc, picking the
     * builder by routing code.
     */
    public final void showTransTimeInput(final ExtConfigBean config, final String sn, final short room, final short subgroup, final int cmd, final short data) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.trans_time))
                .setHint(getString(R.string.ISerial_Settings1_trans_time_hint))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String msTimeText = dialog.getInputText();
                        if (LightLevelActions.isValidRawText(msTimeText)) {
                            // The millisecond entry is stored in units of 100 ms with integer
                            // division. For example, 1250 becomes 12, and the 5-digit maximum of
                            // 99999 becomes 999.
                            short timeData = (short) (Integer.parseInt(msTimeText) / 100);
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(ISerialSettings2Activity.this.getWindow());
                            // The dialog is dismissed before this switch, so a code with no case
                            // here closes it without changing desc.
                            switch (cmd) {
                                case 5: {
                                    config.setDesc(TlvData.updateTlvBytes(
                                            config.getDesc(),
                                            (byte) 1,
                                            LightCommands.buildTransTime(sn, room, subgroup, data, timeData)));
                                    fillConfigDialog(config);
                                    break;
                                }
                                case 1792:
                                case 1793: {
                                    config.setDesc(TlvData.updateTlvBytes(
                                            config.getDesc(),
                                            (byte) 1,
                                            LightCommands.buildSwitchTime(sn, room, subgroup, cmd == 1792, data, timeData)));
                                    fillConfigDialog(config);
                                    break;
                                }
                                case 9: {
                                    config.setDesc(TlvData.updateTlvBytes(
                                            config.getDesc(),
                                            (byte) 1,
                                            LightCommands.buildKelvin(sn, room, subgroup, data, timeData)));
                                    fillConfigDialog(config);
                                    break;
                                }
                                case 2816:
                                case 2817: {
                                    config.setDesc(TlvData.updateTlvBytes(
                                            config.getDesc(),
                                            (byte) 1,
                                            LightCommands.buildFadeTime(sn, room, subgroup, cmd == 2816, data, timeData)));
                                    fillConfigDialog(config);
                                    break;
                                }
                            }
                        } else {
                            showLongToast(getString(R.string.ISerial_Settings1_trans_time_range));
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
     * A -1 sequence means the delete could not be sent, and the failure dialog appears at once.
     */
    public final void startDeleteConfig(ExtConfigBean config) {
        showLoadingDialog();
        deleteRequestSeq = CenterCommands.deleteExtConfig(sn, config.getId());
        if (deleteRequestSeq == -1) {
            showDeleteFailDialog(-1);
        }
    }

    /**
     * Shows one fixed message whatever the error code, unlike the add and modify failure dialogs.
     */
    public final void showDeleteFailDialog(int errorCode) {
        dismissLoadingDialog();
        new CommonDialog(this).setMessage(getString(R.string.ISerial_Settings2_del_message))
                .setDialogTitle(getString(R.string.ISerial_Settings2_del_title))
                .setHideButtons(true)
                .show();
    }

    /**
     * The entry name is put into the confirmation text; the delete request is sent only after a
     * positive tap.
     */
    public final void confirmDelete(final ExtConfigBean config) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.ISerial_Settings2_del_confirm, config.getName()))
                .setDialogTitle(getString(R.string.tips))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        startDeleteConfig(config);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reloads from offset 0 so the deleted row disappears from the list.
     */
    public final void onDeleteSuccess() {
        dismissLoadingDialog();
        showShortToastRes(R.string.ISerial_Settings2_del_success);
        loadConfigs(0);
    }

    /**
     * Offset 0 starts a fresh load. The list is cleared and the adapter notified at once so it
     * never shows rows for a list that has just been emptied. Later pages are requested by
     * onMqttMessage with a non-zero offset, appending to what is already loaded. The spinner stays
     * on until finishLoad or showLoadError.
     */
    public final void loadConfigs(int start) {
        swipeRefresh.setRefreshing(true);
        if (start == 0) {
            configs.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Asks for up to 999 entries from the given offset; the reply's start, count and total
        // decide whether another page is needed.
        queryRequestSeq = CenterCommands.queryExtConfigs(sn, start, 999);
        if (queryRequestSeq == -1) {
            showLoadError();
        }
    }

    /**
     * Stops the spinner but keeps whatever pages were already appended. Retry reloads from offset
     * 0, which clears them.
     */
    public final void showLoadError() {
        swipeRefresh.setRefreshing(false);
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(ResourceHelper.getString(ISerialSettings2Activity.this, R.string.err_get_ext_config))
                .setDialogTitle(getString(R.string.error))
                .setHideButtons(false)
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        loadConfigs(0);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Called once the last page has arrived, or when a successful reply carries no data, to show
     * the accumulated list.
     */
    public final void finishLoad() {
        swipeRefresh.setRefreshing(false);
        refreshList();
    }

    /**
     * An id of 0 or less shows as an empty field, matching showIdInput's prefill. The wireless and
     * serial views show the tag-1 and tag-2 values of desc as space-separated hex.
     */
    public final void fillConfigDialog(ExtConfigBean config) {
        TextView tvId = configDialogView.findViewById(R.id.tv_id);
        if (config.getId() > 0) {
            tvId.setText(String.valueOf(config.getId()));
        } else {
            tvId.setText("");
        }
        ((TextView) configDialogView.findViewById(R.id.tv_name)).setText(config.getName());
        ((TextView) configDialogView.findViewById(R.id.tv_wireless)).setText(
                TlvData.getValueHex(config.getDesc(), (byte) 1, " ")
        );
        ((TextView) configDialogView.findViewById(R.id.tv_serial)).setText(
                TlvData.getValueHex(config.getDesc(), (byte) 2, " ")
        );
    }

    @Override
    public boolean onMqttMessage(int type, String topic, JSONObject json) throws JSONException {
        if (!super.onMqttMessage(type, topic, json)) {
            return false;
        }
        int seq = json.getInt("seq");
        // A reply without ret is treated as failure code 1, which the add and modify failure
        // dialogs show as the timeout message.
        int ret = json.has("ret") ? json.getInt("ret") : 1;
        if (seq == queryRequestSeq) {
            if (ret != 0) {
                showLoadError();
            } else if (!json.has("data")) {
                finishLoad();
                return false;
            } else {
                JSONObject data = json.getJSONObject("data");
                int start = data.getInt("start");
                int count = data.getInt("count");
                int total = data.getInt("total");
                JSONArray array = data.getJSONArray("list");
                List<ExtConfigBean> configs = new Gson()
                        .fromJson(array.toString(),
                                new TypeToken<List<ExtConfigBean>>() {
                                }.getType()
                        );
                // A null parse result is reported as a load error and stops paging.
                if (configs == null) {
                    showLoadError();
                    return false;
                }
                this.configs.addAll(configs);
                // Paging example: with total 45 and pages of 20, replies at start 0 and 20 request
                // offsets 20 and 40. The reply at start 40 with count 5 gives end 45, which is at
                // least total, so loading finishes.
                int end = start + count;
                if (end >= total) {
                    finishLoad();
                } else {
                    loadConfigs(end);
                }
            }
        } else if (seq == deleteRequestSeq) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                showDeleteFailDialog(ret);
            }
        } else if (seq == addRequestSeq) {
            if (ret == 0) {
                onAddSuccess();
            } else {
                showAddFailDialog(ret);
            }
        } else if (seq == modifyRequestSeq) {
            if (ret == 0) {
                onModifySuccess();
            } else {
                showModifyFailDialog(ret);
            }
        } else if (seq == pasteRequestSeq) {
            if (ret == 0) {
                onPasteSuccess();
            } else {
                showPasteFailDialog(ret);
            }
        }
        return true;
    }

    @Override
    public void onMqttConnectionLost(int msgType) {
        super.onMqttConnectionLost(msgType);
        if (msgType == queryRequestSeq) {
            showLoadError();
        } else if (msgType == addRequestSeq) {
            showAddFailDialog(-1);
        } else if (msgType == deleteRequestSeq) {
            showDeleteFailDialog(-1);
        } else if (msgType == modifyRequestSeq) {
            showModifyFailDialog(-1);
        } else if (msgType == pasteRequestSeq) {
            showPasteFailDialog(-1);
        }
    }

    /**
     * Sends the same save call as addConfig, but records the sequence in modifyRequestSeq so the
     * reply reaches the modify handlers.
     */
    public final void modifyConfig(ExtConfigBean config) {
        showLoadingDialog();
        modifyRequestSeq = CenterCommands.saveExtConfig(sn, config.getId(), config.getName(), config.getDesc());
        if (modifyRequestSeq == -1) {
            showModifyFailDialog(-1);
        }
    }

    /**
     * Codes 101 to 103 reuse the add failure messages. Any other code, including -1, shows the
     * modify-specific timeout text under the modify title.
     */
    public final void showModifyFailDialog(int errorCode) {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        if (errorCode == 101) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_101));
        } else if (errorCode == 102) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_102));
        } else if (errorCode == 103) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_103));
        } else {
            dialog.setMessage(ResourceHelper.getString(this, R.string.ISerial_Settings2_modify_fail_timeout));
        }
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_modify_fail_title))
                .setHideButtons(true)
                .show();
    }

    private void reloadAfterModify() {
        loadConfigs(0);
    }

    /**
     * configPopup is checked for null before dismissal. As with add, the list reloads at once and
     * again after 3000 ms.
     */
    public final void onModifySuccess() {
        if (configPopup != null) {
            configPopup.dismiss();
        }
        dismissLoadingDialog();
        showShortToastRes(R.string.ISerial_Settings2_modify_success);
        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(() -> ISerialSettings2Activity.this.reloadAfterModify(), 3000L);
    }

    /**
     * An empty list is refused with a toast. Otherwise the entries are serialized by
     * ExtConfigBean.toJsonArray and placed on the clipboard as plain text with an empty label.
     */
    public final void copyConfigsToClipboard() {
        if (configs == null || configs.size() == 0) {
            showLongToastRes(R.string.ISerial_Settings2_copy_fail);
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData;
        clipData = ClipData.newPlainText("",
                ExtConfigBean.toJsonArray(configs).toString());
        clipboardManager.setPrimaryClip(clipData);
        showLongToastRes(R.string.ISerial_Settings2_copy_success);
    }

    /**
     * Only the first item of a plain-text clip is read. Any Gson parse exception is swallowed and
     * leaves configs null, so bad text, an empty array and an entry that fails isValid all end in
     * the same failure dialog.
     */
    public final void pasteConfigsFromClipboard() {
        List<ExtConfigBean> configs = null;
        boolean valid = false;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (!(!clipboardManager.hasPrimaryClip() ||
                !clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence sequence = item.getText();
            if (!(sequence == null || TextUtils.isEmpty(sequence.toString()))) {
                try {
                    configs = new Gson().fromJson(sequence.toString(),
                            new TypeToken<List<ExtConfigBean>>() {
                            }.getType());
                } catch (Exception ignored) {
                }
                if (!(configs == null || configs.size() == 0)) {
                    valid = true;
                    // Stops at the first invalid entry, which rejects the whole paste; each entry
                    // that passes has its status set to 0 before sending.
                    for (ExtConfigBean config : configs) {
                        if (!config.isValid()) {
                            valid = false;
                            new StringBuilder().append("Invalid:").append(new Gson().toJson(config));
                            break;
                        }
                        config.setStatus(0);
                    }
                }
            }
        }
        if (!valid) {
            final CommonDialog dialog = new CommonDialog(this);
            dialog.setHideButtons(true);
            dialog.setMessage(getString(R.string.ISerial_Settings2_paste_fail_message_1))
                    .setDialogTitle(getString(R.string.ISerial_Settings2_paste_fail_title));
            dialog.show();
            return;
        }
        // The parsed list is only sent after the user confirms in the next dialog.
        final List<ExtConfigBean> pasted = configs;
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.ISerial_Settings2_paste_confirm_message))
                .setDialogTitle(getString(R.string.tips))
                .setPositiveText(getString(R.string.go_on))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        addPastedConfigs(pasted);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sends the whole pasted list in one setExtConfig request; the reply is matched through
     * pasteRequestSeq.
     */
    public final void addPastedConfigs(List<ExtConfigBean> configs) {
        showLoadingDialog();
        pasteRequestSeq = CenterCommands.setExtConfig(sn, configs);
        if (pasteRequestSeq == -1) {
            showPasteFailDialog(-1);
        }
    }

    /**
     * Shows one message for any error code, including -1 from a failed send or a lost connection.
     */
    public final void showPasteFailDialog(int errorCode) {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(ResourceHelper.getString(this, R.string.ISerial_Settings2_paste_fail_message_2));
        dialog.setDialogTitle(getString(R.string.ISerial_Settings2_paste_fail_title))
                .setHideButtons(true)
                .show();
    }

    /**
     * The server list is reloaded at once and again after 3000 ms, as after add and modify.
     */
    public final void onPasteSuccess() {
        dismissLoadingDialog();
        showShortToastRes(R.string.ISerial_Settings2_paste_success);
        loadConfigs(0);
        ThreadUtils.runOnUiThreadDelayed(() -> ISerialSettings2Activity.this.reloadAfterPaste(), 3000L);
    }

    private void reloadAfterPaste() {
        loadConfigs(0);
    }

    /**
     * Row binding for the configs list. Delete and modify taps on each row are routed by
     * refreshList to onItemChildClick.
     */
    public static class ExtConfigAdapter extends BaseQuickAdapter<ExtConfigBean, BaseViewHolder> {
        public ExtConfigAdapter(int layoutResId, List<ExtConfigBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, ExtConfigBean config) {
            // String concatenation turns the int id into text, so setText does not read it as a
            // resource id.
            baseViewHolder.setText(R.id.tv_id, "" + config.getId());
            baseViewHolder.setText(R.id.tv_text, config.getName());
            // The sync indicator is hidden for enabled entries, and the bottom divider is hidden
            // on the last row.
            baseViewHolder.setGone(R.id.tv_sync, config.isEnabled());
            baseViewHolder.setGone(R.id.view_bottom, getItemPosition(config) == getItemCount() - 1);
        }
    }
}
