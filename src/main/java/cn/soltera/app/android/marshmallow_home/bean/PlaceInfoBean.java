/*
 * Holds one place's ids, timestamps, flags, keys and token, with getters that map a null token or
 * userKey to an empty string.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class PlaceInfoBean {
    public int id;
    public long mqttId;
    public long createTime;
    public long updateTime;
    public boolean isAdmin;
    public boolean isDelete;
    public String envName;
    public String envKey;
    public String userKey;
    public String token;

    /**
     * Compares id, envKey, userKey, token, envName, both flags and both timestamps, but not
     * mqttId. Token and userKey treat null as empty, while the argument's envKey and envName must
     * be non-null or the call throws.
     */
    public boolean isSameAs(PlaceInfoBean another) {
        return another.id == id
                && another.envKey.equals(envKey)
                && another.getUserKey().equals(getUserKey())
                && another.getToken().equals(getToken())
                && another.envName.equals(envName)
                && another.isAdmin == isAdmin
                && another.isDelete == isDelete
                && another.createTime == createTime
                && another.updateTime == updateTime;
    }

    public String getEnvKey() {
        return envKey;
    }

    public long getMqttId() {
        return mqttId;
    }

    public String getEnvName() {
        return envName;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    public String getUserKey() {
        return userKey == null ? "" : userKey;
    }
}
