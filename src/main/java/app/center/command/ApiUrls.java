/*
 * Builds the cloud endpoint URLs by joining a base address from the app's string resource with
 * fixed paths. Every method calls getBaseUrl again, so each one reads the resource through
 * MyApplication.getInstance(), and MyApplication.onCreate must already have set that instance.
 * String query values go through encode, while numeric ones such as type and userId are appended
 * as they are.
 */
package app.center.command;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.MyApplication;

public class ApiUrls {
	//云端接口地址
	//=======================================================================================================================
	private static String getBaseUrl() {
		String base = MyApplication.getInstance().getString(R.string.api_base_url);
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// rethrown unchecked instead of being declared by every URL method. URLEncoder turns a
			// space into '+' and '&' into "%26".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	//=======================================================================================================================
	public static String loginUrl() {
		return getBaseUrl() + "/api/user/login";
	}

	public static String checkUrl(int type) {
		return getBaseUrl() + "/api/user/check?type=" + type;
	}

	public static String imageCodeUrl() {
		return getBaseUrl() + "/api/user/imageCode";
	}

	public static String logoutUrl() {
		return getBaseUrl() + "/api/user/logout";
	}

	public static String getSmsCodeUrl(String phone, int type, String imageCode) {
		String url = getBaseUrl() + "/api/user/smsCode?phone=" + encode(phone) + "&type=" + type;
		// The image code is optional. With null the URL ends after type; otherwise an encoded
		// "&imageCode=" is appended. getMailCodeUrl follows the same rule.
		return imageCode == null ? url : url + "&imageCode=" + encode(imageCode);
	}

	public static String getMailCodeUrl(String email, int type, String imageCode) {
		String url = getBaseUrl() + "/api/user/emailCode?email=" + encode(email) + "&type=" + type;
		return imageCode == null ? url : url + "&imageCode=" + encode(imageCode);
	}

	public static String getPhoneRegisterUrl() {
		return getBaseUrl() + "/api/user/register/phone";
	}

	public static String getMailRegisterUrl() {
		return getBaseUrl() + "/api/user/register/email";
	}

	public static String getForgetPasswordPhoneUrl() {
		return getBaseUrl() + "/api/user/forgetPassword/phone";
	}

	public static String getForgetPasswordMailUrl() {
		return getBaseUrl() + "/api/user/forgetPassword/email";
	}

	public static String modifyPasswordUrl() {
		return getBaseUrl() + "/api/user/modifyPassword";
	}

	public static String getPlaceUrl() {
		return getBaseUrl() + "/api/env/list";
	}

	public static String getPlaceAddUrl() {
		return getBaseUrl() + "/api/env/add";
	}

	public static String placeHandoverCodeUrl() {
		return getBaseUrl() + "/api/env/handover/code";
	}

	public static String placeHandoverUrl() {
		return getBaseUrl() + "/api/env/handover";
	}

	public static String getAppVersionUrl() {
		return getBaseUrl() + "/api/app/version";
	}

	public static String getBackupListUrl(String envKey) {
		return getBaseUrl() + "/api/backup/list?envKey=" + encode(envKey);
	}

	public static String getBackupAddUrl() {
		return getBaseUrl() + "/api/backup/add";
	}

	public static String getBackupDeleteUrl() {
		return getBaseUrl() + "/api/backup/delete";
	}

	public static String getAgreementUrl() {
		return getBaseUrl() + "/web/agreement.html";
	}

	public static String getPrivacyUrl() {
		return getBaseUrl() + "/web/privacy.html";
	}

	public static String sceneWebUrl(String envKey, long userId, String sessionId, String userKey) {
		// userId is a long and goes in unencoded. The three string values are encoded so that
		// characters such as '&' or '=' cannot split the query.
		return getBaseUrl() + "/web/scene?envKey=" + encode(envKey) + "&userId=" + userId
				+ "&sessionId=" + encode(sessionId) + "&userKey=" + encode(userKey);
	}
}
