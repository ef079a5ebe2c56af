/*
 * Models one voice command entry and its reply, and turns single entries or lists of them into
 * org.json objects for sending. toJson reads the text fields through the null-safe getters, so
 * they are never written as JSON null. toJsonArray maps each entry through toJson and keeps the
 * list order.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceBean {
    private int enable;
    private int id;
    private String text;
    private int rspId;
    private String rspText;
    private int type;
    private int sceneId;

    public static JSONArray toJsonArray(List<VoiceBean> cmds) {
        JSONArray result = new JSONArray();
        for (VoiceBean cmd : cmds) {
            result.put(cmd.toJson());
        }
        return result;
    }

    public int getEnable() {
        return enable;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        // A null text becomes an empty string, so toJson always writes a string for the text key.
        return text == null ? "" : text;
    }

    public int getRspId() {
        return rspId;
    }

    public String getRspText() {
        return rspText == null ? "" : rspText;
    }

    public int getType() {
        return type;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRspText(String rspText) {
        this.rspText = rspText;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("enable", enable);
            result.put("id", id);
            result.put("text", getText());
            result.put("rspId", rspId);
            result.put("rspText", getRspText());
            result.put("type", type);
            // sceneId is written only when type is 1; for any other type the key is left out, even
            // if sceneId was set.
            if (type == 1) {
                result.put("sceneId", sceneId);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
