/*
 * Drives the curtain-motor add flow in Robolectric from the pairing dialog through set-up and the
 * test screen back to home, using AppRun helpers to open, follow and wait on each activity. It
 * checks that the chosen room and opening way come back in the gateway's device list, that an open
 * command succeeds and changes travel, and that the status poll keeps running while the screen
 * lives and stops once the screen is destroyed.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;

/** Adding a curtain motor: pairing (q12, polls q13), set-up (q6), test run (q21), back home (the status poll stops). */
@RunWith(RobolectricTestRunner.class)
public class AddIEC1Step2ActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void pairSetUpAndTestCurtainMotor() {
        AddIEC1Step2Activity step2 = AppRun.openAddFlow(R.id.tv_iec1, AddIEC1Step2Activity.class);
        AppRun.waitInRealTime(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        // Confirming the dialog starts pairing and leads on to step 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();

        AddIEC1Step3Activity step3 = AppRun.follow(step2, AddIEC1Step3Activity.class);
        AppRun.waitFor(() -> step3.submitButton.isEnabled()); // the motor's config (q7): room, subgroup, open way
        AppRun.show(step3);
        step3.roomText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Kitchen");
        step3.openWayText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), step3.getString(R.string.curtain_open_left));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Picking the left opening is expected to give openWay 0, the value later read back from
        // the device.
        assertEquals(0, step3.openWay);
        step3.submitButton.performClick();
        AppRun.waitFor(() -> !step3.loadingDialog.isShowing());

        AddIEC1Step4Activity step4 = AppRun.follow(step3, AddIEC1Step4Activity.class);
        AppRun.waitFor(() -> step4.device != null); // the gateway's device list (q5) has the new settings
        // Kitchen, picked in step 3, is expected to come back as room 3.
        assertEquals(3, step4.device.getRoom());
        assertEquals(0, step4.device.getOpenWay());
        step4.openButton.performClick();
        AppRun.waitFor(() -> step4.getString(R.string.ctrl_success).equals(AppRun.toast()));
        AppRun.waitForPolls(() -> step4.device.getTravel() == 1.0);
        // Cleared so that only a fresh poll reply can set it again, which shows the poll is still
        // running.
        step4.device = null;
        AppRun.waitForPolls(() -> step4.device != null); // a reply: the next status poll is due in 1 s
        step4.backHomeButton.performClick();
        AppRun.follow(step4, MainActivity.class);
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnDestroy(step4);
        int lastPoll = step4.deviceInfoSeq;
        // Two seconds of main-looper time covers two 1 s poll intervals; an unchanged
        // deviceInfoSeq shows no further poll was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(lastPoll, step4.deviceInfoSeq); // the poll stopped with the screen
    }
}
