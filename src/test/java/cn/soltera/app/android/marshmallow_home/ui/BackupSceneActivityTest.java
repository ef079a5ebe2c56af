/*
 * Goes from the management tab to the backup screen and checks that it shows the default place's
 * name and key, and that tapping the key copies it to the clipboard. It then opens the scene
 * backups and creates, restores and deletes a backup. Each step is waited on through rows and
 * confirmed by a toast or by the restore progress dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

/** Backups from the Mgmt tab: place name/key (BackupActivity), then back up, restore and delete the scenes. */
@RunWith(RobolectricTestRunner.class)
public class BackupSceneActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Returns -1 while the list is refreshing or has no adapter. For example, during the reload
     * after a backup, rows is -1 instead of the old count 0, so waiting for 1 passes only on the
     * reloaded list.
     */
    private static int rows(BackupSceneActivity screen) {
        RecyclerView.Adapter<?> adapter = screen.recyclerView.getAdapter();
        return screen.swipeRefreshLayout.isRefreshing() || adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void backUpRestoreAndDeleteScenes() {
        MainActivity main = AppRun.launch();
        RecyclerView rooms = main.homeFragment.getView().findViewById(R.id.recycler_view);
        AppRun.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() > 1);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mgmt);
        AppRun.idle();
        main.currentFragment.getView().findViewById(R.id.tv_backup).performClick();
        BackupActivity backup = AppRun.follow(main, BackupActivity.class);
        PlaceInfoBean place = PlaceCache.getDefaultPlace();
        List<String> texts = AppRun.show(backup);
        assertTrue(texts.contains(place.getEnvName()));
        assertTrue(texts.contains(backup.getString(R.string.backup_place_key, place.getEnvKey())));
        backup.findViewById(R.id.tv_place_key).performClick();
        ClipboardManager clipboard = (ClipboardManager) backup.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must be the bare place key, not the formatted label shown on
        // screen.
        assertEquals(place.getEnvKey(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        backup.findViewById(R.id.tv_scene).performClick();
        BackupSceneActivity scenes = AppRun.follow(backup, BackupSceneActivity.class);
        // Zero rows means the place starts with no scene backups.
        AppRun.waitFor(() -> rows(scenes) == 0);
        scenes.backupButton.performClick();
        AppRun.waitFor(() -> rows(scenes) == 1);
        assertTrue(AppRun.toastShown(scenes.getString(R.string.backup_scene_backup_success)));
        // backupContent is non-empty after the backup, and its length is used below as the
        // expected number of restored scenes.
        assertTrue(scenes.backupContent.length() > 0);

        scenes.recyclerView.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Uses waitForPolls. The restore is over once restoreIndex equals the size of
        // restoreScenes.
        AppRun.waitForPolls(() -> scenes.restoreScenes != null && scenes.restoreIndex == scenes.restoreScenes.size());
        // Every scene in the backup must count as restored; for example, a backup holding 3 scenes
        // needs restoreSuccess to be 3.
        assertEquals(scenes.backupContent.length(), scenes.restoreSuccess);
        // The progress dialog is still showing once the restore is over, and its window text
        // includes the restore tips string.
        assertTrue(scenes.progressDialog.isShowing());
        assertTrue(AppRun.show("restore", scenes.progressDialog.getWindow()).contains(scenes.getString(R.string.backup_scene_restore_tips)));

        // A long press opens the delete confirmation, whereas the plain click above opened the
        // restore one.
        scenes.recyclerView.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> rows(scenes) == 0);
        assertTrue(AppRun.toastShown(scenes.getString(R.string.backup_scene_del_success)));
    }
}
