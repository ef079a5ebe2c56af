/*
 * Drives the snapshot add screen from start to finish under Robolectric. It opens scene management
 * from the management tab and names the scene. It enters a transition time through a dialog, where
 * 70000 must be refused with the range toast before 5 is accepted. It then adds one device and
 * saves. Back on the management screen, it waits for two scenes and checks that the one named
 * Night has code format 1, time 5 and a single executer.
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

/** A scene from the devices' current states (add menu "snapshot"): devices, transition time, save (q24 + q32). */
@RunWith(RobolectricTestRunner.class)
public class SceneAddSnapshotActivityTest {
    /**
     * JUnit runs this once before the class's tests, so every test here shares what
     * AppRun.startStandIns sets up.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void snapshotScene() {
        SceneMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_scene, SceneMgmtActivity.class);
        SceneAddSnapshotActivity add = SceneAddActivityTest.addScene(mgmt, R.string.scene_mgmt_add2, SceneAddSnapshotActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText("Night");

        add.findViewById(R.id.tv_time).performClick();
        // The same dialog object is filled again after the refused value, so the test relies on a
        // refused entry not replacing this dialog.
        Dialog time = ShadowDialog.getLatestDialog();
        ((EditText) time.findViewById(R.id.content)).setText("70000");
        // 70000 is expected to be out of range: the click must leave the range toast as the latest
        // toast.
        time.findViewById(R.id.positive).performClick();
        assertEquals(add.getString(R.string.scene_add2_time_range), AppRun.toast());
        ((EditText) time.findViewById(R.id.content)).setText("5");
        time.findViewById(R.id.positive).performClick();

        add.findViewById(R.id.btn_executer_add).performClick();
        SceneAddActivityTest.pickDevice("Bedside lamp");
        SceneAddActivityTest.shown(AppRun.show(add), "Bedside lamp");

        add.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.waitForPolls(() -> add.getString(R.string.scene_add_save_success).equals(AppRun.toast()));
        add.onBackPressed();
        AppRun.returnTo(mgmt, add);
        // A count of two is the scene listed before this test plus the new one, so reaching it
        // means the saved scene has been read back.
        AppRun.waitFor(() -> mgmt.scenes.size() == 2);
        // get() throws if no scene named Night came back, which fails the test.
        SceneBean night = mgmt.scenes.stream().filter(s -> s.getName().equals("Night")).findFirst().get();
        assertEquals(1, night.getCodeFormat());
        assertEquals(5, night.getSnapshotTime());
        assertEquals(1, night.getExecuters().size());
    }
}
