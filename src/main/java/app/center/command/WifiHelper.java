/*
 * Reports the current Wi-Fi SSID and whether the connection is on the 2.4 GHz band. isWifiReady
 * lazily caches the WifiManager from the application context and refreshes the shared static
 * wifiInfo on every call. getCurrentSsid and isConnected24GHz call it first and then read that
 * snapshot.
 */
package app.center.command;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiHelper {

    public static WifiManager wifiManager;
    public static WifiInfo wifiInfo;

    /**
     * 读取WIFI的SSID，无法读取时返回空字符串
     */
    public static String getCurrentSsid(Context context) {

        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };

        // Without the fine location permission, or without enabled Wi-Fi and connection info, the
        // result is an empty string.
        if (!isWifiReady(context) || !EasyPermissions.hasPermissions(context, permissions))
            return "";

        String	ssid = wifiInfo.getSSID();

        // An empty, "" or unknown SSID falls back to the Wi-Fi NetworkInfo extra info. If that is
        // still unusable, it falls back to the saved configuration whose networkId matches the
        // current connection.
        if (TextUtils.isEmpty(ssid) || ssid.equals("\"\"") || ssid.contains("<unknown ssid>")) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            ssid	= networkInfo.getExtraInfo();
        }

        if ((TextUtils.isEmpty(ssid) || ssid.equals("\"\"") || ssid.contains("<unknown ssid>"))
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            int networkId = wifiInfo.getNetworkId();

            for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                if (wifiConfiguration.networkId == networkId) {
                    ssid = wifiConfiguration.SSID;
                    break;
                }
            }
        }

        if (ssid == null)
            return "";

        // Strips the surrounding quotes the platform adds, so a quoted "MyWifi" becomes MyWifi.
        if (ssid.startsWith("\""))
            ssid = ssid.substring(1);
        if (ssid.endsWith("\""))
            ssid = ssid.substring(0, ssid.length() - 1);

        return ssid;
    }

    public static boolean isWifiReady(Context context) {
        if (wifiManager == null) {
            wifiManager =  (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
        }

        if (wifiManager != null)
            wifiInfo = wifiManager.getConnectionInfo();

        return (wifiManager != null)
                && wifiManager.isWifiEnabled()
                && (wifiInfo != null);
    }

    public static boolean isConnected24GHz(Context context) {
        if (!isWifiReady(context))
            return false;

        return isIn24GHzBand(wifiInfo.getFrequency());
    }

    public static boolean isIn24GHzBand(int frequency) {
        // Both bounds are exclusive: 2412 MHz gives true and 5180 MHz gives false.
        return (frequency > 2400) && (frequency < 2500);
    }

}
