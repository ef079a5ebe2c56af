/*
 * Opens the debug screen with three taps on the avatar in the personal tab, then checks the
 * connection screen and the manual MQTT screen. The connection screen is built directly from the
 * next started intent, so the test holds its ActivityController and can pause, stop and destroy
 * it. On the MQTT screen, publish fills in the topic and payload and presses one of the publish
 * buttons. Replies are awaited through the topic label, and for a topic that gets no reply the
 * test advances the main looper clock until the timeout toast appears.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

/** The hidden debug screens: three taps on the avatar, the connection states, a manual MQTT request and its reply. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Both fields are filled before the click so the button sends the new topic and payload. The
     * button id chooses which publish button is used.
     */
    private static void publish(DebugMqttActivity screen, String topic, String payload, int button) {
        ((EditText) screen.findViewById(R.id.et_topic)).setText(topic);
        ((EditText) screen.findViewById(R.id.et_payload)).setText(payload);
        screen.findViewById(button).performClick();
    }

    @Test
    public void connectionStatesAndManualMqtt() {
        MainActivity main = AppRun.launch();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_personal);
        AppRun.idle();
        for (int i = 0; i < 3; i++) {
            main.currentFragment.getView().findViewById(R.id.iv_head).performClick();
        }
        DebugActivity debug = AppRun.follow(main, DebugActivity.class);

        // Waits until all three channels are connected, so that the connection screen shows
        // settled states.
        AppRun.waitFor(() -> MyMqttService.getConnectedChannels() == 3);
        debug.findViewById(R.id.tv_connection).performClick();
        // Built by hand instead of through AppRun.follow so that the controller stays at hand to
        // end the activity below.
        ActivityController<DebugConnectionActivity> opened = Robolectric.buildActivity(DebugConnectionActivity.class,
                shadowOf(debug).getNextStartedActivity()).setup();
        DebugConnectionActivity connection = opened.get();
        List<String> shown = AppRun.show(connection);
        assertEquals(2, shown.stream().filter("\u5df2\u8fde\u63a5"::equals).count()); // cloud and local: connected
        // The local broker address must be shown as the loopback address on port 1883.
        assertTrue(shown.contains("tcp://127.0.0.1:1883"));
        assertTrue(shown.contains(PlaceCache.getDefaultPlace().getEnvKey()));
        opened.pause().stop().destroy(); // back: its 1 s status timer stops

        debug.findViewById(R.id.tv_mqtt).performClick();
        DebugMqttActivity mqtt = AppRun.follow(debug, DebugMqttActivity.class);
        TextView topic = mqtt.findViewById(R.id.tv_mqtt_message_topic);
        TextView payload = mqtt.findViewById(R.id.tv_mqtt_message_payload);
        assertTrue(AppRun.show(mqtt).contains("MQTT\u8fde\u63a5\u72b6\u6001\uff1a\u672c\u5730\u548c\u670d\u52a1\u5668"));
        publish(mqtt, "q33", "{}", R.id.btn_publish0);
        // Each request waits for its reply topic, where the leading q of the request becomes p;
        // for example, q33 is answered on a topic ending in /center/p33.
        AppRun.waitFor(() -> topic.getText().toString().endsWith("/center/p33"));
        assertTrue(payload.getText().toString().contains("Kitchen"));
        publish(mqtt, "q51", "{}", R.id.btn_publish2);
        AppRun.waitFor(() -> topic.getText().toString().endsWith("/center/p51"));
        // The q51 reply payload must include "Whole house", just as the q33 reply had to include
        // "Kitchen".
        assertTrue(payload.getText().toString().contains("Whole house"));

        // a topic nobody answers: the 3 s timer reports the request's seq
        publish(mqtt, "x/q99", "{\"seq\":4242}", R.id.btn_publish1);
        // idle() first lets the publish run. The clock then moves 4 s, past the 3 s timer, so that
        // its toast has been posted.
        AppRun.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The toast ends with the seq 4242 taken from the published payload.
        assertEquals("\u53d1\u5e03\u8d85\u65f6\uff1a\u5168\u5c40\u5e8f\u53f7=4242", AppRun.toast());
    }
}
