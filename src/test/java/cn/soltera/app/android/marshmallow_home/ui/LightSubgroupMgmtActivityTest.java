/*
 * Manages light groups and curtain groups on their management screens, both opened from the
 * management page. The row lookup, name submit and delete helpers come from RoomMgmtActivityTest,
 * so both screens must share its row and dialog layout. Each change is confirmed by waiting for a
 * row to appear or vanish by name rather than by position.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;

/** Managing light groups (q37-q39) and curtain groups (q40-q42, CurtainSubgroupMgmtActivity on the same screen). */
@RunWith(RobolectricTestRunner.class)
public class LightSubgroupMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void addRenameDeleteLightGroup() {
        LightSubgroupMgmtActivity screen = AppRun.openFromMgmt(R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        // Waits for the existing Lamps group, so the list has loaded before adding.
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Lamps") != null);

        screen.findViewById(R.id.btn_title_bar_action).performClick();
        RoomMgmtActivityTest.submit("Spots");
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Spots") != null);
        // The count text is built by replacing %s with 3, the number of groups after Spots is
        // added.
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.light_subgroup_mgmt_count).replace("%s", "3")));

        RoomMgmtActivityTest.row(screen, "Spots").findViewById(R.id.tv_modify).performClick();
        RoomMgmtActivityTest.submit("Wall spots");
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Wall spots") != null);
        // The toast is read after the renamed row shows, so it is the reply to the rename.
        assertEquals(screen.getString(R.string.light_subgroup_mgmt_modify_success), AppRun.toast());

        RoomMgmtActivityTest.delete(screen, "Wall spots");
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Wall spots") == null);
        assertEquals(screen.getString(R.string.light_subgroup_mgmt_del_success), AppRun.toast());
    }

    @Test
    public void curtainGroups() {
        CurtainSubgroupMgmtActivity screen = AppRun.openFromMgmt(R.id.tv_curtain_subgroup, CurtainSubgroupMgmtActivity.class);
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Windows") != null);

        screen.findViewById(R.id.btn_title_bar_action).performClick();
        RoomMgmtActivityTest.submit("Doors");
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Doors") != null);

        // a used name: the gateway answers 102
        screen.findViewById(R.id.btn_title_bar_action).performClick();
        RoomMgmtActivityTest.submit("Windows");
        // Checks for the message view first, since the latest dialog may be one without it, such
        // as the name input.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && screen.getString(R.string.light_subgroup_mgmt_add_message_102).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // Dismissed so the delete below finds its own confirmation dialog as the latest.
        ShadowDialog.getLatestDialog().dismiss();

        RoomMgmtActivityTest.delete(screen, "Doors");
        AppRun.waitFor(() -> RoomMgmtActivityTest.row(screen, "Doors") == null);
    }
}
