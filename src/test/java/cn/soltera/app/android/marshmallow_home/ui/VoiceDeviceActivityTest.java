/*
 * Tests the voice device screen after waiting until both its device list and its scene list have
 * loaded. After picking the music player, commands show as "phrase → reply" lines. The test edits
 * one phrase, enables another command and binds it to a scene, each confirmed by the save toast.
 * Picking the device again must show all three changes. With the gateway powered off, a disable
 * must end in the save-fail toast once the main clock has been advanced.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.EditTextDialog;
import cn.myzm.marshmallow_home.R;
import standin.StandIns;

/** The voice device screen: pick a device, list its commands (q49), edit text, enable, bind a scene (q45). */
@RunWith(RobolectricTestRunner.class)
public class VoiceDeviceActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Opens the device picker, taps the device by its shown name and waits for the command list.
     * It returns every text the screen shows, for the caller to check.
     */
    private static List<String> pickDevice(VoiceDeviceActivity screen, String name) {
        screen.deviceText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), name);
        AppRun.waitFor(() -> !screen.voices.isEmpty());
        return AppRun.show(screen);
    }

    /**
     * A tap on a command's row opens its menu dialog, and the item is then chosen by its string
     * resource.
     */
    private static void menu(VoiceDeviceActivity screen, String command, int item) {
        AppRun.tap(screen.getWindow(), command);
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), screen.getString(item));
    }

    private static void saved(VoiceDeviceActivity screen) {
        AppRun.waitFor(() -> screen.getString(R.string.save_success).equals(AppRun.toast()));
    }

    @Test
    public void editEnableAndBindScene() {
        VoiceDeviceActivity screen = AppRun.openFromMgmt(R.id.tv_voice, VoiceDeviceActivity.class);
        AppRun.waitFor(() -> !screen.devices.isEmpty() && !screen.scenes.isEmpty());
        List<String> shown = pickDevice(screen, "Music player");
        assertTrue(shown.contains("Lights on → Turning the lights on"));
        assertTrue(shown.contains(screen.getString(R.string.voice_disabled)));

        menu(screen, "Lights on → Turning the lights on", R.string.voice_text);
        // The text item opens an EditTextDialog, whose editText and positiveButton fields are used
        // directly.
        EditTextDialog text = (EditTextDialog) ShadowDialog.getLatestDialog();
        text.editText.setText("Lamps on");
        text.positiveButton.performClick();
        saved(screen);
        menu(screen, "Movie mode → Enjoy the movie", R.string.voice_enable);
        saved(screen);
        menu(screen, "Movie mode → Enjoy the movie", R.string.choice_scene);
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Movie time");
        saved(screen);

        // read back from the gateway
        shown = pickDevice(screen, "Music player");
        assertTrue(shown.contains("Lamps on → Turning the lights on"));
        assertTrue(shown.contains(screen.getString(R.string.voice_scene, "Movie time")));
        // The disabled label must be gone once the second command has been enabled.
        assertTrue(!shown.contains(screen.getString(R.string.voice_disabled)));

        // the gateway does not answer: the save times out, the change is reported as failed
        StandIns.gateway.powered = false;
        try {
            menu(screen, "Movie mode → Enjoy the movie", R.string.voice_disable);
            // This advances Robolectric's main looper clock by six seconds without real waiting,
            // long enough for the unanswered save to time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(screen.getString(R.string.save_fail), AppRun.toast());
        } finally {
            // Power is restored in finally so that later tests in this JVM see an answering
            // gateway even if the assertion fails.
            StandIns.gateway.powered = true;
        }
    }
}
