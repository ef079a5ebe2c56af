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
    /**
     * Used when no -Dlogin is given; startStandIns then creates this account in the in-process
     * cloud.
     */
    public static final String LOGIN = System.getProperty("login", "start@example.com");

    public static final String PASSWORD = System.getProperty("password", "secret123");

    /**
     * Static, so that reset() and stopStandIns() can destroy a service an earlier test left
     * running.
     */
    private static ServiceController<MyMqttService> service;

    /** Forgets what an earlier test left in the app's static stores (Robolectric gives each test fresh prefs). */
    public static void reset() {
        destroyService(); // an earlier test's MQTT service would go on delivering to that test's screens
        // replies still in flight from an earlier test land first, so that what they store is forgotten below
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Runs on the main looper what those late replies posted, before the stores are cleared.
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Drains stale started-activity intents, so that follow() in this test only sees screens
        // this test opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens an earlier test's timers started
        }
        // Runs after the idle above, so late replies cannot fill these stores again.
        LoginStore.session = null;
        LoginStore.prefs = null;
        PlaceCache.places = null;
        PlaceCache.prefs = null;
        PlaceCache.settingsCache.clear();
        CenterCommands.currentPlace = null;
        HomeRoomBean.clearRooms();
        // SPUtils keeps its SharedPreferences across tests: forget the accepted agreement, session, login records, places
        for (String name : new String[]{"splash", "login", "place", "homeRoomBean"}) {
            com.blankj.utilcode.util.SPUtils.getInstance(name).clear();
        }
    }

    public static void startStandIns() throws Exception {
        if (System.getProperty("login") == null && StandIns.cloud == null) {
            StandIns.start();
            StandIns.cloud.createAccount(LOGIN, PASSWORD);
        }
    }

    public static void stopStandIns() {
        // The service goes first, while the brokers are still up (see destroyService).
        destroyService();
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
        // The launcher intent must resolve to SplashActivity.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = open(SplashActivity.class, intent);
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("agreement", agreement.getWindow());
        agreement.findViewById(R.id.positive).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int[] is all zeros, which is PackageManager.PERMISSION_GRANTED for every
            // permission.
            int[] granted = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        LoginActivity login = follow(splash, LoginActivity.class);
        show(login);
        return login(login);
    }

    /**
     * Destroys the service and waits until its clients are closed, while the brokers are still up: a client closed
     * later reconnects and takes its client id back from the next service's client.
     */
    private static void destroyService() {
        if (service == null) {
            return;
        }
        service.destroy();
        service = null;
        // Each "mqtt-close" thread is joined for at most 5 s; one that is still running after that
        // is left without failing the test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("mqtt-close".equals(t.getName())) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** What the system does for BaseActivity.bindService: creates the MQTT service and hands it over. */
    public static void startMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        destroyService(); // an earlier test's service: its clients would take the same client ids over
        // Only created: bindService gets the binder from onBind, as the system would hand it over.
        service = Robolectric.buildService(MyMqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyMqttService.class), service.get().onBind(new Intent()));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; idle() then runs what they posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent with no component is skipped, since no screen class can be opened from it.
        while (next != null && next.getComponent() == null) { // a permission request (the system's, not a screen)
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("expected " + type.getSimpleName() + ", got " + next, next != null
                && type.getName().equals(next.getComponent().getClassName()));
        return open(type, next);
    }

    /** Logs in through LoginActivity and opens MainActivity with the MQTT service running. */
    public static MainActivity login(LoginActivity login) {
        ((EditText) login.findViewById(R.id.et_login_user)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        // The login screen finishes once login succeeds; the service is bound before MainActivity
        // opens.
        waitFor(login::isFinishing);
        startMqttService();
        return follow(login, MainActivity.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        // 15 s of wall-clock time, checked about every 20 ms. idle() does not move the main clock,
        // so delayed runnables never fire here; use waitForPolls for those.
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
        // A view that is not VISIBLE is skipped together with all its children.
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

    /** The text of the latest toast, whether made with makeText or with BaseActivity's own toast view (SDK 30+). */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // A toast with its own TextView view is read from that view; otherwise from makeText's
        // text.
        if (toast != null && toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** From launch() through MgmtFragment's "devices" row to DeviceMgmtActivity with the gateway's device list loaded. */
    public static DeviceMgmtActivity openDeviceMgmt() {
        MainActivity main = launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_mgmt);
        idle();
        waitFor(MyMqttService::isConnected); // the home tab has its data before the user moves on
        main.currentFragment.getView().findViewById(R.id.tv_device).performClick();
        DeviceMgmtActivity mgmt = follow(main, DeviceMgmtActivity.class);
        waitFor(() -> !mgmt.roomGroups.isEmpty());
        return mgmt;
    }

    /** Taps the row of the first listed device that matches (expanding its room first); returns the screen that opens. */
    public static <T extends Activity> T openDeviceSettings(DeviceMgmtActivity mgmt,
            java.util.function.Predicate<cn.soltera.app.android.marshmallow_home.bean.DeviceBean> which, Class<T> type) {
        cn.soltera.app.android.marshmallow_home.bean.DeviceBean device = mgmt.devices.stream().filter(which).findFirst().get();
        // The group's index in roomGroups is used as its adapter position.
        int position = mgmt.roomGroups.indexOf(mgmt.roomGroups.stream()
                .filter(g -> g.room.getId() == device.getRoom()).findFirst().get());
        mgmt.recyclerView.scrollToPosition(position); // the user scrolls to the device's room
        frame();
        // Clicked only when a different room is expanded, so an already expanded room is left as
        // it is.
        if (mgmt.expandedRoomId != device.getRoom()) {
            mgmt.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_expand).performClick();
            frame();
            // Scrolls again because expanding changed the list, then runs a frame to lay it out.
            mgmt.recyclerView.scrollToPosition(position);
            frame();
        }
        show(mgmt);
        tap(mgmt.getWindow(), device.getName());
        return follow(mgmt, type);
    }

    /** Hands the finished screen's result back to the screen that started it for a result, as the system does. */
    public static void returnTo(Activity parent, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        resume(parent);
    }

    /** The screen under a finished one comes back to the front (and takes the MQTT listener back in onResume). */
    public static void resume(Activity activity) {
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Taps the visible view that shows `text` (or the list row / clickable parent holding it). */
    public static void tap(Window window, String text) {
        frame();
        View view = find(window.getDecorView(), text);
        assertTrue("no view shows " + text + " in " + show("tap", window), view != null);
        // Climbs from the text to the nearest ancestor that has a click listener, or to a
        // CompoundButton.
        while (!view.hasOnClickListeners() && !(view instanceof android.widget.CompoundButton)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Types `text` into the EditTextDialog on top and presses its positive button. */
    public static void enter(String text) {
        app.dialog.EditTextDialog dialog = (app.dialog.EditTextDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(text);
        dialog.positiveButton.performClick();
        idle();
    }

    /** Runs one frame, so that windows just shown and lists just changed are laid out. */
    public static void frame() {
        // 20 ms of main clock time, enough for pending layout and posted work.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first search in child order, so the first match found is the one returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** launch(), then the management tab's row `rowId` (MgmtFragment); returns the screen that opens. */
    public static <T extends Activity> T openFromMgmt(int rowId, Class<T> type) {
        MainActivity main = launch();
        waitFor(MyMqttService::isConnected); // as a user would wait for the home tab, so that the screen's first query goes out
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_mgmt);
        idle();
        main.currentFragment.getView().findViewById(rowId).performClick();
        return follow(main, type);
    }

    /** waitFor for screens that poll with delayed runnables (e.g. q32 every 2 s): moves the main clock on 100 ms a step. */
    public static void waitForPolls(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check moves the main clock on 100 ms; a 2 s poll therefore fires after about 20
            // checks, within waitFor's 15 s wall-clock limit.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** launch(), once both MQTT channels are up the management tab's "add device" row: AddDevicesActivity loaded. */
    public static AddDevicesActivity openAddDevices() {
        MainActivity main = launch();
        waitFor(() -> MyMqttService.getConnectedChannels() == 3);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_mgmt);
        idle();
        main.currentFragment.getView().findViewById(R.id.tv_add_device).performClick();
        AddDevicesActivity add = follow(main, AddDevicesActivity.class);
        // Waits until the gateway is known, before any add row is used.
        waitFor(() -> add.gateway != null);
        return add;
    }

    /** openAddDevices(), then its row `rowId` and the screen it opens. */
    public static <T extends Activity> T openAddFlow(int rowId, Class<T> type) {
        AddDevicesActivity add = openAddDevices();
        add.findViewById(rowId).performClick();
        return follow(add, type);
    }

    /**
     * waitFor for screens whose countdown runs on the main clock while their poll deadlines are wall-clock times
     * (pairing): moves the main clock on as much as real time passes, 30 s max.
     */
    public static void waitInRealTime(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long moved = 0;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis() - start;
            // The limit is 30 s of real time.
            assertTrue("timed out", now < 30000);
            // For example, after 500 ms of real time with 300 ms already moved, the step is 200;
            // after 50 ms with 40 ms moved, the step is 10.
            long step = Math.min(now - moved, 200); // never ahead of real time, even after a slow step
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            moved += step;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether a toast with this text was shown in this test (a later toast, e.g. MQTT's, may hide it from toast()). */
    public static boolean toastShown(String text) {
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() instanceof TextView && text.equals(((TextView) toast.getView()).getText().toString())) {
                return true;
            }
        }
        // Falls back to toasts made with makeText.
        return org.robolectric.shadows.ShadowToast.showedToast(text);
    }
}
