package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.CenterCommands;
import app.center.command.LoginStore;
import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import standin.StandIns;

/**
 * Runs the app under Robolectric as a user would, against the stand-ins: in-process ones, or, with
 * -Dlogin=.. -Dpassword=.., those already running (README) with that account made there.
 */
public class AppRun {
    public static final String LOGIN = System.getProperty("login", "start@example.com");

    public static final String PASSWORD = System.getProperty("password", "secret123");

    private static ServiceController<MyMqttService> service;

    /** Forgets what an earlier test left in the app's static stores (Robolectric gives each test fresh prefs). */
    public static void reset() {
        LoginStore.session = null;
        LoginStore.prefs = null;
        PlaceCache.places = null;
        PlaceCache.prefs = null;
        PlaceCache.settingsCache.clear();
        CenterCommands.currentPlace = null;
        HomeRoomBean.clearRooms();
    }

    public static void startStandIns() throws Exception {
        if (System.getProperty("login") == null && StandIns.cloud == null) {
            StandIns.start();
            StandIns.cloud.createAccount(LOGIN, PASSWORD);
        }
    }

    public static void stopStandIns() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (StandIns.cloud != null) {
            StandIns.cloud.stop();
            StandIns.gateway.stop();
            StandIns.cloud = null;
            StandIns.gateway = null;
        }
    }

    /**
     * The app from its launcher intent: accepts the agreement, grants the permissions, logs in on LoginActivity
     * and returns the MainActivity that opens, printing what each screen shows on the way.
     */
    public static MainActivity launch() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = open(SplashActivity.class, intent);
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("agreement", agreement.getWindow());
        agreement.findViewById(R.id.positive).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        LoginActivity login = follow(splash, LoginActivity.class);
        show(login);
        return login(login);
    }

    /** What the system does for BaseActivity.bindService: creates the MQTT service and hands it over. */
    public static void startMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyMqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyMqttService.class), service.get().onBind(new Intent()));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + next, next != null
                && type.getName().equals(next.getComponent().getClassName()));
        return open(type, next);
    }

    /** Logs in through LoginActivity and opens MainActivity with the MQTT service running. */
    public static MainActivity login(LoginActivity login) {
        ((EditText) login.findViewById(R.id.et_login_user)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        waitFor(login::isFinishing);
        startMqttService();
        return follow(login, MainActivity.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Prints the texts the screen shows, as a user would read them, and returns them. */
    public static List<String> show(Activity activity) {
        return show(activity.getClass().getSimpleName(), activity.getWindow());
    }

    public static List<String> show(String name, Window window) {
        List<String> texts = new ArrayList<>();
        collect(window.getDecorView(), texts);
        System.out.println("[" + name + "] " + String.join(" | ", texts));
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
