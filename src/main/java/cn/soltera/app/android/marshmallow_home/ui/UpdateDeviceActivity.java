/*
 * Shows the update status of devices reported over MQTT and lets the user select devices, start or
 * stop their update, and ask for a new update check. requestFirstPage sends a paged query whose
 * seq is remembered; onMqttMessage matches each reply by seq, appends pages to allUpdateList until
 * the last one arrives, then copies them into updateInfoList, sorts them and calls refreshUi.
 * refreshUi sets which buttons show from globalState, counts successes and failures, and rebinds
 * the list. While globalState is 1 or 2 it also reschedules the query every 3 seconds. Selection
 * is kept as serial strings in selectedSns, which both the screen and the adapter read.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;

import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.center.command.CenterCommands;
import app.center.command.DeviceCatalog;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import popup.BottomPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private Button updateButton;
    private Button checkButton;
    private Button refreshButton;
    private Button stopButton;
    private TextView totalText;
    private CheckBox selectAllCheckBox;
    private TextView selectedText;
    private TextView successText;
    private TextView failText;

    /**
     * Type filter sent with each query; -1 means no filter, and onDevTypeSelected sets 1 to 7.
     */
    private int deviceTypeFilter = -1;
    private TextView devTypeText;
    private BottomPopup devTypePopup;
    /**
     * Taken from every query reply page; refreshUi, onItemClick and the adapter branch on it, so
     * it must be set before refreshUi runs.
     */
    private int globalState = 0;
    /**
     * Each *RequestSeq holds the seq of the last command of its kind; -1 means no command is
     * pending or it could not be sent, and replies are routed by comparing seq with these fields.
     */
    private int queryRequestSeq = -1;
    private int updateRequestSeq = -1;
    private int stopRequestSeq = -1;
    private int checkRequestSeq = -1;

    /**
     * The adapter is built on this same list instance, so it is only ever cleared and refilled in
     * place.
     */
    private final List<UpdateInfoBean> updateInfoList = new ArrayList<>();
    /**
     * Collects query pages; cleared only when a query starts at offset 0.
     */
    private final List<UpdateInfoBean> allUpdateList = new ArrayList<>();
    /**
     * Serials of the devices the user ticked; kept across polls and cleared only by a filter
     * change, a confirmed check or selectAll.
     */
    private final List<String> selectedSns = new ArrayList<>();
    /**
     * Held as one instance so removeCallbacks can cancel a pending poll.
     */
    private final Runnable pollRunnable = this::requestFirstPage;

    public UpdateDeviceActivity()
    {
    }

    @Override
    public void findTitleBarViews()
    {
        super.findTitleBarViews();
        setTitle(R.string.update_device_title);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        updateButton = findViewById(R.id.btn_update);
        stopButton = findViewById(R.id.btn_stop);
        checkButton = findViewById(R.id.btn_check);
        refreshButton = findViewById(R.id.btn_refresh);

        totalText = findViewById(R.id.tv_total);
        successText = findViewById(R.id.tv_success);
        failText = findViewById(R.id.tv_fail);
        selectedText = findViewById(R.id.tv_selected);
        selectAllCheckBox = findViewById(R.id.cb_select_all);
        devTypeText = findViewById(R.id.tv_dev_type);
        // Sets the label from the current filter, which starts as -1.
        updateDevTypeLabel();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setTitleBarClickListeners()
    {
        super.setTitleBarClickListeners();
        swipeRefreshLayout.setOnRefreshListener(this);
        updateButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        devTypeText.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
    }

    @Override
    public void onTitleBarClick()
    {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v)
    {
        // The base class sees every click first; ids it does not handle fall through to the switch
        // below.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.cb_select_all:
                selectAll(((CheckBox) v).isChecked());
                break;

            case R.id.btn_update:
                startUpdate();
                break;

            // These ids live in the type popup; showDevTypePopup sets this activity as their
            // listener.
            case R.id.tv_all:
            case R.id.tv_light:
            case R.id.tv_switch:
            case R.id.tv_curtain:
            case R.id.tv_gateway:
            case R.id.tv_music:
            case R.id.tv_serial:
            case R.id.tv_sensor:
                onDevTypeSelected(v.getId());
                break;

            case R.id.btn_stop:
                stopUpdate();
                break;

            case R.id.tv_dev_type:
            case R.id.cb_expand:
                showDevTypePopup();
                break;
            // Both buttons send the same check command.
            case R.id.btn_check:
            case R.id.btn_refresh:
                startCheck();
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_device);
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The loading dialog is closed by refreshUi or onRequestFailed, whichever ends the query.
        showLoadingDialog();
        requestFirstPage();
    }

    @Override
    public void onDestroy()
    {
        // Stops a scheduled poll from querying after the activity is gone.
        ThreadUtils.getMainHandler().removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public void onMqttConnectionLost(int seq)
    {
        super.onMqttConnectionLost(seq);

        // Only the command whose seq matches the lost one is failed; the others stay pending.
        if (seq == queryRequestSeq)
        {
            onRequestFailed();
        }
        else if (seq == checkRequestSeq)
        {
            onCheckResult(false);
        }
        else if (seq == updateRequestSeq)
        {
            onUpdateResult(false);
        }
        else if (seq == stopRequestSeq)
        {
            onStopResult(false);
        }

    }

    @Override
    public void onRefresh()
    {
        swipeRefreshLayout.setRefreshing(true);
        requestFirstPage();
    }

    /**
     * Called when a MQTT message arrived
     */

    @Override
    public boolean onMqttMessage(int type, String topic, JSONObject jsonObject) throws JSONException
    {
        // When the base class rejects the message it is not looked at here.
        if (super.onMqttMessage(type, topic, jsonObject) == false)
        {
            return false;
        }

        int seq = jsonObject.getInt("seq");
        // A reply without "ret" counts as a failure, since only 0 means success below.
        int ret = jsonObject.has("ret") ? jsonObject.getInt("ret") : 1;

        if (seq == queryRequestSeq)
        {
            if (ret != 0)
            {
                onRequestFailed();
                return false;
            }

            JSONArray array;
            try
            {
                JSONObject data = jsonObject.getJSONObject("data");
                // globalState is updated on every page, not only on the last.
                this.globalState = data.getInt("globalState");
                int start = data.has("start") ? data.getInt("start") : 0;
                int count = data.has("count") ? data.getInt("count") : 0;
                int total = data.has("total") ? data.getInt("total") : 0;

                array = data.getJSONArray("list");
                List<UpdateInfoBean> infoList = new Gson().fromJson(array.toString(),
                        new TypeToken<List<UpdateInfoBean>>()
                        {
                        }.getType());

                allUpdateList.addAll(infoList);
                // Example: page size 999 with total 1200 gives start 0 and count 999, and 999 <
                // 1200 asks for offset 999; the next reply with count 201 reaches 1200 and
                // finishes the list.
                if (start + count >= total)
                {
                    updateInfoList.clear();
                    updateInfoList.addAll(allUpdateList);
                    UpdateInfoBean.sortByPriority(updateInfoList);
                    refreshUi();
                }
                else
                {
                    // The new query gets a new seq, so the next page is matched through
                    // queryRequestSeq again.
                    requestDevicePage(start + count);
                }

            }
            catch (Exception e)
            {
                // Any missing key or parse error ends the whole query as a failure.
                e.printStackTrace();
                onRequestFailed();
                return false;
            }
        }
        else if (seq == checkRequestSeq)
        {
            boolean result = ret == 0;
            onCheckResult(result);
        }
        else if (seq == updateRequestSeq)
        {
            boolean result = ret == 0;
            onUpdateResult(result);
        }
        else if (seq == stopRequestSeq)
        {
            boolean result = ret == 0;
            onStopResult(result);
        }

        // A reply whose seq matches no pending command still returns true.
        return true;
    }

    private void startUpdate()
    {
        // Nothing is sent when no device is ticked.
        if (selectedSns.size() == 0)
        {
            showLongToastRes(R.string.update_device_err_selected);
            return;
        }

        showLoadingDialog();

        List<String> snList;
        // With every listed device ticked and no type filter, null is passed instead of the
        // serials. Only the counts are compared: 5 ticked of 5 listed gives null.
        if (selectedSns.size() == updateInfoList.size() && deviceTypeFilter == -1)
        {
            snList = null;
        }
        else
        {
            snList = selectedSns;
        }
        updateRequestSeq = CenterCommands.startUpdate(snList);

        // A seq of -1 means the command was not sent, so no reply will come and the failure is
        // handled at once.
        if (updateRequestSeq == -1)
        {
            onUpdateResult(false);
        }
    }

    private void onUpdateResult(boolean success)
    {
        dismissLoadingDialog();

        if (!success)
        {
            showLongToast(ResourceHelper.getString(this, R.string.err_update_device_start));
            return;
        }
        // After a start is accepted the list is fetched again so the new states show.
        requestFirstPage();
    }

    private void stopUpdate()
    {
        // Asks for confirmation before sending the stop command.
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.update_device_stop_title))
                .setMessage(getString(R.string.update_device_stop_message))
                .setHideButtons(false)
                .setNegativeText(getString(R.string.back))
                .setPositiveText(getString(R.string.update_device_stop))
                .setButtonListener(new CommonDialog.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveClick()
                    {
                        showLoadingDialog();

                        stopRequestSeq = CenterCommands.stopUpdate();

                        if (stopRequestSeq == -1)
                        {
                            onStopResult(false);
                        }

                        // The dialog closes whether or not the command could be sent.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick()
                    {
                        dialog.dismiss();
                    }
                }).show();

    }

    private void onStopResult(boolean success)
    {
        dismissLoadingDialog();

        if (!success)
        {
            showLongToast(ResourceHelper.getString(this, R.string.err_update_device_start));
            return;
        }
        // Requery so the list and buttons follow the stopped state.
        requestFirstPage();
    }

    private void showDevTypePopup()
    {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_update_device_dev_type, null);

        //分类
        int[] ids = {R.id.tv_all, R.id.tv_light, R.id.tv_switch, R.id.tv_curtain, R.id.tv_gateway,
                R.id.tv_music, R.id.tv_serial, R.id.tv_sensor};

        // Routes each option in the popup to onClick, which passes it to onDevTypeSelected.
        for (int id : ids)
        {
            contentView.findViewById(id).setOnClickListener(this);
        }
        devTypePopup = new BottomPopup.BottomPopupBuilder(this)
                .setView(contentView)
                .setOutsideTouchable(false).setFocusable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(devTypeText, 0, 0);
        // Closing the popup by any means resets the label and the expand box.
        devTypePopup.getPopupWindow().setOnDismissListener(this::onDevTypePopupDismissed);
        // The expand box is shown ticked while the popup is open.
        boolean expand = true;
        ((CheckBox) findViewById(R.id.cb_expand)).setChecked(expand);
    }

    private void onDevTypePopupDismissed()
    {
        updateDevTypeLabel();
        dismissDevTypePopup();
    }

    private void updateDevTypeLabel()
    {
        String devTypeStr = DeviceCatalog.getAppTypeName(deviceTypeFilter);

        // A name of "-1" from DeviceCatalog is shown as the "all" string instead.
        if (devTypeStr.equals("-1"))
        {
            devTypeStr = getString(R.string.all);
        }

        devTypeText.setText(devTypeStr);
        ((CheckBox) findViewById(R.id.cb_expand)).setChecked(false);
    }

    private void onDevTypeSelected(int id)
    {

        switch (id)
        {
            case R.id.tv_all:
                deviceTypeFilter = -1;
                break;
            case R.id.tv_light:
                deviceTypeFilter = 1;
                break;
            case R.id.tv_switch:
                deviceTypeFilter = 2;
                break;
            case R.id.tv_curtain:
                deviceTypeFilter = 3;
                break;
            case R.id.tv_gateway:
                deviceTypeFilter = 4;
                break;
            case R.id.tv_music:
                deviceTypeFilter = 5;
                break;
            case R.id.tv_serial:
                deviceTypeFilter = 6;
                break;
            case R.id.tv_sensor:
                deviceTypeFilter = 7;
                break;
        }

        dismissDevTypePopup();
        updateDevTypeLabel();
        // Ticked serials are dropped because the new filter returns a different device list.
        selectedSns.clear();
        // Starts the query again from offset 0 with the new filter.
        requestFirstPage();
    }

    private void dismissDevTypePopup()
    {
        // Needs devTypePopup to have been built by showDevTypePopup first.
        devTypePopup.dismiss();
    }

    private void requestFirstPage()
    {
        requestDevicePage(0);
    }

    private void requestDevicePage(int start)
    {
        // Only a new query drops earlier pages; later pages add to them.
        if (start == 0)
        {
            allUpdateList.clear();
        }
        List<Integer> smartTypeList = new ArrayList<>();

        // An empty list sends no type filter.
        if (deviceTypeFilter != -1)
        {
            smartTypeList.add(deviceTypeFilter);
        }

        // Asks for up to 999 items from start; the reply's start, count and total decide whether
        // another page is needed.
        queryRequestSeq = CenterCommands.queryUpdateList(start, 999, null,
                smartTypeList);

        if (queryRequestSeq == -1)
        {
            onRequestFailed();
        }
    }

    private void startCheck()
    {
        showLoadingDialog();
        checkRequestSeq = CenterCommands.checkUpdates();
        if (checkRequestSeq == -1)
        {
            onCheckResult(false);
        }
    }

    private void onCheckResult(boolean result)
    {
        dismissLoadingDialog();
        if (result)
        {
            // Shown only after a successful check; a positive click clears the list and selection
            // and fetches the list from offset 0.
            CommonDialog dialog = new CommonDialog(this);
            dialog.setDialogTitle(getString(R.string.update_device_check_title))
                    .setMessage(getString(R.string.update_device_check_message))
                    .setHideButtons(true)
                    .setButtonListener(new CommonDialog.OnButtonClickListener()
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            updateInfoList.clear();
                            selectedSns.clear();
                            requestDevicePage(0);
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick()
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else
        {
            showLongToast(ResourceHelper.getString(this, R.string.err_update_device_start));
        }
    }

    private void onRequestFailed()
    {
        swipeRefreshLayout.setRefreshing(false);
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string.err_update_device_get));
        // Shows the no-data view if no list was loaded before.
        updateEmptyView();
    }

    private void selectAll(boolean selected)
    {
        // Rebuilt from the shown list, so ticking "all" selects every device currently listed.
        selectedSns.clear();

        if (selected)
        {
            for (UpdateInfoBean updateInfoBean : updateInfoList)
            {
                selectedSns.add(updateInfoBean.getSn());
            }
        }
        refreshUi();
    }

    private void toggleSelect(String sn)
    {
        boolean b = containsSn(sn);

        if (b)
        {
            // Removes the first match and breaks at once, since continuing a for-each over a list
            // just changed would throw ConcurrentModificationException.
            for (String s : selectedSns)
            {
                if (s.equals(sn))
                {
                    selectedSns.remove(s);
                    break;
                }
            }
        }
        else
        {
            // Serials are only added when not already present, so selectedSns holds no duplicates
            // from clicks.
            selectedSns.add(sn);
        }

        // Redraws so the count text and item boxes follow the change.
        refreshUi();
    }

    private boolean containsSn(String sn)
    {
        boolean exists = false;

        for (String selectedSn : selectedSns)
        {
            if (selectedSn.equals(sn))
            {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private void updateEmptyView()
    {
        if (updateInfoList != null && updateInfoList.size() > 0)
        {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void refreshUi()
    {
        swipeRefreshLayout.setRefreshing(false);
        dismissLoadingDialog();

        // The check button shows for state 0 with an empty list and for states 1, 3 and 4, and is
        // disabled only in state 1; e.g. state 0 with 3 items hides it.
        if ((globalState == 0 && updateInfoList.size() == 0) || globalState == 1 || globalState == 3 || globalState == 4)
        {
            checkButton.setVisibility(View.VISIBLE);
            checkButton.setEnabled(globalState != 1);
        }
        else
        {
            checkButton.setVisibility(View.GONE);
        }

        // Update and refresh buttons show only in state 0 with at least one item.
        if (globalState == 0 && updateInfoList.size() > 0)
        {
            updateButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
        }
        else
        {
            updateButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }

        if (globalState == 2)
        {
            stopButton.setVisibility(View.VISIBLE);
        }
        else
        {
            stopButton.setVisibility(View.GONE);
        }


        // States 0 and 1 show the type filter; other states show the counts instead.
        if (globalState == 0 || globalState == 1)
        {
            findViewById(R.id.cl_filter).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_count).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.cl_filter).setVisibility(View.GONE);
            findViewById(R.id.ll_count).setVisibility(View.VISIBLE);
        }


        int total = updateInfoList.size();
        int success = 0;
        int failure = 0;
        for (int i = 0; i < total; i++)
        {
            UpdateInfoBean updateInfo = updateInfoList.get(i);

            int moduleCount = updateInfo.getModuleCount();
            int ret = 0;

            // Walks modules from last to first: state 3 or 7 marks a failure and stops, 6 marks
            // success, anything else resets to neither. So a device fails if any module is 3 or 7,
            // and otherwise succeeds only when module 0 is 6. Example: states [3, 6] give failure,
            // [5, 6] give neither, [6, 5] give success.
            for (int j = moduleCount - 1; j >= 0; j--)
            {
                int t = updateInfo.getModuleState(j);
                if (t == 7 || t == 3)
                {
                    ret = 1;
                    break;
                }
                else if (t == 6)
                {
                    ret = 2;
                }
                else
                {
                    ret = 0;
                }

            }

            // A device with no modules keeps ret 0 and is counted in neither.
            if (ret == 2)
            {
                success++;
            }
            else if (ret == 1)
            {
                failure++;
            }

        }
        successText.setText(getString(R.string.update_device_count_success, success));
        failText.setText(getString(R.string.update_device_count_fail, failure));
        totalText.setText(getString(R.string.update_device_count_total, total));
        // "Select all" is ticked only when the counts match and are not zero.
        selectAllCheckBox.setChecked(selectedSns.size() == updateInfoList.size() && selectedSns.size() != 0);

        if (updateInfoList.size() > 0)
        {
            selectedText.setText(getString(R.string.update_device_selected, selectedSns.size(), updateInfoList.size()));
        }
        else
        {
            selectedText.setText("");
        }
        // The adapter is created once on updateInfoList; later calls only notify it of changes.
        UpdateDeviceAdapter adapter = (UpdateDeviceAdapter) recyclerView.getAdapter();

        if (adapter == null)
        {
            adapter = new UpdateDeviceAdapter(R.layout.item_update_device, updateInfoList);
            adapter.setOnItemClickListener((ba, view, position) -> onItemClick(ba, view, position));
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }

        // Drops any pending poll first so only one is ever scheduled.
        ThreadUtils.getMainHandler().removeCallbacks(pollRunnable);
        if (globalState == 1 || globalState == 2)
        {
            // Polls every 3000 ms while state is 1 or 2; a failed query does not reschedule, so
            // polling stops until the next query succeeds.
            ThreadUtils.runOnUiThreadDelayed(pollRunnable, 3000L);
        }

        updateEmptyView();
    }

    private void onItemClick(BaseQuickAdapter ba, View view, int position)
    {
        // Devices can be ticked or unticked only in states 0 and 1.
        if (globalState == 0 || globalState == 1)
        {
            UpdateInfoBean updateInfoBean = (UpdateInfoBean) ba.getItem(position);
            String sn = updateInfoBean.getSn();
            toggleSelect(sn);
        }
    }

    /**
     * Inner class so that convert can read globalState and containsSn.
     */
    public class UpdateDeviceAdapter extends BaseQuickAdapter<UpdateInfoBean, BaseViewHolder>
    {
        public UpdateDeviceAdapter(int layoutResId, List<UpdateInfoBean> data)
        {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, UpdateInfoBean updateInfo)
        {
            // Room and name are joined as "room | name" when the room is not empty.
            holder.setText(R.id.tv_name, TextUtils.isEmpty(updateInfo.getRoom()) ?
                    updateInfo.getDisplayName() :
                    updateInfo.getRoom() + " | " + updateInfo.getDisplayName());

            CheckBox cb = holder.findView(R.id.cb_select);
            // In states 2, 3 and 4 every box is shown ticked whatever the selection.
            if (globalState == 2 || globalState == 3 || globalState == 4 || containsSn(updateInfo.getSn()))
            {
                cb.setChecked(true);
            }
            else
            {
                cb.setChecked(false);
            }

            // At most two module states are shown per device.
            int[] statusIds = {R.id.tv_status, R.id.tv_status2};

            for (int i = 0; i < updateInfo.getModuleCount() && i < statusIds.length; i++)
            {
                holder.setText(statusIds[i], getStatusText(updateInfo, i));

                int state = updateInfo.getModuleState(i);

                // Uses the same state values as the counting in refreshUi: 3 and 7 fail, 6
                // succeeds.
                switch (state)
                {
                    case 3:
                        holder.setTextColorRes(statusIds[i], R.color.textColorFail);
                        break;
                    case 7:
                        holder.setTextColorRes(statusIds[i], R.color.textColorFail);
                        break;
                    case 6:
                        holder.setTextColorRes(statusIds[i], R.color.textColorSuccess);
                        break;
                    default:
                        holder.setTextColorRes(statusIds[i], R.color.textColorNormal);
                        break;
                }

                holder.setVisible(statusIds[i], true);
            }

            // Hides the status rows not used by this device; with two or more modules nothing is
            // hidden.
            for (int i = updateInfo.getModuleCount(); i < statusIds.length; i++)
            {
                holder.setGone(statusIds[i], true);
            }

            // The bottom divider is hidden for the last item.
            holder.setGone(R.id.view_bottom, getItemPosition(updateInfo) == getData().size() - 1);
        }

        public String getStatusText(UpdateInfoBean updateInfo, int moduleIndex)
        {
            StringBuilder builder = new StringBuilder();

            // A module with a name has it prefixed with a space.
            if (!TextUtils.isEmpty(updateInfo.getModuleName(moduleIndex)))
            {
                builder.append(updateInfo.getModuleName(moduleIndex) + " ");
            }

            // States 1 and 4 show waiting with the version, 2 and 5 show progress, 6 success with
            // the version. Any other state leaves only the name. Example: state 2 with progress 40
            // gives the name, the download text and " 40%".
            switch (updateInfo.getModuleState(moduleIndex))
            {
                case 1:
                case 4:
                    //等待升级
                    builder.append(getString(R.string.update_device_state_wait));
                    builder.append("(" + getString(R.string.update_version) + updateInfo.getModuleVersion(moduleIndex) + ")");
                    break;
                case 2:
                    //下载升级包
                    builder.append(getString(R.string.update_device_state_download));
                    builder.append(" " + updateInfo.getModuleProgress(moduleIndex) + "%");
                    break;
                case 3:
                    //下载升级包失败
                    builder.append(getString(R.string.update_device_state_download_failure));
                    break;
                case 5:
                    //升级中
                    builder.append(getString(R.string.update_device_state_progress));
                    builder.append(" " + updateInfo.getModuleProgress(moduleIndex) + "%");
                    break;
                case 6:
                    //升级成功
                    builder.append(getString(R.string.update_device_state_success));
                    builder.append("(" + getString(R.string.update_version) + updateInfo.getModuleVersion(moduleIndex) + ")");
                    break;
                case 7:
                    builder.append(getString(R.string.update_device_state_fail));
                    break;
            }

            return builder.toString();
        }
    }
}
