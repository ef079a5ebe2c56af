/*
 * Describes the switch-key types and turns a switch device's per-key configuration into display
 * labels. init fills the static keyTypes list, which findKeyType and everything built on it need
 * first. resolveKeyType prefers a configured type code and otherwise falls back to a default
 * chosen by model series and key index. buildButtonLabels uses the resolved type to pick the key's
 * name and room description, and isKeyTypeUsable checks a key's arguments against requiresValue
 * and supportsAdjust.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 按键实体化助手类
 */
public class SwitchKeyHelper {

    public static List<KeyType> keyTypes;

    public static void init(Context context) {
        // The list is built only once, holding type codes -1, 1, 7, 5, 2, 3, 4 and 6 in that
        // order.
        if (keyTypes == null) {
            keyTypes = new ArrayList<>();
            keyTypes.add(new KeyType(-1, context.getString(R.string.key_type_none)));
            keyTypes.add(new KeyType(1, context.getString(R.string.key_type_relay_only)));
            keyTypes.add(new KeyType(7, context.getString(R.string.key_type_light_normal)));
            keyTypes.add(new KeyType(5, context.getString(R.string.key_type_light)));
            keyTypes.add(new KeyType(2, context.getString(R.string.key_type_level)));
            keyTypes.add(new KeyType(3, context.getString(R.string.key_type_kelvin)));
            keyTypes.add(new KeyType(4, context.getString(R.string.key_type_scene)));
            keyTypes.add(new KeyType(6, context.getString(R.string.key_type_curtain)));
        }
    }

    /**
     * Returns the first entry with the code, or null for an unregistered code such as 0.
     */
    public static KeyType findKeyType(int type) {
        for (KeyType keyType : keyTypes) {
            if (keyType.matchesType(type)) {
                return keyType;
            }
        }
        return null;
    }

    public static boolean isKeyTypeUsable(int keyType, int arg1, int arg2, int arg3) {
        // Type 7 with arg3 0 fails because 7 requires a value, while type 4 with arg3 0 passes.
        // Type 2 with arg2 -1 fails because 2 supports adjustment. An unregistered type is never
        // usable.
        KeyType keyTypeItem = SwitchKeyHelper.findKeyType(keyType);
        if (keyTypeItem == null)
            return false;
        if (keyTypeItem.requiresValue() && arg3 <= 0)
            return false;
        if (keyTypeItem.supportsAdjust() && arg2 < 0)
            return false;

        return true;
    }

    /**
     * Defaults to 4 keys; only the exact model strings IK3-1B1R, IK3-2B2R and IK3-3B3R give 1, 2
     * and 3.
     */
    public static int countKeysInModel(String model) {
        int nKeys = 4;
        if (model.equals("IK3-1B1R")) {
            nKeys = 1;
        } else if (model.equals("IK3-2B2R")) {
            nKeys = 2;
        }
        if (model.equals("IK3-3B3R"))
            nKeys = 3;
        return nKeys;
    }

    public static KeyType resolveKeyType(String model, int keyIndex, int keyType) {
        KeyType keyTypeItem = findKeyType(keyType);

        if (keyTypeItem != null)
            return keyTypeItem;

        // 未配置类型时，按型号系列和按键序号取默认类型
        String modelSeries = DeviceCatalog.getModelSeries(model);
        if (modelSeries.equals("IK3-4") || modelSeries.equals("IK3-8B4R")) {
            // For IK3-4 and IK3-8B4R, indexes 0–3 default to 7, indexes 4 and 6 to 2, and indexes
            // 5 and 8 to 3; index 7 has no default.
            if (keyIndex == 0 || keyIndex == 1 || keyIndex == 2 || keyIndex == 3) {
                return findKeyType(7);
            } else if (keyIndex == 4 || keyIndex == 6) {
                return findKeyType(2);
            } else if (keyIndex == 5 || keyIndex == 8) {
                return findKeyType(3);
            }
        } else if (modelSeries.equals("IK3-6B4R")) {
            if (keyIndex == 0 || keyIndex == 1 || keyIndex == 2 || keyIndex == 3) {
                return findKeyType(7);
            } else if (keyIndex == 4 || keyIndex == 5) {
                return findKeyType(2);
            }
        } else if (modelSeries.equals("IK3-4B4R")) {
            if (keyIndex == 0 || keyIndex == 1 || keyIndex == 2 || keyIndex == 3) {
                return findKeyType(7);
            }
        } else if (modelSeries.equals("IK3-3B3R")) {
            if (keyIndex == 0 || keyIndex == 1 || keyIndex == 2) {
                return findKeyType(7);
            }
        } else if (modelSeries.equals("IK3-2B2R")) {
            if (keyIndex == 0 || keyIndex == 1) {
                return findKeyType(7);
            }
        } else if (modelSeries.equals("IK3-1B1R")) {
            if (keyIndex == 0) {
                return findKeyType(7);
            }
        }
        return findKeyType(-1);
    }

    public static String[] buildButtonLabels(int keyIndex, DeviceBean device,
                                             List<SceneBean> sceneBeans, PlaceSettingsBean placeSettingsBean) {
        // The defaults are the one-based key number and an empty description, kept when a branch
        // finds nothing better; key index 0 is labelled "1".
        String desc = "";
        String name = (keyIndex + 1) + "";
        DeviceBean.SwitchButtons buttons = device.getButtons();
        // Rows 1 to 4 of the button table supply the type code, value, id2 and id1 for this key.
        // After init, resolveKeyType does not return null, because the -1 entry is its fallback.
        KeyType keyType = resolveKeyType(device.getModel(), keyIndex, buttons.getValue(1, keyIndex));
        int id2 = buttons.getValue(3, keyIndex);
        int id1 = buttons.getValue(4, keyIndex);
        int value = buttons.getValue(2, keyIndex);

        if (keyType.matchesType(1) ||
                keyType.matchesType(-1)
        ) {
            name = keyType.getLabel();
        } else if (keyType.matchesType(6)) {
            desc = placeSettingsBean.getRoomName(id2);

            // The name is the CurtainActions name for value when one is found, otherwise the key
            // number; the curtain subgroup name of id1 is appended either way.
            if (CurtainActions.findAction(value) != null)
                name = CurtainActions.findAction(value).getName();

            name += placeSettingsBean.getCurtainsSubgroupName(id1);
        } else if (keyType.matchesType(4)) {
            SceneBean sceneBean = SceneBean.findById(sceneBeans, id1);

            if (sceneBean != null) {
                desc = placeSettingsBean.getRoomName(id2);
                name = sceneBean.getName();
            } else {
                // An unknown scene leaves desc empty and formats id1 into the unknown-scene
                // string.
                name = (MyApplication.getInstance().getBaseContext().getString(R.string.IK3_unknown_scene, id1));
            }
        } else if (keyType.matchesType(7) ||
                keyType.matchesType(5)) {
            desc = placeSettingsBean.getRoomName(id2);

            name = placeSettingsBean.getLightsSubgroupName(id1);
        } else if (keyType.matchesType(3)) {
            // Kelvin and level keys look up their step action by id1, keep the key number if none
            // matches, and set no description.
            if (KelvinActions.findAction(id1) != null) {
                name = KelvinActions.findAction(id1).getName();
            }
        } else if (keyType.matchesType(2)) {
            if (LightLevelActions.findAction(id1) != null) {
                name = LightLevelActions.findAction(id1).getName();
            }
        }

        return new String[]{name, desc};
    }

    public static class KeyType {
        public int type;
        public String label;

        public KeyType(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public boolean matchesType(int keyType) {
            return this.type == keyType;
        }

        public String getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns true for 5, 6, 7 and any code other than -1 and 1–4.
         */
        public boolean requiresValue() {
            switch (type) {
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Only -1 and 4 return false.
         */
        public boolean supportsAdjust() {
            switch (type) {
                case -1:
                case 4:
                    return false;
                default:
                    return true;
            }
        }
    }

    public static List<KeyType> getKeyTypes() {
        return keyTypes;
    }

}
