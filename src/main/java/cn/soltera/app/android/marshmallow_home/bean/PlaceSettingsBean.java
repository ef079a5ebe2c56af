/*
 * Holds one place's rooms and its light and curtain subgroups, and resolves IDs to beans or to
 * display names. Each kind has a static "all" entry with ID 0, whose name is read from the
 * application's string resources. The find methods check that ID before scanning their list, and
 * the getXxxAll(boolean) methods rebuild a shared list that can put the "all" entry first. Name
 * lookups fall back to the ID as text when nothing matches. getTargetName picks the lights or
 * curtains lookup by device type, and assignFrom replaces all three lists' contents from another
 * settings object.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间设定基础信息，包括房间、分组等.
 */

public class PlaceSettingsBean {
    private static final String TAG = "PlaceSettingsBean";

    public static final int ROOM_ID_ALL = 0;
    public static final int LIGHTS_SUBGROUP_ID_ALL = 0;
    public static final int CURTAINS_SUBGROUP_ID_ALL = 0;

    /**
     * Built once when the class is initialised, so MyApplication.getInstance() must already return
     * a usable context at that point. The icon is 0, which RoomBean.isValid rejects.
     */
    private static RoomBean roomAll = new RoomBean(
            ROOM_ID_ALL, 0,
            MyApplication.getInstance().getApplicationContext().getString(R.string.room0));
    private static SubgroupBean lightsSubgroupAll = new SubgroupBean(
            LIGHTS_SUBGROUP_ID_ALL, 0, MyApplication.getInstance().getApplicationContext().getString(R.string.light_subgroup_all));
    private static SubgroupBean curtainsSubgroupAll = new SubgroupBean(
            CURTAINS_SUBGROUP_ID_ALL, 0, MyApplication.getInstance().getApplicationContext().getString(R.string.curtain_subgroup_all));

    /**
     * These are live lists that callers read and edit directly; the plain getters return these
     * same objects.
     */
    public List<RoomBean> rooms = new ArrayList<RoomBean>();
    public List<SubgroupBean> curtainsSubgroups = new ArrayList<SubgroupBean>();
    public List<SubgroupBean> lightsSubgroups = new ArrayList<SubgroupBean>();

    /**
     * Working lists filled only by the getXxxAll methods. Each call clears and refills them, so a
     * list returned by an earlier call changes when the method runs again.
     */
    public List<RoomBean> roomsAll = new ArrayList<RoomBean>();
    public List<SubgroupBean> curtainsSubgroupsAll = new ArrayList<SubgroupBean>();
    public List<SubgroupBean> lightsSubgroupsAll = new ArrayList<SubgroupBean>();

    /**
     * 查找窗帘分组
     *
     * @param subgroupId 窗帘分组ID
     * @return 指定窗帘分组，找不到时为null
     */
    public SubgroupBean findCurtainsSubgroup(int subgroupId) {
        // ID 0 matches the "all" curtain subgroup before the list is scanned, so a subgroup stored
        // in the list with ID 0 is never returned.
        if (subgroupId == curtainsSubgroupAll.getId()) {
            return curtainsSubgroupAll;
        } else {
            // The first match wins if two subgroups share an ID.
            for (SubgroupBean subgroup : curtainsSubgroups) {
                if (subgroup.hasId(subgroupId)) {
                    return subgroup;
                }
            }
            return null;
        }
    }

    /**
     * 获取窗帘分组名称
     *
     * @param subgroupId 窗帘分组ID
     * @return 指定窗帘分组名称
     */
    public String getCurtainsSubgroupName(int subgroupId) {
        SubgroupBean subgroup = findCurtainsSubgroup(subgroupId);
        // An unknown ID such as 12 yields the text "12" rather than null, so callers always get
        // something to show.
        return subgroup == null ? (subgroupId + "") : subgroup.getName();
    }

    /**
     * 获取所有窗帘分组
     *
     * @return 所有窗帘分组
     */
    public List<SubgroupBean> getCurtainsSubgroups() {
        return curtainsSubgroups;
    }

    /**
     * 获取所有窗帘分组
     *
     * @param all 是否包含"全部分组"
     * @return 所有窗帘分组
     */
    public List<SubgroupBean> getCurtainsSubgroupsAll(boolean all) {
        // Clearing first stops repeated calls from stacking entries. With all=true and two
        // subgroups, the result has three items and the "all" entry is at index 0.
        curtainsSubgroupsAll.clear();
        if (all) {
            curtainsSubgroupsAll.add(curtainsSubgroupAll);
        }
        curtainsSubgroupsAll.addAll(curtainsSubgroups);

        return curtainsSubgroupsAll;
    }

    /**
     * 查找照明分组
     *
     * @param subgroupId 照明分组ID
     * @return 指定照明分组，找不到时为null
     */
    public SubgroupBean findLightsSubgroup(int subgroupId) {
        // This compares against the constant, not the bean's ID; the two agree because
        // lightsSubgroupAll is built with LIGHTS_SUBGROUP_ID_ALL.
        if (subgroupId == LIGHTS_SUBGROUP_ID_ALL) {
            return lightsSubgroupAll;
        } else {
            for (SubgroupBean subgroup : lightsSubgroups) {
                if (subgroup.hasId(subgroupId)) {
                    return subgroup;
                }
            }
            return null;
        }
    }

    /**
     * 获取照明分组名称
     *
     * @param subgroupId 照明分组ID
     * @return 指定照明分组名称
     */
    public String getLightsSubgroupName(int subgroupId) {
        SubgroupBean subgroup = findLightsSubgroup(subgroupId);
        return subgroup == null ? (subgroupId + "") : subgroup.getName();
    }

    /**
     * 获取所有照明分组
     *
     * @return 所有照明分组
     */
    public List<SubgroupBean> getLightsSubgroups() {
        return lightsSubgroups;
    }

    /**
     * 获取所有照明分组
     *
     * @param all 是否包含"全部分组"
     * @return 所有照明分组
     */
    public List<SubgroupBean> getLightsSubgroupsAll(boolean all) {
        // Same rebuild as the curtains version: clear, then the optional "all" entry, then the
        // real subgroups in their stored order.
        lightsSubgroupsAll.clear();
        if (all) {
            lightsSubgroupsAll.add(lightsSubgroupAll);
        }
        lightsSubgroupsAll.addAll(lightsSubgroups);

        return lightsSubgroupsAll;
    }

    /**
     * 查找房间
     *
     * @param roomId 房间ID
     * @return 指定房间
     */
    public RoomBean findRoom(int roomId) {
        // Room ID 0 always resolves to the shared "all rooms" entry and never to a stored room.
        if (roomId == roomAll.getId()) {
            return roomAll;
        } else {
            for (RoomBean room : rooms) {
                if (room.hasId(roomId)) {
                    return room;
                }
            }
            return null;
        }
    }

    /**
     * 获取房间名称
     *
     * @param roomId 房间ID
     * @return 指定房间名称
     */
    public String getRoomName(int roomId) {
        RoomBean room = findRoom(roomId);
        // A missing room is shown by its number, e.g. "7".
        return room == null ? (roomId + "") : room.getName();
    }

    /**
     * 获取所有房间
     *
     * @return 所有房间
     */
    public List<RoomBean> getRooms() {
        return rooms;
    }

    /**
     * 获取所有房间
     *
     * @param all 是否包含"全部房间"
     * @return 所有房间
     */
    public List<RoomBean> getRoomsAll(boolean all) {
        // The list is rebuilt on every call, so keep the result only until the next call.
        roomsAll.clear();
        if (all) {
            roomsAll.add(roomAll);
        }
        roomsAll.addAll(rooms);

        return roomsAll;
    }

    /**
     * 获取目标名称
     *
     * @param devType  设备类型
     * @param targetId 目标ID
     * @return 目标名称
     */
    public String getTargetName(int devType, int targetId) {
        // Device types 1 and 3 are looked up as light and curtain subgroups. Any other type is
        // joined with the target, so type 2 with target 5 gives "2-5".
        if (devType == 1) { // 照明
            return getLightsSubgroupName(targetId);
        } else if (devType == 3) { // 窗帘
            return getCurtainsSubgroupName(targetId);
        } else {
            return devType + "-" + targetId;
        }
    }

    /**
     * 从另一个设定中赋值
     *
     * @param settings 另一个设定
     */
    public void assignFrom(PlaceSettingsBean settings) {
        // A null argument leaves the current lists untouched.
        if (settings == null) return;

        // clear then addAll copies element references. Both settings objects then hold the same
        // RoomBean and SubgroupBean instances in separate lists, so editing a bean through one
        // shows in the other.
        rooms.clear();
        rooms.addAll(settings.getRooms());
        lightsSubgroups.clear();
        lightsSubgroups.addAll(settings.getLightsSubgroups());
        curtainsSubgroups.clear();
        curtainsSubgroups.addAll(settings.getCurtainsSubgroups());
    }
}
