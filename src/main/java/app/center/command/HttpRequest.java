/*
 * Runs HTTP requests to the cloud on a shared cached thread pool and hands results back on the
 * main thread. send asks the listener's onHttpPrepare first. exchange then opens the connection,
 * adds the stored session id as a header, posts a form body when one is given, and reads the whole
 * response. Response type 1 yields bytes with progress callbacks, 3 yields a JSONObject, and any
 * other value a string. Cookies live in one process-wide CookieManager installed as the default
 * handler and shared by every instance.
 */
package app.center.command;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;

public class HttpRequest {
	//云端HTTP请求: 后台线程收发, 回调在主线程
	//=======================================================================================================================
	public static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	public static final ExecutorService executor = Executors.newCachedThreadPool();

	static {
		// Installing the manager as the default makes HttpURLConnection store and send cookies
		// through it, so clearCookies affects every later request.
		CookieHandler.setDefault(cookieManager);
	}

	public final ResponseListener listener;

	//=======================================================================================================================
	public HttpRequest(ResponseListener listener) {
		this.listener = listener;
	}

	public static void clearCookies() {
		cookieManager.getCookieStore().removeAll();
	}

	public void get(String url, int requestCode) {
		// Type 3 means the body must parse as a JSON object; otherwise the failure callback
		// receives the JSONException.
		send(new DeviceRequest(url, requestCode, 3), null);
	}

	public void post(String url, Map<String, String> params, int requestCode) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys and values are URL-encoded as UTF-8 and joined with '&', and a null value
			// becomes empty. For example, a=1 and b=null give "a=1&b=", in the map's iteration
			// order.
			body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), StandardCharsets.UTF_8));
		}
		// Any non-null body makes exchange use POST, so an empty map still sends a POST with an
		// empty body.
		send(new DeviceRequest(url, requestCode, 3), body.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void getBytes(String url, int requestCode, int responseType) {
		send(new DeviceRequest(url, requestCode, responseType), null);
	}

	public void send(final DeviceRequest request, final byte[] form) {
		LoginSession session = LoginStore.getSession();
		// The session id is read on the calling thread before queuing, so the request uses the
		// session current at send time.
		final String sessionId = session == null ? null : session.getSessionId();
		// A listener can refuse the request here; then nothing is sent and no further callback
		// follows.
		if (!listener.onHttpPrepare(request)) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			try {
				final Object response = exchange(request, form, sessionId, handler);
				// Both outcomes are posted to the main looper so listeners may touch views. Any
				// exception from exchange, including a bad status or unparsable JSON, reaches
				// onHttpFailure.
				handler.post(() -> listener.onHttpSuccess(request, response));
			} catch (final Exception e) {
				handler.post(() -> listener.onHttpFailure(request, e));
			}
		});
	}

	public Object exchange(final DeviceRequest request, byte[] form, String sessionId, Handler handler) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (sessionId != null) {
				connection.setRequestProperty("sessionId", sessionId);
			}
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form);
				}
			}
			int status = connection.getResponseCode();
			// Any status outside 200-299 becomes an IOException, so listeners never receive error
			// bodies as success.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			// This is -1 when the server sends no Content-Length, and it is passed to progress
			// callbacks unchanged.
			final long total = connection.getContentLengthLong();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
					if (request.getType() == 1) {
						// The buffer is reused by the next read, so each chunk is copied before
						// being posted. received is the running total, for example 8192 and then
						// 16384.
						final byte[] chunk = Arrays.copyOf(buffer, count);
						final long received = body.size();
						handler.post(() -> listener.onHttpResponse(request, chunk, received, total, false));
					}
				}
			}
			final byte[] bytes = body.toByteArray();
			if (request.getType() == 1) {
				// The final progress call has an empty chunk and done=true. It is posted before
				// send posts onHttpSuccess through the same handler, so it is delivered first.
				handler.post(() -> listener.onHttpResponse(request, new byte[0], bytes.length, total, true));
				return bytes;
			}
			String text = new String(bytes, StandardCharsets.UTF_8);
			if (request.getType() == 3) {
				return new JSONObject(text);
			}
			return text;
		} finally {
			connection.disconnect();
		}
	}

	//=======================================================================================================================
	public static class DeviceRequest {
		public final String url;
		public final int requestCode;
		public final int type;

		public DeviceRequest(String url, int requestCode, int type) {
			this.url = url;
			this.requestCode = requestCode;
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getType() {
			return type;
		}
	}

	public interface ResponseListener {
		boolean onHttpPrepare(DeviceRequest req);

		boolean onHttpResponse(DeviceRequest req, byte[] data, long receivedCount, long totalCount, boolean done);

		boolean onHttpSuccess(DeviceRequest req, Object response);

		boolean onHttpFailure(DeviceRequest req, Exception e);
	}
}
