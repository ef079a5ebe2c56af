/*
 * Plain holder with public fields for a name, a count and a device type.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class SimpleProperty {
    public String name;
    public int count;
    public int devType;
}
