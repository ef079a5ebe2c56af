/*
 * Edits one scene: a list of executers, each either a single device picked by serial number or a
 * device group, and each holding an ordered list of instructs. The scene is shown as a sectioned
 * RecyclerView and saved to a central controller over MQTT. Startup is a strict chain: every
 * device page loads first, then the stored scene (only when it is already saved), then the device
 * groups, because executer labels and device types are looked up in the device list. Each
 * request's sequence id is kept in a field and matched in onMqttMessage. Saving is a send followed
 * by task polling every two seconds until the reply reports completion. A bottom popup edits one
 * draft instruct whose op decides which rows it shows, and savedSnapshot lets the back handler
 * warn about unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.entity.ListItem;

import popup.BottomPopup;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.center.command.CenterCommands;
import app.center.command.InputRangeUtils;
import app.center.command.LightLevelActions;
import app.center.command.RecyclerScreenshot;
import app.center.command.ResourceHelper;
import app.center.command.SwitchKeyHelper;
import app.center.command.TlvData;

import app.dialog.ChoiceDeviceDialog;
import app.dialog.ChoiceDialog;
import app.dialog.ChoiceDialog2;
import app.dialog.ChoiceSceneDialog;
import app.dialog.ColorPickerDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.LightControlDialog2;
import app.dialog.RoomDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SceneAddActivity extends BaseActivity implements BaseActivity.BackHandler,
        EasyPermissions.PermissionCallbacks {
    /**
     * Device groups from the last queryDeviceGroups reply. The field is null until that reply
     * arrives, and it is handed to the device chooser when an executer is added or edited.
     */
    public List<DeviceGroupBean> deviceGroups;
    /**
     * Other scenes of the place, parsed from the "scenes" intent extra. They are used to print the
     * name of a scene-trigger instruct (op 2) and to fill the scene chooser.
     */
    public List<SceneBean> scenes;
    public PlaceSettingsBean placeSettings;
    /**
     * Flattened rows for the adapter: one header per executer followed by its instruct rows. The
     * adapter is built on this very list, so buildItems clears and refills it in place instead of
     * creating a new one, and notifyDataSetChanged then shows the new rows.
     */
    public final List<SceneItem> items = new ArrayList<>();
    /**
     * Accumulates device pages. It is cleared only when a load starts at offset 0, is appended to
     * for later offsets, and is sorted once the last page has arrived.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Working scene that every dialog edits in place. It is replaced as a whole only by a scene
     * load or a confirmed paste.
     */
    public SceneBean scene;
    /**
     * Sequence ids of the requests in flight. Each is compared with the "seq" of incoming replies
     * and with the code of a lost connection. The value -1 means no request, or that the command
     * could not be sent.
     */
    public int getSceneRequest = -1;
    public int getDevicesRequest = -1;
    public int getDeviceGroupsRequest = -1;
    public int getPlayListRequest = -1;
    public int saveConfigRequest = -1;
    public int saveResultRequest = -1;
    /**
     * Random task id sent with the save command and reused by every poll that asks for the save's
     * result.
     */
    public int saveRequestId;

    /**
     * Play lists already fetched, keyed by device serial number. A device is queried again only
     * until one reply for it has been cached.
     */
    public final Map<String, JSONArray> playListCache = new HashMap<>();
    /**
     * Serial number and draft instruct waiting on the single outstanding play-list query. A newer
     * query overwrites both, so onPlayListLoaded always serves the most recent request.
     */
    public String pendingSn;
    public SceneBean.Instruct pendingInstruct;
    /**
     * Play row of the instruct popup that is open now, kept so that a track picked from a play
     * list arriving later can update it.
     */
    public TextView playText;

    public EditText nameEdit;
    public TextView roomText;
    public RecyclerView instructList = null;
    /**
     * Overlay that mirrors the executer whose rows are scrolled under the top edge. The tag of its
     * name view carries that header's adapter position.
     */
    public View instructHeader;
    public TextView executerNameText;
    public TextView executerRoomText;
    public SceneItemAdapter adapter = null;
    public ImageButton moreButton;
    public BottomPopup morePopup;
    /**
     * Read from the intent, default 0. The value 2 turns a loaded scene into a copy by clearing
     * its id and name.
     */
    public int editMode;
    /**
     * Executer whose instructs can be pasted into other executers of the same device type. It is
     * held by reference, so edits made to it before pasting are pasted too.
     */
    public SceneBean.Executer copiedExecuter = null;
    /**
     * Scene JSON as last loaded or saved. checkUnsavedChanges compares the working scene against
     * it.
     */
    public JSONObject savedSnapshot;


    /**
     * initData must run first because the views are filled from scene and placeSettings.
     * findTitleBarViews must run before setTitleBarClickListeners, which adds a decoration to
     * instructList and so needs it assigned. Loading then starts with devices, and the scene
     * itself is requested only after the last device page has arrived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();

        loadDevices(0);
    }

    /**
     * Parses the intent extras with Gson. Without a "scene" extra a blank SceneBean is used and
     * editMode keeps its default 0.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        scenes = (List<SceneBean>) new Gson().fromJson(getIntent().getStringExtra("scenes"), new TypeToken<List<SceneBean>>() {
        }.getType());
        if (getIntent().hasExtra("scene")) {
            scene = new Gson().fromJson(getIntent().getStringExtra("scene"), SceneBean.class);
            editMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean();
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Every id here routes to onClick. The scroll and add buttons act on the executer whose
        // header position the decoration stored in the overlay's tag.
        int[] ids = new int[]{
                R.id.tv_room,
                R.id.btn_executer_add,
                R.id.btn_scroll_top,
                R.id.btn_scroll_bottom,
                R.id.btn_instruct_add,
                R.id.btn_title_bar_action,
                R.id.btn_title_bar_action1
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        // Back presses go to handleBack, which can hold the activity open while the
        // unsaved-changes dialog decides whether to leave.
        setBackHandler(this);
        // Draws nothing itself. On each list draw it finds the section that owns the topmost
        // visible row and mirrors that executer into instructHeader. Example: row 0 is header A,
        // rows 1–3 are A's instructs and row 4 is header B. If row 2 is topmost, the walk stops at
        // 0 and the overlay shows A with tag 0. If row 4 is topmost, the real header is on screen,
        // so the overlay is hidden.
        instructList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);

                SceneItemAdapter adapter = (SceneItemAdapter) parent.getAdapter();
                // 获取顶层显示条目在Adapter中的位置
                int firstAdapterPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
                // 从该位置向上查找最近的头布局
                int pinnedHeaderPosition = -1;
                for (int position = firstAdapterPosition; position >= 0; position--) {
                    if (((SceneItem) adapter.getItem(position)).isHeader()) {
                        pinnedHeaderPosition = position;
                        break;
                    }
                }

                // 当具有悬浮组时，设置为显示状态，反之为隐藏
                if (pinnedHeaderPosition != firstAdapterPosition) {
                    instructHeader.setVisibility(View.VISIBLE);
                    // The scroll-top, scroll-bottom and add buttons read this tag to find the
                    // executer they act on.
                    executerNameText.setTag(pinnedHeaderPosition);
                    SceneItem item = (SceneItem) adapter.getItem(pinnedHeaderPosition);
                    // Same label helpers the real header uses, so the overlay matches the header
                    // it stands in for.
                    executerNameText.setText(getExecuterLabel(item.executer));
                    executerRoomText.setText(getExecuterRoomLabel(item.executer));
                } else {
                    instructHeader.setVisibility(View.GONE);
                }

                new StringBuilder().append("state.count=").append(state.getItemCount())
                        .append(",firstAdapterPosition=").append(firstAdapterPosition)
                        .append(", pinnedHeaderPosition=").append(pinnedHeaderPosition);
            }
        });
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.scene_add_title);

        setTitleBarTextAction(R.string.save);
        moreButton = setTitleBarAction1(R.drawable.ic_more_vert_white_24dp);
        moreButton.setContentDescription(getString(R.string.more));

        nameEdit = findViewById(R.id.et_name);
        roomText = findViewById(R.id.tv_room);
        instructHeader = findViewById(R.id.cl_instruct_header);
        executerNameText = findViewById(R.id.tv_name_executer);
        executerRoomText = findViewById(R.id.tv_room_executer);
        Button scrollTopButton = findViewById(R.id.btn_scroll_top);
        Button scrollBottomButton = findViewById(R.id.btn_scroll_bottom);
        Button instructAddButton = findViewById(R.id.btn_instruct_add);

        // The name and room come from the parsed scene. Typed name edits reach scene only when
        // saveScene copies them in.
        nameEdit.setText(scene.getName());
        roomText.setText(placeSettings.getRoomName(scene.getRoom()));
        instructList = findViewById(R.id.rv_instruct);
        // A vertical LinearLayoutManager is needed because scrollToTop and scrollToBottom cast the
        // layout manager to it.
        instructList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title bar brings the first executer back into view.
        instructList.smoothScrollToPosition(0);
    }

    @Override
    public boolean handleBack() {
        // Returning true consumes the back press while the dialog is shown; false lets the normal
        // back handling finish the screen.
        return checkUnsavedChanges();
    }

    /**
     * Rebuilds items from scene. Each header gets its executer index and accumulated time 0. Each
     * instruct row gets its index within the executer and the moment it starts, summed through
     * that executer's list.
     */
    public final List<SceneItem> buildItems() {
        items.clear();
        List<SceneBean.Executer> executers = scene.getExecuters();
        for (int i = 0; i < executers.size(); i++) {
            SceneBean.Executer executer = executers.get(i);
            items.add(new SceneItem(true, executer, executer, i, 0));
            List<SceneBean.Instruct> instructs = executer.getInstructs();
            // Running time for one executer. Each instruct adds its own delay once: op 11 skips
            // the first addition and is counted by the branch below. A counted loop also adds its
            // whole repeated span.
            int tTime = 0;
            for (int j = 0; j < instructs.size(); j++) {
                SceneBean.Instruct instruct = instructs.get(j);
                // 操作 11 为空动作，1 为循环
                if (instruct.getOp() != 11) {
                    tTime += instruct.getDelay();
                }
                if (instruct.getOp() == 1) {
                    if (instruct.getTimes() != 0) {
                        int cycleTime = 0;
                        // The repeated span runs from the instruct at index loop up to and
                        // including the loop itself. Example: delays 2 and 3, then a loop back to
                        // index 0 with delay 1 and times 2, give moments 2 and 5. The loop gets 6
                        // + (2+3+1)×2 = 18.
                        for (int k = instruct.getLoop(); k <= j; k++) {
                            SceneBean.Instruct loopInstruct = instructs.get(k);
                            cycleTime += loopInstruct.getDelay();
                        }
                        tTime += cycleTime * instruct.getTimes();
                    }
                } else if (instruct.getOp() == 11) {
                    tTime += instruct.getDelay();
                }
                items.add(new SceneItem(false, instruct, executer, j, tTime));
                // A loop with times 0 repeats forever, so nothing after it runs and later
                // instructs are not listed. showInstructDialog refuses to append behind such a
                // loop.
                if (instruct.getOp() == 1 && instruct.getTimes() == 0) {
                    break;
                }
            }
        }
        return items;
    }

    /**
     * Section adapter: headers use the executer layout passed to super, and instruct rows use the
     * layout set with setNormalLayout.
     */
    public class SceneItemAdapter extends BaseSectionQuickAdapter<SceneItem, BaseViewHolder> {

        public SceneItemAdapter(int layoutResId, int executerResId, List<SceneItem> data) {
            super(executerResId, data);
            setNormalLayout(layoutResId);
        }

        @Override
        public void convertHeader(BaseViewHolder holder, SceneItem item) {
            SceneBean.Executer executer = (SceneBean.Executer) item.getData();
            holder.setText(R.id.tv_room, getExecuterRoomLabel(executer));
            holder.setText(R.id.tv_name, getExecuterLabel(executer));
            Button pasteButton = holder.getView(R.id.btn_paste);
            if (copiedExecuter != null
                    && executer.getDevType() == copiedExecuter.getDevType()
                    && !executer.isSameAs(copiedExecuter)) {
                pasteButton.setVisibility(View.VISIBLE);
            } else {
                pasteButton.setVisibility(View.GONE);
            }
            Button copyButton = holder.getView(R.id.btn_copy);
            // Copying is offered only when there are instructs to copy.
            if (executer.getInstructs().size() > 0) {
                copyButton.setVisibility(View.VISIBLE);
            } else {
                copyButton.setVisibility(View.GONE);
            }
            // The bottom spacer is hidden on the very last row of the whole list.
            holder.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }

        /**
         * Maps each op to a title, a value and an argument text; an empty value or argument hides
         * its view. The instruct's delay gets its own view except for op 11, whose delay is
         * already shown as the value. Example: a kelvin instruct with tTime 3 and delay 5 shows
         * the kelvin value, the transition text for 3 and the delay text for 5.
         */
        @Override
        public void convert(BaseViewHolder holder, SceneItem item) {
            SceneBean.Instruct instruct = (SceneBean.Instruct) item.getData();
            String title, value, delay;
            if (instruct.getOp() == 1) {
                title = getString(R.string.scene_add_loop);
                // Loop targets are stored 0-based and shown 1-based, matching the row sequence
                // numbers; loop 0 prints "1".
                value = "" + (instruct.getLoop() + 1);
                // Times 0 is the forever loop, the same case that buildItems stops at.
                if (instruct.getTimes() == 0) {
                    delay = getString(R.string.scene_add_loop_forever);
                } else {
                    delay = getString(R.string.scene_add_loop_times, instruct.getTimes());
                }
            } else if (instruct.getOp() == 2) {
                title = getString(R.string.scene_add_action_scene);
                value = SceneBean.getNameById(scenes, instruct.getScene());
                delay = "";
            } else if (instruct.getOp() == 3) {
                // The key label is 1-based, with the device's relay name added when one is known.
                title = getDeviceKeyLabel(item.executer.getSn(), instruct.getButton());
                if (instruct.isStateOn()) {
                    value = getString(R.string.scene_add_action_button_open);
                } else {
                    value = getString(R.string.scene_add_action_button_close);
                }
                delay = "";
            } else if (instruct.getOp() == 4) {
                if (instruct.isOn()) {
                    title = getString(R.string.scene_add_on);
                } else {
                    title = getString(R.string.scene_add_off);
                }
                // Transition time text appears only when it is positive; the same rule holds for
                // level, kelvin and colour.
                if (instruct.getTTime() > 0) {
                    delay = getString(R.string.scene_add_tTime, instruct.getTTime());
                } else {
                    delay = "";
                }
                value = "";
            } else if (instruct.getOp() == 5) {
                title = getString(R.string.scene_add_action_level);
                value = LightLevelActions.formatRawPercent(instruct.getLevel());
                if (instruct.getTTime() > 0) {
                    delay = getString(R.string.scene_add_tTime, instruct.getTTime());
                } else {
                    delay = "";
                }
            } else if (instruct.getOp() == 6) {
                title = getString(R.string.scene_add_action_kelvin);
                value = getString(R.string.format_kelvin, instruct.getKelvin());
                if (instruct.getTTime() > 0) {
                    delay = getString(R.string.scene_add_tTime, instruct.getTTime());
                } else {
                    delay = "";
                }
            } else if (instruct.getOp() == 7) {
                title = getString(R.string.scene_add_action_color);
                value = getString(R.string.scene_add_rgb, ColorPickerDialog.toHex(instruct.getRgb()));
                if (instruct.getTTime() > 0) {
                    delay = getString(R.string.scene_add_tTime, instruct.getTTime());
                } else {
                    delay = "";
                }
            } else if (instruct.getOp() == 8) {
                // Any opened percent at or below 0 is shown as closing the curtain, with no value.
                if (instruct.getOpenedPercent() <= 0) {
                    title = getString(R.string.scene_add_curtain_close);
                    value = "";
                    delay = "";
                } else {
                    title = getString(R.string.scene_add_curtain_open);
                    value = "" + instruct.getOpenedPercent() + "%";
                    delay = "";
                }
            } else if (instruct.getOp() == 9) {
                title = getString(R.string.scene_add_action_power);
                if (instruct.isPowerOn()) {
                    value = getString(R.string.scene_add_power_on);
                } else {
                    value = getString(R.string.scene_add_power_off);
                }
                delay = "";
            } else if (instruct.getOp() == 11) {
                title = getString(R.string.scene_add_action_name_none);
                value = "" + instruct.getDelay();
                delay = "";
            } else if (instruct.getOp() == 12) {
                title = getString(R.string.scene_add_action_play);
                // Play -1 means no track was chosen, so no name is printed.
                if (instruct.getPlay() == -1) {
                    value = "";
                    delay = "";
                } else {
                    value = instruct.getName();
                    delay = "";
                }
            } else if (instruct.getOp() == 13) {
                title = getString(R.string.scene_add_action_shift_time);
                value = getString(R.string.scene_add_action_shift_time_value, instruct.getShiftTime());
                delay = "";
            } else if (instruct.getOp() == 14) {
                title = getString(R.string.scene_add_action_volume);
                // The volume is stored as a fraction by showVolumeDialog and formatted by
                // InputRangeUtils before the percent sign is added.
                value = InputRangeUtils.formatPercent(instruct.getVolume()) + "%";
                delay = "";
            } else if (instruct.getOp() == 15) {
                title = getString(R.string.scene_add_action_pause);
                value = "";
                delay = "";
            } else if (instruct.getOp() == 16) {
                title = getString(R.string.scene_add_action_serial_data);
                value = instruct.getText();
                delay = "";
            } else {
                title = "";
                value = "";
                delay = "";
            }
            // The sequence number is 1-based within the executer and restarts at 1 under each
            // header.
            holder.setText(R.id.tv_seq, "" + (item.position + 1));
            TextView delayText = holder.findView(R.id.tv_arg);
            if (TextUtils.isEmpty(delay)) {
                delayText.setVisibility(View.GONE);
            } else {
                delayText.setVisibility(View.VISIBLE);
                delayText.setText(delay);
            }
            if (TextUtils.isEmpty(value)) {
                holder.setGone(R.id.tv_instruct_value, true);
            } else {
                holder.setGone(R.id.tv_instruct_value, false);
                holder.setText(R.id.tv_instruct_value, value);
            }
            holder.setText(R.id.tv_instruct, title);
            // Start moment computed by buildItems, formatted by InputRangeUtils.
            holder.setText(R.id.tv_moment, getString(R.string.scene_add_moment, InputRangeUtils.formatTime(item.accumulatedTime)));
            // Op 11 already shows its delay as the value, so the separate delay view stays hidden
            // for it.
            if (instruct.getDelay() > 0 && instruct.getOp() != 11) {
                holder.setGone(R.id.tv_delay, false);
                holder.setText(R.id.tv_delay, getString(R.string.scene_add_delay, instruct.getDelay()));
            } else {
                holder.setGone(R.id.tv_delay, true);
            }
            holder.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }

    /**
     * Returns false when the base handler returns false; otherwise it routes the reply by its
     * "seq" to the request that sent it. A reply without "ret" counts as error 1, so it fails like
     * any other non-zero code.
     */
    @Override
    public boolean onMqttMessage(int code, String topic, JSONObject jMsg) throws JSONException {
        if (!super.onMqttMessage(code, topic, jMsg)) {
            return false;
        }
        int seq = jMsg.getInt("seq");
        int errcode;
        if (jMsg.has("ret")) {
            errcode = jMsg.getInt("ret");
        } else {
            errcode = 1;
        }
        if (seq == getSceneRequest) {
            if (errcode != 0) {
                showGetSceneError();
            } else {
                // The scene arrives under "data" and is handled by onSceneLoaded.
                onSceneLoaded(jMsg.getJSONObject("data"));
            }
        } else if (seq == getDevicesRequest) {
            // A failed page stops the paging. The error dialog's retry starts again from offset 0.
            if (errcode != 0) {
                showLoadDevicesError();
                return false;
            }
            JSONObject jData = jMsg.getJSONObject("data");
            // The next offset is start + count. Example: with total 1200 and pages of up to 999,
            // the first reply has start 0 and count 999, so page two is requested at 999. Its
            // count of 201 reaches 1200 and ends the loop.
            int start = jData.getInt("start");
            int count = jData.getInt("count");
            int total = jData.getInt("total");
            List<DeviceBean> deviceList = (List<DeviceBean>) new Gson().fromJson(jData.getJSONArray("list").toString(),
                    new TypeToken<List<DeviceBean>>() {
                    }.getType());
            if (deviceList == null) {
                showLoadDevicesError();
                return false;
            }
            devices.addAll(deviceList);
            start += count;
            if (start >= total) {
                // DeviceBean排序
                DeviceBean.sortDevices(devices);
                // Only the complete, sorted list moves startup on to loading the scene.
                onDevicesLoaded();
            } else {
                loadDevices(start);
            }
        } else if (seq == getDeviceGroupsRequest) {
            if (errcode != 0) {
                showDeviceGroupsError();
            } else {
                // Groups arrive as a bare array under "data".
                onDeviceGroupsLoaded(jMsg.getJSONArray("data"));
            }
        } else if (seq == getPlayListRequest) {
            if (errcode != 0) {
                showPlayListError(errcode);
            } else {
                // Track names arrive under data.names, and their indexes become instruct play
                // values.
                onPlayListLoaded(jMsg.getJSONObject("data").getJSONArray("names"));
            }
        } else if (seq == saveConfigRequest) {
            if (errcode != 0) {
                showSaveError(errcode, null);
            } else {
                // Acceptance of the save only starts a task. Its result is fetched with
                // querySceneTask using saveRequestId.
                pollSaveResult(false);
            }
        } else if (seq == saveResultRequest) {
            // A reply without "data" is logged and then handled as a failure below.
            JSONObject jData = null;
            try {
                jData = jMsg.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (errcode != 0 || jData == null) {
                showSaveError(errcode, jData);
            } else if (jData.getInt("completed") == 1) {
                // A finished task returns the scene id, which onSaveSuccess adopts.
                onSaveSuccess(jData.getInt("id"));
            } else {
                // The task has not finished yet, so it is asked about again after a pause.
                pollSaveResult(true);
            }
        }
        return true;
    }

    /**
     * The code is matched like a reply's seq. Lost loading requests show their error dialogs and a
     * lost save counts as error 1. A lost result poll is simply sent again at once.
     */
    @Override
    public void onMqttConnectionLost(int code) {
        super.onMqttConnectionLost(code);
        if (code == getSceneRequest) {
            showGetSceneError();
        } else if (code == getDevicesRequest) {
            showLoadDevicesError();
        } else if (code == getDeviceGroupsRequest) {
            showDeviceGroupsError();
        } else if (code == getPlayListRequest) {
            showPlayListError(-2);
        } else if (code == saveConfigRequest) {
            showSaveError(1, null);
        } else if (code == saveResultRequest) {
            pollSaveResult(false);
        }
    }

    /**
     * Runs once the device list is complete. A saved scene is fetched and handled in
     * onSceneLoaded. An unsaved one keeps the blank or passed-in scene, moves straight on to the
     * groups, and is snapshotted as the baseline for the dirty check.
     */
    public final void loadScene() {
        if (scene.isSaved()) {
            // 已保存，读取
            showLoadingDialog();
            getSceneRequest = CenterCommands.queryScene(scene.getId());
            if (getSceneRequest == -1) {
                showGetSceneError();
            }
        } else {
            // 未保存，无需读取
            requestDeviceGroups();
            savedSnapshot = scene.toJson();
        }
    }

    /**
     * Retry repeats loadScene; back closes the screen.
     */
    public final void showGetSceneError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(SceneAddActivity.this);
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

    /**
     * Replaces the working scene with the reply, fills in missing device types, applies copy mode,
     * snapshots the result, draws it, and then requests the groups.
     */
    public final void onSceneLoaded(JSONObject jData) {
        dismissLoadingDialog();
        new StringBuilder().append("getConfigSuccess: scene=").append(jData.toString());
        scene = new Gson().fromJson(jData.toString(), SceneBean.class);
        for (SceneBean.Executer executer : scene.getExecuters()) {
            // Device executers stored with devType 0 take their type from the loaded device list.
            // That type picks the instruct chooser in showInstructDialog, and a serial number
            // missing from the list keeps 0.
            if (executer.getOp() == 1 && executer.getDevType() == 0) {
                // 根据 Sn 从设备列表获取 devType
                DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
                if (device != null) {
                    executer.setDevType(device.getDevType());
                    continue;
                }
                new StringBuilder().append("Invalid device: sn=").append(executer.getSn());
            }
        }
        // Copy mode clears the id and the name. saveScene rejects an empty name, so a new one must
        // be typed before saving. The snapshot below is taken afterwards, so an untouched copy is
        // not reported as unsaved.
        if (editMode == 2) {
            // 重置 id 和 name
            scene.setId(0);
            scene.setName("");
            nameEdit.setText(scene.getName());
        }
        savedSnapshot = scene.toJson();
        // Draws the scene now that devices are known, so labels and rooms resolve.
        refreshList();

        requestDeviceGroups();
    }

    /**
     * Requests one page of up to 999 devices of types 1, 2, 3, 5 and 6, the same types that have
     * an instruct chooser in showInstructDialog. Offset 0 starts a fresh list and later offsets
     * append to it.
     */
    public final void loadDevices(int start) {
        showLoadingDialog();
        if (start == 0) {
            devices.clear();
        }
        List<Integer> devTypes = new ArrayList<>();
        devTypes.add(1);
        devTypes.add(2);
        devTypes.add(3);
        devTypes.add(5);
        devTypes.add(6);
        // The reply, matched by this id in onMqttMessage, either requests the next page or
        // finishes the load.
        getDevicesRequest = CenterCommands.queryDevicePage(start, 999, null, devTypes, null);
        if (getDevicesRequest == -1) {
            showLoadDevicesError();
        }
    }

    /**
     * Retry reloads every page from offset 0, discarding pages already received. The other button
     * only closes the dialog, leaving the screen without a scene load.
     */
    public final void showLoadDevicesError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(SceneAddActivity.this);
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

    /**
     * The scene is requested only once the full device list is in place, because onSceneLoaded
     * looks devices up in it.
     */
    public final void onDevicesLoaded() {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceSuccess: device=").append(devices.size());
        loadScene();
    }

    /**
     * Last step of startup. A failure offers a retry that repeats only this request.
     */
    public final void requestDeviceGroups() {
        showLoadingDialog();
        getDeviceGroupsRequest = CenterCommands.queryDeviceGroups();
        if (getDeviceGroupsRequest == -1) {
            showDeviceGroupsError();
        }
    }

    public final void showDeviceGroupsError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(SceneAddActivity.this);
        dialog.setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setDialogTitle(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        requestDeviceGroups();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Replaces deviceGroups. Nothing is redrawn, since groups are only used when the device
     * chooser opens.
     */
    public final void onDeviceGroupsLoaded(JSONArray jData) {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceGroupsSuccess: deviceGroups=").append(jData.toString());
        deviceGroups = (List<DeviceGroupBean>) new Gson().fromJson(jData.toString(),
                new TypeToken<List<DeviceGroupBean>>() {
                }.getType());
    }

    /**
     * Op 1 names a single device found by serial number in the device list. Op 2 names a group
     * through placeSettings by device type and subgroup. Any other op gives an empty label.
     */
    public final String getExecuterLabel(SceneBean.Executer executer) {
        String executerName = "";
        if (executer.getOp() == 1) {
            executerName = DeviceBean.resolveName(devices, executer.getSn());
        } else if (executer.getOp() == 2) {
            String targetName = placeSettings.getTargetName(executer.getDevType(), executer.getSubgroup());
            executerName = targetName;
        }
        return executerName;
    }

    /**
     * A device executer takes the room of the device itself, or empty when the device is not in
     * the list. A group executer uses the room stored on it.
     */
    public final String getExecuterRoomLabel(SceneBean.Executer executer) {
        String roomName = "";
        if (executer.getOp() == 1) {
            DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
            if (device != null) {
                roomName = placeSettings.getRoomName(device.getRoom());
            }
        } else if (executer.getOp() == 2) {
            roomName = placeSettings.getRoomName(executer.getRoom());
        }
        return roomName;
    }

    /**
     * Builds a 1-based key label, so index 0 becomes key 1. When the device is known and its relay
     * name for that index is not empty, the name is added in parentheses.
     */
    public final String getDeviceKeyLabel(String sn, int index) {
        String label = getString(R.string.scene_add_action_key_value, index + 1);
        DeviceBean device = DeviceBean.findBySn(devices, sn);
        if (device != null) {
            String deviceKeyName = device.getRelayName(index);
            if (!TextUtils.isEmpty(deviceKeyName)) {
                label += "(" + deviceKeyName + ")";
            }
        }
        return label;
    }

    /**
     * Returns the cached list, or null after sending a query. A caller must stop on null;
     * onPlayListLoaded later shows the list. If the query cannot be sent, a toast appears and no
     * loading dialog is shown.
     */
    public JSONArray getPlayListFor(String sn) {
        JSONArray array = playListCache.get(sn);
        if (array != null) {
            return array;
        }

        pendingSn = sn;
        getPlayListRequest = CenterCommands.queryPlayList(sn);
        if (getPlayListRequest == -1) {
            showPlayListError(-1);
        } else {
            showLoadingDialog();
        }
        return null;
    }

    /**
     * The code is only logged; every failure shows the same toast.
     */
    public final void showPlayListError(int code) {
        dismissLoadingDialog();
        new StringBuilder().append("getIMusic1PlayListFail: err=").append(code);
        showLongToast(ResourceHelper.getString(this, R.string.err_scene_add_get_play_list));
    }

    /**
     * Caches the list under pendingSn and opens the chooser for pendingInstruct, so both must
     * still describe the request that was sent.
     */
    public final void onPlayListLoaded(JSONArray jData) {
        dismissLoadingDialog();
        new StringBuilder().append("getIMusic1PlayListSuccess: playList=").append(jData.toString());
        playListCache.put(pendingSn, jData);
        showPlayList(jData, pendingInstruct);
    }

    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(Arrays.toString(perms.toArray()));
        // A denial only shows a notice; the image is not saved.
        showLongToastRes(R.string.perm_album_failed_message);
    }

    /**
     * Granting the storage permission resumes the image export that asked for it.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (perms != null && perms.size() > 0) {
            new StringBuilder().append("onPermissionsGranted: All = ").append(Arrays.toString(perms.toArray()));
            saveImage();
        } else {
            new StringBuilder().append("onPermissionsGranted: Some =").append(Arrays.toString(perms.toArray()));
        }
    }

    /**
     * Central click router for the title bar, the overlay buttons, the room row and the actions in
     * the more popup. Popup actions close the popup before acting.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_title_bar_action: {
                saveScene();
                break;
            }
            case R.id.btn_title_bar_action1: {
                showMorePopup();
                break;
            }
            case R.id.tv_copy: {
                hideMorePopup();
                copySceneToClipboard();
                break;
            }
            case R.id.tv_paste: {
                hideMorePopup();
                pasteScene();
                break;
            }
            case R.id.tv_room: {
                showRoomDialog();
                break;
            }
            case R.id.tv_save_image: {
                hideMorePopup();
                saveImage();
                break;
            }
            case R.id.btn_scroll_top: {
                scrollToTop((int) executerNameText.getTag());
                break;
            }
            case R.id.btn_scroll_bottom: {
                // Header position plus instruct count is the adapter position of the executer's
                // last row when every instruct is listed. Example: a header at 4 with 3 instructs
                // gives 7.
                int position = (int) executerNameText.getTag();
                SceneItem item = (SceneItem) adapter.getItem(position);
                int count = item.executer.getInstructs().size();
                scrollToBottom(position + count);
                break;
            }
            case R.id.btn_instruct_add: {
                // Appending puts the new row at header position + instruct count + 1, which
                // becomes the scroll target after OK is pressed.
                int position = (int) executerNameText.getTag();
                SceneItem item = (SceneItem) adapter.getItem(position);
                SceneBean.Executer executer = item.executer;
                showInstructDialog(executer, 1,
                        -1, position + executer.getInstructs().size() + 1);
                break;
            }
            case R.id.btn_executer_add: {
                // A null executer tells the chooser flow to add new executers instead of editing
                // one.
                showExecuterDialog(null);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads the clipboard's first item as scene JSON. Anything that is not plain text, is empty,
     * or does not parse shows a failure notice. A parsed scene takes the current id and room, so
     * it replaces this scene's contents but not its identity. It becomes the working scene only
     * after confirmation, and saveScene still takes the name from the edit box.
     */
    public final void pasteScene() {
        SceneBean pasteScene = null;
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager.hasPrimaryClip()
                && manager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clipData = manager.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence text = item.getText();
            if (text != null && !TextUtils.isEmpty(text.toString())) {
                try {
                    pasteScene = new Gson().fromJson(text.toString(), SceneBean.class);
                } catch (JsonSyntaxException ignored) {
                }
            }
        }
        if (pasteScene == null) {
            new CommonDialog(this).setHideButtons(true)
                    .setMessage(getString(R.string.scene_add_more_paste_fail_message))
                    .setDialogTitle(getString(R.string.scene_add_more_paste_fail_title))
                    .show();
        } else {
            pasteScene.setId(scene.getId());
            pasteScene.setRoom(scene.getRoom());
            CommonDialog dialog = new CommonDialog(this);
            SceneBean finalPasteScene = pasteScene;
            dialog.setMessage(getString(R.string.scene_add_more_paste_confirm_message))
                    .setDialogTitle(getString(R.string.tips))
                    .setPositiveText(getString(R.string.go_on))
                    .setHideButtons(false)
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            scene = finalPasteScene;
                            refreshList();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Without storage permission it asks for it under request code 110 and returns, and
     * onPermissionsGranted calls this again. Otherwise it captures instructList into a bitmap with
     * a white background and saves it as a JPEG into an album named after the app.
     */
    public final void saveImage() {
        if (!EasyPermissions.hasPermissions(this, storagePermissions)) {
            new StringBuilder().append("not permissions:").append(Arrays.toString(storagePermissions));
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 110, storagePermissions)
                    .setRationale(R.string.perm_album_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());
            return;
        }
        int color = getColor(R.color.white);
        Bitmap bitmap = RecyclerScreenshot.captureRecyclerView(instructList, color);
        File file = ImageUtils.save2Album(bitmap, getString(R.string.app_name), Bitmap.CompressFormat.JPEG);
        new StringBuilder().append("saveImage: success=").append(file != null);
        showLongToastRes(R.string.scene_add_more_save_image_success);
    }

    /**
     * Permission that saveImage checks before writing the picture into the album.
     */
    public final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Refuses an empty name, copies the typed name into the scene, and sends it with a fresh task
     * id. nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so after +1 the id is never 0. The
     * loading dialog stays up through the acknowledgement and every poll, until onSaveSuccess or
     * showSaveError dismisses it.
     */
    public final void saveScene() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showLongToastRes(R.string.err_scene_add_null_name);
            return;
        }
        scene.setName(nameEdit.getText().toString());
        showLoadingDialog();
        saveRequestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveConfigRequest = CenterCommands.saveScene(scene, saveRequestId);
        if (saveConfigRequest == -1) {
            showSaveError(1, null);
        }
    }

    /**
     * Returns true, keeping the activity open, when the scene's JSON differs from savedSnapshot
     * and the dialog is shown; its positive button leaves without saving. Returns false when
     * nothing changed, letting the back press go through.
     */
    public final boolean checkUnsavedChanges() {
        if (!scene.isSameJson(savedSnapshot)) {
            CommonDialog dialog = new CommonDialog(SceneAddActivity.this);
            dialog.setDialogTitle(getString(R.string.scene_add_not_saved_title))
                    .setMessage(getString(R.string.scene_add_not_saved_message))
                    .setPositiveText(getString(R.string.no_save))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            SceneAddActivity.this.finish();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Builds the message by case. Code 2 means the name already exists, and the dialog has no
     * buttons. An "exceptions" array lists the named devices, numbered from 1. Anything else gets
     * a generic message. Every case except code 2 offers a retry that runs saveScene again.
     */
    public final void showSaveError(int code, JSONObject jData) {
        dismissLoadingDialog();
        new StringBuilder().append("saveConfigFail: data=").append(jData);
        JSONArray exceptions = null;
        if (jData != null) {
            try {
                exceptions = jData.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With code 1 the reply's id is adopted, so a retry saves under the id the controller
            // returned.
            if (code == 1) {
                try {
                    int sceneId = jData.getInt("id");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        StringBuilder message = new StringBuilder();
        String dialogTitle;
        if (code == 2) {
            dialogTitle = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));
        } else if (exceptions != null) {
            dialogTitle = getString(R.string.err_scene_add_install_config_title);
            message.append(getString(R.string.err_scene_add_install_config_message));
            try {
                for (int i = 0; i < exceptions.length(); i++) {
                    String sn = exceptions.getString(i);
                    // Serial numbers are turned into device names through the loaded device list.
                    String deviceName = DeviceBean.resolveName(devices, sn);
                    message.append((i + 1) + ". " + deviceName + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            dialogTitle = getString(R.string.err_scene_add_save_config_title);
        }
        CommonDialog dialog = new CommonDialog(SceneAddActivity.this);
        dialog.setMessage(message.toString())
                .setDialogTitle(dialogTitle)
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
        if (code != 2) {
            dialog.setPositiveText(getString(R.string.retry));
        } else {
            dialog.setHideButtons(true);
        }
        dialog.show();
    }

    /**
     * With deld true it waits 2 seconds on the UI thread before querying; with false it queries at
     * once. Each unfinished reply comes back here, so polling repeats until "completed" is 1 or an
     * error ends it.
     */
    public final void pollSaveResult(boolean deld) {
        if (deld) {
            ThreadUtils.runOnUiThreadDelayed(this::pollSaveResultDelayed, 2000L);
        } else {
            saveResultRequest = CenterCommands.querySceneTask(saveRequestId);
        }
    }

    private void pollSaveResultDelayed() {
        pollSaveResult(false);
    }

    /**
     * The returned id is adopted and the snapshot retaken, so the back press no longer warns and
     * later saves target this scene.
     */
    public final void onSaveSuccess(int id) {
        dismissLoadingDialog();
        showShortToastRes(R.string.scene_add_save_success);
        scene.setId(id);
        savedSnapshot = scene.toJson();
    }

    /**
     * Scrolls so the end of an executer's rows is near the bottom of the screen, using the first
     * and last rows that are visible now.
     */
    public final void scrollToBottom(int position) {
        ViewGroup group = instructList;
        View lastChild = group.getChildAt(group.getChildCount() - 1);
        int lastPosition = instructList.getChildAdapterPosition(lastChild);
        View firstChild = instructList.getChildAt(0);
        int firstPosition = instructList.getChildAdapterPosition(firstChild);
        new StringBuilder().append("scrollToBottomInstruct:first=").append(firstPosition).append(",last=").append(lastPosition)
                .append(",pos=").append(position);
        // The row after the executer's last row, which is the next header, clamped to the last
        // adapter position.
        int target = position + 1;
        if (target > adapter.getItemCount() - 1) {
            target = adapter.getItemCount() - 1;
        }
        // When the target is already above the last visible row, the list is shifted so the target
        // sits near the bottom. Example: first visible 10, last 20 and target 15 give top 10 - 5 +
        // 1 = 6, clamped at 0. Otherwise Integer.MIN_VALUE is LinearLayoutManager's invalid-offset
        // value, so the list only scrolls far enough to bring the target into view.
        if (target < lastPosition) {
            // 目标已显示时，整体上移使其位于底部
            int top = firstPosition - (lastPosition - target) + 1;
            int topPosition = top < 0 ? 0 : top;
            ((LinearLayoutManager) instructList.getLayoutManager()).scrollToPositionWithOffset(topPosition, 0);
        } else {
            ((LinearLayoutManager) instructList.getLayoutManager()).scrollToPositionWithOffset(target, Integer.MIN_VALUE);
        }
    }

    /**
     * Puts the given header flush with the top of the list.
     */
    public final void scrollToTop(int position) {
        ((LinearLayoutManager) instructList.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Picking a room updates the scene and the room text at once, and it counts as an unsaved
     * change until the next save.
     */
    public final void showRoomDialog() {
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRoomsAll(true));
        dialog.setSelectedRoom(placeSettings.findRoom(scene.getRoom()))
                .setSelectListener((RoomBean result) -> {
                    new StringBuilder().append("choiceRoom:onPositive: room=").append(result.getName());
                    scene.setRoom(result.getId());
                    roomText.setText(result.getName());
                    dialog.dismiss();
                }).show();
    }

    public final void hideMorePopup() {
        morePopup.dismiss();
    }

    /**
     * Copies the whole scene as plain-text JSON, the same format pasteScene reads back.
     */
    public final void copySceneToClipboard() {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", scene.toJson().toString());
        manager.setPrimaryClip(clipData);
        showLongToastRes(R.string.scene_add_more_copy_success);
        // Clearing the focus keeps the name field from holding focus after the toast.
        nameEdit.clearFocus();
    }

    /**
     * The popup's three actions call onClick. The popup is not focusable, and a touch outside it
     * dismisses it.
     */
    public final void showMorePopup() {
        View view = View.inflate(this, R.layout.ppw_scene_add_actions, null);
        int[] ids = new int[]{
                R.id.tv_save_image,
                R.id.tv_copy,
                R.id.tv_paste
        };
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        morePopup = new BottomPopup.BottomPopupBuilder(this)
                .setView(view)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .build().showAsDropDown(moreButton, 0, 0);
        morePopup.getPopupWindow().setOnDismissListener(() -> onMorePopupDismissed());
    }

    private void onMorePopupDismissed() {
        morePopup.dismiss();
    }

    /**
     * Toggles the empty placeholder, then either creates the adapter on first use or refills items
     * and redraws. The adapter is created lazily because an unsaved scene draws nothing until its
     * first executer is added.
     */
    public final void refreshList() {
        if (scene.getExecuters().size() == 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            instructList.setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            instructList.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.tv_instruct);
        adapter = (SceneItemAdapter) instructList.getAdapter();
        if (adapter == null) {
            adapter = new SceneItemAdapter(R.layout.item_scene_add_instruct, R.layout.item_scene_add_executer,
                    buildItems());
            // Header child views: the executer area, add, delete, copy and paste buttons, all
            // handled by onItemButtonClick.
            adapter.addChildClickViewIds(R.id.view_executer, R.id.btn_add, R.id.btn_del,
                    R.id.btn_copy, R.id.btn_paste);
            // Long presses on any text of an instruct row open the row menu; returning true
            // consumes them.
            adapter.addChildLongClickViewIds(R.id.tv_seq, R.id.tv_instruct, R.id.tv_instruct_value,
                    R.id.tv_arg, R.id.tv_moment, R.id.tv_delay);
            adapter.setOnItemChildClickListener((adapter, view, position) -> {
                onItemButtonClick(adapter, view, position);
            });
            adapter.setOnItemChildLongClickListener((adapter, view, position) -> {
                showItemMenu(adapter, view, position);
                return true;
            });
            instructList.setAdapter(adapter);
        } else {
            buildItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles header buttons, looking the executer up through the row at the clicked adapter
     * position.
     */
    private void onItemButtonClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.view_executer) {
            showExecuterDialog(((SceneItem) adapter.getItem(position)).executer);
        } else if (view.getId() == R.id.btn_copy) {
            // Only a reference is stored. Redrawing every header shows the paste button on
            // executers of the same device type.
            copiedExecuter = ((SceneItem) adapter.getItem(position)).executer;
            this.adapter.notifyDataSetChanged();
            showShortToastRes(R.string.scene_add_instruct_copied);
        } else if (view.getId() == R.id.btn_paste) {
            SceneBean.Executer executer = ((SceneItem) adapter.getItem(position)).executer;
            executer.getInstructs().clear();
            // Each instruct is copied into a fresh Instruct object, so source and target hold
            // separate objects afterwards.
            for (SceneBean.Instruct instruct : copiedExecuter.getInstructs()) {
                SceneBean.Instruct ins = new SceneBean.Instruct(0);
                ins.assignFrom(instruct);
                executer.getInstructs().add(ins);
            }
            refreshList();
            showShortToastRes(R.string.scene_add_instruct_pasted);
        } else if (view.getId() == R.id.btn_add) {
            SceneBean.Executer executer = ((SceneItem) adapter.getItem(position)).executer;
            showInstructDialog(executer, 1, -1,
                    position + executer.getInstructs().size() + 1);
        } else if (view.getId() == R.id.btn_del) {
            SceneBean.Executer executer = ((SceneItem) adapter.getItem(position)).executer;
            // An executer without instructs is removed without asking. Otherwise a confirmation
            // dialog names it first.
            if (executer.getInstructs().size() == 0) {
                // A removed executer can no longer be the paste source, so the copy is dropped.
                if (executer.isSameAs(copiedExecuter)) {
                    copiedExecuter = null;
                }
                scene.getExecuters().remove(executer);
                refreshList();
                return;
            }
            CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage(getString(R.string.scene_add_action_del_device_message,
                    getExecuterLabel(executer)))
                    .setDialogTitle(getString(R.string.scene_add_action_del_device_title))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            if (executer.isSameAs(copiedExecuter)) {
                                copiedExecuter = null;
                            }
                            scene.getExecuters().remove(executer);
                            refreshList();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * With no executer, one new executer is added per selected device: op 2 for groups and op 1
     * for single devices. When editing, the first selection replaces the executer's target, type
     * and room, while its instructs are kept.
     */
    private void onDevicesSelected(SceneBean.Executer executer, List<DeviceBean> selectedDevices) {
        if (executer == null) {
            int op;
            for (DeviceBean device : selectedDevices) {
                if (device.isGroup()) {
                    op = 2;
                } else {
                    op = 1;
                }
                scene.getExecuters().add(new SceneBean.Executer(op,
                        device.getDevType(), device.getSn(), device.getSubgroup(), device.getRoom()));
            }
        } else {
            DeviceBean device = selectedDevices.get(0);
            if (device.isGroup()) {
                executer.setOp(2);
            } else {
                executer.setOp(1);
            }
            executer.setSn(device.getSn());
            executer.setSubgroup(device.getSubgroup());
            executer.setDevType(device.getDevType());
            executer.setRoom(device.getRoom());
        }
        refreshList();
        if (executer == null) {
            // New executers go to the end, so the list scrolls to its last row.
            instructList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * When editing, the executer's own target comes first, its device type and op are passed as
     * the type and state filters, and the chooser is single-choice. A new executer passes 0 for
     * both filters and allows several picks. Every existing executer's target is also passed in,
     * so the edited one appears twice. A device is described by serial number, a group by device
     * type, room and subgroup.
     */
    public final void showExecuterDialog(SceneBean.Executer executer) {
        List<DeviceBean> selectedDevices = new ArrayList<>();
        boolean showGroups = false;
        int devType = 0;
        int state = 0;
        if (executer != null) {
            devType = executer.getDevType();
            state = executer.getOp();
            if (state == 1) {
                selectedDevices.add(new DeviceBean(executer.getSn()));
            } else {
                selectedDevices.add(new DeviceBean(executer.getDevType(), executer.getRoom(), executer.getSubgroup()));
            }
            showGroups = true;
        }
        for (SceneBean.Executer instructExecute : scene.getExecuters()) {
            if (instructExecute.getOp() == 1) {
                selectedDevices.add(new DeviceBean(instructExecute.getSn()));
            } else {
                selectedDevices.add(new DeviceBean(instructExecute.getDevType(), instructExecute.getRoom(), instructExecute.getSubgroup()));
            }
        }
        new ChoiceDeviceDialog(this, devices, selectedDevices, null, deviceGroups, placeSettings)
                .setTypeFilter(devType)
                .setStateFilter(state)
                .setAllowEmpty(false)
                .setSingleChoice(showGroups)
                .setSelectListener((devices) -> {
                    onDevicesSelected(executer, devices);
                }).show();
    }

    /**
     * State 1 appends, state 2 modifies the instruct at instructPosition, and state 3 inserts
     * there. Position is the adapter position used for scrolling once OK is pressed.
     */
    public final void showInstructDialog(SceneBean.Executer executer, int state, int instructPosition, int position) {
        // Appending, or inserting at the end, is checked against the last instruct: a forever loop
        // there blocks it. Inserting before an existing instruct is allowed.
        if ((executer.getInstructs().size() >= 1 && state == 1) ||
                (state == 3 && instructPosition >= executer.getInstructs().size())) {
            // 无限循环之后不能再添加动作
            SceneBean.Instruct instruct = executer.getInstructs().get(executer.getInstructs().size() - 1);
            if (instruct.getOp() == 1 && instruct.getTimes() == 0) {
                new CommonDialog(this).setHideButtons(true)
                        .setDialogTitle(getString(R.string.not_supported))
                        .setMessage(getString(R.string.err_scene_add_loop_message))
                        .show();
                return;
            }
        }
        // A device executer refreshes its type from the device list, since the type picks the
        // draft's defaults and the op chooser below.
        if (executer.getOp() == 1) {
            DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
            if (device != null) {
                executer.setDevType(device.getDevType());
            }
        }
        // The draft is built for the executer's device type. In modify mode it takes the existing
        // values, but the stored instruct changes only when OK is pressed, so cancel or a tap
        // outside discards the edits.
        SceneBean.Instruct instruct = new SceneBean.Instruct(executer.getDevType());
        if (state == 2) {
            instruct.assignFrom(executer.getInstructs().get(instructPosition));
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scene_add_action, null);
        BottomPopup popup = new BottomPopup.BottomPopupBuilder(this).setView(view)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .build().showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Any dismissal, including a touch outside, closes the popup without applying the draft.
        popup.getPopupWindow().setOnDismissListener(() -> {
            popup.dismiss();
        });

        TextView titleText = view.findViewById(R.id.tv_title);
        if (state == 1) {
            titleText.setText(R.string.scene_add_action_title_add);
        } else if (state == 2) {
            titleText.setText(getString(R.string.scene_add_action_title_modify, instructPosition + 1));
        } else if (state == 3) {
            titleText.setText(getString(R.string.scene_add_action_title_insert, instructPosition + 1));
        }
        view.findViewById(R.id.tv_cancel).setOnClickListener((v)
                -> {
            popup.dismiss();
        });
        // OK validates the draft and applies it according to state, then redraws and scrolls.
        view.findViewById(R.id.tv_ok).setOnClickListener(new ActionClickListener(this,
                instruct, state, executer, instructPosition, popup, position));

        // The name row opens the op chooser for the device type. A device type without a branch
        // here gets no chooser.
        View nameView = view.findViewById(R.id.ll_name);
        if (executer.getDevType() == 2) {
            nameView.setOnClickListener((v) -> {
                showRelayTypeDialog(instruct, executer, view, v);
            });
        } else if (executer.getDevType() == 1) {
            nameView.setOnClickListener((v) -> {
                showLightTypeDialog(instruct, executer, view, v);
            });
        } else if (executer.getDevType() == 3) {
            nameView.setOnClickListener((v) -> {
                showCurtainTypeDialog(instruct, executer, view, v);
            });
        } else if (executer.getDevType() == 5) {
            nameView.setOnClickListener((v) -> {
                showSensorTypeDialog(instruct, executer, view, v);
            });
        } else if (executer.getDevType() == 6) {
            nameView.setOnClickListener((v) -> {
                showSwitchTypeDialog(instruct, executer, view, v);
            });
        }
        // Every row is wired whatever the op is; refreshInstructView hides the rows the current op
        // does not use.
        view.findViewById(R.id.tv_key).setOnClickListener((v) -> {
            showKeyIndexDialog(executer, instruct, view, v);
        });
        view.findViewById(R.id.tv_button).setOnClickListener((v) -> {
            showButtonStateDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_opened_percent).setOnClickListener((v) -> {
            showOpenedPercentInput(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_on).setOnClickListener((v) -> {
            showOnOffDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_power).setOnClickListener((v) -> {
            showPowerDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_time).setOnClickListener((v) -> {
            showDelayInput(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_level).setOnClickListener((v) -> {
            showLevelDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_kelvin).setOnClickListener((v) -> {
            showKelvinDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_color).setOnClickListener((v) -> {
            showColorDialog(instruct, executer, view, v);
        });
        View playView = view.findViewById(R.id.ll_play);
        // Kept in a field so that a play list arriving later can still update this row.
        playText = view.findViewById(R.id.tv_play);
        playView.setOnClickListener((v) -> {
            showPlayDialog(instruct, executer, v);
        });
        view.findViewById(R.id.ll_serial).setOnClickListener((v) -> {
            showSerialDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_shift_time).setOnClickListener((v) -> {
            showShiftTimeDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_volume).setOnClickListener((v) -> {
            showVolumeDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_scene).setOnClickListener((v) -> {
            showSceneDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.ll_delay).setOnClickListener((v) -> {
            showDelayDialog(instruct, executer, view, v);
        });
        view.findViewById(R.id.tv_loop_value).setOnClickListener((v) -> {
            showLoopIndexDialog(executer, instruct, view, v);
        });
        view.findViewById(R.id.tv_times).setOnClickListener((v) -> {
            showLoopTimesDialog(instruct, executer, view, v);
        });
        // Initial render of the popup from the draft's current values.
        refreshInstructView(executer, instruct, view);
    }

    /**
     * Applies the draft when OK is pressed. A scene-trigger instruct needs a valid scene id and a
     * serial-data instruct needs text; otherwise a toast appears and the popup stays open.
     */
    private static class ActionClickListener implements View.OnClickListener {

        private final SceneAddActivity activity;
        private final BottomPopup popup;
        private final SceneBean.Instruct instruct;
        private final int state;
        private final int instructPosition;
        private final SceneBean.Executer executer;
        private final int position;

        public ActionClickListener(SceneAddActivity activity, SceneBean.Instruct instruct, int state,
                                   SceneBean.Executer executer, int instructPosition, BottomPopup popup, int position) {
            this.activity = activity;
            this.instruct = instruct;
            this.state = state;
            this.executer = executer;
            this.instructPosition = instructPosition;
            this.popup = popup;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (instruct.getOp() == 2
                    && !SceneBean.isValidId(instruct.getScene())) {
                activity.showLongToastRes(R.string.err_scene_add_action_null_scene);
                return;
            }
            if (instruct.getOp() == 16 && TextUtils.isEmpty(instruct.getText())) {
                activity.showLongToastRes(R.string.scene_add_action_serial_data_null);
                return;
            }
            // Append adds the draft object itself. Modify copies the draft into the stored
            // instruct. Insert places the draft at instructPosition, shifting the later instructs
            // down.
            if (state == 1) {
                executer.getInstructs().add(instruct);
            } else if (state == 2) {
                SceneBean.Instruct modifyInstruct = executer.getInstructs().get(instructPosition);
                modifyInstruct.assignFrom(instruct);
            } else if (state == 3) {
                executer.getInstructs().add(instructPosition, instruct);
            }
            popup.dismiss();
            activity.refreshList();

            // After adding or inserting, the list scrolls to the row after the new one, or to the
            // last row when position is at or past it. Example: a header at 0 with 2 instructs
            // appends at position 3; the list then has 4 rows, the maximum is 3, so it scrolls to
            // 3.
            if (state == 1 || state == 3) {
                int maxPosition = activity.adapter.getItemCount() - 1;
                if (position >= maxPosition) {
                    activity.instructList.scrollToPosition(maxPosition);
                } else {
                    activity.instructList.scrollToPosition(position + 1);
                }
            }
        }
    }

    /**
     * Remembers the draft, then shows a cached list at once or waits for onPlayListLoaded to show
     * it.
     */
    private void showPlayDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view) {
        pendingInstruct = instruct;
        JSONArray array = getPlayListFor(executer.getSn());
        if (array == null) {
            return;
        }
        showPlayList(array, instruct);
    }

    /**
     * Each item's data is its index in the list, which becomes the instruct's play value, and the
     * current track is preselected. Clearing the selection stores -1, meaning no track.
     */
    public final void showPlayList(JSONArray array, SceneBean.Instruct instruct) {
        List<ChoiceItem> list = new ArrayList<>();
        try {
            for (int i = 0, length = array.length(); i < length; i++) {
                list.add(new ChoiceItem(i, array.getString(i), instruct.getPlay() == i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.scene_add_action_play_name))
                .setItems(list)
                .setAllowEmpty(true)
                .setConfirmListener((selectedList) -> {
                    if (selectedList.size() == 0) {
                        instruct.setPlay(-1);
                    } else {
                        ChoiceItem item = (ChoiceItem) selectedList.get(0);
                        instruct.setPlay((int) item.getData());
                        instruct.setName(item.getText());
                        playText.setText(item.getText());
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Offers 4 keys when the device is not in the list; otherwise the count comes from its model.
     * Labels are 1-based and include relay names.
     */
    private void showKeyIndexDialog(SceneBean.Executer executer, SceneBean.Instruct instruct, View view, View v) {
        List<ChoiceItem> keyItems = new ArrayList<>();
        int relayCount = 4;
        DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
        if (device != null) {
            relayCount = SwitchKeyHelper.countKeysInModel(device.getIModel());
        }
        for (int i = 0; i < relayCount; i++) {
            String label = getDeviceKeyLabel(executer.getSn(), i);
            keyItems.add(new ChoiceItem(i, label, instruct.getButton() == i));
        }
        String title = getString(R.string.scene_add_action_key_index);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(keyItems)
                .setConfirmListener((list) -> {
                    instruct.setButton((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Item data 1 stores the key's open state and 0 its close state; the dialog is titled with the
     * key's label.
     */
    private void showButtonStateDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> adviceItems = new ArrayList<>();
        adviceItems.add(new ChoiceItem(1, getString(R.string.scene_add_action_button_open),
                instruct.getState() == 1));
        adviceItems.add(new ChoiceItem(0, getString(R.string.scene_add_action_button_close),
                instruct.getState() == 0));
        String title = getDeviceKeyLabel(executer.getSn(), instruct.getButton());
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(adviceItems)
                .setConfirmListener((list) -> {
                    instruct.setState((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Only hex digits and spaces can be typed, up to 512 characters in five lines. The stored text
     * goes through TlvData with an empty separator and is shown with spaces. An empty input is
     * refused and the dialog stays open.
     */
    private void showSerialDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_serial_data))
                .setHint(getString(R.string.scene_add_action_serial_data_hint))
                .setInputText(TlvData.withSeparator(instruct.getText(), " "))
                .setFilterLimit(512)
                .setMaxLines(5)
                .setDigits("0123456789ABCDEFabcdef ")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.scene_add_action_serial_data_null);
                            return;
                        }
                        instruct.setText(TlvData.withSeparator(dialog.getInputText(), ""));
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Empty input stores 0. Five digits at most always fit an int, so parseInt cannot overflow
     * here.
     */
    private void showShiftTimeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_name_shift_time))
                .setHint(getString(R.string.scene_add_action_shift_time_hint))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setShiftTime(0);
                        } else {
                            instruct.setShiftTime(Integer.parseInt(dialog.getInputText()));
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The typed percent is stored as a fraction: "75" becomes 0.75 and "100" becomes 1.0. Empty
     * input stores 0.
     */
    private void showVolumeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_volume))
                .setHint(getString(R.string.scene_add_action_volume_hint))
                .setFilterLimit(3)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setVolume(0);
                        } else {
                            instruct.setVolume(Integer.parseInt(dialog.getInputText()) / 100d);
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stores the chosen scene's id, which ActionClickListener later requires to be valid.
     */
    private void showSceneDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener((SceneBean result) -> {
            new StringBuilder().append("onPositive: scene=").append(result.getName());
            instruct.setScene(result.getId());
            dialog.dismiss();
            refreshInstructView(executer, instruct, view);
        }).show();
    }

    /**
     * Empty input stores 0. Seven digits allow at most 9999999, which fits an int.
     */
    private void showDelayDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_delay))
                .setHint(getString(R.string.scene_add_action_delay_hint))
                .setFilterLimit(7)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setDelay(0);
                        } else {
                            instruct.setDelay(Integer.parseInt(dialog.getInputText()));
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Every instruct of the executer is offered as a loop target, listed 1-based. The chosen
     * 0-based index is where buildItems starts summing the repeated span.
     */
    private void showLoopIndexDialog(SceneBean.Executer executer, SceneBean.Instruct instruct, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        for (int i = 0; i < executer.getInstructs().size(); i++) {
            String title = getString(R.string.scene_add_action_loop_value, (i + 1));
            listItem.add(new ChoiceItem(i, title, instruct.getLoop() == i));
        }
        String title = getString(R.string.scene_add_action_loop_index);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setLoop((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Empty input or 0 stores times 0, which is the forever loop that blocks any later appending.
     */
    private void showLoopTimesDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_loop_times))
                .setHint(getString(R.string.scene_add_action_loop_times_hint))
                .setFilterLimit(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setTimes(0);
                        } else {
                            instruct.setTimes(Integer.parseInt(dialog.getInputText()));
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Empty input stores 0, which is shown as closing; three digits at most.
     */
    private void showOpenedPercentInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(SceneAddActivity.this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_opened_percent))
                .setHint(getString(R.string.scene_add_action_opened_hint))
                .setFilterLimit(3)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setOpenedPercent(0);
                        } else {
                            instruct.setOpenedPercent(Integer.parseInt(dialog.getInputText()));
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Item data 1 means on and 0 off, stored through setOn.
     */
    private void showOnOffDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(1, getString(R.string.scene_add_on),
                instruct.isOn()));
        listItem.add(new ChoiceItem(0, getString(R.string.scene_add_off),
                !instruct.isOn()));
        String title = getString(R.string.scene_add_action_on_off);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOn((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Each change is stored and also sent live to the executer's target, divided by 65535.0, so
     * 65535 is sent as 1.0. The other light channels are passed as -1. The popup is redrawn when
     * the dialog closes.
     */
    private void showLevelDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        LightControlDialog2 dialog = new LightControlDialog2(this);
        dialog.setLevel(instruct.getLevel())
                .setChangeListener((event, kelvin, percent, rgb) -> {
                    instruct.setLevel(percent);
                    CenterCommands.controlLight(executer.getSn(), executer.getSubgroup(), executer.getRoom(), -1, instruct.getLevel() / 65535.0, -1, -1);
                }).setOnDismissListener((dialogInterface) -> {
            dialogInterface.dismiss();
            refreshInstructView(executer, instruct, view);
        });
        dialog.show();
    }

    /**
     * Same live preview as the level dialog, but only the kelvin value is sent.
     */
    private void showKelvinDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        LightControlDialog2 dialog = new LightControlDialog2(this);
        dialog.setKelvin(instruct.getKelvin())
                .setChangeListener((event, kelvin, percent, rgb) -> {
                    instruct.setKelvin(kelvin);
                    CenterCommands.controlLight(executer.getSn(), executer.getSubgroup(), executer.getRoom(), -1, -1.0, instruct.getKelvin(), -1);
                }).setOnDismissListener((dialogInterface) -> {
            dialogInterface.dismiss();
            refreshInstructView(executer, instruct, view);
        });
        dialog.show();
    }

    /**
     * Same live preview as the level dialog, but only the colour is sent.
     */
    private void showColorDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        LightControlDialog2 dialog = new LightControlDialog2(this);
        dialog.setColor(instruct.getRgb())
                .setChangeListener((event, kelvin, percent, rgb) -> {
                    instruct.setRgb(rgb);
                    CenterCommands.controlLight(executer.getSn(), executer.getSubgroup(), executer.getRoom(), -1, -1.0, -1, instruct.getRgb());
                }).setOnDismissListener((dialogInterface) -> {
            dialogInterface.dismiss();
            refreshInstructView(executer, instruct, view);
        });
        dialog.show();
    }

    /**
     * Item data 1 means power on and 0 power off; this is only offered for group executers.
     */
    private void showPowerDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(1, getString(R.string.scene_add_power_on),
                instruct.isPowerOn()));
        listItem.add(new ChoiceItem(0, getString(R.string.scene_add_power_off),
                !instruct.isPowerOn()));
        String title = getString(R.string.scene_add_action_power);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setPower((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Sets the transition time (tTime) shown in the time row for ops 4–7, not the delay before the
     * instruct.
     */
    private void showDelayInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.scene_add_action_time))
                .setHint(getString(R.string.scene_add_action_delay_hint))
                .setFilterLimit(7)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            instruct.setTTime(0);
                        } else {
                            instruct.setTTime(Integer.parseInt(dialog.getInputText()));
                        }
                        refreshInstructView(executer, instruct, view);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Relay chooser offering op 3 or op 11. Confirming changes the draft's op, which
     * refreshInstructView uses to pick the visible rows.
     */
    private void showRelayTypeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(3,
                getString(R.string.scene_add_action_name_relay),
                instruct.getOp() == 3));
        listItem.add(new ChoiceItem(11,
                getString(R.string.scene_add_action_name_none),
                instruct.getOp() == 11));
        String title = getString(R.string.scene_add_action_name);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOp((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    // 灯光类型：开灯、亮度、色温、rgb等
    private void showLightTypeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        // Light chooser offering on/off, level, kelvin and colour.
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(4,
                getString(R.string.scene_add_action_name_on),
                instruct.getOp() == 4));
        listItem.add(new ChoiceItem(5,
                getString(R.string.scene_add_action_name_level),
                instruct.getOp() == 5));
        listItem.add(new ChoiceItem(6,
                getString(R.string.scene_add_action_name_kelvin),
                instruct.getOp() == 6));
        listItem.add(new ChoiceItem(7,
                getString(R.string.scene_add_action_name_color),
                instruct.getOp() == 7));

        // 如果ins非空，则添加“循环”动作
        if (executer.getInstructs().size() > 0) {
            listItem.add(new ChoiceItem(1,
                    getString(R.string.scene_add_action_name_loop),
                    instruct.getOp() == 1));
        }
        if (executer.getOp() == 2) {
            // 如果是设备组，则添加“电源”动作
            listItem.add(new ChoiceItem(9,
                    getString(R.string.scene_add_action_name_power),
                    instruct.getOp() == 9));
        }
        // Scene trigger and the empty op are offered in every device type's chooser.
        listItem.add(new ChoiceItem(2,
                getString(R.string.scene_add_action_name_scene),
                instruct.getOp() == 2));
        listItem.add(new ChoiceItem(11,
                getString(R.string.scene_add_action_name_none),
                instruct.getOp() == 11));

        String title = getString(R.string.scene_add_action_name);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOp((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Chooser offering play, pause, shift time and volume, plus loop when an earlier instruct
     * exists to jump back to.
     */
    private void showSensorTypeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(12,
                getString(R.string.scene_add_action_name_play),
                instruct.getOp() == 12));
        listItem.add(new ChoiceItem(15,
                getString(R.string.scene_add_action_name_pause),
                instruct.getOp() == 15));
        listItem.add(new ChoiceItem(13,
                getString(R.string.scene_add_action_name_shift_time),
                instruct.getOp() == 13));
        listItem.add(new ChoiceItem(14,
                getString(R.string.scene_add_action_name_volume),
                instruct.getOp() == 14));

        if (executer.getInstructs().size() > 0) {
            listItem.add(new ChoiceItem(1,
                    getString(R.string.scene_add_action_name_loop),
                    instruct.getOp() == 1));
        }
        listItem.add(new ChoiceItem(2,
                getString(R.string.scene_add_action_name_scene),
                instruct.getOp() == 2));
        listItem.add(new ChoiceItem(11,
                getString(R.string.scene_add_action_name_none),
                instruct.getOp() == 11));
        String title = getString(R.string.scene_add_action_name);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOp((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Chooser offering serial data, plus loop when an earlier instruct exists.
     */
    private void showSwitchTypeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(16,
                getString(R.string.scene_add_action_name_serial),
                instruct.getOp() == 16));

        if (executer.getInstructs().size() > 0) {
            listItem.add(new ChoiceItem(1,
                    getString(R.string.scene_add_action_name_loop),
                    instruct.getOp() == 1));
        }
        listItem.add(new ChoiceItem(2,
                getString(R.string.scene_add_action_name_scene),
                instruct.getOp() == 2));
        listItem.add(new ChoiceItem(11,
                getString(R.string.scene_add_action_name_none),
                instruct.getOp() == 11));
        String title = getString(R.string.scene_add_action_name);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOp((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Chooser offering the opened percent, plus loop when an earlier instruct exists.
     */
    private void showCurtainTypeDialog(SceneBean.Instruct instruct, SceneBean.Executer executer, View view, View v) {
        List<ChoiceItem> listItem = new ArrayList<>();
        listItem.add(new ChoiceItem(8,
                getString(R.string.scene_add_action_name_opened_percent),
                instruct.getOp() == 8));

        if (executer.getInstructs().size() > 0) {
            listItem.add(new ChoiceItem(1,
                    getString(R.string.scene_add_action_name_loop),
                    instruct.getOp() == 1));
        }
        listItem.add(new ChoiceItem(2,
                getString(R.string.scene_add_action_name_scene),
                instruct.getOp() == 2));
        listItem.add(new ChoiceItem(11,
                getString(R.string.scene_add_action_name_none),
                instruct.getOp() == 11));
        String title = getString(R.string.scene_add_action_name);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(listItem)
                .setConfirmListener((list) -> {
                    instruct.setOp((int) ((ChoiceItem) list.get(0)).getData());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, view);
                }).show();
    }

    /**
     * Redraws the popup from the draft. The name text is reset and each op-specific row is shown
     * only for its op, so the name ends as that op's label, or empty for an op with no branch. The
     * delay row is always shown, and op 11 gives it its own label.
     */
    public final void refreshInstructView(SceneBean.Executer executer, SceneBean.Instruct instruct, View view) {
        TextView delayText = view.findViewById(R.id.tv_delay);
        if (instruct.getDelay() > 0) {
            delayText.setText(getString(R.string.scene_add_action_delay_value, instruct.getDelay()));
        } else {
            delayText.setText("");
        }

        TextView nameText = view.findViewById(R.id.tv_name);
        nameText.setText("");

        View loopView = view.findViewById(R.id.ll_loop);
        if (instruct.getOp() == 1) {
            loopView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_loop);
            ((TextView) view.findViewById(R.id.tv_loop_value))
                    .setText(getString(R.string.scene_add_action_loop_value, instruct.getLoop() + 1));
            TextView tvTimes = view.findViewById(R.id.tv_times);
            if (instruct.getTimes() > 0) {
                tvTimes.setText(getString(R.string.scene_add_action_loop_times_value, instruct.getTimes()));
            } else {
                tvTimes.setText("");
            }
        } else {
            loopView.setVisibility(View.GONE);
        }
        View keyView = view.findViewById(R.id.ll_button);
        if (instruct.getOp() == 3) {
            keyView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_relay);
            TextView keyText = view.findViewById(R.id.tv_key);
            keyText.setText(getDeviceKeyLabel(executer.getSn(), instruct.getButton()));
            TextView tvButton = view.findViewById(R.id.tv_button);
            if (instruct.getState() == 1) {
                tvButton.setText(R.string.scene_add_action_button_open);
            } else {
                tvButton.setText(R.string.scene_add_action_button_close);
            }
        } else {
            keyView.setVisibility(View.GONE);
        }
        View openedView = view.findViewById(R.id.ll_opened_percent);
        if (instruct.getOp() == 8) {
            openedView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_opened_percent);
            TextView openedText = view.findViewById(R.id.tv_opened_percent);
            // Exactly 0 is shown as closed, while the list rows treat anything at or below 0 as
            // closed.
            if (instruct.getOpenedPercent() == 0) {
                openedText.setText(R.string.scene_add_action_opened_close);
            } else {
                openedText.setText(String.format(getString(R.string.format_percent),
                        instruct.getOpenedPercent()));
            }
        } else {
            openedView.setVisibility(View.GONE);
        }
        View onView = view.findViewById(R.id.ll_on);
        if (instruct.getOp() == 4) {
            onView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_on);
            TextView onText = view.findViewById(R.id.tv_on);
            if (instruct.isOn()) {
                onText.setText(R.string.scene_add_on);
            } else {
                onText.setText(R.string.scene_add_off);
            }
        } else {
            onView.setVisibility(View.GONE);
        }
        View levelView = view.findViewById(R.id.ll_level);
        if (instruct.getOp() == 5) {
            levelView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_level);
            TextView levelText = view.findViewById(R.id.tv_level);
            levelText.setText(LightLevelActions.formatRawPercent(instruct.getLevel()));
        } else {
            levelView.setVisibility(View.GONE);
        }
        View kelvinView = view.findViewById(R.id.ll_kelvin);
        if (instruct.getOp() == 6) {
            kelvinView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_kelvin);
            TextView kelvinText = view.findViewById(R.id.tv_kelvin);
            kelvinText.setText(getString(R.string.format_kelvin, instruct.getKelvin()));
        } else {
            kelvinView.setVisibility(View.GONE);
        }
        View colorView = view.findViewById(R.id.ll_color);
        if (instruct.getOp() == 7) {
            colorView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_color);
            TextView colorText = view.findViewById(R.id.tv_color);
            // Color.parseColor accepts only #RRGGBB or #AARRGGBB, so formatColor must give six or
            // eight hex digits.
            String colorValue = "#" + LightControlDialog2.formatColor(instruct.getRgb());
            colorText.setText(colorValue);
            TextView colorIndicateText = view.findViewById(R.id.tv_color_indicate);
            colorIndicateText.setBackgroundColor(Color.parseColor(colorValue));
        } else {
            colorView.setVisibility(View.GONE);
        }
        View powerView = view.findViewById(R.id.ll_power);
        if (instruct.getOp() == 9) {
            powerView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_power);
            TextView powerText = view.findViewById(R.id.tv_power);
            if (instruct.isPowerOn()) {
                powerText.setText(R.string.scene_add_power_on);
            } else {
                powerText.setText(R.string.scene_add_power_off);
            }
        } else {
            powerView.setVisibility(View.GONE);
        }
        View sceneView = view.findViewById(R.id.ll_scene);
        if (instruct.getOp() == 2) {
            sceneView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_scene);
            TextView sceneText = view.findViewById(R.id.tv_scene);
            if (SceneBean.isValidId(instruct.getScene())) {
                sceneText.setText(SceneBean.getNameById(scenes, instruct.getScene()));
            } else {
                sceneText.setText("");
            }
        } else {
            sceneView.setVisibility(View.GONE);
        }
        TextView delayTitle = view.findViewById(R.id.tv_delay_label);
        // For op 11 the delay is the whole instruct, which is why its label differs.
        if (instruct.getOp() == 11) {
            nameText.setText(R.string.scene_add_action_name_none);
            delayTitle.setText(R.string.scene_add_action_delay_2);
        } else {
            delayTitle.setText(R.string.scene_add_action_delay);
        }
        View playView = view.findViewById(R.id.ll_play);
        if (instruct.getOp() == 12) {
            playView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_play);
            TextView playText = view.findViewById(R.id.tv_play);
            if (instruct.getPlay() == -1) {
                playText.setText(R.string.scene_add_action_play_name_none);
            } else {
                playText.setText(instruct.getName());
            }
        } else {
            playView.setVisibility(View.GONE);
        }
        View shiftTimeView = view.findViewById(R.id.ll_shift_time);
        if (instruct.getOp() == 13) {
            shiftTimeView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_shift_time);
            TextView shiftTimeText = view.findViewById(R.id.tv_shift_time);
            shiftTimeText.setText(getString(R.string.scene_add_action_shift_time_value, instruct.getShiftTime()));
        } else {
            shiftTimeView.setVisibility(View.GONE);
        }
        View volumeView = view.findViewById(R.id.ll_volume);
        if (instruct.getOp() == 14) {
            volumeView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_volume);
            TextView volumeText = view.findViewById(R.id.tv_volume);
            volumeText.setText(InputRangeUtils.formatPercent(instruct.getVolume())
                    + "%");
        } else {
            volumeView.setVisibility(View.GONE);
        }
        if (instruct.getOp() == 15) {
            nameText.setText(R.string.scene_add_action_name_pause);
        }
        View serialView = view.findViewById(R.id.ll_serial);
        if (instruct.getOp() == 16) {
            serialView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.scene_add_action_name_serial);
            TextView serialText = view.findViewById(R.id.tv_serial);
            serialText.setText(TlvData.withSeparator(instruct.getText(), " "));
        } else {
            serialView.setVisibility(View.GONE);
        }
        // The transition time row appears only for ops 4–7, the same ops whose list rows print it.
        View timeView = view.findViewById(R.id.ll_time);
        if (instruct.getOp() == 4
                || instruct.getOp() == 5
                || instruct.getOp() == 6
                || instruct.getOp() == 7) {
            timeView.setVisibility(View.VISIBLE);
            TextView timeText = view.findViewById(R.id.tv_time);
            timeText.setText(getString(R.string.scene_add_action_delay_value, instruct.getTTime()));
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    /**
     * A long press on an instruct row offers delete, modify, insert before and insert after;
     * headers are ignored. Insert after uses instruct index + 1 and adapter position + 1, so the
     * new instruct follows the pressed one.
     */
    private void showItemMenu(BaseQuickAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getItem(position);
        if (listItem.isHeader()) {
            return;
        }
        SceneItem item = (SceneItem) listItem;
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.del), true, false));
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.modify), true, false));
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(2, getString(R.string.insert_before), true, false));
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(3, getString(R.string.insert_after), true, false));
        String title = getString(R.string.scene_add_action_value, item.position + 1);
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(title)
                .setItems(choiceItems)
                .setConfirmListener((selectedItems) -> {
                    int ins = ((ChoiceDialog2.ChoiceItem2) selectedItems.get(0)).getId();
                    dialog.dismiss();
                    if (ins == 0) {
                        // Deletion removes by index within the executer, with no confirmation, and
                        // redraws the list.
                        item.executer.getInstructs().remove(item.position);
                        refreshList();
                    } else if (ins == 1) {
                        showInstructDialog(item.executer, 2, item.position, position);
                    } else if (ins == 2) {
                        showInstructDialog(item.executer, 3, item.position, position);
                    } else if (ins == 3) {
                        showInstructDialog(item.executer, 3, item.position + 1, position + 1);
                    }
                }).show();
    }

    /**
     * For a header, data and executer are the same executer and position is its index in the
     * scene. For an instruct row, data is the instruct, position is its index within the executer,
     * and accumulatedTime is its start moment from buildItems.
     */
    public class SceneItem extends ListItem {
        public int position;
        public int accumulatedTime;
        public SceneBean.Executer executer;

        public SceneItem(boolean isHeader, Object data, SceneBean.Executer executer,
                         int position, int accumulatedTime) {
            super(isHeader, data);
            this.position = position;
            this.accumulatedTime = accumulatedTime;
            this.executer = executer;
        }
    }
}
