/*
 * Edits a template-style scene, made of a name, room, speed, loop count, loop interval and an
 * ordered list of device executers, then saves it through CenterCommands and tracks the result
 * over MQTT. onCreate reads the scene and place settings from the intent, builds the views, and
 * calls loadScene, which either re-fetches the stored scene or goes straight to paging in devices.
 * Each request stores its returned sequence number in a field, and onMqttMessage and
 * onMqttConnectionLost route replies by matching it, so only the latest request of each kind is
 * recognised. A save is confirmed by polling a task keyed by a random token until it reports
 * completion, and savedJson lets back navigation warn about unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.center.command.CenterCommands;
import app.center.command.PlaceCache;
import app.dialog.ChoiceDeviceDialog;
import app.dialog.ChoiceDialog;
import app.dialog.ChoiceDialog2;
import app.dialog.ChoiceDialog2.ChoiceItem2;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean.Executer;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BackHandler so that handleBack can intercept back navigation and ask before
 * discarding edits.
 */
public class SceneAddTemplate1Activity extends BaseActivity implements BaseActivity.BackHandler {
    // input
    public PlaceSettingsBean placeSettings;
    /**
     * Read from the intent only when a scene is passed, otherwise it stays 0; the value 2 makes
     * onSceneLoaded clear the id and name so the loaded scene is saved as a new copy.
     */
    public int editMode;
    public SceneBean scene;

    // views
    public EditText nameEdit;
    public TextView roomText;
    public TextView speedText;
    public TextView loopText;
    public TextView intervalText;
    public RecyclerView executerList;

    // request sequence numbers
    public int configSeq = -1;
    public int deviceSeq = -1;
    public int saveSeq = -1;
    public int pollSeq = -1;
    // random token of the last save request, used to poll its result
    public int saveToken = -1;
    /**
     * Snapshot of the scene JSON at the last load or successful save; confirmDiscardChanges
     * compares the current scene against it.
     */
    public JSONObject savedJson;
    /**
     * Filled page by page from the device query replies and cleared only when loading restarts at
     * offset 0; used to turn serials into readable names in the list, the menu title and the save
     * error dialog.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    public SceneAddTemplate1Activity() {
        PlaceCache.getDefaultPlace();
    }

    /**
     * Holds the same list object as scene.getExecuters(), so changes to that list show after
     * refreshExecuterList notifies the adapter.
     */
    public class ExecuterAdapter extends BaseQuickAdapter<Executer, BaseViewHolder> {

        public ExecuterAdapter(int layoutId, List<Executer> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Executer item) {
            // Only executers with op 1 are rendered; any other op leaves the row's views as they
            // were.
            if (item.getOp() == 1) {
                // The position drives the 1-based number shown and the move buttons: the first row
                // cannot move up and the last cannot move down, which keeps the swap in
                // moveExecuter inside the list.
                int seq = getItemPosition(item);
                DeviceBean sorp = DeviceBean.findBySn(devices, item.getSn());
                helper.setText(R.id.tv_seq, "" + (seq + 1));
                // When the serial is not among the loaded devices, for example before device
                // loading finishes, the raw serial is shown instead of a name.
                if (sorp == null) {
                    helper.setText(R.id.tv_name, item.getSn());
                } else {
                    RoomBean room = placeSettings.findRoom(sorp.getRoom());
                    String name = DeviceBean.describeLocation(room, sorp);
                    helper.setText(R.id.tv_name, name);
                }
                helper.setEnabled(R.id.btn_upward, seq != 0);
                helper.setEnabled(R.id.btn_downward, seq != getData().size() - 1);
                // The divider under a row is hidden only on the last row.
                helper.setGone(R.id.view_bottom, seq == getData().size() - 1);
            } else {
                new StringBuilder().append("Convert: Warning: item.getOp()=").append(item.getOp());
            }
        }
    }

    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        // Parsed from a JSON extra; refreshViews, the room picker and the name lookups all read
        // it.
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        // With a "scene" extra the activity edits or copies that scene; without one it starts from
        // a new SceneBean(2, 1) and editMode stays 0.
        if (intent.hasExtra("scene")) {
            scene = new Gson().fromJson(intent.getStringExtra("scene"), SceneBean.class);
            editMode = intent.getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean(2, 1);
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        // Each of these views is dispatched by id in onClick.
        int[] ids = new int[]{
                R.id.btn_title_bar_action,
                R.id.tv_room,
                R.id.tv_speed,
                R.id.tv_loop,
                R.id.tv_interval,
                R.id.btn_executer_add
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        setBackHandler(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        setTitle(R.string.scene_add1_title);
        setTitleBarTextAction(R.string.save);

        nameEdit = findViewById(R.id.et_name);
        // The name is put into the view only here and in the copy branch of onSceneLoaded;
        // refreshViews does not touch it.
        nameEdit.setText(scene.getName());
        roomText = findViewById(R.id.tv_room);
        speedText = findViewById(R.id.tv_speed);
        loopText = findViewById(R.id.tv_loop);
        intervalText = findViewById(R.id.tv_interval);

        executerList = findViewById(R.id.rv_executer);
        executerList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title bar scrolls the executer list back to its first row.
        executerList.smoothScrollToPosition(0);
    }

    /**
     * Writes every template field of the scene into its view and then rebuilds the executer list;
     * called after each field edit and once devices are loaded.
     */
    public final void refreshViews() {
        roomText.setText(placeSettings.getRoomName(scene.getRoom()));
        // A loop count of 0 means loop forever and shows the infinite label; any other count, for
        // example 3, is shown as "3".
        if (scene.getTemplate().getLoopTimes() == 0) {
            loopText.setText(R.string.scene_add1_loop_infinite);
        } else {
            loopText.setText(String.valueOf(scene.getTemplate().getLoopTimes()));
        }
        // The "%s" in the resource string is replaced literally with the interval number.
        intervalText.setText(getString(R.string.scene_add1_interval_value).replace("%s", "" + scene.getTemplate().getLoopInterval()));
        // The interval is editable only when the scene runs more than once, that is with a count
        // above 1 or 0 for infinite.
        if (scene.getTemplate().getLoopTimes() == 1) {
            intervalText.setEnabled(false);
        } else {
            intervalText.setEnabled(true);
        }
        // Speeds 5 down to -5 each have a label; any other value leaves the previous text
        // unchanged.
        switch (scene.getTemplate().getSpeed()) {
            case 5:
                speedText.setText(R.string.scene_add1_speed5);
                break;
            case 4:
                speedText.setText(R.string.scene_add1_speed4);
                break;
            case 3:
                speedText.setText(R.string.scene_add1_speed3);
                break;
            case 2:
                speedText.setText(R.string.scene_add1_speed2);
                break;
            case 1:
                speedText.setText(R.string.scene_add1_speed1);
                break;
            case 0:
                speedText.setText(R.string.scene_add1_speed0);
                break;
            case -1:
                speedText.setText(R.string.scene_add1_speed_1);
                break;
            case -2:
                speedText.setText(R.string.scene_add1_speed_2);
                break;
            case -3:
                speedText.setText(R.string.scene_add1_speed_3);
                break;
            case -4:
                speedText.setText(R.string.scene_add1_speed_4);
                break;
            case -5:
                speedText.setText(R.string.scene_add1_speed_5);
                break;
        }
        refreshExecuterList();
    }

    public final void refreshExecuterList() {
        new StringBuilder().append("showExecuter: count=").append(scene.getExecuters().size());
        // An empty list shows the no-data placeholder in place of the RecyclerView.
        if (scene.getExecuters().size() == 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            executerList.setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            executerList.setVisibility(View.VISIBLE);
        }

        // The adapter and its click listeners are created once, on the first call; later calls
        // reuse it.
        ExecuterAdapter adapter = (ExecuterAdapter) executerList.getAdapter();
        if (adapter == null) {
            adapter = new ExecuterAdapter(R.layout.item_scene_add1_executer, scene.getExecuters());
            adapter.setOnItemLongClickListener((a, v, position) -> {
                showExecuterMenu(a, v, position);
                return true;
            });
            adapter.addChildClickViewIds(R.id.btn_upward, R.id.btn_downward);
            adapter.setOnItemChildClickListener((a, v, position) -> {
                moveExecuter(a, v, position);
            });
            executerList.setAdapter(adapter);
        } else {
            // onSceneLoaded replaces the scene with a new object, so when the adapter still holds
            // the old list it is handed the new one; otherwise the shared list was changed in
            // place and a notify is enough.
            if (adapter.getData() != scene.getExecuters()) {
                adapter.setNewData(scene.getExecuters());
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The downward button swaps the row with the next one and any other child button swaps it with
     * the previous one; Collections.swap throws for an index out of range, so this relies on the
     * end buttons being disabled.
     */
    private void moveExecuter(BaseQuickAdapter adapter, View view, int position) {
        int targetPosition;
        if (view.getId() == R.id.btn_downward) {
            targetPosition = position + 1;
        } else {
            targetPosition = position - 1;
        }
        Collections.swap(scene.getExecuters(), position, targetPosition);
        refreshExecuterList();
    }

    /**
     * Long-press menu whose ids 0 to 3 map to delete, replace, insert before and insert after in
     * onExecuterActionSelected.
     */
    private void showExecuterMenu(BaseQuickAdapter adapter, View v, int position) {
        Executer executer = (Executer) adapter.getItem(position);
        List<ChoiceItem2> menus = new ArrayList<>();
        menus.add(new ChoiceItem2(0, getString(R.string.del), true, false));
        menus.add(new ChoiceItem2(1, getString(R.string.replace), true, false));
        menus.add(new ChoiceItem2(2, getString(R.string.insert_before), true, false));
        menus.add(new ChoiceItem2(3, getString(R.string.insert_after), true, false));
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getExecuterName(executer))
                .setItems(menus)
                .setConfirmListener((items) -> {
                    onExecuterActionSelected(dialog, executer, items);
                })
                .show();
    }

    public final void showRoomPicker() {
        List<RoomBean> roomList = placeSettings.getRoomsAll(true);
        RoomDialog dialog = new RoomDialog(this, roomList);
        // The scene's current room is preselected in the dialog.
        dialog.setSelectedRoom(placeSettings.findRoom(scene.getRoom()))
                .setSelectListener(item -> {
                    onRoomSelected(dialog, item);
                })
                .show();
    }

    public final void showSpeedPicker() {
        // One choice per speed from 5 down to -5, with the current speed marked; onSpeedSelected
        // reads the chosen value back through getData.
        List<ChoiceItem> speeds = new ArrayList<>();
        speeds.add(new ChoiceItem(5, getString(R.string.scene_add1_speed5), scene.getTemplate().getSpeed() == 5));
        speeds.add(new ChoiceItem(4, getString(R.string.scene_add1_speed4), scene.getTemplate().getSpeed() == 4));
        speeds.add(new ChoiceItem(3, getString(R.string.scene_add1_speed3), scene.getTemplate().getSpeed() == 3));
        speeds.add(new ChoiceItem(2, getString(R.string.scene_add1_speed2), scene.getTemplate().getSpeed() == 2));
        speeds.add(new ChoiceItem(1, getString(R.string.scene_add1_speed1), scene.getTemplate().getSpeed() == 1));
        speeds.add(new ChoiceItem(0, getString(R.string.scene_add1_speed0), scene.getTemplate().getSpeed() == 0));
        speeds.add(new ChoiceItem(-1, getString(R.string.scene_add1_speed_1), scene.getTemplate().getSpeed() == -1));
        speeds.add(new ChoiceItem(-2, getString(R.string.scene_add1_speed_2), scene.getTemplate().getSpeed() == -2));
        speeds.add(new ChoiceItem(-3, getString(R.string.scene_add1_speed_3), scene.getTemplate().getSpeed() == -3));
        speeds.add(new ChoiceItem(-4, getString(R.string.scene_add1_speed_4), scene.getTemplate().getSpeed() == -4));
        speeds.add(new ChoiceItem(-5, getString(R.string.scene_add1_speed_5), scene.getTemplate().getSpeed() == -5));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.scene_add1_speed))
                .setItems(speeds)
                .setConfirmListener(items -> {
                    onSpeedSelected(dialog, items);
                })
                .show();
    }

    public final void showIntervalDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add1_interval))
                .setHint(getString(R.string.scene_add1_interval_hint))
                .setFilterLimit(5)
                .setInputText("" + scene.getTemplate().getLoopInterval())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Empty input or anything other than digits is rejected with a toast, so
                        // signs and decimals cannot be entered; the dialog stays open.
                        if (TextUtils.isEmpty(dialog.getInputText()) || !TextUtils.isDigitsOnly(dialog.getInputText())) {
                            showLongToastRes(R.string.err_scene_add1_interval);
                        } else {
                            dialog.dismiss();

                            KeyboardUtils.hideSoftInput(SceneAddTemplate1Activity.this);
                            // Valid input such as "30" sets the interval to 30 and redraws the
                            // form.
                            scene.getTemplate().setLoopInterval(Integer.parseInt(dialog.getInputText()));
                            refreshViews();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void showLoopDialog() {
        // An infinite count (0) opens with an empty field rather than "0"; entering 0 sets
        // infinite again.
        String content = "";
        if (scene.getTemplate().getLoopTimes() != 0) {
            content = "" + scene.getTemplate().getLoopTimes();
        }

        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add1_loop))
                .setHint(getString(R.string.scene_add1_loop_hint))
                .setFilterLimit(5)
                .setInputText(content)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText()) || !TextUtils.isDigitsOnly(dialog.getInputText())) {
                            showLongToastRes(R.string.err_scene_add1_loop);
                        } else {
                            dialog.dismiss();

                            KeyboardUtils.hideSoftInput(SceneAddTemplate1Activity.this);
                            scene.getTemplate().setLoopTimes(Integer.parseInt(dialog.getInputText()));
                            refreshViews();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs first, then the click is dispatched by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_speed:
                showSpeedPicker();
                break;
            case R.id.tv_interval:
                showIntervalDialog();
                break;
            case R.id.tv_loop:
                showLoopDialog();
                break;
            case R.id.btn_title_bar_action:
                saveScene();
                break;
            case R.id.btn_executer_add:
                // A null executer with index -1 means add mode, where new executers are appended
                // at the end.
                showDevicePicker(null, -1);
                break;
        }
    }

    public final void saveScene() {
        // An empty name stops the save with a toast before any request is sent.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showLongToastRes(R.string.err_scene_add_null_name);
            return;
        }
        scene.setName(nameEdit.getText().toString());

        // The loading dialog stays up until onSaveSuccess or showSaveError dismisses it.
        showLoadingDialog();
        // nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the token ranges from 1 to
        // MAX_VALUE - 1 and is never 0 or negative.
        saveToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveSeq = CenterCommands.saveScene(scene, saveToken);
        // A send failure goes through the same path as a reply with ret 1 and no data, which
        // offers a retry.
        if (saveSeq == -1) {
            showSaveError(1, null);
        }
    }

    private void onRoomSelected(RoomDialog dialog, RoomBean item) {
        new StringBuilder().append("onPositive: room=").append(item.getName());
        // Only the room id is stored; refreshViews looks its name up again in placeSettings.
        scene.setRoom(item.getId());
        refreshViews();
        dialog.dismiss();
    }

    private void onSpeedSelected(ChoiceDialog dialog, List<ChoiceItem> items) {
        // Only the first selected item is used.
        ChoiceItem item = items.get(0);
        scene.getTemplate().setSpeed((Integer)item.getData());
        refreshViews();
        dialog.dismiss();
    }

    private void onExecuterActionSelected(ChoiceDialog2 dialog, Executer executer, List<ChoiceItem2> items) {
        int menuId = items.get(0).getId();
        // The menu closes before acting, so the device picker opens over the activity itself.
        dialog.dismiss();
        if (menuId == 0) {
            // Deletes the executer object the menu was opened for from the shared list.
            scene.getExecuters().remove(executer);
            refreshExecuterList();
        } else if (menuId == 1) {
            // Replace mode edits the executer in place; the index is used only to scroll to it
            // afterwards.
            int index = indexOfExecuter(executer);
            showDevicePicker(executer, index);
        } else if (menuId == 2) {
            int index = indexOfExecuter(executer);
            // Insert before puts the new executers at the executer's index and pushes it down;
            // insert after, below, uses the index plus one.
            showDevicePicker(null, index);
        } else if (menuId == 3) {
            int index = indexOfExecuter(executer);
            showDevicePicker(null, index + 1);
        }
    }

    /**
     * A non-null item means replace mode: the picker allows a single choice and the item's device
     * is preselected. Every device already in the scene is also passed as selected.
     */
    public final void showDevicePicker(Executer item, int insertIndex) {
        List<DeviceBean> selected = new ArrayList<>();
        boolean singleSelect = false;
        if (item != null) {
            DeviceBean sorp = new DeviceBean(item.getSn());
            selected.add(sorp);
            singleSelect = true;
        }

        for (Executer executer : scene.getExecuters()) {
            DeviceBean device = new DeviceBean(executer.getSn());
            selected.add(device);
        }

        new ChoiceDeviceDialog(this, devices, selected,
                null, null, placeSettings)
                .setTypeFilter(1)
                .setAllowEmpty(false)
                .setSingleChoice(singleSelect)
                .setSelectListener(items -> {
                    applyDevices(insertIndex, item, items);
                })
                .show();
    }

    /**
     * With no executer, builds an op 1 executer from each chosen device and appends or inserts it;
     * otherwise copies serial, subgroup, type and room of the first chosen device onto the
     * existing executer.
     */
    private void applyDevices(int insertIndex, Executer executer, List<DeviceBean> items) {
        if (executer == null) {
            for (DeviceBean sorp : items) {
                Executer instruct = new Executer(1,
                        sorp.getDevType(),
                        sorp.getSn(),
                        sorp.getSubgroup(),
                        sorp.getRoom());
                // Index -1 appends; any other index inserts and advances, keeping the chosen
                // order. For example, index 2 with devices A and B puts A at 2 and B at 3 and
                // leaves the index at 4.
                if (insertIndex == -1) {
                    scene.getExecuters().add(instruct);
                } else {
                    scene.getExecuters().add(insertIndex, instruct);
                    insertIndex += 1;
                }
            }
        } else {
            DeviceBean sorp = items.get(0);
            executer.setSn(sorp.getSn());
            executer.setSubgroup(sorp.getSubgroup());
            executer.setDevType(sorp.getDevType());
            executer.setRoom(sorp.getRoom());
        }
        refreshExecuterList();
        // After appending, the list scrolls to its last row; otherwise it scrolls to insertIndex,
        // which points just past the inserted rows or at the replaced row.
        if (insertIndex == -1) {
            executerList.scrollToPosition(scene.getExecuters().size() - 1);
        } else {
            executerList.scrollToPosition(insertIndex);
        }
    }

    /**
     * Returns the position of the first executer for which isSameAs matches; if none matches, the
     * loop runs out and the list size is returned.
     */
    public int indexOfExecuter(Executer executer) {
        int index = 0;
        for (Executer item : scene.getExecuters()) {
            if (executer.isSameAs(item)) {
                break;
            }
            index += 1;
        }
        return index;
    }

    public final String getExecuterName(Executer executer) {
        String name = "";
        // Only device executers (op 1) get a name, resolved against the loaded devices; others
        // give an empty title.
        if (executer.getOp() == 1) {
            name = DeviceBean.resolveName(devices, executer.getSn());
        }
        return name;
    }

    @Override
    public boolean handleBack() {
        return confirmDiscardChanges();
    }

    /**
     * Returns true only when the scene differs from savedJson and the dialog is shown; its
     * positive button finishes the activity and its negative one keeps editing. With no changes it
     * returns false and back proceeds.
     */
    public final boolean confirmDiscardChanges() {
        if (!scene.isSameJson(savedJson)) {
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

    public final void loadScene() {
        // A saved scene is re-fetched and its reply arrives through onMqttMessage; an unsaved new
        // scene goes straight to device loading and takes its snapshot at once.
        if (scene.isSaved()) {
            showLoadingDialog();

            configSeq = CenterCommands.queryScene(scene.getId());
            if (configSeq == -1) {
                showLoadSceneError();
            }
        } else {
            loadDevices(0);

            savedJson = scene.toJson();
        }
    }

    /**
     * Retry runs loadScene again; the negative button leaves the activity, since the form cannot
     * work without the scene.
     */
    public final void showLoadSceneError() {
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
                }).show();
    }

    public final void onSceneLoaded(JSONObject data) {
        dismissLoadingDialog();

        new StringBuilder().append("getConfigSuccess: scene=").append(data.toString());
        // The server copy replaces the scene from the intent.
        scene = new Gson().fromJson(data.toString(), SceneBean.class);
        // In copy mode the id is reset to 0 and the name emptied so that saving creates a new
        // scene.
        if (editMode == 2) {
            scene.setId(0);
            scene.setName("");
            nameEdit.setText(scene.getName());
        }
        scene.clearInstructs();
        // The snapshot is taken after these changes, so the copy reset itself does not count as an
        // unsaved edit.
        savedJson = scene.toJson();

        // Devices are loaded after the scene so that executer serials can be resolved to names.
        loadDevices(0);
    }

    public final void loadDevices(int start) {
        showLoadingDialog();

        // Offset 0 starts over and clears earlier pages, so a retry does not duplicate devices;
        // later offsets append.
        if (start == 0) {
            devices.clear();
        }
        deviceSeq = CenterCommands.queryDevicesByType(start);
        if (deviceSeq == -1){
            showDeviceLoadError();
        }
    }

    /**
     * Retry restarts from the first page; the negative button only closes the dialog and leaves
     * whatever devices were loaded.
     */
    public final void showDeviceLoadError() {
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
                }).show();
    }

    /**
     * Called once the last page has arrived; refreshViews then redraws the form with executer
     * names resolvable.
     */
    public final void onAllDevicesLoaded() {
        dismissLoadingDialog();

        new StringBuilder().append("getDeviceSuccess: device=").append(devices.size());
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_template1);

        // initData must run before findTitleBarViews, which reads the scene name, and the views
        // must exist before refreshViews.
        initData();

        findTitleBarViews();
        setTitleBarClickListeners();

        // This first refresh shows the intent's data right away; loading the scene and devices
        // redraws it later.
        refreshViews();
        loadScene();
    }

    @Override
    public boolean onMqttMessage(int tag, String topic, JSONObject data) throws JSONException {
        // When the base class rejects the message, this handler stops and returns false.
        if (!super.onMqttMessage(tag, topic, data)) return false;

        int seq = data.getInt("seq");
        // A reply without "ret" is treated as ret 1, that is as a failure.
        int ret = data.has("ret") ? data.getInt("ret") : 1;
        if (seq == configSeq) {
            if (ret == 0) {
                onSceneLoaded(data.getJSONObject("data"));
            } else {
                showLoadSceneError();
            }
        } else if (seq == deviceSeq) {
            if (ret == 0) {
                JSONObject item_data = data.getJSONObject("data");

                // Pages are chained: with start 0, count 50 and total 120 the next request starts
                // at 50, then at 100, and after start 100 with count 20 next is 120, which is not
                // below the total, so loading ends.
                int start = item_data.getInt("start");
                int count = item_data.getInt("count");
                int total = item_data.getInt("total");
                List<DeviceBean> list = new Gson().fromJson(
                        item_data.getJSONArray("list").toString(),
                        new TypeToken<List<DeviceBean>>() {
                        }.getType());
                // A list that Gson parses as null is treated as a failed page.
                if (list == null) {
                    showDeviceLoadError();
                    return false;
                }
                devices.addAll(list);
                int next = start + count;
                if (next >= total) {
                    onAllDevicesLoaded();
                } else {
                    loadDevices(next);
                }
            } else {
                showDeviceLoadError();
                return false;
            }
        } else if (seq == saveSeq) {
            if (ret == 0) {
                // Once the save is accepted, the first poll goes out at once without a delay.
                pollSaveResult(false);
            } else {
                showSaveError(ret, null);
            }
        } else if (seq == pollSeq) {
            // A poll reply without a "data" object is not thrown; it leaves item_data null and
            // falls into the error branch.
            JSONObject item_data = null;
            try {
                item_data = data.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ret == 0 && item_data != null) {
                // A completed task reports the new id; otherwise the poll repeats after a delay
                // until the task completes or fails.
                if (item_data.getInt("completed") == 1) {
                    onSaveSuccess(item_data.getInt("id"));
                } else {
                    pollSaveResult(true);
                }
            } else {
                showSaveError(ret, item_data);
            }
        }
        // Any message the base class accepted returns true here, including ones whose seq matches
        // no pending request.
        return true;
    }

    /**
     * With ret 2 it reports a duplicate name and hides the buttons; otherwise an "exceptions"
     * array of serials produces a numbered device list, and with no array a generic message. Every
     * case except ret 2 offers a retry.
     */
    public final void showSaveError(int ret, JSONObject data) {
        dismissLoadingDialog();

        new StringBuilder().append("saveConfigFail: data=").append(data);
        JSONArray reasons = null;
        if (data != null) {
            try {
                reasons = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For ret 1 the id reported by the server is kept on the scene, so a retry saves with
            // that id.
            if (ret == 1) {
                try {
                    int id = data.getInt("id");
                    scene.setId(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String title;
        StringBuilder text = new StringBuilder();
        if (ret == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            text.append(getString(R.string.err_scene_add_exist_name));
        } else {
            if (reasons != null) {
                title = getString(R.string.err_scene_add_install_config_title);
                text.append(getString(R.string.err_scene_add_install_config_message));
                // For exceptions ["A", "B"] the text gets "1. " and A's name, then "2. " and B's
                // name, each on its own line; a serial not among the loaded devices is shown as
                // is.
                int i = 0;
                try {
                    for (i = 0; i < reasons.length(); i += 1) {
                        String sn = reasons.getString(i);
                        DeviceBean sorp = DeviceBean.findBySn(devices, sn);
                        String name = sn;
                        if (sorp != null) {
                            RoomBean room = placeSettings.findRoom(sorp.getRoom());
                            name = DeviceBean.describeLocation(room, sorp);
                        }
                        String number = i + 1 + ". ";
                        text.append(number + name + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                text.append(getString(R.string.err_scene_add_save_config_message));
                title = getString(R.string.err_scene_add_save_config_title);
            }
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(text.toString())
                .setDialogTitle(title)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        saveScene();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                });
        // Retry calls saveScene again, which draws a new token and sends a new save request.
        if (ret != 2) {
            dialog.setPositiveText(getString(R.string.retry));
        } else {
            dialog.setHideButtons(true);
        }
        dialog.show();
    }

    /**
     * With true it waits 2000 ms on the UI thread before polling; with false it sends the query
     * now. pollSeq is overwritten on each poll, so only the latest poll's reply is matched.
     */
    public final void pollSaveResult(boolean logsInterval) {
        if (logsInterval) {
            ThreadUtils.runOnUiThreadDelayed(() -> {
                pollSaveResult(false);
            }, 2000);
        } else {
            pollSeq = CenterCommands.querySceneTask(saveToken);
        }
    }

    public final void onSaveSuccess(int id) {
        dismissLoadingDialog();

        // The activity stays open after a successful save.
        showToastRes(R.string.scene_add_save_success, Gravity.CENTER, Toast.LENGTH_SHORT);
        scene.setId(id);
        // The snapshot is refreshed after the id is set, so going back no longer warns.
        savedJson = scene.toJson();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);

        // When the connection drops, lost scene and device queries show their retry dialogs, a
        // lost save counts as a failure with ret 1, and a lost poll is re-sent at once.
        if (seq == configSeq) {
            showLoadSceneError();
        } else if (seq == deviceSeq) {
            showDeviceLoadError();
        } else if (seq == saveSeq) {
            showSaveError(1, null);
        } else if (seq == pollSeq) {
            pollSaveResult(false);
        }
    }
}
