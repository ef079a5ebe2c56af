/*
 * Represents one numbered configuration item with a name (n), a description (d) and a status (s),
 * and turns lists of them into JSON arrays. Getters return empty strings for missing text. toJson
 * writes only the fields that carry meaning, omitting the id unless positive and the status unless
 * enabled.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtConfigBean {
    /**
     * The initial -1 is overwritten by the only constructor; ids of 0 or below count as invalid
     * and are left out of toJson.
     */
    private int id = -1;
    private int s;
    private String n;
    private String d;

    public ExtConfigBean(int id, String name, String desc, int status) {
        this.id = id;
        this.n = name;
        this.d = desc;
        this.s = status;
    }

    /**
     * Keeps list order; configs must not be null.
     */
    public static JSONArray toJsonArray(List<ExtConfigBean> configs) {
        JSONArray result = new JSONArray();
        for (ExtConfigBean config : configs) {
            result.put(config.toJson());
        }
        return result;
    }

    /**
     * A null list yields false; otherwise it scans for the first equal id.
     */
    public static boolean containsId(List<ExtConfigBean> configs, int id) {
        if (configs == null) {
            return false;
        } else {
            for (ExtConfigBean config : configs) {
                if (config.getId() == id) {
                    return true;
                }
            }
            return false;
        }
    }

    public String getDesc() {
        return d == null ? "" : d;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return n == null ? "" : n;
    }

    /**
     * Only status 1 counts as enabled.
     */
    public boolean isEnabled() {
        return s == 1;
    }

    /**
     * Requires a positive id plus a non-empty name and description.
     */
    public boolean isValid() {
        return id > 0 && (!TextUtils.isEmpty(n)) && (!TextUtils.isEmpty(d));
    }

    public void setDesc(String desc) {
        this.d = desc;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.n = name;
    }

    public void setStatus(int status) {
        this.s = status;
    }

    /**
     * Omits id when it is 0 or below, and s unless it is 1. A null n or d leaves its key out,
     * since JSONObject.put removes the key for a null value. Any JSONException is ignored and the
     * partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if (id > 0) {
                result.put("id", id);
            }

            result.put("n", n);
            result.put("d", d);

            if (isEnabled()) {
                result.put("s", s);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
