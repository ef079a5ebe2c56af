/*
 * Application entry point that stores the process-wide instance for static lookups such as
 * ApiUrls. At start-up it initializes the utility library, the device catalog and the icon
 * resources. isLoggedIn reads the stored session, not the loggedIn flag, and clearSession only
 * drops the HTTP cookies.
 */
package cn.soltera.app.android.marshmallow_home;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import app.center.command.DeviceCatalog;
import app.center.command.HttpRequest;
import app.center.command.IconResources;
import app.center.command.LoginStore;

public class MyApplication extends Application {
    private static MyApplication instance;

    private static boolean loggedIn;

    private static boolean mainStarted;

    public static MyApplication getInstance() {
        return instance;
    }

    // A stored session is a logged-in user: LoginActivity only saves the session.
    public static boolean isLoggedIn() {
        return LoginStore.getSession() != null;
    }

    public static void setLoggedIn(boolean loggedIn) {
        MyApplication.loggedIn = loggedIn;
    }

    public static void setMainStarted(boolean mainStarted) {
        MyApplication.mainStarted = mainStarted;
    }

    public static void clearSession() {
        HttpRequest.clearCookies();
    }

    @Override
    public void onCreate() {
        // Set before the other start-up steps so anything they call can already use getInstance.
        instance = this;
        super.onCreate();
        Utils.init(this);
        DeviceCatalog.initCatalog(this);
        IconResources.init(this);
    }
}
