/*
 * Drives the template add screen from start to finish, entering each numeric field through its
 * dialog with the enter helper. An empty interval and the loop text "2x" must each be refused with
 * their own error toast. Then 3 and 2 are accepted, one device is added and the scene is saved.
 * Back on the management list, the test waits for two scenes and checks that Wave has code format
 * 2, interval 3, two repeats and one executer.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

/** A scene from the template (add menu "template"): lights, interval and repeats, save (q24 + q32). */
@RunWith(RobolectricTestRunner.class)
public class SceneAddTemplate1ActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Clicks the field, takes the newest dialog Robolectric has recorded, types the text into its
     * content field and presses positive. It asserts nothing, so callers check the resulting toast
     * themselves.
     */
    static void enter(BaseActivity screen, int field, String text) {
        screen.findViewById(field).performClick();
        // This assumes the click has just opened a dialog; otherwise an older dialog would be
        // filled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
    }

    @Test
    public void templateScene() {
        SceneMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_scene, SceneMgmtActivity.class);
        SceneAddTemplate1Activity add = SceneAddActivityTest.addScene(mgmt, R.string.scene_mgmt_add1, SceneAddTemplate1Activity.class);
        add.nameEdit.setText("Wave");
        // An empty interval is entered first so that the interval error toast is checked before
        // the valid value 3 replaces it.
        enter(add, R.id.tv_interval, "");
        assertEquals(add.getString(R.string.err_scene_add1_interval), AppRun.toast());
        enter(add, R.id.tv_interval, "3");
        // A non-numeric loop entry is expected to be refused with the loop error toast.
        enter(add, R.id.tv_loop, "2x");
        assertEquals(add.getString(R.string.err_scene_add1_loop), AppRun.toast());
        enter(add, R.id.tv_loop, "2");

        add.findViewById(R.id.btn_executer_add).performClick();
        SceneAddActivityTest.pickDevice("Ceiling light");
        SceneAddActivityTest.shown(AppRun.show(add), "Ceiling light");

        add.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.waitForPolls(() -> add.getString(R.string.scene_add_save_success).equals(AppRun.toast()));
        add.onBackPressed();
        AppRun.returnTo(mgmt, add);
        AppRun.waitFor(() -> mgmt.scenes.size() == 2);
        SceneBean wave = mgmt.scenes.stream().filter(s -> s.getName().equals("Wave")).findFirst().get();
        // Code format 2 is expected here, against 1 for a snapshot scene.
        assertEquals(2, wave.getCodeFormat());
        assertEquals(3, wave.getTemplate().getLoopInterval());
        assertEquals(2, wave.getTemplate().getLoopTimes());
        assertEquals(1, wave.getExecuters().size());
    }
}
