/*
 * Exercises the scene management screen after waiting for its room groups to load. The Living room
 * group must show "1 scenes" and "Movie time". The scene is then renamed through the long-press
 * menu, run, and deleted, each step confirmed by its toast. After the delete, both the scene list
 * and the room groups must be empty. A second test opens the web scene screen directly and checks
 * that its WebView loaded the /web/scene address with the default place's envKey. It then fetches
 * that address over HTTP to check that the page names the place and is not the not-logged-in page.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;

/** Scene management from the management tab: the list by room, rename (q27), run (q30), delete (q25 + q32 polls). */
@RunWith(RobolectricTestRunner.class)
public class SceneMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** The scene row (item of the room's inner list) that shows `name`. */
    static View sceneRow(SceneMgmtActivity mgmt, String name) {
        // Child 0 is the first room group on screen, and it holds its own RecyclerView of scene
        // rows. Only that group is searched, and only rows currently laid out are children.
        RecyclerView scenes = mgmt.recyclerView.getChildAt(0).findViewById(R.id.recycler_view);
        for (int i = 0; i < scenes.getChildCount(); i++) {
            View row = scenes.getChildAt(i);
            // The full tv_name text must match, so a partial or differently spaced name is not
            // found.
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return row;
            }
        }
        // An AssertionError makes a missing row fail the test with the name, rather than fail
        // later on a null row.
        throw new AssertionError("no scene row " + name);
    }

    @Test
    public void listRenameRunDelete() {
        SceneMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_scene, SceneMgmtActivity.class);
        AppRun.waitFor(() -> !mgmt.roomGroups.isEmpty());
        assertTrue(AppRun.show(mgmt).containsAll(java.util.Arrays.asList("Living room", "1 scenes", "Movie time")));

        sceneRow(mgmt, "Movie time").performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        AppRun.idle();
        assertTrue(AppRun.show("menu", menu.getWindow()).contains("Movie time"));
        AppRun.tap(menu.getWindow(), mgmt.getString(R.string.rename));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.content)).setText("Cinema ");
        rename.findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.scene_mgmt_rename_success).equals(AppRun.toast())
                && AppRun.show(mgmt).contains("Cinema"));

        // The row is looked up again by its new name because the list is redrawn after the rename.
        sceneRow(mgmt, "Cinema").findViewById(R.id.btn_exec).performClick();
        Dialog run = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("run", run.getWindow()).contains("Run the scene \"Cinema\"?"));
        run.findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.scene_mgmt_exec_success).equals(AppRun.toast()));

        sceneRow(mgmt, "Cinema").performLongClick();
        AppRun.idle();
        // The delete entry is tapped on the long-press menu, which is the newest dialog at this
        // point.
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), mgmt.getString(R.string.del));
        Dialog delete = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("delete", delete.getWindow()).contains("Delete the scene \"Cinema\"?"));
        delete.findViewById(R.id.positive).performClick();
        AppRun.waitForPolls(() -> mgmt.getString(R.string.scene_mgmt_del_success).equals(AppRun.toast()));
        // Both the model list and the shown text are checked, so a stale row on screen would still
        // fail the test.
        AppRun.waitFor(() -> mgmt.scenes.isEmpty());
        assertFalse(AppRun.show(mgmt).contains("Cinema"));
        // With its only scene gone, the Living room group is expected to disappear, leaving no
        // room groups.
        assertEquals(0, mgmt.roomGroups.size());
    }

    /** The web scene management (no entry in the app) loads the cloud's scene page for the logged-in user's place. */
    @Test
    public void webSceneManagement() throws Exception {
        MainActivity main = AppRun.launch();
        // The web screen builds its address from the default place's envKey, so the home tab must
        // have loaded places before the screen opens.
        AppRun.waitFor(() -> app.center.command.PlaceCache.getDefaultPlace() != null); // the home tab's place list
        SceneMgmt2Activity web = AppRun.open(SceneMgmt2Activity.class, new android.content.Intent(main, SceneMgmt2Activity.class));
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        String envKey = app.center.command.PlaceCache.getDefaultPlace().getEnvKey();
        assertTrue(url, url.contains("/web/scene?envKey=" + envKey));
        // This makes a real HTTP request from the test JVM to the address the WebView loaded.
        // Try-with-resources closes the stream.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Scenes of place " + envKey) && !page.contains("not logged in"));
        }
    }
}
