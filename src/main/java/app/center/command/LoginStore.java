/*
 * Keeps the login session and the remembered accounts in the "login" preferences, as Gson JSON.
 * The session lives in a volatile static and is loaded lazily from the "session" key. The account
 * list is stored under "record", newest first, and is read and written as a whole through the
 * synchronized load and save methods. Clearing the session also clears login state here and resets
 * the place cache and the room list, so the next user starts from fresh data.
 */
package app.center.command;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginStore {
	//登录信息存储
	//=======================================================================================================================
	public static volatile LoginSession session;

	/**
	 * Only read here, never assigned a store. While it is null, getPrefs returns
	 * SPUtils.getInstance("login") on each call.
	 */
	public static volatile SPUtils prefs;

	//=======================================================================================================================
	public static List<LoginRecord> addLoginRecord(String loginName, String password) {
		// If the newest record already has this name and password, it returns at once and nothing
		// is written.
		List<LoginRecord> records = loadLoginRecords();
		if (records.size() > 0) {
			LoginRecord first = records.get(0);
			if (first.getLoginName().equals(loginName) && first.decryptPassword().equals(password)) {
				return records;
			}
		}

		// Removes at most one record with this name. The break leaves the for-each right after the
		// removal, so the loop never goes on with an iterator over a changed list, which would
		// throw ConcurrentModificationException.
		for (LoginRecord record : records) {
			if (record.getLoginName().equals(loginName)) {
				records.remove(record);
				break;
			}
		}

		// The login goes to the front: with [b, a] stored, logging in as a gives [a, b].
		records.add(0, new LoginRecord(loginName, password));
		saveLoginRecords(records);
		return records;
	}

	public static List<LoginRecord> removeLoginRecord(String loginName) {
		List<LoginRecord> records = loadLoginRecords();
		for (LoginRecord record : records) {
			if (record.getLoginName().equals(loginName)) {
				records.remove(record);
				break;
			}
		}

		saveLoginRecords(records);
		return records;
	}

	public static void dumpLoginRecords(String flag, List<LoginRecord> records) {
		StringBuilder builder = new StringBuilder();
		builder.append("dumpLoginRecord: ").append(flag).append(": ");
		builder.append("size=").append(records.size());
	}

	public static SPUtils getPrefs() {
		if (prefs == null) {
			return SPUtils.getInstance("login");
		} else {
			return prefs;
		}
	}

	public static long getSessionId() {
		LoginSession session = LoginStore.getSession();
		if (session == null) {
			return 0;
		} else {
			return session.getMqttId();
		}
	}

	public static long getMqttId(String loginName) {
		return getPrefs().getLong(loginName + ".mqttId", 0L);
	}

	/**
	 * Parses the stored JSON only while the cached field is null. If nothing is stored, the field
	 * stays null and each call parses again.
	 */
	public static LoginSession getSession() {
		if (session == null) {
			session = new Gson().fromJson(getPrefs().getString("session", null), LoginSession.class);
		}

		// An invalid-version session stays cached, but callers get null, so getUserKey,
		// getUserInfo and getSessionId (which returns 0) all treat it as logged out.
		if (session != null && !session.isVersionValid()) {
			return null;
		} else {
			return session;
		}
	}

	public static String getUserKey() {
		UserInfoBean info = getUserInfo();
		return info == null ? null : info.userKey;
	}

	public static UserInfoBean getUserInfo() {
		LoginSession session = LoginStore.getSession();
		return session == null ? null : session.getUserInfo();
	}

	/**
	 * Records with an empty login name or an empty password are dropped from the returned list.
	 * They leave the stored JSON only on the next save.
	 */
	public synchronized static List<LoginRecord> loadLoginRecords() {
		List<LoginRecord> records = new Gson().fromJson(getPrefs().getString("record"), new TypeToken<List<LoginRecord>>() {
		}.getType());
		if (records == null) {
			records = new ArrayList<>();
		}

		Iterator<LoginRecord> iterator = records.iterator();
		while (iterator.hasNext()) {
			LoginRecord record = iterator.next();
			if (TextUtils.isEmpty(record.getLoginName()) || TextUtils.isEmpty(record.getPassword())) {
				iterator.remove();
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append("loadLoginRecord: ").append("records=").append(records.size());
		return records;
	}

	public synchronized static void saveLoginRecords(List<LoginRecord> records) {
		getPrefs().put("record", new Gson().toJson(records));
	}

	public static void setMqttId(String loginName, long mqttId) {
		getPrefs().put(loginName + ".mqttId", mqttId);
	}

	/**
	 * Setting null deletes the stored session and then clears all cached login and place state
	 * through clearLogin.
	 */
	public static void setSession(LoginSession session) {
		LoginStore.session = session;

		if (session != null) {
			getPrefs().put("session", new Gson().toJson(session));
		} else {
			getPrefs().remove("session");
			clearLogin();
		}
	}

	/**
	 * PlaceCache keys its data by the current user key, so it must be cleared here. Otherwise
	 * places already loaded for one user would be returned after another logs in.
	 */
	public static void clearLogin() {
		LoginStore.prefs = null;
		LoginStore.session = null;

		PlaceCache.clearCache();
		HomeRoomBean.clearRooms();
	}
}
