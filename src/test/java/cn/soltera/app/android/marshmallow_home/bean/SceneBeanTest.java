/*
 * Parses each stored scene string into a SceneBean with Gson, serialises it back with toJson, and
 * requires the two JSON trees to be equal.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editors read the gateway's scenes with Gson (q28/q29) and send them back with toJson (q24, MQTT.md §10.4):
 * what the gateway stores must come back unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneBeanTest {
    @Test
    public void sceneJsonRoundTrip() {
        // The three scenes use different codeFormat values and fields. The first has triggers and
        // executers with varied instructs. The second has a snapshot and empty lists. The third
        // has a template and disabled enable. Together they exercise the optional parts that
        // toJson has to write back.
        String[] scenes = {
                "{\"id\":7,\"room\":1,\"name\":\"Movie\",\"enable\":1,\"execMode\":0,\"codeFormat\":0,"
                        + "\"triggers\":[{\"sn\":\"IK300000004\",\"op\":1,\"button\":2},{\"sn\":\"ISENSOR01\",\"op\":2,\"occupied\":1}],"
                        + "\"executers\":[{\"op\":1,\"sn\":\"ILIGHT00000002\",\"instructs\":[{\"op\":4,\"on\":1,\"tTime\":3},"
                        + "{\"op\":5,\"level\":32768,\"delay\":2},{\"op\":6,\"kelvin\":4000},{\"op\":7,\"rgb\":16711680},{\"op\":1,\"loop\":0,\"times\":2}]},"
                        + "{\"op\":2,\"devType\":3,\"room\":1,\"subgroup\":1,\"instructs\":[{\"op\":8,\"openedPercent\":40}]},"
                        + "{\"op\":1,\"sn\":\"IMUSIC00000006\",\"instructs\":[{\"op\":12,\"play\":2,\"name\":\"Sea Breeze\"},{\"op\":14,\"volume\":0.5}]}]}",
                "{\"id\":8,\"room\":2,\"name\":\"Night\",\"enable\":1,\"execMode\":0,\"codeFormat\":1,\"snapshot\":{\"tTime\":5},"
                        + "\"triggers\":[],\"executers\":[{\"op\":1,\"sn\":\"ILIGHT00000003\",\"instructs\":[]}]}",
                "{\"id\":9,\"room\":0,\"name\":\"Wave\",\"enable\":0,\"execMode\":0,\"codeFormat\":2,"
                        + "\"template\":{\"id\":1,\"speed\":0,\"loopTimes\":2,\"loopInterval\":3},\"triggers\":[],\"executers\":[]}"};
        for (String stored : scenes) {
            SceneBean scene = new Gson().fromJson(stored, SceneBean.class);
            // The two sides are compared as parsed JsonElements, not as text. Key order therefore
            // does not matter, but a dropped, added or changed value fails the test.
            assertEquals(JsonParser.parseString(stored), JsonParser.parseString(scene.toJson().toString()));
        }
    }
}
