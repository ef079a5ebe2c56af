/*
 * Maps numeric icon ids to drawable resource ids for rooms, lights and curtains. init fills three
 * static lists, which stay null until it runs, so it must be called before any getter or lookup.
 * getRoomIcon, getLightIcon and getCurtainIcon answer id 0 directly and otherwise search their
 * list through findIconResource, which compares each IconEntry by id.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图标资源枚举类
 */
public class IconResources {

    public static List<IconEntry> roomIcons;
    public static List<IconEntry> lightIcons;
    public static List<IconEntry> curtainIcons;

    /**
     * Builds new lists on every call, replacing any earlier ones. Room ids are 1–18 plus 255,
     * light ids 1–20, and curtain ids 0, 1, 2 and 255.
     */
    public static void init(Context context) {
        roomIcons	= new ArrayList<>();
        roomIcons.add(new IconEntry(1, R.mipmap.room1));
        roomIcons.add(new IconEntry(2, R.mipmap.room2));
        roomIcons.add(new IconEntry(3, R.mipmap.room3));
        roomIcons.add(new IconEntry(4, R.mipmap.room4));
        roomIcons.add(new IconEntry(5, R.mipmap.room5));
        roomIcons.add(new IconEntry(6, R.mipmap.room6));
        roomIcons.add(new IconEntry(7, R.mipmap.room7));
        roomIcons.add(new IconEntry(8, R.mipmap.room8));
        roomIcons.add(new IconEntry(9, R.mipmap.room9));
        roomIcons.add(new IconEntry(10, R.mipmap.room10));
        roomIcons.add(new IconEntry(11, R.mipmap.room11));
        roomIcons.add(new IconEntry(12, R.mipmap.room12));
        roomIcons.add(new IconEntry(13, R.mipmap.room13));
        roomIcons.add(new IconEntry(14, R.mipmap.room14));
        roomIcons.add(new IconEntry(15, R.mipmap.room15));
        roomIcons.add(new IconEntry(16, R.mipmap.room16));
        roomIcons.add(new IconEntry(17, R.mipmap.room17));
        roomIcons.add(new IconEntry(18, R.mipmap.room18));
        roomIcons.add(new IconEntry(255, R.mipmap.room255));

        lightIcons	= new ArrayList<>();
        lightIcons.add(new IconEntry(1, R.mipmap.lights1));
        lightIcons.add(new IconEntry(2, R.mipmap.lights2));
        lightIcons.add(new IconEntry(3, R.mipmap.lights3));
        lightIcons.add(new IconEntry(4, R.mipmap.lights4));
        lightIcons.add(new IconEntry(5, R.mipmap.lights5));
        lightIcons.add(new IconEntry(6, R.mipmap.lights6));
        lightIcons.add(new IconEntry(7, R.mipmap.lights7));
        lightIcons.add(new IconEntry(8, R.mipmap.lights8));
        lightIcons.add(new IconEntry(9, R.mipmap.lights9));
        lightIcons.add(new IconEntry(10, R.mipmap.lights10));
        lightIcons.add(new IconEntry(11, R.mipmap.lights11));
        lightIcons.add(new IconEntry(12, R.mipmap.lights12));
        lightIcons.add(new IconEntry(13, R.mipmap.lights13));
        lightIcons.add(new IconEntry(14, R.mipmap.lights14));
        lightIcons.add(new IconEntry(15, R.mipmap.lights15));
        lightIcons.add(new IconEntry(16, R.mipmap.lights16));
        lightIcons.add(new IconEntry(17, R.mipmap.lights17));
        lightIcons.add(new IconEntry(18, R.mipmap.lights18));
        lightIcons.add(new IconEntry(19, R.mipmap.lights19));
        lightIcons.add(new IconEntry(20, R.mipmap.lights20));

        curtainIcons = new ArrayList<>();
        curtainIcons.add(new IconEntry(0, R.mipmap.curtain0));
        curtainIcons.add(new IconEntry(1, R.mipmap.curtain1));
        curtainIcons.add(new IconEntry(2, R.mipmap.curtain2));
        curtainIcons.add(new IconEntry(255, R.mipmap.curtain255));
    }

    public static List<IconEntry> getCurtainIcons() {
        return curtainIcons;
    }

    public static List<IconEntry> getLightIcons() {
        return lightIcons;
    }

    public static List<IconEntry> getRoomIcons() {
        return roomIcons;
    }

    /**
     * Linear search returning the resource of the first entry whose id matches, or 0 when none
     * does. For example, getRoomIcon(19) returns 0 because room ids jump from 18 to 255. A null
     * list, as before init runs, makes the for-each throw NullPointerException.
     */
    public static int findIconResource(List<IconEntry> list, int id) {
        for (IconEntry entry : list) {
            if (entry.matchesId(id))
                return entry.getIconRes();
        }
        return 0;
    }

    /**
     * Id 0 maps to room0 without a list lookup, since roomIcons has no entry with id 0. Any other
     * id goes through findIconResource, so 7 gives room7 and 255 gives room255.
     */
    public static int getRoomIcon(int id) {
        if(id == 0) {
            return R.mipmap.room0;
        } else {
            return findIconResource(getRoomIcons(), id);
        }
    }
    /**
     * Same shape as getRoomIcon: 0 gives lights0, 1–20 give the matching lights resource, and
     * anything else gives 0.
     */
    public static int getLightIcon(int id) {
        if(id == 0) {
            return R.mipmap.lights0;
        } else {
            return findIconResource(getLightIcons(), id);
        }
    }

    /**
     * Id 0 returns curtain0 before the list is consulted, so the curtainIcons entry with id 0 is
     * reached only through a direct findIconResource call.
     */
    public static int getCurtainIcon(int id) {
        if(id == 0) {
            return R.mipmap.curtain0;
        } else {
            return findIconResource(getCurtainIcons(), id);
        }
    }

    /**
     * Pairs an icon id with a drawable resource id; matchesId is the only comparison
     * findIconResource uses.
     */
    public static class IconEntry {
        public int id;
        public int iconRes;

        public IconEntry(int id, int iconRes) {
            this.id = id;
            this.iconRes = iconRes;
        }

        public boolean matchesId(int id) {
            return this.id == id;
        }

        public int getId() {
            return id;
        }

        public int getIconRes() {
            return iconRes;
        }
    }
}
