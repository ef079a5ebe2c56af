/*
 * Describes one room as an ID, an icon number and a name, with static helpers that check the ID
 * range and pick the smallest unused ID in a list. Valid IDs and icons lie in 1..65535. The
 * no-argument constructor leaves the ID, the icon and the name at 0, 0 and an empty string, which
 * isValid reports as invalid.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * 房间.
 */

@SuppressWarnings("WeakerAccess")
public class RoomBean {
    public static final int ID_INVALID = 0;
    public static final int ID_DEFAULT = 1; // 默认ID
    public static final int ID_MIN = 1;
    /**
     * This equals 65535, the upper bound for both IDs and icons.
     */
    public static final int ID_MAX = (1 << 16) - 1;
    public static final int ICON_RES_INVALID = 0;
    public static final int ICON_DEFAULT = 1; // 默认图标
    public static final int ICON_MIN = 1;
    public static final int ICON_MAX = (1 << 16) - 1;

    /**
     * 获取最小空闲ID值.
     *
     * @return 最小空闲ID值
     */
    public static int nextFreeId(List<RoomBean> beans) {
        // A null list is treated as empty, so the first ID, 1, is free.
        if (beans == null) return ID_DEFAULT;

        // Tries 1, 2, 3 and so on, and returns the first value no bean uses; for IDs {1, 2, 4} it
        // returns 3. The loop stops before ID_MAX, so if 1..65534 are all taken it falls through
        // to ID_MAX without checking that value.
        for (int i = ID_DEFAULT; i < ID_MAX; ++i) {
            boolean used = false;
            for (int j = 0; j < beans.size(); ++j) {
                RoomBean bean = beans.get(j);
                if (bean.getId() == i) {
                    used = true;
                    break;
                }
            }

            if (!used) {
                return i;
            }
        }

        // 正常不会跑到这里
        return ID_MAX;
    }

    /**
     * 判断是否为有效ID
     *
     * @param id 待判断的ID
     * @return 有效ID
     */
    public static boolean isValidId(int id) {
        return ((id >= ID_MIN) && (id <= ID_MAX));
    }

    public int id; // 唯一ID
    public int icon; // 房间图标
    public String name;  // 房间名

    public RoomBean() {
        id = ID_INVALID;
        icon = ICON_RES_INVALID;
        name = "";
    }

    public RoomBean(int id, int iconResId, String name) {
        this.id = id;
        this.icon = iconResId;
        this.name = name;
    }

    /**
     * 判断是否指定ID
     *
     * @param id 待判断的ID
     * @return 是否指定ID
     */
    public boolean hasId(int id) {
        return (this.id == id);
    }

    /**
     * 判断是否与指定房间相同
     *
     * @param room 用于比较的房间
     * @return 是否与指定房间相同
     */
    public boolean isSameAs(RoomBean room) {
        // Unlike hasId, this compares all three fields. Because it calls name.equals, this room's
        // name must not be null.
        if (room == null) return false;

        return ((this.id == room.getId()) &&
                this.name.equals(room.getName()) &&
                (this.icon == room.getIcon()));
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        // TextUtils.isEmpty counts both null and "" as empty, so a nameless room is invalid even
        // when its ID and icon are in range.
        return ((id >= ID_MIN) && (id <= ID_MAX) &&
                (icon >= ICON_MIN) && (icon <= ICON_MAX) &&
                (!TextUtils.isEmpty(name)));
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The list text is just the name; the ID and icon are left out.
        return name;
    }
}
