/*
 * Shows every device of the current place grouped by room, and lets the user rename, delete,
 * restart or open settings for a device. Each request to CenterCommands returns a sequence number
 * that is stored in one of the *Seq fields. onMqttMessage and onMqttConnectionLost match replies
 * against those fields to route them to the success or failure handler. Startup runs in order:
 * place settings are requested first, and only when they arrive is the paged device list fetched.
 * Each completed fetch rebuilds the room groups, and the room list binds a nested device list only
 * for the one expanded room. placeSetting must be loaded before buildRoomGroups runs, because room
 * lookup goes through it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.center.command.CenterCommands;
import app.center.command.IconResources;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDeviceDialog;
import app.dialog.ChoiceDialog2;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;

/**
 * 管理所有设备：获取设备的序列号、版本、重命名、删除
 */
public class DeviceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Accumulates devices across list pages. It is cleared only by getDeviceList(0) and by a
     * place-manager delete, so partial pages stay here if paging fails midway.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * The same list instance is handed to RoomAdapter, so buildRoomGroups refills it in place and
     * refreshRoomList only needs notifyDataSetChanged.
     */
    public final List<RoomGroup> roomGroups = new ArrayList<>();
    /**
     * The value -1 means no choice has been made yet, and buildRoomGroups then expands the first
     * room. -2 is set when the user collapses a room; it is not -1, so the first room is not
     * re-expanded automatically on the next rebuild.
     */
    public int expandedRoomId = -1;
    /**
     * Set just before a restart or delete request is sent; onDeleteSuccess reads it to decide
     * between a full local reset and a reload.
     */
    public DeviceBean selectedDevice;
    /**
     * Parsed from the place-settings reply. It is used for room lookup in buildRoomGroups and is
     * passed as JSON to settings screens and the batch dialog.
     */
    public PlaceSettingsBean placeSetting;
    /**
     * Counts the devices whose isGateway() is true, recomputed in every buildRoomGroups;
     * DeviceAdapter shows the parent line on every row only when this exceeds 1.
     */
    public int childDeviceCount;
    /**
     * Keyed both by the serial of gateway devices (seeded at 0) and by the getGw() value of other
     * devices (incremented). A gateway's entry therefore ends up holding the number of its
     * non-gateway devices. If a device is listed before its gateway, the entry is created at 1 and
     * is not reset when the gateway is reached, because of the containsKey check.
     */
    public final Map<String, Integer> parentCounts = new HashMap<>();
    /**
     * Sequence numbers of the last request of each kind. A value of -1 is what CenterCommands
     * returns when the request could not be sent, and each request method treats it as an
     * immediate failure.
     */
    public int listSeq = -1;
    public int renameSeq = -1;
    public int deleteSeq = -1;
    public int restartSeq = -1;
    public int placeSettingsSeq = -1;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    /**
     * Title bar text action; onClick recognises it by R.id.btn_title_bar_action and opens the
     * batch menu.
     */
    public Button batchButton;

    /**
     * Called explicitly from onCreate after setContentView, because findViewById needs the
     * inflated layout. Besides the title bar, it also wires the refresh layout and the vertical
     * list.
     */
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.device_mgmt_title);
        batchButton = setTitleBarTextAction(R.string.device_mgmt_batch);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Must run after findTitleBarViews, because it uses the swipeRefreshLayout and batchButton
     * found there.
     */
    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        swipeRefreshLayout.setOnRefreshListener(this);
        batchButton.setOnClickListener(this);
    }

    /**
     * The device list is not requested here; it follows from onPlaceSettingsLoaded once the place
     * settings reply arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_mgmt);
        findTitleBarViews();
        setTitleBarClickListeners();
        requestPlaceSettings();
    }

    /**
     * Routes a lost connection to the failure path of whichever pending request has that sequence
     * number. The branches are checked in order, so if two fields held the same number, only the
     * first matching branch would run.
     */
    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        if (seq == listSeq) {
            onDeviceListResult(false);
        } else if (seq == renameSeq) {
            onRenameFailed();
        } else if (seq == deleteSeq) {
            onDeleteFailed();
        } else if (seq == restartSeq) {
            onRestartFailed();
        } else if (seq == placeSettingsSeq) {
            showNetworkError();
        }
    }

    /**
     * Tapping the title scrolls the room list back to the top.
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Pull-to-refresh restarts paging at 0, which clears devices before the first page arrives.
     */
    @Override
    public void onRefresh() {
        getDeviceList(0);
    }

    /**
     * Returns false if the base class rejects the message or the matched request failed, and true
     * otherwise, including when seq matches no pending request.
     */
    @Override
    public boolean onMqttMessage(int qos, String topic, JSONObject msg) throws JSONException {
        if (!super.onMqttMessage(qos, topic, msg)) {
            return false;
        }
        // getInt throws JSONException when seq is absent, and that exception leaves this method
        // through its throws clause.
        int seq = msg.getInt("seq");
        int ret;
        // A reply without "ret" is treated as ret 1, which every branch handles as a failure.
        if (msg.has("ret")) {
            ret = msg.getInt("ret");
        } else {
            ret = 1;
        }
        // Paging example: the reply start 0, count 20, total 45 asks for 20; then start 20, count
        // 20 gives 40 < 45, so it asks for 40; then start 40, count 5 reaches 45 and finishes.
        // Each follow-up call replaces listSeq.
        if (seq == listSeq) {
            if (ret != 0) {
                onDeviceListResult(false);
                return false;
            }
            try {
                JSONObject data = msg.getJSONObject("data");
                int start = data.getInt("start");
                int count = data.getInt("count");
                int total = data.getInt("total");
                // The TypeToken keeps the generic element type, so Gson builds DeviceBean objects
                // instead of maps.
                Gson parser = new Gson();
                JSONArray rawArray = data.getJSONArray("list");
                List<DeviceBean> array = parser.fromJson(rawArray.toString
                        (), new TypeToken<List<DeviceBean>>() {}.getType());
                devices.addAll(array);
                // The list is rebuilt only after the last page, so the screen updates once per
                // full fetch.
                if (start + count >= total) {
                    onDeviceListResult(true);
                } else {
                    getDeviceList(start + count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onDeviceListResult(false);
                return false;
            }
        } else if (seq == placeSettingsSeq) {
            if (ret != 0) {
                showNetworkError();
                return false;
            }
            // Loading the settings dismisses the loading dialog and then starts the device list
            // fetch.
            JSONObject data = msg.getJSONObject("data");
            Gson parser = new Gson();
            placeSetting = parser.fromJson(data.toString(), PlaceSettingsBean.class);
            onPlaceSettingsLoaded();
        } else if (seq == renameSeq) {
            if (ret == 0) {
                onRenameSuccess();
            } else {
                onRenameFailed();
            }
        } else if (seq == deleteSeq) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        } else if (seq == restartSeq) {
            if (ret == 0) {
                onRestartSuccess();
            } else {
                onRestartFailed();
            }
        }
        return true;
    }

    /**
     * The adapter is created on the first call only. Later calls rely on it already holding the
     * roomGroups list that buildRoomGroups just refilled.
     */
    public final void refreshRoomList() {
        buildRoomGroups();
        RoomAdapter adapter = (RoomAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // Only the expand icon and text are registered as child click targets, so tapping
            // elsewhere on a room row does nothing.
            adapter = new RoomAdapter(R.layout.item_device_mgmt_room, roomGroups);
            adapter.addChildClickViewIds(R.id.iv_expand, R.id.tv_expand);
            adapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> {
                onRoomChildClick(baseQuickAdapter, view, position);
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the refresh spinner for every page, and clears devices only when starting from 0 so
     * that later pages append.
     */
    public final void getDeviceList(int start) {
        swipeRefreshLayout.setRefreshing(true);
        if (start == 0) {
            devices.clear();
        }
        listSeq = CenterCommands.queryDevicePage(start);
        // The request could not be sent, so the failure path runs at once instead of waiting for a
        // reply.
        if (listSeq == -1) {
            onDeviceListResult(false);
        }
    }

    /**
     * Stops the spinner in both cases. On failure the room list is left as it was, and only a
     * toast is shown.
     */
    public final void onDeviceListResult(boolean succ) {
        swipeRefreshLayout.setRefreshing(false);
        if (!succ) {
            showLongToast(ResourceHelper.getString(this, R.string
                    .err_get_device));
        } else {
            refreshRoomList();
        }
    }

    /**
     * The loading dialog shown here is dismissed by onPlaceSettingsLoaded or showNetworkError,
     * whichever path the request ends on.
     */
    public final void requestPlaceSettings() {
        showLoadingDialog();
        placeSettingsSeq = CenterCommands.queryCurrentPlace();
        if (placeSettingsSeq == -1) {
            showNetworkError();
        }
    }

    public final void onPlaceSettingsLoaded() {
        dismissLoadingDialog();
        getDeviceList(0);
    }

    /**
     * Builds an error dialog whose message is three strings joined together. Only the last string
     * is made clickable, and it opens NetworkRepairActivity with request code 7879. When that
     * screen returns, onActivityResult requests the place settings again. Retry requests them at
     * once, and Back closes this screen.
     */
    public final void showNetworkError() {
        dismissLoadingDialog();
        CommonDialog nwkDialog = new CommonDialog(this);
        String s = ResourceHelper.getString(this, R.string
                .err_get_place_settings) + getString(R.string.device_mgmt_network_changed_1)
                + getString(R.string
                .device_mgmt_network_changed_2);
        // indexOf finds the first occurrence of the clickable text. If the same text also appeared
        // in the earlier parts, the span would start there instead.
        int index = s.indexOf(getString(R.string
                .device_mgmt_network_changed_2));
        // The span dismisses the dialog itself after launching the repair screen, so the dialog
        // does not stay behind it.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                widget.clearFocus();
                Intent intent = new Intent
                        (DeviceMgmtActivity.this, NetworkRepairActivity
                                .class);
                startActivityForResult(intent, 7879);
                nwkDialog.dismiss();
            }

            // Draws the link in the accent colour without the default underline.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }

        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either end.
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        builder.setSpan(span, index, index + getString(R.string.device_mgmt_network_changed_2).length
                (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nwkDialog
                .setSpannableMessage(builder)
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        nwkDialog.dismiss();
                        requestPlaceSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        nwkDialog.dismiss();
                        finish();
                    }
                }).show();
    }

    /**
     * Sends a restart for the device's serial; the reply is matched through restartSeq in
     * onMqttMessage.
     */
    public final void requestRestartDevice(DeviceBean device) {
        String sn = device.getSn();
        restartSeq = CenterCommands.restartDevice(sn);
        if (restartSeq == -1) {
            onRestartFailed();
        }
    }

    /**
     * Dismissing an absent loading dialog is harmless here, since this is also reached straight
     * from requestRestartDevice.
     */
    public final void onRestartFailed() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string
                .device_mgmt_restart_fail));
    }

    public final void onRestartSuccess() {
        dismissLoadingDialog();
        showLongToastRes(R.string.device_mgmt_restart_success);
    }

    /**
     * The message is formatted with the device name, and the restart is sent only after
     * confirmation.
     */
    public final void showRestartConfirm(DeviceBean device) {
        CommonDialog dialog = new CommonDialog(this);
        dialog
                .setMessage(getString(R.string.device_mgmt_restart_message, device.getName()))
                .setDialogTitle(getString(R.string.tips));
        dialog
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Recorded before sending so that selectedDevice names the device the
                        // reply belongs to.
                        selectedDevice = device;
                        requestRestartDevice(device);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Removes the device by serial; success and failure are reported through deleteSeq.
     */
    public final void requestDelete(DeviceBean device) {
        deleteSeq = CenterCommands.removeDevice(device.getSn());
        if (deleteSeq == -1) {
            onDeleteFailed();
        }
    }

    public final void onDeleteFailed() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string
                .err_del_device));
    }

    /**
     * If the deleted device is a place manager, the place is treated as emptied. Devices and the
     * stored rooms are cleared, and the list is rebuilt empty without asking the server. Otherwise
     * the full list is fetched again from 0.
     */
    public final void onDeleteSuccess() {
        dismissLoadingDialog();
        showLongToastRes(R.string.del_device_success);
        if (selectedDevice != null && selectedDevice.isPlaceManager()) {
            devices.clear();
            HomeRoomBean.clearRooms();
            HomeRoomBean.saveData();
            refreshRoomList();
        } else {
            getDeviceList(0);
        }
    }

    /**
     * Asks for confirmation before deleting; the request is sent only from the positive button.
     */
    public final void showDeleteConfirm(DeviceBean device) {
        CommonDialog dialog = new CommonDialog(this);
        // The device name is substituted for the literal "%s" with String.replace, not through
        // formatting arguments.
        dialog
                .setMessage(getString(R.string.del_device_message).replace
                        ("%s", device.getName()))
                .setDialogTitle(getString(R.string.del_device_title));
        dialog
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        selectedDevice = device;
                        requestDelete(device);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Acts only on the first chosen item. Ids 0, 1 and 3 match the items built in
     * onDeviceLongClick, and any other id just closes the dialog.
     */
    private void onDeviceActionSelected(ChoiceDialog2 itemDialog, DeviceBean device, List<ChoiceDialog2
            .ChoiceItem2> items) {
        int id = items.get(0).getId();
        itemDialog.dismiss();
        if (id == 0) {
            showRenameDialog(device);
        } else if (id == 1) {
            showDeleteConfirm(device);
        } else if (id == 3) {
            showRestartConfirm(device);
        }
    }

    /**
     * Returns true so the long press is consumed and the row's normal click does not also open
     * settings.
     */
    private boolean onDeviceLongClick(BaseQuickAdapter<?, ?> baseQuickAdapter,
                                      View v, int position) {
        DeviceBean device = (DeviceBean) baseQuickAdapter.getItem(position);
        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        items.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string
                .rename), true, false));
        items.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.del),
                true, false));
        items.add(new ChoiceDialog2.ChoiceItem2(3, getString(R.string
                .device_mgmt_restart), true, false));
        // Devices without a name are titled by their serial instead.
        String title = device.getName();
        if (TextUtils.isEmpty(title)) {
            title = device.getSn();
        }
        ChoiceDialog2 itemDialog = new ChoiceDialog2(this);
        itemDialog.setTitle(title)
                .setItems(items)
                .setConfirmListener((list) -> onDeviceActionSelected(itemDialog, device, list))
                .show();
        return true;
    }

    /**
     * Wraps the single device in a list, because openDeviceSettings also serves batch selections;
     * the local list shadows the devices field.
     */
    private void onDeviceClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View v, int position) {
        DeviceBean device = (DeviceBean) baseQuickAdapter.getItem(position);
        List<DeviceBean> devices = new ArrayList<>();
        devices.add(device);
        openDeviceSettings(devices);
    }

    /**
     * Resolves the tapped row's RoomGroup and toggles it only for the expand icon or label.
     */
    private void onRoomChildClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View v, int position) {
        RoomGroup roomGroup = (RoomGroup) baseQuickAdapter.getItem(position);
        int id = v.getId();
        if (id == R.id.iv_expand
                || id == R.id.tv_expand) {
            toggleRoomExpanded(roomGroup);
        }
    }

    /**
     * Only one room is expanded at a time. For example, with room 3 expanded, tapping 3 gives -2
     * (none expanded), while tapping 5 gives 5. The whole list is then rebuilt so every row
     * redraws its arrow and nested list.
     */
    public final void toggleRoomExpanded(RoomGroup roomGroup) {
        if (expandedRoomId == roomGroup.room.getId()) {
            expandedRoomId = -2;
        } else {
            expandedRoomId = roomGroup.room.getId();
        }
        refreshRoomList();
    }

    /**
     * The first device alone decides which screen opens. Two exact iModel strings are checked
     * before devType, and a devType with no branch opens nothing. Every launched screen receives
     * the serial, model, device JSON and place settings, and uses request code 7878 so the list
     * reloads when it returns.
     */
    public final void openDeviceSettings(List<DeviceBean> devices) {
        DeviceBean device = devices.get(0);
        String iModel = device.getIModel();
        device.getModel();
        Intent intent = null;
        // equals is called on iModel, so a device whose iModel is null throws here.
        if (iModel.equals("IG1-02")) {
            intent = new Intent(this, IG1Activity.class);
        } else if (iModel.equals("IG1-03")) {
            intent = new Intent(this, IG103Activity.class);
        } else if (device.getDevType() == 1) {
            intent = new Intent(this, ILightSettingsActivity.class);
            intent.putExtra("devices", new Gson()
                    .toJson(devices));
        } else if (device.getDevType() == 2) {
            intent = new Intent(this, AddIK3Step3Activity.class);
            intent.putExtra("isModify", true);
        } else if (device.getDevType() == 3) {
            intent = new Intent(this, AddIEC1Step3Activity.class);
            intent.putExtra("isModify", true);
        } else if (device.getDevType() == 5) {
            intent = new Intent(this, IMusic1SettingsActivity.class);
            intent.putExtra("isModify", true);
        } else if (device.getDevType() == 6) {
            intent = new Intent(this, ISerialSettings1Activity.class);
            intent.putExtra("isModify", true);
            // This forwards the activity's full device list, not the method argument.
            intent.putExtra("devices", new Gson()
                    .toJson(this.devices));
        } else if (device.getDevType() == 7) {
            intent = new Intent(this, ISensorSettingsActivity.class);
            intent.putExtra("isModify", true);
        } else if (device.getDevType() == 8) {
            intent = new Intent(this, IRepeaterSettingsActivity.class);
        }
        // If no branch matched, nothing is launched and the click has no effect.
        if (intent != null) {
            intent.putExtra("sn", device.getSn());
            intent.putExtra("model", iModel);
            intent.putExtra("device", new Gson()
                    .toJson(device));
            intent.putExtra("placeSettings", new Gson().toJson(placeSetting));
            startActivityForResult(intent, 7878);
        }
    }

    /**
     * Opens a device picker over all loaded devices, together with the place settings. Whatever
     * the user selects goes to openDeviceSettings, so the first selected device chooses the
     * screen.
     */
    public final void showBatchMenu() {
        ChoiceDeviceDialog dialog = new ChoiceDeviceDialog(this,
                devices, null, null, null, placeSetting);
        // The filter value is passed to the dialog unchanged, and setAllowEmpty(false) requires at
        // least one selection.
        dialog.setTypeFilter(1)
                .setAllowEmpty(false)
                .setSelectListener((list) -> {
                    openDeviceSettings(list);
                })
                .show();
    }

    public final void onRenameFailed() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string
                .err_rename_device));
    }

    /**
     * After a successful rename the whole list is reloaded from 0, so the new name comes from the
     * server.
     */
    public final void onRenameSuccess() {
        dismissLoadingDialog();
        showLongToastRes(R.string.rename_device_success);
        getDeviceList(0);
    }

    /**
     * Sends the new name for the given serial; a -1 sequence fails at once.
     */
    public final void requestRename(String sn, String name) {
        renameSeq = CenterCommands.renameDevice(sn, name);
        if (renameSeq == -1) {
            onRenameFailed();
        }
    }

    /**
     * The dialog is prefilled with the current name and limits input to 32. An empty entry shows
     * an error and keeps the dialog open. A valid entry dismisses it, hides the keyboard and sends
     * the rename.
     */
    public final void showRenameDialog(DeviceBean device) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.rename))
                .setFilterLimit(32)
                .setInputText(device.getName())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.err_rename_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput
                                    (DeviceMgmtActivity.this);
                            requestRename(device.getSn(), dialog
                                    .getInputText());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                });
        // Only devType 1 gets a helper button, which sends findDevice again on each tap.
        if (device.getDevType() == 1) {
            dialog.setHelper(getString(R.string
                    .ILight_settings_find), device.getSn(), (o) -> {
                CenterCommands.findDevice(device.getSn());
            });
        }
        dialog.show();
        // findDevice is sent once whenever the dialog opens, for every device type.
        CenterCommands.findDevice(device.getSn());
    }

    /**
     * The base class handles the shared title bar clicks first.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) {
            showBatchMenu();
        }
    }

    /**
     * Rebuilds all groups and counters from devices. For example, gateway G1 in room 2, device B
     * with gw G1 in room 2, and device C with gw G1 in room 0 give parentCounts {G1: 2} and
     * childDeviceCount 1. The result is room 0 [C] followed by room 2 [G1, B], and if
     * expandedRoomId was -1 it becomes 0.
     */
    public void buildRoomGroups() {
        roomGroups.clear();
        childDeviceCount = 0;
        parentCounts.clear();
        // Each device is counted once in parentCounts and added to exactly one room group.
        for (DeviceBean device : devices) {
            // Gateways are seeded at 0 only if absent, so a count already built from earlier
            // devices is kept.
            if (device.isGateway()) {
                childDeviceCount++;
                if (!parentCounts.containsKey(device
                        .getSn())) {
                    parentCounts.put(device.getSn(), 0);
                }
            } else {
                // Non-gateway devices add one to the entry for their gw serial, creating it at 1.
                if (!parentCounts.containsKey(device
                        .getGw())) {
                    parentCounts.put(device.getGw(), 1);
                } else {
                    int count = parentCounts.get(device
                            .getGw());
                    parentCounts.put(device.getGw(), count + 1);
                }
            }
            // Linear search of existing groups by room id; groups are few, so each device scans
            // them in order.
            RoomGroup group = null;
            for (RoomGroup rg : roomGroups) {
                if (rg.room.hasId(device.getRoom())) {
                    group = rg;
                    break;
                }
            }
            // The first device of a room creates its group, taking the room from the place
            // settings when possible.
            if (group == null) {
                group = new RoomGroup();
                group.room = placeSetting.findRoom(device
                        .getRoom());
                // Unknown rooms get a placeholder RoomBean using the room id as both icon key and
                // name.
                if (group.room == null) {
                    group.room = new RoomBean(device.getRoom(),
                            IconResources.getRoomIcon
                                    (device.getRoom()), "" + device.getRoom());
                }
                group.devices = new ArrayList<>();
                roomGroups.add(group);
            }
            // Per-type counters drive the badges in RoomAdapter. Types other than 1 to 8, and 4's
            // neighbours not listed, are still shown in the list but counted in no badge.
            if (device.getDevType() == 1) {
                group.lightCount++;
            } else if (device.getDevType() == 3) {
                group.curtainCount++;
            } else if (device.getDevType() == 2) {
                group.switchCount++;
            } else if (device.getDevType() == 4) {
                group.gatewayCount++;
            } else if (device.getDevType() == 5) {
                group.musicCount++;
            } else if (device.getDevType() == 6) {
                group.serialCount++;
            } else if (device.getDevType() == 7) {
                group.sensorCount++;
            }else if(device.getDevType()==8){
                group.relayCount++;
            }
            group.devices.add(device);
        }
        // Rooms are ordered by ascending id, so id 0 and any negative ids come first.
        Collections.sort(roomGroups, (o1, o2) -> o1.room.getId() -
                o2.room.getId());
        for (RoomGroup roomGroup : roomGroups) {
            DeviceBean.sortDevices(roomGroup.devices);
        }
        // Auto-expansion happens only while expandedRoomId is still -1, so a user's collapse (-2)
        // or choice survives rebuilds.
        if (expandedRoomId == -1 && roomGroups.size() > 0) {
            expandedRoomId = roomGroups.get(0).room.getId();
        }
    }

    /**
     * Binds the nested device list inside a room row. Non-expanded rooms hide it, and the expanded
     * room creates its adapter once per nested view.
     */
    public final void bindRoomDevices(RoomGroup roomGroup, RecyclerView recyclerView) {
        // A recycled row may still hold a visible list from another room, so it is hidden
        // explicitly.
        if (expandedRoomId != roomGroup.room.getId()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
            // Listeners are attached only when the adapter is created; a reused row keeps them.
            if (adapter == null) {
                adapter = new DeviceAdapter(R.layout.item_device_mgmt_device, roomGroup.devices);
                adapter.setOnItemLongClickListener((baseQuickAdapter, view, position) -> {
                    return onDeviceLongClick(baseQuickAdapter, view, position);
                });
                adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                    onDeviceClick(baseQuickAdapter, view, position);
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
            } else {
                // A recycled row already has an adapter, so only its data is swapped for this
                // room's devices.
                adapter.setList(roomGroup.devices);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both request codes reload regardless of resultCode. 7878 comes from the settings screens and
     * refetches devices; 7879 comes from network repair and restarts from place settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7878) {
            getDeviceList(0);
        } else if (requestCode == 7879) {
            requestPlaceSettings();
        }
    }

    /**
     * An inner class so that rows can read the activity's childDeviceCount, parentCounts and full
     * devices list.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean,
            BaseViewHolder> {
        public DeviceAdapter(int layoutResId, @Nullable List<DeviceBean> data) {
            super(layoutResId, data);
        }

        /**
         * Fills in name, type icon, version and serial, then decides whether to show the parent
         * line.
         */
        @Override
        public void convert(@NonNull BaseViewHolder holder, DeviceBean item) {
            holder.setText(R.id.tv_name, item.getName());
            holder.setImageResource(R.id.iv_devType, item.getIcon());
            holder.setText(R.id.tv_version, getString(R.string.device_mgmt_version,
                    item.getVersion()));
            holder.setText(R.id.tv_sn, getString(R.string.device_mgmt_sn,
                    item.getSn()));
            // The parent line shows on gateway rows always, and on other rows only when more than
            // one gateway exists. For example, with one gateway, non-gateway rows hide it.
            if (childDeviceCount > 1 || item.isGateway()) {
                if (item.isGateway()) {
                    holder.setText(R.id.tv_parent, getString(R.string.device_mgmt_child,
                            parentCounts.get(item.getSn())));
                } else {
                    holder.setText(R.id.tv_parent, getString(R.string.device_mgmt_parent,
                            DeviceBean.resolveName(devices, item.getGw())));
                }
                holder.setGone(R.id.tv_parent, false);
            } else {
                holder.setGone(R.id.tv_parent, true);
            }
        }
    }

    /**
     * Inner class for room rows; it reads expandedRoomId and delegates the nested list to
     * bindRoomDevices.
     */
    public class RoomAdapter extends BaseQuickAdapter<RoomGroup,
            BaseViewHolder> {
        public RoomAdapter(int layoutResId, @Nullable List<RoomGroup> data) {
            super(layoutResId, data);
        }

        /**
         * Binds the room title, expand arrow, room icon, one badge per device type and the nested
         * device list.
         */
        @Override
        public void convert(@NonNull BaseViewHolder holder, RoomGroup
                roomGroup) {
            // Negative ids show a formatted unknown-room label that includes the id, and id 0
            // shows a fixed unknown-room label. Any other id shows the room's own name.
            int roomId = roomGroup.room.getId();
            if (roomId < 0) {
                holder.setText(R.id.tv_room, getString(R.string
                        .room_unknown_format, roomId));
            } else if (roomId == 0) {
                holder.setText(R.id.tv_room, R.string.room_unknown);
            } else {
                holder.setText(R.id.tv_room, roomGroup.room.getName());
            }
            ImageView ivExpand = holder.findView(R.id.iv_expand);
            if (roomGroup.room.getId() == expandedRoomId) {
                ivExpand.setImageResource(R.drawable
                        .ic_expand_less_gray_24dp);
            } else {
                ivExpand.setImageResource(R.drawable
                        .ic_expand_more_gray_24dp);
            }
            ImageView ivRoom = holder.findView(R.id.iv_room);
            // Room 0 uses a fixed home icon with no background or padding. Other rooms get an icon
            // by index on a white circle padded by dp_2_5. Both sides are set explicitly because
            // row views are recycled.
            if (roomGroup.room.getId() == 0) {
                ivRoom.setImageResource(R.mipmap
                        .ic_home_room);
                ivRoom.setBackgroundResource(0);
                ivRoom.setPadding(0, 0, 0, 0);
            } else {
                ivRoom.setImageResource(IconResources.getRoomIcon
                        (roomGroup.room.getIcon()));
                ivRoom.setBackgroundResource(R.drawable
                        .ic_circle_white);
                int padding = getResources()
                        .getDimensionPixelSize(R.dimen
                                .dp_2_5);
                ivRoom.setPadding(padding, padding, padding, padding);
            }
            // Each badge pair shows "x" plus the count, and both text and icon are hidden when the
            // count is zero or less.
            holder.setText(R.id.tv_lights_count, "x" + roomGroup.lightCount);
            holder.setGone(R.id.tv_lights_count, roomGroup.lightCount <= 0);
            holder.setGone(R.id.iv_lights_count, roomGroup.lightCount <= 0);
            holder.setText(R.id.tv_curtains_count, "x" + roomGroup.curtainCount);
            holder.setGone(R.id.tv_curtains_count, roomGroup
                    .curtainCount <= 0);
            holder.setGone(R.id.iv_curtains_count, roomGroup
                    .curtainCount <= 0);
            holder.setText(R.id.tv_switches_count, "x" + roomGroup.switchCount);
            holder.setGone(R.id.tv_switches_count, roomGroup
                    .switchCount <= 0);
            holder.setGone(R.id.iv_switches_count, roomGroup
                    .switchCount <= 0);
            holder.setText(R.id.tv_gateways_count, "x" + roomGroup.gatewayCount);
            holder.setGone(R.id.tv_gateways_count, roomGroup
                    .gatewayCount <= 0);
            holder.setGone(R.id.iv_gateways_count, roomGroup
                    .gatewayCount <= 0);
            holder.setText(R.id.tv_musics_count, "x" + roomGroup.musicCount);
            holder.setGone(R.id.tv_musics_count, roomGroup
                    .musicCount <= 0);
            holder.setGone(R.id.iv_musics_count, roomGroup
                    .musicCount <= 0);
            holder.setText(R.id.tv_serials_count, "x" + roomGroup.serialCount);
            holder.setGone(R.id.tv_serials_count, roomGroup
                    .serialCount <= 0);
            holder.setGone(R.id.iv_serials_count, roomGroup
                    .serialCount <= 0);
            holder.setText(R.id.tv_sensors_count, "x" + roomGroup.sensorCount);
            holder.setGone(R.id.tv_sensors_count, roomGroup
                    .sensorCount <= 0);
            holder.setGone(R.id.iv_sensors_count, roomGroup
                    .sensorCount <= 0);
            holder.setText(R.id.tv_relays_count, "x" + roomGroup.relayCount);
            holder.setGone(R.id.tv_relays_count, roomGroup
                    .relayCount <= 0);
            holder.setGone(R.id.iv_relays_count, roomGroup
                    .relayCount <= 0);
            // The nested list is bound last, after the header reflects the current expansion
            // state.
            bindRoomDevices(roomGroup, (RecyclerView) holder.findView
                    (R.id.recycler_view));
        }
    }

    /**
     * One room with its devices and per-type counts. A fresh instance is created on every rebuild,
     * so the counts start at 0 and are only incremented in buildRoomGroups.
     */
    public static class RoomGroup {
        public RoomBean room;
        public List<DeviceBean> devices;
        public int lightCount;
        public int switchCount;
        public int curtainCount;
        public int gatewayCount;
        public int relayCount;
        public int musicCount;
        public int serialCount;
        public int sensorCount;
    }
}
