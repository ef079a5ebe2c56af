/*
 * Checks the server for a newer app build and takes the user through installing it. checkUpdate
 * sends a version request, and onHttpSuccess routes the JSON to onVersionResult, which shows a
 * confirm dialog when the server's versionCode exceeds the installed one. Confirming starts a byte
 * download whose progress callbacks feed the download dialog; the finished bytes are written to
 * the cache directory and handed to the installer. onVersionResult sets url and forced, which
 * startDownload and the cancel handler read later. The manual flag decides whether "already
 * latest" and failure results are shown.
 */
package app.center.command;

import android.app.Activity;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;

import app.dialog.DownloadDialog;
import app.dialog.UpdateConfirmDialog;
import cn.myzm.marshmallow_home.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用升级助手类：向服务器查询最新版本，确认后下载安装包并安装
 */
public class AppUpdater implements HttpRequest.ResponseListener {

    /** 查询版本 */
    public static final int REQUEST_VERSION = 1;
    /** 下载安装包 */
    public static final int REQUEST_DOWNLOAD = 2;

    public final Activity activity;
    public final boolean manual;
    public boolean forced = false;
    public String url;
    public UpdateConfirmDialog confirmDialog;
    public DownloadDialog downloadDialog;

    public AppUpdater(Activity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    /**
     * 检查更新
     *
     * @param manual 用户手动检查时，已是最新版本也给出提示
     */
    public static void checkUpdate(Activity activity, boolean manual) {
        // This one updater object is the listener for both the version request and the later
        // download, so the manual flag chosen here holds throughout.
        new HttpRequest(new AppUpdater(activity, manual)).get(ApiUrls.getAppVersionUrl(), REQUEST_VERSION);
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.DeviceRequest req) {
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.DeviceRequest req, byte[] data, long receivedCount, long totalCount, boolean done) {
        // Only download progress drives the dialog, and a finishing activity is skipped so nothing
        // is shown on a closing window. receivedCount is the running total; a final call with done
        // set follows the chunks.
        if (req.getRequestCode() == REQUEST_DOWNLOAD && downloadDialog != null && !activity.isFinishing()) {
            // totalCount is the Content-Length and is -1 when the server sends none; the dialog's
            // total is then left unchanged.
            if (totalCount > 0)
                downloadDialog.setTotal(totalCount);
            downloadDialog.setProgress(receivedCount);
            downloadDialog.show();
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest req, Object response) {
        // Once the activity is finishing, the callback returns false and does nothing, so no toast
        // or dialog outlives its screen.
        if (activity.isFinishing())
            return false;

        if (req.getRequestCode() == REQUEST_VERSION) {
            onVersionResult((JSONObject) response);
        } else if (req.getRequestCode() == REQUEST_DOWNLOAD) {
            onDownloaded((byte[]) response);
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest req, Exception e) {
        if (activity.isFinishing())
            return false;

        if (req.getRequestCode() == REQUEST_DOWNLOAD) {
            dismissDownloadDialog();
            Toast.makeText(activity, R.string.try_later, Toast.LENGTH_SHORT).show();
        } else if (manual) {
            Toast.makeText(activity, R.string.try_later, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public final void onVersionResult(JSONObject result) {
        // Any body code other than 200 counts as failure; the server's msg is shown only for
        // manual checks.
        if (result.optInt("code") != 200) {
            if (manual)
                Toast.makeText(activity, result.optString("msg"), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject data = result.optJSONObject("data");
        // An update is offered only when data exists and its versionCode is strictly greater than
        // the installed one; a missing versionCode reads as 0.
        if (data != null && data.optInt("versionCode") > AppUtils.getAppVersionCode()) {
            forced = data.optBoolean("forced");
            url = data.optString("url");
            showConfirmDialog(data.optString("version"), data.optLong("size"), data.optString("message"));
        } else if (manual) {
            Toast.makeText(activity, R.string.app_update_latest, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showConfirmDialog(String version, long size, String message) {
        confirmDialog = new UpdateConfirmDialog(activity);
        confirmDialog.setVersion(version)
                .setSize(size)
                .setMessage(message)
                .setForced(forced)
                .setListener(new UpdateConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        confirmDialog.dismiss();
                        startDownload();
                    }

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                        // In a forced update, declining exits the app instead of leaving the old
                        // version running.
                        if (forced)
                            AppUtils.exitApp();
                    }
                });
        confirmDialog.show();
    }

    public final void startDownload() {
        downloadDialog = new DownloadDialog(activity);
        downloadDialog.show();
        // Response type 1 makes HttpRequest return raw bytes and post per-chunk progress, both to
        // this updater through onHttpResponse and onDownloaded.
        new HttpRequest(this).getBytes(url, REQUEST_DOWNLOAD, 1);
    }

    public final void onDownloaded(byte[] data) {
        dismissDownloadDialog();
        // Each download overwrites the same update.apk in the cache directory. If writing fails, a
        // retry toast is shown and the installer is not started.
        File file = new File(activity.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.try_later, Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.installApp(file);
    }

    public final void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
    }
}
