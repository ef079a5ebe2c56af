/*
 * Builds a two-entry list and checks that toJsonArray writes the id and the "s" status for the
 * entry made with 3 and 1. For the entry made with -1 and 0 it must leave both out while still
 * writing the name as "n". It also checks that containsId finds an id that is present.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtConfigBeanTest {
    // The serial ext-config list as the ISerial screens send it: a new entry has no id, a disabled one no status.
    @Test
    public void toJsonArrayLeavesOutUnsetIdAndDisabledStatus() throws Exception {
        JSONArray array = ExtConfigBean.toJsonArray(Arrays.asList(
                new ExtConfigBean(3, "lamp", "01 02", 1), new ExtConfigBean(-1, "new", "03", 0)));

        JSONObject saved = array.getJSONObject(0);
        assertEquals(3, saved.getInt("id"));
        assertEquals(1, saved.getInt("s"));
        JSONObject added = array.getJSONObject(1);
        assertFalse(added.has("id"));
        assertFalse(added.has("s"));
        assertEquals("new", added.getString("n"));
        // The bean here has status 0, so containsId matches on the id alone, whatever the status.
        assertTrue(ExtConfigBean.containsId(Arrays.asList(new ExtConfigBean(3, "a", "b", 0)), 3));
    }
}
