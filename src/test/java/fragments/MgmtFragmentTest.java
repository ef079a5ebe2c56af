/*
 * Launches the main activity, switches the bottom navigation to the management tab, then walks a
 * table of row view ids and activity classes. For each pair it clicks the row in the current
 * fragment's view and checks the class named by the intent of the next started activity.
 * Robolectric records started activities in order, and each getNextStartedActivity call takes one.
 * Each click is therefore matched to the intent it started.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.AppRun;
import cn.soltera.app.android.marshmallow_home.ui.AutomationMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.BackupActivity;
import cn.soltera.app.android.marshmallow_home.ui.CurtainSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.LightSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.RoomMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.UpdateDeviceActivity;
import cn.soltera.app.android.marshmallow_home.ui.VoiceDeviceActivity;

/** The management tab: each of its ten rows opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MgmtFragmentTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity main = AppRun.launch();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mgmt);
        // The tab switch has to run on the main looper before currentFragment holds the management
        // fragment's view.
        AppRun.idle();
        AppRun.show(main);
        // Each entry holds a view id in the first column and the class it must start in the
        // second. An Object[][] holds both, hence the casts in the loop.
        Object[][] rows = {
                {R.id.tv_add_device, AddDevicesActivity.class}, {R.id.tv_room, RoomMgmtActivity.class},
                {R.id.tv_voice, VoiceDeviceActivity.class}, {R.id.tv_scene, SceneMgmtActivity.class},
                {R.id.tv_backup, BackupActivity.class}, {R.id.tv_device, DeviceMgmtActivity.class},
                {R.id.tv_automation, AutomationMgmtActivity.class}, {R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class},
                {R.id.tv_curtain_subgroup, CurtainSubgroupMgmtActivity.class}, {R.id.tv_update, UpdateDeviceActivity.class}};
        for (Object[] row : rows) {
            // Rows are looked up in the current fragment's view, which is the management fragment
            // after the switch above.
            main.currentFragment.getView().findViewById((Integer) row[0]).performClick();
            // If a click started no activity, getNextStartedActivity returns null and getComponent
            // throws, which fails the test at that row.
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
