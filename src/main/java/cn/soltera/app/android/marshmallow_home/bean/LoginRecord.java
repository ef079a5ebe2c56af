package cn.soltera.app.android.marshmallow_home.bean;

import util.CipherUtil;
import util.Codec;

public class LoginRecord {

    private static final String TAG = "LoginRecord";

    private String loginName;
    private String password;

    public LoginRecord(String loginName, String password) {
        this.loginName = loginName;
        setPassword(password);
    }

    public final byte[] toKeyBytes(String loginName) {
        byte[] key = new byte[16];

        byte[] loginNameBytes = loginName.getBytes();
        for (int i = 0; i < 16; i++) {
            if (i < loginNameBytes.length) {
                key[i] = loginNameBytes[i];
            } else {
                key[i] = (byte) i;
            }
        }

        return key;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String decryptPassword() {
        byte[] encryptedPassword = Codec.decode(password);
        byte[] encryptedPwd = CipherUtil.decrypt(encryptedPassword, toKeyBytes(loginName), "AES/ECB/PKCS5Padding", null);
        return Codec.newString(encryptedPwd, "UTF-8");
    }

    public void setPassword(String orgPassword) {
        byte[] encryptedPwd = CipherUtil.encrypt(orgPassword.getBytes(), toKeyBytes(loginName), "AES/ECB/PKCS5Padding", null);
        this.password = Codec.encode(encryptedPwd);
    }
}
