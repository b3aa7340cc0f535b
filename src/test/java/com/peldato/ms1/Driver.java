package com.peldato.ms1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peldato.ms1.wheel.WheelView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Drives the app as a user does, and plays the phone network: the tests' shared steps.
 */
class Driver {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The unit list, started as the launcher starts it. */
    static UserLoginActivity openList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.peldato.ms1");
        return start(UserLoginActivity.class, launch);
    }

    /** Adds a unit as an earlier run of the app stored it. */
    static void storeUnit(String name, String password, String phone) {
        CtdDatabase db = new CtdDatabase(RuntimeEnvironment.getApplication());
        db.insertUser(name, password, phone);
        db.close();
    }

    /** The control page of unit "Home" (password 123456, phone 5551), opened from its row. */
    static CentreActivity openCentre() {
        storeUnit("Home", "123456", "5551");
        UserLoginActivity list = openList();
        ((RecyclerView) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
        return next(list, CentreActivity.class);
    }

    /** The settings of unit "Home", opened from its control page. */
    static SettingsActivity openSettings() {
        CentreActivity centre = openCentre();
        click(centre, R.id.system_btn);
        return next(centre, SettingsActivity.class);
    }

    /** Taps a settings group, or one of its children when child is not negative. */
    static void tap(SettingsActivity settings, int group, int child) {
        ExpandableListView list = settings.getExpandableListView();
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int position = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
    }

    /** Opens a settings page from its group, or from the group's child when child is not negative. */
    static <T extends Activity> T openPage(SettingsActivity settings, int group, int child, Class<T> type) {
        if (child < 0 || !settings.getExpandableListView().isGroupExpanded(group)) {
            tap(settings, group, -1);
        }
        if (child >= 0) {
            tap(settings, group, child);
        }
        return next(settings, type);
    }

    /** The activity that the last click started comes to the front; the one below stops. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        controllers.get(from).pause().stop();
        T page = start(expected, started.intent);
        requestCodes.put(page, started.requestCode);
        return page;
    }

    /** The page closes and hands its result to the page below, which comes back to the front. */
    static void back(Activity page, Activity to) {
        controllers.get(page).pause().stop().destroy();
        if (requestCodes.get(page) >= 0) {
            shadowOf(to).callOnActivityResult(requestCodes.get(page), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        controllers.get(to).restart().resume();
        idle();
    }

    /** The page is closed and opened again with the intent that started it. */
    static <T extends Activity> T reopen(T page) {
        controllers.get(page).pause().stop().destroy();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) page.getClass();
        T again = start(type, page.getIntent());
        requestCodes.put(again, requestCodes.get(page));
        return again;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps OK on the dialog in front. */
    static void sure() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The network's report on the last message: sent, then delivered, each with its result code. */
    static void report(int sentCode, int deliveredCode) throws Exception {
        lastSms().getSentIntent().send(RuntimeEnvironment.getApplication(), sentCode, null);
        idle();
        lastSms().getDeliveryIntent().send(RuntimeEnvironment.getApplication(), deliveredCode, null);
        idle();
    }

    static void delivered() throws Exception {
        report(Activity.RESULT_OK, Activity.RESULT_OK);
    }

    /** Drags a view from (x, y) by (dx, dy) in slow steps, then lifts the finger. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Drags a row of the unit list sideways from x by dx, and lets its open or close animation end. */
    static void swipe(RecyclerView rows, View row, float x, float dx) {
        drag(rows, x, row.getTop() + row.getHeight() / 2f, dx, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Turns a wheel by a number of items: positive shows later items. */
    static void turn(WheelView wheel, int items) {
        float itemHeight = wheel.getHeight() / 3f;
        drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, -(items + Math.signum(items) / 4) * itemHeight);
    }

    /** The name shown in each row of the unit list. */
    static String rows(UserLoginActivity list) {
        RecyclerView view = (RecyclerView) list.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            names.append(((TextView) view.getChildAt(i).findViewById(R.id.user_text)).getText()).append(";");
        }
        return names.toString();
    }
}
