/*
 * Holds a room number and an int array named lights, returned by getters without copying.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class DeviceGroupBean {
    public int room;
    public int[] lights;

    public int getRoom() {
        return room;
    }

    public int[] getLights() {
        return lights;
    }
}
