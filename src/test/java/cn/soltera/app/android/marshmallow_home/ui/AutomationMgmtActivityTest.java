/*
 * Checks the automation list opened from the management tab. With no automations, the empty-state
 * view is visible. After one named "Lights out" is added and saved through
 * AutomationAddActivityTest.newAutomation, it must be listed. Deleting it from its row and
 * confirming shows the success toast and brings the empty-state view back.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;

/** The automation list from the management tab: list (q71), the editor's result, delete (q70). */
@RunWith(RobolectricTestRunner.class)
public class AutomationMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void listAndDelete() {
        AutomationMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_automation, AutomationMgmtActivity.class);
        AppRun.waitFor(() -> !mgmt.refreshLayout.isRefreshing());
        // This first check needs the place to start with no automations.
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.cl_no_data).getVisibility());

        AutomationAddActivity add = AutomationAddActivityTest.newAutomation(mgmt);
        add.nameInput.setText("Lights out");
        add.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.waitFor(() -> add.getString(R.string.automation_add_save_success).equals(AppRun.toast()));
        add.onBackPressed();
        AppRun.returnTo(mgmt, add);
        AppRun.waitFor(() -> mgmt.automations.size() == 1);
        // frame() lets the rows draw before their texts are collected.
        AppRun.frame();
        assertTrue(AppRun.show(mgmt).contains("Lights out"));

        mgmt.recyclerView.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation text quotes the automation's name.
        assertTrue(AppRun.show("delete", confirm.getWindow()).contains("Delete the automation \"Lights out\"?"));
        confirm.findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.automation_mgmt_del_success).equals(AppRun.toast()));
        // The emptied list is waited on separately after the toast, before the empty-state view is
        // read.
        AppRun.waitFor(() -> mgmt.automations.isEmpty());
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.cl_no_data).getVisibility());
    }
}
