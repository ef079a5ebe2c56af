/*
 * Covers the music-module flow. Ticking the blink check enables submit, which shows a
 * CountDownDialog while pairing runs, and a CommonDialog reports success. Its positive button
 * opens IMusic1SettingsActivity. There a name is typed into the name dialog's content field and a
 * room is picked, and submit stays disabled until a room is chosen. The second test cancels from
 * the countdown dialog and expects step 1 to stay open, with submit enabled again.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

/** Adding a music module: pairing in a countdown dialog (q53, polls q54), then its name (q14) and room (q6) → home. */
@RunWith(RobolectricTestRunner.class)
public class AddIMusic1Step1ActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void pairNameAndPlaceMusicModule() {
        AddIMusic1Step1Activity step1 = AppRun.openAddFlow(R.id.tv_imusic1, AddIMusic1Step1Activity.class);
        assertFalse(step1.submitButton.isEnabled());
        step1.blinkCheck.performClick();
        step1.submitButton.performClick();
        // The countdown dialog appears as soon as submit is clicked, before any pairing reply is
        // waited for.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountDownDialog);
        AppRun.waitInRealTime(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog paired = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("paired", paired.getWindow()).contains(step1.getString(R.string.add_iMusic1_step1_success_message)));
        paired.findViewById(R.id.positive).performClick();

        IMusic1SettingsActivity settings = AppRun.follow(step1, IMusic1SettingsActivity.class);
        assertFalse(settings.submitButton.isEnabled()); // no room yet
        settings.nameText.performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.content)).setText("Kitchen radio");
        name.findViewById(R.id.positive).performClick();
        settings.roomText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Kitchen");
        AppRun.show(settings);
        settings.submitButton.performClick();
        // The screen moves on only after roomSeq is no longer -1 and the loading dialog has
        // closed; follow then expects MainActivity.
        AppRun.waitFor(() -> settings.roomSeq != -1 && !settings.loadingDialog.isShowing());
        AppRun.follow(settings, MainActivity.class);
    }

    /** "Cancel" in the countdown dialog stops the pairing (q52) and stays on the screen to try again. */
    @Test
    public void cancelPairing() {
        AddIMusic1Step1Activity step1 = AppRun.openAddFlow(R.id.tv_imusic1, AddIMusic1Step1Activity.class);
        step1.blinkCheck.performClick();
        step1.submitButton.performClick();
        // The dialog is taken from the field the screen keeps, not from ShadowDialog's latest, so
        // the checks act on that exact instance.
        CountDownDialog countdown = step1.countdownDialog;
        countdown.findViewById(R.id.btn_cancel).performClick();
        assertFalse(countdown.isShowing());
        assertFalse(step1.isFinishing());
        assertTrue(step1.submitButton.isEnabled());
    }
}
