/*
 * Models a scene as a tree of plain objects and turns each one into org.json objects. A scene
 * holds a Snapshot or a Template, chosen by codeFormat 1 or 2, plus lists of Triggers, Filters and
 * Executers, and each Executer holds Instructs. SceneBean.toJson walks down this tree and asks
 * each part for its own JSON. In each part, the op field decides which keys are written. Static
 * helpers find scenes by ID, name them with an ID fallback, and sort them by room, name and ID.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.center.command.KelvinActions;
import app.center.command.LightLevelActions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景
 */

@SuppressWarnings("WeakerAccess")
public class SceneBean {
    /**
     * 快照
     */
    public static class Snapshot {
        /**
         * The two-argument SceneBean constructor fills this from its id argument when codeFormat
         * is 1.
         */
        public int tTime;

        public Snapshot(int tTime) {
            this.tTime = tTime;
        }

        public int getTTime() {
            return tTime;
        }

        public void setTTime(int tTime) {
            this.tTime = tTime;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            // The checked JSONException is swallowed, and whatever object was built so far is
            // returned.
            try {
                object.put("tTime", tTime);
            } catch (JSONException e) {
            }

            return object;
        }
    }

    /**
     * 模板
     */
    public static class Template {
        public int id; // ID
        public int speed; // 速度
        public int loopTimes; // 循环次数
        public int loopInterval; // 循环间隔

        /**
         * Only the ID is set here; speed, loopTimes and loopInterval stay 0 until their setters
         * are called.
         */
        public Template(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public int getLoopInterval() {
            return loopInterval;
        }

        public int getLoopTimes() {
            return loopTimes;
        }

        public int getSpeed() {
            return speed;
        }

        public void setLoopInterval(int loopInterval) {
            this.loopInterval = loopInterval;
        }

        public void setLoopTimes(int loopTimes) {
            this.loopTimes = loopTimes;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            // All four fields are written on every call, zeros included.
            try {
                object.put("id", getId());
                object.put("speed", getSpeed());
                object.put("loopTimes", getLoopTimes());
                object.put("loopInterval", getLoopInterval());
            } catch (JSONException e) {
            }

            return object;
        }
    }

    /**
     * 触发器
     */
    public static class Trigger {
        /**
         * toJson treats 1 as a button trigger and 2 as an occupancy trigger.
         */
        public int op; // 触发操作码
        public String sn; // 设备序列号
        public int button; // 按钮位置
        public int occupied; // 是否占用
        public String name;  // 触发器名称

        public Trigger() {

        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            // sn and op are always put. Only op 1 adds button and only op 2 adds occupied; any
            // other op adds neither.
            try {
                object.put("sn", sn);
                object.put("op", op);
                if (op == 1) { // 按键触发
                    object.put("button", button);
                } else if (op == 2) { // 占用触发
                    object.put("occupied", occupied);
                } else {
                    // 未知
                }
            } catch (JSONException e) {
            }

            return object;
        }
    }

    /**
     * 过滤器
     */
    public static class Filter {
        /**
         * Time ranges kept as strings. There is no constructor, so the list is null until a caller
         * assigns one.
         */
        public List<String> time; // 时间段
    }

    /**
     * 执行器
     */
    public static class Executer {
        /**
         * Op 1 addresses one device by sn; op 2 addresses a subgroup by devType, room and
         * subgroup.
         */
        public int op; // 操作码
        public String sn; // 设备序列号
        public int devType; // 设备类型
        public int room; // 房间ID
        public int subgroup; // 分组ID
        public List<Instruct> instructs; // 指令

        /**
         * The parameter order (op, devType, sn, subgroup, room) differs from the field order, so
         * check the call sites when adding arguments. instructs starts empty.
         */
        public Executer(int op, int devType, String sn, int subgroup, int room) {
            this.op = op;
            this.devType = devType;
            this.sn = sn;
            this.subgroup = subgroup;
            this.room = room;

            instructs = new ArrayList<>();
        }

        public boolean isSameAs(Executer executer) {
            if (executer == null) return false;

            // Executers with different op codes never match.
            if (executer.getOp() != getOp()) {
                return false;
            }

            // Op 1 compares serial numbers, so this executer's sn must be non-null. Op 2 compares
            // device type and subgroup but not room, and instructs are never compared.
            if (getOp() == 1) { // 设备
                return (getSn().equals(executer.getSn()));
            } else if (getOp() == 2) { // 分组
                return ((getDevType() == executer.getDevType()) &&
                        (getSubgroup() == executer.getSubgroup()));
            }

            // Any other op is not equal even to an identical executer.
            return false;
        }

        public int getDevType() {
            return devType;
        }

        public List<Instruct> getInstructs() {
            return instructs;
        }

        public int getOp() {
            return op;
        }

        public int getRoom() {
            return room;
        }

        public String getSn() {
            return sn;
        }

        public int getSubgroup() {
            return subgroup;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        public void setOp(int op) {
            this.op = op;
        }

        public void setRoom(int room) {
            this.room = room;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setSubgroup(int subgroup) {
            this.subgroup = subgroup;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                // op comes first, then only the addressing keys for that op, then the instructs
                // array, which is written even when empty.
                object.put("op", getOp());
                if (getOp() == 1) { // 设备
                    object.put("sn", getSn());
                } else if (getOp() == 2) { // 分组
                    object.put("devType", getDevType());
                    object.put("room", getRoom());
                    object.put("subgroup", getSubgroup());
                } else {
                    // 未知
                }

                JSONArray instructs = new JSONArray();
                for (Instruct instruct : getInstructs()) {
                    instructs.put(instruct.toJson());
                }
                object.put("instructs", instructs);
            } catch (JSONException e) {
            }

            return object;
        }
    }

    /**
     * 指令
     */
    public static class Instruct {
        public int op; // 操作码
        public int delay; // 延迟时间
        public int level; // 亮度值
        public int tTime; // 渐变时间
        public int kelvin; // 色温值
        public int rgb; // RGB值
        public int button; // 按钮位置
        public int state; // 按键状态
        public int on; // 开关状态
        public int scene; // 场景
        public int power; // 功率
        public int loop; // 循环次数
        public int times; // 执行次数
        public int openedPercent; // 打开百分比
        /**
         * -1 means nothing is playing; getName and toJson use this value to drop the song name.
         */
        public int play = -1; // 播放花样
        public String name; // 歌曲名称
        public int shiftTime; // 延时开关时间
        /**
         * setVolume stores this as a fraction from 0 to 1.
         */
        public double volume; // 音量百分比
        public String v; // 语音内容

        /**
         * Sets a starting op from the product type: 1 gives op 4, 2 gives op 3 with button 0, 3
         * gives op 8 at 100 percent open, 5 gives op 12 with play -1 and an empty name, and 6
         * gives op 16 with empty text. Other types leave op at 0, for which toJson writes only op
         * and delay.
         */
        public Instruct(int productType) {
            // 按设备类型设置默认指令
            if (productType == 1) {
                this.op = 4;
            } else if (productType == 2) {
                this.op = 3;
                this.button = 0;
            } else if (productType == 3) {
                this.op = 8;
                this.openedPercent = 100;
            } else if (productType == 5) {
                this.op = 12;
                this.play = -1;
                this.name = "";
            } else if (productType == 6) {
                this.op = 16;
                this.v = "";
            } else {
                // 未知
            }
        }

        public int getButton() {
            return button;
        }

        public int getDelay() {
            return delay;
        }

        public int getKelvin() {
            // The stored value is passed through KelvinActions.clampKelvin on every read, so
            // toJson sends that result rather than the raw field.
            return KelvinActions.clampKelvin(kelvin);
        }

        public int getLevel() {
            // Every read goes through LightLevelActions.clampRaw; the raw field itself is kept as
            // set.
            return LightLevelActions.clampRaw(level);
        }

        public int getLoop() {
            return loop;
        }

        public String getName() {
            // While play is -1 the name reads as empty, whatever the field holds.
            return (play == -1) ? "" : name;
        }

        public int getOn() {
            return on;
        }

        public int getOp() {
            return op;
        }

        public int getOpenedPercent() {
            return openedPercent;
        }

        public int getPlay() {
            return play;
        }

        public int getPower() {
            return power;
        }

        public int getRgb() {
            return rgb;
        }

        public int getScene() {
            return scene;
        }

        public int getShiftTime() {
            return shiftTime;
        }

        public int getState() {
            return state;
        }

        public int getTimes() {
            return times;
        }

        public String getText() {
            // Null text reads as an empty string, so op 16 always serialises a string.
            return (v == null) ? "" : v;
        }

        public double getVolume() {
            return volume;
        }

        public int getTTime() {
            return tTime;
        }

        public boolean isStateOn() {
            return (state == 1);
        }

        public boolean isOn() {
            return on == 1;
        }

        public boolean isPowerOn() {
            return (power == 1);
        }

        public void setButton(int button) {
            this.button = button;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setKelvin(int kelvin) {
            this.kelvin = kelvin;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setLoop(int loop) {
            this.loop = loop;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOn(int on) {
            this.on = on;
        }

        public void setOp(int op) {
            this.op = op;
        }

        public void setOpenedPercent(int openedPercent) {
            // Clamps into 0..100: -5 is stored as 0 and 130 as 100.
            if (openedPercent < 0) {
                openedPercent = 0;
            } else if (openedPercent > 100) {
                openedPercent = 100;
            } else {
                // nothing
            }

            this.openedPercent = openedPercent;
        }

        public void setPlay(int play) {
            this.play = play;
        }

        public void setPower(int power) {
            this.power = power;
        }

        public void setRgb(int rgb) {
            this.rgb = rgb;
        }

        public void setScene(int scene) {

            this.scene = scene;
        }

        public void setShiftTime(int shiftTime) {
            // Clamps into 0..65535: 70000 is stored as 65535 and -1 as 0.
            if (shiftTime > 0xFFFF) {
                shiftTime = 0xFFFF;
            } else if (shiftTime < 0) {
                shiftTime = 0;
            } else {
                // nothing
            }

            this.shiftTime = shiftTime;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setTimes(int times) {
            this.times = times;
        }

        public void setText(String text) {
            this.v = text;
        }

        public void setVolume(double volume) {
            // Values below 0 become 0, and anything above the float 0.999 snaps to exactly 1. For
            // example, 0.9995 becomes 1, while 0.5 is kept.
            if (volume < 0) {
                volume = 0;
            } else if (volume > 0.999f) {
                volume = 1;
            } else {
                // nothing
            }

            this.volume = volume;
        }

        public void setTTime(int tTime) {
            this.tTime = tTime;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("op", getOp());
                // delay is written only when positive, so 0 and negative delays leave the key out.
                if (getDelay() > 0) {
                    object.put("delay", getDelay());
                }
                // The switch adds the keys that belong to this op; ops not listed here produce
                // only op and delay.
                switch (getOp()) {
                    case 4: {
                        object.put("on", getOn());
                        // For ops 4 to 7, tTime is added only when positive, the same as delay.
                        if (getTTime() > 0) {
                            object.put("tTime", getTTime());
                        }
                    }
                    break;
                    case 5: {
                        object.put("level", getLevel());
                        if (getTTime() > 0) {
                            object.put("tTime", getTTime());
                        }
                    }
                    break;
                    case 6: {
                        object.put("kelvin", getKelvin());
                        if (getTTime() > 0) {
                            object.put("tTime", getTTime());
                        }
                    }
                    break;
                    case 7: {
                        object.put("rgb", getRgb());
                        if (getTTime() > 0) {
                            object.put("tTime", getTTime());
                        }
                    }
                    break;
                    case 1: {
                        object.put("loop", getLoop());
                        // times is written only when positive, while loop is always written.
                        if (getTimes() > 0) {
                            object.put("times", getTimes());
                        }
                    }
                    break;
                    case 3: {
                        object.put("button", getButton());
                        object.put("state", getState());
                    }
                    break;
                    case 2: {
                        object.put("scene", getScene());
                    }
                    break;
                    case 9: {
                        object.put("power", getPower());
                    }
                    break;
                    case 8: {
                        object.put("openedPercent", getOpenedPercent());
                    }
                    break;
                    case 13: {
                        object.put("shiftTime", getShiftTime());
                    }
                    break;
                    case 12: {
                        object.put("play", getPlay());
                        // The song name is sent only while something is set to play.
                        if (getPlay() != -1) {
                            object.put("name", getName());
                        }
                    }
                    break;
                    case 14: {
                        object.put("volume", getVolume());
                    }
                    break;
                    case 16: {
                        object.put("v", getText());
                    }
                    break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // On failure the partly built object is still returned.
                e.printStackTrace();
            }

            return object;
        }

        /**
         * Copies every field one by one, and a null argument throws. Any field added to Instruct
         * must also be copied here or it is lost on copy.
         */
        public void assignFrom(Instruct instruct) {
            op = instruct.op;
            delay = instruct.delay;
            level = instruct.level;
            tTime = instruct.tTime;
            kelvin = instruct.kelvin;
            rgb = instruct.rgb;
            button = instruct.button;
            state = instruct.state;
            on = instruct.on;
            scene = instruct.scene;
            power = instruct.power;
            loop = instruct.loop;
            times = instruct.times;
            openedPercent = instruct.openedPercent;
            play = instruct.play;
            name = instruct.name;
            shiftTime = instruct.shiftTime;
            volume = instruct.volume;
            v = instruct.v;
        }
    }

    /**
     * 查找指定ID场景
     *
     * @param scenes 所有场景
     * @param id     场景ID
     * @return 指定场景，找不到时为null
     */
    public static SceneBean findById(List<SceneBean> scenes, int id) {
        // A null list finds nothing.
        if (scenes == null) return null;

        for (SceneBean scene : scenes) {
            if (scene.hasId(id)) {
                return scene;
            }
        }

        return null;
    }

    /**
     * 获取场景名称
     *
     * @param id 场景ID
     * @return 场景名称
     */
    public static String getNameById(List<SceneBean> scenes, int id) {
        SceneBean scene = findById(scenes, id);
        // An unknown scene shows as its ID, e.g. "42".
        return (scene == null) ? (id + "") : scene.getName();
    }

    /**
     * 判断是否为有效ID
     *
     * @param id 待判断的ID
     * @return 有效ID
     */
    public static boolean isValidId(int id) {
        // Any positive ID counts; unlike rooms and subgroups there is no upper bound.
        return id > 0;
    }

    /**
     * 场景排序比较器：按房间、名称、ID排序
     */
    public static int compareScenes(SceneBean lb, SceneBean rb) {
        // Orders by room ascending, then by name with String.compareTo, then by ID ascending;
        // rooms 2 and 5 give -3. Both names must be non-null, and the name comparison is
        // case-sensitive.
        if (lb.getRoom() != rb.getRoom()) {
            return lb.getRoom() - rb.getRoom();
        } else if (!lb.getName().equals(rb.getName())) {
            return lb.getName().compareTo(rb.getName());
        } else {
            return lb.getId() - rb.getId();
        }
    }

    /**
     * 对场景排序
     *
     * @param scenes 场景
     */
    public static void sortScenes(List<SceneBean> scenes) {
        // Sorts the caller's list in place. Collections.sort is stable, so fully equal scenes keep
        // their order.
        Collections.sort(scenes, (lb, rb) -> compareScenes(lb, rb));
    }

    public int id; // ID
    /**
     * The default 0 is the same ID that PlaceSettingsBean uses for its "all rooms" entry.
     */
    public int room = 0; // 房间
    public String name; // 名称
    public int enable; // 启用
    public int execMode; // 执行方式
    public int codeFormat; // 码格式
    public Snapshot snapshot; // 快照
    public Template template; // 模板
    public List<Trigger> triggers; // 触发器
    public List<Filter> filters; // 过滤器
    public List<Executer> executers; // 执行器
    public int nameId;
    public int custom;

    /**
     * Lists start empty so toJson and clearInstructs can iterate without null checks; snapshot and
     * template stay null.
     */
    public SceneBean() {
        triggers = new ArrayList<>();
        filters = new ArrayList<>();
        executers = new ArrayList<>();
    }

    /**
     * codeFormat 1 creates a Snapshot and 2 a Template, both from the id argument. The scene's own
     * id field stays 0, so isSaved is false until setId is called.
     */
    public SceneBean(int codeFormat, int id) {
        this();

        this.codeFormat = codeFormat;
        if (codeFormat == 1) { // 快照
            snapshot = new Snapshot(id);
        } else if (codeFormat == 2) { // 模板
            template = new Template(id);
        } else {
            // 未知
        }
    }

    /**
     * 清除指令
     */
    public void clearInstructs() {
        // Empties every executer's instruct list but keeps the executers themselves; null lists
        // are skipped.
        if (this.executers == null) return;
        for (Executer ex : executers) {
            if (ex.getInstructs() == null) continue;
            ex.getInstructs().clear();
        }
    }

    /**
     * 判断是否指定ID
     *
     * @param id ID
     * @return 是否指定ID
     */
    public boolean hasId(int id) {
        return this.id == id;
    }

    public boolean isSameJson(JSONObject json) {
        if (json == null) return false;

        // Compares the two objects as text, so they match only when both serialise to exactly the
        // same string.
        return json.toString().equals(this.toJson().toString());
    }

    public int getCodeFormat() {
        return codeFormat;
    }

    public int getEnable() {
        return enable;
    }

    public int getExecMode() {
        return execMode;
    }

    public List<Executer> getExecuters() {
        return executers;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRoom() {
        return room;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public int getSnapshotTime() {
        // Returns 0 when there is no snapshot, such as for a template scene.
        return snapshot == null ? 0 : snapshot.getTTime();
    }

    public Template getTemplate() {
        return template;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public boolean isEnabled() {
        return (enable == 1);
    }

    public boolean isSaved() {
        // A scene counts as saved once it has a positive ID; new scenes start at 0.
        return id > 0;
    }

    @Override
    public String toString() {
        // Room 3 and name "Home" give "3:Home".
        return "" + room + ":" + name;
    }

    public void setEnable(boolean enabled) {
        // Stored as 1 or 0, the form that isEnabled checks and toJson writes.
        this.enable = enabled ? 1 : 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", getId());
            object.put("room", getRoom());
            object.put("name", getName());
            object.put("enable", getEnable());
            object.put("execMode", getExecMode());
            object.put("codeFormat", getCodeFormat());
            // A nested block is written only when codeFormat selects it and the object exists, so
            // a format-2 scene never emits a snapshot.
            if ((getCodeFormat() == 1) && (getSnapshot() != null)) {
                object.put("snapshot", getSnapshot().toJson());
            }
            if ((getCodeFormat() == 2) && (getTemplate() != null)) {
                object.put("template", getTemplate().toJson());
            }
            // Triggers and executers are always written as arrays, even when empty.
            JSONArray triggers = new JSONArray();
            for (Trigger trigger : getTriggers()) {
                triggers.put(trigger.toJson());
            }
            JSONArray executers = new JSONArray();
            for (Executer executer : getExecuters()) {
                executers.put(executer.toJson());
            }

            object.put("triggers", triggers);
            object.put("executers", executers);
        } catch (JSONException e) {
            // On failure the partly built object is returned.
            e.printStackTrace();
        }

        return object;
    }

}
