/*
 * Keeps the app's fixed device catalogue in static lists (series, models, app-type codes and a
 * model-to-series map) and answers lookups against them. initCatalog must run before any lookup,
 * because until then the lists are null and the for-each loops in findAppType, findModel and
 * getVisibleAppTypes throw a NullPointerException. Lookups are linear scans that return the first
 * match. A code with no entry falls back to a plain value rather than an error: the number as text
 * in getAppTypeName, the raw model string in getModelSeries. initCatalog also initialises the
 * switch-key, kelvin, light-level and curtain helpers with the same Context.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceCatalog {
    public static List<DeviceSeries> seriesList;

    public static List<DeviceModel> modelList;

    public static List<AppType> appTypeList;

    /**
     * Keys are model codes and values are series prefixes. Only IK3 and IG1 models are entered, so
     * a lookup for an SF-KZA, IEC or IMusic model code gets null from the map.
     */
    public static Map<String/* model */, String/* series */> modelToSeries;

    /**
     * Returns the first entry whose code equals type, or null when none does; initCatalog gives
     * each code exactly one entry.
     */
    public static AppType findAppType(int type) {
        for (AppType appType : appTypeList) {
            if (appType.matchesType(type)) {
                return appType;
            }
        }
        return null;
    }

    /**
     * Falls back to the number itself, so an unknown code 9 is shown as "9" rather than null.
     */
    public static String getAppTypeName(int type) {
        AppType appType = findAppType(type);
        return appType == null ? String.valueOf(type) : appType.getName();
    }

    public static List<AppType> getAppTypes() {
        return appTypeList;
    }

    /**
     * Despite the name, it returns the display model, not a series: "SF-KZA01" gives "IK3-1B1R",
     * and an unlisted "X" comes back unchanged as "X".
     */
    public static String getModelSeries(String model) {
        DeviceModel deviceModel = findModel(model);
        return deviceModel == null ? model : deviceModel.getDisplayModel();
    }

    /**
     * Matches on the exact model code, case-sensitive; a null argument finds nothing because
     * equals(null) is false.
     */
    public static DeviceModel findModel(String model) {
        for (DeviceModel deviceModel : modelList) {
            if (deviceModel.matchesModel(model)) {
                return deviceModel;
            }
        }
        return null;
    }

    /**
     * Builds a new list each call, in initCatalog order, that leaves out codes 4, 6 and 7 (the
     * gateway, serial and sensor entries). Callers may change the result without touching
     * appTypeList.
     */
    public static List<AppType> getVisibleAppTypes() {
        List<AppType> appTypeList2 = new ArrayList<>();
        for (AppType appType : appTypeList) {
            if (!appType.matchesType(4) && !appType.matchesType(6) && !appType.matchesType(7)) {
                appTypeList2.add(appType);
            }
        }
        return appTypeList2;
    }

    // =======================================================================================================================
    public static void initCatalog(Context context) {
        // Each list is built only while still null, so calling initCatalog again never adds
        // duplicate entries.
        if (seriesList == null) {
            // SERIES
            seriesList = new ArrayList<>();
            seriesList.add(new DeviceSeries("IG1", context.getString(R.string.series_ig1), R.mipmap.ig1_series));
            seriesList.add(new DeviceSeries("IK3", context.getString(R.string.series_ik3), R.mipmap.ik3_series));
            seriesList.add(new DeviceSeries("ILight", context.getString(R.string.series_ilight), R.mipmap.ilight_series));
            seriesList.add(new DeviceSeries("IEC1", context.getString(R.string.series_iec1), R.mipmap.iec1_series));
            seriesList.add(new DeviceSeries("IEC2", context.getString(R.string.series_iec2), R.mipmap.iec2_series));
        }

        if (modelList == null) {
            // MODELS
            modelList = new ArrayList<>();
            modelList.add(new DeviceModel("IG1-02", "IG1-02", context.getString(R.string.model_ig1_02), R.mipmap.ig1_series));
            modelList.add(new DeviceModel("IG1-03", "IG1-03", context.getString(R.string.model_ig1_03), R.mipmap.ig1_series));

            modelList.add(new DeviceModel("IK3-1B1R", "IK3-1B1R", context.getString(R.string.model_ik3_1), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("IK3-2B2R", "IK3-2B2R", context.getString(R.string.model_ik3_2), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("IK3-3B3R", "IK3-3B3R", context.getString(R.string.model_ik3_3), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("IK3-4B4R", "IK3-4B4R", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));

            // From here on, several model codes map to the display model of an IK3 model. For
            // example, both SF-KZA04 and IK3-4B4R show as IK3-4B4R with the same name string.
            modelList.add(new DeviceModel("IK3-4N", "IK3-4", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA01", "IK3-1B1R", context.getString(R.string.model_ik3_1), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA02", "IK3-2B2R", context.getString(R.string.model_ik3_2), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA03", "IK3-3B3R", context.getString(R.string.model_ik3_3), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA04", "IK3-4B4R", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA06", "IK3-6B4R", context.getString(R.string.model_ik3_6), R.mipmap.ik3_series));
            modelList.add(new DeviceModel("SF-KZA08", "IK3-8B4R", context.getString(R.string.model_ik3_8), R.mipmap.ik3_series));

            modelList.add(new DeviceModel("IEC1-03", "IEC1-03", context.getString(R.string.model_iec1_03), R.mipmap.iec1_series));
            modelList.add(new DeviceModel("IEC2-01", "IEC2-01", context.getString(R.string.model_iec2_01), R.mipmap.iec2_series));

            modelList.add(new DeviceModel("IMusic_1", "IMusic_1", context.getString(R.string.model_iMusic_1), R.mipmap.imusic1_series));
        }

        if (appTypeList == null) {
            // APP TYPES
            appTypeList = new ArrayList<>();
            // Insertion order is the order returned by getAppTypes and kept by getVisibleAppTypes,
            // so the gateway entry comes first even though its code is 4.
            appTypeList.add(new AppType(context.getString(R.string.app_type_gateway), 4));
            appTypeList.add(new AppType(context.getString(R.string.app_type_light), 1));
            appTypeList.add(new AppType(context.getString(R.string.app_type_switch), 2));
            appTypeList.add(new AppType(context.getString(R.string.app_type_curtain), 3));
            appTypeList.add(new AppType(context.getString(R.string.app_type_music), 5));
            appTypeList.add(new AppType(context.getString(R.string.app_type_serial), 6));
            appTypeList.add(new AppType(context.getString(R.string.app_type_sensor), 7));
            appTypeList.add(new AppType(context.getString(R.string.app_type_repeater), 8));
        }

        if (modelToSeries == null) {
            modelToSeries = new HashMap<>();

            modelToSeries.put("IK3-4N", "IK3");

            modelToSeries.put("IK3-1B1R", "IK3");
            modelToSeries.put("IK3-2B2R", "IK3");
            modelToSeries.put("IK3-3B3R", "IK3");
            modelToSeries.put("IK3-4B4R", "IK3");
            modelToSeries.put("IK3-6B4R", "IK3");
            modelToSeries.put("IK3-8B4R", "IK3");

            modelToSeries.put("IG1-02", "IG1");
            modelToSeries.put("IG1-03", "IG1");
        }

        // Unlike the guarded blocks above, these four init calls run on every call to initCatalog.
        SwitchKeyHelper.init(context);
        KelvinActions.init(context);
        LightLevelActions.init(context);
        CurtainActions.init(context);
    }

    /**
     * Pairs a localized name with a numeric type code; matchesType is a plain equality test on the
     * code.
     */
    public static class AppType {
        public final int typeCode;
        public final String name;

        public AppType(String name, int typeCode) {
            this.typeCode = typeCode;
            this.name = name;
        }

        public boolean matchesType(int type) {
            return typeCode == type;
        }

        public String getName() {
            return name;
        }

        public int getTypeCode() {
            return typeCode;
        }
    }

    /**
     * Holds the exact code a device reports and the model label shown for it; the constructor
     * keeps only these two of its four arguments.
     */
    public static class DeviceModel {
        public final String model;
        public final String displayModel;

        public DeviceModel(String model, String displayModel, String name, int logo) {
            this.model = model;
            this.displayModel = displayModel;
        }

        public boolean matchesModel(String model) {
            return this.model.equals(model);
        }

        public String getDisplayModel() {
            return displayModel;
        }

        public String getModel() {
            return model;
        }
    }

    public static class DeviceSeries {
        public DeviceSeries(String series, String name, int logo) {
        }
    }
}
