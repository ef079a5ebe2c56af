/*
 * Plain data holder for a backup record: its id, time, file size, URL, checksum, owner and
 * environment keys, file type, and sharing details.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class BackupBean {

    public long id;
    public long time;
    public int fileSize;
    public String fileUrl;
    public String fileMd5;
    public String userKey;
    public int fileType;
    public String envKey;
    public boolean isShare;
    public Object shareUserKey;
    public Object shareUserInfo;
    public Object shareEnvKey;
    /**
     * Only shareEnvInfo has a concrete type; the other share fields are Object and need a cast
     * before use.
     */
    public PlaceInfoBean shareEnvInfo;

    public int getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public long getId() {
        return id;
    }

    public PlaceInfoBean getShareEnvInfo() {
        return shareEnvInfo;
    }

    public long getTime() {
        return time;
    }

    public boolean isShare() {
        return isShare;
    }

}
