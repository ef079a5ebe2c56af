/*
 * Builds the JSON text for Bluetooth provisioning messages. One is a gateway configuration message
 * carrying role, room, network mode and optional place and Wi-Fi blocks; the other is a
 * network-mode change request. buildNetworkRequest takes its sequence number from nextSeq, a
 * process-wide counter, while buildConfig uses the caller's task number.
 */
package app.center.command;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙配网消息助手类，生成写入GATT特征值的JSON文本
 */
public class ProtocolHelper {

    private static int seq = 0;

    /**
     * 返回进程内唯一的递增序号
     */
    public static synchronized int nextSeq() {
        // After Integer.MAX_VALUE the counter restarts, so the next value is 1 and 0 is never
        // returned. synchronized keeps concurrent callers from getting the same number.
        if (seq == Integer.MAX_VALUE)
            seq = 0;
        return ++seq;
    }

    /**
     * 网关配置消息
     *
     * @param mode        0 主网关, 1 从网关
     * @param roomId      房间
     * @param networkMode 联网方式
     * @param ssid        WiFi名称
     * @param password    WiFi密码，仅networkMode为1时有值
     * @param place       住宅
     * @param taskSeq     任务序号，回复中原样带回
     */
    public static String buildConfig(int mode, int roomId, int networkMode, String ssid, String password, PlaceInfoBean place, int taskSeq) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("seq", taskSeq);
            jsonObject.put("mode", mode);
            jsonObject.put("room", roomId);
            jsonObject.put("network", networkMode);
            if (place != null) {
                JSONObject placeJso = new JSONObject();
                placeJso.put("id", place.getEnvKey());
                // Concatenating with "" sends the MQTT id as a JSON string rather than a number.
                placeJso.put("addr", place.getMqttId() + "");
                placeJso.put("admin", place.getToken());
                placeJso.put("name", place.getEnvName());
                jsonObject.put("place", placeJso);
            }
            // The wifi block appears only with a non-empty ssid. pwd is put as given, and a null
            // value removes the key, so a null password leaves pwd out.
            if (!TextUtils.isEmpty(ssid)) {
                JSONObject wifiJso = new JSONObject();
                wifiJso.put("ssid", ssid);
                wifiJso.put("pwd", password);
                jsonObject.put("wifi", wifiJso);
            }
        } catch (JSONException e) {
            // A JSONException only logs; the returned text then holds the fields added before the
            // failure.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 网络模式修改消息
     *
     * @param mode 1 WiFi, 2 AP, 4 有线网络
     */
    public static String buildNetworkRequest(String sn, int mode, String ssid, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("seq", nextSeq());
            jsonObject.put("sn", sn);
            jsonObject.put("mode", mode);
            jsonObject.put("ssid", ssid);
            jsonObject.put("pwd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
