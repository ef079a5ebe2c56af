/*
 * Describes one action a device offers: a scope constant, a display name and an integer value,
 * plus an icon field.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class DeviceAction {
    public static final int SCOPE_LIGHT_LEVEL = 1;
    public static final int SCOPE_COLOR_TEMP = 2;
    public static final int SCOPE_CURTAIN = 3;
    public static final int SCOPE_SCENE = 4;
    public static final int SCOPE_LIGHT = 5;

    public int scope;
    public String name;
    public int value;

    public int icon;

    public DeviceAction(int scope, String name, int value) {
        this.scope = scope;
        this.name = name;
        this.value = value;
    }

    /**
     * An exact integer match against the stored value.
     */
    public boolean matchesValue(int value) {
        return this.value == value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * String conversion yields the name, so any code that prints the action shows its name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
