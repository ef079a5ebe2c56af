/*
 * Holds a user's account fields as public members, with getters only for the id and nickname.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class UserInfoBean {
    public long id;
    public String userKey;
    public String username;
    public String nickName;
    public String phone;
    public String email;

    public long getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }
}
