/*
 * Keeps an in-memory, process-wide list of the rooms of the default place. Each room carries
 * optional device groups: lights and curtains split into subgroups, switch panels, music players,
 * scenes, power figures and sensors. JSON from the server or from storage enters through
 * mergeFromJson, which flags everything, merges rooms and subgroups by id and music players by sn,
 * removes what was not refreshed, and re-sorts; toJson and toJsonArray write the same shape back
 * out. saveData stores that JSON per place through SPUtils, and getRooms reloads it lazily when
 * the list is empty. The UI-state setters (expand, favourite, focus) change a room and save at
 * once, and toFocusJsonArray turns the expanded room and the active device types into a request
 * naming the parts to fetch.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.Gson;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.center.command.PlaceCache;

import com.blankj.utilcode.util.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One room of the current place. mergeFromJson creates and refreshes instances held in the static
 * list, and each device group stays null until the JSON provides it.
 */
public class HomeRoomBean {
    private static final String TAG = "HomeRoomBean";
    /**
     * The shared room list for the default place. Every static method reads or mutates this one
     * list in place, and getRooms hands it out directly, so callers see later merges and sorts.
     */
    private static final List<HomeRoomBean> list = new ArrayList<>();
    /**
     * Device type codes. The same numbers are stored in focusDevice, tested by supportsDevice and
     * returned by getActiveDeviceType; POWER (98) corresponds to the green group and SCENE (99) to
     * scenes.
     */
    public static final int FOCUS_DEVICE_CURTAIN = 2;
    public static final int FOCUS_DEVICE_LIGHT = 1;
    public static final int FOCUS_DEVICE_MUSIC = 4;
    public static final int FOCUS_DEVICE_POWER = 98;
    public static final int FOCUS_DEVICE_SCENE = 99;
    public static final int FOCUS_DEVICE_SENSOR = 7;
    public static final int FOCUS_DEVICE_SWITCH = 3;
    /**
     * Created lazily by getSpUtils on the first save or load.
     */
    private static SPUtils spUtils = null;
    public int id;
    public int icon;
    public String name;
    /**
     * Millisecond timestamp set by setFavorite; 0 means not a favourite. compareRooms uses it to
     * order favourites.
     */
    public long favoriteTime;
    /**
     * Whether this room's detail view is open. setExpand keeps at most one room open, while
     * mergeFromJson copies the value only when the JSON carries it.
     */
    public boolean expand;
    /**
     * Each group is null when the room has none. The has* methods test for null, and the
     * mergeFromJson sweep sets a group back to null when a refresh no longer lists it.
     */
    public Lights lights;
    public Curtains curtains;
    public Switches switches;
    public Scenes scenes;
    public Musics musics;
    public Green green;
    public Sensors sensors;
    /**
     * Preferred device type code. getActiveDeviceType uses it only if the room actually holds that
     * group.
     */
    public int focusDevice;
    /**
     * Mark used by mergeFromJson. It is set on every existing room before merging and cleared when
     * the room appears in the input; rooms still marked afterwards are removed.
     */
    public boolean deleted;

    /**
     * Switch panels of a room. count is the server's figure and is kept apart from devices, so
     * getCount can be non-zero while devices is empty. mergeFromJson fills devices only when a
     * refresh carries a non-empty devices array.
     */
    public static class Switches {
        public boolean deleted;
        public List<Switch> devices;
        public int count;

        public Switches(int count) {
            this.count = count;
            this.devices = new ArrayList<Switch>();
        }

        public void addSwitch(Switch dev) {
            this.devices.add(dev);
        }

        public void clear() {
            this.devices.clear();
        }

        public List<Switch> getDevices() {
            return this.devices;
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Writes count and devices in the shape mergeFromJson reads back. If a JSONException
         * occurs, the exception is printed and the partly filled object is returned; every toJson
         * in this class handles errors this way.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("count", this.count);
                JSONArray devices = new JSONArray();
                for (Switch sw : this.devices) {
                    devices.put(sw.toJson());
                }
                o.put("devices", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * count is the server's scene count, and list holds the scenes actually received. The two can
     * differ, because mergeFromJson accepts a list whose length does not match count.
     */
    public static class Scenes {
        public boolean deleted;
        public List<Scene> list;
        public int count;

        public Scenes(int count) {
            this.count = count;
            this.list = new ArrayList<Scene>();
        }

        public void addScene(Scene dev) {
            this.list.add(dev);
        }

        public void clear() {
            this.list.clear();
        }

        public List<Scene> getList() {
            return this.list;
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("count", this.count);
                JSONArray list = new JSONArray();
                for (Scene scene : this.list) {
                    list.put(scene.toJson());
                }
                o.put("list", list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    public static class Scene {
        public int id;
        public String name;
        public int icon;

        public Scene(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Writes id, name and icon, the three keys mergeFromJson reads for a scene.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", this.id);
                o.put("name", this.name);
                o.put("icon", this.icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * A switch panel identified by sn. buttons describe each button's room, name, type and state;
     * relays and relaysNames are copied from JSON arrays as received.
     */
    public static class Switch {
        public List<Integer> relays;
        public List<String> relaysNames;
        public List<SwitchButton> buttons;
        public String model;
        public String sn;
        public int state;
        public String name;

        public Switch(String sn, String name, String model, int state) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.buttons = new ArrayList<SwitchButton>();
            this.relays = new ArrayList<Integer>();
            this.relaysNames = new ArrayList<String>();
        }

        /**
         * Exact, case-sensitive match on sn; findSwitch uses it to pick a panel.
         */
        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }

        /**
         * Returns the button at a 0-based position, or null for any index outside 0..size-1. For
         * example, index 3 on a three-button panel gives null.
         */
        public SwitchButton getButton(int index) {
            if (index >= 0 && index <= this.buttons.size() - 1) {
                return this.buttons.get(index);
            }
            new StringBuilder().append("getButton: Invalid index:").append(index);
            return null;
        }

        public List<SwitchButton> getButtons() {
            return this.buttons;
        }

        public String getModel() {
            return this.model;
        }

        public String getName() {
            return this.name;
        }

        public List<Integer> getRelays() {
            return this.relays;
        }

        public List<String> getRelaysNames() {
            return this.relaysNames;
        }

        public String getSn() {
            return this.sn;
        }

        /**
         * state 1 is the value tested here and state 2 is tested by isStateTwo; any other value
         * reads as neither.
         */
        public boolean isStateOn() {
            return this.state == 1;
        }

        public boolean isStateTwo() {
            return this.state == 2;
        }

        /**
         * Stores the caller's list reference itself, so later changes to that list show up in this
         * switch.
         */
        public void setButtons(List<SwitchButton> buttons) {
            this.buttons = buttons;
        }

        public void setRelays(List<Integer> relays) {
            this.relays = relays;
        }

        public void setRelaysNames(List<String> relaysNames) {
            this.relaysNames = relaysNames;
        }

        /**
         * Buttons are written column-wise as four arrays (rooms, names, types, states) in button
         * order, which is the layout mergeFromJson requires. The button index is not written; on
         * reload it becomes the array position.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sn", this.sn);
                o.put("name", this.name);
                o.put("model", this.model);
                o.put("state", this.state);
                JSONObject buttons = new JSONObject();
                JSONArray rooms = new JSONArray();
                JSONArray names = new JSONArray();
                JSONArray types = new JSONArray();
                JSONArray states = new JSONArray();
                for (SwitchButton button : this.buttons) {
                    rooms.put(button.getRoomName());
                    names.put(button.getName());
                    types.put(button.getType());
                    states.put(button.getState());
                }
                buttons.put("rooms", rooms);
                buttons.put("names", names);
                buttons.put("types", types);
                buttons.put("states", states);
                o.put("buttons", buttons);
                // relays and relaysNames are wrapped as they stand, after the button arrays.
                o.put("relays", new JSONArray(this.relays));
                o.put("relaysNames", new JSONArray(this.relaysNames));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * index is the button's position within its switch, as assigned by mergeFromJson from the
     * array order.
     */
    public static class SwitchButton {
        public int index;
        public String room;
        public String name;
        public int type;
        public int state;

        public SwitchButton(int index, String room, String name, int type, int state) {
            this.index = index;
            this.room = room;
            this.name = name;
            this.type = type;
            this.state = state;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Never returns null: a null room becomes an empty string, so the rooms array written by
         * Switch.toJson holds no nulls.
         */
        public String getRoomName() {
            return this.room == null ? "" : this.room;
        }

        public int getState() {
            return this.state;
        }

        public int getType() {
            return this.type;
        }

        public boolean isTypeOne() {
            return this.type == 1;
        }

        public boolean isStateOn() {
            return this.state == 1;
        }

        /**
         * Stores 1 for on and 0 for off, the values that isStateOn and toJson use.
         */
        public void setState(boolean on) {
            this.state = on ? 1 : 0;
        }
    }

    /**
     * Music players of a room. Unlike the other groups, refreshed players are matched by sn and
     * updated in place, so a track list fetched separately survives a merge.
     */
    public static class Musics {
        public boolean deleted;
        public List<Music> devices;
        public int count;

        public Musics(int count) {
            this.count = count;
            this.devices = new ArrayList<Music>();
        }

        public void addMusic(Music dev) {
            this.devices.add(dev);
        }

        public void clear() {
            this.devices.clear();
        }

        /**
         * Linear search by sn that returns the first match or null. mergeFromJson uses the result
         * to choose between updating a player and inserting one.
         */
        public Music findMusic(String sn) {
            for (Music music : this.devices) {
                if (music.matchesSn(sn)) {
                    return music;
                }
            }
            return null;
        }

        public List<Music> getDevices() {
            return this.devices;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("count", this.count);
                JSONArray devices = new JSONArray();
                for (Music music : this.devices) {
                    devices.put(music.toJson());
                }
                o.put("devices", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Player status plus its track list. avNames is replaced through updateAvNames, which also
     * copies avAllNamesCrc into avAllNamesCrc2, so avAllNamesCrc2 holds the checksum in force when
     * the names were last loaded.
     */
    public static class Music {
        public boolean deleted;
        public String sn;
        public String name;
        public String model;
        public int state;
        public double volume;
        public int playState;
        public int playMode;
        public int playingId;
        public int playingTime;
        public int playingWholeTime;
        public int avNum;
        public int avAllNamesCrc;
        /**
         * The field defaults to -1, and the constructor overwrites it. mergeFromJson passes -1
         * when the JSON lacks the key, so such a player reports hasAvNamesChanged until
         * updateAvNames runs, unless avAllNamesCrc is itself -1.
         */
        public int avAllNamesCrc2 = -1;
        public List<String> avNames;
        /**
         * Action codes. togglePlayState returns the numbers matching ACTION_PAUSE (7) and
         * ACTION_PLAY (5).
         */
        public static final int ACTION_PLAY = 5;
        public static final int ACTION_PAUSE = 7;
        public static final int ACTION_PLAY_SPEC = 29;
        public static final int ACTION_PLAY_PROGRESS = 31;
        public static final int ACTION_VOLUME = 33;
        public static final int ACTION_VOLUME_MUTE = 35;
        public static final int ACTION_PLAY_MODE = 37;
        public static final int ACTION_LAST = 21;
        public static final int ACTION_NEXT = 23;
        /**
         * The play modes that switchPlayMode cycles through in the order 0, 1, 2, 3.
         */
        public static final int PLAY_MODE_0 = 0;
        public static final int PLAY_MODE_1 = 1;
        public static final int PLAY_MODE_2 = 2;
        public static final int PLAY_MODE_3 = 3;

        /**
         * update assigns every field except avAllNamesCrc2 and avNames, which are set next. A null
         * avNames becomes a new empty list, so getPlayingName, updateAvNames and toJson can use it
         * without a null check.
         */
        public Music(String sn, String name, String model, int state, double volume, int playState, int playMode, int playingId, int playingTime, int playingWholeTime, int avNum, int avAllNamesCrc, int avAllNamesCrc2, List<String> avNames) {
            this.update(sn, name, model, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc);
            this.avAllNamesCrc2 = avAllNamesCrc2;
            if (avNames == null) {
                this.avNames = new ArrayList<String>();
            } else {
                this.avNames = avNames;
            }
        }

        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }

        public List<String> getAvNames() {
            return this.avNames;
        }

        public int getPlayMode() {
            return this.playMode;
        }

        public int getPlayingId() {
            return this.playingId;
        }

        /**
         * Treats playingId as an index into avNames. It returns an empty string when playingId is
         * at or beyond the end of the list, for example playingId 5 with 3 names, or any id while
         * no names are loaded.
         */
        public String getPlayingName() {
            if (this.playingId < this.avNames.size()) {
                return this.avNames.get(this.playingId);
            }
            return "";
        }

        public int getPlayingTime() {
            return this.playingTime;
        }

        public int getPlayingWholeTime() {
            return this.playingWholeTime;
        }

        public String getSn() {
            return this.sn;
        }

        public double getVolume() {
            return this.volume;
        }

        /**
         * state 1 means online; setPlayingId marks playback only when this holds.
         */
        public boolean isOnline() {
            return this.state == 1;
        }

        /**
         * True when the status checksum differs from the one recorded by the last updateAvNames,
         * meaning avNames may be out of date. Example: updateAvNames with checksum 42 sets both
         * fields to 42; a later merge reporting 43 makes this true.
         */
        public boolean hasAvNamesChanged() {
            return this.avAllNamesCrc != this.avAllNamesCrc2;
        }

        public boolean isPlaying() {
            return this.playState == 1;
        }

        /**
         * Steps back one track without going below zero, then folds the result into the track
         * count. For example, playingId 0 stays 0, and playingId 5 with avNum 3 gives 4 % 3 = 1.
         * With avNum 0 the modulo step is skipped.
         */
        public void playPrevious() {
            int playPrevious = this.playingId - 1;
            if (playPrevious < 0) {
                playPrevious = 0;
            }
            if (this.avNum > 0) {
                playPrevious %= this.avNum;
            }
            this.setPlayingId(playPrevious);
        }

        /**
         * Advances and wraps: with avNum 3, playingId 2 goes to 0. With avNum 0 or less it resets
         * to 0.
         */
        public void playNext() {
            int playingId = 0;
            if (this.avNum > 0) {
                playingId = (this.playingId + 1) % this.avNum;
            }
            this.setPlayingId(playingId);
        }

        /**
         * Overwrites the status fields but leaves avNames and avAllNamesCrc2 alone. This is how a
         * merge keeps previously fetched names and lets hasAvNamesChanged notice a new checksum.
         */
        public void update(String sn, String name, String model, int state, double volume, int playState, int playMode, int playingId, int playingTime, int playingWholeTime, int avNum, int avAllNamesCrc) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.volume = volume;
            this.playState = playState;
            this.playMode = playMode;
            this.playingId = playingId;
            this.playingTime = playingTime;
            this.playingWholeTime = playingWholeTime;
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
        }

        /**
         * Replaces the track list in place and records the checksum in both fields, then persists
         * the whole room list through saveData. A null list leaves avNames empty.
         */
        public void updateAvNames(int avNum, int avAllNamesCrc, List<String> avNames) {
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
            this.avAllNamesCrc2 = avAllNamesCrc;
            this.avNames.clear();
            if (avNames != null) {
                this.avNames.addAll(avNames);
            }
            saveData();
        }

        /**
         * Choosing a track restarts its position at 0 and, if the player is online, marks it as
         * playing. An offline player keeps its previous play state.
         */
        public void setPlayingId(int id) {
            this.playingId = id;
            this.playingTime = 0;
            if (this.isOnline()) {
                this.playState = 1;
            }
        }

        public void setPlayingTime(int time) {
            this.playingTime = time;
        }

        /**
         * Moves to the next of modes 0..3, wrapping 3 back to 0, and returns the new mode. A
         * current mode outside 0..3 matches no entry, so the mode falls back to 0. Example: 2
         * becomes 3, and 3 becomes 0.
         */
        public int switchPlayMode() {
            int[] modes = new int[]{0, 1, 2, 3};
            int nextMode = modes[0];
            for (int i = 0; i < 4; ++i) {
                int j;
                int mode = modes[i];
                if (mode != this.playMode) continue;
                if ((j = i + 1) >= 4) {
                    j = 0;
                }
                nextMode = modes[j];
            }
            this.playMode = nextMode;
            return this.playMode;
        }

        /**
         * Flips playState between 1 and 0 and returns the action code to send: 7 (ACTION_PAUSE)
         * when the player was playing, 5 (ACTION_PLAY) otherwise.
         */
        public int togglePlayState() {
            if (this.playState == 1) {
                this.playState = 0;
                return 7;
            }
            this.playState = 1;
            return 5;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sn", this.sn);
                o.put("name", this.name);
                o.put("model", this.model);
                o.put("state", this.state);
                o.put("volume", this.volume);
                // playState is written as a fixed 0, so after a reload through mergeFromJson a
                // player reads as not playing until the next status refresh.
                o.put("playState", 0);
                o.put("playMode", this.playMode);
                o.put("playingId", this.playingId);
                o.put("playingTime", this.playingTime);
                o.put("playingWholeTime", this.playingWholeTime);
                o.put("avNum", this.avNum);
                // Both checksums and avNames are written, so a player rebuilt from saved JSON
                // keeps its cached track list and its changed/unchanged status.
                o.put("avAllNamesCrc", this.avAllNamesCrc);
                o.put("avAllNamesCrc2", this.avAllNamesCrc2);
                JSONArray names = new JSONArray();
                for (String name : this.avNames) {
                    names.put(name);
                }
                o.put("avNames", names);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * occupy starts at -1, meaning no occupancy reading. hasOccupy tests for that value, and
     * toJson leaves the key out, so a reload keeps it at -1.
     */
    public static class Sensor {
        public String sn;
        public String name;
        public String model;
        public int state;
        public int occupy = -1;

        public Sensor(String sn, String name, String model, int state) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
        }

        public String getName() {
            return this.name;
        }

        public boolean hasOccupy() {
            return this.occupy != -1;
        }

        /**
         * Only 1 counts as occupied. Both 0 and -1 give false, so use hasOccupy to tell "no
         * reading" apart from "unoccupied".
         */
        public boolean isOccupied() {
            return this.occupy == 1;
        }

        public void setOccupy(int occupy) {
            this.occupy = occupy;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sn", this.sn);
                o.put("name", this.name);
                o.put("model", this.model);
                o.put("state", this.state);
                if (this.hasOccupy()) {
                    o.put("occupy", this.occupy);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * count comes from the server and is kept apart from devices. mergeFromJson replaces devices
     * wholesale whenever a refresh carries a non-empty devices array.
     */
    public static class Sensors {
        public boolean deleted;
        public List<Sensor> devices;
        public int count;

        public Sensors(int count) {
            this.count = count;
            this.devices = new ArrayList<Sensor>();
        }

        public void addSensor(Sensor dev) {
            this.devices.add(dev);
        }

        public void clear() {
            this.devices.clear();
        }

        public List<Sensor> getDevices() {
            return this.devices;
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("count", this.count);
                JSONArray devices = new JSONArray();
                for (Sensor sensor : this.devices) {
                    devices.put(sensor.toJson());
                }
                o.put("devices", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Power figures for the room's lights. mergeFromJson requires both lightsPower and
     * lightsPowerSavings whenever a green object is present.
     */
    public static class Green {
        public boolean deleted;
        public int lightsWorkingTime;
        public double lightsPower;
        public double lightsPowerSavings;

        public Green(double lightsPower, double lightsPowerSavings) {
            this.lightsPower = lightsPower;
            this.lightsPowerSavings = lightsPowerSavings;
        }

        public double getLightsPower() {
            return this.lightsPower;
        }

        public double getLightsPowerSavings() {
            return this.lightsPowerSavings;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("lightsPower", this.lightsPower);
                o.put("lightsPowerSavings", this.lightsPowerSavings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }

        public void update(double lightsPower, double lightsPowerSavings) {
            this.lightsPower = lightsPower;
            this.lightsPowerSavings = lightsPowerSavings;
        }
    }

    /**
     * subgroup is the back-reference set by CurtainsSubgroup.addDevice. It is not serialized; it
     * is rebuilt when a merge adds the curtain to a group.
     */
    public static class Curtain {
        public CurtainsSubgroup subgroup;
        public String sn;
        public String name;
        public String model;
        public int state;
        public double travel;

        public Curtain(String sn, String name, String model, int state, double travel) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.travel = travel;
        }

        public String getName() {
            return this.name;
        }

        public String getSn() {
            return this.sn;
        }

        public final CurtainsSubgroup getSubgroup() {
            return this.subgroup;
        }

        public double getTravel() {
            return this.travel;
        }

        /**
         * state 1 and state 2 are the two values with tests; any other value reads as neither.
         */
        public boolean isStateOn() {
            return this.state == 1;
        }

        public boolean isStateTwo() {
            return this.state == 2;
        }

        public void setSubgroup(CurtainsSubgroup subgroup) {
            this.subgroup = subgroup;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sn", this.sn);
                o.put("name", this.name);
                o.put("model", this.model);
                o.put("state", this.state);
                o.put("travel", this.travel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * A named group of curtains. online and offline are counts from the server, independent of
     * devices.size(), because devices are loaded only by some refreshes.
     */
    public static class CurtainsSubgroup {
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public double travel;
        public boolean expand;
        public boolean deleted;
        public List<Curtain> devices;

        public CurtainsSubgroup(int id, String name, int icon, int online, int offline, double travel) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
            this.devices = new ArrayList<Curtain>();
        }

        /**
         * Sets the curtain's back-reference before adding it, so getSubgroup on any curtain added
         * here returns this group.
         */
        public void addDevice(Curtain dev) {
            dev.setSubgroup(this);
            this.devices.add(dev);
        }

        public void clear() {
            this.devices.clear();
        }

        /**
         * online plus offline, for example 3 + 1 = 4; the devices list is not consulted.
         */
        public int getTotalCount() {
            return this.online + this.offline;
        }

        public final List<Curtain> getDevices() {
            return this.devices;
        }

        public int getIcon() {
            return this.icon;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public int getOffline() {
            return this.offline;
        }

        public double getTravel() {
            return this.travel;
        }

        public boolean isExpand() {
            return this.expand;
        }

        public void update(String name, int icon, int online, int offline, double travel) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
        }

        /**
         * Accordion behaviour: opening this subgroup first closes every subgroup in allSubgroups
         * (normally its siblings) and then opens this one. Closing affects only this one. Nothing
         * is saved here.
         */
        public void setExpand(boolean expand, List<CurtainsSubgroup> allSubgroups) {
            if (expand) {
                for (CurtainsSubgroup subgroup : allSubgroups) {
                    subgroup.expand = false;
                }
            }
            this.expand = expand;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", this.id);
                o.put("name", this.name);
                o.put("icon", this.icon);
                o.put("online", this.online);
                o.put("offline", this.offline);
                o.put("travel", this.travel);
                // expand is written so the open subgroup survives a save and reload; mergeFromJson
                // reads it back when present.
                o.put("expand", this.expand);
                JSONArray devices = new JSONArray();
                for (Curtain dev : this.devices) {
                    devices.put(dev.toJson());
                }
                o.put("devices", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * travel is the room-wide curtain position; each subgroup and each curtain keeps its own
     * travel as well.
     */
    public static class Curtains {
        public boolean deleted;
        public double travel;
        public List<CurtainsSubgroup> subgroups;

        public Curtains(double travel) {
            this.travel = travel;
            this.subgroups = new ArrayList<CurtainsSubgroup>();
        }

        public void addSubgroup(CurtainsSubgroup subgroup) {
            this.subgroups.add(subgroup);
        }

        public void clear() {
            this.subgroups.clear();
        }

        /**
         * Linear search by id that returns null when no subgroup matches. mergeFromJson then
         * creates a new subgroup.
         */
        public final CurtainsSubgroup findSubgroup(int id) {
            for (CurtainsSubgroup subgroup : this.subgroups) {
                if (subgroup.getId() != id) continue;
                return subgroup;
            }
            return null;
        }

        public final List<CurtainsSubgroup> getSubgroups() {
            return this.subgroups;
        }

        public double getTravel() {
            return this.travel;
        }

        public void setTravel(double travel) {
            this.travel = travel;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("travel", this.travel);
                JSONArray subgroups = new JSONArray();
                for (CurtainsSubgroup subgroup : this.subgroups) {
                    subgroups.put(subgroup.toJson());
                }
                o.put("subgroups", subgroups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Light values for one device. mergeFromJson fills on, level, kelvin and rgb with -1 when the
     * JSON omits them, so -1 means unknown rather than a real setting.
     */
    public static class Light {
        public LightsSubgroup subgroup;
        public String sn;
        public String name;
        public String model;
        public int state;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;

        public Light(String sn, String name, String model, int state, int on, double level, int kelvin, int rgb) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public double getLevel() {
            return this.level;
        }

        public String getName() {
            return this.name;
        }

        public int getRgb() {
            return this.rgb;
        }

        public String getSn() {
            return this.sn;
        }

        public LightsSubgroup getSubgroup() {
            return this.subgroup;
        }

        /**
         * Only on == 1 counts as on; 0 and the missing value -1 both read as off.
         */
        public boolean isOn() {
            return this.on == 1;
        }

        public boolean isStateOn() {
            return this.state == 1;
        }

        public boolean isStateTwo() {
            return this.state == 2;
        }

        public void setSubgroup(LightsSubgroup subgroup) {
            this.subgroup = subgroup;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sn", this.sn);
                o.put("name", this.name);
                o.put("model", this.model);
                o.put("state", this.state);
                o.put("on", this.on);
                o.put("level", this.level);
                o.put("kelvin", this.kelvin);
                o.put("rgb", this.rgb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * A group of lights with aggregate counts and settings. online, offline and powerdown are
     * server counts, and devices is filled only when a refresh includes the group's lights.
     */
    public static class LightsSubgroup {
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public int powerdown;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public boolean expand;
        public boolean deleted;
        public List<LightsSubgroup> subgroups;
        public List<Light> devices;

        public LightsSubgroup(int id, String name, int icon, int online, int offline, int powerdown, int on, double level, int kelvin, int rgb) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            this.devices = new ArrayList<Light>();
        }

        /**
         * Sets the back-reference first, so each Light can reach its group.
         */
        public void addDevice(Light dev) {
            dev.setSubgroup(this);
            this.devices.add(dev);
        }

        public void clear() {
            this.devices.clear();
        }

        public boolean matchesId(int id) {
            return this.id == id;
        }

        /**
         * Linear search by sn that returns the first match or null.
         */
        public Light findDevice(String sn) {
            for (Light light : this.devices) {
                if (!light.getSn().equals(sn)) continue;
                return light;
            }
            return null;
        }

        /**
         * offline + online + powerdown, for example 2 + 5 + 1 = 8; the devices list is not
         * consulted.
         */
        public int getTotalCount() {
            return this.offline + this.online + this.powerdown;
        }

        public List<Light> getDevices() {
            return this.devices;
        }

        public int getIcon() {
            return this.icon;
        }

        public int getId() {
            return this.id;
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public double getLevel() {
            return this.level;
        }

        public String getName() {
            return this.name;
        }

        public int getOffline() {
            return this.offline;
        }

        public int getRgb() {
            return this.rgb;
        }

        public boolean isExpand() {
            return this.expand;
        }

        public boolean isOn() {
            return this.on == 1;
        }

        /**
         * Refreshes every server-provided field. expand, deleted and devices are left to
         * mergeFromJson, which handles them separately.
         */
        public void update(String name, int icon, int online, int offline, int powerdown, int on, double level, int kelvin, int rgb) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        /**
         * Same accordion rule as CurtainsSubgroup.setExpand: opening closes every subgroup in the
         * given list first, and closing affects only this one. Nothing is saved.
         */
        public void setExpand(boolean expand, List<LightsSubgroup> allSubgroups) {
            if (expand) {
                for (LightsSubgroup subgroup : allSubgroups) {
                    subgroup.expand = false;
                }
            }
            this.expand = expand;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", this.id);
                o.put("name", this.name);
                o.put("icon", this.icon);
                o.put("online", this.online);
                o.put("offline", this.offline);
                o.put("powerdown", this.powerdown);
                o.put("on", this.on);
                o.put("level", this.level);
                o.put("kelvin", this.kelvin);
                o.put("rgb", this.rgb);
                o.put("expand", this.expand);
                JSONArray devices = new JSONArray();
                for (Light dev : this.devices) {
                    devices.put(dev.toJson());
                }
                o.put("devices", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Room-wide light settings plus the subgroups. level, kelvin and rgb are -1 when the refresh
     * omitted them.
     */
    public static class Lights {
        public boolean deleted;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public List<LightsSubgroup> subgroups;

        public Lights(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            this.subgroups = new ArrayList<LightsSubgroup>();
        }

        public void addSubgroup(LightsSubgroup subgroup) {
            this.subgroups.add(subgroup);
        }

        public void clear() {
            this.subgroups.clear();
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public double getLevel() {
            return this.level;
        }

        public int getRgb() {
            return this.rgb;
        }

        /**
         * Linear search through matchesId that returns the first match or null.
         */
        public LightsSubgroup findSubgroup(int id) {
            for (LightsSubgroup subgroup : this.subgroups) {
                if (!subgroup.matchesId(id)) continue;
                return subgroup;
            }
            return null;
        }

        public List<LightsSubgroup> getSubgroups() {
            return this.subgroups;
        }

        public boolean isOn() {
            return this.on == 1;
        }

        public void update(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("on", this.on);
                o.put("level", this.level);
                o.put("kelvin", this.kelvin);
                o.put("rgb", this.rgb);
                JSONArray subgroups = new JSONArray();
                for (LightsSubgroup subgroup : this.subgroups) {
                    subgroups.put(subgroup.toJson());
                }
                o.put("subgroups", subgroups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Every device group starts null; mergeFromJson attaches groups as the JSON provides them.
     */
    public HomeRoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    /**
     * Linear scan of the shared list that returns the first room whose id matches, or null.
     * mergeFromJson looks a room up before adding it, so it never adds a second room with the same
     * id.
     */
    public static HomeRoomBean findById(int id) {
        for (HomeRoomBean room : list) {
            if (!room.matchesId(id)) continue;
            return room;
        }
        return null;
    }

    /**
     * Position of the room with the same id in the shared list. When no room matches it also
     * returns 0, the same result as for the first room, so the result alone cannot tell the two
     * apart.
     */
    public static int indexOfRoom(HomeRoomBean room) {
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            HomeRoomBean homeRoomBean = list.get(i);
            if (!homeRoomBean.matchesRoom(room)) continue;
            return i;
        }
        return 0;
    }

    /**
     * Returns null if the room id is unknown, the room has no switches, or no panel has that sn.
     * Otherwise it returns the first panel whose sn matches.
     */
    public static Switch findSwitch(int roomId, String sn) {
        Switch sw = null;
        HomeRoomBean room = HomeRoomBean.findById(roomId);
        if (room != null && room.hasSwitchesFlag(true)) {
            for (Switch item : room.getSwitchList()) {
                if (!item.matchesSn(sn)) continue;
                sw = item;
                break;
            }
        }
        return sw;
    }

    /**
     * Comparator for a subgroup's lights. A light with an empty or null name goes first; otherwise
     * names compare lexicographically, with sn breaking ties. Example: "Desk" and "Bed" give Bed
     * first, and two lamps both named "Lamp" are ordered by sn. When d1's name is empty the result
     * is -1 whatever d2 holds.
     */
    public static int compareLights(Light d1, Light d2) {
        int result;
        if (TextUtils.isEmpty(d1.getName())) {
            return -1;
        }
        if (TextUtils.isEmpty(d2.getName())) {
            return 1;
        }
        result = d1.getName().compareTo(d2.getName());
        if (result != 0) {
            return result;
        }
        return d1.getSn().compareTo(d2.getSn());
    }

    public static void dumpData(String tag) {
        new StringBuilder().append("dumpData:").append(tag).append(HomeRoomBean.toJsonString());
    }

    /**
     * Plain case-sensitive name order, used for the scene list of the expanded room.
     */
    public static int compareScenes(Scene scene1, Scene scene2) {
        return scene1.getName().compareTo(scene2.getName());
    }

    /**
     * Ordering used by sortRooms: room id 0 first, then favourites by ascending favoriteTime
     * (earliest favourited first), then the rest by ascending id. Example: rooms 7, 2, 0, 5
     * (favourited at 200) and 3 (favourited at 100) sort to 0, 3, 5, 2, 7. Two favourites with
     * equal favoriteTime each compare as -1.
     */
    public static int compareRooms(HomeRoomBean r1, HomeRoomBean r2) {
        int result = -1;
        if (r1.getId() == 0) {
            return -1;
        }
        if (r2.getId() == 0) {
            return 1;
        }
        if (r1.isFavorite() && !r2.isFavorite()) {
            return -1;
        }
        if (!r1.isFavorite() && r2.isFavorite()) {
            return 1;
        }
        if (r1.isFavorite() && r2.isFavorite()) {
            result = r1.getFavoriteTime() > r2.getFavoriteTime() ? 1 : -1;
            return result;
        }
        // The same id gives 0. Otherwise the result stays -1 unless r1's id is the larger one.
        if (r1.matchesRoom(r2)) {
            return 0;
        }
        if (r1.getId() > r2.getId()) {
            result = 1;
        }
        return result;
    }

    // Marks every known room and part as deleted, merges the given rooms in, then drops whatever was not refreshed.
    public static void mergeFromJson(JSONArray arr) {
        // A null array changes nothing. An empty array is different: every room is marked and none
        // is refreshed, so the sweep below removes them all.
        if (arr == null) {
            return;
        }
        // Mark phase. Each room and each group it holds is flagged, and the merge below clears the
        // flags on whatever it finds. A group missing from a room's JSON keeps its flag and is
        // dropped in the sweep.
        for (HomeRoomBean room : list) {
            room.deleted = true;
            if (room.hasLights()) {
                room.getLights().deleted = true;
            }
            if (room.hasCurtains()) {
                room.getCurtains().deleted = true;
            }
            if (room.hasSwitches()) {
                room.getSwitches().deleted = true;
            }
            if (room.hasMusics()) {
                room.getMusics().deleted = true;
            }
            if (room.hasScenes()) {
                room.getScenes().deleted = true;
            }
            if (room.hasGreen()) {
                room.getGreen().deleted = true;
            }
            if (room.hasSensors()) {
                room.getSensors().deleted = true;
            }
        }
        // Each room is parsed inside its own try block. If a required key is missing or has the
        // wrong type, the rest of that room is skipped but other rooms still merge. Groups of that
        // room not yet reached keep their flags and are removed; if the failure comes before the
        // room is found, the existing room is removed entirely.
        int count = arr.length();
        for (int i = 0; i < count; ++i) {
            try {
                JSONObject roomJson = arr.getJSONObject(i);
                // id, name and icon are required, and the room is matched to an existing one by
                // id.
                int roomId = roomJson.getInt("id");
                String roomName = roomJson.getString("name");
                int roomIcon = roomJson.getInt("icon");
                HomeRoomBean room = HomeRoomBean.findById(roomId);
                if (room == null) {
                    room = new HomeRoomBean(roomId, roomIcon, roomName);
                    list.add(room);
                } else {
                    // An existing room keeps its device groups and its focus, expand and favourite
                    // state; only icon and name are replaced.
                    room.updateInfo(roomIcon, roomName);
                    room.deleted = false;
                }
                // These UI keys are applied only when present. A server refresh without them keeps
                // the local values, while a reload of saved JSON restores them.
                if (roomJson.has("favoriteTime")) {
                    room.favoriteTime = roomJson.getLong("favoriteTime");
                }
                if (roomJson.has("expand")) {
                    room.expand = roomJson.getBoolean("expand");
                }
                if (roomJson.has("focusDevice")) {
                    room.focusDevice = roomJson.getInt("focusDevice");
                }
                // on is required; level, kelvin and rgb fall back to -1. An existing Lights object
                // is updated in place, so its subgroups survive the refresh.
                if (roomJson.has("lights")) {
                    JSONObject data = roomJson.getJSONObject("lights");
                    int lightsOn = data.getInt("on");
                    double lightsLevel = -1.0;
                    if (data.has("level")) {
                        lightsLevel = data.getDouble("level");
                    }
                    int lightsKelvin = -1;
                    if (data.has("kelvin")) {
                        lightsKelvin = data.getInt("kelvin");
                    }
                    int lightsRgb = -1;
                    if (data.has("rgb")) {
                        lightsRgb = data.getInt("rgb");
                    }
                    Lights lights = room.getLights();
                    if (lights == null) {
                        lights = new Lights(lightsOn, lightsLevel, lightsKelvin, lightsRgb);
                        room.setLights(lights);
                    } else {
                        lights.update(lightsOn, lightsLevel, lightsKelvin, lightsRgb);
                        lights.deleted = false;
                    }
                    JSONArray subgroups;
                    if (data.has("subgroups")) {
                        subgroups = data.getJSONArray("subgroups");
                    } else {
                        subgroups = null;
                    }
                    // Subgroups are reconciled only when the refresh lists at least one. The old
                    // ones are flagged, and those not listed again are removed in the sweep.
                    if (subgroups != null && subgroups.length() != 0) {
                        for (LightsSubgroup subgroup : lights.getSubgroups()) {
                            subgroup.deleted = true;
                        }
                        int subgroupCount = subgroups.length();
                        for (int j = 0; j < subgroupCount; ++j) {
                            JSONObject subgroupJson = subgroups.getJSONObject(j);
                            int subgroupId = subgroupJson.getInt("id");
                            String subgroupName = subgroupJson.getString("name");
                            int subgroupIcon = subgroupJson.getInt("icon");
                            // Counts default to 0 and the settings below default to -1 when
                            // absent.
                            int subgroupOnline = subgroupJson.has("online") ? subgroupJson.getInt("online") : 0;
                            int subgroupOffline = subgroupJson.has("offline") ? subgroupJson.getInt("offline") : 0;
                            int subgroupPowerdown = subgroupJson.has("powerdown") ? subgroupJson.getInt("powerdown") : 0;
                            int subgroupOn = subgroupJson.has("on") ? subgroupJson.getInt("on") : -1;
                            double subgroupLevel = -1.0;
                            if (subgroupJson.has("level")) {
                                subgroupLevel = subgroupJson.getDouble("level");
                            }
                            int subgroupKelvin = -1;
                            if (subgroupJson.has("kelvin")) {
                                subgroupKelvin = subgroupJson.getInt("kelvin");
                            }
                            int subgroupRgb = -1;
                            if (subgroupJson.has("rgb")) {
                                subgroupRgb = subgroupJson.getInt("rgb");
                            }
                            LightsSubgroup lightsSubgroup = lights.findSubgroup(subgroupId);
                            if (lightsSubgroup == null) {
                                lightsSubgroup = new LightsSubgroup(subgroupId, subgroupName, subgroupIcon, subgroupOnline, subgroupOffline, subgroupPowerdown, subgroupOn, subgroupLevel, subgroupKelvin, subgroupRgb);
                                lights.addSubgroup(lightsSubgroup);
                            } else {
                                lightsSubgroup.update(subgroupName, subgroupIcon, subgroupOnline, subgroupOffline, subgroupPowerdown, subgroupOn, subgroupLevel, subgroupKelvin, subgroupRgb);
                                lightsSubgroup.deleted = false;
                            }
                            // expand comes only from saved JSON or is kept as it was; update never
                            // touches it.
                            if (subgroupJson.has("expand")) {
                                lightsSubgroup.expand = subgroupJson.getBoolean("expand");
                            }
                            JSONArray devices;
                            if (subgroupJson.has("devices")) {
                                devices = subgroupJson.getJSONArray("devices");
                            } else {
                                devices = null;
                            }
                            // A non-empty devices array replaces the subgroup's lights wholesale,
                            // and continue skips the empty-array handling below.
                            if (devices != null && devices.length() != 0) {
                                lightsSubgroup.clear();
                                int deviceCount = devices.length();
                                for (int k = 0; k < deviceCount; ++k) {
                                    JSONObject item = devices.getJSONObject(k);
                                    String deviceSn = item.getString("sn");
                                    String deviceName = item.getString("name");
                                    String deviceModel = item.has("model") ? item.getString("model") : "";
                                    int deviceState = item.has("state") ? item.getInt("state") : 0;
                                    int deviceOn = item.has("on") ? item.getInt("on") : -1;
                                    double deviceLevel = item.has("level") ? item.getDouble("level") : -1.0;
                                    int deviceKelvin = item.has("kelvin") ? item.getInt("kelvin") : -1;
                                    int deviceRgb = item.has("rgb") ? item.getInt("rgb") : -1;
                                    lightsSubgroup.addDevice(new Light(deviceSn, deviceName, deviceModel, deviceState, deviceOn, deviceLevel, deviceKelvin, deviceRgb));
                                }
                                continue;
                            }
                            // With no devices in the refresh, the cached lights are kept, unless
                            // this is the open subgroup of the open room showing lights. In that
                            // case they are cleared so the open view reflects the empty answer.
                            if (!room.isExpand() || room.getActiveDeviceType() != 1 || !lightsSubgroup.isExpand()) continue;
                            lightsSubgroup.clear();
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 1) {
                        // No subgroups in the refresh: cached subgroups are kept and not flagged,
                        // except in the open room showing lights, where all of them are removed.
                        lights.clear();
                    }
                }
                // Curtains follow the same pattern as lights: travel defaults to 0.0, subgroups
                // are reconciled by id only when listed, and devices are replaced only when a
                // non-empty array arrives.
                if (roomJson.has("curtains")) {
                    Curtains curtains;
                    JSONObject data = roomJson.getJSONObject("curtains");
                    double curtainsTravel = 0.0;
                    if (data.has("travel")) {
                        curtainsTravel = data.getDouble("travel");
                    }
                    curtains = room.getCurtains();
                    if (curtains == null) {
                        curtains = new Curtains(curtainsTravel);
                        room.setCurtains(curtains);
                    } else {
                        curtains.setTravel(curtainsTravel);
                        curtains.deleted = false;
                    }
                    JSONArray subgroups;
                    if (data.has("subgroups")) {
                        subgroups = data.getJSONArray("subgroups");
                    } else {
                        subgroups = null;
                    }
                    if (subgroups != null && subgroups.length() != 0) {
                        for (CurtainsSubgroup subgroup : curtains.getSubgroups()) {
                            subgroup.deleted = true;
                        }
                        int subgroupCount = subgroups.length();
                        for (int j = 0; j < subgroupCount; ++j) {
                            JSONObject subgroupJson = subgroups.getJSONObject(j);
                            int curtainSubgroupId = subgroupJson.getInt("id");
                            String curtainSubgroupName = subgroupJson.getString("name");
                            int curtainSubgroupIcon = subgroupJson.getInt("icon");
                            int curtainSubgroupOnline = subgroupJson.has("online") ? subgroupJson.getInt("online") : 0;
                            int curtainSubgroupOffline = subgroupJson.has("offline") ? subgroupJson.getInt("offline") : 0;
                            // Counts default to 0 and travel to 0.0 when absent.
                            double curtainSubgroupTravel = subgroupJson.has("travel") ? subgroupJson.getDouble("travel") : 0.0;
                            CurtainsSubgroup curtainsSubgroup = curtains.findSubgroup(curtainSubgroupId);
                            if (curtainsSubgroup == null) {
                                curtainsSubgroup = new CurtainsSubgroup(curtainSubgroupId, curtainSubgroupName, curtainSubgroupIcon, curtainSubgroupOnline, curtainSubgroupOffline, curtainSubgroupTravel);
                                curtains.addSubgroup(curtainsSubgroup);
                            } else {
                                curtainsSubgroup.update(curtainSubgroupName, curtainSubgroupIcon, curtainSubgroupOnline, curtainSubgroupOffline, curtainSubgroupTravel);
                                curtainsSubgroup.deleted = false;
                            }
                            JSONArray devices;
                            if (subgroupJson.has("devices")) {
                                devices = subgroupJson.getJSONArray("devices");
                            } else {
                                devices = null;
                            }
                            // A non-empty devices array rebuilds the subgroup's curtains, each
                            // getting its back-reference through addDevice.
                            if (devices != null && devices.length() != 0) {
                                curtainsSubgroup.clear();
                                int curtainDevicesLength = devices.length();
                                for (int k = 0; k < curtainDevicesLength; ++k) {
                                    JSONObject curtainJson = devices.getJSONObject(k);
                                    String curtainSn = curtainJson.getString("sn");
                                    String curtainName = curtainJson.getString("name");
                                    String curtainModel = curtainJson.has("model") ? curtainJson.getString("model") : "";
                                    int curtainState = curtainJson.has("state") ? curtainJson.getInt("state") : 0;
                                    double curtainTravel = curtainJson.has("travel") ? curtainJson.getDouble("travel") : 0.0;
                                    curtainsSubgroup.addDevice(new Curtain(curtainSn, curtainName, curtainModel, curtainState, curtainTravel));
                                }
                                continue;
                            }
                            // An empty devices array clears the list only for the open curtain
                            // subgroup of the open room whose active type is curtains (2).
                            if (!room.isExpand() || room.getActiveDeviceType() != 2 || !curtainsSubgroup.isExpand()) continue;
                            curtainsSubgroup.clear();
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 2) {
                        // No subgroups listed: the cache is kept unless the open room is showing
                        // curtains.
                        curtains.clear();
                    }
                }
                // count is required. Panels are not matched by sn: a non-empty devices array
                // rebuilds the whole list, and no per-panel deleted flag is used.
                if (roomJson.has("switches")) {
                    Switches switchGroup;
                    JSONObject switchesJson = roomJson.getJSONObject("switches");
                    int switchCount = switchesJson.getInt("count");
                    switchGroup = room.getSwitches();
                    if (switchGroup == null) {
                        switchGroup = new Switches(switchCount);
                        room.setSwitches(switchGroup);
                    } else {
                        switchGroup.setCount(switchCount);
                        switchGroup.deleted = false;
                    }
                    JSONArray switchDevices;
                    if (switchesJson.has("devices")) {
                        switchDevices = switchesJson.getJSONArray("devices");
                    } else {
                        switchDevices = null;
                    }
                    if (switchDevices != null && switchDevices.length() != 0) {
                        switchGroup.clear();
                        int switchDevicesLength = switchDevices.length();
                        for (int j = 0; j < switchDevicesLength; ++j) {
                            JSONObject switchJson = switchDevices.getJSONObject(j);
                            String switchSn = switchJson.getString("sn");
                            String switchName = switchJson.getString("name");
                            String switchModel = switchJson.has("model") ? switchJson.getString("model") : "";
                            int switchState = switchJson.has("state") ? switchJson.getInt("state") : 0;
                            Switch sw = new Switch(switchSn, switchName, switchModel, switchState);
                            List<SwitchButton> buttonList = new ArrayList<SwitchButton>();
                            // buttons is optional, but once present its names, types and states
                            // arrays are required; a missing one throws and aborts the rest of
                            // this room. rooms is optional, and each button's room defaults to an
                            // empty string.
                            JSONObject buttonsObj = switchJson.has("buttons") ? switchJson.getJSONObject("buttons") : null;
                            if (buttonsObj != null) {
                                JSONArray roomsArr = buttonsObj.has("rooms") ? buttonsObj.getJSONArray("rooms") : null;
                                JSONArray namesArr = buttonsObj.getJSONArray("names");
                                JSONArray typesArr = buttonsObj.getJSONArray("types");
                                JSONArray statesArr = buttonsObj.getJSONArray("states");
                                // Buttons are built only when the three arrays have equal length;
                                // otherwise the panel gets an empty button list. Example: 3 names,
                                // 3 types and 2 states give no buttons.
                                if (namesArr != null && typesArr != null && statesArr != null && namesArr.length() == typesArr.length() && typesArr.length() == statesArr.length()) {
                                    int buttonCount = namesArr.length();
                                    for (int k = 0; k < buttonCount; ++k) {
                                        String buttonRoom = "";
                                        if (roomsArr != null && k < roomsArr.length()) {
                                            buttonRoom = roomsArr.getString(k);
                                        }
                                        buttonList.add(new SwitchButton(k, buttonRoom, namesArr.getString(k), typesArr.getInt(k), statesArr.getInt(k)));
                                    }
                                }
                            }
                            sw.setButtons(buttonList);
                            if (switchJson.has("relays")) {
                                // Gson parses the array text into a raw List, which replaces the
                                // empty list created by the constructor.
                                List relays = (List) new Gson().fromJson(switchJson.getJSONArray("relays").toString(), new TypeToken<List<Integer>>() {
                                }.getType());
                                sw.setRelays(relays);
                            }
                            if (switchJson.has("relaysNames")) {
                                List relaysNames = (List) new Gson().fromJson(switchJson.getJSONArray("relaysNames").toString(), new TypeToken<List<String>>() {
                                }.getType());
                                sw.setRelaysNames(relaysNames);
                            }
                            switchGroup.addSwitch(sw);
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 3) {
                        // An empty or missing devices array keeps the cached panels, except in the
                        // open room showing switches (3).
                        switchGroup.clear();
                    }
                }
                // count is required. Unlike switches, players are reconciled by sn, so each keeps
                // its avNames between refreshes.
                if (roomJson.has("musics")) {
                    Musics musics;
                    JSONObject musicsJson = roomJson.getJSONObject("musics");
                    int musicsCount = musicsJson.getInt("count");
                    musics = room.getMusics();
                    if (musics == null) {
                        musics = new Musics(musicsCount);
                        room.setMusics(musics);
                    } else {
                        musics.setCount(musicsCount);
                        musics.deleted = false;
                    }
                    JSONArray musicDevices;
                    if (musicsJson.has("devices")) {
                        musicDevices = musicsJson.getJSONArray("devices");
                    } else {
                        musicDevices = null;
                    }
                    // Existing players are flagged only when the refresh lists at least one;
                    // players not listed again are removed in the sweep.
                    if (musicDevices != null && musicDevices.length() != 0) {
                        for (Music music : musics.getDevices()) {
                            music.deleted = true;
                        }
                        int musicDevicesLength = musicDevices.length();
                        for (int j = 0; j < musicDevicesLength; ++j) {
                            JSONObject musicJson = musicDevices.getJSONObject(j);
                            String musicSn = musicJson.getString("sn");
                            String musicName = musicJson.getString("name");
                            String musicModel = musicJson.has("model") ? musicJson.getString("model") : "";
                            int musicState = musicJson.has("state") ? musicJson.getInt("state") : 0;
                            double musicVolume = musicJson.has("volume") ? musicJson.getDouble("volume") : 0.0;
                            int musicPlayState = musicJson.has("playState") ? musicJson.getInt("playState") : 0;
                            int musicPlayMode = musicJson.has("playMode") ? musicJson.getInt("playMode") : 0;
                            int musicPlayingId = musicJson.has("playingId") ? musicJson.getInt("playingId") : 0;
                            int musicPlayingTime = musicJson.has("playingTime") ? musicJson.getInt("playingTime") : 0;
                            int musicPlayingWholeTime = musicJson.has("playingWholeTime") ? musicJson.getInt("playingWholeTime") : 0;
                            int musicAvNum = musicJson.has("avNum") ? musicJson.getInt("avNum") : 0;
                            // Missing checksums default to 0 and -1, so a new player built from
                            // such JSON reports hasAvNamesChanged.
                            int musicAvAllNamesCrc = musicJson.has("avAllNamesCrc") ? musicJson.getInt("avAllNamesCrc") : 0;
                            int musicAvAllNamesCrc2 = musicJson.has("avAllNamesCrc2") ? musicJson.getInt("avAllNamesCrc2") : -1;
                            // avNames are used only when a player is created. An existing player's
                            // update below ignores them, so saved names take effect on first
                            // creation, for example when getRooms reloads an empty list.
                            List<String> musicNames = null;
                            if (musicJson.has("avNames")) {
                                JSONArray avNamesArr = musicJson.getJSONArray("avNames");
                                musicNames = new ArrayList<String>();
                                for (int k = 0; avNamesArr != null && k < avNamesArr.length(); k++) {
                                    musicNames.add(avNamesArr.getString(k));
                                }
                            }
                            Music music2 = musics.findMusic(musicSn);
                            if (music2 == null) {
                                musics.addMusic(new Music(musicSn, musicName, musicModel, musicState, musicVolume, musicPlayState, musicPlayMode, musicPlayingId, musicPlayingTime, musicPlayingWholeTime, musicAvNum, musicAvAllNamesCrc, musicAvAllNamesCrc2, musicNames));
                                continue;
                            }
                            // Updating in place keeps avNames and avAllNamesCrc2; only the status
                            // fields change.
                            music2.update(musicSn, musicName, musicModel, musicState, musicVolume, musicPlayState, musicPlayMode, musicPlayingId, musicPlayingTime, musicPlayingWholeTime, musicAvNum, musicAvAllNamesCrc);
                            music2.deleted = false;
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 4) {
                        // Open room showing music with no devices listed: all cached players are
                        // dropped.
                        musics.clear();
                    }
                }
                // count is required. A non-empty list rebuilds the scenes even when its length
                // differs from count, and each scene's icon defaults to 0.
                if (roomJson.has("scenes")) {
                    Scenes scenes;
                    JSONObject scenesJson = roomJson.getJSONObject("scenes");
                    int scenesCount = scenesJson.getInt("count");
                    scenes = room.getScenes();
                    if (scenes == null) {
                        scenes = new Scenes(scenesCount);
                        room.setScenes(scenes);
                    } else {
                        scenes.setCount(scenesCount);
                        scenes.deleted = false;
                    }
                    JSONArray sceneList;
                    if (scenesJson.has("list")) {
                        sceneList = scenesJson.getJSONArray("list");
                    } else {
                        sceneList = null;
                    }
                    if (sceneList != null && sceneList.length() != 0) {
                        if (sceneList.length() != scenesCount) {
                            new StringBuilder().append("Invalid Scene: count=").append(scenesCount).append(", list.size=").append(sceneList.length());
                        }
                        scenes.clear();
                        int sceneListLength = sceneList.length();
                        for (int j = 0; j < sceneListLength; ++j) {
                            JSONObject sceneJson = sceneList.getJSONObject(j);
                            int sceneId = sceneJson.getInt("id");
                            String sceneName = sceneJson.getString("name");
                            int sceneIcon = sceneJson.has("icon") ? sceneJson.getInt("icon") : 0;
                            scenes.addScene(new Scene(sceneId, sceneName, sceneIcon));
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 99) {
                        // Open room showing scenes (99) with an empty list: cached scenes are
                        // cleared.
                        scenes.clear();
                    }
                }
                // Both power values are required. A missing one aborts the rest of this room, so
                // its sensors are not merged and stay flagged.
                if (roomJson.has("green")) {
                    Green green;
                    JSONObject greenJson = roomJson.getJSONObject("green");
                    double greenPower = greenJson.getDouble("lightsPower");
                    double greenSavings = greenJson.getDouble("lightsPowerSavings");
                    green = room.getGreen();
                    if (green == null) {
                        room.setGreen(new Green(greenPower, greenSavings));
                    } else {
                        green.update(greenPower, greenSavings);
                        green.deleted = false;
                    }
                }
                // count is required. A non-empty devices array rebuilds the list, and occupancy is
                // set only when the JSON carries it; otherwise it stays -1.
                if (roomJson.has("sensors")) {
                    Sensors sensors;
                    JSONObject sensorsJson = roomJson.getJSONObject("sensors");
                    int sensorsCount = sensorsJson.getInt("count");
                    sensors = room.getSensors();
                    if (sensors == null) {
                        sensors = new Sensors(sensorsCount);
                        room.setSensors(sensors);
                    } else {
                        sensors.setCount(sensorsCount);
                        sensors.deleted = false;
                    }
                    JSONArray sensorDevices;
                    if (sensorsJson.has("devices")) {
                        sensorDevices = sensorsJson.getJSONArray("devices");
                    } else {
                        sensorDevices = null;
                    }
                    if (sensorDevices != null && sensorDevices.length() != 0) {
                        sensors.clear();
                        int sensorDevicesLength = sensorDevices.length();
                        for (int j = 0; j < sensorDevicesLength; ++j) {
                            JSONObject sensorJson = sensorDevices.getJSONObject(j);
                            String sensorSn = sensorJson.getString("sn");
                            String sensorName = sensorJson.getString("name");
                            String sensorModel = sensorJson.has("model") ? sensorJson.getString("model") : "";
                            int sensorState = sensorJson.has("state") ? sensorJson.getInt("state") : 0;
                            Sensor sensor = new Sensor(sensorSn, sensorName, sensorModel, sensorState);
                            if (sensorJson.has("occupy")) {
                                sensor.setOccupy(sensorJson.getInt("occupy"));
                            }
                            sensors.addSensor(sensor);
                        }
                    } else if (room.isExpand() && room.getActiveDeviceType() == 7) {
                        sensors.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sweep phase. It walks backwards so that removing an entry does not shift rooms still to
        // be visited. Flagged rooms go entirely; in surviving rooms, flagged groups become null,
        // and inside lights, curtains and musics, flagged subgroups or players are removed one by
        // one.
        for (int i = HomeRoomBean.list.size() - 1; i >= 0; --i) {
            HomeRoomBean room2 = list.get(i);
            if (room2.deleted) {
                new StringBuilder().append("Remove old room: id=").append(list.get(i).getId()).append(",name=").append(list.get(i).getName());
                list.remove(i);
                continue;
            }
            if (room2.hasLights()) {
                if (room2.getLights().deleted) {
                    room2.setLights(null);
                    new StringBuilder().append("Remove old lights: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                } else {
                    List<LightsSubgroup> lightsSubgroups = room2.getLightsSubgroups();
                    for (int j = lightsSubgroups.size() - 1; j >= 0; --j) {
                        if (!lightsSubgroups.get(j).deleted) continue;
                        new StringBuilder().append("dRemove old's lights-subgroups: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName()).append(",subgroup=").append(lightsSubgroups.get(j).getName());
                        lightsSubgroups.remove(j);
                    }
                }
            }
            if (room2.hasCurtains()) {
                if (room2.getCurtains().deleted) {
                    new StringBuilder().append("Remove old curtains: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                    room2.setCurtains(null);
                } else {
                    List<CurtainsSubgroup> curtainsSubgroups = room2.getCurtainsSubgroups();
                    // The -1 fallback for a null list makes the loop start below zero and run no
                    // times.
                    int curtainsSubgroupCount = curtainsSubgroups != null ? curtainsSubgroups.size() : -1;
                    for (int j = curtainsSubgroupCount - 1; j >= 0; --j) {
                        if (!curtainsSubgroups.get(j).deleted) continue;
                        new StringBuilder().append("Remove old curtains-subgroups: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName()).append(",subgroup=").append(curtainsSubgroups.get(j).getName());
                        curtainsSubgroups.remove(j);
                    }
                }
            }
            if (room2.hasSwitches() && room2.getSwitches().deleted) {
                new StringBuilder().append("Remove old switches: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                room2.setSwitches(null);
            }
            if (room2.hasMusics()) {
                if (room2.getMusics().deleted) {
                    new StringBuilder().append("Remove old musics: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                    room2.setMusics(null);
                } else {
                    List<Music> musicList = room2.getMusicList();
                    int musicCount = musicList != null ? musicList.size() : -1;
                    for (int j = musicCount - 1; j >= 0; --j) {
                        if (!musicList.get(j).deleted) continue;
                        new StringBuilder().append("dRemove old's music: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName()).append(",music=").append(musicList.get(j).getSn());
                        musicList.remove(j);
                    }
                }
            }
            if (room2.hasScenes() && room2.getScenes().deleted) {
                new StringBuilder().append("Remove old scenes: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                room2.setScenes(null);
            }
            if (room2.hasGreen() && room2.getGreen().deleted) {
                new StringBuilder().append("Remove old Green: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
                room2.setGreen(null);
            }
            if (!room2.hasSensors() || !room2.getSensors().deleted) continue;
            new StringBuilder().append("Remove old sensors: roomId=").append(list.get(i).getId()).append(",roomName=").append(list.get(i).getName());
            room2.setSensors(null);
        }
        // Re-sorts so the merged list follows compareRooms and the open room's lights and scenes
        // are in order.
        HomeRoomBean.sortRooms();
    }

    /**
     * Builds a request-shaped array naming the parts to fetch. It holds one entry per room that is
     * expanded or whose active type is music, each with the room id plus an empty container for
     * that type. Returns null when the list is empty, and an empty array when no room qualifies.
     */
    public static JSONArray toFocusJsonArray() {
        JSONArray rooms = null;
        List<HomeRoomBean> roomList = list;
        if (roomList != null && roomList.size() != 0) {
            rooms = new JSONArray();
            try {
                int i = 0;
                for (HomeRoomBean room : roomList) {
                    // Skips rooms that are neither expanded nor showing music, so music rooms are
                    // included even when closed.
                    if (!room.isExpand() && room.getActiveDeviceType() != 4) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", room.getId());
                    // Lights and curtains name at most one subgroup, the first expanded one, so
                    // only its devices are requested. With none expanded, the subgroups array is
                    // empty.
                    if (room.getActiveDeviceType() == 1) {
                        JSONObject lights = new JSONObject();
                        JSONArray subgroups = new JSONArray();
                        if (room.getLightsSubgroups() != null) {
                            for (LightsSubgroup subgroup : room.getLightsSubgroups()) {
                                if (!subgroup.isExpand()) continue;
                                JSONObject so = new JSONObject();
                                so.put("id", subgroup.getId());
                                subgroups.put(0, so);
                                break;
                            }
                        }
                        lights.put("subgroups", subgroups);
                        o.put("lights", lights);
                    } else if (room.getActiveDeviceType() == 2) {
                        JSONObject curtains = new JSONObject();
                        JSONArray subgroups = new JSONArray();
                        for (CurtainsSubgroup subgroup : room.getCurtainsSubgroups()) {
                            if (!subgroup.isExpand()) continue;
                            JSONObject so = new JSONObject();
                            so.put("id", subgroup.getId());
                            subgroups.put(0, so);
                            break;
                        }
                        curtains.put("subgroups", subgroups);
                        o.put("curtains", curtains);
                    } else if (room.getActiveDeviceType() == 3) {
                        // Switches, music, scenes and sensors send an empty list under the key
                        // that mergeFromJson reads. Active type 98 or 0 adds nothing but the id.
                        o.put("switches", new JSONObject("{\"devices\":[]}"));
                    } else if (room.getActiveDeviceType() == 4) {
                        o.put("musics", new JSONObject("{\"devices\":[]}"));
                    } else if (room.getActiveDeviceType() == 99) {
                        o.put("scenes", new JSONObject("{\"list\":[]}"));
                    } else if (room.getActiveDeviceType() == 7) {
                        o.put("sensors", new JSONObject("{\"devices\":[]}"));
                    }
                    // Entries go to consecutive indices 0, 1, 2 and so on, independent of each
                    // room's position in the list.
                    rooms.put(i++, o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rooms;
    }

    /**
     * Persists the whole room list as JSON text under list.<placeId> in the homeRoomBean
     * preferences, for example list.12 for place id 12. Without a default place nothing is stored.
     */
    public static void saveData() {
        PlaceInfoBean place = PlaceCache.getDefaultPlace();
        if (place != null) {
            HomeRoomBean.getSpUtils().put(new StringBuilder().append("list.").append(place.id).toString(), HomeRoomBean.toJsonString());
        }
        HomeRoomBean.dumpData("saveData:");
    }

    // Sorts the devices of the first expanded room and then the room list itself.
    public static void sortRooms() {
        // Stops at the first expanded room. Its lights are sorted in every subgroup and then its
        // scenes; curtains, switches, music and sensors keep their received order, and other rooms
        // are not touched.
        for (HomeRoomBean room : HomeRoomBean.list) {
            if (!room.isExpand()) continue;
            if (room.hasLights()) {
                for (LightsSubgroup subgroup : room.getLightsSubgroups()) {
                    Collections.sort(subgroup.getDevices(), (d1, d2) -> HomeRoomBean.compareLights(d1, d2));
                }
            }
            if (!room.hasScenes()) break;
            Collections.sort(room.getSceneList(), (scene1, scene2) -> HomeRoomBean.compareScenes(scene1, scene2));
            break;
        }
        // Applies the room order from compareRooms; this runs even when no room is expanded.
        Collections.sort(list, (room1, room2) -> HomeRoomBean.compareRooms(room1, room2));
    }

    /**
     * Lazily binds to the preferences file named homeRoomBean; every save and load goes through
     * this one instance.
     */
    public static SPUtils getSpUtils() {
        if (HomeRoomBean.spUtils == null) {
            HomeRoomBean.spUtils = SPUtils.getInstance("homeRoomBean");
        }
        return HomeRoomBean.spUtils;
    }

    /**
     * Returns the live shared list. When it is empty and a default place exists, it first loads
     * that place's saved JSON through mergeFromJson. If the stored text is not a JSON array, the
     * JSONException is caught and the list stays empty, so the load is tried again on the next
     * call.
     */
    public static List<HomeRoomBean> getRooms() {
        PlaceInfoBean place;
        if (HomeRoomBean.list.size() == 0 && (place = PlaceCache.getDefaultPlace()) != null) {
            String data = getSpUtils().getString(new StringBuilder().append("list.").append(place.id).toString());
            try {
                HomeRoomBean.mergeFromJson(new JSONArray(data));
                HomeRoomBean.dumpData("getData:");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Empties the shared list without touching storage. The next getRooms then reloads from the
     * saved data of whichever place is default at that time.
     */
    public static void clearRooms() {
        list.clear();
    }

    public static String toJsonString() {
        return HomeRoomBean.toJsonArray().toString();
    }

    /**
     * Serializes the rooms in list order. Each entry has the shape mergeFromJson reads, which lets
     * saveData and getRooms round-trip the data.
     */
    public static JSONArray toJsonArray() {
        JSONArray jsonList = new JSONArray();
        for (int i = 0; i < list.size(); ++i) {
            jsonList.put(list.get(i).toJson());
        }
        return jsonList;
    }

    /**
     * Merges and then persists. The save happens even if some rooms failed to parse, storing
     * whatever the merge left.
     */
    public static void mergeAndSave(JSONArray newList) {
        HomeRoomBean.mergeFromJson(newList);
        HomeRoomBean.saveData();
    }

    public final Musics getMusics() {
        return this.musics;
    }

    public String getName() {
        return this.name;
    }

    public Scenes getScenes() {
        return this.scenes;
    }

    /**
     * Returns the server-reported count rather than the list size, and 0 when the room has no
     * scenes.
     */
    public int getSceneCount() {
        if (!this.hasScenes()) {
            return 0;
        }
        return this.scenes.getCount();
    }

    /**
     * Returns null when the room has no scenes, so callers must check; sortRooms tests hasScenes
     * before sorting.
     */
    public final List<Scene> getSceneList() {
        if (this.hasScenes()) {
            return this.scenes.getList();
        }
        return null;
    }

    public final List<Sensor> getSensorList() {
        if (this.hasSensors()) {
            return this.sensors.getDevices();
        }
        return null;
    }

    public final Sensors getSensors() {
        return this.sensors;
    }

    public int getSensorCount() {
        if (!this.hasSensors()) {
            return 0;
        }
        return this.sensors.getCount();
    }

    public final List<Switch> getSwitchList() {
        if (this.hasSwitches()) {
            return this.switches.getDevices();
        }
        return null;
    }

    public final Switches getSwitches() {
        return this.switches;
    }

    public int getSwitchCount() {
        if (!this.hasSwitches()) {
            return 0;
        }
        return this.switches.getCount();
    }

    public boolean hasCurtains() {
        return this.curtains != null;
    }

    public boolean hasCurtainsFlag(boolean notNull) {
        return this.hasCurtains();
    }

    /**
     * True when the room holds the group for the given type code: 1 lights, 2 curtains, 3
     * switches, 4 music, 99 scenes, 98 green, 7 sensors. Any other code, including 0, gives false.
     */
    public boolean supportsDevice(int type) {
        return type == 1 && this.hasLights() || type == 2 && this.hasCurtains() || type == 3 && this.hasSwitches() || type == 4 && this.hasMusics() || type == 99 && this.hasScenes() || type == 98 && this.hasGreen() || type == 7 && this.hasSensors();
    }

    public boolean hasGreen() {
        return this.green != null;
    }

    public boolean hasLights() {
        return this.lights != null;
    }

    public boolean hasLightsLogged(String tag) {
        boolean result = this.hasLights();
        if (!result && tag != null) {
            new StringBuilder().append("Error:").append(tag).append(": not found lights");
        }
        return result;
    }

    public boolean hasMusics() {
        return this.musics != null;
    }

    public boolean hasScenes() {
        return this.scenes != null;
    }

    public boolean hasSensors() {
        return this.sensors != null;
    }

    public boolean hasSwitches() {
        return this.switches != null;
    }

    public boolean hasSwitchesFlag(boolean notNull) {
        return this.hasSwitches();
    }

    public boolean isExpand() {
        return this.expand;
    }

    /**
     * Any positive favoriteTime counts as favourite; setFavorite stores 0 to clear it.
     */
    public boolean isFavorite() {
        return this.favoriteTime > 0L;
    }

    /**
     * Returns false both when the room has no lights and when the room-wide on value is 0 or -1.
     */
    public boolean isLightsOn() {
        if (!this.hasLightsLogged("isLightsOn")) {
            return false;
        }
        return this.lights.isOn();
    }

    public boolean matchesId(int id) {
        return this.id == id;
    }

    /**
     * Rooms are compared by id alone; name and icon are ignored.
     */
    public boolean matchesRoom(HomeRoomBean room) {
        return this.matchesId(room.getId());
    }

    public final Curtains getCurtains() {
        return this.curtains;
    }

    public void setCurtains(Curtains curtains) {
        this.curtains = curtains;
    }

    public final List<CurtainsSubgroup> getCurtainsSubgroups() {
        if (this.hasCurtains()) {
            return this.curtains.getSubgroups();
        }
        return null;
    }

    /**
     * Opening a room first closes every room in the shared list, so this method keeps at most one
     * room open; closing affects only this room. The list is saved but not re-sorted.
     */
    public void setExpand(boolean expand) {
        if (expand) {
            for (HomeRoomBean room : list) {
                room.expand = false;
            }
        }
        this.expand = expand;
        HomeRoomBean.saveData();
    }

    public double getCurtainsTravel() {
        if (!this.hasCurtainsFlag(true)) {
            return 0.0;
        }
        return this.curtains.getTravel();
    }

    /**
     * Stamps the current time, so later favourites sort after earlier ones, then re-sorts and
     * saves. Clearing sets 0, and the room falls back into id order.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            this.favoriteTime = System.currentTimeMillis();
        } else {
            this.favoriteTime = 0L;
        }
        HomeRoomBean.sortRooms();
        HomeRoomBean.saveData();
    }

    /**
     * Stores and saves only; getActiveDeviceType decides whether the focus can be used.
     */
    public void setFocusDevice(int focusDevice) {
        this.focusDevice = focusDevice;
        HomeRoomBean.saveData();
    }

    public long getFavoriteTime() {
        return this.favoriteTime;
    }

    public void setGreen(Green green) {
        this.green = green;
    }

    // Focused device type if the room has it, otherwise the first type the room has, or 0.
    public int getActiveDeviceType() {
        if (this.supportsDevice(this.focusDevice)) {
            return this.focusDevice;
        }
        // Fallback scan order. Example: with focusDevice 4 but no music group, in a room holding
        // curtains and scenes, the scan tries 1 and then 2, and returns 2.
        int[] deviceList = new int[]{1, 2, 3, 4, 99, 98, 7};
        for (int device : deviceList) {
            if (!this.supportsDevice(device)) continue;
            return device;
        }
        return 0;
    }

    public final void setLights(Lights lights) {
        this.lights = lights;
    }

    public Green getGreen() {
        return this.green;
    }

    public void setMusics(Musics musics) {
        this.musics = musics;
    }

    public double getGreenPower() {
        if (!this.hasGreen()) {
            return 0.0;
        }
        return this.green.getLightsPower();
    }

    public void setScenes(Scenes scenes) {
        this.scenes = scenes;
    }

    public double getGreenPowerSavings() {
        if (!this.hasGreen()) {
            return 0.0;
        }
        return this.green.getLightsPowerSavings();
    }

    public void setSensors(Sensors sensors) {
        this.sensors = sensors;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setSwitches(Switches switches) {
        this.switches = switches;
    }

    public int getId() {
        return this.id;
    }

    public final Lights getLights() {
        return this.lights;
    }

    /**
     * Returns 0 when there are no lights. With lights it can also return -1 when the refresh
     * omitted kelvin; the level and rgb getters below behave the same way.
     */
    public int getLightsKelvin() {
        if (!this.hasLightsLogged("getLightsKelvin")) {
            return 0;
        }
        return this.lights.getKelvin();
    }

    public double getLightsLevel() {
        if (!this.hasLightsLogged("getLightsLevel")) {
            return 0.0;
        }
        return this.lights.getLevel();
    }

    public int getLightsRgb() {
        if (!this.hasLightsLogged("getLightsRgb")) {
            return 0;
        }
        return this.lights.getRgb();
    }

    public void updateInfo(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public List<LightsSubgroup> getLightsSubgroups() {
        if (this.hasLights()) {
            return this.lights.getSubgroups();
        }
        return null;
    }

    /**
     * Returns the first player in list order, or null when there is no music group or it is empty.
     */
    public Music getFirstMusic() {
        List<Music> list = this.getMusicList();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public final List<Music> getMusicList() {
        if (this.hasMusics()) {
            return this.musics.getDevices();
        }
        return null;
    }

    /**
     * Groups are written only when present, and favoriteTime, expand and focusDevice are written
     * for every room. A reload through mergeFromJson therefore rebuilds the same groups and
     * restores the UI state.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", this.id);
            o.put("icon", this.icon);
            o.put("name", this.name);
            o.put("favoriteTime", this.favoriteTime);
            o.put("expand", this.expand);
            o.put("focusDevice", this.focusDevice);
            if (this.hasLights()) {
                o.put("lights", this.lights.toJson());
            }
            if (this.hasCurtains()) {
                o.put("curtains", this.curtains.toJson());
            }
            if (this.hasSwitches()) {
                o.put("switches", this.switches.toJson());
            }
            if (this.hasMusics()) {
                o.put("musics", this.musics.toJson());
            }
            if (this.hasScenes()) {
                o.put("scenes", this.scenes.toJson());
            }
            if (this.hasGreen()) {
                o.put("green", this.green.toJson());
            }
            if (this.hasSensors()) {
                o.put("sensors", this.sensors.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
