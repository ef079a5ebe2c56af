/*
 * Lists a place's light subgroups and lets the user add, modify and delete them through
 * CenterCommands requests whose replies arrive as MQTT messages. Each send stores its returned
 * sequence number in one of four request-id fields. onMqttMessage and onMqttConnectionLost compare
 * an incoming seq against those fields to pick a success or error handler. Every successful change
 * calls fetchSubgroups again, and the sync reply refreshes placeSettings and redraws the list. The
 * add/modify popup edits editingSubgroup in place through small nested dialogs, rebinding the
 * popup after each change, while protected hooks let a subclass swap the list, icon set and
 * commands.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.center.command.CenterCommands;
import app.center.command.IconResources;
import app.center.command.PlaceCache;
import app.center.command.ResourceHelper;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.IconChoiceDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;

import java.util.List;

import popup.BottomPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class LightSubgroupMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Content view of the add/modify popup, inflated anew by each showConfigDialog call;
     * bindDialogFields looks its views up here, so it must be set before any binding.
     */
    public View dialogView;
    /**
     * Sequence number of the pending place-detail request; -1 is what the send returns when it
     * could not be sent.
     */
    public int syncRequestId = -1;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public TextView countText;
    public Button addButton;
    public int deleteRequestId = -1;
    public int addRequestId = -1;
    /**
     * Taken from PlaceCache's default place at construction and passed to every command this
     * screen sends.
     */
    public PlaceInfoBean placeInfo;
    public int modifyRequestId = -1;
    /**
     * Stays null until the first successful sync reply; after that the same object is kept and
     * later replies are copied into it.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Popup currently showing the add/modify form; the add and modify success handlers dismiss it.
     */
    public BottomPopup popup;
    /**
     * Subgroup being edited in the popup; in modify mode it is the list's own item, so id, name
     * and icon edits change that entry before the server answers.
     */
    public SubgroupBean editingSubgroup;

    public LightSubgroupMgmtActivity() {
        placeInfo = PlaceCache.getDefaultPlace();
    }

    // Hooks: which list, icons and commands (CurtainSubgroupMgmtActivity overrides them)
    protected List<SubgroupBean> getSubgroups() {
        // Dereferences placeSettings, so it must only be called after the first sync reply has set
        // it.
        return placeSettings.getLightsSubgroups();
    }

    protected List<IconResources.IconEntry> getIcons() {
        return IconResources.getLightIcons();
    }

    protected int requestAdd(SubgroupBean subgroup) {
        return CenterCommands.addSubgroup(placeInfo, subgroup);
    }

    protected int requestDelete(int id) {
        return CenterCommands.deleteSubgroup(placeInfo, id);
    }

    protected int requestModify(SubgroupBean subgroup) {
        return CenterCommands.updateSubgroup(placeInfo, subgroup);
    }

    /**
     * A request id of -1 means the command could not be sent, and it is reported at once with the
     * generic message; otherwise the result arrives later through onMqttMessage.
     */
    public final void submitModify(SubgroupBean subgroup) {
        showLoadingDialog();
        modifyRequestId = requestModify(subgroup);
        if (modifyRequestId == -1) {
            showModifyError(-1);
        }
    }

    /**
     * Server codes 101 and 102 get their own messages; any other code, including the -1 used for
     * send failures and lost connections, gets the generic one. For example a reply with ret 102
     * shows the 102 message.
     */
    public final void showModifyError(int retCode) {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        if (retCode == 101) {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_modify_message_101));
        } else if (retCode == 102) {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_modify_message_102));
        } else {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_modify_message));
        }
        dialog.setDialogTitle(getString(R.string.light_subgroup_mgmt_modify_title))
                .setHideButtons(true)
                .show();
    }

    /**
     * The popup is closed only on success, so after a failure the form stays open with the user's
     * edits for another try.
     */
    public final void onModifySuccess() {
        popup.dismiss();
        dismissLoadingDialog();
        showShortToastRes(R.string.light_subgroup_mgmt_modify_success);
        fetchSubgroups();
    }

    /**
     * Only the id is sent, so the server identifies the subgroup to delete by its id alone.
     */
    public final void submitDelete(SubgroupBean subgroup) {
        showLoadingDialog();
        deleteRequestId = requestDelete(subgroup.getId());
        if (deleteRequestId == -1) {
            showDeleteError(-1);
        }
    }

    /**
     * retCode is not used: every delete failure shows the same message.
     */
    public final void showDeleteError(int retCode) {
        dismissLoadingDialog();
        new CommonDialog(this)
                .setMessage(getString(R.string.light_subgroup_mgmt_del_message))
                .setDialogTitle(getString(R.string.light_subgroup_mgmt_del_title))
                .setHideButtons(true).show();
    }

    public final void confirmDelete(SubgroupBean subgroup) {
        CommonDialog dialog = new CommonDialog(this);
        // The confirm text's "%s" is replaced by the subgroup's name; only the positive button
        // sends the delete.
        dialog.setMessage(getString(R.string.light_subgroup_mgmt_del_confirm).replace("%s", subgroup.getName()))
                .setDialogTitle(getString(R.string.tips))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        submitDelete(subgroup);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same code mapping as showModifyError: 101 and 102 have their own messages and all other
     * codes share the generic one.
     */
    public final void showAddError(int retCode) {
        dismissLoadingDialog();

        CommonDialog dialog = new CommonDialog(this);
        if (retCode == 101) {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_add_message_101));

        } else if (retCode == 102) {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_add_message_102));
        } else {
            dialog.setMessage(getString(R.string.light_subgroup_mgmt_add_message));
        }
        dialog.setDialogTitle(getString(R.string.light_subgroup_mgmt_add_title))
                .setHideButtons(true)
                .show();
    }

    /**
     * Delete is started from a list row, not the popup, so there is no popup to dismiss here.
     */
    public final void onDeleteSuccess() {
        dismissLoadingDialog();
        showShortToastRes(R.string.light_subgroup_mgmt_del_success);
        fetchSubgroups();
    }

    public final void submitAdd(SubgroupBean subgroup) {
        showLoadingDialog();
        addRequestId = requestAdd(subgroup);
        if (addRequestId == -1) {
            showAddError(-1);
        }
    }

    public final void onAddSuccess() {
        popup.dismiss();
        dismissLoadingDialog();
        showShortToastRes(R.string.light_subgroup_mgmt_add_message_success);
        fetchSubgroups();
    }

    /**
     * Shows the refresh spinner; it is cleared by renderSubgroups on success or by showSyncError
     * on any failure.
     */
    public final void fetchSubgroups() {
        swipeRefresh.setRefreshing(true);
        syncRequestId = CenterCommands.requestPlaceDetail(placeInfo);
        if (syncRequestId == -1) {
            showSyncError();
        }
    }

    /**
     * Retry sends the sync again; Back closes the whole screen, since without a sync the list
     * cannot be shown.
     */
    public final void showSyncError() {
        swipeRefresh.setRefreshing(false);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(ResourceHelper.getString(this, R.string.light_subgroup_mgmt_sync_message))
                .setDialogTitle(getString(R.string.light_subgroup_mgmt_sync_title))
                .setHideButtons(false)
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        fetchSubgroups();
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Copies the subgroup's id, name and icon into the popup views, and is called again after each
     * nested dialog changes one of them.
     */
    public final void bindDialogFields(SubgroupBean subgroup) {
        ((TextView) dialogView.findViewById(R.id.tv_id)).setText("" + subgroup.getId());
        ((TextView) dialogView.findViewById(R.id.tv_name)).setText(subgroup.getName());
        ImageView iconImage = dialogView.findViewById(R.id.iv_icon);
        TextView iconText = dialogView.findViewById(R.id.tv_icon);
        iconImage.setImageResource(IconResources.findIconResource(getIcons(), subgroup.getIcon()));

        // A resource id of 0 is treated as no matching icon, so the choice hint is shown; a found
        // icon clears the hint.
        if (IconResources.findIconResource(getIcons(), subgroup.getIcon()) == 0) {
            iconText.setHint(R.string.choice_hint);
        } else {
            iconText.setHint("");
        }
    }

    /**
     * The picker opens with the current icon selected; picking one writes its id into the subgroup
     * and rebinds the popup.
     */
    public final void showIconPicker(SubgroupBean subgroup) {
        IconChoiceDialog dialog = new IconChoiceDialog(this,
                getIcons()
        );
        dialog.setSelectedIcon(subgroup.getIcon())
                .setSelectListener(new IconChoiceDialog.OnIconSelectListener() {
                    @Override
                    public void onSelect(IconResources.IconEntry entry) {
                        subgroup.setIcon(entry.getId());
                        dialog.dismiss();
                        bindDialogFields(subgroup);
                    }
                }).show();
    }

    /**
     * Input is capped at 32 characters; an empty name shows a toast and leaves the dialog open, so
     * the subgroup keeps its old name.
     */
    public final void editSubgroupName(SubgroupBean subgroup) {
        EditTextDialog editor = new EditTextDialog(this);
        editor.setDialogTitle(getString(R.string.light_subgroup_mgmt_name))
                .setHint(getString(R.string.light_subgroup_mgmt_name_hint))
                .setFilterLimit(32)
                .setInputText(subgroup.getName()).setActionListener(new EditTextDialog.OnEditActionListener() {
            @Override
            public void onPositiveClick() {
                if (TextUtils.isEmpty(editor.getInputText())) {
                    showToastRes(R.string.light_subgroup_mgmt_name_null, Gravity.CENTER, Toast.LENGTH_LONG);
                } else {
                    editor.dismiss();
                    KeyboardUtils.hideSoftInput(LightSubgroupMgmtActivity.this);
                    subgroup.setName(editor.getInputText());
                    bindDialogFields(subgroup);
                }
            }

            @Override
            public void onNegativeClick() {
                editor.dismiss();
            }
        }).show();
    }

    /**
     * Input is capped at 5 characters and starts from the current id. The checks run in order so
     * parseInt only sees non-empty, digits-only text: "" fails the first check, "12a" the second,
     * and a number outside isValidId's range the third, each showing the same toast.
     */
    public final void editSubgroupId(SubgroupBean subgroup) {
        EditTextDialog editor = new EditTextDialog(this);
        editor.setDialogTitle(getString(R.string.light_subgroup_mgmt_id))
                .setHint(getString(R.string.light_subgroup_mgmt_id_hint))
                .setFilterLimit(5)
                .setInputText(subgroup.getId() + "").setActionListener(new EditTextDialog.OnEditActionListener() {
            @Override
            public void onPositiveClick() {
                if (TextUtils.isEmpty(editor.getInputText())
                        || !TextUtils.isDigitsOnly(editor.getInputText())
                        || !SubgroupBean.isValidId(Integer.parseInt(editor.getInputText()))) {
                    showToastRes(R.string.light_subgroup_mgmt_id_invalid, Gravity.CENTER, Toast.LENGTH_LONG);
                } else {
                    editor.dismiss();
                    KeyboardUtils.hideSoftInput(LightSubgroupMgmtActivity.this);
                    subgroup.setId(Integer.parseInt(editor.getInputText()));
                    bindDialogFields(subgroup);
                }
            }

            @Override
            public void onNegativeClick() {
                editor.dismiss();
            }
        }).show();
    }

    /**
     * Inner class, not static, so convert can call this activity's getIcons hook and draw the
     * right icon set.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {

        public SubgroupAdapter(int layoutResId, List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            // The id is shown as the row's sequence text, converted to a string by concatenation.
            helper.setText(R.id.tv_seq, "" + item.getId());
            helper.setText(R.id.tv_name, item.getName());
            // An icon id that matches no entry in the current set resolves to whatever
            // findIconResource returns for a miss, the same value bindDialogFields tests for 0.
            helper.setImageResource(R.id.iv_icon, IconResources.findIconResource(getIcons(),
                    item.getIcon()));
            // The last row hides its bottom divider
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }

    /**
     * The first call builds the adapter over getSubgroups() and wires its row buttons; later calls
     * only notify the existing adapter, so the data must still be the list it was built with.
     */
    public final void renderSubgroups() {
        swipeRefresh.setRefreshing(false);

        SubgroupAdapter adapter = (SubgroupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SubgroupAdapter(R.layout.item_light_subgroup_mgmt, getSubgroups());
            adapter.addChildClickViewIds(R.id.tv_delete, R.id.tv_modify);
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    // The row's item is looked up by adapter position at click time; delete opens
                    // a confirm dialog and modify opens the popup on that same object.
                    SubgroupBean subgroup = (SubgroupBean) adapter.getItem(position);
                    switch (view.getId()) {
                        case R.id.tv_delete:
                            confirmDelete(subgroup);
                            break;
                        case R.id.tv_modify:
                            showConfigDialog(subgroup);
                            break;
                        default:
                            break;
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // With subgroups present, "%s" in the count text becomes the size, for example 3 gives the
        // text with "3"; with none the list is hidden and the no-data view shown.
        if (placeSettings != null && getSubgroups().size() > 0) {
            countText.setText(getString(R.string.light_subgroup_mgmt_count).replace("%s", getSubgroups().size() + ""));
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            countText.setText("");
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * A null argument means add mode: a new bean is made with the id from nextFreeId over the
     * current list and an empty name. A non-null argument means modify mode on that existing item.
     */
    public final void showConfigDialog(SubgroupBean subTemp) {
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_light_subgroup_config, null);
        int titleId;
        if (subTemp != null) {
            titleId = R.string.modify;
            editingSubgroup = subTemp;
        } else {
            int newId = SubgroupBean.nextFreeId(getSubgroups());
            editingSubgroup = new SubgroupBean(
                    newId, 1, "");
            titleId = R.string.add;
        }
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(titleId);
        // Full-width, content-height popup anchored to the bottom; focusable and
        // outside-touchable, so a tap outside closes it.
        popup = new BottomPopup.BottomPopupBuilder(this)
                .setView(dialogView)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim).setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);
        popup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup.dismiss();
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_cancel:
                        popup.dismiss();
                        break;
                    case R.id.tv_ok:
                        // If the bean fails isValid nothing happens and the popup stays open;
                        // otherwise the mode chosen when the popup opened decides between add and
                        // modify.
                        if (editingSubgroup.isValid()) {
                            if (subTemp == null) {
                                submitAdd(editingSubgroup);
                            } else {
                                submitModify(editingSubgroup);
                            }
                        }
                        break;
                    case R.id.tv_id:
                        editSubgroupId(editingSubgroup);
                        break;
                    case R.id.tv_name:
                        editSubgroupName(editingSubgroup);
                        break;
                    case R.id.layout_icon:
                        showIconPicker(editingSubgroup);
                        break;
                    default:
                        break;
                }
            }
        };
        ((TextView) dialogView.findViewById(R.id.tv_cancel)).setOnClickListener(listener);
        ((TextView) dialogView.findViewById(R.id.tv_ok)).setOnClickListener(listener);
        TextView tvId = (TextView) dialogView.findViewById(R.id.tv_id);
        tvId.setOnClickListener(listener);
        // For an existing subgroup the id field is disabled, so only its name and icon can be
        // changed.
        if (subTemp != null) {
            tvId.setEnabled(false);
        }
        ((TextView) dialogView.findViewById(R.id.tv_name)).setOnClickListener(listener);
        dialogView.findViewById(R.id.layout_icon).setOnClickListener(listener);

        // Fills the freshly inflated views from the bean, including the icon hint, before the user
        // touches anything.
        bindDialogFields(editingSubgroup);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // The add button routes through this activity's onClick; swipe-to-refresh calls onRefresh,
        // which syncs again.
        addButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.light_subgroup_mgmt_title);
        // The title bar's text action serves as the add button.
        addButton = setTitleBarTextAction(R.string.add);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        countText = (TextView) findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title bar scrolls the list back to the first row.
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_title_bar_action:
                // Adding is ignored until the first sync has filled placeSettings, because a new
                // bean's id comes from the current subgroup list.
                if (placeSettings != null) {
                    showConfigDialog(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        fetchSubgroups();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_subgroup_mgmt);
        findTitleBarViews();
        setTitleBarClickListeners();
        // The spinner is shown before the first fetch, which fetchSubgroups also does.
        swipeRefresh.setRefreshing(true);
        fetchSubgroups();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // The lost seq is checked against sync, add, delete and modify in that order, and the
        // first match gets that request's error handling with code -1.
        if (seq == syncRequestId) {
            showSyncError();
        } else if (seq == addRequestId) {
            showAddError(-1);
        } else if (seq == deleteRequestId) {
            showDeleteError(-1);
        } else if (seq == modifyRequestId) {
            showModifyError(-1);
        }
    }

    @Override
    public boolean onMqttMessage(int topicId, String topic, JSONObject object) throws JSONException {
        // Only when the base handler returns true is the message treated as a reply here, and true
        // is then returned whatever its seq.
        if (super.onMqttMessage(topicId, topic, object)) {
            // Replies are matched to the pending request by their sequence number
            int seq = object.getInt("seq");
            // Starts at 1 so a reply without "ret" counts as a failure; only an explicit 0 is
            // success.
            int retCode = 1;
            if (object.has("ret")) {
                retCode = object.getInt("ret");
            }
            if (seq == syncRequestId) {
                if (retCode != 0) {
                    showSyncError();
                } else {
                    // The "data" object is turned back into text and parsed by Gson into a
                    // PlaceSettingsBean.
                    JSONObject data = object.getJSONObject("data");
                    Gson parser = new Gson();
                    PlaceSettingsBean placeSettingsBean = parser.fromJson(data.toString(), PlaceSettingsBean.class);
                    if (placeSettingsBean != null) {
                        // The first reply stores the parsed object; later replies are copied into
                        // the existing one with assignFrom, so the same placeSettings object is
                        // kept.
                        if (placeSettings == null) {
                            placeSettings = placeSettingsBean;
                        } else {
                            placeSettings.assignFrom(placeSettingsBean);
                        }
                        // Rendering happens only when parsing gave a non-null bean; otherwise the
                        // spinner is not cleared here.
                        renderSubgroups();
                    }
                }
            } else if (seq == deleteRequestId) {
                if (retCode == 0) {
                    onDeleteSuccess();
                } else {
                    showDeleteError(retCode);
                }
            } else if (seq == addRequestId) {
                if (retCode == 0) {
                    onAddSuccess();
                } else {
                    showAddError(retCode);
                }
            } else if (seq == modifyRequestId) {
                if (retCode == 0) {
                    onModifySuccess();
                } else {
                    showModifyError(retCode);
                }
            }
            // Replies whose seq matches none of the pending requests are still reported as
            // handled.
            return true;
        }
        return false;
    }
}
