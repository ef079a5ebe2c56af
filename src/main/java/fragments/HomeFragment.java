/*
 * Drives the home screen. It lists the rooms of the selected place, each with device tabs, summary
 * controls and expandable device grids, and turns user actions into device commands. On start it
 * fetches the place list over HTTP, and once a place is set it asks CenterCommands for room data.
 * Replies arrive through onMqttMessage, are matched against the sequence number stored when each
 * command was sent, and are merged into the shared HomeRoomBean list before the adapters are
 * rebound. RoomAdapter binds each room through bindRoom and updateRoomTabs, which create nested
 * adapters for lights, curtains, switches, scenes and sensors on first use and only notify them
 * afterwards. Open dialogs for switches, lights and the music list are re-pointed at the fresh
 * data whenever the rooms are redrawn.
 */
package fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import adapter.entity.ListItem;

import app.center.command.ApiUrls;
import app.center.command.CenterCommands;
import app.center.command.HttpRequest;
import app.center.command.IconResources;
import app.center.command.InputRangeUtils;
import app.center.command.LightLevelActions;
import app.center.command.PlaceCache;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceMusicDialog;
import app.dialog.CommonDialog;
import app.dialog.LightControlDialog;
import app.dialog.RelayDialog;
import app.dialog.VolumeDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.PlaceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.PlaySeekBar;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    public TextView placeText;
    public RecyclerView recyclerView;
    public RoomAdapter roomAdapter;
    /**
     * The place whose rooms are shown, seeded from PlaceCache when the fragment is constructed.
     * onHttpSuccess replaces it when the server's default place differs. While it is null,
     * checkUserVisible sends no room request and refreshPlaceHeader clears the rooms.
     */
    public PlaceInfoBean currentPlace = PlaceCache.getDefaultPlace();
    public boolean initialized = false;//控件是否初始化
    public boolean firstSync = true;//下次收到房间数据时提示已同步
    public View rootView = null;
    public ImageButton scrollTopButton;
    public int scrollY = 0;//recyclerView滚动的y轴坐标
    public int scrollPosition = -1;//recyclerView滚动的position
    /**
     * Dialogs are kept so refreshRooms can re-point an open one at fresh data. The switch dialog's
     * own dismiss callback clears switchDialog, so the next opening builds a new instance.
     */
    public RelayDialog switchDialog;
    public LightControlDialog lightDialog;
    public ChoiceMusicDialog musicListDialog;
    /**
     * Set together by loadMusicPlayList and read by onPlayListLoaded: the music whose play list
     * was requested, and whether the list dialog should open when the reply arrives. Only one
     * request is tracked at a time, so a later call overwrites both.
     */
    public HomeRoomBean.Music playingMusic;
    public boolean playListAutoOpen;
    /**
     * Time in milliseconds of the last light-level command accepted by isCtrlThrottled, which uses
     * it to space non-forced level commands at least 500 ms apart.
     */
    public long lastLightCtrlTime;
    /**
     * The scene exec panel opened last by showSceneExec; hideExpandedView collapses it on the next
     * touch-down.
     */
    public View expandedView;
    /**
     * Sequence numbers returned by the latest CenterCommands call of each kind. onMqttMessage and
     * onMqttConnectionLost compare the incoming seq against them to route replies. Each new
     * command of a kind replaces its number, so replies to earlier commands of that kind are no
     * longer matched. -1 is both the starting value and the value the code treats as a failed
     * send.
     */
    public int roomsRequestSeq = -1;
    public int lightCtrlSeq = -1;
    public int switchCtrlSeq = -1;
    public int curtainCtrlSeq = -1;
    public int musicCtrlSeq = -1;
    public int playListSeq = -1;
    public int eventSeq = -1;
    public int sceneCtrlSeq = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated root so bindListeners can look up its click targets later; the three
        // views cached here are used throughout binding and scrolling.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        placeText = rootView.findViewById(R.id.tv_place);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        scrollTopButton = rootView.findViewById(R.id.btn_scroll_top);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {//隐藏时，设新用户第一次登陆标识true
            firstSync = true;
        } else {//显示时，添加Mqtt查询
            registerMqttListener(this);
        }
        // Hiding only resets firstSync. On every show the room data is requested again, but only
        // if onStart has already run and a place is selected.
        checkUserVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        //恢复recyclerView滚动位置
        if (recyclerView != null && scrollPosition != -1) {
            // Restores the list to the item and pixel offset saved by the scroll listener when the
            // list last came to rest. A scrollPosition of -1 means it never settled, so no restore
            // happens. The cast holds because bindListeners installs a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(scrollPosition, scrollY);
        }
        // Shared with onHiddenChanged, so a resume while the fragment is shown also sends a room
        // request.
        checkUserVisible();
    }

    /**
     * Pausing resets firstSync, so the first room reply after coming back shows the synchronized
     * message again.
     */
    @Override
    public void onPause() {
        super.onPause();
        //设新用户第一次登陆标识true
        firstSync = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Order matters. bindListeners needs rootView from onCreateView and installs the layout
        // manager, and refreshPlaceHeader then creates or refreshes the room adapter. initialized
        // is set only after the place request is sent, and from then on checkUserVisible may send
        // room requests.
        bindListeners();
        refreshPlaceHeader();
        requestPlaceInfo();
        initialized = true;
    }

    /**
     * Sends a room sync only when the fragment is shown, onStart has completed and a place is
     * chosen; called from both onHiddenChanged and onResume.
     */
    public final void checkUserVisible() {
        if (!isHidden() && initialized) {
            if (currentPlace != null) {
                refreshRoomsRequest();
            }
        }
    }

    @Override
    public void bindListeners() {
        // Each id here must exist in fragment_home, because the findViewById result is used
        // without a null check; all five are routed to onClick.
        int[] viewIds = new int[]{R.id.tv_place, R.id.btn_add_device, R.id.btn_scroll_top, R.id.btn_scroll_top2, R.id.cl_title_bar};
        for (int viewId : viewIds) {
            rootView.findViewById(viewId).setOnClickListener(this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Work is done only when scrolling stops, so button visibility and the saved
                // position change once per gesture rather than on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View topView = recyclerView.getChildAt(0);
                    // The first child is the topmost laid-out row, so its adapter position is
                    // taken as the first visible position.
                    int firstVisiblePosition = recyclerView.getChildAdapterPosition(topView);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) return;
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    int totalCount = layoutManager.getItemCount();
                    // The main scroll-to-top button is hidden at either end of the list. With 10
                    // rooms, a first visible of 0 or a last visible of 9 hides it, while first 3
                    // and last 6 shows it.
                    if (firstVisiblePosition == 0 || lastVisiblePosition == totalCount - 1) {
                        if (scrollTopButton.getVisibility() == View.VISIBLE) {
                            scrollTopButton.setVisibility(View.GONE);
                        }
                    } else {
                        if (scrollTopButton.getVisibility() != View.VISIBLE) {
                            scrollTopButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // The second scroll-to-top button appears only when the bottom is reached and
                    // the top is not visible, which is the case where the first button was just
                    // hidden at the list end.
                    if (firstVisiblePosition > 0 && lastVisiblePosition == totalCount - 1) {
                        if (rootView.findViewById(R.id.btn_scroll_top2).getVisibility() != View.VISIBLE) {
                            rootView.findViewById(R.id.btn_scroll_top2).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rootView.findViewById(R.id.btn_scroll_top2).getVisibility() == View.VISIBLE) {
                            rootView.findViewById(R.id.btn_scroll_top2).setVisibility(View.GONE);
                        }
                    }
                    // Saved for onResume. The offset runs from the top of the list's content area
                    // to the outer margin edge of the top row. A row whose top is at -40 px, with
                    // an 8 px top margin and no padding, gives scrollY -48, which
                    // scrollToPositionWithOffset uses to put the row back.
                    scrollPosition = firstVisiblePosition;
                    if (topView != null) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
                        scrollY = topView.getTop() - recyclerView.getPaddingTop() - p.topMargin;
                    }
                }
            }
        });
    }

    /**
     * Redraws from the local data first, then asks the center for fresh data; that reply triggers
     * another redraw through onRoomsLoaded.
     */
    public final void refreshAll() {
        refreshRooms();
        refreshRoomsRequest();
    }

    /**
     * Builds the room adapter once over the list returned by HomeRoomBean.getRooms and registers
     * every child view whose clicks onRoomItemClick handles; later calls only notify it. Any
     * dialog still open is then refreshed by calling its show method with null arguments, which
     * makes it re-find its current target in the updated data or close.
     */
    public final void refreshRooms() {
        if (roomAdapter == null) {
            roomAdapter = new RoomAdapter(R.layout.item_home_room, HomeRoomBean.getRooms());
            roomAdapter.addChildClickViewIds(R.id.cb_favor, R.id.sw_on_off, R.id.cb_expand, R.id.tv_expand, R.id.btn_color
                    , R.id.rb_curtains, R.id.rb_lights, R.id.rb_switches, R.id.rb_musics, R.id.rb_scenes, R.id.rb_power_save, R.id.rb_sensors//tabs
                    , R.id.btn_stop, R.id.btn_close, R.id.btn_open//curtains
                    , R.id.btn_last, R.id.btn_play, R.id.btn_next, R.id.btn_volume, R.id.btn_play_mode, R.id.btn_play_list//musics
            );
            roomAdapter.setOnItemChildClickListener((adapter, view, position) -> onRoomItemClick(adapter, view, position));
            recyclerView.setAdapter(roomAdapter);
        } else {
            roomAdapter.notifyDataSetChanged();
        }
        if (switchDialog != null && switchDialog.isShowing()) {
            showSwitchDialog(null, null);
        }
        if (lightDialog != null && lightDialog.isShowing()) {
            showLightDialog(null, null, null);
        }
        if (musicListDialog != null && musicListDialog.isShowing()) {
            showMusicPlayList(null, null);
        }
    }

    public final void requestPlaceInfo() {
        // Request code 1 marks the place-list request; onHttpSuccess and onHttpFailure act only on
        // that code.
        new HttpRequest(this).get(ApiUrls.getPlaceUrl(), 1);
    }

    /**
     * With no place the shared rooms are cleared before the redraw, so the list renders empty
     * rather than keeping earlier rooms.
     */
    public final void refreshPlaceHeader() {
        if (currentPlace == null) {
            placeText.setText("");
            HomeRoomBean.clearRooms();
        } else {
            placeText.setText(currentPlace.getEnvName());
        }
        refreshRooms();
    }

    /**
     * Shown when the server returns an empty place list. The positive button opens place
     * management, and the negative one logs out through a cast to MainActivity, so the fragment
     * must be hosted by MainActivity for that path.
     */
    public final void showNoPlaceDialog() {
        CommonDialog dialog = new CommonDialog(getContext());
        dialog.setDialogTitle(getString(R.string.tips))
                .setMessage(getString(R.string.home_place_guild))
                .setPositiveText(getString(R.string.home_place_set))
                .setNegativeText(getString(R.string.logout))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        startActivity(new Intent(getContext(), PlaceMgmtActivity.class));
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).logout(0);
                    }
                }).show();
    }

    /**
     * Dispatches clicks on the child views registered in refreshRooms. Music buttons act on the
     * room's first music device. Its local state is changed first, the resulting code is sent
     * through ctrlMusic, and the controls in the clicked button's parent are redrawn at once,
     * without waiting for a reply.
     */
    private void onRoomItemClick(BaseQuickAdapter adapter, View view, int position) {
        HomeRoomBean room = roomAdapter.getItem(position);
        switch (view.getId()) {
            case R.id.btn_close:
            case R.id.btn_open:
            case R.id.btn_stop:
                onCurtainAction(view, null, null, room);
                break;

            case R.id.btn_color:
                showLightDialog(null, null, room);
                break;

            case R.id.btn_last: {
                HomeRoomBean.Music music = room.getFirstMusic();
                music.playPrevious();
                ctrlMusic(music, 21, 0);
                bindMusicControls((View) view.getParent(), music);
            }
            break;
            case R.id.btn_next: {
                HomeRoomBean.Music music = room.getFirstMusic();
                music.playNext();
                ctrlMusic(music, 23, 0);
                bindMusicControls((View) view.getParent(), music);
            }
            break;
            case R.id.btn_play: {
                HomeRoomBean.Music music = room.getFirstMusic();
                // The action sent is whatever togglePlayState returns, rather than the fixed codes
                // used for previous and next.
                int action = music.togglePlayState();
                ctrlMusic(music, action, 0);
                bindMusicControls((View) view.getParent(), music);
            }
            break;
            case R.id.btn_play_list:
                showMusicPlayList(room, room.getFirstMusic());
                break;
            case R.id.btn_play_mode: {
                HomeRoomBean.Music music = room.getFirstMusic();
                // Play mode uses the fixed action 37, with switchPlayMode's result as the data
                // argument.
                int action = music.switchPlayMode();
                ctrlMusic(music, 37, action);
                bindMusicControls((View) view.getParent(), music);
            }
            break;
            case R.id.btn_volume:
                showMusicVolume(view, room.getFirstMusic());
                break;
            case R.id.cb_expand:
                // The checkbox has already toggled when this runs, so its new checked state is the
                // wanted expansion.
                CheckBox checkBox = (CheckBox) view;
                setRoomExpanded(room, checkBox.isChecked());
                break;

            case R.id.cb_favor:
                onFavorChecked((CheckBox) view, room);
                break;

            case R.id.rb_lights:
            case R.id.rb_curtains:
            case R.id.rb_switches:
            case R.id.rb_musics:
            case R.id.rb_scenes:
            case R.id.rb_power_save:
            case R.id.rb_sensors:
                RadioButton radioButton = (RadioButton) view;
                // Each tab button's tag holds its device type as text; a tag of "99", for example,
                // selects scenes. A tag that is not a number would throw here.
                onRoomTabChecked((RadioGroup) radioButton.getParent(), room, Integer.parseInt(radioButton.getTag().toString()));
                break;

            case R.id.sw_on_off:
                Switch on_off = (Switch) view;
                onSwitchToggled(on_off, null, null, room);
                break;

            case R.id.tv_expand: {
                // The label has no state of its own, so it inverts the row's expand checkbox
                // state.
                CheckBox checkBox2 = ((View) view.getParent()).findViewById(R.id.cb_expand);
                setRoomExpanded(room, !checkBox2.isChecked());
            }
            break;
        }
    }

    /**
     * With a null item, the dialog re-resolves the switch it already shows by looking it up again
     * by room id and serial in the current data, and it closes if the switch is gone. Relay
     * changes go to ctrlSwitchOff and button changes to ctrlSwitchOn.
     */
    public final void showSwitchDialog(HomeRoomBean room, HomeRoomBean.Switch item) {
        if (switchDialog == null) {
            switchDialog = new RelayDialog(getActivity());
            switchDialog.setRelayListener(new RelayDialog.RelayListener() {
                @Override
                public void onRelayChanged(String sn, int index, int action) {
                    ctrlSwitchOff(sn, index, action);
                }

                @Override
                public void onButtonChanged(String sn, int index, int action) {
                    ctrlSwitchOn(sn, index, action);
                }

                @Override
                public void onDismiss() {
                    switchDialog = null;
                }
            });
        }
        if (item == null) {
            room = switchDialog.getRoomBean();
            String sn = switchDialog.getSwitchInfo().getSn();
            item = HomeRoomBean.findSwitch(room.getId(), sn);
            if (item == null) {
                switchDialog.dismiss();
                return;
            }
        }
        switchDialog.setRoomBean(room).setSwitchInfo(item);
        if (switchDialog.isShowing()) {
            switchDialog.refreshViews();
        } else {
            switchDialog.show();
        }
    }

    /**
     * Both switch commands share switchCtrlSeq, so only the reply to the latest switch command is
     * checked in onMqttMessage.
     */
    public final void ctrlSwitchOn(String sn, int index, int state) {
        switchCtrlSeq = CenterCommands.setButtonAction(sn, index, state);
        if (switchCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void ctrlSwitchOff(String sn, int index, int state) {
        switchCtrlSeq = CenterCommands.setRelayState(sn, index, state);
        if (switchCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The room's index is read before and after setFavorite, because a favorite change can move
     * the room within the shared list. Only a changed index triggers the move animation; index 4
     * becoming 1 calls notifyItemMoved(4, 1).
     */
    public final void onFavorChecked(CheckBox on_off, HomeRoomBean room) {
        int fromPos = HomeRoomBean.indexOfRoom(room);
        room.setFavorite(on_off.isChecked());
        int toPos = HomeRoomBean.indexOfRoom(room);
        if (fromPos != toPos) {
            roomAdapter.notifyItemMoved(fromPos, toPos);
        }
    }

    /**
     * refreshAll both redraws and sends a new room request, so the change shows locally at once
     * and again when the center replies.
     */
    public final void setRoomExpanded(HomeRoomBean room, boolean expanded) {
        room.setExpand(expanded);
        refreshAll();
    }

    /**
     * The entry with id 0 drives all rooms: picking a tab there moves the focus of every room that
     * supports that device type, while other rooms change only themselves. A collapsed room is
     * expanded, which already redraws; an expanded one is only redrawn.
     */
    public final void onRoomTabChecked(RadioGroup radioGroup, HomeRoomBean room, int deviceType) {
        room.setFocusDevice(deviceType);
        if (room.getId() == 0) {
            for (HomeRoomBean room2 : HomeRoomBean.getRooms()) {
                if (room2.supportsDevice(deviceType)) {
                    room2.setFocusDevice(deviceType);
                }
            }
        }
        if (room.isExpand()) {
            refreshAll();
        } else {
            setRoomExpanded(room, true);
        }
    }

    /**
     * Shows or hides each nested device grid of one room row from the room's expansion and focused
     * device type, creating each grid's adapter on first use. The listener lambdas capture this
     * room, so a holder reused for another room would act on the wrong one; RoomAdapter marks its
     * holders non-recyclable. The expand box is hidden where no list is needed: lights and
     * curtains on the id 0 entry, and music and power-save on every room.
     */
    public final void bindRoom(CheckBox expand, HomeRoomBean room) {
        View roomView = (View) expand.getParent();
        //设备类型: 1灯光 2窗帘 3开关 4音乐 7传感器 98节能 99场景
        if (room.getId() == 0 && room.getActiveDeviceType() == 1
                || room.getId() == 0 && room.getActiveDeviceType() == 2
                || room.getActiveDeviceType() == 4
                || room.getActiveDeviceType() == 98) {
            expand.setVisibility(View.GONE);
        } else {
            expand.setVisibility(View.VISIBLE);
            if (expand.isChecked() != room.isExpand()) {
                expand.setChecked(room.isExpand());
            }
        }
        //room device data
        RecyclerView lights = roomView.findViewById(R.id.rv_lights);
        // The room is stored on the grid so the subgroup adapters can read it back through
        // getRecyclerView().getTag() when binding seek bars.
        lights.setTag(room);
        // There are three outcomes per grid. If the room is expanded, focused on this type and the
        // list is non-empty, the grid shows: its adapter is created once, or notified and animated
        // open if hidden. If expanded and focused but empty, it animates shut if visible. In any
        // other case it is hidden at once, without animation.
        if (room.isExpand() && room.getActiveDeviceType() == 1 && room.getLightsSubgroups() != null && room.getLightsSubgroups().size() > 0) {
            LightsSubgroupAdapter adapter = (LightsSubgroupAdapter) lights.getAdapter();
            if (adapter == null) {
                // buildLightItems interleaves tiles with detail rows, so the adapter is given that
                // derived list rather than the subgroups themselves.
                adapter = new LightsSubgroupAdapter(R.layout.item_home_lights, R.layout.item_home_subgroup_detail, buildLightItems(room.getLightsSubgroups()));
                adapter.addChildClickViewIds(R.id.sw_on_off, R.id.btn_color);
                adapter.setOnItemChildClickListener((adapter1, view, position1) -> onLightsSubgroupClick(room, adapter1, view, position1));
                adapter.setOnItemClickListener((adapter12, view, position12) -> onLightsSubgroupExpand(room, adapter12, view, position12));
                // Two columns give the tile pairs after which buildLightItems places the detail
                // rows.
                lights.setLayoutManager(new GridLayoutManager(getContext(), 2));
                lights.setAdapter(adapter);
                lights.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (lights.getVisibility() == View.GONE) {
                    expandHeight(lights, 100);
                }
            }
        } else {
            if (room.isExpand() && room.getActiveDeviceType() == 1) {
                if (lights.getVisibility() == View.VISIBLE) {
                    collapseHeight(lights, 100);
                }
            } else {
                lights.setVisibility(View.GONE);
            }
        }
        //curtain
        RecyclerView curtain = roomView.findViewById(R.id.rv_curtains);
        curtain.setTag(room);
        if (room.isExpand() && room.getActiveDeviceType() == 2 && room.getCurtainsSubgroups() != null && room.getCurtainsSubgroups().size() > 0) {
            CurtainsSubgroupAdapter adapter = (CurtainsSubgroupAdapter) curtain.getAdapter();
            if (adapter == null) {
                adapter = new CurtainsSubgroupAdapter(R.layout.item_home_curtains, R.layout.item_home_subgroup_detail, buildCurtainItems(room.getCurtainsSubgroups()));
                adapter.addChildClickViewIds(R.id.btn_open, R.id.btn_close, R.id.btn_stop);
                adapter.setOnItemChildClickListener((adapter1, view, position1) -> onCurtainsSubgroupClick(room, adapter1, view, position1));
                adapter.setOnItemClickListener((adapter12, view, position12) -> onCurtainsSubgroupExpand(room, adapter12, view, position12));
                curtain.setLayoutManager(new GridLayoutManager(getContext(), 2));
                curtain.setAdapter(adapter);
                curtain.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (curtain.getVisibility() == View.GONE) {
                    expandHeight(curtain, 100);
                }
            }
        } else {
            if (room.isExpand() && room.getActiveDeviceType() == 2) {
                if (curtain.getVisibility() == View.VISIBLE) {
                    collapseHeight(curtain, 100);
                }
            } else {
                curtain.setVisibility(View.GONE);
            }
        }
        //switch
        RecyclerView switches = roomView.findViewById(R.id.rv_switches);
        // Switch tiles have no child buttons; a tap on a tile opens the switch dialog for this
        // room.
        if (room.isExpand() && room.getActiveDeviceType() == 3 && room.getSwitchList() != null && room.getSwitchList().size() > 0) {
            SwitchAdapter adapter = (SwitchAdapter) switches.getAdapter();
            if (adapter == null) {
                adapter = new SwitchAdapter(R.layout.item_home_switches, room.getSwitchList());
                adapter.setOnItemClickListener((adapter1, view, position) -> onSwitchItemClick(room, adapter1, view, position));
                switches.setLayoutManager(new GridLayoutManager(getContext(), 2));
                switches.setAdapter(adapter);
                switches.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (switches.getVisibility() == View.GONE) {
                    expandHeight(switches, 100);
                }
            }
        } else {
            if (room.isExpand() && room.getActiveDeviceType() == 3) {
                if (switches.getVisibility() == View.VISIBLE) {
                    collapseHeight(switches, 100);
                }
            } else {
                switches.setVisibility(View.GONE);
            }
        }
        //scene
        RecyclerView scenes = roomView.findViewById(R.id.rv_scenes);
        // Tapping a scene tile reveals its exec button, and tapping that button runs the scene.
        if (room.isExpand() && room.getActiveDeviceType() == 99 && room.getSceneList() != null && room.getSceneList().size() > 0) {
            SceneAdapter adapter = (SceneAdapter) scenes.getAdapter();
            if (adapter == null) {
                adapter = new SceneAdapter(R.layout.item_home_scenes, room.getSceneList());
                adapter.addChildClickViewIds(R.id.ll_exec);
                adapter.setOnItemClickListener((adapter1, view, position) -> onSceneItemClick(adapter1, view, position));
                adapter.setOnItemChildClickListener((adapter1, view, position) -> onSceneExecClick(adapter1, view, position));
                scenes.setLayoutManager(new GridLayoutManager(getContext(), 2));
                scenes.setAdapter(adapter);
                scenes.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (scenes.getVisibility() == View.GONE) {
                    expandHeight(scenes, 100);
                }
            }
        } else {
            if (room.isExpand() && room.getActiveDeviceType() == 99) {
                if (scenes.getVisibility() == View.VISIBLE) {
                    collapseHeight(scenes, 100);
                }
            } else {
                scenes.setVisibility(View.GONE);
            }
        }
        //sensor
        RecyclerView sensors = roomView.findViewById(R.id.rv_sensors);
        // Sensors are display only, so no click listeners are set.
        if (room.isExpand() && room.getActiveDeviceType() == 7 && room.getSensorList() != null && room.getSensorList().size() > 0) {
            SensorAdapter adapter = (SensorAdapter) sensors.getAdapter();
            if (adapter == null) {
                adapter = new SensorAdapter(R.layout.item_home_sensors, room.getSensorList());
                sensors.setLayoutManager(new GridLayoutManager(getContext(), 2));
                sensors.setAdapter(adapter);
                sensors.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (sensors.getVisibility() == View.GONE) {
                    expandHeight(sensors, 100);
                }
            }
        } else {
            if (room.isExpand() && room.getActiveDeviceType() == 7) {
                if (sensors.getVisibility() == View.VISIBLE) {
                    collapseHeight(sensors, 100);
                }
            } else {
                sensors.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The occupancy text is hidden when the sensor reports no occupancy value.
     */
    public final void bindSensor(View view, HomeRoomBean.Sensor sensor) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(sensor.getName());
        TextView tvOccupy = view.findViewById(R.id.tv_occupy);
        tvOccupy.setText(sensor.isOccupied() ? R.string.home_sensor_occupy_true : R.string.home_sensor_occupy_false);
        tvOccupy.setVisibility(sensor.hasOccupy() ? View.VISIBLE : View.GONE);
    }

    public final void bindScene(View view, HomeRoomBean.Scene scene) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(scene.getName());
    }

    /**
     * The status text follows a fixed priority: empty when isStateOn, the power-down text when
     * isStateTwo, otherwise offline. Curtains and lights use the same rule.
     */
    public final void bindSwitch(View view, HomeRoomBean.Switch item) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
        TextView tvStatus = view.findViewById(R.id.tv_status);
        if (item.isStateOn()) {
            tvStatus.setText("");
        } else if (item.isStateTwo()) {
            tvStatus.setText(getString(R.string.home_powerdown));
        } else {
            tvStatus.setText(getString(R.string.home_offline));
        }
    }

    public final void bindCurtain(View view, HomeRoomBean.Curtain curtain) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(curtain.getName());
        TextView tvStatus = view.findViewById(R.id.tv_status);
        if (curtain.isStateOn()) {
            tvStatus.setText("");
        } else if (curtain.isStateTwo()) {
            tvStatus.setText(getString(R.string.home_powerdown));
        } else {
            tvStatus.setText(getString(R.string.home_offline));
        }
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(IconResources.getCurtainIcon(curtain.getSubgroup().getIcon()));
        // Travel is a fraction from 0.0 to 1.0, which setCurtainPercent turns into a progress of 0
        // to 100.
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_open_percent);
        setCurtainPercent(seekBar, curtain.getTravel());
    }

    public final void bindCurtainsSubgroupView(View view, HomeRoomBean.CurtainsSubgroup subgroup) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(subgroup.getName());
        TextView tvStatus = view.findViewById(R.id.tv_status);
        if (subgroup.getOffline() > 0) {
            // The offline string's %s placeholder is replaced by offline/total, so 2 of 5 devices
            // offline gives "2/5".
            tvStatus.setText(getString(R.string.home_offline_count).replace("%s", subgroup.getOffline() + "/" + subgroup.getTotalCount()));
        } else {
            tvStatus.setText("");
        }
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(IconResources.getCurtainIcon(subgroup.getIcon()));
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_open_percent);
        setCurtainPercent(seekBar, subgroup.getTravel());
    }

    public final void bindLight(View view, HomeRoomBean.Light light) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(light.getName());
        TextView tvStatus = view.findViewById(R.id.tv_status);
        if (light.isStateOn()) {
            tvStatus.setText("");
        } else if (light.isStateTwo()) {
            tvStatus.setText(getString(R.string.home_powerdown));
        } else {
            tvStatus.setText(getString(R.string.home_offline));
        }
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(IconResources.getLightIcon(light.getSubgroup().getIcon()));
        // setOnOffState expects the switch's parent ConstraintLayout to also hold sb_level and
        // btn_color, because it enables both from the on state.
        Switch on_off = view.findViewById(R.id.sw_on_off);
        setOnOffState(on_off, light.isOn());
        SeekBar sb_level = view.findViewById(R.id.sb_level);
        setLevelBar(sb_level, light.getLevel());
    }

    /**
     * Redraws play mode, the play or pause icon, elapsed and total time, track name and progress
     * inside the given parent; null music returns at once. The bar can be dragged only while the
     * device is online and playing, and its range is the full track time, so progress equals
     * elapsed time.
     */
    public final void bindMusicControls(View parent, HomeRoomBean.Music music) {
        if (music == null) return;
        ImageButton btnPlayMode = parent.findViewById(R.id.btn_play_mode);
        setPlayModeIcon(btnPlayMode, music.getPlayMode());
        ImageButton btnPlay = parent.findViewById(R.id.btn_play);
        if (music.isPlaying()) {
            btnPlay.setImageResource(R.mipmap.ic_pause);
        } else {
            btnPlay.setImageResource(R.mipmap.ic_play);
        }
        TextView tvTimeNow = parent.findViewById(R.id.tv_music_now);
        TextView tvTimeEnd = parent.findViewById(R.id.tv_music_end);
        tvTimeNow.setText(InputRangeUtils.formatTime(music.getPlayingTime()));
        tvTimeEnd.setText(InputRangeUtils.formatTime(music.getPlayingWholeTime()));
        TextView tvName = parent.findViewById(R.id.tv_music_name);
        tvName.setText(music.getPlayingName());
        SeekBar seekBar = (SeekBar) parent.findViewById(R.id.sb_progress);
        seekBar.setEnabled(music.isOnline() && music.isPlaying());
        seekBar.setMax(music.getPlayingWholeTime());
        seekBar.setProgress(music.getPlayingTime());
    }

    public final void bindLightsSubgroupView(View view, HomeRoomBean.LightsSubgroup subgroup) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(subgroup.getName());
        TextView tvStatus = view.findViewById(R.id.tv_status);
        if (subgroup.getOffline() > 0) {
            tvStatus.setText(getString(R.string.home_offline_count).replace("%s", subgroup.getOffline() + "/" + subgroup.getTotalCount()));
        } else {
            tvStatus.setText("");
        }
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(IconResources.getLightIcon(subgroup.getIcon()));
        Switch on_off = view.findViewById(R.id.sw_on_off);
        setOnOffState(on_off, subgroup.isOn());
        SeekBar sb_level = view.findViewById(R.id.sb_level);
        setLevelBar(sb_level, subgroup.getLevel());
    }

    /**
     * Binds one detail row in the lights grid. A collapsed subgroup gets zero height and GONE so
     * it takes no space, and an expanded one lists its devices in a single column. The subgroup
     * index decides the arrow: even indexes sit in the left column and odd ones in the right, so
     * index 2 shows the left arrow and index 3 the right.
     */
    public final void layoutLightsSubgroups(View view, HomeRoomBean.LightsSubgroup subgroup, int position) {
        RecyclerView rvListDevice = view.findViewById(R.id.recycler_view);
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        if (!subgroup.isExpand()) {
            params.height = 0;
            view.getRootView().setLayoutParams(params);
            view.setVisibility(View.GONE);
            return;
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.getRootView().setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        //偶数位置显示左箭头，奇数位置显示右箭头
        if (position % 2 == 0) {
            view.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
            view.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }
        // Device adapters are created once per detail row view; later binds only notify.
        LightAdapter adapter = (LightAdapter) rvListDevice.getAdapter();
        if (adapter == null) {
            adapter = new LightAdapter(R.layout.item_home_light, subgroup.getDevices());
            adapter.addChildClickViewIds(R.id.sw_on_off, R.id.btn_color);
            adapter.setOnItemChildClickListener((adapter1, view1, position1) -> onLightItemClick(adapter1, view1, position1));
            rvListDevice.setLayoutManager(new GridLayoutManager(getContext(), 1));
            rvListDevice.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the same layout rule as layoutLightsSubgroups to curtain subgroups, with open, stop
     * and close buttons on each device row.
     */
    public final void layoutCurtainsSubgroups(View view, HomeRoomBean.CurtainsSubgroup subgroup, int position) {
        RecyclerView rvListDevice = view.findViewById(R.id.recycler_view);
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        if (!subgroup.isExpand()) {
            params.height = 0;
            view.getRootView().setLayoutParams(params);
            view.setVisibility(View.GONE);
            return;
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.getRootView().setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        //偶数位置显示左箭头，奇数位置显示右箭头
        if (position % 2 == 0) {
            view.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
            view.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }
        CurtainAdapter adapter = (CurtainAdapter) rvListDevice.getAdapter();
        if (adapter == null) {
            adapter = new CurtainAdapter(R.layout.item_home_curtain, subgroup.getDevices());
            adapter.addChildClickViewIds(R.id.btn_open, R.id.btn_stop, R.id.btn_close);
            adapter.setOnItemChildClickListener((adapter1, view1, position1) -> onCurtainItemClick(adapter1, view1, position1));
            rvListDevice.setLayoutManager(new GridLayoutManager(getContext(), 1));
            rvListDevice.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles a successful room reply by merging the data into the shared room list and redrawing.
     * On the first reply since the last pause or hide, it shows the synchronized message, and a
     * list of at most one entry also opens a dialog with the no-device text.
     */
    public final void onRoomsLoaded(JSONArray jsonArrayData) {
        HomeRoomBean.mergeAndSave(jsonArrayData);
        refreshRooms();
        if (firstSync) {
            firstSync = false;
            showTextRes(R.string.data_synchronized);
            if (HomeRoomBean.getRooms().size() <= 1) {
                new CommonDialog(getContext()).setHideButtons(true).setMessage(getString(R.string.home_device_null))
                        .setDialogTitle(getString(R.string.tips)).show();
            }
        }
    }

    /**
     * Gives the switch dialog the tapped switch together with the room captured in bindRoom's
     * lambda.
     */
    private void onSwitchItemClick(HomeRoomBean room, BaseQuickAdapter adapter, View view, int position) {
        HomeRoomBean.Switch item = (HomeRoomBean.Switch) adapter.getItem(position);
        showSwitchDialog(room, item);
    }

    /**
     * Mode values 0 to 3 each map to an icon; any other value leaves the current icon in place.
     */
    public final void setPlayModeIcon(ImageButton btnPlayMode, int type) {
        if (type == 0) {
            btnPlayMode.setImageResource(R.mipmap.ic_play_mode_0);
        } else if (type == 1) {
            btnPlayMode.setImageResource(R.mipmap.ic_play_mode_1);
        } else if (type == 2) {
            btnPlayMode.setImageResource(R.mipmap.ic_play_mode_2);
        } else if (type == 3) {
            btnPlayMode.setImageResource(R.mipmap.ic_play_mode_3);
        }
    }

    public final void scrollRecyclerTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Light rows inside a detail view pass only the light, so ctrlLight addresses the device by
     * its serial number alone.
     */
    private void onLightItemClick(BaseQuickAdapter adapter, View view, int position) {
        HomeRoomBean.Light item = (HomeRoomBean.Light) adapter.getItem(position);
        switch (view.getId()) {
            case R.id.btn_color:
                showLightDialog(item, null, null);
                break;
            case R.id.sw_on_off: {
                Switch on_off = (Switch) view;
                onSwitchToggled(on_off, item, null, null);
                break;
            }
        }
    }

    private void onMusicVolumeChanged(HomeRoomBean.Music music, double percent) {
        ctrlMusic(music, 33, percent);
    }

    /**
     * The chosen index is stored locally as the playing id before action 29 is sent, so the list
     * shows it selected without waiting for a reply.
     */
    private void onMusicPlayItemSelected(HomeRoomBean.Music music, int position, String name) {
        music.setPlayingId(position);
        ctrlMusic(music, 29, position);
    }

    /**
     * All music actions go through here; a send result of -1 shows the control error at once.
     */
    public final void ctrlMusic(HomeRoomBean.Music music, int action, Object data) {
        musicCtrlSeq = CenterCommands.controlDeviceAction(music.getSn(), action, data);
        if (musicCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Subgroup tiles carry the subgroup in the ListItem data. The room comes from the lambda in
     * bindRoom, because ctrlLight addresses a subgroup by its id together with the room id.
     */
    private void onLightsSubgroupClick(HomeRoomBean room, BaseQuickAdapter adapter, View view, int position) {
        ListItem rowItem = (ListItem) adapter.getItem(position);
        HomeRoomBean.LightsSubgroup subgroup = (HomeRoomBean.LightsSubgroup) rowItem.getData();
        switch (view.getId()) {
            case R.id.btn_color:
                showLightDialog(null, subgroup, room);
                break;
            case R.id.sw_on_off: {
                Switch on_off = (Switch) view;
                onSwitchToggled(on_off, null, subgroup, room);
                break;
            }
        }
    }

    /**
     * Sends a brightness change and updates the labels. The bar's progress plus one is the raw
     * level given to rawToRatio, the inverse of setLevelBar. While dragging, isCtrlThrottled drops
     * changes within 500 ms of the last sent one, and the bar's tag holds the last ratio sent so
     * the same value is not sent twice. The release call is forced past the throttle but is still
     * skipped if it equals the tag.
     */
    public final void ctrlLightLevel(SeekBar seekBar, HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room, boolean forceRefresh) {
        double ratio = LightLevelActions.rawToRatio(seekBar.getProgress() + 1);
        String sLevel = LightLevelActions.formatPercent(ratio);
        if (!isCtrlThrottled(forceRefresh)) {
            Double lastRatio = (Double) seekBar.getTag();
            if (lastRatio == null || lastRatio != ratio) {
                ctrlLight(light, subgroup, room, -1, ratio, -1, -1);
                seekBar.setTag(ratio);
            }
        }
        TextView tvLevel = ((View) seekBar.getParent()).findViewById(R.id.tv_level);
        if (tvLevel != null) {
            tvLevel.setText(sLevel);
        }
        // The floating indicator sits one level higher for the room-wide bar, which is used with
        // both light and subgroup null. It is visible while dragging and hidden on release.
        TextView tvTemp = null;
        if (light == null && subgroup == null) {
            tvTemp = ((View) seekBar.getParent().getParent()).findViewById(R.id.tv_tmp_indicate);
        } else {
            tvTemp = ((View) seekBar.getParent()).findViewById(R.id.tv_tmp_indicate);
        }
        if (tvTemp != null) {
            tvTemp.setText(sLevel);
            tvTemp.setVisibility(forceRefresh ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Missing targets are sent as a null serial or id 0. A room-level call passes only the room
     * id, a subgroup call passes subgroup and room ids, and a device call passes only the serial.
     */
    public final void ctrlCurtain(HomeRoomBean.Curtain curtain, HomeRoomBean.CurtainsSubgroup subgroup, HomeRoomBean room, int action, double percent) {
        String sn = curtain != null ? curtain.getSn() : null;
        int roomId = room != null ? room.getId() : 0;
        int subgroupId = subgroup != null ? subgroup.getId() : 0;
        curtainCtrlSeq = CenterCommands.controlCurtain(sn, subgroupId, roomId, action, percent);
        if (curtainCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Picks the narrowest target given. A light is addressed by serial alone, a subgroup by its id
     * plus the room id, and otherwise the room id is used, or 0 when no room is given. Callers
     * fill only the fields they change and pass -1 for the rest; onSwitchToggled, for example,
     * sends state 1 or 0 with percent, kelvin and rgb at -1.
     */
    public final void ctrlLight(HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room, int state, double percent, int kelvin, int rgb) {
        String sn = null;
        int subgroupId = 0;
        int roomId = 0;
        if (light != null) {
            sn = light.getSn();
        } else if (subgroup != null) {
            subgroupId = subgroup.getId();
            roomId = room.getId();
        } else if (room == null) {
            roomId = 0;
        } else {
            roomId = room.getId();
        }
        lightCtrlSeq = CenterCommands.controlLight(sn, subgroupId, roomId, state, percent, kelvin, rgb);
        if (lightCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Adapts the dialog listener's argument order to ctrlLight's, with state -1 since the dialog
     * does not switch power.
     */
    private void ctrlLightFromDialog(HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room, int kelvin, double percent, int rgb) {
        ctrlLight(light, subgroup, room, -1, percent, kelvin, rgb);
    }

    private void onCurtainItemClick(BaseQuickAdapter adapter, View view, int position) {
        HomeRoomBean.Curtain item = (HomeRoomBean.Curtain) adapter.getItem(position);
        onCurtainAction(view, item, null, null);
    }

    /**
     * Header rows are detail views, not tiles, so clicks on them are ignored.
     */
    private void onCurtainsSubgroupClick(HomeRoomBean room, BaseQuickAdapter adapter, View view, int position) {
        ListItem rowItem = (ListItem) adapter.getItem(position);
        if (rowItem.isHeader()) {
            return;
        }
        HomeRoomBean.CurtainsSubgroup subgroup = (HomeRoomBean.CurtainsSubgroup) rowItem.getData();
        onCurtainAction(view, null, subgroup, room);
    }

    /**
     * Open moves the bar to 100% and sends 1.0, close moves it to 0 and sends 0.0, and stop sends
     * 0.0 without touching the bar; any other view id returns without a command. The bar is looked
     * up in the clicked button's parent, so the buttons and sb_open_percent must share one parent.
     */
    public final void onCurtainAction(View view, HomeRoomBean.Curtain curtain, HomeRoomBean.CurtainsSubgroup subgroup, HomeRoomBean room) {
        //动作: 0停止 1打开 2关闭
        int action = 0;
        double percentage = 0.0;
        SeekBar sbOpenPercent = null;
        switch (view.getId()) {
            case R.id.btn_open:
                action = 1;
                percentage = 1.0;
                break;
            case R.id.btn_stop:
                action = 0;
                break;
            case R.id.btn_close:
                action = 2;
                break;
            default:
                return;
        }
        if (action == 1 || action == 2) {
            sbOpenPercent = ((View) view.getParent()).findViewById(R.id.sb_open_percent);
            setCurtainPercent(sbOpenPercent, percentage);
        }
        ctrlCurtain(curtain, subgroup, room, action, percentage);
    }

    /**
     * Opens or refreshes the light dialog for the narrowest target given, taking level, colour
     * temperature and colour from the light, the subgroup (which also needs a room) or the room's
     * lights. With all three null it reuses the dialog's current targets, and the light is looked
     * up again in its subgroup by serial so the dialog shows the merged data. If no target
     * remains, the dialog is closed.
     */
    public final void showLightDialog(HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room) {
        if (lightDialog == null) {
            lightDialog = new LightControlDialog(getActivity());
            lightDialog.setListener((light1, subgroup1, room1, kelvin1, level1, color2) -> ctrlLightFromDialog(light1, subgroup1, room1, kelvin1, level1, color2));
        }
        if (light == null && subgroup == null && room == null) {
            light = lightDialog.getLight();
            subgroup = lightDialog.getSubgroup();
            room = lightDialog.getRoom();
            if (light != null) {
                light = light.getSubgroup().findDevice(light.getSn());
            }
        }
        double level;
        int kelvin;
        int color;
        if (light != null) {
            level = light.getLevel();
            kelvin = light.getKelvin();
            color = light.getRgb();
        } else if (subgroup != null && room != null) {
            level = subgroup.getLevel();
            kelvin = subgroup.getKelvin();
            color = subgroup.getRgb();
        } else if (room != null) {
            level = room.getLightsLevel();
            kelvin = room.getLightsKelvin();
            color = room.getLightsRgb();
        } else {
            if (lightDialog.isShowing()) {
                lightDialog.dismiss();
            }
            return;
        }
        lightDialog.setRoom(room).setSubgroup(subgroup).setLight(light).setKelvin(kelvin).setColor(color).setLevel(level);
        if (lightDialog.isShowing()) {
            lightDialog.refreshViews();
        } else {
            lightDialog.show();
        }
    }

    /**
     * A new volume dialog is created on each click, anchored at the clicked button; its result
     * goes to onMusicVolumeChanged, which sends action 33.
     */
    public final void showMusicVolume(View view, HomeRoomBean.Music music) {
        new VolumeDialog(getContext()).setVolume(music.getVolume()).setMusic(music).setAnchorView(view)
                .setVolumeListener(this::onMusicVolumeChanged)
                .show();
    }

    /**
     * With music null, the dialog's current music is reused, as refreshRooms and onPlayListLoaded
     * do. If the device's name list has changed, the dialog is not shown yet: loadMusicPlayList
     * requests the names with auto-open set, and onPlayListLoaded calls back here once they
     * arrive. Closing the dialog redraws the rooms.
     */
    public final void showMusicPlayList(HomeRoomBean room, HomeRoomBean.Music music) {
        if (musicListDialog == null) {
            musicListDialog = new ChoiceMusicDialog(getActivity());
            musicListDialog.setMusicListener((mu, position, name) -> onMusicPlayItemSelected(mu, position, name))
                    .setCloseListener(() -> refreshRooms());
        }
        if (music == null) {
            music = musicListDialog.getMusic();
            if (music == null) {
                musicListDialog.dismiss();
                return;
            }
        }
        musicListDialog.setMusic(music).setSelectedIndex(music.getPlayingId());
        if (music.hasAvNamesChanged()) {
            loadMusicPlayList(music, true);
        } else {
            if (musicListDialog.isShowing()) {
                musicListDialog.refreshList();
            } else {
                musicListDialog.show();
            }
        }
    }

    /**
     * During a drag only the percent labels change and the floating indicator is shown. On release
     * (byTouch true, from onStopTrackingTouch), a move with action 3 is sent and the indicator
     * hidden. Progress is sent as a fraction, so 40 becomes 0.4.
     */
    public final void onCurtainSeekChanged(SeekBar seekBar, HomeRoomBean.Curtain curtain, HomeRoomBean.CurtainsSubgroup subgroup, HomeRoomBean room, boolean byTouch) {
        if (byTouch) {
            ctrlCurtain(curtain, subgroup, room, 3, seekBar.getProgress() * 0.01);
        }
        TextView tvTrace = ((View) seekBar.getParent()).findViewById(R.id.tv_trace);
        if (tvTrace != null) {
            tvTrace.setText(String.format(getString(R.string.format_percent), seekBar.getProgress()));
        }
        TextView tvTemp = null;
        if (curtain == null && subgroup == null) {
            tvTemp = ((View) seekBar.getParent().getParent()).findViewById(R.id.tv_tmp_indicate);
        } else {
            tvTemp = ((View) seekBar.getParent()).findViewById(R.id.tv_tmp_indicate);
        }
        if (tvTemp != null) {
            tvTemp.setText(seekBar.getProgress() + "%");
            tvTemp.setVisibility(byTouch ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Converts a 0.0 to 1.0 fraction to progress by truncation, so 0.375 gives 37. The bar is set
     * only when the value differs, and a change made in code does not count as a user change, so
     * no command is sent.
     */
    public final void setCurtainPercent(SeekBar sbOpenPercent, double percent) {
        int progress = (int) (percent * 100);
        if (progress != sbOpenPercent.getProgress()) {
            sbOpenPercent.setProgress(progress);
        }
        TextView tvTrace = (TextView) ((View) sbOpenPercent.getParent()).findViewById(R.id.tv_trace);
        if (tvTrace != null) {
            tvTrace.setText(String.format(getString(R.string.format_percent), progress));
        }
    }

    /**
     * Opens the scene's exec button over 120 ms and records it, so the next touch-down collapses
     * it.
     */
    public final void showSceneExec(View view, HomeRoomBean.Scene scene) {
        View llExec = view.findViewById(R.id.ll_exec);
        if (llExec.getVisibility() != View.VISIBLE) {
            expandWidth(llExec, 120);
        }
        expandedView = llExec;
    }

    /**
     * The switch has already toggled, so its checked state becomes both the UI state and the
     * command: 1 for on, 0 for off.
     */
    public final void onSwitchToggled(Switch on_off, HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room) {
        setOnOffState(on_off, on_off.isChecked());
        ctrlLight(light, subgroup, room, on_off.isChecked() ? 1 : 0, -1, -1, -1);
    }

    /**
     * Syncs a power switch with its row. It sets the switch only when the state differs, writes
     * the on/off label if present, and enables the level bar and colour button only while on.
     */
    public final void setOnOffState(Switch on_off, boolean checked) {
        ConstraintLayout constraintLayout = (ConstraintLayout) on_off.getParent();
        if (on_off.isChecked() != checked) {
            on_off.setChecked(checked);
        }
        TextView tvStatus = constraintLayout.findViewById(R.id.tv_on_off);
        if (tvStatus != null) {
            tvStatus.setText(checked ? R.string.home_light_on : R.string.home_light_off);
        }
        constraintLayout.findViewById(R.id.sb_level).setEnabled(checked);
        constraintLayout.findViewById(R.id.btn_color).setEnabled(checked);
    }

    /**
     * Tapping a tile inverts its subgroup's expansion. setExpand receives the room's full subgroup
     * list along with the new state, then refreshAll redraws the detail rows.
     */
    private void onLightsSubgroupExpand(HomeRoomBean room, BaseQuickAdapter adapter, View view, int position) {
        ListItem rowItem = (ListItem) adapter.getItem(position);
        if (rowItem.isHeader()) {
            return;
        }
        HomeRoomBean.LightsSubgroup subgroup = (HomeRoomBean.LightsSubgroup) rowItem.getData();
        setLightsSubgroupOn(!subgroup.isExpand(), subgroup, room.getLightsSubgroups());
    }

    private void onCurtainsSubgroupExpand(HomeRoomBean room, BaseQuickAdapter adapter, View view, int position) {
        ListItem rowItem = (ListItem) adapter.getItem(position);
        if (rowItem.isHeader()) {
            return;
        }
        HomeRoomBean.CurtainsSubgroup subgroup = (HomeRoomBean.CurtainsSubgroup) rowItem.getData();
        setCurtainsSubgroupOpen(!subgroup.isExpand(), subgroup, room.getCurtainsSubgroups());
    }

    /**
     * Both subgroup setters redraw and resync after setExpand, so the detail rows built by
     * buildCurtainItems and buildLightItems pick up the new state.
     */
    public final void setCurtainsSubgroupOpen(boolean open, HomeRoomBean.CurtainsSubgroup subgroup, List<HomeRoomBean.CurtainsSubgroup> subgroups) {
        subgroup.setExpand(open, subgroups);
        refreshAll();
    }

    public final void setLightsSubgroupOn(boolean on, HomeRoomBean.LightsSubgroup subgroup, List<HomeRoomBean.LightsSubgroup> subgroups) {
        subgroup.setExpand(on, subgroups);
        refreshAll();
    }

    @Override
    public void onClick(View v) {
        // BaseFragment handles the click first. Then the place text opens place management, both
        // scroll buttons and the title bar jump to the top, and the add button opens device
        // adding.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_place:
                startActivity(new Intent(getContext(), PlaceMgmtActivity.class));
                break;
            case R.id.btn_scroll_top:
            case R.id.btn_scroll_top2:
            case R.id.cl_title_bar:
                scrollRecyclerTo(0);
                break;
            case R.id.btn_add_device:
                startActivity(new Intent(getContext(), AddDevicesActivity.class));
                break;
        }
    }

    /**
     * Shrinks the height from its current value to 0 and sets the view GONE when the animation
     * ends. The layout height stays 0 until expandHeight overwrites it.
     */
    public final void collapseHeight(View target, long duration) {
        ValueAnimator animator = createSizeAnimator(target, false, target.getHeight(), 0);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override//动画结束响应
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Measures the height the view wants, makes it visible and grows it from 1 px to that height.
     * At the end the height is set back to WRAP_CONTENT, so later content changes can resize it.
     */
    public final void expandHeight(View target, long duration) {
        target.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int withinHeight = target.getMeasuredHeight();
        target.setVisibility(View.VISIBLE);

        ValueAnimator animator = createSizeAnimator(target, false, 1, withinHeight);

        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override//动画结束响应
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                target.setLayoutParams(params);
            }
        });
        animator.start();
    }

    //从右往左展开动画
    public final void expandWidth(View target, long duration) {
        // The wanted width is measured before showing the view, since it may be GONE at this
        // point; the animation then runs from 1 px to that width and ends at WRAP_CONTENT.
        target.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final int withinWidth = target.getMeasuredWidth();
        target.setVisibility(View.VISIBLE);

        ValueAnimator animator = createSizeAnimator(target, true, 1, withinWidth);

        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override//动画结束响应
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                target.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Returns an int animator that writes each frame's value into the view's width or height. For
     * a shrink (origin larger than target) it cancels itself once the view is GONE; the value of
     * that frame is still applied.
     */
    public final ValueAnimator createSizeAnimator(View target, boolean isWidth, int origin, int targetSize) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(origin, targetSize);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int animatedValue = (int) valueAnimator1.getAnimatedValue();
            if (origin > targetSize && target.getVisibility() == View.GONE) {
                valueAnimator1.cancel();
            }
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (isWidth) {
                params.width = animatedValue;
            } else {
                params.height = animatedValue;
            }
            target.setLayoutParams(params);
        });
        return valueAnimator;
    }

    //从右往左收缩动画
    public final void collapseWidth(View target, long duration, long startDelay) {
        // The collapse begins after startDelay (300 ms when called from hideExpandedView) and
        // hides the view when done.
        ValueAnimator widthAnimator = createSizeAnimator(target, true, target.getWidth(), 0);
        widthAnimator.setDuration(duration);
        widthAnimator.setStartDelay(startDelay);
        widthAnimator.addListener(new AnimatorListenerAdapter() {
            @Override//动画结束响应
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(View.GONE);
            }
        });
        widthAnimator.start();
    }

    /**
     * Every touch-down collapses the open scene exec button; the method returns true for every
     * event.
     */
    @Override
    public boolean interceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideExpandedView();
        }
        return true;
    }

    public final void hideExpandedView() {
        if (expandedView != null && expandedView.getVisibility() == View.VISIBLE) {
            collapseWidth(expandedView, 120, 300);
        }
    }

    /**
     * Inverse of ctrlLightLevel's mapping: ratioToRaw gives a raw level and the progress is one
     * less. Only a changed progress is written, and the tag holding the last sent ratio is then
     * cleared, so a user choosing that value again is not mistaken for a duplicate.
     */
    public final void setLevelBar(SeekBar seekBar, double level) {
        int raw = LightLevelActions.ratioToRaw(level);
        int progress = raw - 1;
        if (progress != seekBar.getProgress()) {
            seekBar.setProgress(progress);
            seekBar.setTag(null);
        }
        TextView tvLevel = ((View) seekBar.getParent()).findViewById(R.id.tv_level);
        if (tvLevel != null) {
            tvLevel.setText(LightLevelActions.formatPercent(level));
        }
    }

    /**
     * Builds the section list for a two-column grid. Each subgroup becomes a tile, and each pair
     * is followed by two detail rows, one per subgroup, carrying its index; a final unpaired
     * subgroup gets one detail row. For three subgroups A, B and C the result is A, B, detail A
     * (0), detail B (1), C, detail C (2).
     */
    public final List<ListItem> buildLightItems(List<HomeRoomBean.LightsSubgroup> subgroups) {
        List<ListItem> data = new ArrayList<>();
        int size = subgroups.size();
        for (int i = 0; i < size; i++) {
            data.add(new ListItem(false, subgroups.get(i), subgroups));
            if (i % 2 == 1) {
                data.add(new ListItem(true, subgroups.get(i - 1), i - 1));
                data.add(new ListItem(true, subgroups.get(i), i));
            } else if (i == size - 1) {
                data.add(new ListItem(true, subgroups.get(i), i));
            }
        }
        return data;
    }

    /**
     * Uses the same layout as buildLightItems for curtain subgroups, so the detail-row indexes
     * match the tile columns.
     */
    public final List<ListItem> buildCurtainItems(List<HomeRoomBean.CurtainsSubgroup> subgroups) {
        List<ListItem> data = new ArrayList<>();
        int size = subgroups.size();
        for (int i = 0; i < size; i++) {
            data.add(new ListItem(false, subgroups.get(i), subgroups));
            if (i % 2 == 1) {
                data.add(new ListItem(true, subgroups.get(i - 1), i - 1));//header 左箭头
                data.add(new ListItem(true, subgroups.get(i), i));//header 右箭头
            } else if (i == size - 1) {
                data.add(new ListItem(true, subgroups.get(i), i));
            }
        }
        return data;
    }

    /**
     * Shows a tab button for each device type the room has, then shows only the panel of the
     * focused type, fills it and checks its tab. The music panel also asks for the play list
     * without opening the dialog; loadMusicPlayList sends nothing unless the names have changed.
     */
    public final void updateRoomTabs(RadioGroup radioGroup, HomeRoomBean room) {
        View roomView = (View) radioGroup.getParent();
        int focusDevice = room.getActiveDeviceType();
        roomView.findViewById(R.id.rb_lights).setVisibility(room.hasLights() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_curtains).setVisibility(room.hasCurtains() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_switches).setVisibility(room.hasSwitches() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_musics).setVisibility(room.hasMusics() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_scenes).setVisibility(room.hasScenes() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_power_save).setVisibility(room.hasGreen() ? View.VISIBLE : View.GONE);
        roomView.findViewById(R.id.rb_sensors).setVisibility(room.hasSensors() ? View.VISIBLE : View.GONE);
        //light
        ConstraintLayout lightsLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_lights);
        if (focusDevice == 1) {
            lightsLayout.setVisibility(View.VISIBLE);
            Switch on_off = roomView.findViewById(R.id.sw_on_off);
            setOnOffState(on_off, room.isLightsOn());
            SeekBar sb_level = roomView.findViewById(R.id.sb_level);
            setLevelBar(sb_level, room.getLightsLevel());
            radioGroup.check(R.id.rb_lights);
        } else {
            lightsLayout.setVisibility(View.GONE);
        }
        //curtain
        ConstraintLayout curtainsLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_curtains);
        if (focusDevice == 2) {
            curtainsLayout.setVisibility(View.VISIBLE);
            SeekBar seekBar = roomView.findViewById(R.id.sb_open_percent);
            setCurtainPercent(seekBar, room.getCurtainsTravel());
            radioGroup.check(R.id.rb_curtains);
        } else {
            curtainsLayout.setVisibility(View.GONE);
        }
        //switch
        ConstraintLayout switchesLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_switches);
        if (focusDevice == 3) {
            switchesLayout.setVisibility(View.VISIBLE);
            ((TextView) roomView.findViewById(R.id.tv_switches_count)).setText(String.valueOf(room.getSwitchCount()));
            radioGroup.check(R.id.rb_switches);
        } else {
            switchesLayout.setVisibility(View.GONE);
        }
        //music
        ConstraintLayout musicsLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_musics);
        if (focusDevice == 4) {
            musicsLayout.setVisibility(View.VISIBLE);
            bindMusicControls(musicsLayout, room.getFirstMusic());
            radioGroup.check(R.id.rb_musics);
            loadMusicPlayList(room.getFirstMusic(), false);
        } else {
            musicsLayout.setVisibility(View.GONE);
        }
        //scene
        ConstraintLayout scenesLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_scenes);
        if (focusDevice == 99) {
            scenesLayout.setVisibility(View.VISIBLE);
            ((TextView) roomView.findViewById(R.id.tv_scenes_count)).setText(String.valueOf(room.getSceneCount()));
            radioGroup.check(R.id.rb_scenes);
        } else {
            scenesLayout.setVisibility(View.GONE);
        }
        //green
        ConstraintLayout greenLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_green);
        if (focusDevice == 98) {
            greenLayout.setVisibility(View.VISIBLE);
            ((TextView) roomView.findViewById(R.id.tv_power_active)).setText(InputRangeUtils.formatDecimal(room.getGreenPower(), 6));
            ((TextView) roomView.findViewById(R.id.tv_power_savings)).setText(InputRangeUtils.formatDecimal(room.getGreenPowerSavings(), 6));
            radioGroup.check(R.id.rb_power_save);
        } else {
            greenLayout.setVisibility(View.GONE);
        }
        //sensor
        ConstraintLayout sensorsLayout = (ConstraintLayout) roomView.findViewById(R.id.cl_sensors);
        if (focusDevice == 7) {
            sensorsLayout.setVisibility(View.VISIBLE);
            ((TextView) roomView.findViewById(R.id.tv_sensors_count)).setText(String.valueOf(room.getSensorCount()));
            radioGroup.check(R.id.rb_sensors);
        } else {
            sensorsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches a listener bound to this light, subgroup or room. User drags take the throttled
     * path, and release forces a final send; progress changes made in code report fromUser false
     * and send nothing.
     */
    public final void setupLightSeek(SeekBar seekBar, HomeRoomBean.Light light, HomeRoomBean.LightsSubgroup subgroup, HomeRoomBean room) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                if (arg2) {
                    ctrlLightLevel(arg0, light, subgroup, room, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                ctrlLightLevel(arg0, light, subgroup, room, true);
            }
        });
    }

    /**
     * Drags only update the labels; the curtain command is sent once, on release.
     */
    public final void setupCurtainSeek(SeekBar seekBar, HomeRoomBean.Curtain curtain, HomeRoomBean.CurtainsSubgroup subgroup, HomeRoomBean room) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                if (arg2) {
                    onCurtainSeekChanged(arg0, curtain, subgroup, room, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                onCurtainSeekChanged(arg0, curtain, subgroup, room, true);
            }
        });
    }

    /**
     * While dragging, the elapsed label follows the bar, and the bar is cast to PlaySeekBar and
     * paused, so only that class may be used here. On release it resumes, the position is sent
     * with action 31 and stored as the playing time.
     */
    public final void setupMusicSeek(SeekBar seekBar, HomeRoomBean.Music music) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                ((TextView) ((View) arg0.getParent()).findViewById(R.id.tv_music_now)).setText(InputRangeUtils.formatTime(arg1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                ((PlaySeekBar) arg0).setPause(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                ((PlaySeekBar) arg0).setPause(false);
                ctrlMusic(music, 31, arg0.getProgress());
                music.setPlayingTime(arg0.getProgress());
                ((TextView) ((View) arg0.getParent()).findViewById(R.id.tv_music_now)).setText(InputRangeUtils.formatTime(music.getPlayingTime()));
            }
        });
    }

    /**
     * Returns true, meaning skip, when a non-forced call comes within 500 ms of the last accepted
     * one; otherwise it records the current time. Calls at 1000, 1300 and 1600 ms send the first
     * and third. A forced call always passes and restarts the window.
     */
    public final boolean isCtrlThrottled(boolean forced) {
        long now = System.currentTimeMillis();
        if (!forced && now - lastLightCtrlTime <= 500) {
            return true;
        }
        lastLightCtrlTime = now;
        return false;
    }

    /**
     * Hides the colour button but keeps its space when kelvin and rgb are both -1.
     */
    public final void applyVisibility(View btn, int kelvin, int color) {
        btn.setVisibility(kelvin == -1 && color == -1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Code 3 shows the device-data error and code 2 the timeout; other codes show nothing.
     */
    public final void requestError(int errorCode) {
        if (errorCode == 3) {
            showText(ResourceHelper.getString(activity, R.string.err_get_device));
        } else if (errorCode == 2) {
            showText(ResourceHelper.getString(activity, R.string.err_timeout));
        }
    }

    /**
     * Sends the focus state from HomeRoomBean as the sync request; the reply carrying this seq
     * goes to onRoomsLoaded.
     */
    public final void refreshRoomsRequest() {
        roomsRequestSeq = CenterCommands.syncData(HomeRoomBean.toFocusJsonArray());
        if (roomsRequestSeq == -1) {
            requestError(-1);
        }
    }

    /**
     * The reply matching sceneCtrlSeq shows success as a subtitle, or the control error.
     */
    public final void ctrlScene(HomeRoomBean.Scene item) {
        sceneCtrlSeq = CenterCommands.runScene(item.getId());
        if (sceneCtrlSeq == -1) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        }
    }

    private void onSceneExecClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.ll_exec:
                HomeRoomBean.Scene item = (HomeRoomBean.Scene) adapter.getItem(position);
                ctrlScene(item);
                break;
        }
    }

    /**
     * A tap on a scene tile only reveals its exec button; the scene runs from onSceneExecClick.
     */
    private void onSceneItemClick(BaseQuickAdapter adapter, View view, int position) {
        HomeRoomBean.Scene item = (HomeRoomBean.Scene) adapter.getItem(position);
        showSceneExec(view, item);
    }

    /**
     * Does nothing unless the music's name list has changed. Otherwise it remembers the music and
     * the auto-open flag for onPlayListLoaded and sends the query.
     */
    public final void loadMusicPlayList(HomeRoomBean.Music music, boolean openDialog) {
        if (!music.hasAvNamesChanged()) return;
        playListAutoOpen = openDialog;
        playingMusic = music;
        playListSeq = CenterCommands.queryPlayList(music.getSn());
        if (playListSeq == -1) {
            showPlayListError(-1);
        }
    }

    public final void showPlayListError(int code) {
        showText(ResourceHelper.getString(getContext(), R.string.home_music_play_list_get_fail));
    }

    /**
     * Reads avNum, avAllNamesCrc and the names array into the music remembered by
     * loadMusicPlayList, then reopens the list dialog if that request asked for it. A missing key
     * stops the update, and the exception is only printed.
     */
    public final void onPlayListLoaded(JSONObject data) {
        try {
            int avNumber = data.getInt("avNum");
            int avAllNamesCrc32 = data.getInt("avAllNamesCrc");
            JSONArray array = data.getJSONArray("names");
            List<String> avNames = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                avNames.add(array.getString(i));
            }
            playingMusic.updateAvNames(avNumber, avAllNamesCrc32, avNames);
            if (playListAutoOpen) {
                showMusicPlayList(null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A message is ignored when the BaseFragment handler returns false, and a missing ret counts
     * as 1, a failure. The event topic triggers one resync per distinct seq, so a repeated event
     * is skipped. Otherwise the seq is compared, in order, with the numbers stored at each send,
     * and a failed room or play-list request returns false.
     */
    @Override
    public boolean onMqttMessage(int id, String cmd, JSONObject object) throws JSONException {
        if (!super.onMqttMessage(id, cmd, object)) {
            return false;
        }
        int seq = object.getInt("seq");
        int ret = object.has("ret") ? object.getInt("ret") : 1;
        if (cmd.endsWith("/event/3")) {
            if (eventSeq != seq) {
                eventSeq = seq;
                refreshRoomsRequest();
            }
        } else if (seq == roomsRequestSeq) {
            if (ret == 0) {
                onRoomsLoaded(object.getJSONArray("data"));
            } else {
                requestError(3);
                return false;
            }
        } else if (seq == switchCtrlSeq || seq == curtainCtrlSeq || seq == lightCtrlSeq) {
            if (ret != 0) showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        } else if (seq == sceneCtrlSeq) {
            if (ret == 0) {
                showSubtitle(ResourceHelper.getString(getContext(), R.string.home_scene_exec_success));
            } else {
                showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
            }
        } else if (seq == playListSeq) {
            if (ret != 0) {
                showPlayListError(ret);
                return false;
            }
            onPlayListLoaded(object.getJSONObject("data"));
        }
        return true;
    }

    /**
     * When the connection drops, a pending request with that seq gets its own message: a timeout
     * for the room request, the control error for commands, the play-list error for the list
     * query.
     */
    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        if (seq == roomsRequestSeq) {
            requestError(2);
        } else if (seq == switchCtrlSeq || seq == curtainCtrlSeq || seq == lightCtrlSeq || seq == sceneCtrlSeq) {
            showText(ResourceHelper.getString(getContext(), R.string.err_ctrl_device));
        } else if (seq == playListSeq) {
            showPlayListError(-2);
        }
    }

    /**
     * Any connection state change sends a new room request.
     */
    @Override
    public void onMqttStateChanged(int eventType, String status) {
        super.onMqttStateChanged(eventType, status);
        refreshRoomsRequest();
    }

    /**
     * Handles the place list (request code 1). On code 200 the data array is parsed into places
     * and cached, and a non-empty list selects PlaceCache's default place. Only a different place
     * clears the rooms, redraws the header and requests rooms again; an empty list opens the
     * no-place dialog. The server message is shown when the code is not 200 or the data could not
     * be read.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object object) {
        if (!super.onHttpSuccess(request, object)) {
            return false;
        }
        if (request.getRequestCode() == 1) {
            BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
            List<PlaceInfoBean> placeList = null;
            if (baseBean.code == 200) {
                JSONObject baseObject = (JSONObject) object;
                JSONArray placeInfoArray = null;
                try {
                    placeInfoArray = ((JSONObject) object).getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (placeInfoArray != null) {
                    placeList = new Gson().fromJson(placeInfoArray.toString(), new TypeToken<List<PlaceInfoBean>>() {
                    }.getType());
                }
                if (placeList != null) {
                    PlaceCache.savePlaces(placeList);
                    if (placeList.size() > 0) {
                        PlaceInfoBean placeInfo = PlaceCache.getDefaultPlace();
                        // isSameAs decides whether the place changed; the same place keeps its
                        // rooms and sends no new request here.
                        if (currentPlace == null || !currentPlace.isSameAs(placeInfo)) {
                            currentPlace = placeInfo;
                            HomeRoomBean.clearRooms();
                            refreshPlaceHeader();
                            refreshRoomsRequest();
                        }
                    } else {
                        showNoPlaceDialog();
                    }
                }
            }
            if (baseBean.code != 200 || placeList == null) {
                showText(baseBean.msg);
            }
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception error) {
        if (!super.onHttpFailure(request, error)) {
            return false;
        }
        // Only the place request reports a network failure here.
        if (request.getRequestCode() == 1) {
            showText(ResourceHelper.getString(activity, R.string.err_home_fragment_place_get_network));
        }
        return true;
    }

    /**
     * Lights grid adapter over the buildLightItems output. The constructor passes its second
     * layout to the section base as the header layout and its first as the normal layout, so tiles
     * use item_home_lights and detail rows use item_home_subgroup_detail.
     */
    public class LightsSubgroupAdapter extends BaseSectionQuickAdapter<ListItem, BaseViewHolder> {

        public LightsSubgroupAdapter(int itemHeaderResId, int itemResId, List<ListItem> data) {
            super(itemResId, data);
            setNormalLayout(itemHeaderResId);
        }

        @Override
        public void convert(BaseViewHolder helper, ListItem item) {
            HomeRoomBean.LightsSubgroup subgroup = (HomeRoomBean.LightsSubgroup) item.getData();
            bindLightsSubgroupView(helper.findView(R.id.root), subgroup);
            SeekBar seekBar = (SeekBar) helper.findView(R.id.sb_level);
            // The room comes from the tag bindRoom set on this grid, so tiles must bind after
            // bindRoom has stored it.
            HomeRoomBean room = (HomeRoomBean) getRecyclerView().getTag();
            setupLightSeek(seekBar, null, subgroup, room);
            View btnColor = helper.findView(R.id.btn_color);
            applyVisibility(btnColor, subgroup.getKelvin(), subgroup.getRgb());
        }

        @Override
        public void convertHeader(BaseViewHolder helper, ListItem item) {
            //headView里布局内有item需要绑定
            HomeRoomBean.LightsSubgroup subgroup = (HomeRoomBean.LightsSubgroup) item.getData();
            // A detail row's extra is the subgroup index set by buildLightItems, which picks the
            // arrow side.
            layoutLightsSubgroups(helper.findView(R.id.root), subgroup, (Integer) item.getExtra());
        }
    }

    /**
     * Device rows inside a light detail row; the seek bars get only the light, so level commands
     * address it by serial.
     */
    public class LightAdapter extends BaseQuickAdapter<HomeRoomBean.Light, BaseViewHolder> {

        public LightAdapter(int itemLayoutId, List<HomeRoomBean.Light> data) {
            super(itemLayoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Light item) {
            bindLight(helper.findView(R.id.root), item);
            SeekBar seekBar = (SeekBar) helper.findView(R.id.sb_level);
            setupLightSeek(seekBar, item, null, null);
            View view = helper.findView(R.id.btn_color);
            applyVisibility(view, item.getKelvin(), item.getRgb());
        }
    }

    /**
     * Same structure as LightsSubgroupAdapter, for curtains and without a colour button.
     */
    public class CurtainsSubgroupAdapter extends BaseSectionQuickAdapter<ListItem, BaseViewHolder> {

        public CurtainsSubgroupAdapter(int itemHeaderResId, int itemResId, List<ListItem> data) {
            super(itemResId, data);
            setNormalLayout(itemHeaderResId);
        }

        @Override
        public void convert(BaseViewHolder helper, ListItem item) {
            HomeRoomBean.CurtainsSubgroup subgroup = (HomeRoomBean.CurtainsSubgroup) item.getData();
            bindCurtainsSubgroupView(helper.findView(R.id.root), subgroup);
            SeekBar seekBar = (SeekBar) helper.findView(R.id.sb_open_percent);
            HomeRoomBean room = (HomeRoomBean) getRecyclerView().getTag();
            setupCurtainSeek(seekBar, null, subgroup, room);
        }

        @Override
        public void convertHeader(BaseViewHolder helper, ListItem item) {
            //headView里布局内有item需要绑定
            HomeRoomBean.CurtainsSubgroup subgroup = (HomeRoomBean.CurtainsSubgroup) item.getData();
            layoutCurtainsSubgroups(helper.findView(R.id.root), subgroup, (Integer) item.getExtra());
        }
    }

    public class CurtainAdapter extends BaseQuickAdapter<HomeRoomBean.Curtain, BaseViewHolder> {

        public CurtainAdapter(int itemLayoutId, List<HomeRoomBean.Curtain> data) {
            super(itemLayoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Curtain item) {
            bindCurtain(helper.findView(R.id.root), item);
            SeekBar seekBar = (SeekBar) helper.findView(R.id.sb_open_percent);
            setupCurtainSeek(seekBar, item, null, null);
        }
    }

    /**
     * Binds one room row in this order: name and icon, the favorite box (hidden for id 0), nested
     * grids through bindRoom, tabs and panels through updateRoomTabs, then listeners for the
     * room-wide curtain, level and music bars.
     */
    public class RoomAdapter extends BaseQuickAdapter<HomeRoomBean, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<HomeRoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean room) {
            // Holders are not recycled, because the nested adapters and lambdas made in bindRoom
            // stay tied to the room they were created for.
            helper.setIsRecyclable(false);
            helper.setText(R.id.tv_room, room.getName());
            ImageView icon = helper.findView(R.id.iv_room);
            // The id 0 entry uses the plain home icon with no circle background or padding; other
            // rooms get their own icon on a white circle padded by dp_2_5.
            if (room.getId() == 0) {
                icon.setImageResource(R.mipmap.ic_home_room);
                icon.setBackgroundResource(0);
                icon.setPadding(0, 0, 0, 0);
            } else {
                icon.setImageResource(IconResources.getRoomIcon(room.getIcon()));
                icon.setBackgroundResource(R.drawable.ic_circle_white);
                int padding = HomeFragment.this.getResources().getDimensionPixelSize(R.dimen.dp_2_5);
                icon.setPadding(padding, padding, padding, padding);
            }
            CheckBox favorite = helper.findView(R.id.cb_favor);
            if (room.getId() == 0) {
                favorite.setVisibility(View.INVISIBLE);
            } else {
                favorite.setVisibility(View.VISIBLE);
                favorite.setChecked(room.isFavorite());
            }

            //room expand data
            CheckBox expand = helper.findView(R.id.cb_expand);
            bindRoom(expand, room);

            // device tab data
            RadioGroup radioGroup = helper.findView(R.id.radioGroup);
            updateRoomTabs(radioGroup, room);

            //seek data
            SeekBar openSeek = helper.findView(R.id.sb_open_percent);
            setupCurtainSeek(openSeek, null, null, room);
            SeekBar levelSeek = helper.findView(R.id.sb_level);
            setupLightSeek(levelSeek, null, null, room);
            View btnColor = helper.findView(R.id.btn_color);
            // The colour button's visibility is set only for rooms that have lights.
            if (room.hasLights()) {
                applyVisibility(btnColor, room.getLightsKelvin(), room.getLightsRgb());
            }
            SeekBar sbProgress = (SeekBar) helper.findView(R.id.sb_progress);
            setupMusicSeek(sbProgress, room.getFirstMusic());
        }
    }

    /**
     * The switch, scene and sensor adapters only bind text; their clicks are set up in bindRoom.
     */
    public class SwitchAdapter extends BaseQuickAdapter<HomeRoomBean.Switch, BaseViewHolder> {

        public SwitchAdapter(int itemLayoutId, List<HomeRoomBean.Switch> data) {
            super(itemLayoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Switch item) {
            bindSwitch(helper.findView(R.id.root), item);
        }
    }

    public class SceneAdapter extends BaseQuickAdapter<HomeRoomBean.Scene, BaseViewHolder> {

        public SceneAdapter(int itemLayoutId, List<HomeRoomBean.Scene> data) {
            super(itemLayoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Scene item) {
            bindScene(helper.findView(R.id.root), item);
        }
    }

    public class SensorAdapter extends BaseQuickAdapter<HomeRoomBean.Sensor, BaseViewHolder> {

        public SensorAdapter(int itemLayoutId, List<HomeRoomBean.Sensor> data) {
            super(itemLayoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Sensor item) {
            bindSensor(helper.findView(R.id.root), item);
        }
    }
}
