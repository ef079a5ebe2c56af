/*
 * Checks the IK3 switch-panel flow on the screens. Step 1's next button stays disabled until its
 * checkbox is ticked. Step 2 pairs and reports success in a CommonDialog. Step 3 loads the paired
 * device, needs a room before submit and saves it. Step 2 is waited on with waitInRealTime,
 * because its countdown runs on the main looper clock while its poll deadlines are wall-clock
 * times, so that clock is moved on in step with real time. The second test lets the countdown run
 * out, then reopens step 2 with the same intent to check cancelling.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.CommonDialog;
import app.dialog.RoomDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

/** Adding an IK3 switch panel: pairing through the gateway (q8, polls q9), then its set-up (q6). */
@RunWith(RobolectricTestRunner.class)
public class AddIK3Step2ActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void pairAndSetUpSwitchPanel() {
        AddIK3Step1Activity step1 = AppRun.openAddFlow(R.id.tv_ik3, AddIK3Step1Activity.class);
        assertFalse(step1.nextButton.isEnabled());
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();
        AddIK3Step2Activity step2 = AppRun.follow(step1, AddIK3Step2Activity.class);
        // The main clock never runs ahead of real time here, up to 30 s, so the pairing replies
        // arrive before the countdown could expire.
        AppRun.waitInRealTime(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog paired = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("paired", paired.getWindow()).contains(step2.getString(R.string.add_IK3_step2_success_message)));
        paired.findViewById(R.id.positive).performClick();

        AddIK3Step3Activity step3 = AppRun.follow(step2, AddIK3Step3Activity.class);
        // Step 3 gets the device paired in step 2. Its model must be IK3-2B2R, and the test then
        // expects two buttons on it.
        assertEquals("IK3-2B2R", step3.device.getModel());
        // A filled auto-sleep text marks that step 3's settings have loaded, so the printed screen
        // is complete.
        AppRun.waitFor(() -> step3.tvAutoSleep.getText().length() > 0);
        AppRun.show(step3);
        assertEquals(2, step3.device.getButtons().getCount());
        assertFalse(step3.btnSubmit.isEnabled()); // no room yet
        step3.tvRoom.performClick();
        AppRun.idle();
        // The cast checks that the room row opened a RoomDialog; picking Bedroom is what enables
        // submit.
        AppRun.tap(((RoomDialog) ShadowDialog.getLatestDialog()).getWindow(), "Bedroom");
        assertTrue(step3.btnSubmit.isEnabled());
        step3.btnSubmit.performClick();
        // isShowing guards against a CommonDialog that exists but is not shown yet.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("saved", saved.getWindow()).contains(step3.getString(R.string.add_IK3_step3_success_message)));
        saved.findViewById(R.id.positive).performClick();
        AppRun.follow(step3, MainActivity.class);
        // the home tab takes the switch, with its buttons' names, into the Bedroom
        AppRun.waitFor(() -> HomeRoomBean.findSwitch(2, step3.device.getSn()) != null);
    }

    /** Nothing paired before the 60 s countdown ends → failure shown; "cancel" during pairing (q52) leaves the screen. */
    @Test
    public void pairingRunsOutOrIsCancelled() {
        AddIK3Step1Activity step1 = AppRun.openAddFlow(R.id.tv_ik3, AddIK3Step1Activity.class);
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();
        AddIK3Step2Activity step2 = AppRun.follow(step1, AddIK3Step2Activity.class);
        long start = System.currentTimeMillis();
        AppRun.waitInRealTime(() -> System.currentTimeMillis() > start + 500); // q8 answered
        // The result text stays empty while pairing is still in progress.
        assertEquals("", step2.resultText.getText().toString());
        // Idling the main looper for 61 s moves the clock past the 60 s countdown at once, without
        // waiting in real time. The failure path then shows err_add_device and stops the countdown
        // bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(step2.getString(R.string.err_add_device), step2.resultText.getText().toString());
        assertFalse(step2.countdownBar.running);

        // Reopening with step 2's own intent starts a fresh pairing with its countdown running.
        // Cancel must then finish the screen and stop the bar.
        AddIK3Step2Activity again = AppRun.open(AddIK3Step2Activity.class, step2.getIntent());
        assertTrue(again.countdownBar.running);
        again.cancelText.performClick();
        assertTrue(again.isFinishing());
        assertFalse(again.countdownBar.running);
    }
}
