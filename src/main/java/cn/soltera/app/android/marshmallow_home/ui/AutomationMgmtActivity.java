/*
 * Shows the list of automations fetched over MQTT and lets the user add, edit or delete them. Each
 * request sent through CenterCommands returns a sequence number, which is kept in listSeq or
 * deleteSeq. onMqttMessage and onMqttConnectionLost compare incoming sequence numbers with these
 * two fields. List replies refill the shared automations list, and delete replies lead to success
 * or error handling. A successful delete, any return from the editor and a swipe-to-refresh each
 * send a fresh list request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;
import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class AutomationMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Marks editor launches so onActivityResult can recognise their return and reload the list.
     */
    private static final int REQUEST_CODE = 7878;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    /**
     * Sequence number of the latest list query: -1 until a query is sent, and also when sending
     * fails. Replies carrying any other sequence number are not treated as list results.
     */
    public int listSeq = -1;
    /**
     * Sequence number of the latest delete request, with the same -1 convention as listSeq.
     */
    public int deleteSeq = -1;
    /**
     * Shared by reference with the adapter, so it is refilled in place and never replaced.
     */
    public final List<AutomationBean> automations = new ArrayList<>();

    public ImageButton addButton;

    /**
     * Binds each row to the automation's name. The row's buttons are wired up in refreshList.
     */
    public class AutomationAdapter extends BaseQuickAdapter<AutomationBean, BaseViewHolder> {

        public AutomationAdapter(int layoutResId, List<AutomationBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, AutomationBean item) {
            holder.setText(R.id.tv_name, item.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private void handleItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        int viewId = view.getId();
        AutomationBean bean = (AutomationBean) adapter.getItem(position);
        if (viewId == R.id.btn_delete) {
            showDeleteConfirm(bean);
        } else if (viewId == R.id.btn_modify) {
            openEditor(bean);
        }
    }

    /**
     * Called from the confirm dialog's positive button; it only forwards to sendDeleteRequest.
     */
    public static void deleteAutomation(AutomationMgmtActivity activity, AutomationBean bean) {
        activity.sendDeleteRequest(bean);
    }

    /**
     * Creates the adapter on the first successful load and registers both row buttons for child
     * clicks. Later calls only notify it, because it already holds the automations list.
     */
    public final void refreshList() {
        AutomationAdapter adapter = (AutomationAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AutomationAdapter(R.layout.item_automation_mgmt, automations);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> handleItemChildClick(adapter1, view, position));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Swaps between the empty-state view and the list: with 0 items, cl_no_data is shown and
        // the list is hidden.
        if (automations.size() > 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        refreshLayout.setOnRefreshListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.automation_mgmt_title);
        addButton = setTitleBarAction1(R.mipmap.ic_add_circle);
        addButton.setContentDescription(getString(R.string.add));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any return from the editor, saved or cancelled, since resultCode is not
        // checked.
        if (requestCode == REQUEST_CODE) {
            requestList();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == addButton.getId()) {
            openEditor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_mgmt);

        // Order matters: views are bound before listeners are set, and before requestList touches
        // refreshLayout.
        findTitleBarViews();
        setTitleBarClickListeners();

        requestList();
    }

    @Override
    public void onMqttConnectionLost(int code) {
        super.onMqttConnectionLost(code);

        // The lost-connection code is matched against the pending sequence numbers to report which
        // request failed. An unmatched code gets no handling here beyond the base class.
        if (code == listSeq) {
            showListResult(false);
        } else if (code == deleteSeq) {
            showDeleteError();
        }
    }

    /**
     * A null bean opens the editor in add mode. Otherwise the bean is passed as Gson JSON in the
     * "automation" extra.
     */
    public final void openEditor(AutomationBean bean) {
        Intent it = new Intent(this, AutomationAddActivity.class);
        if (bean != null) {
            String json = new Gson().toJson(bean);
            it.putExtra("automation", json);
        }
        startActivityForResult(it, REQUEST_CODE);
    }

    public final void sendDeleteRequest(AutomationBean bean) {
        deleteSeq = CenterCommands.deleteAutomation(bean.getId());
        // -1 means the command could not be sent, so the error is shown at once instead of waiting
        // for a reply.
        if (deleteSeq == -1) {
            showDeleteError();
        }
    }

    @Override
    public boolean onMqttMessage(int state, String topic, JSONObject json) throws JSONException {
        // Stops processing a message as soon as the base class returns false for it.
        if (!super.onMqttMessage(state, topic, json)) {
            return false;
        }

        int seq = json.getInt("seq");
        // A missing ret defaults to 1, so it counts as failure; only 0 means success. Example:
        // {"seq":12,"ret":0,"data":[...]} with listSeq 12 replaces the whole list.
        int ret = json.has("ret") ? json.getInt("ret") : 1;
        if (seq == listSeq) {
            if (ret != 0) {
                showListResult(false);
                return false;
            }
            try {
                JSONArray arr = json.getJSONArray("data");
                List<AutomationBean> list = new Gson().fromJson(arr.toString(),
                        new TypeToken<List<AutomationBean>>() {
                        }.getType());
                // The list is replaced only when parsing yields a list, so on failure the previous
                // items stay on screen.
                if (list != null) {
                    automations.clear();
                    automations.addAll(list);
                    showListResult(true);
                } else {
                    showListResult(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showListResult(false);
                return false;
            }
        } else if (seq == deleteSeq) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                showDeleteError();
            }
        }
        // Returns true both for handled replies and for sequence numbers that match neither
        // request.
        return true;
    }

    /**
     * Asks for confirmation, naming the automation. Only the positive button sends the delete.
     */
    public final void showDeleteConfirm(AutomationBean bean) {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.automation_mgmt_del_message, bean.getName()))
                .setDialogTitle(getString(R.string.automation_mgmt_del_title))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        deleteAutomation(AutomationMgmtActivity.this, bean);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showDeleteError() {
        // Dismisses the loading dialog before showing the error toast.
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string.automation_mgmt_del_err));
    }

    public final void onDeleteSuccess() {
        dismissLoadingDialog();
        showLongToastRes(R.string.automation_mgmt_del_success);
        // Reloads the list so the deleted entry disappears.
        requestList();
    }

    public final void requestList() {
        // The spinner stays on until showListResult runs, which happens for this query's reply, a
        // lost connection or a send failure.
        refreshLayout.setRefreshing(true);
        listSeq = CenterCommands.queryAutomations();
        if (listSeq == -1) {
            showListResult(false);
        }
    }

    /**
     * Stops the spinner in every case. On failure the current list is left unchanged.
     */
    public final void showListResult(boolean isSuccess) {
        refreshLayout.setRefreshing(false);
        if (!isSuccess) {
            showLongToast(ResourceHelper.getString(this, R.string.automation_mgmt_get_err));
        } else {
            refreshList();
        }
    }

    @Override
    public void onRefresh() {
        requestList();
    }
}
