/*
 * Lets the user create or edit an automation, made of triggers, conditions, an and/or expression
 * and a target scene, and save it through CenterCommands. Setup runs as a fixed chain of requests
 * whose replies arrive in onMqttMessage and are routed by sequence number. The chain loads paged
 * devices, then place settings, then scenes, then the stored automation plus device groups (edit
 * mode) or device groups alone (create mode). A failure at any step opens a retry/back dialog that
 * reruns only that step, whether the request could not be sent (-1), the reply carried a non-zero
 * ret, or the connection dropped. savedAutomation holds the JSON baseline that back presses
 * compare against to warn about unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.center.command.CenterCommands;
import app.center.command.LightLevelActions;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.dialog.ChoiceSceneDialog;
import app.dialog.CommonDialog;
import app.dialog.TriggerChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:自动化添加界面
 */
public class AutomationAddActivity extends BaseActivity implements BaseActivity.BackHandler {
    /**
     * Replaced wholesale by onConfigSuccess when the stored copy arrives, after which refreshViews
     * redraws the page from the new object.
     */
    public AutomationBean automation;  //当前需要编辑的自动化
    /**
     * 页面初始状态的自动化对象的json格式，退出时需要判断自动化有没有修改
     */
    public JSONObject savedAutomation;
    public EditText nameInput;
    /**
     * 触发条件
     */
    public RecyclerView triggerList;
    /**
     * 生效条件
     */
    public RecyclerView conditionList;
    public Spinner expressionSpinner;
    public TextView sceneText;
    public List<SceneBean> scenes;
    public PlaceSettingsBean placeSettings;
    /**
     * Filled page by page from several replies and cleared only when a load starts at offset 0.
     * TriggerChoiceDialog and describeDeviceTrigger read this same list.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    public List<DeviceGroupBean> deviceGroups;
    /**
     * 获取自动化配置信息的序列号
     */
    public int configSeq = -1;
    /**
     * 获取设备列表的序列号
     */
    public int deviceSeq = -1;
    /**
     * 获取设备分组的序列号
     */
    public int deviceGroupSeq = -1;
    /**
     * 保存自动化的序列号
     */
    public int saveSeq = -1;
    /**
     * 获取家居属性的序列号
     */
    public int placeSeq = -1;
    /**
     * 查询场景列表的序列号
     */
    public int sceneSeq = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_add);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        // Starts the setup chain; each later load is started by the previous step's success
        // handler.
        loadDevices(0);
    }

    @Override
    public void initData() {
        super.initData();
        final Intent intent = getIntent();
        // The extra's presence selects edit mode; it holds a Gson JSON form of AutomationBean.
        if (intent.hasExtra("automation")) {
            //编辑模式
            automation = new Gson().fromJson(intent.getStringExtra("automation"), AutomationBean.class);
        } else {
            //创建模式
            automation = new AutomationBean();
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.automation_add_title);
        setTitleBarTextAction(R.string.save);
        nameInput = findViewById(R.id.et_name);
        // In edit mode this shows the name from the intent before the stored configuration
        // arrives.
        nameInput.setText(automation.getName());

        triggerList = findViewById(R.id.rv_trigger);
        triggerList.setLayoutManager(new LinearLayoutManager(this));
        conditionList = findViewById(R.id.rv_condition);
        conditionList.setLayoutManager(new LinearLayoutManager(this));

        // Position 0 of this array stands for the "&" expression and any other position for "|",
        // as refreshViews and saveAutomation map them.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.automation_add_expression, R.layout.item_spinner_text);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.item_spinner_drop_down);
        // Apply the adapter to the spinner
        expressionSpinner = findViewById(R.id.sp_expression);
        expressionSpinner.setAdapter(adapter);
        sceneText = findViewById(R.id.tv_scene);
    }

    /**
     * 设置按钮点击监听
     */
    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        int[] ids = {R.id.btn_title_bar_action, R.id.btn_trigger_add, R.id.btn_condition_add, R.id.tv_scene};
        for (int id : ids) {
            // btn_title_bar_action is the save action set up by setTitleBarTextAction.
            findViewById(id).setOnClickListener(this);
        }
        // Registers handleBack so back presses go through hasUnsavedChanges.
        setBackHandler(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_scene) {
            showScenePicker();
        } else if (id == R.id.btn_trigger_add) {
            openTriggerEditor(true, null);
        } else if (id == R.id.btn_condition_add) {
            openTriggerEditor(false, null);
        } else if (id == R.id.btn_title_bar_action) {
            saveAutomation();
        }
    }

    /**
     * 选择场景
     */
    public final void showScenePicker() {
        // Passes the scenes and placeSettings that the load chain has filled so far.
        final ChoiceSceneDialog dialog = new ChoiceSceneDialog(this, scenes, placeSettings);
        dialog.setSelectListener(scene -> onSceneSelected(dialog, scene)).show();
    }

    private void onSceneSelected(ChoiceSceneDialog dialog, SceneBean scene) {
        new StringBuilder().append("onPositive: scene=").append(scene.getName());
        // The chosen scene's id is stored as the automation's state; refreshViews turns it back
        // into a name with SceneBean.getNameById.
        automation.setState(scene.getId());
        dialog.dismiss();
        refreshViews();
    }

    /**
     * 打开触发条件编辑框
     *
     * @param isTrigger 是否是添加触发条件
     */
    public final void openTriggerEditor(final boolean isTrigger, final AutomationBean.Trigger trigger) {
        AutomationBean.Trigger target = trigger;
        // A fresh default is built only when adding; when editing, the dialog starts from the
        // existing trigger.
        if (target == null) {
            if (isTrigger) {
                // A new trigger defaults to a device trigger, and to a single timer when no
                // devices are loaded. A new condition always starts as TYPE_TIMER2, which the
                // adapter shows as a start–end time.
                if (devices.size() > 0) {
                    target = new AutomationBean.Trigger(AutomationBean.Trigger.TYPE_DEV);
                } else {
                    //如果没有设备自动切换到定时
                    target = new AutomationBean.Trigger(AutomationBean.Trigger.TYPE_TIMER);
                }
            } else {
                target = new AutomationBean.Trigger(AutomationBean.Trigger.TYPE_TIMER2);
            }
        }
        new TriggerChoiceDialog(this, target, devices, deviceGroups, placeSettings)
                .setShowAdvanced(isTrigger)
                .setTriggerListener(newTrigger -> {
                    // The original argument, not target, decides between add and edit. A new
                    // trigger is appended to the triggers or conditions list, while an edited one
                    // is overwritten in place with copyFrom, so the list keeps the same object.
                    if (trigger == null) {
                        if (isTrigger) {
                            automation.getTriggers().add(newTrigger);
                        } else {
                            automation.getConditions().add(newTrigger);
                        }
                    } else {
                        trigger.copyFrom(newTrigger);
                    }
                    if (isTrigger) {
                        refreshTriggers();
                    } else {
                        refreshConditions();
                    }
                }).show();
    }

    /**
     * 刷新页面，根据自动化对象来刷新页面的各个属性
     */
    public final void refreshViews() {
        // The name is filled only while the field is empty, so text the user has typed is kept.
        if (nameInput.getText().length() == 0) {
            nameInput.setText(automation.getName());
        }
        refreshTriggers();
        refreshConditions();
        // "&" selects position 0; any other expression selects position 1.
        if (automation.getExpression().equals("&")) {
            expressionSpinner.setSelection(0);
        } else {
            expressionSpinner.setSelection(1);
        }
        sceneText.setText(SceneBean.getNameById(scenes, automation.getState()));
    }

    /**
     * 刷新触发器列表
     */
    public final void refreshTriggers() {
        TriggerAdapter adapter = (TriggerAdapter) triggerList.getAdapter();
        // The first call builds an adapter over the automation's list and wires the delete and
        // modify buttons; later calls only tell the existing adapter that the data changed.
        if (adapter == null) {
            BaseQuickAdapter<AutomationBean.Trigger, BaseViewHolder> listAdapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getTriggers());
            listAdapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            listAdapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> onTriggerChildClick(baseQuickAdapter, view, position));
            triggerList.setAdapter(listAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // INVISIBLE, unlike GONE, keeps the list's layout space while it has no items.
        triggerList.setVisibility(automation.getTriggerCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 触发器点击事件
     */
    private void onTriggerChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The clicked item is looked up by position and then removed by object from the
        // automation's list.
        final AutomationBean.Trigger trigger = (AutomationBean.Trigger) adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            //删除
            automation.getTriggers().remove(trigger);
            refreshTriggers();
        } else if (view.getId() == R.id.btn_modify) {
            //修改
            openTriggerEditor(true, trigger);
        }
    }

    /**
     * 刷新生效条件列表
     */
    public final void refreshConditions() {
        // Same pattern as refreshTriggers, over the conditions list and its own child-click
        // handler.
        TriggerAdapter adapter = (TriggerAdapter) conditionList.getAdapter();
        if (adapter == null) {
            BaseQuickAdapter<AutomationBean.Trigger, BaseViewHolder> listAdapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getConditions());
            listAdapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            listAdapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> onConditionChildClick(baseQuickAdapter, view, position));
            conditionList.setAdapter(listAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        conditionList.setVisibility(automation.getConditionCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 生效条件点击事件
     */
    private void onConditionChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        AutomationBean.Trigger trigger = (AutomationBean.Trigger) adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            //删除
            automation.getConditions().remove(trigger);
            refreshConditions();
        } else if (view.getId() == R.id.btn_modify) {
            //修改
            openTriggerEditor(false, trigger);
        }
    }

    /**
     * 当前页面是否修改了没有保存
     *
     * @return true如果没有保存，false否则
     */
    public final boolean hasUnsavedChanges() {
        // Compares the current automation with the saved JSON baseline. When they differ it shows
        // a dialog whose positive button ("no save") closes the screen and whose negative button
        // only closes the dialog. It returns true exactly when that dialog was shown.
        boolean changed = !automation.equalsJson(savedAutomation);
        if (changed) {
            CommonDialog dialog = new CommonDialog(this);
            dialog.setDialogTitle(getString(R.string.automation_add_not_saved_title))
                    .setMessage(getString(R.string.automation_add_not_saved_message))
                    .setPositiveText(getString(R.string.no_save)).setButtonListener(new CommonDialog.OnButtonClickListener() {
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
        }
        return changed;
    }

    /**
     * 加载配置信息，判断是创建还是编辑
     */
    public final void loadConfig() {
        // hasId separates edit mode, which needs the stored configuration first, from create mode.
        if (automation.hasId()) {
            //拿到自动化id，去获取配置信息
            //获取配置数据后再获取设备分组
            showLoadingDialog();
            //请求数据
            configSeq = CenterCommands.queryAutomation(automation.getId());
            // -1 means the request was never sent, so the error dialog opens at once instead of
            // waiting for a reply.
            if (configSeq == -1) {
                showConfigError();
            }
        } else {
            //是创建模式，不需要获取配置，获取设备分组
            loadDeviceGroups();
            // In create mode the fresh object is the baseline, so backing out without edits raises
            // no prompt.
            savedAutomation = automation.toJson();
        }
    }

    /**
     * 显示配置信息获取失败对话框
     */
    public final void showConfigError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.automation_add_get_config_err_message))
                .setDialogTitle(getString(R.string.automation_add_get_config_err_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry reruns only this step; the devices, place settings and scenes
                        // already loaded are kept.
                        retryConfig(AutomationAddActivity.this);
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
     * 获取配置成功后刷新页面，再获取设备分组
     *
     * @param json 自动化配置
     */
    public final void onConfigSuccess(JSONObject json) {
        dismissLoadingDialog();
        new StringBuilder().append("getConfigSuccess: automation=").append(json.toString());
        // The stored configuration replaces the intent copy. The baseline is reset from it so the
        // freshly loaded state counts as unchanged.
        automation = new Gson().fromJson(json.toString(), AutomationBean.class);
        savedAutomation = automation.toJson();
        refreshViews();
        // In edit mode, device groups are requested only after the configuration has arrived.
        loadDeviceGroups();
    }

    /**
     * 加载设备信息
     *
     * @param offset 查询起点
     */
    public final void loadDevices(int offset) {
        //获取数据后在刷新页面
        showLoadingDialog();
        // A load starting at 0 clears earlier results, so a retry from the start does not
        // duplicate devices.
        if (offset == 0) {
            devices.clear();
        }
        //请求数据
        List<Integer> categoryNumbers = new ArrayList<>();
        // Only category numbers 1 and 7 are requested, with a page size of 999; onMqttMessage asks
        // for further pages until all have arrived.
        categoryNumbers.add(1);
        categoryNumbers.add(7);
        deviceSeq = CenterCommands.queryDevicePage(offset, 999, null, categoryNumbers, null);
        if (deviceSeq == -1) {
            showDevicesError();
        }
    }

    /**
     * 显示设备信息获取失败对话框
     */
    public final void showDevicesError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.automation_add_get_device_err_message))
                .setDialogTitle(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry restarts the device list from offset 0, clearing any pages already
                        // received.
                        retryDevices(AutomationAddActivity.this, 0);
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
     * 加载设备分组
     */
    public final void loadDeviceGroups() {
        showLoadingDialog();
        deviceGroupSeq = CenterCommands.queryDeviceGroups();
        if (deviceGroupSeq == -1) {
            showDeviceGroupsError();
        }
    }

    /**
     * 显示设备分组获取失败对话框
     */
    public final void showDeviceGroupsError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.automation_add_get_device_err_message))
                .setDialogTitle(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        retryDeviceGroups(AutomationAddActivity.this);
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
     * 保存获取到的设备分组
     *
     * @param json 返回的数据
     */
    public final void onDeviceGroupsSuccess(JSONArray json) {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceGroupsSuccess: deviceGroups=").append(json.toString());
        // Gson turns the reply into the group list that openTriggerEditor passes to
        // TriggerChoiceDialog.
        deviceGroups = new Gson().fromJson(json.toString(), new TypeToken<List<DeviceGroupBean>>() {
        }.getType());
    }

    /**
     * 设备获取完成后获取家居属性
     */
    public final void onDevicesLoaded() {
        dismissLoadingDialog();
        new StringBuilder().append("getDeviceSuccess: device=").append(devices.size());
        // Place settings are requested only after the last device page.
        loadPlaceSettings();
    }

    /**
     * 获取家居属性设置
     */
    public final void loadPlaceSettings() {
        //获取数据后在刷新页面
        showLoadingDialog();
        //请求获取家庭属性设置信息
        placeSeq = CenterCommands.queryCurrentPlace();
        if (placeSeq == -1) {
            showPlaceError();
        }
    }

    /**
     * 获取家居属性失败对话框
     */
    public final void showPlaceError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_get_place_settings))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry reruns only the place settings request.
                        retryPlaceSettings(AutomationAddActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 获取家居属性成功后的状况
     */
    public final void onPlaceSettingsLoaded() {
        dismissLoadingDialog();
        // Scenes are requested next, after place settings.
        loadScenes();
    }

    /**
     * 获取场景列表
     */
    public final void loadScenes() {
        showLoadingDialog();
        sceneSeq = CenterCommands.queryScenes();
        if (sceneSeq == -1) {
            showSceneError();
        }
    }

    /**
     * 显示场景获取失败对话框
     */
    public final void showSceneError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_get_scene))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        retryScenes(AutomationAddActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 获取场景成功
     */
    public final void onScenesLoaded() {
        dismissLoadingDialog();
        // The configuration is loaded last, so scenes are present when refreshViews looks up the
        // scene name.
        loadConfig();
    }

    /**
     * 保存自动化
     */
    public final void saveAutomation() {
        // An empty name shows a toast and sends nothing.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            showLongToastRes(R.string.automation_add_name_null);
            return;
        }
        automation.setName(nameInput.getText().toString());
        // Maps spinner position 0 to "&" and any other position to "|", the reverse of
        // refreshViews.
        if (expressionSpinner.getSelectedItemPosition() == 0) {
            automation.setExpression("&");
        } else {
            automation.setExpression("|");
        }

        showLoadingDialog();
        //保存自动化
        saveSeq = CenterCommands.saveAutomation(automation);
        if (saveSeq == -1) {
            showSaveError();
        }
    }

    /**
     * 显示自动化保存失败
     */
    public final void showSaveError() {
        dismissLoadingDialog();
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.automation_add_save_err_message))
                .setDialogTitle(getString(R.string.automation_add_save_err_title))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        retrySave(AutomationAddActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 保存自动化成功
     */
    public final void onSaveSuccess(int id) {
        dismissLoadingDialog();
        showShortToastRes(R.string.automation_add_save_success);
        // Stores the returned id (0 when the reply lacked it) and makes the saved state the new
        // baseline, so a later back press raises no prompt.
        automation.setId(id);
        savedAutomation = automation.toJson();
    }

    @Override
    public boolean onMqttMessage(int topic, String message, JSONObject json) throws JSONException {
        // When the base class rejects the message, it is not routed to any handler here.
        if (!super.onMqttMessage(topic, message, json)) {
            return false;
        }
        int seq = json.getInt("seq");
        // ret defaults to 1, so a reply without a "ret" field counts as a failure.
        int ret = 1;
        if (json.has("ret")) {
            ret = json.getInt("ret");
        }
        if (seq == configSeq) {
            if (ret != 0) {
                showConfigError();
            } else {
                onConfigSuccess(json.getJSONObject("data"));
            }
        } else if (seq == deviceSeq) {
            if (ret != 0) {
                showDevicesError();
                return false;
            } else {
                JSONObject data = json.getJSONObject("data");
                // Paging example: with total 1500, the first reply (start 0, count 999) gives 999
                // < 1500 and requests offset 999; the second (start 999, count 501) reaches 1500,
                // ends the loop and moves on.
                int start = data.getInt("start");
                int count = data.getInt("count");
                int total = data.getInt("total");
                List<DeviceBean> result = new Gson()
                        .fromJson(data.getJSONArray("list").toString(), new TypeToken<List<DeviceBean>>() {
                        }.getType());
                // A missing list counts as a failed device load.
                if (result == null) {
                    showDevicesError();
                    return false;
                }
                devices.addAll(result);
                if (start + count >= total) {
                    // Devices are sorted only once every page has been added.
                    DeviceBean.sortDevices(devices);
                    onDevicesLoaded();
                } else {
                    loadDevices(start + count);
                }
            }
        } else if (seq == deviceGroupSeq) {
            if (ret != 0) {
                showDeviceGroupsError();
            } else {
                JSONArray data = json.getJSONArray("data");
                onDeviceGroupsSuccess(data);
            }
        } else if (seq == placeSeq) {
            if (ret != 0) {
                showPlaceError();
                return false;
            } else {
                JSONObject data = json.getJSONObject("data");
                placeSettings = new Gson().fromJson(data.toString(), PlaceSettingsBean.class);
                onPlaceSettingsLoaded();
            }
        } else if (seq == sceneSeq) {
            if (ret != 0) {
                showSceneError();
                return false;
            } else {
                JSONArray data = json.getJSONArray("data");
                scenes = new Gson().fromJson(data.toString(), new TypeToken<List<SceneBean>>() {
                }.getType());
                if (scenes == null) {
                    showSceneError();
                    return false;
                }
                onScenesLoaded();
            }
        } else if (seq == saveSeq) {
            if (ret != 0) {
                showSaveError();
            } else {
                // The id falls back to 0 when "data" or "id" is missing, and the save is still
                // reported as a success.
                int automationId = 0;
                try {
                    automationId = json.getJSONObject("data").getInt("id");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                onSaveSuccess(automationId);
            }
        }
        // Replies whose seq matches none of the fields also end here and return true.
        return true;
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // A dropped connection opens the same error dialog as a failed reply for the matching
        // request; other sequence numbers are ignored.
        if (seq == configSeq) {
            showConfigError();
        } else if (seq == deviceSeq) {
            showDevicesError();
        } else if (seq == deviceGroupSeq) {
            showDeviceGroupsError();
        } else if (seq == saveSeq) {
            showSaveError();
        } else if (seq == placeSeq) {
            showPlaceError();
        } else if (seq == sceneSeq) {
            showSceneError();
        }
    }

    /**
     * 重新获取自动化配置
     *
     * @param activity 页面引用
     */
    public static void retryConfig(AutomationAddActivity activity) {
        // These static helpers delegate to the instance methods; the anonymous dialog listeners
        // call them with AutomationAddActivity.this.
        activity.loadConfig();
    }

    /**
     * 重新获取场景
     *
     * @param activity 页面引用
     */
    public static void retryScenes(AutomationAddActivity activity) {
        activity.loadScenes();
    }

    /**
     * 重新获取设备列表
     *
     * @param activity 页面引用
     * @param offset   从哪个偏移量开始
     */
    public static void retryDevices(AutomationAddActivity activity, int offset) {
        activity.loadDevices(offset);
    }

    /**
     * 重新获取设备分组
     *
     * @param activity 页面引用
     */
    public static void retryDeviceGroups(AutomationAddActivity activity) {
        activity.loadDeviceGroups();
    }

    /**
     * 重新获取家庭属性设置
     *
     * @param activity 页面引用
     */
    public static void retryPlaceSettings(AutomationAddActivity activity) {
        activity.loadPlaceSettings();
    }

    /**
     * 重新保存自动化
     *
     * @param activity 页面引用
     */
    public static void retrySave(AutomationAddActivity activity) {
        activity.saveAutomation();
    }

    /**
     * 获取设备列表
     *
     * @param activity 页面引用
     */
    public static List<DeviceBean> getDevices(AutomationAddActivity activity) {
        // Returns the activity's own live list, so it shows pages added later.
        return activity.devices;
    }

    /**
     * 获取家庭属性设置
     *
     * @param activity 页面引用
     */
    public static PlaceSettingsBean getPlaceSettings(AutomationAddActivity activity) {
        return activity.placeSettings;
    }

    @Override
    public boolean handleBack() {
        // Passes on hasUnsavedChanges' result, which is true when the unsaved-changes dialog was
        // shown.
        return hasUnsavedChanges();
    }

    /**
     * 自动化触发器适配器
     */
    public class TriggerAdapter extends BaseQuickAdapter<AutomationBean.Trigger, BaseViewHolder> {

        public TriggerAdapter(int layoutResId, List<AutomationBean.Trigger> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, AutomationBean.Trigger item) {
            // The row text depends on the trigger type. TYPE_TIMER shows one time, TYPE_DEV a
            // device description, TYPE_TIMER2 "start - end", TYPE_DEV_GROUP a place/group
            // description, and any other type an empty string.
            helper.setText(R.id.tv_name, item.getType() == AutomationBean.Trigger.TYPE_TIMER
                    ? formatCronTime(item.getStartTime())
                    : item.getType() == AutomationBean.Trigger.TYPE_DEV
                    ? describeDeviceTrigger(item)
                    : item.getType() == AutomationBean.Trigger.TYPE_TIMER2
                    ? formatCronTime(item.getStartTime()) + " - " + formatCronTime(item.getEndTime())
                    : item.getType() == AutomationBean.Trigger.TYPE_DEV_GROUP ? describePlaceTrigger(item) : "");
            // view_bottom is hidden only on the last row.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }

        public final String describePlaceTrigger(AutomationBean.Trigger trigger) {
            // The target name comes from the loaded place settings, looked up by the trigger's
            // device id and group id; placeSettings must already be loaded.
            return describeTriggerValue(trigger.getAttr(), trigger.getOperator(), trigger.getValue()) + " | " +
                    AutomationAddActivity.getPlaceSettings(AutomationAddActivity.this).getTargetName(trigger.getDeviceId(), trigger.getGroupId());
        }

        /**
         * 返回设备触发器描述
         */
        public final String describeDeviceTrigger(AutomationBean.Trigger trigger) {
            // The device name is found by serial number among the devices loaded so far.
            return describeTriggerValue(trigger.getAttr(), trigger.getOperator(), trigger.getValue()) + " | " +
                    DeviceBean.resolveName(AutomationAddActivity.getDevices(AutomationAddActivity.this), trigger.getSerialNumber());
        }

        public final String describeTriggerValue(int attr, int operator, double value) {
            if (attr == AutomationBean.Trigger.DEV_ATTR_ON) {
                // For on/off and occupancy, isPositive picks between the two fixed labels; the
                // operator is not shown.
                return AutomationBean.Trigger.isPositive(value)
                        ? getString(R.string.automation_add_on_true)
                        : getString(R.string.automation_add_on_false);
            } else if (attr == AutomationBean.Trigger.DEV_ATTR_LEVEL) {
                // Level shows attribute name, operator name and the value formatted as a percent.
                return AutomationBean.Trigger.getAttrName(getContext(), attr) + " | " +
                        AutomationBean.Trigger.getOperatorName(getContext(), operator) + " | " +
                        LightLevelActions.formatPercent(value);
            } else if (attr == AutomationBean.Trigger.DEV_ATTR_OCCUPY) {
                return AutomationBean.Trigger.isPositive(value)
                        ? getString(R.string.automation_add_occupy_true)
                        : getString(R.string.automation_add_occupy_false);
            } else {
                //其他状态显示状态/测量值/数值
                return attr + "/" + operator + "/" + value;
            }
        }

        public final String formatCronTime(AutomationBean.CronTime item) {
            String month = "";
            // getWeek picks the first part: -2 gives no part and makes getDay an index into the
            // weekday array, -1 gives the per-month label, and any other value is passed as week +
            // 1 (0 becomes 1).
            if (item.getWeek() == -2) {
                month = "";
            } else if (item.getWeek() == -1) {
                month = getString(R.string.automation_add_per_month);
            } else {
                month = getString(R.string.automation_add_month, item.getWeek() + 1);
            }

            String day;
            // A day of -1 gives the per-day label regardless of week.
            if (item.getDay() == -1) {
                day = getString(R.string.automation_add_per_day);
            } else if (item.getWeek() == -2) {
                String[] weekday = getResources().getStringArray(R.array.weekday);
                // An index outside the weekday array is shown as its raw number instead of
                // throwing.
                if (item.getDay() < 0 || item.getDay() >= weekday.length) {
                    new StringBuilder().append("Invalid day:").append(item.getDay());
                    day = "" + item.getDay();
                } else {
                    day = weekday[item.getDay()];
                }
            } else {
                day = getString(R.string.automation_add_day, item.getDay());
            }
            String time = getString(R.string.automation_add_time, item.getHour(), item.getMinute());
            // && binds tighter, so this reads (day == -1 && week < 0) || month is empty. Week -2
            // with day 3 gives "weekday | time", while week 0 with day 5 gives all three parts.
            if (item.getDay() == -1 && item.getWeek() < 0 || TextUtils.isEmpty(month)) {
                return day + " | " + time;
            }
            return month + " | " + day + " | " + time;
        }
    }
}
