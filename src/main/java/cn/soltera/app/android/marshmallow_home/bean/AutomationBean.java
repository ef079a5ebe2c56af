/*
 * Holds an automation rule: an id, a name, an expression string, a state value, and two lists of
 * Trigger objects, all of which can be written out as one JSONObject. AutomationBean.toJson nests
 * each Trigger.toJson, and Trigger.toJson nests CronTime.toJson for timer types, so one call
 * builds the whole tree. Trigger also serves screens that edit a rule: it lists which attributes a
 * device supports and which comparison operators fit an attribute, and it turns codes and values
 * into localized text through a Context. equalsJson is built on toJson, so any change to the key
 * layout changes how equality is judged.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.content.Context;

import cn.myzm.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import app.center.command.LightLevelActions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationBean {
    public static final String EXPRESSION_AND = "&";
    public static final String EXPRESSION_OR = "|";
    /**
     * An id of 0 marks a rule that has no id yet; the no-argument constructor uses it and hasId
     * tests against it.
     */
    private static final int ID_NONE = 0;
    /**
     * s is what getState returns and is written under key "s"; t and c are the lists returned by
     * getTriggers and getConditions, written as arrays "t" and "c".
     */
    public int s;
    public List<Trigger> t = new ArrayList<>();
    public List<Trigger> c = new ArrayList<>();
    public int id;
    public String name;
    /**
     * Starts as EXPRESSION_AND and is written under key "e" as stored; setExpression accepts any
     * string.
     */
    public String e;

    public AutomationBean() {
        this(ID_NONE);
    }

    public AutomationBean(int id) {
        this.id = id;
        // Starting with an empty name means getName does not return null unless setName(null) is
        // called.
        name = "";
        e = EXPRESSION_AND;
    }

    /**
     * Compares text rather than structure: both sides go through toString, so the result depends
     * on key order and number formatting as well as on the values; a null argument gives false.
     */
    public boolean equalsJson(JSONObject json) {
        if (null == json) return false;
        return json.toString().equals(this.toJson().toString());
    }

    public List<Trigger> getConditions() {
        return c;
    }

    public int getConditionCount() {
        // A null list counts as 0 instead of throwing.
        return c == null ? 0 : c.size();
    }

    public String getExpression() {
        return e;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return s;
    }

    public List<Trigger> getTriggers() {
        return t;
    }

    public int getTriggerCount() {
        return t == null ? 0 : t.size();
    }

    public boolean hasId() {
        return id != ID_NONE;
    }

    public void setExpression(String expression) {
        this.e = expression;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.s = state;
    }

    /**
     * Writes keys id, name, e, t, c and s in that order, with each array keeping the order of its
     * list and each element built by Trigger.toJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("name", getName());
            json.put("e", getExpression());

            JSONArray arrTriggers = new JSONArray();
            for (AutomationBean.Trigger trigger : getTriggers()) {
                arrTriggers.put(trigger.toJson());
            }
            json.put("t", arrTriggers);

            JSONArray arrConditions = new JSONArray();
            for (AutomationBean.Trigger condition : getConditions()) {
                arrConditions.put(condition.toJson());
            }
            json.put("c", arrConditions);

            json.put("s", getState());

        } catch (JSONException e) {
            // A failing put is only printed, and the object built so far is returned, so any keys
            // after the failure are missing.
            e.printStackTrace();
        }
        return json;
    }

    public static class CronTime {
        public int m;
        public int h;
        public int d;
        /**
         * n starts at -2, the same value as CRON_TIME_PER_WEEK, while m, h and d start at 0.
         */
        public int n = -2;

        public static final int CRON_TIME_PER_DAY = -1;
        public static final int CRON_TIME_PER_MONTH = -1;
        public static final int CRON_TIME_PER_WEEK = -2;

        /**
         * start must not be null; the four ints are copied, so later changes to start do not reach
         * this object.
         */
        public void copyFrom(CronTime start) {
            this.m = start.m;
            this.h = start.h;
            this.d = start.d;
            this.n = start.n;
        }

        public int getDay() {
            return d;
        }

        public int getHour() {
            return h;
        }

        public int getMinute() {
            return m;
        }

        public int getWeek() {
            return n;
        }

        public void setDay(int day) {
            this.d = day;
        }

        public void setHour(int hour) {
            this.h = hour;
        }

        public void setMinute(int minute) {
            this.m = minute;
        }

        public void setWeek(int week) {
            this.n = week;
        }

        /**
         * Each call writes all four keys n, d, h and m, negative values included.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("n", getWeek());
                json.put("d", getDay());
                json.put("h", getHour());
                json.put("m", getMinute());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public static class Trigger {
        /**
         * The type decides which fields toJson writes: both timer types use s, TYPE_TIMER2 adds e,
         * TYPE_DEV uses sn, TYPE_DEV_GROUP uses d, r and g, and both device types add a, o and v.
         */
        public static final int TYPE_TIMER = 1;
        public static final int TYPE_TIMER2 = 2;
        public static final int TYPE_DEV = 3;
        public static final int TYPE_DEV_GROUP = 4;

        /**
         * Attribute codes stored in a; DEV_ATTR_ON and DEV_ATTR_OCCUPY are the ones isAttrBinary
         * treats as binary.
         */
        public static final int DEV_ATTR_LEVEL = 11;
        public static final int DEV_ATTR_ON = 10;
        public static final int DEV_ATTR_LUX = 14;
        public static final int DEV_ATTR_OCCUPY = 15;

        public static final int DEV_OP_LT = 1;
        public static final int DEV_OP_LE = 2;
        public static final int DEV_OP_EQ = 3;
        public static final int DEV_OP_GE = 4;
        public static final int DEV_OP_GT = 5;
        public static final int DEV_OP_NE = 6;
        /**
         * getOperators returns this array, in this order, for attributes that are not binary.
         */
        public static final int[] DEV_OP_ALL = new int[]{DEV_OP_LT, DEV_OP_LE, DEV_OP_EQ, DEV_OP_GE, DEV_OP_GT, DEV_OP_NE};

        public int t;

        /**
         * Both CronTime fields start non-null, so toJson can call s.toJson and e.toJson without a
         * check unless a setter or copyFrom stores null.
         */
        public CronTime s = new CronTime();

        public CronTime e = new CronTime();

        public String sn;

        public int d;

        public int r;

        public int g;

        public int a;

        public int o;

        public double v;

        public Trigger(int type) {
            this.t = type;
        }

        /**
         * An unknown code falls back to the number as text; for example, 12 gives "12".
         */
        public static String getAttrName(Context context, int attr) {
            switch (attr) {
                case DEV_ATTR_LEVEL:
                    return context.getString(R.string.attr_level);
                case DEV_ATTR_ON:
                    return context.getString(R.string.attr_on);
                case DEV_ATTR_LUX:
                    return context.getString(R.string.attr_lux);
                case DEV_ATTR_OCCUPY:
                    return context.getString(R.string.attr_occupy);
                default:
                    return attr + "";
            }
        }

        /**
         * Uses the same fallback as getAttrName, so an unknown operator such as 9 is shown as "9".
         */
        public static String getOperatorName(Context context, int operator) {
            switch (operator) {
                case DEV_OP_LT:
                    return context.getString(R.string.automation_add_op_1); // <
                case DEV_OP_LE:
                    return context.getString(R.string.automation_add_op_2); // <=
                case DEV_OP_EQ:
                    return context.getString(R.string.automation_add_op_3); // ==
                case DEV_OP_GE:
                    return context.getString(R.string.automation_add_op_4);
                case DEV_OP_GT:
                    return context.getString(R.string.automation_add_op_5);
                case DEV_OP_NE:
                    return context.getString(R.string.automation_add_op_6); // !=
                default:
                    return operator + "";
            }
        }

        public void setSerialNumber(String serialNumber) {
            this.sn = serialNumber;
        }

        /**
         * Stores the given reference rather than copying into the existing CronTime, unlike
         * copyFrom.
         */
        public void setStartTime(CronTime startTime) {
            this.s = startTime;
        }

        public void setValue(double value) {
            this.v = value;
        }

        public void setType(int type) {
            this.t = type;
        }

        /**
         * Only the keys for this trigger's type are written, so a type outside 1 to 4 yields just
         * the "t" key.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("t", this.t);

                if (this.t == TYPE_TIMER || this.t == TYPE_TIMER2)
                    json.put("s", s.toJson());

                if (this.t == TYPE_TIMER2)
                    json.put("e", this.e.toJson());

                if (this.t == TYPE_DEV) json.put("sn", getSerialNumber());

                if (this.t == TYPE_DEV_GROUP) {
                    json.put("d", getDeviceId());
                    json.put("r", getRoom());
                    json.put("g", getGroupId());
                }

                if (this.t == TYPE_DEV || this.t == TYPE_DEV_GROUP) {
                    json.put("a", getAttr());
                    json.put("o", getOperator());

                    double value = getValue();
                    // Binary attributes are reduced to 0 or 1 before writing; with a set to
                    // DEV_ATTR_ON, a value of 0.5 is written as 1, and 0 or -3 is written as 0.
                    if (isAttrBinary()) value = isPositive(value) ? 1 : 0;
                    json.put("v", value);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * When both sides hold a CronTime, the values are copied into the existing object, so
         * outside references to this trigger's s or e stay valid. If either side is null, this
         * trigger takes the other's reference, and both triggers then share that CronTime or both
         * hold null.
         */
        public void copyFrom(Trigger trigger) {
            t = trigger.t;

            if (null != s && null != trigger.s) {
                s.copyFrom(trigger.s);
            } else {
                s = trigger.s;
            }

            if (null != e && null != trigger.e) {
                e.copyFrom(trigger.e);
            } else {
                e = trigger.e;
            }

            sn = trigger.sn;
            d = trigger.d;
            r = trigger.r;
            g = trigger.g;

            a = trigger.a;
            o = trigger.o;
            v = trigger.v;
        }

        public int getAttr() {
            return a;
        }

        /**
         * Works out the device type: for TYPE_DEV_GROUP the field d is used directly, and for
         * TYPE_DEV the device whose serial number matches sn is looked up in dataList. Any other
         * type, or a failed lookup, leaves -1 and yields an empty array.
         */
        public int[] resolveAttrs(List<DeviceBean> dataList) {
            int devType = -1;
            if (this.t == TYPE_DEV_GROUP) {
                devType = d;
            } else if (this.t == TYPE_DEV) {
                DeviceBean device = DeviceBean.findBySn(dataList, sn);
                if (device != null) {
                    devType = device.getDevType();
                    device.getIModel();
                }
            }
            // device type 1 offers level and on/off, type 7 offers occupancy
            if (devType == 1) {
                return new int[]{DEV_ATTR_LEVEL, DEV_ATTR_ON};
            } else if (devType == 7) {
                return new int[]{DEV_ATTR_OCCUPY};
            } else {
                // An empty array makes matchesAttr return false for every attribute.
                return new int[]{};
            }
        }

        public int getDeviceId() {
            return d;
        }

        public CronTime getEndTime() {
            return e;
        }

        public int getGroupId() {
            return g;
        }

        public int getOperator() {
            return o;
        }

        public int[] getOperators() {
            // Binary attributes allow only DEV_OP_EQ; otherwise the shared static DEV_OP_ALL array
            // itself is returned, so callers must not modify it.
            return isAttrBinary() ? new int[]{DEV_OP_EQ} : DEV_OP_ALL;
        }

        public int getRoom() {
            return r;
        }

        public String getSerialNumber() {
            return sn;
        }

        public CronTime getStartTime() {
            return s;
        }

        public double getValue() {
            return v;
        }

        /**
         * Attributes other than ON, LEVEL and OCCUPY, DEV_ATTR_LUX included, are shown as an empty
         * string; level formatting is left to LightLevelActions.formatPercent.
         */
        public String getDisplayValue(Context context) {
            if (getAttr() == DEV_ATTR_ON) {
                return isPositive(getValue()) ? context.getString(R.string.attr_on_true) :
                        context.getString(R.string.attr_on_false);
            } else if (getAttr() == DEV_ATTR_LEVEL) {
                return LightLevelActions.formatPercent(getValue());
            } else if (getAttr() == DEV_ATTR_OCCUPY) {
                return isPositive(getValue()) ? context.getString(R.string.attr_occupy_true) :
                        context.getString(R.string.attr_occupy_false);
            }
            return "";
        }

        public int getType() {
            return t;
        }

        /**
         * This one test drives both the operator list in getOperators and the 0/1 reduction in
         * toJson.
         */
        public boolean isAttrBinary() {
            return getAttr() == DEV_ATTR_ON || getAttr() == DEV_ATTR_OCCUPY;
        }

        /**
         * True only when a is among the attributes resolveAttrs gives for this trigger; on a
         * device of type 7, for example, only DEV_ATTR_OCCUPY matches.
         */
        public boolean matchesAttr(List<DeviceBean> dataList) {
            int[] supportedAttrs = resolveAttrs(dataList);
            for (int attr : supportedAttrs) {
                if (attr == getAttr()) return true;
            }
            return false;
        }

        public boolean matchesOperator(List<DeviceBean> dataList) {
            // o is checked against getOperators, so with a binary attribute every operator except
            // DEV_OP_EQ fails.
            int[] supportedOps = getOperators();
            for (int op : supportedOps) {
                if (op == getOperator()) return true;
            }
            return false;
        }

        public void setAttr(int attr) {
            this.a = attr;
        }

        public void setDeviceId(int deviceId) {
            this.d = deviceId;
        }

        public void setStartCron(CronTime startTime) {
            this.s = startTime;
        }

        public void setGroupId(int groupId) {
            this.g = groupId;
        }

        public void setOperator(int operator) {
            this.o = operator;
        }

        public void setRoom(int room) {
            this.r = room;
        }

        /**
         * Strictly greater than zero, so 0, negative values and NaN all give false.
         */
        public static boolean isPositive(double value) {
            return value > 0;
        }
    }
}
