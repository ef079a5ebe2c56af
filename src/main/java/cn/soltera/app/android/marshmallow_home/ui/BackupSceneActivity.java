/*
 * Lists the cloud backups of scenes for the default place, uploads a new backup of its scenes, and
 * restores or deletes a chosen backup. HTTP calls carry request codes 1 to 4, and each of
 * onHttpResponse, onHttpFailure and onHttpSuccess branches on that code. MQTT commands return a
 * sequence number that is stored in a field and later matched in onMqttMessage and
 * onMqttConnectionLost. A backup queries the scene list, then each scene's details one at a time,
 * then posts them all. A restore downloads the file, checks its MD5 and saves each scene, polling
 * for the result every two seconds before moving to the next.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.center.command.ApiUrls;
import app.center.command.CenterCommands;
import app.center.command.FormatUtils;
import app.center.command.HttpRequest;
import app.center.command.PlaceCache;
import app.dialog.CommonDialog;
import app.dialog.DownloadDialog;
import app.dialog.ProgressDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BackupBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景备份：列出云端备份，备份当前住宅的场景，恢复和删除备份
 */
public class BackupSceneActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Taken from PlaceCache when the activity is constructed; its envKey selects which place's
     * backups are listed and uploaded.
     */
    public PlaceInfoBean placeInfo;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public Button backupButton;

    /**
     * 备份：场景列表和已读取的场景详情
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Scene details collected so far. Its length is also the index of the next scene to query, so
     * it must grow by exactly one per detail reply.
     */
    public JSONArray backupContent = new JSONArray();
    /**
     * Sequence numbers of the pending scene-list and scene-detail queries. A value of -1 means the
     * command could not be sent.
     */
    public int sceneListSeq = -1;
    public int sceneDetailSeq = -1;

    /**
     * 恢复：要安装的场景和进度
     */
    public List<SceneBean> restoreScenes;
    /**
     * Kept so that onBackupFileLoaded can compare the downloaded bytes against this backup's
     * fileMd5.
     */
    public BackupBean restoreBackup;
    /**
     * Index of the scene being saved. After each onSceneRestored call, restoreSuccess plus
     * restoreFail equals restoreIndex.
     */
    public int restoreIndex;
    public int restoreSuccess;
    public int restoreFail;
    /**
     * A random token for the current scene. The same value is passed to saveScene and
     * querySceneTask so the poll asks about that save.
     */
    public int restoreToken;
    /**
     * Sequence numbers of the pending save and status-poll commands; replies are routed by
     * comparing against these.
     */
    public int saveSeq = -1;
    public int pollSeq = -1;
    /**
     * Created only when a restore starts, which is why onHttpResponse checks it for null before
     * reporting progress.
     */
    public DownloadDialog downloadDialog;
    public ProgressDialog progressDialog;

    public BackupSceneActivity() {
        placeInfo = PlaceCache.getDefaultPlace();
    }

    /**
     * Adds the title-bar text action that starts a backup, and sets up the pull-to-refresh list.
     */
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.backup_scene_title);
        backupButton = setTitleBarTextAction(R.string.backup_scene_backup);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        backupButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before views are looked up, and the views must exist before
        // requestList turns on the refresh spinner.
        setContentView(R.layout.activity_backup_scene);
        findTitleBarViews();
        setTitleBarClickListeners();
        requestList();
    }

    @Override
    public void onRefresh() {
        requestList();
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) {
            startBackup();
        }
    }

    // =======================================================================================================================
    // HTTP: 1 列表, 2 备份, 3 下载备份文件, 4 删除

    public final void requestList() {
        // The spinner stays on until the code 1 request either succeeds or fails.
        swipeRefreshLayout.setRefreshing(true);
        new HttpRequest(this).get(ApiUrls.getBackupListUrl(placeInfo.getEnvKey()), 1);
    }

    /**
     * A progress callback. Only the code 3 download updates its dialog, and the total is set only
     * when a positive value is reported. A false return from the base class is passed on
     * unchanged.
     */
    @Override
    public boolean onHttpResponse(HttpRequest.DeviceRequest req, byte[] data, long receivedCount, long totalCount, boolean done) {
        if (!super.onHttpResponse(req, data, receivedCount, totalCount, done)) {
            return false;
        }
        if (req.getRequestCode() == 3 && downloadDialog != null) {
            if (totalCount > 0) {
                downloadDialog.setTotal(totalCount);
            }
            downloadDialog.setProgress(receivedCount);
            downloadDialog.show();
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception e) {
        if (!super.onHttpFailure(request, e)) {
            return false;
        }
        // Each request code undoes its own UI state: the spinner for code 1, the loading dialog
        // for codes 2 and 4, and the download dialog for code 3.
        switch (request.getRequestCode()) {
            case 1:
                swipeRefreshLayout.setRefreshing(false);
                showLongToastRes(R.string.backup_scene_get_fail);
                break;
            case 2:
                dismissLoadingDialog();
                showLongToastRes(R.string.backup_scene_backup_fail);
                break;
            case 3:
                downloadDialog.dismiss();
                showLongToastRes(R.string.backup_scene_restore_fail);
                break;
            case 4:
                dismissLoadingDialog();
                showLongToastRes(R.string.backup_scene_del_fail);
                break;
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object object) {
        if (!super.onHttpSuccess(request, object)) {
            return false;
        }
        // The code 3 result is raw bytes, not JSON, so it is handled before the BaseBean parse
        // that the other codes use.
        if (request.getRequestCode() == 3) {
            downloadDialog.dismiss();
            onBackupFileLoaded((byte[]) object);
            return true;
        }
        BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
        if (request.getRequestCode() == 1) {
            swipeRefreshLayout.setRefreshing(false);
            List<BackupBean> backups = null;
            if (baseBean.code == 200) {
                // The list array is read from the JSONObject itself, because BaseBean only carries
                // code and msg.
                JSONArray array = ((JSONObject) object).optJSONArray("data");
                if (array != null) {
                    backups = new Gson().fromJson(array.toString(), new TypeToken<List<BackupBean>>() {
                    }.getType());
                }
                if (backups != null) {
                    refreshBackupList(backups);
                }
            }
            // The server message is shown when the code is not 200, and also when the code is 200
            // but there is no data array.
            if (baseBean.code != 200 || backups == null) {
                showLongToast(baseBean.msg);
            }
        } else if (request.getRequestCode() == 2) {
            dismissLoadingDialog();
            if (baseBean.code == 200) {
                showShortToastRes(R.string.backup_scene_backup_success);
                // The list is requested again so the new backup appears.
                requestList();
            } else {
                showLongToast(baseBean.msg);
            }
        } else if (request.getRequestCode() == 4) {
            dismissLoadingDialog();
            if (baseBean.code == 200) {
                showShortToastRes(R.string.backup_scene_del_success);
                requestList();
            } else {
                showLongToast(baseBean.msg);
            }
        }
        return true;
    }

    public final void refreshBackupList(List<BackupBean> backups) {
        // The adapter is created on the first list result. A tap restores and a long press
        // deletes; later calls only replace the items through setList.
        BackupAdapter adapter = (BackupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new BackupAdapter(R.layout.item_backup_scene, new ArrayList<>());
            adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                confirmRestore((BackupBean) baseQuickAdapter.getItem(position));
            });
            adapter.setOnItemLongClickListener((baseQuickAdapter, view, position) -> {
                confirmDelete((BackupBean) baseQuickAdapter.getItem(position));
                return true;
            });
            recyclerView.setAdapter(adapter);
        }
        adapter.setList(backups);
    }

    // =======================================================================================================================
    // 备份：读取场景列表(q28)，逐个读取场景详情(q29)，上传

    public final void startBackup() {
        // Earlier results are cleared before the scene list is queried, so an earlier attempt
        // leaves nothing behind.
        showLoadingDialog();
        scenes.clear();
        backupContent = new JSONArray();
        sceneListSeq = CenterCommands.queryScenes();
        if (sceneListSeq == -1) {
            onBackupFailed();
        }
    }

    public final void queryNextScene() {
        // The number of details already stored picks the next scene. For example, with 3 scenes
        // and 1 detail stored, this queries scenes.get(1).
        sceneDetailSeq = CenterCommands.queryScene(scenes.get(backupContent.length()).getId());
        if (sceneDetailSeq == -1) {
            onBackupFailed();
        }
    }

    /**
     * Sends every collected scene detail as one JSON string with fileType "1". The reply arrives
     * as request code 2.
     */
    public final void uploadBackup() {
        Map<String, String> params = new HashMap<>();
        params.put("envKey", placeInfo.getEnvKey());
        params.put("fileType", "1");
        params.put("content", backupContent.toString());
        new HttpRequest(this).post(ApiUrls.getBackupAddUrl(), params, 2);
    }

    /**
     * Used for send failures, error replies and a lost connection alike.
     */
    public final void onBackupFailed() {
        dismissLoadingDialog();
        showLongToastRes(R.string.backup_scene_backup_fail);
    }

    // =======================================================================================================================
    // 恢复：下载备份文件，校验 MD5，逐个保存场景(q24)并查询保存结果(q32)

    public final void confirmRestore(BackupBean backup) {
        CommonDialog dialog = new CommonDialog(this);
        // Shows the backup's time so the user can confirm which backup will be restored.
        dialog.setMessage(getString(R.string.backup_scene_restore_message, TimeUtils.millis2String(backup.getTime())))
                .setDialogTitle(getString(R.string.tips))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        startRestore(backup);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void startRestore(BackupBean backup) {
        // Stored before the download starts, because the MD5 check in onBackupFileLoaded needs it.
        restoreBackup = backup;
        downloadDialog = new DownloadDialog(this);
        downloadDialog.show();
        new HttpRequest(this).getBytes(backup.getFileUrl(), 3, 1);
    }

    public final void onBackupFileLoaded(byte[] bytes) {
        // The MD5 hex string is compared ignoring case. On a mismatch, no scene is parsed or
        // saved.
        if (!EncryptUtils.encryptMD5ToString(bytes).equalsIgnoreCase(restoreBackup.fileMd5)) {
            showLongToastRes(R.string.backup_scene_restore_md5_fail);
            return;
        }
        restoreScenes = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<List<SceneBean>>() {
        }.getType());
        // Gson returns null for empty content, which is reported with the same message as an MD5
        // mismatch.
        if (restoreScenes == null) {
            showLongToastRes(R.string.backup_scene_restore_md5_fail);
            return;
        }
        // The counters are reset before the first progress refresh, so the dialog starts at zero.
        restoreIndex = 0;
        restoreSuccess = 0;
        restoreFail = 0;
        progressDialog = new ProgressDialog(this);
        progressDialog.titleText = getString(R.string.backup_scene_restore_title);
        progressDialog.messageText = getString(R.string.backup_scene_restore_tips);
        refreshRestoreProgress();
        restoreNextScene();
    }

    public final void refreshRestoreProgress() {
        // Passes the total, failures, successes and current index; it is called again after every
        // scene.
        progressDialog.setProgressData(restoreScenes.size(), restoreFail, restoreSuccess, restoreIndex).show();
    }

    public final void restoreNextScene() {
        // Returns once every scene has been handled; no further command is sent.
        if (restoreIndex >= restoreScenes.size()) {
            return;
        }
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 keeps the token
        // between 1 and MAX_VALUE - 1, never 0.
        restoreToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveSeq = CenterCommands.saveScene(restoreScenes.get(restoreIndex), restoreToken);
        if (saveSeq == -1) {
            // A send failure counts as a failed scene and moves on, so one scene does not stop the
            // rest.
            onSceneRestored(false);
        }
    }

    /**
     * With wait set, schedules a call without wait on the UI thread 2000 ms later. Without wait,
     * it sends the status query at once.
     */
    public final void pollRestoreStatus(boolean wait) {
        if (wait) {
            ThreadUtils.runOnUiThreadDelayed(() -> pollRestoreStatus(false), 2000L);
        } else {
            pollSeq = CenterCommands.querySceneTask(restoreToken);
            if (pollSeq == -1) {
                onSceneRestored(false);
            }
        }
    }

    public final void onSceneRestored(boolean success) {
        // The only place where restoreIndex advances. Every outcome (send failure, error reply,
        // lost connection or completion) comes through here and then continues with the next
        // scene.
        if (success) {
            restoreSuccess++;
        } else {
            restoreFail++;
        }
        restoreIndex++;
        refreshRestoreProgress();
        restoreNextScene();
    }

    // =======================================================================================================================
    // 删除

    public final void confirmDelete(BackupBean backup) {
        CommonDialog dialog = new CommonDialog(this);
        // After confirmation, posts the backup id with request code 4. Success and failure are
        // handled in the HTTP callbacks.
        dialog.setMessage(getString(R.string.backup_scene_del_message, TimeUtils.millis2String(backup.getTime())))
                .setDialogTitle(getString(R.string.tips))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        showLoadingDialog();
                        Map<String, String> params = new HashMap<>();
                        params.put("id", String.valueOf(backup.getId()));
                        new HttpRequest(BackupSceneActivity.this).post(ApiUrls.getBackupDeleteUrl(), params, 4);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    // =======================================================================================================================
    // MQTT

    @Override
    public void onMqttConnectionLost(int seq) {
        // The lost sequence number decides the outcome: a backup stops entirely, while a restore
        // counts the scene as failed and continues.
        super.onMqttConnectionLost(seq);
        if (seq == sceneListSeq || seq == sceneDetailSeq) {
            onBackupFailed();
        } else if (seq == saveSeq || seq == pollSeq) {
            onSceneRestored(false);
        }
    }

    @Override
    public boolean onMqttMessage(int channel, String topic, JSONObject msg) throws JSONException {
        if (!super.onMqttMessage(channel, topic, msg)) {
            return false;
        }
        int seq = msg.getInt("seq");
        // A reply without ret is treated as ret 1, so it takes the failure path.
        int ret = msg.has("ret") ? msg.getInt("ret") : 1;
        if (seq == sceneListSeq) {
            if (ret != 0) {
                onBackupFailed();
                return false;
            }
            JSONArray data = msg.getJSONArray("data");
            List<SceneBean> items = new Gson().fromJson(data.toString(), new TypeToken<List<SceneBean>>() {
            }.getType());
            // An empty scene list ends the backup with a toast, and nothing is uploaded.
            if (items == null || items.isEmpty()) {
                dismissLoadingDialog();
                showLongToastRes(R.string.backup_scene_empty);
                return true;
            }
            // The scenes list was cleared in startBackup, so the detail queries start at index 0.
            scenes.addAll(items);
            queryNextScene();
        } else if (seq == sceneDetailSeq) {
            if (ret != 0) {
                onBackupFailed();
                return false;
            }
            SceneBean scene = new Gson().fromJson(msg.getJSONObject("data").toString(), SceneBean.class);
            backupContent.put(scene.toJson());
            // Once the number of details equals the number of scenes, all details are uploaded.
            if (backupContent.length() < scenes.size()) {
                queryNextScene();
            } else {
                uploadBackup();
            }
        } else if (seq == saveSeq) {
            if (ret != 0) {
                onSceneRestored(false);
            } else {
                // The save was accepted, so its status is queried at once.
                pollRestoreStatus(false);
            }
        } else if (seq == pollSeq) {
            JSONObject data = msg.optJSONObject("data");
            // An error or missing data fails the scene. completed == 1 counts a success. Any other
            // value polls again after 2 seconds.
            if (ret != 0 || data == null) {
                onSceneRestored(false);
            } else if (data.getInt("completed") == 1) {
                onSceneRestored(true);
            } else {
                pollRestoreStatus(true);
            }
        }
        return true;
    }

    /**
     * Each row shows the backup time and its file size passed through FormatUtils.formatSize.
     */
    public class BackupAdapter extends BaseQuickAdapter<BackupBean, BaseViewHolder> {
        public BackupAdapter(int layoutResId, @Nullable List<BackupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, BackupBean item) {
            holder.setText(R.id.tv_time, TimeUtils.millis2String(item.getTime()));
            holder.setText(R.id.tv_size, getString(R.string.backup_scene_size,
                    FormatUtils.formatSize(item.getFileSize(), 2, 2)));
        }
    }
}
