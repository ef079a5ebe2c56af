/*
 * Shows a full-screen picker over a working list of devices and group entries, narrowed by room,
 * device type and device-versus-group filters, where the user ticks entries and confirms. The
 * constructor builds the working list once, and onCreate, which runs during the first show, wires
 * the title bar and both spinners. Every filter change or tap goes through refreshDeviceList,
 * which reruns filterDevices, redraws the adapter and updates the select-all box and counter. The
 * selection list is shared with the caller and is pruned to the visible entries on every refresh,
 * and confirming hands that list to the select listener and dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.center.command.CenterCommands;
import app.center.command.DeviceCatalog;
import app.center.command.ResourceHelper;
import com.blankj.utilcode.util.BarUtils;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDeviceDialog extends Dialog {
    /**
     * Working copy built only in the constructor: the caller's devices plus one synthetic entry
     * per group light, with scene devices removed and then sorted.
     */
    private final List<DeviceBean> allDevices;
    /**
     * A single list instance that filterDevices clears and refills and that the adapter holds by
     * reference, so it must be refilled in place and never replaced.
     */
    private final List<DeviceBean> visibleDevices = new ArrayList<>();
    private final PlaceSettingsBean placeSettings;
    private final BaseActivity activity;

    /**
     * 0 turns the type filter off; a positive value keeps only entries whose getDevType equals it.
     */
    private int typeFilter = 0;
    /**
     * Room id taken from the room spinner; the "all rooms" entry has id 0, which turns the room
     * filter off.
     */
    private int roomFilter = 0;
    // 1: devices only, 2: groups only
    private int stateFilter = 1;
    /**
     * When true, confirming with nothing selected still calls the listener and closes the dialog
     * instead of showing an error toast.
     */
    private boolean allowEmpty = false;
    private boolean singleChoice = false;
    /**
     * Holds the very list the caller passed when it is non-null, not a copy, so toggling,
     * select-all and pruning change the caller's list, and onConfirm hands back that same object.
     */
    private List<DeviceBean> selectedDevices;
    private DeviceSelectListener selectListener = null;
    private DeviceBackListener backListener = null;

    private TextView selectedText;
    private CheckBox selectAllBox;
    private RecyclerView recyclerView;

    public ChoiceDeviceDialog(@NonNull Context context, List<DeviceBean> allDevices,
                              List<DeviceBean> sceneDevices, List<DeviceBean> selectedDevices,
                              List<DeviceGroupBean> allGroups, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);

        // The context must be a BaseActivity, otherwise this cast throws ClassCastException; the
        // activity is used only to show toasts.
        this.activity = (BaseActivity) context;
        this.allDevices = new ArrayList<>();
        if (allDevices != null && allDevices.size() > 0) {
            this.allDevices.addAll(allDevices);
        }
        // Each group contributes one DeviceBean built from type 1, the group's room and one value
        // of its lights array, so a group whose array holds two values adds two entries, and a
        // null array adds none.
        if (allGroups != null && allGroups.size() > 0) {
            for (DeviceGroupBean g : allGroups) {
                int[] subgroups = g.getLights();
                for (int i = 0; subgroups != null && i < subgroups.length; i++) {
                    this.allDevices.add(new DeviceBean(1,
                            g.getRoom(), subgroups[i]));
                }
            }
        }
        this.selectedDevices = selectedDevices;
        if (this.selectedDevices == null) {
            this.selectedDevices = new ArrayList<>();
        }
        this.placeSettings = placeSettings;

        DeviceBean.removeAll(this.allDevices, sceneDevices);
        DeviceBean.sortDevices(this.allDevices);
    }

    /**
     * initView reads typeFilter to build the room list and to hide the type spinner, so this must
     * be called before the first show() to have that effect; like the other setters it returns
     * this for chaining.
     */
    public ChoiceDeviceDialog setTypeFilter(int typeFilter) {
        this.typeFilter = typeFilter;

        return this;
    }

    public ChoiceDeviceDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;

        return this;
    }

    public ChoiceDeviceDialog setSelectListener(DeviceSelectListener selectListener) {
        this.selectListener = selectListener;

        return this;
    }

    /**
     * The type spinner's selection handler also writes stateFilter, so a value set here may be
     * overwritten by that handler.
     */
    public ChoiceDeviceDialog setStateFilter(int stateFilter) {
        this.stateFilter = stateFilter;

        return this;
    }

    /**
     * When true, the select-all box and counter are hidden on each refresh and toggleDevice keeps
     * at most one entry selected.
     */
    public ChoiceDeviceDialog setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_device);

        // With both outside touches and the back key ignored, the dialog closes only through the
        // back arrow or a successful confirm.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    @Override
    public void show() {
        super.show();

        // onCreate, which finds the views, runs inside the first show(), so the list can only be
        // built after super.show(); each later show() rebuilds it from the current filters.
        refreshDeviceList();
    }

    private void initView() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView tvTitleBarBack = (TextView) findViewById(R.id.tv_title_bar_back);
        tvTitleBarBack.setOnClickListener(this::onBackClicked);

        TextView tvTitleBarTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitleBarTitle.setText(R.string.choice_device);
        findViewById(R.id.rl_title_bar).setOnClickListener(this::onTopBarClicked);
        Button btnTitleBarAction = (Button) findViewById(R.id.btn_title_bar_action);
        btnTitleBarAction.setText(R.string.makesure);
        btnTitleBarAction.setVisibility(View.VISIBLE);
        btnTitleBarAction.setOnClickListener(this::onConfirmClicked);

        // Room choices start with an "all" entry of id 0; each configured room is added only if at
        // least one entry matching typeFilter lies in it, and the break stops after the first
        // match so a room is never listed twice.
        List<RoomBean> rooms = new ArrayList<>();
        rooms.add(new RoomBean(0, 0, getContext().getString(R.string.room_all)));
        for (RoomBean room : placeSettings.getRooms()) {
            for (DeviceBean d : allDevices) {
                if (typeFilter > 0 && d.getDevType() != typeFilter) {
                    continue;
                }
                if (room.hasId(d.getRoom())) {
                    rooms.add(room);
                    break;
                }
            }
        }
        Spinner spRoom = (Spinner) findViewById(R.id.sp_room);
        ArrayAdapter<RoomBean> roomAdapter = new ArrayAdapter<RoomBean>(getContext(), android.R.layout.simple_spinner_item, rooms);
        roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRoom.setAdapter(roomAdapter);
        spRoom.setBackgroundResource(R.drawable.shape_button_414141_3dp);
        spRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the "all" entry yields id 0, which clears the room filter on the next
                // filterDevices run.
                roomFilter = roomAdapter.getItem(position).getId();
                refreshDeviceList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        selectedText = (TextView) findViewById(R.id.tv_selected);
        selectAllBox = (CheckBox) findViewById(R.id.cb_select_all);
        selectAllBox.setOnClickListener(this::onSelectAllChanged);
        // Passing 0 builds the type list from entries in every room.
        buildTypeSpinner(0);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void onBackClicked(View view) {
        onBack();
    }

    private void onTopBarClicked(View view) {
        // Scrolling is skipped when the list is empty, as there is no position 0 to scroll to.
        if (visibleDevices.size() > 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void onConfirmClicked(View view) {
        onConfirm();
    }

    private void onSelectAllChanged(View view) {
        selectAll(((CheckBox) view).isChecked());
    }

    private void refreshDeviceList() {
        // filterDevices must run first, because it also drops selections that left the visible
        // list, and the counts below depend on both lists.
        filterDevices();
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once with the visibleDevices instance; afterwards only
            // notifyDataSetChanged is needed because that same list was refilled in place.
            adapter = new DeviceAdapter(R.layout.item_choice_device, visibleDevices);
            adapter.addChildClickViewIds(R.id.btn_find);
            adapter.setOnItemChildClickListener(this::onFindClicked);
            adapter.setOnItemClickListener(this::onItemClicked);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (visibleDevices.size() > 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        selectAllBox.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
        selectedText.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
        if (!singleChoice) {
            // Checked only when every visible entry is selected and there is at least one: 3
            // selected of 3 visible checks it, while 0 of 0 leaves it unchecked.
            selectAllBox.setChecked(selectedDevices.size() == visibleDevices.size()
                    && selectedDevices.size() > 0);
            selectedText.setText(getContext().getString(R.string.device_choice_selected,
                    selectedDevices.size(), visibleDevices.size()));
        }
    }

    private void onFindClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        DeviceBean d = (DeviceBean) adapter.getItem(position);

        switch (view.getId()) {
            // btn_find is the only child view registered for clicks, so this is the only case
            // handled.
            case R.id.btn_find:
                findDevice(d);
                break;
        }
    }

    private void onItemClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        DeviceBean d = (DeviceBean) adapter.getItem(position);
        // The refresh afterwards redraws every row's checkbox and updates the select-all box and
        // counter.
        toggleDevice(d);
        refreshDeviceList();
    }

    private void toggleDevice(DeviceBean device) {
        // Tapping a selected entry deselects it even in single-choice mode, which can leave
        // nothing selected; otherwise single-choice clears the list before adding, so at most one
        // stays selected.
        if (isDeviceSelected(device)) {
            selectedDevices.remove(device);
        } else {
            if (singleChoice) {
                selectedDevices.clear();
            }
            selectedDevices.add(device);
        }
    }

    private boolean isDeviceSelected(DeviceBean d) {
        // Matching uses isSameDevice rather than object identity, so an equivalent entry in the
        // caller's list counts as selected.
        for (DeviceBean t : selectedDevices) {
            if (t.isSameDevice(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checking selects every currently visible entry; unchecking clears the whole selection.
     */
    private void selectAll(boolean selectAll) {
        selectedDevices.clear();
        if (selectAll) {
            selectedDevices.addAll(visibleDevices);
        }

        refreshDeviceList();
    }

    /**
     * Rebuilds visibleDevices from allDevices: for example typeFilter 1, roomFilter 3 and
     * stateFilter 2 keep only group entries of type 1 in room 3, and a stateFilter other than 1 or
     * 2 keeps devices and groups alike.
     */
    private void filterDevices() {
        visibleDevices.clear();
        for (DeviceBean d : allDevices) {
            if (typeFilter > 0 && d.getDevType() != typeFilter) {
                continue;
            }
            if (roomFilter > 0 && d.getRoom() != roomFilter) {
                continue;
            }
            if (stateFilter == 1 && d.isGroup()) {
                continue;
            }
            if (stateFilter == 2 && !d.isGroup()) {
                continue;
            }
            visibleDevices.add(d);
        }
        // Drop selections that are no longer visible
        for (int i = selectedDevices.size() - 1; i >= 0; i--) {
            // Walking from the end means removing an element never shifts the indices still to be
            // visited.
            DeviceBean d = selectedDevices.get(i);
            boolean exist = false;
            for (DeviceBean t : visibleDevices) {
                if (t.isSameDevice(d)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                selectedDevices.remove(d);
            }
        }
    }

    private void findDevice(DeviceBean d) {
        String sn = d.getSn();
        // An empty serial is passed as null, and the entry's room and subgroup identify the target
        // as well.
        int ret = CenterCommands.findDevice(TextUtils.isEmpty(sn) ? null : sn, d.getRoom(),
                d.getSubgroup());
        // A return value of -1 means failure; any other value is reported as success.
        if (ret != -1) {
            activity.showLongToastRes(R.string.device_mgmt_find_success);
        } else {
            activity.showLongToast(ResourceHelper.getString(getContext(), R.string.device_mgmt_find_fail));
        }
    }

    private void onBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    private void onConfirm() {
        // Without allowEmpty, an empty selection shows an error toast and the dialog stays open.
        if (allowEmpty || selectedDevices.size() > 0) {
            if (selectListener != null) {
                selectListener.onSelected(selectedDevices);
            }
            dismiss();
        } else {
            activity.showLongToastRes(R.string.err_choice_device_null);
        }
    }

    /**
     * Builds the type spinner from entries in the given room, or in all rooms when room is 0: one
     * item per app type with at least one non-group entry (item type 1, matching stateFilter's
     * devices-only value), then one group item for type 1 if a group entry of that type exists
     * (item type 2, groups only).
     */
    private void buildTypeSpinner(int room) {
        int[] GROUP_TYPES = {
                1
        };
        List<DeviceType> types = new ArrayList<>();

        for (DeviceCatalog.AppType t : DeviceCatalog.getAppTypes()) {
            int type = t.getTypeCode();
            for (DeviceBean d : allDevices) {
                if (room == 0 || d.getRoom() == room) {
                    if (type == d.getDevType() && !d.isGroup()) {
                        types.add(new DeviceType(1, t.getTypeCode(), t.getName()));
                        break;
                    }
                }
            }
        }
        for (int type : GROUP_TYPES) {
            for (DeviceBean d : allDevices) {
                if (room == 0 || d.getRoom() == room) {
                    if (type == d.getDevType() && d.isGroup()) {
                        types.add(new DeviceType(2, type, getContext().getString(R.string.ILight_group)));
                        break;
                    }
                }
            }
        }

        Spinner spinner = (Spinner) findViewById(R.id.sp_dev_type);
        ArrayAdapter<DeviceType> spinnerAdapter = new ArrayAdapter<DeviceType>(getContext(), android.R.layout.simple_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setBackgroundResource(R.drawable.shape_button_414141_3dp);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeviceType item = (DeviceType) parent.getSelectedItem();
                // The item's type becomes stateFilter and its value becomes typeFilter, so picking
                // the group item shows only group entries of type 1.
                stateFilter = spinnerAdapter.getItem(position).type;
                typeFilter = spinnerAdapter.getItem(position).value;
                refreshDeviceList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner is hidden when a type was preset through setTypeFilter or when no entry
        // yields a type.
        if (typeFilter > 0 || types.size() == 0) {
            spinner.setVisibility(View.GONE);
        }
    }

    public interface DeviceSelectListener {
        void onSelected(List<DeviceBean> selectedDevices);
    }

    public interface DeviceBackListener {
        void onBack();
    }

    /**
     * Spinner item pairing a state filter (type) with a type filter (value); ArrayAdapter displays
     * items through toString, so the label is what the user sees.
     */
    private static class DeviceType {
        int type;
        int value;
        String label;

        DeviceType(int type, int value, String label) {
            this.type = type;
            this.value = value;
            this.label = label;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, @Nullable List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, DeviceBean item) {
            // Group entries are named through the place settings by type and subgroup rather than
            // by getName.
            String roomName = placeSettings.getRoomName(item.getRoom());
            String itemName = item.getName();
            if (item.isGroup()) {
                itemName = placeSettings.getTargetName(item.getDevType(), item.getSubgroup());
            }
            // With a single room chosen the room prefix is dropped, since every row shares that
            // room.
            if (roomFilter > 0) {
                helper.setText(R.id.tv_name, itemName);
            } else {
                helper.setText(R.id.tv_name, DeviceBean.joinLabel(roomName, itemName));
            }

            CheckBox box = helper.findView(R.id.cb_select);
            if (box != null) {
                box.setChecked(isDeviceSelected(item));
            }

            View view = helper.findView(R.id.view_find);
            Button btnFind = helper.findView(R.id.btn_find);
            // The find button and its surrounding view are enabled only for type 1 entries.
            view.setEnabled(item.getDevType() == 1);
            btnFind.setEnabled(item.getDevType() == 1);
            // Non-group entries that report off show the "offline" label on the find button.
            if (item.isOff() && !item.isGroup()) {
                btnFind.setText(R.string.offline);
            } else {
                btnFind.setText(R.string.device_choice_find);
            }
            // The button is hidden for entries that are on and not of type 1; every other entry
            // keeps it visible.
            if (item.isOn() && item.getDevType() != 1) {
                btnFind.setVisibility(View.GONE);
            } else {
                btnFind.setVisibility(View.VISIBLE);
            }

            if (item.isGroup()) {
                helper.setText(R.id.tv_version, "");
            } else {
                helper.setText(R.id.tv_version, getContext().getString(R.string.device_choice_version,
                        item.getVersion()));
            }
            // The bottom divider is hidden on the last row only.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }
}
