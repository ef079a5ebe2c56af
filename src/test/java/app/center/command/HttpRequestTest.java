/*
 * Checks that HttpRequest and ApiUrls log in against a local CloudServer started fresh for each
 * test. One test logs in and reads the session, the id and the user info from the reply. The other
 * fails the login enough times that the server asks for an image code, downloads the image, and
 * then logs in with that code. Each request goes through call, which waits on the Robolectric main
 * looper until one of the listener's result callbacks fires.
 */
package app.center.command;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import standin.CloudServer;

/** The app's HttpRequest + ApiUrls against the cloud stand-in on api_base_url (127.0.0.1:8080). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Replaced in every setUp and stopped in every tearDown, so each test gets a server with no
     * accounts or failure counts left from another test.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(8080);
        // clearCookies is static, so the cookies are shared by every HttpRequest; clearing them
        // keeps one test's login session out of the next test.
        HttpRequest.clearCookies();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the server started by the next setUp.
        cloud.stop();
    }

    @Test
    public void loginReturnsSessionAndMqttId() throws Exception {
        cloud.createAccount("13800000001", "secret");

        JSONObject reply = (JSONObject) call(r -> r.post(ApiUrls.loginUrl(), login("13800000001", "secret"), 1));

        assertEquals(200, reply.getInt("code"));
        JSONObject data = reply.getJSONObject("data");
        assertTrue(data.getString("sessionId").length() > 0);
        assertTrue(data.getLong("mqttId") > 0);
        assertEquals("13800000001", data.getJSONObject("userInfo").getString("phone"));
    }

    @Test
    public void wrongPasswordsThenCaptchaIsRequired() throws Exception {
        cloud.createAccount("demo@example.com", "secret");

        // Each wrong password must fail. After FAILS_BEFORE_CAPTCHA failures the check endpoint
        // must report that an image code is needed.
        for (int i = 0; i < CloudServer.FAILS_BEFORE_CAPTCHA; i++) {
            JSONObject reply = (JSONObject) call(r -> r.post(ApiUrls.loginUrl(), login("demo@example.com", "wrong"), 1));
            assertNotEquals(200, reply.getInt("code"));
        }
        JSONObject check = (JSONObject) call(r -> r.get(ApiUrls.checkUrl(5), 3));
        assertTrue(check.getJSONObject("data").getBoolean("imageCode"));

        byte[] png = (byte[]) call(r -> r.getBytes(ApiUrls.imageCodeUrl(), 2, 1));
        // The first four bytes must be the standard PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Map<String, String> params = login("demo@example.com", "secret");
        // lastImageCode reads the code that the server generated for the image just downloaded, so
        // it matches what the server now expects.
        params.put("imageCode", cloud.lastImageCode());
        JSONObject reply = (JSONObject) call(r -> r.post(ApiUrls.loginUrl(), params, 1));
        assertEquals(200, reply.getInt("code"));
    }

    private static Map<String, String> login(String username, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        return params;
    }

    /** Sends through a new HttpRequest and runs the main looper until the reply arrives. */
    private static Object call(Consumer<HttpRequest> send) throws Exception {
        // A one-element array, because the anonymous listener can only write to captured variables
        // through a final reference.
        final Object[] result = new Object[1];
        send.accept(new HttpRequest(new HttpRequest.ResponseListener() {
            public boolean onHttpPrepare(HttpRequest.DeviceRequest req) {
                return true;
            }

            public boolean onHttpResponse(HttpRequest.DeviceRequest req, byte[] data, long receivedCount, long totalCount, boolean done) {
                return true;
            }

            public boolean onHttpSuccess(HttpRequest.DeviceRequest req, Object response) {
                result[0] = response;
                return true;
            }

            public boolean onHttpFailure(HttpRequest.DeviceRequest req, Exception e) {
                result[0] = e;
                return true;
            }
        }));
        // With 500 rounds of 20 ms the wait is capped at about 10 seconds. Each round idles the
        // paused main looper so that callbacks posted to it can run.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull("no reply", result[0]);
        // A failure callback stores the exception, and it is rethrown so that the test fails with
        // the real cause.
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return result[0];
    }
}
