package cn.soltera.app.android.marshmallow_home.bean;

public class MqttDiscoveryBean {
    public int act;
    public String host;
    public String place;
    public int port;
    public String protocol;
    public String username;

    public String toUrl() {
        return protocol + "://" + host + ":" + port;
    }
}
