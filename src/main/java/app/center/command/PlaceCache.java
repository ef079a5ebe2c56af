/*
 * Caches the place list of the current user in memory and in the "place" preferences, under
 * "list.<userKey>". The chosen default place is kept under "default.<userKey>". getPlaces loads
 * the list lazily once and then serves the in-memory copy until clearCache drops it. savePlaces
 * persists and announces a new list to MyMqttService only when it differs from the cached one.
 */
package app.center.command;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceCache {
    public static List<PlaceInfoBean> places;

    public static final HashMap<String, PlaceSettingsBean> settingsCache = new HashMap<>();

    public static SPUtils prefs = null;

    public synchronized static void savePlaces(List<PlaceInfoBean> infoBeans) {
        StringBuilder builder = new StringBuilder();
        builder.append("cachePlace: ").append("placeSize=").append(infoBeans.size());
        List<PlaceInfoBean> places = getPlaces();

        // Compares by position, so the same places in a new order count as a change and are saved
        // again.
        boolean deferent = places.size() != infoBeans.size();
        if (!deferent) {
            for (int i = 0; i < infoBeans.size(); i++) {
                PlaceInfoBean current = infoBeans.get(i);
                PlaceInfoBean original = places.get(i);
                if (!current.isSameAs(original)) {
                    deferent = true;
                    break;
                }
            }
        }

        // Writing the prefs, replacing the cache and notifying happen together, so getPlaces
        // returns the new list once the service hears of the change.
        if (deferent) {
            getPrefs().put("list." + LoginStore.getUserKey(), new Gson().toJson(infoBeans));
            PlaceCache.places = infoBeans;

            MyMqttService.onPlaceListChanged();
        }
    }

    public static PlaceInfoBean getDefaultPlace() {
        // Returns null only for an empty list. With no saved key, or a saved key that matches no
        // place, it returns the first place.
        String key = getPrefs().getString("default." + LoginStore.getUserKey());
        List<PlaceInfoBean> places = getPlaces();
        if (places.size() < 1) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return places.get(0);
        } else {
            for (PlaceInfoBean place : places) {
                if (place.getEnvKey().equals(key)) {
                    return place;
                }
            }
        }

        return places.get(0);
    }

    public static SPUtils getPrefs() {
        if (prefs == null) {
            prefs = SPUtils.getInstance("place");
        }
        return prefs;
    }

    public synchronized static List<PlaceInfoBean> getPlaces() {
        if (places == null) {
            // The user key is read only at this first load. A later change of user needs
            // clearCache to take effect.
            places = new Gson().fromJson(getPrefs().getString("list." + LoginStore.getUserKey()), new TypeToken<List<PlaceInfoBean>>() {
            }.getType());
            if (places == null) {
                places = new ArrayList<>();
            } else {
                // Walks backwards so that removing index i does not shift entries not yet checked;
                // places with an empty token are dropped.
                for (int i = places.size() - 1; i >= 0; i--) {
                    if (TextUtils.isEmpty(places.get(i).getToken())) {
                        places.remove(i);
                    }
                }
            }
        }

        return places;
    }

    public static void setDefaultPlace(String envKey) {
        if (envKey == null) {
            getPrefs().remove("default." + LoginStore.getUserKey());
        } else {
            getPrefs().put("default." + LoginStore.getUserKey(), envKey);
        }
    }

    /**
     * Also empties settingsCache and drops the prefs handle, so the next access reloads everything
     * from storage.
     */
    public static void clearCache() {
        prefs = null;
        places = null;
        settingsCache.clear();
    }
}
