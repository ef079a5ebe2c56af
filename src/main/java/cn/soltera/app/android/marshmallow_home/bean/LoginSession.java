/*
 * Holds a login session's id, user info and MQTT id, stamped with format version 3 at
 * construction. isVersionValid reports false for an instance whose version field holds any other
 * value.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class LoginSession {

    private static final int VERSION = 3;

    private String sessionId;
    private long mqttId;
    private UserInfoBean userInfo;
    private int version;

    public LoginSession(String sessionId, UserInfoBean userInfo, long mqttId) {
        this.sessionId = sessionId;
        this.userInfo = userInfo;
        this.mqttId = mqttId;
        this.version = VERSION;
    }

    public long getMqttId() {
        return mqttId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public boolean isVersionValid() {
        return version == VERSION;
    }
}
