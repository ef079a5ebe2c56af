package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The automation screens read the gateway's automations with Gson (q71/q72) and send them back with toJson (q69, MQTT.md §10.5):
 * what the gateway stores must come back unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationBeanTest {
    @Test
    public void automationJsonRoundTrip() {
        // The stored string holds one each of trigger types 1, 3 and 4 and a condition with start
        // and end times. Every one of their fields must survive the round trip.
        String stored = "{\"id\":5,\"name\":\"Wake up\",\"e\":\"|\",\"t\":[{\"t\":1,\"s\":{\"n\":-2,\"d\":1,\"h\":7,\"m\":30}},"
                + "{\"t\":3,\"sn\":\"ISENSOR01\",\"a\":15,\"o\":3,\"v\":1.0},{\"t\":4,\"d\":1,\"r\":1,\"g\":2,\"a\":11,\"o\":4,\"v\":0.5}],"
                + "\"c\":[{\"t\":2,\"s\":{\"n\":-1,\"d\":-1,\"h\":18,\"m\":0},\"e\":{\"n\":-1,\"d\":-1,\"h\":23,\"m\":0}}],\"s\":101}";
        AutomationBean automation = new Gson().fromJson(stored, AutomationBean.class);
        // The strings are compared as parsed JSON trees. Key order and spacing do not matter, but
        // a dropped or renamed field fails.
        assertEquals(JsonParser.parseString(stored), JsonParser.parseString(automation.toJson().toString()));
    }
}
