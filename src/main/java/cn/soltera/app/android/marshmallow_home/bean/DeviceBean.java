/*
 * Holds one device's or device group's reported state and settings, plus static list helpers that
 * sort, find, label and remove entries. An entry with an empty or null sn counts as a group and is
 * identified by its (devType, room, subgroup) triple; any other entry is identified by its sn.
 * isSameDevice, findBySn and the remove helpers all follow this split. Network getters read the
 * nested Wifi or Eth object chosen by the network field. The nested SwitchButtons and Serial
 * classes carry per-button arrays and serial-port settings.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import cn.myzm.marshmallow_home.R;

import java.util.Collections;
import java.util.List;

import app.center.command.SwitchKeyHelper;

public class DeviceBean {
    /**
     * Values of network; getIp and getConnectState pick the Eth object only for NETWORK_ETH, so
     * STA, AP and any other stored value read from the Wifi object.
     */
    public static final int NETWORK_STA = 1;
    public static final int NETWORK_AP = 2;
    public static final int NETWORK_ETH = 4;

    private static final String TAG = "DeviceBean";

    /**
     * A null or empty sn marks the entry as a group (see isGroup); getSn maps null to an empty
     * string.
     */
    private String sn;
    private String model;
    private String iModel;
    private String name;
    private String series;
    private String gw;
    private String version;

    /**
     * Zero means unset: getNetwork then derives STA or AP from whether a Wifi SSID is known.
     */
    private int network;
    private int room;
    private int subgroup;
    private int devType;
    /**
     * isOn is true only for 1 and isOff only for 0, so any other value is neither; getIcon shows
     * the normal icon for anything but 1.
     */
    private int state;

    private int kelvin;
    private int kelvinMax;
    private int kelvinMin;
    private double level;
    private double levelMax;
    private double levelMin;
    private int temperature;
    private int humidity;
    private int occupied;
    private int lux;
    private int rgb;
    private int consumption;
    private double battery1;
    private double battery2;
    private double travel;
    private int opened;
    private int workingTime;
    private int openWay;
    private String[] relaysNames;
    private int[] relaysButtons;
    private int on;
    private int cool;
    private int heat;
    private int currentMax;
    private int currentPhyMax;
    private double power;
    private double powerSavings;
    private Wifi wifi;
    private Eth eth;
    private int lightModel;
    private int autosleep;
    private int nobodyDelay;
    private int offTransTime;
    private int onTransTime;
    private int pwmFreqPhyMax;
    private int pwmFreqPhyMin;
    private int pwmFreqMax;
    private int pwmFreqMin;
    private int pwrUpRgb;
    private int pwrUpKelvin;
    private double pwrUpLevel;
    private int pwrUpScene;
    private int pwrUpMode;
    private int pwrUpRelaysMode;
    private int[] pwmChannels;
    /**
     * Only 1 counts as place manager; findPlaceManager returns the first such entry.
     */
    private int placeManager;
    private int forward;
    private Serial serial;
    private SwitchButtons buttons;

    /**
     * Parallel per-button arrays: index i in each of types, subtypes, rooms, specs and states
     * describes button i, and the FILED_ constants select one array for getValue and setValue.
     */
    public static class SwitchButtons {
        public static final int FILED_TYPES = 1;
        public static final int FILED_SUBTYPES = 2;
        public static final int FILED_ROOMS = 3;
        public static final int FILED_SPECS = 4;
        public static final int FILED_STATES = 5;

        public int[] types;
        public int[] subtypes;
        public int[] rooms;
        public int[] specs;
        public int[] states;

        /**
         * All five arrays get the same length count; types start at -1 while the others start at
         * 0. A negative count makes array creation throw NegativeArraySizeException.
         */
        public SwitchButtons(int count) {
            types = new int[count];
            subtypes = new int[count];
            rooms = new int[count];
            specs = new int[count];
            states = new int[count];
            for (int i = 0; i < count; i++) {
                types[i] = -1;
            }
        }

        /**
         * The count is taken from types only, so isValid's indexing relies on every array keeping
         * that same length.
         */
        public int getCount() {
            return types != null ? types.length : 0;
        }

        /**
         * Returns -1 for an unknown field code or a position at or past the end, e.g. position 3
         * when count is 3.
         */
        public int getValue(int filed, int position) {
            int[] values = getFieldArray(filed);
            return values != null && values.length > position ? values[position] : -1;
        }

        /**
         * Silently ignores an unknown field code or a position at or past the array length.
         */
        public void setValue(int filed, int position, int value) {
            int[] values = getFieldArray(filed);
            if (values != null && values.length > position) {
                values[position] = value;
            }
        }

        public int[] getTypes() {
            return types;
        }

        public int[] getSubtypes() {
            return subtypes;
        }

        public int[] getRooms() {
            return rooms;
        }

        public int[] getSpecs() {
            return specs;
        }

        /**
         * Stops at the first button that SwitchKeyHelper.isKeyTypeUsable rejects; an instance with
         * zero buttons is valid.
         */
        public boolean isValid() {
            boolean result = true;
            for (int i = 0; i < getCount(); i++) {
                if (!SwitchKeyHelper.isKeyTypeUsable(types[i], subtypes[i], specs[i], rooms[i])) {
                    result = false;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the live array, not a copy, so writes through it change this object; any code
         * other than the five FILED_ constants gives null.
         */
        public final int[] getFieldArray(int filed) {
            switch (filed) {
                case FILED_TYPES:
                    return types;
                case FILED_SUBTYPES:
                    return subtypes;
                case FILED_ROOMS:
                    return rooms;
                case FILED_STATES:
                    return states;
                case FILED_SPECS:
                    return specs;
            }
            return null;
        }
    }

    /**
     * Field initializers give 8 data bits, no parity, 1 stop bit, no flow control and mode 1, but
     * the only constructor overwrites all six, so those defaults never survive construction.
     */
    public static class Serial {
        public static final int PARITY_NONE = 0;
        public static final int PARITY_EVEN = 1;
        public static final int PARITY_ODD = 2;
        public static final int PARITY_MARK = 3;
        public static final int PARITY_SPACE = 4;

        public static final int FLOW_CONTROL_NONE = 0;
        public static final int FLOW_CONTROL_SOFT = 1;
        public static final int FLOW_CONTROL_HARD = 2;

        private int B;
        private int D = 8;
        private int P = 0;
        private int S = 1;
        private int F = 0;
        private int DA = 1;

        public Serial(int baudRate, int dataBits, int parity, int stopBits, int flowControl, int mode) {
            this.B = baudRate;
            this.D = dataBits;
            this.P = parity;
            this.S = stopBits;
            this.F = flowControl;
            this.DA = mode;
        }

        public int getBaudRate() {
            return B;
        }

        public int getDataBits() {
            return D;
        }

        public int getMode() {
            return DA;
        }

        public int getFlowControl() {
            return F;
        }

        public int getParity() {
            return P;
        }

        public int getStopBits() {
            return S;
        }

        public void setBaudRate(int baudRate) {
            this.B = baudRate;
        }

        public void setDataBits(int dataBits) {
            this.D = dataBits;
        }

        public void setMode(int mode) {
            this.DA = mode;
        }

        public void setFlowControl(int flowControl) {
            this.F = flowControl;
        }

        public void setParity(int parity) {
            this.P = parity;
        }

        public void setStopBits(int stopBits) {
            this.S = stopBits;
        }
    }

    /**
     * state is what getConnectState returns for non-Ethernet links, and an empty ssid makes
     * getNetwork report AP when network is 0.
     */
    public static class Wifi {
        private String ip;
        private String ssid;
        private String pwd;
        private int state;

        public String getIp() {
            return ip;
        }

        public String getPwd() {
            return pwd;
        }

        public String getSsid() {
            return ssid;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * 有线网络
     */
    public static class Eth {
        /**
         * Returned by getIp when network is NETWORK_ETH.
         */
        private String ip;
        private int state;

        public String getIp() {
            return ip;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * A non-empty sn makes a single device; null or empty gives a group entry with devType, room
     * and subgroup at 0.
     */
    public DeviceBean(String sn) {
        this.sn = sn;
    }

    /**
     * Builds a group entry: sn stays null, so isGroup is true and the entry's identity is this
     * (devType, room, subgroup) triple.
     */
    public DeviceBean(int devType, int room, int subgroup) {
        this.devType = devType;
        this.room = room;
        this.subgroup = subgroup;
    }

    public int getNobodyDelay() {
        return nobodyDelay;
    }

    /**
     * Null maps to empty so compareDevices can call equals and compareTo without a null check.
     */
    public String getModel() {
        return model == null ? "" : model;
    }

    public int getOffTransTime() {
        return offTransTime;
    }

    public int getOnTransTime() {
        return onTransTime;
    }

    public int getOpenWay() {
        return openWay;
    }

    public int[] getPwmChannels() {
        return pwmChannels;
    }

    public int getPwmFreqMax() {
        return pwmFreqMax;
    }

    public int getPwmFreqMin() {
        return pwmFreqMin;
    }

    public int getPwrUpKelvin() {
        return pwrUpKelvin;
    }

    public double getPwrUpLevel() {
        return pwrUpLevel;
    }

    public int getPwrUpMode() {
        return pwrUpMode;
    }

    public int getPwrUpRelaysMode() {
        return pwrUpRelaysMode;
    }

    public int getPwrUpRgb() {
        return pwrUpRgb;
    }

    public int getPwrUpScene() {
        return pwrUpScene;
    }

    public Serial getSerial() {
        return serial;
    }

    public void setSerial(Serial serial) {
        this.serial = serial;
    }

    /**
     * Returns -1 when the object for the chosen link is missing; e.g. network 4 with eth null
     * gives -1 even when wifi is set. It reads the raw field, so network 0 reads wifi.
     */
    public int getConnectState() {
        return network == NETWORK_ETH ? (eth != null ? eth.getState() : -1) : (wifi != null ? wifi.getState() : -1);
    }

    public double getPower() {
        return power;
    }

    public double getPowerSavings() {
        return powerSavings;
    }

    public int[] getRelaysButtons() {
        return relaysButtons;
    }

    public String[] getRelaysNames() {
        return relaysNames;
    }

    /**
     * Null for a missing array or a position outside 0..length-1.
     */
    public String getRelayName(int position) {
        if (relaysNames != null && position >= 0 && position < relaysNames.length) {
            return relaysNames[position];
        }
        return null;
    }

    public SwitchButtons getButtons() {
        return buttons;
    }

    public void setOnTransTime(int onTransTime) {
        this.onTransTime = onTransTime;
    }

    public void setOffTransTime(int offTransTime) {
        this.offTransTime = offTransTime;
    }

    public void setPwmChannels(int[] pwmChannels) {
        this.pwmChannels = pwmChannels;
    }

    public void setPwmFreqMax(int pwmFreqMax) {
        this.pwmFreqMax = pwmFreqMax;
    }

    public void setPwmFreqMin(int pwmFreqMin) {
        this.pwmFreqMin = pwmFreqMin;
    }

    public void setPwrUpKelvin(int pwrUpKelvin) {
        this.pwrUpKelvin = pwrUpKelvin;
    }

    public void setPwrUpLevel(double pwrUpLevel) {
        this.pwrUpLevel = pwrUpLevel;
    }

    public void setPwrUpMode(int pwrUpMode) {
        this.pwrUpMode = pwrUpMode;
    }

    public void setPwrUpRelaysMode(int pwrUpRelaysMode) {
        this.pwrUpRelaysMode = pwrUpRelaysMode;
    }

    public void setPwrUpRgb(int pwrUpRgb) {
        this.pwrUpRgb = pwrUpRgb;
    }

    public void setPwrUpScene(int pwrUpScene) {
        this.pwrUpScene = pwrUpScene;
    }

    /**
     * Returns false instead of throwing when the array is absent or the position is outside
     * 0..length-1; the array is never grown.
     */
    public boolean setRelayButton(int position, int index) {
        if (relaysButtons != null && position >= 0 && position < relaysButtons.length) {
            relaysButtons[position] = index;
            return true;
        }
        return false;
    }

    /**
     * Follows the same bounds rule as setRelayButton; names are written into the existing array in
     * place.
     */
    public boolean setRelayName(int position, String name) {
        if (relaysNames != null && position >= 0 && position < relaysNames.length) {
            relaysNames[position] = name;
            return true;
        }
        return false;
    }

    public String getGw() {
        return gw == null ? "" : gw;
    }

    public int getDevType() {
        return devType;
    }

    public int getForward() {
        return forward;
    }

    public int getKelvinMax() {
        return kelvinMax;
    }

    public int getKelvinMin() {
        return kelvinMin;
    }

    public void setAutosleep(int autosleep) {
        this.autosleep = autosleep;
    }

    public double getLevelMax() {
        return levelMax;
    }

    public void setButtons(SwitchButtons buttons) {
        this.buttons = buttons;
    }

    public double getLevelMin() {
        return levelMin;
    }

    public void setCurrentMax(int currentMax) {
        this.currentMax = currentMax;
    }

    public int getLightModel() {
        return lightModel;
    }

    public void setForward(int forward) {
        this.forward = forward;
    }

    /**
     * Null maps to empty so sorting and displayName can compare or test it without a null check.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setKelvinMax(int kelvinMax) {
        this.kelvinMax = kelvinMax;
    }

    public void setKelvinMin(int kelvinMin) {
        this.kelvinMin = kelvinMin;
    }

    public void setLevelMax(double levelMax) {
        this.levelMax = levelMax;
    }

    public void setLevelMin(double levelMin) {
        this.levelMin = levelMin;
    }

    /**
     * A stored value of 0 is resolved here: with no Wifi or an empty SSID it reports NETWORK_AP
     * (2), otherwise NETWORK_STA (1); e.g. network 0 with ssid "home" gives 1. Nonzero stored
     * values are returned unchanged.
     */
    public int getNetwork() {
        return network == 0 ? (TextUtils.isEmpty(getWifiSsid()) ? NETWORK_AP : NETWORK_STA) : network;
    }

    /**
     * Falls back to getModel when iModel is null or empty, so the result is never null.
     */
    public String getIModel() {
        return TextUtils.isEmpty(iModel) ? getModel() : iModel;
    }

    public String getIp() {
        return network == NETWORK_ETH ? (eth != null ? eth.getIp() : "0.0.0.0") : (wifi != null ? wifi.getIp() : "0.0.0.0");
    }

    /**
     * Empty string only when wifi is null; a Wifi whose pwd is null yields null.
     */
    public String getWifiPwd() {
        return wifi != null ? wifi.getPwd() : "";
    }

    public String getWifiSsid() {
        return wifi != null ? wifi.getSsid() : "";
    }

    public void setLightModel(int lightModel) {
        this.lightModel = lightModel;
    }

    public String getSn() {
        return sn == null ? "" : sn;
    }

    public Wifi getWifi() {
        return wifi;
    }

    public void setIModel(String iModel) {
        this.iModel = iModel;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getAutosleep() {
        return autosleep;
    }

    public int getCurrentMax() {
        return currentMax;
    }

    public int getCurrentPhyMax() {
        return currentPhyMax;
    }

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(int subgroup) {
        this.subgroup = subgroup;
    }

    public int getWorkingTime() {
        return workingTime;
    }

    /**
     * Group means no serial number: TextUtils.isEmpty is true for both null and "".
     */
    public boolean isGroup() {
        return TextUtils.isEmpty(sn);
    }

    /**
     * devType 4 is also the type that getIcon draws with the gateway icons.
     */
    public boolean isGateway() {
        return getDevType() == 4;
    }

    public boolean isOn() {
        return state == 1;
    }

    public boolean isOff() {
        return state == 0;
    }

    /**
     * Picks an icon by devType, using the on-variant when state is 1. An on gateway (type 4)
     * further differs by isPlaceManager, while an off gateway gets the plain icon. Unknown types
     * return 0, which is not a valid resource id.
     */
    public int getIcon() {
        int result = 0;
        if (getDevType() == 1) {
            result = isOn() ? R.mipmap.ic_light : R.mipmap.ic_light_normal;
        } else if (getDevType() == 3) {
            result = isOn() ? R.mipmap.ic_curtain : R.mipmap.ic_curtain_normal;
        } else if (getDevType() == 2) {
            result = isOn() ? R.mipmap.ic_switch : R.mipmap.ic_switch_normal;
        } else if (getDevType() == 4) {
            result = isOn() ? (isPlaceManager() ? R.drawable.ic_gateway_accent2_15 : R.drawable.ic_gateway_accent_15) : R.drawable.ic_gateway_15;
        } else if (getDevType() == 5) {
            result = isOn() ? R.mipmap.ic_music : R.mipmap.ic_music_normal;
        } else if (getDevType() == 6) {
            result = isOn() ? R.mipmap.ic_serial : R.mipmap.ic_serial_normal;
        } else if (getDevType() == 7) {
            result = isOn() ? R.mipmap.ic_sensor : R.mipmap.ic_sensor_normal;
        } else if (getDevType() == 8) {
            result = isOn() ? R.mipmap.ic_repeater : R.mipmap.ic_repeater_normal;
        }
        return result;
    }

    public boolean isPlaceManager() {
        return placeManager == 1;
    }

    public double getTravel() {
        return travel;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Groups match only groups, by the (devType, room, subgroup) triple; devices match only
     * devices, by sn. A group compared with a device, or with null, gives false.
     */
    public boolean isSameDevice(DeviceBean other) {
        boolean result = false;
        if (other == null) {
            return result;
        }

        if (other.isGroup() && this.isGroup()) {
            result = this.matchesGroup(other.getDevType(), other.getRoom(), other.getSubgroup());
        } else if (!other.isGroup() && !this.isGroup()) {
            result = this.matchesSn(other.getSn());
        }

        return result;
    }

    /**
     * False when this entry's sn is null, even if the argument is also null; an empty sn matches
     * an empty argument.
     */
    public boolean matchesSn(String sn) {
        return this.sn != null && this.sn.equals(sn);
    }

    public boolean matchesGroup(int devType, int room, int subgroup) {
        return this.devType == devType && this.room == room && this.subgroup == subgroup;
    }

    /**
     * Returns the first entry in list order with placeManager 1, or null; the list must not be
     * null.
     */
    public static DeviceBean findPlaceManager(List<DeviceBean> list) {
        for (DeviceBean d : list) {
            if (d.isPlaceManager()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Sorts in place with compareDevices; Collections.sort is stable, so entries that compare
     * equal keep their order.
     */
    public static void sortDevices(List<DeviceBean> deviceList) {
        Collections.sort(deviceList, (d0, d1) -> compareDevices(d0, d1));
    }

    /**
     * Builds a "room | device" label; with a null room the room part is the device's numeric room,
     * e.g. room 3 and name "Lamp" give "3 | Lamp". The room part is dropped only when a RoomBean's
     * name is empty, and a null dev shows as "null".
     */
    public static String describeLocation(RoomBean room, DeviceBean dev) {
        String roomName = roomLabel(room, dev);
        String devName = dev != null ? dev.getName() : "null";
        if (TextUtils.isEmpty(roomName)) {
            return devName;
        } else {
            return joinLabel(roomName, devName);
        }
    }

    public static String joinLabel(String roomName, String devName) {
        return roomName + " | " + devName;
    }

    /**
     * Prefers the RoomBean's name, then the device's room number as text, then the literal "null".
     */
    public static String roomLabel(RoomBean room, DeviceBean dev) {
        String result;
        if (room != null) {
            result = room.getName();
        } else if (dev != null) {
            result = dev.getRoom() + "";
        } else {
            result = "null";
        }
        return result;
    }

    /**
     * Linear search with matchesSn, so entries whose sn is null never match; returns the first hit
     * or null.
     */
    public static DeviceBean findBySn(List<DeviceBean> dataList, String sn) {
        for (DeviceBean device : dataList) {
            if (device.matchesSn(sn)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Orders by room, devType and subgroup, then by model, name and sn as strings. The int keys
     * are compared by subtraction, e.g. room 2 against room 5 returns -3. The string getters never
     * return null, so these calls need no null checks.
     */
    public static int compareDevices(DeviceBean first, DeviceBean other) {

        // 所在房间
        if (first.getRoom() != other.getRoom()) {
            return first.getRoom() - other.getRoom();
        }

        // 设备类型
        else if (first.getDevType() != other.getDevType()) {
            return first.getDevType() - other.getDevType();
        }

        // 次分组
        else if (first.getSubgroup() != other.getSubgroup()) {
            return first.getSubgroup() - other.getSubgroup();
        }

        // 设备型号
        else if (!first.getModel().equals(other.getModel())) {
            return first.getModel().compareTo(other.getModel());
        }

        // 设备名称
        else if (!first.getName().equals(other.getName())) {
            return first.getName().compareTo(other.getName());
        }

        // SN 号
        else {
            return first.getSn().compareTo(other.getSn());
        }
    }

    /**
     * Walks backwards so that removing index i does not shift the lower indices still to be
     * visited. Every matching group entry is removed, and non-group entries are kept even when
     * their triple matches.
     */
    public static void removeGroup(List<DeviceBean> devices, int devType, int room, int subgroup) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean dev = devices.get(i);
            if (dev.isGroup() && dev.getDevType() == devType && dev.getRoom() == room && dev.getSubgroup() == subgroup) {
                devices.remove(i);
            }
        }
    }

    /**
     * Removes only one non-group entry, the last match in list order, because the backward walk
     * breaks after the first hit.
     */
    public static void removeBySn(List<DeviceBean> devices, String sn) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean dev = devices.get(i);
            if ((!dev.isGroup()) && dev.matchesSn(sn)) {
                devices.remove(i);
                break;
            }
        }
    }

    /**
     * Dispatches on whether dev is a group; dev must not be null.
     */
    public static void removeDevice(List<DeviceBean> devices, final DeviceBean dev) {
        if (dev.isGroup()) {
            removeGroup(devices, dev.getDevType(), dev.getRoom(), dev.getSubgroup());
        } else {
            removeBySn(devices, dev.getSn());
        }
    }

    /**
     * A null delList is a no-op; each entry goes through removeDevice, so allDevices is changed in
     * place.
     */
    public static void removeAll(List<DeviceBean> allDevices, List<DeviceBean> delList) {
        if (delList == null) {
            return;
        }

        for (DeviceBean dev : delList) {
            removeDevice(allDevices, dev);
        }
    }

    /**
     * Falls back to sn when the name is null or empty; when both are empty the result is "".
     */
    public static String displayName(DeviceBean listener) {
        return TextUtils.isEmpty(listener.getName()) ? listener.getSn() : listener.getName();
    }

    /**
     * Returns the given sn unchanged when no entry matches, so an unknown device shows its raw
     * serial number.
     */
    public static String resolveName(List<DeviceBean> deviceBeans, String sn) {
        DeviceBean target = findBySn(deviceBeans, sn);
        if (target == null) {
            return sn;
        }
        return displayName(target);
    }
}
