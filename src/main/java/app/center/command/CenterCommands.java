/*
 * Builds JSON request messages for a home-automation center and publishes them over MQTT through
 * MyMqttService, returning the request's "seq" number on success or -1 on failure. A command first
 * builds its topic, then a base message, then attaches a "data" payload, and finally publishes
 * through publishToTopic or publishCommand. The topic comes either from buildCenterTopic, which
 * also reloads the shared static currentPlace from PlaceCache's default place, or from
 * buildPlaceTopic for an explicitly passed place. buildBaseMessage fills seq, the current place's
 * token and a reply address. Because buildBaseMessage and publishToTopic read currentPlace,
 * commands call buildCenterTopic before buildBaseMessage. Where adding a field throws
 * JSONException, the exception is caught and the message is still published with whatever fields
 * were already added.
 */
package app.center.command;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterCommands {

	/**
	 * Place that center-topic commands target, refreshed on every buildCenterTopic call and null
	 * when PlaceCache has no default place; buildBaseMessage takes the usr/token from it and
	 * publishToTopic refuses to send while it is null.
	 */
	public static PlaceInfoBean currentPlace;
	
	/**
	 * Sends only the base fields (seq, usr, token, rspTo) with no "data" object.
	 */
	public static int queryDeviceGroups() {
		String topic = buildCenterTopic("/center/q31");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Passes -1 for room and subgroup, so the payload carries only the serial number, or is empty
	 * when sn is null.
	 */
	public static int findDevice(String sn) {
		return findDevice(sn, -1, -1);
	}

	/**
	 * Each filter is optional: a null sn and a room or subgroup of -1 are left out. For example,
	 * findDevice(null, 3, -1) sends data {"room":3}, and findDevice(null, -1, -1) sends an empty
	 * data object.
	 */
	public static int findDevice(String sn, int room, int subgroup) {
		String topic = buildCenterTopic("/center/q22");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			if (sn != null) {
				data.put("sn", sn);
			}
			if (room != -1) {
				data.put("room", room);
			}
			if (subgroup != -1) {
				data.put("subgroup", subgroup);
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Reads the default place directly instead of using currentPlace and returns -1 when there is
	 * none; otherwise it returns the seq from requestPlaceDetail, which publishes to that place's
	 * own topic and platform id.
	 */
	public static int queryCurrentPlace() {
		PlaceInfoBean placeInfoBean = PlaceCache.getDefaultPlace();
		if (placeInfoBean == null) {
			return -1;
		}
		return requestPlaceDetail(placeInfoBean);
	}

	/**
	 * Like checkUpdates and the other update commands, this waits up to 8000 ms for an
	 * acknowledgement instead of the usual 5000.
	 */
	public static int stopUpdate() {
		String topic = buildCenterTopic("/center/q18");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 8000);
	}

	public static int checkUpdates() {
		String topic = buildCenterTopic("/center/q16");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 8000);
	}

	/**
	 * start and max are always sent; room and device-type filters are added only when the list is
	 * non-null and non-empty. For example, start 0, max 20, rooms [2] and devTypes null give
	 * {"start":0,"max":20,"rooms":[2]}.
	 */
	public static int queryUpdateList(int start, int max, List<Integer> rooms, List<Integer> devTypes) {
		String topic = buildCenterTopic("/center/q15");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("start", start);
			data.put("max", max);
			if (devTypes != null && devTypes.size() > 0) {
				data.put("devTypes", new JSONArray(devTypes));
			}
			if (rooms != null && rooms.size() > 0) {
				data.put("rooms", new JSONArray(rooms));
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 8000);
	}
	/**
	 * A null or empty list leaves "sns" out, so the data object is sent empty.
	 */
	public static int startUpdate(List<String> sns) {
		String topic = buildCenterTopic("/center/q17");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			if (sns != null && sns.size() > 0) {
				data.put("sns", new JSONArray(sns));
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 8000);
	}


	public static int cancelPairing() {
		String topic = buildCenterTopic("/center/q52");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Reuses the paged device query with start 0, max 1 and a one-element serial list, so the
	 * reply describes just that device.
	 */
	public static int queryDeviceStatus(String sn) {
		List<String> sns = new ArrayList<>();
		sns.add(sn);
		return queryDevicePage(0, 1, null, null, sns);
	}

	public static int queryScenes() {
		String topic = buildCenterTopic("/center/q28");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 8000);
	}

	/**
	 * Filters are -1, but they are only sent when the list is null; with a non-null list only
	 * "sns" goes out.
	 */
	public static int removeDevices(List<String> sns) {
		return removeDevices(sns, -1, -1, -1);
	}

	/**
	 * A non-null sns list, even an empty one, sends only "sns" and ignores the three filters. A
	 * null list sends devType, room and subgroup as given, including -1, so removeDevices(null)
	 * sends {"devType":-1,"room":-1,"subgroup":-1}.
	 */
	public static int removeDevices(List<String> sns, int devType, int room, int subgroup) {
		String topic = buildCenterTopic("/center/q23");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			if(sns == null) {
				data.put("devType", devType);
				data.put("room", room);
				data.put("subgroup", subgroup);
			} else {
				data.put("sns", new JSONArray(sns));
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Passes an ack timeout of 0, as do the other task polls (q9, q11, q13, q54), while one-shot
	 * commands pass 5000 or more.
	 */
	public static int queryTaskStatus(int taskId) {
		String topic = buildCenterTopic("/center/q4");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 0);
	}

	/**
	 * Uses a "/local" sub-topic under the same "P/<mqttId>" prefix as center commands, with a
	 * 10000 ms timeout.
	 */
	public static int resetWifi() {
		String topic = buildCenterTopic("/local/q4");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 10000);
	}

	/**
	 * Asks for up to 999 devices from start with no room, type or serial filter.
	 */
	public static int queryDevicePage(int start) {
		return queryDevicePage(start, 999, null, null, null);
	}

	/**
	 * start and max are always present; each list filter is added only when non-null and
	 * non-empty, so passing empty lists is the same as passing null.
	 */
	public static int queryDevicePage(int start, int max, List<Integer> rooms, List<Integer> devTypes, List<String> sns) {
		String topic = buildCenterTopic("/center/q5");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("start", start);
			data.put("max", max);
			if (rooms != null && rooms.size() > 0) {
				data.put("rooms", new JSONArray(rooms));
			}
			if (devTypes != null && devTypes.size() > 0) {
				data.put("devTypes", new JSONArray(devTypes));
			}
			if (sns != null && sns.size() > 0) {
				data.put("sns", new JSONArray(sns));
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Same as queryDevicePage(start) but filtered to device type 1.
	 */
	public static int queryDevicesByType(int start) {
		List<Integer> devTypes = new ArrayList<>();
		devTypes.add(1);
		return queryDevicePage(start, 999, null, devTypes, null);
	}

	/**
	 * Uses its own topic (q62) with a fixed window of start 0 and max 999; no filters can be
	 * given.
	 */
	public static int queryAllDevices() {
		String topic = buildCenterTopic("/center/q62");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("start", 0);
			data.put("max", 999);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Wraps one serial number into a list and sends it through restartDevices.
	 */
	public static int restartDevice(String sn) {
		List<String> sns = new ArrayList<>();
		sns.add(sn);
		return restartDevices(sns);
	}

	/**
	 * Unlike the query commands, "sns" is always put, with no null or empty check on the list.
	 */
	public static int restartDevices(List<String> sns) {
		String topic = buildCenterTopic("/center/q57");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sns", new JSONArray(sns));
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int queryDeviceDetail(String sn) {
		String topic = buildCenterTopic("/center/q7");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Same payload as queryTaskStatus and queryTaskProgress ({"taskId":n}); only the sub-topic
	 * differs (q11 here).
	 */
	public static int queryTaskResult(int taskId) {
		String topic = buildCenterTopic("/center/q11");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 0);
	}

	public static int queryTaskProgress(int taskId) {
		String topic = buildCenterTopic("/center/q9");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 0);
	}


	/**
	 * The payload is a JSONArray placed straight under "data" rather than wrapped in an object; a
	 * null array leaves "data" out.
	 */
	public static int syncData(JSONArray data) {
		String topic = buildCenterTopic("/center/q51");
		JSONObject msg = buildBaseMessage();
		try {
			if (data != null) {
				msg.put("data", data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Targets the given place's topic and platform id rather than currentPlace, but the usr/token
	 * in the message still come from currentPlace as last set by buildCenterTopic, and are left
	 * out if it is null.
	 */
	public static int setDeviceEnable(PlaceInfoBean place, String sn, int enable) {
		String topic = buildPlaceTopic(place.getMqttId(), "/center/q50");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("enable", enable);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(place.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Name and description are sent under the short keys "n" and "d"; deleteExtConfig later
	 * removes an entry by the same sn and id pair.
	 */
	public static int saveExtConfig(String sn, int id, String name, String description) {
		String topic = buildCenterTopic("/center/q64");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("id", id);
			data.put("n", name);
			data.put("d", description);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Like the other place-scoped commands, this skips publishToTopic's currentPlace check and
	 * sends directly to the place's environment key.
	 */
	public static int setDeviceId(PlaceInfoBean placeInfoBean, String sn, int id) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q46");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("id", id);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int deleteDevice(PlaceInfoBean placeInfoBean, String sn) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q44");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}


	/**
	 * Sends the device serial number on the q55 topic.
	 */
	public static int queryPlayList(String sn) {
		String topic = buildCenterTopic("/center/q55");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int deleteExtConfig(String sn, int id) {
		String topic = buildCenterTopic("/center/q65");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("id", id);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}



	/**
	 * The caller supplies taskId, which is echoed in the payload alongside the scene id and enable
	 * flag.
	 */
	public static int setSceneEnable(int id, int enable, int taskId) {
		String topic = buildCenterTopic("/center/q26");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
			data.put("enable", enable);
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Payload is the taskId, sent on the q32 topic with a 5000 ms timeout.
	 */
	public static int querySceneTask(int taskId) {
		String topic = buildCenterTopic("/center/q32");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int renameScene(int id, String name) {
		String topic = buildCenterTopic("/center/q27");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
			data.put("name", name);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * gw and duration are both sent as given, with no check for an empty gateway string.
	 */
	public static int startGatewayPairing(String gw, int duration) {
		String topic = buildCenterTopic("/center/q61");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("gw", gw);
			data.put("duration", duration);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Sends the whole list as one array under "cmds", converted by VoiceBean.toJsonArray;
	 * setVoiceCommand sends a single entry under "cmd" on q47 instead.
	 */
	public static int setVoiceCommands(PlaceInfoBean place, String sn, List<VoiceBean> cmds) {
		String topic = buildPlaceTopic(place.getMqttId(), "/center/q48");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("cmds", VoiceBean.toJsonArray(cmds));
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(place.getEnvKey(), topic, msg, 5000);
	}

	public static int setVoiceCommand(PlaceInfoBean place, String sn, VoiceBean cmd) {
		String topic = buildPlaceTopic(place.getMqttId(), "/center/q47");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject voiceCmd = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("cmd", cmd.toJson());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(place.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Carries only the serial number; place routing works as in the other place-scoped commands.
	 */
	public static int requestVoiceCommands(PlaceInfoBean place, String sn) {
		String topic = buildPlaceTopic(place.getMqttId(), "/center/q49");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(place.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Builds the command object field by field instead of using VoiceBean.toJson, so only these
	 * keys reach the center.
	 */
	public static int setVoiceCommandDetail(PlaceInfoBean place, String sn, VoiceBean voiceBean) {
		String topic = buildPlaceTopic(place.getMqttId(), "/center/q45");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject cmd = new JSONObject();
		try {
			data.put("sn", sn);
			cmd.put("enable", voiceBean.getEnable());
			cmd.put("id", voiceBean.getId());
			cmd.put("text", voiceBean.getText());
			cmd.put("rspId", voiceBean.getRspId());
			cmd.put("rspText", voiceBean.getRspText());
			cmd.put("type", voiceBean.getType());
			// sceneId is included only for command type 1; other types send the six common fields.
			if (voiceBean.getType() == 1) {
				cmd.put("sceneId", voiceBean.getSceneId());
			}
			data.put("cmd", cmd);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(place.getEnvKey(), topic, msg, 5000);
	}



	/**
	 * The devId argument is sent under the key "sn", the same key other device commands use.
	 */
	public static int setRelayState(String devId, int relay, int state) {
		String topic =  buildCenterTopic("/center/q68");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", devId);
			data.put("relay", relay);
			data.put("state", state);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int renameDevice(String sn, String name) {
		String topic = buildCenterTopic("/center/q14");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("name", name);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Same payload as addCurtainSubgroup (id, name, icon); the two differ only by sub-topic, q37
	 * here and q40 there. Update and delete follow the same split: q39 and q42, q38 and q41.
	 */
	public static int addSubgroup(PlaceInfoBean placeInfoBean, SubgroupBean subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q37");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup.getId());
			data.put("name", subgroup.getName());
			data.put("icon", subgroup.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int addCurtainSubgroup(PlaceInfoBean placeInfoBean, SubgroupBean subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q40");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup.getId());
			data.put("name", subgroup.getName());
			data.put("icon", subgroup.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Only the numeric id is sent, under "id".
	 */
	public static int deleteSubgroup(PlaceInfoBean placeInfoBean, int subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q38");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int deleteCurtainSubgroup(PlaceInfoBean placeInfoBean, int subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q41");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}



	public static int updateSubgroup(PlaceInfoBean placeInfoBean, SubgroupBean subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q39");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup.getId());
			data.put("name", subgroup.getName());
			data.put("icon", subgroup.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * One of several commands sharing the q6 device-config topic; each sends
	 * {"sn":..,"config":{..}} with only its own config keys, so this one sends only "room".
	 */
	public static int setDeviceRoom(String sn, int room) {
		String topic = buildCenterTopic("/center/q6");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject config = new JSONObject();
		try {
			data.put("sn", sn);
			config.put("room", room);
			data.put("config", config);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Sends room, subgroup and openWay together in one q6 config object.
	 */
	public static int setDeviceOpenWay(String sn, int room, int subgroup, int openWay) {
		String topic = buildCenterTopic("/center/q6");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject config = new JSONObject();
		try {
			data.put("sn", sn);
			config.put("room", room);
			config.put("subgroup", subgroup);
			config.put("openWay", openWay);
			data.put("config", config);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Sends room together with nobodyDelay; the delay value goes out unchanged.
	 */
	public static int setNobodyDelay(String sn, int room, int delay) {
		String topic = buildCenterTopic("/center/q6");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject config = new JSONObject();
		try {
			data.put("sn", sn);
			config.put("room", room);
			config.put("nobodyDelay", delay);
			data.put("config", config);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * The whole list is converted by ExtConfigBean.toJsonArray and sent under "list".
	 */
	public static int setExtConfig(String sn, List<ExtConfigBean> extConfigs) {
		String topic = buildCenterTopic("/center/q66");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("list", ExtConfigBean.toJsonArray(extConfigs));
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Wraps one serial number and goes through the list form of removeDevices, so no filters are
	 * sent.
	 */
	public static int removeDevice(String sn) {
		List<String> sns = new ArrayList<>();
		sns.add(sn);
		return removeDevices(sns);
	}

	public static int setButtonAction(String sn, int button, int action) {
		String topic = buildCenterTopic("/center/q19");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("button", button);
			data.put("action", action);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Sends one kind of light control; the first value that is not -1 wins,
	 * checked in the order on, level, kelvin, rgb.
	 */
	public static int controlLight(String sn, int subgroup, int room, int on, double level, int kelvin, int rgb) {
		String topic = buildCenterTopic("/center/q20");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			// sn is left out when null or empty, but subgroup and room are always put, even when
			// -1.
			if (!TextUtils.isEmpty(sn)) {
				data.put("sn", sn);
			}
			data.put("subgroup", subgroup);
			data.put("room", room);
			// Worked case: on=-1, level=0.5, kelvin=3000 sends only "level":0.5, because the chain
			// stops at the first field that is not -1. If all four are -1, only the target fields
			// are sent.
			if (on != -1) {
				data.put("on", on);
			} else if (level != -1.0) {
				data.put("level", level);
			} else if (kelvin != -1) {
				data.put("kelvin", kelvin);
			} else if (rgb != -1) {
				data.put("rgb", rgb);
			}
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * All five fields are always sent; there is no -1 or empty check as in controlLight.
	 */
	public static int controlCurtain(String sn, int subgroup, int room, int action, double travel) {
		String topic = buildCenterTopic("/center/q21");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("room", room);
			data.put("subgroup", subgroup);
			data.put("action", action);
			data.put("travel", travel);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Three-argument form of setDeviceRoom that also puts subgroup into the q6 config.
	 */
	public static int setDeviceRoom(String sn, int room, int subgroup) {
		String topic = buildCenterTopic("/center/q6");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		JSONObject config = new JSONObject();
		try {
			data.put("sn", sn);
			config.put("room", room);
			config.put("subgroup", subgroup);
			data.put("config", config);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Builds a {"room":room} config and lets publishLocalConfig wrap it, which gives the same
	 * message as setDeviceRoom(devId, room).
	 */
	public static int setLocalRoom(String devId, int room) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("room", room);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishLocalConfig(devId, msg);
	}

	/**
	 * Paged read of a device's extended configs; the window is sent as given.
	 */
	public static int queryExtConfigs(String sn, int start, int max) {
		String topic = buildCenterTopic("/center/q67");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("sn", sn);
			data.put("start", start);
			data.put("max", max);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Embeds the current place's identity (env key, MQTT id, token, env name) so the gateway can
	 * join it, and optionally Wi-Fi credentials. Returns -1 when there is no default place.
	 */
	public static int registerGateway(int mode, int room, String ssid, String pwd, int taskId) {
		String topic = buildCenterTopic("/center/q3");
		// The check follows buildCenterTopic because that call is what reloads currentPlace.
		if (currentPlace == null) return -1;
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		JSONObject placeJso = new JSONObject();
		JSONObject wifiJso = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			jsonObject.put("manu", "MAIYUAN");
			jsonObject.put("mode", mode);
			jsonObject.put("room", room);
			placeJso.put("id", currentPlace.getEnvKey());
			// The numeric MQTT id is sent as a string by concatenating it with "".
			placeJso.put("addr", currentPlace.getMqttId() + "");
			placeJso.put("admin", currentPlace.getToken());
			placeJso.put("name", currentPlace.getEnvName());
			jsonObject.put("place", placeJso);
			// The wifi object, password included, is added only when ssid is non-empty; an empty
			// ssid leaves "wifi" out.
			if (!TextUtils.isEmpty(ssid)) {
				wifiJso.put("ssid", ssid);
				wifiJso.put("pwd", pwd);
				jsonObject.put("wifi", wifiJso);
			}
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Publishes to MyMqttService.getPlace() instead of currentPlace's env key, with a 10000 ms
		// timeout.
		return publishCommand(MyMqttService.getPlace(), topic, msg, 10000);
	}

	public static int queryScene(int sceneId) {
		String topic = buildCenterTopic("/center/q29");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", sceneId);
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 8000);
	}

	/**
	 * gw is omitted for an empty sn; room and subgroup always go inside a nested "config" object.
	 */
	public static int runTask(int taskId, String sn, boolean all, int room, int subgroup) {
		String topic = buildCenterTopic("/center/q10");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		JSONObject placeJso = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			if (!TextUtils.isEmpty(sn)) {
				jsonObject.put("gw", sn);
			}
			// The boolean is encoded as 1 for true and 0 for false.
			jsonObject.put("method", all ? 1 : 0);
			placeJso.put("room", room);
			placeJso.put("subgroup", subgroup);
			jsonObject.put("config", placeJso);
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int queryCurtainPairing(int taskId) {
		String topic = buildCenterTopic("/center/q13");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 0);
	}

	/**
	 * Same payload as startMusicPairing and startTaskOnGateway (taskId plus optional gw); only the
	 * sub-topic differs.
	 */
	public static int startCurtainPairing(int taskId, String sn) {
		String topic = buildCenterTopic("/center/q12");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			if (!TextUtils.isEmpty(sn)) {
				jsonObject.put("gw", sn);
			}
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int startMusicPairing(int taskId, String sn) {
		String topic = buildCenterTopic("/center/q53");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			if (!TextUtils.isEmpty(sn)) {
				jsonObject.put("gw", sn);
			}
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Polls music pairing by taskId with an ack timeout of 0, like queryCurtainPairing.
	 */
	public static int queryMusicPairing(int taskId) {
		String topic = buildCenterTopic("/center/q54");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 0);
	}

	public static int startTaskOnGateway(int taskId, String sn) {
		String topic = buildCenterTopic("/center/q8");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			if (!TextUtils.isEmpty(sn)) {
				jsonObject.put("gw", sn);
			}
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * val must be an Integer for codes 29, 31, 35 and 37 and a Double for 33; another boxed type
	 * throws ClassCastException and null throws NullPointerException, and neither is caught by the
	 * JSONException handler. Any other code sends only sn and action.
	 */
	public static int controlDeviceAction(String sn, int action, Object val) {
		String topic = buildCenterTopic("/center/q56");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sn", sn);
			jsonObject.put("action", action);
			// the value's key and type depend on the action code
			if (action == 29) {
				jsonObject.put("id", (int) val);
			} else if (action == 31) {
				jsonObject.put("time", (int) val);
			} else if (action == 33) {
				jsonObject.put("volume", (double) val);
			} else if (action == 35) {
				jsonObject.put("silent", (int) val);
			} else if (action == 37) {
				jsonObject.put("mode", (int) val);
			}
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int queryAutomations() {
		String topic = buildCenterTopic("/center/q71");
		JSONObject msg = buildBaseMessage();
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Triggers the scene by id; the payload is just {"id":sceneId}.
	 */
	public static int runScene(int sceneId) {
		String topic = buildCenterTopic("/center/q30");
		JSONObject msg = buildBaseMessage();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", sceneId);
			msg.put("data", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * The payload is sceneBean.toJson() with taskId added, and the call waits up to 2 minutes for
	 * an acknowledgement.
	 */
	public static int saveScene(SceneBean sceneBean, int taskId) {
		String topic = buildCenterTopic("/center/q24");
		JSONObject msg = buildBaseMessage();
		JSONObject data = sceneBean.toJson();
		try {
			// Runs after toJson has already been called, and marks the caller's SceneBean as
			// enabled.
			sceneBean.setEnable(true);
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 2 * 60 * 1000);
	}

	/**
	 * Uses the same 120000 ms timeout as saveScene.
	 */
	public static int deleteScene(int id, int taskId) {
		String topic = buildCenterTopic("/center/q25");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
			data.put("taskId", taskId);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 120000);
	}

	/**
	 * Sends automationBean.toJson() as the data object unchanged, with no taskId added.
	 */
	public static int saveAutomation(AutomationBean automationBean) {
		String topic = buildCenterTopic("/center/q69");
		JSONObject msg = buildBaseMessage();
		JSONObject data = automationBean.toJson();
		try {
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Calls the two-argument setDeviceRoom, so only the room is changed.
	 */
	public static int moveDevice(String sn, int roomId) {
		return setDeviceRoom(sn, roomId);
	}

	public static int deleteAutomation(int automationId) {
		String topic = buildCenterTopic("/center/q70");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", automationId);
			msg.put("data", data);
		} catch (JSONException e) {
		}
		return publishToTopic(topic, msg, 5000);
	}

	public static int queryAutomation(int automationId) {
		String topic = buildCenterTopic("/center/q72");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", automationId);
			msg.put("data", data);
		} catch (JSONException e) {
		}
		return publishToTopic(topic, msg, 5000);
	}

	/**
	 * Like registerGateway, this sends to MyMqttService.getPlace() and not to currentPlace's env
	 * key.
	 */
	public static int scanWifi() {
		String platformId = MyMqttService.getPlace();
		JSONObject msg = buildBaseMessage();
		return publishCommand(platformId, buildCenterTopic("/local/q5"), msg, 10000);
	}

	/**
	 * Wraps any config object under "config" on q6. setLocalRoom builds its message through this
	 * method.
	 */
	public static int publishLocalConfig(String sn, JSONObject config) {
		String topic = buildCenterTopic("/center/q6");
		JSONObject msg = buildBaseMessage();
		JSONObject jso = new JSONObject();
		try {
			jso.put("sn", sn);
			jso.put("config", config);
			msg.put("data", jso);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishToTopic(topic, msg, 5000);
	}
	
	/**
	 * The same id, name and icon payload is used by updateRoom on q36; deleteRoom on q35 sends
	 * only the id.
	 */
	public static int addRoom(PlaceInfoBean placeInfoBean, RoomBean roomBean) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q34");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", roomBean.getId());
			data.put("name", roomBean.getName());
			data.put("icon", roomBean.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int deleteRoom(PlaceInfoBean placeInfoBean, int id) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q35");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int updateRoom(PlaceInfoBean placeInfoBean, RoomBean roomBean) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q36");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", roomBean.getId());
			data.put("name", roomBean.getName());
			data.put("icon", roomBean.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Sends only the base fields, while requestPlaceDetail on q33 also attaches an empty data
	 * object.
	 */
	public static int requestPlaceInfo(PlaceInfoBean placeInfoBean) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q43");
		JSONObject msg = buildBaseMessage();
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int requestPlaceDetail(PlaceInfoBean placeInfoBean) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q33");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	public static int updateCurtainSubgroup(PlaceInfoBean placeInfoBean, SubgroupBean subgroup) {
		String topic = buildPlaceTopic(placeInfoBean.getMqttId(), "/center/q42");
		JSONObject msg = buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("id", subgroup.getId());
			data.put("name", subgroup.getName());
			data.put("icon", subgroup.getIcon());
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publishCommand(placeInfoBean.getEnvKey(), topic, msg, 5000);
	}

	/**
	 * Returns the seq that buildBaseMessage stored in the message, so each successful call yields
	 * that request's number. It returns -1 when there is no current place, the topic is empty,
	 * publishing fails, or seq cannot be read.
	 */
	public static int publishToTopic(String topic, JSONObject data, long ackTimeout) {
		// An empty topic is what buildCenterTopic returns when no default place exists, so this
		// check also covers that case.
		if(currentPlace == null || TextUtils.isEmpty(topic)) {
			String placeId = currentPlace == null ? "null": currentPlace.getEnvKey();
			return -1;
		}
		// The platform id is currentPlace's env key, the same key the place-scoped commands pass
		// to publishCommand.
		boolean success = MyMqttService.publishToPlace(currentPlace.getEnvKey(), topic, data, ackTimeout);
		 if (!success) return -1;
		 try {
		 	return data.getInt("seq");
		 } catch (JSONException e) {
		 	e.printStackTrace();
		 }
		 return -1;
	}

	/**
	 * Unlike publishToTopic, this does not check currentPlace or the topic; the caller chooses the
	 * platform id. The return value follows the same seq or -1 rule.
	 */
	public static int publishCommand(String platformId, String topic, JSONObject data, long ackTimeout) {
		boolean success = MyMqttService.publishToPlace(platformId, topic, data, ackTimeout);
		 if (!success) return -1;
		 try {
		 	return data.getInt("seq");
		 } catch (JSONException e) {
		 	e.printStackTrace();
		 }
		 return -1;
	}

	/**
	 * Side effect: replaces currentPlace with PlaceCache's default place on each call, so later
	 * buildBaseMessage and publishToTopic calls use it. Returns "" when there is none.
	 */
	public static String buildCenterTopic(String subTopic) {
		currentPlace = PlaceCache.getDefaultPlace();
		if(currentPlace == null) return "";
		return buildPlaceTopic(currentPlace.getMqttId(), subTopic);
	}

	/**
	 * Joins "P/", the numeric id and the sub-topic; for example, id 1024 with "/center/q5" gives
	 * "P/1024/center/q5".
	 */
	public static String buildPlaceTopic(long placeId, String subTopic) {
		return "P/" + placeId + subTopic;
	}

	/**
	 * Creates the envelope that each command fills with its "data". seq comes from
	 * MyMqttService.nextSeq(), so each message gets a new number, and usr and token are both the
	 * current place's token.
	 */
	public static JSONObject buildBaseMessage() {
		JSONObject msg = new JSONObject();
		try {
			msg.put("seq", MyMqttService.nextSeq());
			// When currentPlace is null, usr and token are left out; the message is still built
			// and the publish step decides whether it is sent.
			if(currentPlace != null) {
				msg.put("usr", currentPlace.getToken());
				msg.put("token", currentPlace.getToken());
			}
			// The reply address is "A/" plus the login session id.
			msg.put("rspTo", "A/" + LoginStore.getSessionId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Sends the SSID and password on the "/local/q3" sub-topic and waits up to 10000 ms, as
	 * resetWifi does.
	 */
	public static int setWifi(String ssid, String pwd) {
		String topic = CenterCommands.buildCenterTopic("/local/q3");
		JSONObject msg = CenterCommands.buildBaseMessage();
		JSONObject data = new JSONObject();
		try {
			data.put("ssid", ssid);
			data.put("pwd", pwd);
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return CenterCommands.publishToTopic(topic, msg, 10000);
	}
}
