/*
 * Shows the place's scenes grouped by room, lets the user run, rename, enable or delete a scene,
 * and opens editor screens to add or edit one. Loading happens in a chain: place settings are
 * requested first, and only once they arrive are scenes queried, because grouping looks rooms up
 * in those settings. Each request sent through CenterCommands returns a sequence number, which is
 * stored in a field. Replies in onMqttMessage and lost connections in onMqttConnectionLost are
 * routed by comparing their seq against those fields. Enable and delete take two phases: the
 * command is sent, then querySceneTask is polled every 2 seconds until the reply's "completed" is
 * 1.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.ChoiceDialog2;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.center.command.CenterCommands;
import app.center.command.IconResources;
import app.center.command.ResourceHelper;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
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

public class SceneMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bound in findTitleBarViews, which must run before setTitleBarClickListeners because that
     * method attaches listeners to addButton and swipeRefreshLayout.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public ImageButton addButton;

    /**
     * Scenes from the last successful query, kept flat; it is cleared and refilled in place, and
     * refreshRoomGroups rebuilds the grouping from it.
     */
    public List<SceneBean> scenes     = new ArrayList<>();
    /**
     * RoomAdapter is built on this exact list instance, so it is only cleared and refilled, never
     * reassigned; that is why notifyDataSetChanged is enough to refresh the room list.
     */
    public List<SceneRoomGroup> roomGroups = new ArrayList<>();
    /**
     * Room id whose scene list is shown, so at most one room is open at a time; -1 means none
     * chosen yet, and refreshRoomGroups then picks the first group.
     */
    public int expandedRoomId = -1;

    /**
     * Null until the place-settings reply is parsed; refreshRoomGroups calls findRoom on it, which
     * is why the normal flow queries scenes only after it is loaded.
     */
    public PlaceSettingsBean placeSettings;

    /**
     * Each of these holds the sequence returned for the last request of its kind; -1 means no
     * request is outstanding or sending failed. Replies are matched against them in a fixed
     * if/else order.
     */
    public int placeSettingsSeq = -1;
    public int queryScenesSeq  = -1;
    public int delSceneSeq     = -1;
    public int renameSceneSeq  = -1;
    public int enableSceneSeq  = -1;
    public int execSceneSeq    = -1;
    public int enableStatusSeq = -1;
    public int delStatusSeq    = -1;
    /**
     * Random id in 1..Integer.MAX_VALUE-1 (nextInt gives 0..MAX-2, plus 1), so it never equals -1.
     * It is sent with an enable or delete command and reused by querySceneTask to ask about that
     * same task.
     */
    public int pollSeq = -1;

    /**
     * The first chosen item's id becomes the scene format. A null scene with editMode 0 opens the
     * editor to add a new scene.
     */
    private void onAddModeChosen(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> items) {
        int which = items.get(0).getId();
        dialog.dismiss();
        openSceneEditor(null, which, 0);
    }

    /**
     * One room with its scenes; count0, count1 and count2 count that room's scenes whose code
     * format is 0, 1 or 2. They are filled by refreshRoomGroups.
     */
    public static class SceneRoomGroup {
        public RoomBean room;
        public List<SceneBean> scenes;
        public int count0;
        public int count1;
        public int count2;
    }

    /**
     * One row per room group, holding a nested RecyclerView for that room's scenes.
     */
    public class RoomAdapter extends BaseQuickAdapter<SceneRoomGroup, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<SceneRoomGroup> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneRoomGroup item) {
            helper.setText(R.id.tv_room, item.room.getName());

            ImageView ivExpand = (ImageView)helper.findView(R.id.iv_expand);
            if (item.room.getId() == expandedRoomId) {
                ivExpand.setImageResource(R.drawable.ic_expand_less_gray_24dp);
            } else {
                ivExpand.setImageResource(R.drawable.ic_expand_more_gray_24dp);
            }

            ImageView ivRoom = (ImageView)helper.findView(R.id.iv_room);
            // Room id 0 gets a fixed home icon with no circle or padding; other rooms get the icon
            // for their icon index on a white circle with 2.5dp padding. Both branches set
            // background and padding because row views are recycled.
            if (item.room.getId() == 0) {
                ivRoom.setImageResource(R.mipmap.ic_home_room);
                ivRoom.setBackgroundResource(0);
                ivRoom.setPadding(0, 0, 0, 0);
            } else {
                ivRoom.setImageResource(IconResources.getRoomIcon(item.room.getIcon()));
                ivRoom.setBackgroundResource(R.drawable.ic_circle_white);
                int padding = SceneMgmtActivity.this.getResources().getDimensionPixelSize(R.dimen.dp_2_5);
                ivRoom.setPadding(padding, padding, padding, padding);
            }

            // A label is hidden when its count is zero; for example, a group with count0=3 and
            // count1=0 shows only the first label.
            helper.setText(R.id.tv_count_0, SceneMgmtActivity.this.getString(R.string.scene_mgmt_count_0, item.count0));
            helper.setGone(R.id.tv_count_0, item.count0 <= 0);
            helper.setText(R.id.tv_count_1, SceneMgmtActivity.this.getString(R.string.scene_mgmt_count_1, item.count1));
            helper.setGone(R.id.tv_count_1, item.count1 <= 0);
            helper.setText(R.id.tv_count_2, SceneMgmtActivity.this.getString(R.string.scene_mgmt_count_2, item.count2));
            helper.setGone(R.id.tv_count_2, item.count2 <= 0);

            RecyclerView rv = (RecyclerView)helper.findView(R.id.recycler_view);
            bindSceneList(item, rv);
        }
    }

    /**
     * Scene row; when the scene is disabled, the enable label and both exec views are set
     * disabled.
     */
    public class SceneAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {

        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean item) {
            helper.setText(R.id.tv_name, item.getName());
            helper.setEnabled(R.id.tv_enable, item.isEnabled());
            helper.setEnabled(R.id.btn_exec, item.isEnabled());
            helper.setEnabled(R.id.view_exec, item.isEnabled());
        }

    }

    /**
     * Long-click handler; it returns true so the long click is consumed. The confirm handler acts
     * on the id of the first selected item: 0 renames, 1 deletes.
     */
    private boolean showSceneMenu(BaseQuickAdapter adapter, View view, int position) {
        final SceneBean scene = (SceneBean)adapter.getItem(position);

        List<ChoiceDialog2.ChoiceItem2> data = new ArrayList<>();
        data.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.rename), true, false));
        data.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.del), true, false));

        String title = scene.getName();
        final ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(title).setItems(data)
                .setConfirmListener(new ChoiceDialog2.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceDialog2.ChoiceItem2> items) {
                        int id = items.get(0).getId();
                        dialog.dismiss();
                        if (id == 0) {
                            showRenameDialog(scene);
                        } else if (id == 1) {
                            showDeleteSceneDialog(scene);
                        } else if (id == 2) {
                            enableScene(scene, false);
                        } else if (id == 3) {
                            enableScene(scene, true);
                        } else if (id == 4) {
                            openSceneEditor(scene, scene.getCodeFormat(), 2);
                        }
                    }
                })
                .show();

        return true;
    }

    /**
     * A plain tap opens the editor for this scene in edit mode 1, using the scene's own code
     * format.
     */
    private void onSceneItemClick(BaseQuickAdapter adapter, View view, int position) {
        SceneBean scene = (SceneBean)adapter.getItem(position);
        openSceneEditor(scene, scene.getCodeFormat(), 1);
    }

    /**
     * Ascending room id, so room 0 comes first.
     */
    public static int compareRoomGroups(SceneRoomGroup item1, SceneRoomGroup item2) {
        int order1 = item1.room.getId();
        int order2 = item2.room.getId();
        return order1 - order2;
    }

    /**
     * Orders by name using case-sensitive String.compareTo, with scene id breaking ties; for
     * example, two scenes both named "A" with ids 5 and 3 sort as 3, then 5.
     */
    public static int compareScenes(SceneBean item1, SceneBean item2) {
        if (!item1.getName().equals(item2.getName())) {
            return item1.getName().compareTo(item2.getName());
        }
        return item1.getId() - item2.getId();
    }

    public final void toggleRoomExpanded(final SceneRoomGroup roomGroup) {
        // -2 collapses the room without re-selecting the first one
        if (expandedRoomId == roomGroup.room.getId()) {
            expandedRoomId = -2;
        } else {
            expandedRoomId = roomGroup.room.getId();
        }

        // Rebuilds the groups and rebinds every row, so the arrow icons and the visible scene list
        // follow the new expandedRoomId.
        refreshAdapters();
    }

    /**
     * Only the expanded room's nested list is shown. A nested adapter is created the first time a
     * row view is bound while expanded and reused afterwards.
     */
    public final void bindSceneList(final SceneRoomGroup item, RecyclerView rv) {
        if (expandedRoomId != item.room.getId()) {
            rv.setVisibility(View.GONE);
            return;
        }

        // Row views are recycled, so this RecyclerView may already hold an adapter showing another
        // group; setNewData swaps in this group's scenes.
        SceneAdapter adapter = (SceneAdapter)rv.getAdapter();
        if (adapter == null) {
            adapter = new SceneAdapter(R.layout.item_scene_mgmt_scene, item.scenes);
            adapter.addChildClickViewIds(R.id.btn_exec);
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    final SceneBean scene = (SceneBean)adapter.getItem(position);

                    if (view.getId() == R.id.btn_exec) {
                        showExecConfirm(scene);
                    }
                }
            });

            // The long-click result is showSceneMenu's true.
            adapter.setOnItemLongClickListener((ada, view, position) -> showSceneMenu(ada, view, position));
            adapter.setOnItemClickListener((ada, view, position) -> onSceneItemClick(ada, view, position));

            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(adapter);
        } else {
            adapter.setNewData(item.scenes);
        }

        rv.setVisibility(View.VISIBLE);
    }

    /**
     * Rows appear in id order 0, 2, 1, but the id, not the position, is passed on as the format.
     * For example, picking the second row gives format 2, which opens SceneAddTemplate1Activity.
     */
    public final void showAddMenu()
    {
        List<ChoiceDialog2.ChoiceItem2> data = new ArrayList<>();
        data.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.scene_mgmt_add0), true, false));
        data.add(new ChoiceDialog2.ChoiceItem2(2, getString(R.string.scene_mgmt_add1), true, false));
        data.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.scene_mgmt_add2), true, false));

        final ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.scene_mgmt_add_mode)).setItems(data)
                .setConfirmListener(items -> { onAddModeChosen(dialog, items); })
                .show();
    }

    /**
     * Format 1 opens the snapshot editor and format 2 the template editor; any other value,
     * including 0, opens SceneAddActivity. Place settings and the full scene list are passed as
     * JSON. The id and scene are added only when editing, and request code 7878 is what
     * onActivityResult looks for.
     */
    public final void openSceneEditor(SceneBean scene, int format, int editMode)
    {
        Intent intent;
        if (format == 1) {
            intent = new Intent(this, SceneAddSnapshotActivity.class);
        } else if (format == 2) {
            intent = new Intent(this, SceneAddTemplate1Activity.class);
        } else {
            intent = new Intent(this, SceneAddActivity.class);
        }

        Gson jParser = new Gson();

        intent.putExtra("placeSettings", jParser.toJson(placeSettings));
        intent.putExtra("scenes",  jParser.toJson(scenes));
        intent.putExtra("editMode", editMode);
        if (scene != null) {
            intent.putExtra("id", scene.getId());
            intent.putExtra("scene", jParser.toJson(scene));
        }
        startActivityForResult(intent, 7878);
    }

    public final void showDeleteSceneDialog(final SceneBean scene) {
        new StringBuilder().append("delScene: scene=").append(scene);

        final CommonDialog dialog = new CommonDialog(this);
        // The literal "%s" in the message is replaced with the scene name by plain text
        // substitution.
        dialog.setMessage(getString(R.string.scene_mgmt_del_message).replace("%s", scene.getName()))
                .setDialogTitle(getString(R.string.scene_mgmt_del_title));
        dialog.setButtonListener(new CommonDialog.OnButtonClickListener() {

            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                showLoadingDialog();

                // A fresh poll id for each delete; the later querySceneTask calls must use this
                // same value.
                pollSeq = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
                delSceneSeq = CenterCommands.deleteScene(scene.getId(), pollSeq);

                // -1 means the command could not be sent, so the flow fails at once instead of
                // waiting for a reply.
                if (delSceneSeq == -1) {
                    onDelSceneError();
                }
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    // Polls the command progress until the center reports completion
    public final void pollDeleteStatus(boolean delay) {
        // With delay set, the method runs itself again on the UI thread after 2000 ms. Without it,
        // the query is sent now, and delStatusSeq is stored so the reply reaches the delete-status
        // branch.
        if (delay) {
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDeleteStatus(false);
                }
            }, 2000L);
        } else {
            delStatusSeq = CenterCommands.querySceneTask(pollSeq);
        }
    }

    /**
     * Both outcomes reload the list so the rows match what the center now holds.
     */
    public void onDelSceneError() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.err_del_scene));
        queryScenes();
    }

    public void onDelSceneSuccess() {
        dismissLoadingDialog();
        showShortToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.scene_mgmt_del_success));
        queryScenes();
    }

    public final void enableScene(SceneBean scene, boolean enabled) {
        new StringBuilder().append("enableScene: scene=").append(scene.getName()).append(", enable=").append(enabled);

        // The flag is changed on the local object before the command is sent. Every outcome calls
        // queryScenes, and a successful reload replaces the list contents with freshly parsed
        // objects.
        scene.setEnable(enabled);

        showLoadingDialog();

        pollSeq = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        enableSceneSeq = CenterCommands.setSceneEnable(scene.getId(), scene.getEnable(), pollSeq);

        if (enableSceneSeq == -1) {
            onEnableSceneError();
        }
    }

    // Polls the command progress until the center reports completion
    public final void pollEnableStatus(boolean delay) {
        // Same delayed or immediate re-query as pollDeleteStatus, but the reply is routed through
        // enableStatusSeq.
        if (delay) {
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    pollEnableStatus(false);
                }
            }, 2000L);
        } else {
            enableStatusSeq = CenterCommands.querySceneTask(pollSeq);
        }
    }

    public void onEnableSceneError() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.err_scene_fragment_enable));
        queryScenes();
    }

    public void onEnableSceneSuccess() {
        dismissLoadingDialog();
        showShortToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.scene_mgmt_enable_success));
        queryScenes();
    }

    /**
     * Running a scene is a single step: one reply decides success or failure, with no task
     * polling.
     */
    public final void execScene(SceneBean scene) {
        showLoadingDialog();

        // A -1 return means nothing was sent, so the loading dialog is closed through
        // showExecError right away.
        execSceneSeq = CenterCommands.runScene(scene.getId());
        if (execSceneSeq == -1) {
            showExecError();
        }
    }

    public final void showExecConfirm(final SceneBean scene) {
        new StringBuilder().append("execSceneConfirm: scene=").append(scene);

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.scene_mgmt_exec_message).replace("%s", scene.getName()))
                .setDialogTitle(getString(R.string.scene_mgmt_exec));
        dialog.setButtonListener(new CommonDialog.OnButtonClickListener() {

            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                execScene(scene);
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    public void onExecSuccess() {
        dismissLoadingDialog();
        showShortToastRes(R.string.scene_mgmt_exec_success);
    }

    public void showExecError() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.scene_mgmt_exec_fail));
    }

    /**
     * The current name pre-fills the field, a filter limit of 31 is passed to the dialog, and the
     * trimmed text is sent as the new name.
     */
    public final void showRenameDialog(final SceneBean scene) {
        new StringBuilder().append("renameScene: scene=").append(scene);

        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setInputText(scene.getName())
                .setDialogTitle(getString(R.string.rename))
                .setFilterLimit(31)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        doRenameScene(scene, dialog.getInputText().trim());
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the loading dialog, which onRenameSceneSuccess or onRenameSceneError closes.
     */
    public final void doRenameScene(final SceneBean scene, String input) {
        showLoadingDialog();

        renameSceneSeq = CenterCommands.renameScene(scene.getId(), input);
        if (renameSceneSeq == -1) {
            onRenameSceneError();
        }
    }

    /**
     * Success reloads the list; the error path only shows a toast.
     */
    public void onRenameSceneSuccess() {
        dismissLoadingDialog();
        showShortToastRes(R.string.scene_mgmt_rename_success);
        queryScenes();
    }

    public void onRenameSceneError() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.err_rename_scene));
    }

    /**
     * The views must be found before listeners are set. loadPlaceSettings then starts the
     * place-settings to scenes loading chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_mgmt);

        findTitleBarViews();
        setTitleBarClickListeners();

        loadPlaceSettings();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        setTitle(R.string.scene_mgmt_title);

        // Clicks on this button reach onClick via btn_title_bar_action1.
        addButton = setTitleBarAction1(R.mipmap.ic_add_circle);
        addButton.setContentDescription(getString(R.string.add));

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        addButton.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Pull-to-refresh only re-queries scenes; the spinner stops in onScenesLoaded or
     * onQueryScenesError.
     */
    @Override
    public void onRefresh() {
        queryScenes();
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The loading dialog stays up until onPlaceSettingsLoaded or showLoadPlaceSettingsError closes
     * it.
     */
    public final void loadPlaceSettings() {
        showLoadingDialog();

        placeSettingsSeq = CenterCommands.queryCurrentPlace();
        if (placeSettingsSeq == -1) {
            showLoadPlaceSettingsError();
        }
    }

    /**
     * Retry sends the request again; back leaves the screen, since scenes cannot be grouped
     * without place settings.
     */
    public final void showLoadPlaceSettingsError() {
        dismissLoadingDialog();

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_get_place_settings))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setHideButtons(false);
        dialog.setButtonListener(new CommonDialog.OnButtonClickListener() {

            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                loadPlaceSettings();
            }

            @Override
            public void onNegativeClick() {
                finish();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The loading dialog closes here, before the scenes arrive; the scene query that follows shows
     * no dialog of its own.
     */
    public final void onPlaceSettingsLoaded() {
        dismissLoadingDialog();

        queryScenes();
    }

    /**
     * Reports failure by toast only, and stops the swipe spinner if it is running.
     */
    public final void queryScenes() {
        queryScenesSeq = CenterCommands.queryScenes();
        if (queryScenesSeq == -1) {
            onQueryScenesError();
        }
    }

    public final void onQueryScenesError() {
        swipeRefreshLayout.setRefreshing(false);
        showLongToast(ResourceHelper.getString(SceneMgmtActivity.this, R.string.err_get_scene));
    }

    /**
     * Rebuilds the groups from scenes. Each scene joins the first group whose room matches via
     * hasId, or a new group is made. A room missing from the place settings gets a placeholder
     * RoomBean built from the scene's room value. Example: scenes in rooms 2, 0, 2 with formats 0,
     * 1, 0 give room 0 with count1=1, then room 2 with count0=2.
     */
    public void refreshRoomGroups() {
        roomGroups.clear();

        for (SceneBean scene : scenes) {
            SceneRoomGroup roomGroupItem = null;

            for (SceneRoomGroup item : roomGroups) {
                if (item.room.hasId(scene.getRoom())) {
                    roomGroupItem = item;
                    break;
                }
            }

            if (roomGroupItem == null) {
                roomGroupItem = new SceneRoomGroup();
                roomGroupItem.scenes = new ArrayList<>();

                roomGroupItem.room = placeSettings.findRoom(scene.getRoom());
                if (roomGroupItem.room == null) {
                    roomGroupItem.room = new RoomBean(scene.getRoom(), 0, ""+scene.getRoom());
                }

                roomGroups.add(roomGroupItem);
            }

            // A format other than 0, 1 or 2 is counted in none of the totals, but the scene is
            // still listed.
            if (scene.getCodeFormat() == 0) {
                roomGroupItem.count0++;
            } else if (scene.getCodeFormat() == 1) {
                roomGroupItem.count1++;
            } else if (scene.getCodeFormat() == 2) {
                roomGroupItem.count2++;
            }
            roomGroupItem.scenes.add(scene);
        }

        // Groups are sorted by room id, then each group's scenes by name, so row order does not
        // depend on reply order.
        Collections.sort(roomGroups, (item1, item2) -> compareRoomGroups(item1, item2));
        for (SceneRoomGroup item : roomGroups) {
            Collections.sort(item.scenes, (scene1, scene2) -> compareScenes(scene1, scene2));
        }

        // Only -1 triggers the automatic pick, so the lowest room opens on first load. A collapsed
        // state (-2) or a chosen room id is kept across reloads.
        if (expandedRoomId == -1 && roomGroups.size() > 0) {
            expandedRoomId = roomGroups.get(0).room.getId();
        }
    }

    /**
     * The room adapter and its click wiring are created once; later calls only notify, because
     * roomGroups is refilled in place.
     */
    public final void refreshAdapters() {
        refreshRoomGroups();

        RoomAdapter adapter = (RoomAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new RoomAdapter(R.layout.item_scene_mgmt_room, roomGroups);
            adapter.addChildClickViewIds(R.id.iv_expand, R.id.tv_expand);
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    final SceneRoomGroup item = (SceneRoomGroup)adapter.getItem(position);

                    // Both the arrow and its label toggle the room.
                    if (view.getId() == R.id.iv_expand || view.getId() == R.id.tv_expand) {
                        toggleRoomExpanded(item);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the pull-to-refresh spinner before rebuilding.
     */
    public final void onScenesLoaded() {
        swipeRefreshLayout.setRefreshing(false);

        refreshAdapters();
    }

    /**
     * A lost connection ends whichever request owns this seq with its error path. For the two
     * status polls, the query is sent again at once instead of failing.
     */
    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);

        if (seq == queryScenesSeq) {
            onQueryScenesError();
        } else if (seq == enableSceneSeq) {
            onEnableSceneError();
        } else if (seq == enableStatusSeq) {
            pollEnableStatus(false);
        } else if (seq == delSceneSeq) {
            onDelSceneError();
        } else if (seq == delStatusSeq) {
            pollDeleteStatus(false);
        } else if (seq == renameSceneSeq) {
            onRenameSceneError();
        } else if (seq == execSceneSeq) {
            showExecError();
        } else if (seq == placeSettingsSeq) {
            showLoadPlaceSettingsError();
        }
    }

    @Override
    public boolean onMqttMessage(int qos, String topic, JSONObject msg) throws JSONException {
        if (!super.onMqttMessage(qos, topic, msg)) {
            return false;
        }

        int seq = msg.getInt("seq");
        int status = msg.has("ret") ? msg.getInt("ret") : 1;

        if (seq == queryScenesSeq) {
            if (status != 0) {
                onQueryScenesError();
                return false;
            }

            JSONArray data = msg.getJSONArray("data");

            // Gson parses the array into scenes; a null result is treated as a query error.
            List<SceneBean> items = new Gson().fromJson(data.toString(), new TypeToken<List<SceneBean>>(){}.getType());
            if (items == null) {
                onQueryScenesError();
                return false;
            }

            // Replaced in place so the list instance shared with other methods stays the same.
            scenes.clear();
            scenes.addAll(items);

            onScenesLoaded();
        } else if (seq == enableSceneSeq) {
            // Once the enable command is accepted, progress is polled at once; the delete branch
            // instead waits 2 s before its first poll.
            if (status == 0) {
                pollEnableStatus(false);
            } else {
                onEnableSceneError();
            }
        } else if (seq == enableStatusSeq) {
            JSONObject data = msg.optJSONObject("data");
            if (status != 0 || data == null) {
                onEnableSceneError();
            } else {
                // Only completed == 1 ends the flow with success; any other value polls again
                // after 2 seconds.
                int completed = data.getInt("completed");
                if (completed == 1) {
                    onEnableSceneSuccess();
                } else {
                    pollEnableStatus(true);
                }
            }
        } else if (seq == delSceneSeq) {
            if (status == 0) {
                pollDeleteStatus(true);
            } else {
                onDelSceneError();
            }
        } else if (seq == delStatusSeq) {
            JSONObject data = msg.optJSONObject("data");
            if (status != 0 || data == null) {
                onDelSceneError();
            } else {
                int completed = data.getInt("completed");
                if (completed == 1) {
                    onDelSceneSuccess();
                } else {
                    pollDeleteStatus(true);
                }
            }
        } else if (seq == renameSceneSeq) {
            if (status == 0) {
                onRenameSceneSuccess();
            } else {
                onRenameSceneError();
            }
        } else if (seq == execSceneSeq) {
            if (status == 0) {
                onExecSuccess();
            } else {
                showExecError();
            }
        } else if (seq == placeSettingsSeq) {
            if (status != 0) {
                showLoadPlaceSettingsError();
                return false;
            } else {
                // getJSONObject throws if "data" is missing, and the JSONException propagates out
                // of this method.
                JSONObject data = msg.getJSONObject("data");
                placeSettings = new Gson().fromJson(data.toString(), PlaceSettingsBean.class);

                onPlaceSettingsLoaded();
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the editor, including a cancel, reloads the list, since the result code
        // is not checked.
        if (requestCode == 7878) {
            queryScenes();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Only the title-bar add action is handled here; other clicks are left to the base class.
        switch (view.getId())
        {
            case R.id.btn_title_bar_action1:
                showAddMenu();
                break;

            default:
                break;
        }
    }

}
