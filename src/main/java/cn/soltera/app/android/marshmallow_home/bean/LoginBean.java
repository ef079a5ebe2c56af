/*
 * Public holder for a login result's session id, MQTT id, user info and image-code flag.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class LoginBean {
    public long mqttId;
    public boolean imageCode;
    public String sessionId;
    public UserInfoBean userInfo;
}
