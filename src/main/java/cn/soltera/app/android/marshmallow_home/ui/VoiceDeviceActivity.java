/*
 * Shows the voice commands of one chosen device and saves changes to them. Loading starts with the
 * current place settings; its reply triggers the scene list and the first page of devices, and
 * further device pages follow until the total is reached. Choosing a device fetches its commands
 * into the voices list, which the adapter shares. A command's menu edits its text or reply text,
 * toggles it on or off, or binds it to a scene, and each change is sent with save. Each request
 * keeps its sequence number in its own field, and onMqttMessage dispatches replies by that number.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.center.command.CenterCommands;
import app.center.command.PlaceCache;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDialog2;
import app.dialog.ChoiceSceneDialog;
import app.dialog.EditTextDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音设备：选择设备，查看和修改它的语音指令.
 */
public class VoiceDeviceActivity extends BaseActivity {
    /**
     * Read when the activity is constructed; used for the voice command query and save commands.
     */
    public PlaceInfoBean place = PlaceCache.getDefaultPlace();   // 当前场所
    public PlaceSettingsBean placeSettings;   // 场所设置
    /**
     * Filled one page at a time and cleared only when page 0 is requested.
     */
    public final List<DeviceBean> devices = new ArrayList<>();   // 场所的设备
    public final List<SceneBean> scenes = new ArrayList<>();   // 场景列表
    /**
     * The same list object is the adapter's data. It is cleared and refilled in place, never
     * reassigned, so notifyDataSetChanged shows the changes.
     */
    public final List<VoiceBean> voices = new ArrayList<>();   // 选中设备的语音指令
    public DeviceBean device;   // 选中的设备
    /**
     * Sequence numbers of the pending place, device page, scene, voice and save commands. A value
     * of -1 means the command could not be sent.
     */
    public int placeSeq = -1;
    public int listSeq = -1;
    public int sceneSeq = -1;
    public int voiceSeq = -1;
    public int saveSeq = -1;

    public TextView deviceText;
    public RecyclerView recyclerView;
    public VoiceAdapter adapter;

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.mgmt_voice);

        deviceText = findViewById(R.id.tv_device);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the voices list itself, and tapping a row looks up the command by
        // position in that list.
        adapter = new VoiceAdapter(R.layout.item_voice_command, voices);
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> showVoiceMenu(voices.get(position)));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        deviceText.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_device);
        findTitleBarViews();
        setTitleBarClickListeners();
        // The views are filled before loading, with an empty device name because no device is
        // chosen yet.
        refreshViews();
        requestPlaceSettings();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_device) {
            showDevicePicker();
        }
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        if (seq == placeSeq) {
            onLoadFailed(R.string.err_get_place_settings);
        } else if (seq == listSeq) {
            onLoadFailed(R.string.err_get_device);
        } else if (seq == sceneSeq) {
            // A failed scene load only shows a toast and does not dismiss the loading dialog,
            // which belongs to the place and device loading.
            showLongToast(ResourceHelper.getString(this, R.string.err_get_scene));
        } else if (seq == voiceSeq) {
            onLoadFailed(R.string.voice_get_fail);
        } else if (seq == saveSeq) {
            onSaveResult(false);
        }
    }

    @Override
    public boolean onMqttMessage(int channel, String topic, JSONObject message) throws JSONException {
        if (!super.onMqttMessage(channel, topic, message)) {
            return false;
        }
        int seq = message.getInt("seq");
        // A reply without ret is treated as ret 1, so it takes the failure path.
        int ret = message.has("ret") ? message.getInt("ret") : 1;
        if (seq == placeSeq) {
            if (ret != 0) {
                onLoadFailed(R.string.err_get_place_settings);
                return false;
            }
            placeSettings = new Gson().fromJson(message.getJSONObject("data").toString(), PlaceSettingsBean.class);
            // Both follow-up requests need the place settings. The loading dialog stays up until
            // the last device page arrives.
            requestScenes();
            getDeviceList(0);
        } else if (seq == listSeq) {
            if (ret != 0) {
                onLoadFailed(R.string.err_get_device);
                return false;
            }
            JSONObject data = message.getJSONObject("data");
            int start = data.getInt("start");
            int count = data.getInt("count");
            int total = data.getInt("total");
            List<DeviceBean> list = new Gson().fromJson(data.getJSONArray("list").toString(),
                    new TypeToken<List<DeviceBean>>() {
                    }.getType());
            devices.addAll(list);
            // For example, with total 45: start 0 and count 20 request start 20; start 20 and
            // count 20 request 40; start 40 and count 5 reach 45, so the devices are sorted and
            // the dialog closes.
            if (start + count >= total) {
                DeviceBean.sortDevices(devices);
                dismissLoadingDialog();
            } else {
                getDeviceList(start + count);
            }
        } else if (seq == sceneSeq) {
            if (ret != 0) {
                showLongToast(ResourceHelper.getString(this, R.string.err_get_scene));
                return false;
            }
            JSONArray array = message.getJSONArray("data");
            List<SceneBean> list = new Gson().fromJson(array.toString(), new TypeToken<List<SceneBean>>() {
            }.getType());
            // The list is replaced, not appended. Rows are refreshed because they show scene names
            // looked up from this list.
            scenes.clear();
            scenes.addAll(list);
            adapter.notifyDataSetChanged();
        } else if (seq == voiceSeq) {
            if (ret != 0) {
                onLoadFailed(R.string.voice_get_fail);
                return false;
            }
            JSONArray array = message.getJSONArray("data");
            List<VoiceBean> list = new Gson().fromJson(array.toString(), new TypeToken<List<VoiceBean>>() {
            }.getType());
            dismissLoadingDialog();
            voices.clear();
            voices.addAll(list);
            adapter.notifyDataSetChanged();
        } else if (seq == saveSeq) {
            // A save succeeds only when ret is 0; any other value or a missing ret fails it.
            onSaveResult(ret == 0);
        }
        return true;
    }

    public final void requestPlaceSettings() {
        // The dialog is closed either by onLoadFailed or by the last device page.
        showLoadingDialog();
        placeSeq = CenterCommands.queryCurrentPlace();
        if (placeSeq == -1) {
            onLoadFailed(R.string.err_get_place_settings);
        }
    }

    public final void requestScenes() {
        // A failure here only shows a toast; the rest of the loading continues without scenes.
        sceneSeq = CenterCommands.queryScenes();
        if (sceneSeq == -1) {
            showLongToast(ResourceHelper.getString(this, R.string.err_get_scene));
        }
    }

    public final void getDeviceList(int start) {
        // Page 0 starts a fresh load, so earlier devices are dropped.
        if (start == 0) {
            devices.clear();
        }
        listSeq = CenterCommands.queryDevicePage(start);
        if (listSeq == -1) {
            onLoadFailed(R.string.err_get_device);
        }
    }

    public final void requestVoices() {
        showLoadingDialog();
        // The previous device's commands are cleared at once, so they are not shown while the new
        // ones load.
        voices.clear();
        adapter.notifyDataSetChanged();
        voiceSeq = CenterCommands.requestVoiceCommands(place, device.getSn());
        if (voiceSeq == -1) {
            onLoadFailed(R.string.voice_get_fail);
        }
    }

    public final void onLoadFailed(int resId) {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, resId));
    }

    /**
     * 显示设备选择框.
     */
    public final void showDevicePicker() {
        // Each item's id is the device's index in devices; the confirm listener uses the first
        // selected item's id to look the device back up.
        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            items.add(new ChoiceDialog2.ChoiceItem2(i, DeviceBean.displayName(devices.get(i)), true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.choice_device))
                .setItems(items)
                .setConfirmListener(list -> {
                    dialog.dismiss();
                    device = devices.get(list.get(0).getId());
                    refreshViews();
                    requestVoices();
                }).show();
    }

    /**
     * 显示语音指令的操作菜单.
     */
    public final void showVoiceMenu(VoiceBean voice) {
        // Ids 0 to 3 select the branch in the confirm listener: command text, reply text, enable
        // toggle and scene choice.
        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        items.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.voice_text), true, false));
        items.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.voice_rsp_text), true, false));
        // The label offers the opposite of the current state: disable when enable is 1, enable
        // otherwise.
        items.add(new ChoiceDialog2.ChoiceItem2(2, getString(voice.getEnable() == 1
                ? R.string.voice_disable : R.string.voice_enable), true, false));
        items.add(new ChoiceDialog2.ChoiceItem2(3, getString(R.string.choice_scene), true, false));
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(voice.getText())
                .setItems(items)
                .setConfirmListener(list -> {
                    dialog.dismiss();
                    int id = list.get(0).getId();
                    if (id == 0) {
                        showTextDialog(voice, false);
                    } else if (id == 1) {
                        showTextDialog(voice, true);
                    } else if (id == 2) {
                        // The object in voices is changed before saving. A failed save reloads the
                        // list, which replaces the change.
                        voice.setEnable(voice.getEnable() == 1 ? 0 : 1);
                        save(voice);
                    } else if (id == 3) {
                        showScenePicker(voice);
                    }
                }).show();
    }

    /**
     * 修改指令文本或回复文本.
     */
    public final void showTextDialog(VoiceBean voice, boolean rsp) {
        final EditTextDialog dialog = new EditTextDialog(this);
        // rsp chooses between the reply text and the command text, for both the title and the
        // starting input.
        dialog.setDialogTitle(getString(rsp ? R.string.voice_rsp_text : R.string.voice_text))
                .setInputText(rsp ? voice.getRspText() : voice.getText())
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(VoiceDeviceActivity.this);
                        // The edited text is written straight into the shared VoiceBean, so a
                        // successful save only needs a row refresh.
                        if (rsp) {
                            voice.setRspText(dialog.getInputText());
                        } else {
                            voice.setText(dialog.getInputText());
                        }
                        save(voice);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 选择指令执行的场景.
     */
    public final void showScenePicker(VoiceBean voice) {
        ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener(scene -> {
            dialog.dismiss();
            // Type 1 marks the command as running a scene; the adapter shows the scene row only
            // for type 1.
            voice.setType(1);
            voice.setSceneId(scene.getId());
            save(voice);
        }).show();
    }

    public final void save(VoiceBean voice) {
        showLoadingDialog();
        // Sends the whole edited command for the selected device; the reply is matched through
        // saveSeq.
        saveSeq = CenterCommands.setVoiceCommandDetail(place, device.getSn(), voice);
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        dismissLoadingDialog();
        if (success) {
            showShortToastRes(R.string.save_success);
            adapter.notifyDataSetChanged();
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.save_fail));
            requestVoices();   // 重新读取，撤销本地修改
        }
    }

    public final void refreshViews() {
        // Before any device is chosen, an empty name is shown.
        deviceText.setText(getString(R.string.voice_device, device == null ? "" : DeviceBean.displayName(device)));
    }

    public class VoiceAdapter extends BaseQuickAdapter<VoiceBean, BaseViewHolder> {
        public VoiceAdapter(int layoutResId, @Nullable List<VoiceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, VoiceBean item) {
            holder.setText(R.id.tv_text, getString(R.string.voice_command, item.getText(), item.getRspText()));
            holder.setText(R.id.tv_enable, item.getEnable() == 1 ? R.string.voice_enabled : R.string.voice_disabled);
            // The scene name comes from the scenes list by id, and the row is hidden unless the
            // command's type is 1.
            holder.setText(R.id.tv_scene, getString(R.string.voice_scene, SceneBean.getNameById(scenes, item.getSceneId())));
            holder.setGone(R.id.tv_scene, item.getType() != 1);
        }
    }
}
