/*
 * Lists, adds, edits and deletes the rooms of the place returned by PlaceCache.getDefaultPlace(),
 * sending each request through CenterCommands and receiving the replies as MQTT messages. Each
 * request returns a sequence number, which is kept in one of four fields; -1 means the request
 * could not be sent. onMqttMessage matches a reply's "seq" against these fields, and
 * onMqttConnectionLost matches its cause against them, to reach the right success or error
 * handler. A successful query parses the "data" object into placeSettings and rebuilds the list. A
 * successful add, modify or delete shows a toast and queries again, so the list always comes from
 * the server's copy.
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
import app.center.command.RoomLogger;

import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.IconChoiceDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;

import java.util.List;

import popup.BottomPopup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间管理界面
 */
public class RoomMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read once when the activity object is constructed, and passed to every CenterCommands
     * request made here.
     */
    private PlaceInfoBean placeInfo = PlaceCache.getDefaultPlace();// 当前场所

    /**
     * Stays null until the first successful query, so code that reads rooms from it must wait for
     * that reply.
     */
    private PlaceSettingsBean placeSettings;// 当前场所当前配置项

    private Button addButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView roomCountView;
    /**
     * Sequence numbers of the latest query, delete, add and modify requests. -1 means no request
     * was sent, or sending failed.
     */
    private int querySeq = -1;
    private int deleteSeq = -1;
    private int addSeq = -1;
    private int modifySeq = -1;

    /**
     * The bottom popup from showRoomDialog. Add and modify success dismiss it, so it must exist
     * before those replies arrive.
     */
    private BottomPopup configDialog;
    private View dialogView;
    /**
     * In modify mode this is the list's own RoomBean, so id, name and icon edits change that
     * object before the server confirms. In add mode it is a new object.
     */
    private RoomBean editingRoom;// 当前编辑中的

    /**
     * Turns on the refresh spinner and sends a detail request. The reply is handled in
     * onMqttMessage under querySeq.
     */
    private void loadRooms() {
        swipeRefreshLayout.setRefreshing(true);
        querySeq = CenterCommands.requestPlaceDetail(placeInfo);
        // -1 means the request was never sent, so no reply will come. The error dialog is shown at
        // once instead of leaving the spinner running.
        if (querySeq == -1) {
            showSyncError();
        }
    }

    /**
     * Stops the spinner and offers a choice: retry runs loadRooms again, and back closes the
     * activity.
     */
    private void showSyncError() {
        swipeRefreshLayout.setRefreshing(false);

        final CommonDialog dialog = new CommonDialog(this);

        dialog.setMessage(ResourceHelper.getString(this, R.string.room_mgmt_sync_message))
                .setDialogTitle(getString(R.string.room_mgmt_sync_title))
                .setHideButtons(false).setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();

                        loadRooms();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();

                        finish();
                    }
                }).show();
    }

    /**
     * The popup is dismissed here rather than on submit, so after a failed modify the user can
     * correct the values and press OK again.
     */
    private void onModifySuccess() {
        configDialog.dismiss();// 隐藏配置对话框
        dismissLoadingDialog();// 隐藏加载对话框

        showShortToastRes(R.string.room_mgmt_modify_success);

        // 刷新列表
        loadRooms();
    }

    private void showModifyError(int errCode) {
        dismissLoadingDialog();// 隐藏加载框

        final CommonDialog dialog = new CommonDialog(this);

        // The codes 101 and 102 come from the reply's "ret" and pick specific messages. -1 (send
        // failure or lost connection) and any other code fall through to the generic message.
        if (errCode == 101) {
            dialog.setMessage(getString(R.string.room_mgmt_modify_message_101));
        } else if (errCode == 102) {
            dialog.setMessage(getString(R.string.room_mgmt_modify_message_102));
        } else {
            dialog.setMessage(getString(R.string.room_mgmt_modify_message));
        }

        dialog.setDialogTitle(getString(R.string.room_mgmt_modify_title)).setHideButtons(true)
                .show();// 显示失败对话框
    }

    /**
     * Sends the room as edited in editingRoom. A -1 result reports failure at once through
     * showModifyError(-1).
     */
    private void modifyRoom(RoomBean room) {
        showLoadingDialog();
        modifySeq = CenterCommands.updateRoom(placeInfo, room);
        if (modifySeq == -1) {
            showModifyError(-1);
        }
    }

    private void deleteRoom(final RoomBean room) {
        showLoadingDialog();
        deleteSeq = CenterCommands.deleteRoom(placeInfo, room.getId());
        if (deleteSeq == -1) {
            showDeleteError(-1);
        }
    }

    /**
     * The code is not used to pick a message, so every delete failure shows the same text.
     */
    private void showDeleteError(int errCode) {
        dismissLoadingDialog();// 隐藏加载框

        final CommonDialog dialog = new CommonDialog(this);

        dialog.setMessage(getString(R.string.room_mgmt_del_message))
                .setDialogTitle(getString(R.string.room_mgmt_del_title)).setHideButtons(true)
                .show();// 显示失败对话框
    }

    /**
     * Asks for confirmation before deleting. The "%s" in the message is replaced with
     * RoomLogger.describe(room), and only the positive button sends the delete.
     */
    private void confirmDeleteRoom(final RoomBean room) {
        final CommonDialog dialog = new CommonDialog(this);

        dialog.setMessage(
                getString(R.string.room_mgmt_del_confirm).replace("%s", RoomLogger.describe(room)))
                .setDialogTitle(getString(R.string.tips)).setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();

                        deleteRoom(room);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void onDeleteSuccess() {
        dismissLoadingDialog();// 隐藏加载对话框

        showShortToastRes(R.string.room_mgmt_del_success);

        // 刷新列表
        loadRooms();
    }

    /**
     * Sends the new room built in showRoomDialog. The reply is routed under addSeq.
     */
    private void addRoom(RoomBean room) {
        showLoadingDialog();
        addSeq = CenterCommands.addRoom(placeInfo, room);
        if (addSeq == -1) {
            showAddError(-1);
        }
    }

    private void showAddError(int errCode) {
        dismissLoadingDialog();// 隐藏加载框

        final CommonDialog dialog = new CommonDialog(this);

        if (errCode == 101) {
            dialog.setMessage(getString(R.string.room_mgmt_add_message_101));
        } else if (errCode == 102) {
            dialog.setMessage(getString(R.string.room_mgmt_add_message_102));
        } else {
            dialog.setMessage(getString(R.string.room_mgmt_add_message));
        }

        dialog.setDialogTitle(getString(R.string.room_mgmt_add_title)).setHideButtons(true)
                .show();// 显示失败对话框
    }

    /**
     * Like a successful modify, this closes the popup only after the server accepts the change,
     * and then reloads the list.
     */
    private void onAddSuccess() {
        configDialog.dismiss();// 隐藏配置对话框
        dismissLoadingDialog();// 隐藏加载对话框

        showShortToastRes(R.string.room_mgmt_add_message_success);

        // 刷新列表
        loadRooms();
    }

    /**
     * Creates the adapter on the first successful query, then only calls notifyDataSetChanged on
     * later ones. Later replies update the same placeSettings instance through assignFrom instead
     * of replacing it.
     */
    private void refreshRoomList() {
        swipeRefreshLayout.setRefreshing(false);

        @SuppressWarnings("unchecked")
        RoomAdapter adapter = (RoomAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is built from placeSettings.getRooms() of the first parsed settings.
            // This runs only after that object is set in onMqttMessage.
            adapter = new RoomAdapter(R.layout.item_room_mgmt, placeSettings.getRooms());

            // 添加点击事件id
            adapter.addChildClickViewIds(R.id.tv_delete, R.id.tv_modify);

            // 添加点击事件处理
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    RoomBean bean = (RoomBean) adapter.getItem(position);
                    new StringBuilder().append("onItemChildClick: tag=").append(view.getTag())
                            .append(",name=").append(bean.getName());

                    // Child clicks are dispatched by view id. Only the two ids registered above
                    // reach this listener.
                    switch (view.getId()) {
                    case R.id.tv_delete:
                        confirmDeleteRoom(bean); // 删除
                        break;
                    case R.id.tv_modify:
                        showRoomDialog(bean); // 修改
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

        // 显示房间数量
        if (placeSettings != null && placeSettings.getRooms().size() > 0) {
            roomCountView.setText(getString(R.string.room_mgmt_count).replace("%s",
                    placeSettings.getRooms().size() + ""));

            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // 没有数据
            roomCountView.setText("");

            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a fresh dialog view on every call. A null bean means add mode, and any other bean
     * means modify mode, which also decides what OK sends.
     */
    private void showRoomDialog(RoomBean bean) {
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_room_config, null);

        int resId;
        if (bean != null) {
            resId = R.string.modify;
            editingRoom = bean;
        } else {
            // A new room takes the id from RoomBean.nextFreeId over the current rooms, icon 1 and
            // an empty name. The caller must have loaded placeSettings first.
            resId = R.string.add;
            // 生成新的对象
            editingRoom = new RoomBean(RoomBean.nextFreeId(placeSettings.getRooms()),// 新ID
                    1,// 图标
                    "");// 名称
        }

        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(resId);

        configDialog = new BottomPopup.BottomPopupBuilder(this).setView(dialogView)
                .setFocusable(true).setOutsideTouchable(true).setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build().showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);

        // Runs when the popup closes by an outside touch or by focus loss, not only by the cancel
        // button.
        configDialog.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                configDialog.dismiss();
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.tv_ok:// 确定
                    // If isValid fails, OK does nothing and the popup stays open, with no message
                    // shown.
                    if (editingRoom.isValid()) {
                        if (bean == null) { // 新增
                            addRoom(editingRoom);
                        } else { // 修改
                            modifyRoom(editingRoom);
                        }
                    }
                    break;
                case R.id.tv_cancel:// 取消
                    configDialog.dismiss();
                    break;
                case R.id.tv_id:
                    editRoomId(editingRoom);
                    break;
                case R.id.tv_name:
                    editRoomName(editingRoom);
                    break;
                case R.id.layout_icon:
                    pickIcon(editingRoom);
                    break;
                default:
                    break;
                }
            }
        };
        // All five clickable views share one listener, which dispatches on v.getId().
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(listener);
        TextView idView = dialogView.findViewById(R.id.tv_id);
        idView.setOnClickListener(listener);
        if (bean != null) {
            // 编辑模式，ID不能修改
            idView.setEnabled(false);
        }
        dialogView.findViewById(R.id.tv_name).setOnClickListener(listener);
        dialogView.findViewById(R.id.layout_icon).setOnClickListener(listener);

        // 绑定数据
        bindRoomToDialog(editingRoom);
    }

    /**
     * Opens the room icon chooser with the current icon preselected. A choice writes the icon id
     * into the bean and redraws the popup.
     */
    private void pickIcon(final RoomBean bean) {
        final IconChoiceDialog dialog = new IconChoiceDialog(this, IconResources.getRoomIcons());

        dialog.setSelectedIcon(bean.getIcon())
                .setSelectListener(new IconChoiceDialog.OnIconSelectListener() {
                    @Override
                    public void onSelect(IconResources.IconEntry icon) {
                        new StringBuilder().append("onPositive: icon=").append(icon.getId());

                        bean.setIcon(icon.getId());

                        dialog.dismiss();
                        bindRoomToDialog(bean);
                    }
                }).show();
    }

    /**
     * Edits the id as text of at most 5 characters. The new id is stored only if the text is
     * non-empty, contains only digits and passes RoomBean.isValidId.
     */
    private void editRoomId(final RoomBean bean) {
        final EditTextDialog dialog = new EditTextDialog(this);

        dialog.setDialogTitle(getString(R.string.room_mgmt_id))
                .setHint(getString(R.string.room_mgmt_id_hint)).setFilterLimit(5 /* 最大长度 */)
                .setInputText(bean.getId() + "")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // For example, "12a" fails isDigitsOnly and shows a toast, while "00042"
                        // parses to 42 and then goes to isValidId. Five digits are at most 99999,
                        // so parseInt cannot overflow.
                        if (!TextUtils.isEmpty(dialog.getInputText())
                                && TextUtils.isDigitsOnly(dialog.getInputText())
                                && RoomBean.isValidId(
                                        Integer.parseInt(dialog.getInputText()))) {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(RoomMgmtActivity.this);

                            bean.setId(Integer.parseInt(dialog.getInputText()));
                            bindRoomToDialog(bean);
                        } else {
                            showToastRes(R.string.room_mgmt_id_invalid, Gravity.CENTER,
                                    Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Copies the id, the described name and the icon of the bean into the popup's views. It is
     * called after every sub-dialog change.
     */
    private void bindRoomToDialog(RoomBean bean) {
        ((TextView) dialogView.findViewById(R.id.tv_id)).setText(bean.getId() + "");
        ((TextView) dialogView.findViewById(R.id.tv_name)).setText(RoomLogger.describe(bean));

        ImageView iconView = dialogView.findViewById(R.id.iv_icon);
        TextView iconHintView = dialogView.findViewById(R.id.tv_icon);
        iconView.setImageResource(
                IconResources.findIconResource(IconResources.getRoomIcons(), bean.getIcon()));
        // findIconResource returning 0 means no room icon matched the bean's icon id. In that case
        // the choose hint is shown.
        if (IconResources.findIconResource(IconResources.getRoomIcons(),
                bean.getIcon()) == 0) {
            iconHintView.setHint(R.string.choice_hint);
        } else {
            iconHintView.setHint("");
        }
    }

    /**
     * Edits the name with a 32-character limit. TextUtils.isEmpty checks only the length, so an
     * empty input is refused but spaces are accepted.
     */
    private void editRoomName(final RoomBean bean) {
        final EditTextDialog dialog = new EditTextDialog(this);

        dialog.setDialogTitle(getString(R.string.room_mgmt_name))
                .setHint(getString(R.string.room_mgmt_name_hint)).setFilterLimit(32 /* 最大长度 */)
                .setInputText(RoomLogger.describe(bean))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        if (!TextUtils.isEmpty(dialog.getInputText())) {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(RoomMgmtActivity.this);

                            bean.setName(dialog.getInputText());
                            bindRoomToDialog(bean);
                        } else {
                            showToastRes(R.string.room_mgmt_name_null, Gravity.CENTER,
                                    Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Binds each RoomBean to a row showing its id, its name and its icon looked up from the room
     * icon set.
     */
    private class RoomAdapter extends BaseQuickAdapter<RoomBean, BaseViewHolder> {

        RoomAdapter(int layoutResId, List<RoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, RoomBean item) {
            helper.setText(R.id.tv_seq, item.getId() + "");
            helper.setText(R.id.tv_name, item.getName());
            helper.setImageResource(R.id.iv_icon, IconResources
                    .findIconResource(IconResources.getRoomIcons(), item.getIcon()));

            // Hides the bottom divider on the last row only, by comparing the item's position with
            // getItemCount() - 1.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        setTitle(R.string.room_mgmt_title);

        // The add action opens the popup in add mode, handled in onClick.
        addButton = setTitleBarTextAction(R.string.add);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        roomCountView = findViewById(R.id.tv_room);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        addButton.setOnClickListener(this);

        // 添加下拉刷新事件
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Tapping the title bar scrolls the list back to the first room.
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
        case R.id.btn_title_bar_action:
            // Add mode needs placeSettings for the free-id lookup, so the action does nothing
            // until the first query succeeds.
            if (placeSettings != null) {
                showRoomDialog(null);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The views must be found before listeners are set and before loadRooms touches
     * swipeRefreshLayout, so this order is required.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room_mgmt);

        findTitleBarViews();

        setTitleBarClickListeners();

        // 刷新
        swipeRefreshLayout.setRefreshing(true);

        loadRooms();
    }

    /**
     * The cause is compared against each pending sequence number in turn. Only the first match
     * shows its error dialog.
     */
    @Override
    public void onMqttConnectionLost(int cause) {
        super.onMqttConnectionLost(cause);

        if (cause == querySeq) {
            showSyncError();
        } else if (cause == addSeq) {
            showAddError(-1);
        } else if (cause == deleteSeq) {
            showDeleteError(-1);
        } else if (cause == modifySeq) {
            showModifyError(-1);
        }
    }

    @Override
    public void onRefresh() {
        loadRooms();
    }

    /**
     * Returns false when the base class rejects the message. Otherwise it routes the message by
     * "seq" and returns true, even when no field matches.
     */
    @Override
    public boolean onMqttMessage(int type, String topic, JSONObject jo) throws JSONException {
        if (!super.onMqttMessage(type, topic, jo)) {
            return false;
        }

        int seq = jo.getInt("seq");
        int ret;
        // A reply without "ret" is treated as code 1, so it takes the failure path of whichever
        // request it matches.
        if (jo.has("ret")) {
            ret = jo.getInt("ret");
        } else {
            ret = 1;
        }

        if (seq == querySeq) {
            if (ret != 0) {
                showSyncError();
                return true;
            }

            JSONObject payload = jo.getJSONObject("data");
            Gson parser = new Gson();
            // 解析数据
            PlaceSettingsBean settings = parser.fromJson(payload.toString(),
                    PlaceSettingsBean.class);
            if (settings != null) {
                // The first result is kept as is. Later results are merged into it with
                // assignFrom, so the instance the adapter was built from stays the same.
                if (placeSettings == null) {
                    placeSettings = settings;
                } else {
                    placeSettings.assignFrom(settings);
                }

                refreshRoomList();
            } else {
                showSyncError();
            }
        } else if (seq == deleteSeq) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                showDeleteError(ret);
            }
        } else if (seq == addSeq) {
            if (ret == 0) {
                onAddSuccess();
            } else {
                showAddError(ret);
            }
        } else if (seq == modifySeq) {
            if (ret == 0) {
                onModifySuccess();
            } else {
                showModifyError(ret);
            }
        }

        return true;
    }
}
