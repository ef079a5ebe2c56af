/*
 * Pairs a room number with a subgroup number as public mutable fields.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class DeviceGroup {
    public int room;
    public int subgroup;
}
