/*
 * Stores a login name together with its password in encrypted form. setPassword AES-encrypts with
 * ECB and PKCS5 padding, then Base64-encodes the result, and decryptPassword reverses both steps.
 * The 16-byte key is built from the login name, so the name must be set before the password.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.EncryptUtils;

public class LoginRecord {

    private static final String TAG = "LoginRecord";

    private String loginName;
    /**
     * Holds the Base64 ciphertext, never the plain text; getPassword returns it as stored.
     */
    private String password;

    /**
     * loginName must be assigned before setPassword because the key is built from that field; a
     * null name or password throws NullPointerException.
     */
    public LoginRecord(String loginName, String password) {
        this.loginName = loginName;
        setPassword(password);
    }

    /**
     * Copies up to the first 16 bytes of the name and fills any remaining positions with their own
     * index; e.g. a 3-byte name gives its bytes at 0-2, then 3, 4, ..., 15. Bytes past the 16th
     * are ignored.
     */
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

    /**
     * Decodes the Base64, decrypts with the key from the current loginName and reads the bytes as
     * UTF-8, mirroring setPassword's steps in reverse.
     */
    public String decryptPassword() {
        byte[] encryptedPassword = EncodeUtils.base64Decode(password);
        byte[] encryptedPwd = EncryptUtils.decryptAES(encryptedPassword, toKeyBytes(loginName), "AES/ECB/PKCS5Padding", null);
        return ConvertUtils.bytes2String(encryptedPwd, "UTF-8");
    }

    public void setPassword(String orgPassword) {
        byte[] encryptedPwd = EncryptUtils.encryptAES(orgPassword.getBytes(), toKeyBytes(loginName), "AES/ECB/PKCS5Padding", null);
        this.password = EncodeUtils.base64Encode2String(encryptedPwd);
    }
}
