package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.center.command.CenterCommands;
import app.center.command.DeviceCatalog;
import app.center.command.InputRangeUtils;

import app.dialog.ChoiceDeviceDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneAddSnapshotActivity extends BaseActivity implements BaseActivity.BackHandler {
    private RecyclerView executerView;
    private TextView roomView;
    private TextView timeView;
    private final List<DeviceBean> devices = new ArrayList<>();
    private EditText nameEdit;
    /**
     * Each request id is -1 until its request is sent; replies and connection losses are matched
     * against the most recent id only.
     */
    private int queryRequestId = -1;

    private PlaceSettingsBean placeSettings;

    private SceneBean scene;
    /**
     * Baseline JSON of the scene, set after loading (or at start for a new scene) and after each
     * successful save.
     */
    private JSONObject savedSnapshot;

    private int configRequestId = -1;
    private int deviceRequestId = -1;
    private int saveRequestId = -1;
    /**
     * Random positive token sent with the save and reused by every status query for that save.
     */
    private int saveToken = -1;
    /**
     * Stays 0 for a new scene. A value of 2 makes onSceneLoaded clear the loaded scene's id and
     * name.
     */
    private int editMode;

    public SceneAddSnapshotActivity() {
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);

        if (getIntent().hasExtra("scene")) {
            scene = new Gson().fromJson(getIntent().getStringExtra("scene"), SceneBean.class);
            editMode = getIntent().getIntExtra("editMode", 0);
        } else {
            // Without a "scene" extra a fresh SceneBean is built, and editMode keeps its default.
            scene = new SceneBean(1, 0);
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        findViewById(R.id.btn_title_bar_action).setOnClickListener(this);
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_time).setOnClickListener(this);
        findViewById(R.id.btn_executer_add).setOnClickListener(this);

        // Makes handleBack run when the user goes back.
        setBackHandler(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.scene_add2_title);
        setTitleBarTextAction(R.string.save);

        nameEdit = findViewById(R.id.et_name);
        // Reads scene, so initData must run before this in onCreate.
        nameEdit.setText(scene.getName());
        roomView = findViewById(R.id.tv_room);
        timeView = findViewById(R.id.tv_time);

        executerView = findViewById(R.id.rv_executer);
        executerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        executerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_title_bar_action:
                saveScene();
                break;
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_time:
                showTimePicker();
                break;
            case R.id.btn_executer_add:
                // A null executer with position -1 means "append new executers".
                showExecuterPicker(null, -1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_snapshot);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();

        // The header and the empty executer list are shown at once; loadScene then starts the
        // network requests that fill them.
        refreshHeader();
        loadScene();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // A lost connection for the status query sends a fresh query straight away instead of
        // showing an error.
        if (seq == configRequestId) {
            showGetConfigError();

        } else if (seq == deviceRequestId) {
            showDeviceGroupsError();

        } else if (seq == saveRequestId) {
            showSaveError(1, null);

        } else if (seq == queryRequestId) {
            pollSaveStatus(false);
        }
    }

    @Override
    public boolean onMqttMessage(int seq, String topic, JSONObject jsonObject) throws JSONException {
        // Messages the base class rejects are reported as not handled.
        if (!super.onMqttMessage(seq, topic, jsonObject)){
            return false;
        }

        int replySeq = jsonObject.getInt("seq");
        int ret;
        // A reply without "ret" is treated as failure code 1.
        if (jsonObject.has("ret")) {
            ret = jsonObject.getInt("ret");
        } else {
            ret = 1;
        }

        if (replySeq == configRequestId) {
            if (ret != 0) {
                showGetConfigError();
                return true;
            }

            onSceneLoaded(jsonObject.getJSONObject("data"));

        } else if (replySeq == deviceRequestId) {
            if (ret != 0) {
                showDeviceGroupsError();
                return false;
            }

            // Devices arrive in pages. For example, with total 2500 and replies of 999, 999 and
            // 502, start moves 0→999→1998→2500, and only the third reply reaches
            // onAllDevicesLoaded.
            JSONObject data = jsonObject.getJSONObject("data");
            int start = data.getInt("start");
            int count = data.getInt("count");
            int total = data.getInt("total");
            JSONArray jsonArray = data.getJSONArray("list");
            List<DeviceBean> newDevices = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<DeviceBean>>() {
            }.getType());
            if (newDevices == null) {
                showDeviceGroupsError();
                return false;
            }

            devices.addAll(newDevices);
            start += count;
            if (start >= total) {
                onAllDevicesLoaded();
                return true;
            }
            loadDevices(start);

        } else if (replySeq == saveRequestId) {
            if (ret != 0) {
                showSaveError(ret, null);
            } else {
                // The save was accepted; its progress is now checked with an immediate status
                // query.
                pollSaveStatus(false);
            }

        } else if (replySeq == queryRequestId) {
            // A missing "data" object is caught and then handled below as a failure together with
            // a non-zero ret.
            JSONObject data = null;
            try {
                data = jsonObject.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ret != 0 || data == null) {
                showSaveError(ret, data);
            } else {
                int completed = data.getInt("completed");
                // completed 1 ends the save with the id the server returned; any other value
                // schedules another query after the delay.
                if (completed == 1) {
                    int newId = data.getInt("id");
                    onSaveSuccess(newId);
                } else {
                    pollSaveStatus(true);
                }
            }

        }

        return true;
    }

    @Override
    public boolean handleBack() {
        // Returns true (back consumed) only when a discard dialog was shown; false lets the normal
        // back proceed.
        if (confirmLeaveIfUnsaved()) {
            return true;
        }

        return false;
    }

    /**
     * With wait, a new query is scheduled on the UI thread after 2000 ms via reloadScene. Without
     * wait, the query is sent now and its id replaces queryRequestId, so only its reply is acted
     * on.
     */
    private void pollSaveStatus(boolean wait) {
        if (wait) {
            ThreadUtils.runOnUiThreadDelayed(this::reloadScene, 2000L);

        } else {
            queryRequestId = CenterCommands.querySceneTask(saveToken);
        }
    }

    private void reloadScene() {
        pollSaveStatus(false);
    }

    /**
     * A non-null executer means one entry is being replaced, so the dialog is single-choice.
     * Pre-selection lists that executer's device first, then every device already in the scene.
     */
    private void showExecuterPicker(SceneBean.Executer executer, int position) {
        List<DeviceBean> selectedDevices = new ArrayList<>();
        boolean isSingleChoice = false;
        if (executer != null) {
            selectedDevices.add(new DeviceBean(executer.getSn()));
            isSingleChoice = true;
        }
        for (SceneBean.Executer item : scene.getExecuters()) {
            selectedDevices.add(new DeviceBean(item.getSn()));
        }
        new ChoiceDeviceDialog(SceneAddSnapshotActivity.this,
                devices, selectedDevices, null, null, placeSettings)
                .setStateFilter(1)
                .setAllowEmpty(false)
                .setSingleChoice(isSingleChoice)
                .setSelectListener(newSelectedDevices -> applyExecuters(position, executer, newSelectedDevices))
                .show();
    }

    /**
     * New executers are created with op 1, the only op the adapter renders. When inserting at a
     * position, the index advances after each device so the picked order is kept; for example,
     * position 2 with three devices fills slots 2, 3 and 4 and ends at 5. When replacing, only the
     * first selected device is used, and its fields are copied into the existing executer object.
     */
    private void applyExecuters(int position, SceneBean.Executer oldExecuter, List<DeviceBean> newSelectedDevices) {
        if (oldExecuter == null) {
            for (DeviceBean device : newSelectedDevices) {
                SceneBean.Executer newExecuter = new SceneBean.Executer(1, device.getDevType(),
                        device.getSn(),
                        device.getSubgroup(), device.getRoom());
                if (position == -1) {
                    scene.getExecuters().add(newExecuter);
                } else {
                    scene.getExecuters().add(position, newExecuter);
                    position++;
                }
            }

        } else {
            DeviceBean device = newSelectedDevices.get(0);
            oldExecuter.setSn(device.getSn());
            oldExecuter.setSubgroup(device.getSubgroup());
            oldExecuter.setDevType(device.getDevType());
            oldExecuter.setRoom(device.getRoom());
        }
        refreshExecuterList();

        // For appends the list scrolls to the last item; otherwise it scrolls to the advanced
        // position.
        if (position == -1) {
            executerView.scrollToPosition(scene.getExecuters().size() - 1);
        } else {
            executerView.scrollToPosition(position);
        }
    }

    private void showRoomPicker() {
        List<RoomBean> allRooms = placeSettings.getRoomsAll(true);
        RoomDialog roomDialog = new RoomDialog(this, allRooms);
        roomDialog.setSelectedRoom(placeSettings.findRoom(scene.getRoom()))
                .setSelectListener(room -> onRoomPicked(roomDialog, room))
                .show();
    }

    private void onRoomPicked(RoomDialog roomDialog, RoomBean room) {
        new StringBuilder().append("onPositive: room=").append(room.getName());
        // Only the room id is stored on the scene; refreshHeader looks up the name to display.
        scene.setRoom(room.getId());
        refreshHeader();
        roomDialog.dismiss();
    }

    /**
     * A saved scene is fetched first and its devices are loaded after it arrives. A new scene
     * loads devices at once and takes its baseline snapshot immediately. A -1 id means the query
     * was not sent and goes straight to the error dialog.
     */
    private void loadScene() {
        if (scene.isSaved()) {
            showLoadingDialog();
            configRequestId = CenterCommands.queryScene(scene.getId());
            if (configRequestId == -1) {
                showGetConfigError();
            }
        } else {
            loadDevices(0);
            savedSnapshot = scene.toJson();
        }
    }

    /**
     * Retry restarts the whole load from the scene query; back closes the activity.
     */
    private void showGetConfigError() {
        dismissLoadingDialog();

        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_scene_add_get_config_message))
                .setDialogTitle(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        loadScene();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    private void onSceneLoaded(JSONObject data) {
        dismissLoadingDialog();
        new StringBuilder().append("getConfigSuccess: scene=").append(data.toString());
        // The server copy replaces the scene object, which later makes refreshExecuterList rebind
        // the adapter to the new executer list.
        scene = new Gson().fromJson(data.toString(), SceneBean.class);
        if (editMode == 2) {
            scene.setId(0);
            scene.setName("");
            nameEdit.setText(scene.getName());
        }
        scene.clearInstructs();
        // The baseline is taken after the id and name reset and clearInstructs, so those changes
        // are not reported as unsaved.
        savedSnapshot = scene.toJson();
        loadDevices(0);
    }

    /**
     * A start of 0 empties the cached devices, so a retry does not append duplicates. Pages ask
     * for up to 999 devices of the visible app types.
     */
    private void loadDevices(int start) {
        showLoadingDialog();
        if (start == 0) {
            devices.clear();
        }

        List<Integer> typeList = new ArrayList<>();
        for (DeviceCatalog.AppType type : DeviceCatalog.getVisibleAppTypes()) {
            typeList.add(type.getTypeCode());
        }
        deviceRequestId = CenterCommands.queryDevicePage(start, 999, null, typeList, null);
        if (deviceRequestId == -1)
            showDeviceGroupsError();
    }

    private void showDeviceGroupsError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setDialogTitle(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        loadDevices(0);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void onAllDevicesLoaded() {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceSuccess: device=").append(devices.size());
        refreshHeader();
    }

    private boolean confirmLeaveIfUnsaved() {
        // A dialog is shown only when the scene JSON differs from the baseline. Its positive
        // button discards the changes and closes; its negative button keeps editing.
        if (!scene.isSameJson(savedSnapshot)) {
            CommonDialog dialog = new CommonDialog(this);
            dialog.setDialogTitle(getString(R.string.scene_add_not_saved_title))
                    .setMessage(getString(R.string.scene_add_not_saved_message))
                    .setPositiveText(getString(R.string.no_save))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    private void saveScene() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showLongToastRes(R.string.err_scene_add_null_name);
            return;
        }
        scene.setName(nameEdit.getText().toString());
        showLoadingDialog();
        // nextInt(Integer.MAX_VALUE - 1) gives 0..MAX_VALUE-2, so the token lies in 1..MAX_VALUE-1
        // and is never 0 or the initial -1.
        saveToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveRequestId = CenterCommands.saveScene(scene, saveToken);
        // A -1 id means the save was not sent; it is shown as the generic failure (ret 1).
        if (saveRequestId == -1) {
            showSaveError(1, null);
        }
    }

    /**
     * ret 2 shows the name-exists message without buttons. Otherwise, an "exceptions" array lists
     * its devices numbered from 1, and any other case shows a generic message with retry. For
     * example, ["A1","B2"] where only A1 matches a loaded device gives "1. <location of A1>" then
     * "2. B2".
     */
    private void showSaveError(int ret, JSONObject data) {
        dismissLoadingDialog();

        new StringBuilder().append("saveConfigFail: data=").append(data);
        JSONArray exceptions = null;
        if (data != null) {
            try {
                exceptions = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On ret 1 the id from the data is adopted, so a retry saves the scene under that id.
            if (ret == 1) {
                try {
                    int sceneId = data.getInt("id");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String title = "";
        StringBuilder message = new StringBuilder();
        if (ret == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));

        } else if (exceptions != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            message.append(getString(R.string.err_scene_add_install_config_message));
            try {
                for (int i = 0; i < exceptions.length(); i++) {
                    String exception = exceptions.getString(i);
                    DeviceBean device = DeviceBean.findBySn(devices, exception);
                    String index = (i + 1) + ". ";
                    if (device == null) {
                        message.append(index + exception + "\n");
                        continue;
                    }
                    RoomBean room = placeSettings.findRoom(device.getRoom());
                    message.append(index + DeviceBean.describeLocation(room, device) + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message.toString())
                .setDialogTitle(title)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // A retry goes through saveScene again, re-checking the name and drawing a
                        // new token.
                        saveScene();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                });
        if (ret == 2) {
            dialog.setHideButtons(true);
        } else {
            dialog.setPositiveText(getString(R.string.retry));
        }
        dialog.show();
    }

    private void onSaveSuccess(int newId) {
        dismissLoadingDialog();

        showShortToastRes(R.string.scene_add_save_success);
        scene.setId(newId);
        // Resetting the baseline stops back from warning about changes that were just saved.
        savedSnapshot = scene.toJson();
    }

    private void showTimePicker() {
        EditTextDialog editDialog = new EditTextDialog(this);
        editDialog.setDialogTitle(getString(R.string.scene_add2_time))
                .setHint(getString(R.string.scene_add2_time_range))
                .setFilterLimit(5)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // The input is parsed only after it passes the 0–65535 range check;
                        // out-of-range input keeps the dialog open with a toast.
                        if (!InputRangeUtils.isInRange(editDialog.getInputText(), 0, 65535)) {
                            showLongToastRes(R.string.scene_add2_time_range);
                            return;
                        }
                        editDialog.dismiss();

                        KeyboardUtils.hideSoftInput(SceneAddSnapshotActivity.this);
                        scene.getSnapshot().setTTime(Integer.parseInt(editDialog.getInputText()));
                        refreshHeader();
                    }

                    @Override
                    public void onNegativeClick() {
                        editDialog.dismiss();
                    }
                }).show();

    }

    /**
     * Toggles the empty placeholder against the list, then updates the adapter. It is created once
     * on the scene's executer list. If the scene object was replaced, the list identity differs
     * and setNewInstance rebinds it; otherwise the same list is simply redrawn.
     */
    private void refreshExecuterList() {
        if (scene.getExecuters().size() == 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            executerView.setVisibility(View.GONE);

        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            executerView.setVisibility(View.VISIBLE);
        }

        ExecuterAdapter adapter = (ExecuterAdapter) executerView.getAdapter();
        if (adapter == null) {
            adapter = new ExecuterAdapter(R.layout.item_scene_add2_executer, scene.getExecuters());
            adapter.addChildClickViewIds(R.id.btn_del);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> onExecuterDelete(adapter1, view, position));
            executerView.setAdapter(adapter);

        } else if (adapter.getData() != scene.getExecuters()) {
            adapter.setNewInstance(scene.getExecuters());

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onExecuterDelete(BaseQuickAdapter adapter, View v, int position) {
        SceneBean.Executer subInstruct = (SceneBean.Executer) adapter.getItem(position);
        // Removes by object rather than by index, using the item the adapter holds at that
        // position.
        scene.getExecuters().remove(subInstruct);
        refreshExecuterList();
    }

    /**
     * Also refreshes the executer list, so every room, time or load update redraws the rows.
     */
    private void refreshHeader() {
        roomView.setText(placeSettings.getRoomName(scene.getRoom()));
        timeView.setText(String.valueOf(scene.getSnapshotTime()));

        refreshExecuterList();
    }

    /**
     * Each row shows a 1-based number and the device location found by serial among the loaded
     * devices. The raw serial is used when no loaded device matches. view_bottom is hidden on the
     * last row.
     */
    private class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {
        public ExecuterAdapter(int layoutResId, List<SceneBean.Executer> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, SceneBean.Executer item) {
            // Rows whose op is not 1 are left unbound.
            if (item.getOp() != 1) {
                new StringBuilder().append("Convert: Warning: item.getOp()=").append(item.getOp());
                return;
            }

            int position = getItemPosition(item);
            DeviceBean device = DeviceBean.findBySn(devices, item.getSn());

            holder.setText(R.id.tv_seq, "" + (position + 1));
            if (device == null) {
                holder.setText(R.id.tv_name, item.getSn());

            } else {
                holder.setText(R.id.tv_name,
                        DeviceBean.describeLocation(
                                placeSettings.findRoom(device.getRoom()), device));
            }

            holder.setGone(R.id.view_bottom, position == getData().size() - 1);
        }
    }
}
