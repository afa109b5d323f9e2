/*
 * Robolectric tests for the settings drawer and the update prompts. They cover the drawer lines
 * and the screens those lines start, and the firmware line's hint after the light reports its
 * version while a local server lists a newer file. They also cover the instructions list's paging,
 * AskUpdateActivity in each mode with its buttons, and MainActivity's two-press exit. Each test
 * starts from AppRig's prepared phone or from a directly built activity, with the update
 * singletons reset beforehand.
 */
package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.FirmwareUpdateActivity;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.activity.OperateActivity;
import com.valnera.bt.Convert;
import com.valnera.bt.ota.OtaUtil;
import com.valnera.stubs.FirmwareServer;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;
import com.valnera.widget.LoadMoreListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Finds the singleton by field type rather than by name: any declared field whose type is the
     * class itself is set to null, which works only for static fields since no instance is passed.
     */
    @Before
    public void freshSingletons() throws Exception {
        // The app's update singletons keep the first context they saw; each test is a new app.
        for (Class<?> c : new Class<?>[]{UpdateHelper.class, UpdateSp.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Pops started intents until one targets the given class, discarding the others, so a later
     * call cannot see them; an exhausted queue fails the test. Intents without a component, such
     * as a settings action, are skipped.
     */
    static Intent next(Activity a, Class<?> target) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + target.getSimpleName());
    }

    /**
     * Only a key-down is dispatched, and the screens under test react to it alone.
     */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the drawer and runs a second of main-thread time so its timed work completes.
     */
    static MainActivity startWithSettingsOpen() {
        MainActivity main = AppRig.startMain().get();
        main.findViewById(R.id.uiv_set_up).performClick();
        AppRig.idleFor(1000);
        return main;
    }

    static ConnectivityManager network() {
        return AppRig.app().getSystemService(ConnectivityManager.class);
    }

    @Test
    public void rightDrawerLinesOpenTheirScreens() {
        // The stored latest version feeds the drawer text; with 1.4 stored, the version line asks
        // AskUpdateActivity to show an update, and with 1.3 it does not.
        UpdateSp.getInstance(AppRig.app()).setLatestVersion("1.4");
        MainActivity main = startWithSettingsOpen();
        assertEquals(main.getString(R.string.latest_version) + " 1.4", text(main, R.id.tv_app_version));

        main.findViewById(R.id.tv_app_version).performClick();
        assertTrue(next(main, AskUpdateActivity.class).getBooleanExtra(AskUpdateActivity.SHOW_UPDATE, false));
        UpdateSp.getInstance(main).setLatestVersion("1.3");
        main.findViewById(R.id.tv_app_version).performClick();
        assertFalse(next(main, AskUpdateActivity.class).getBooleanExtra(AskUpdateActivity.SHOW_UPDATE, true));

        main.findViewById(R.id.tv_instructions).performClick();
        next(main, OperateActivity.class);
        main.findViewById(R.id.tv_firmware_version).performClick();
        assertTrue(next(main, FirmwareUpdateActivity.class).getBooleanExtra("SYSTEM_SUPPORT", false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void versionReportShowsTheFirmwareHint() throws Exception {
        // The local server serves the temp folder, which holds one empty 1.5 firmware file; its
        // port goes into OtaUtil's URL, which the finally block restores before stopping the
        // server.
        new File(tmp.getRoot(), "AB_2_1.5.bin").createNewFile();
        FirmwareServer server = FirmwareServer.start(tmp.getRoot(), 0);
        String oldUrl = OtaUtil.mServerUrl;
        OtaUtil.mServerUrl = "http://127.0.0.1:" + server.getPort();
        try {
            MainActivity main = startWithSettingsOpen();
            FakeLight light = new FakeLight("11:22:33:44:55:66").connectThroughService();
            String[] reports = {"AB_2_1.2", "AB_2_1.5"};
            int[] hints = {R.string.can_upgrade, R.string.is_latest};
            TextView firmware = main.findViewById(R.id.tv_firmware_version);
            for (int i = 0; i < 2; i++) {
                // The light answers the version notice with the report's ASCII bytes in hex. The
                // expected line uses the text from index 5 on, so AB_2_1.2 gives V1.2 plus the
                // can-upgrade hint, because the server's 1.5 is newer.
                light.answer(Convert.hexStringToBytes(OrderSet.notice_version
                        + Convert.bytesToHexString(reports[i].getBytes("US-ASCII"))));
                String want = main.getString(R.string.ota_upgrade) + "(V" + reports[i].substring(5)
                        + main.getString(hints[i]) + ")";
                // The lookup finishes off the main thread, so this polls up to 100 times, 50 ms
                // apart (about five seconds), idling the main looper each round.
                for (int t = 0; t < 100 && !want.equals(firmware.getText().toString()); t++) {
                    Thread.sleep(50);
                    AppRig.idle();
                }
                assertEquals(want, firmware.getText().toString());
                // Set from the lookup's worker thread, the line would stay waiting for a layout.
                assertFalse(firmware.isLayoutRequested());
            }
        } finally {
            OtaUtil.mServerUrl = oldUrl;
            server.stop();
        }
    }

    @Test
    public void instructionsShowOperate1AndLoadUpToTen() {
        OperateActivity a = Robolectric.buildActivity(OperateActivity.class).setup().get();
        LoadMoreListView list = a.findViewById(R.id.lm_operate);
        // The list's own scroll listener is called directly; an idle state at the end of the list
        // loads one more picture.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        assertEquals(1, list.getCount());
        assertEquals(R.drawable.operate_1, shadowOf((Drawable) list.getItemAtPosition(0)).getCreatedFromResId());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, list.getCount());
        // Not at the end: nothing more is asked.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, list.getCount());
        // Twelve more rounds each select the last row and go idle, yet the count stops at ten.
        for (int i = 0; i < 12; i++) {
            list.setSelection(list.getCount() - 1);
            AppRig.idle();
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        assertEquals(10, list.getCount());
        assertEquals(R.drawable.operate_11, shadowOf((Drawable) list.getItemAtPosition(9)).getCreatedFromResId());
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noNetworkAtStartAsksForOne() {
        // No active network at start makes MainActivity start AskUpdateActivity with NEED_NETWORK,
        // which shows both exit and apply.
        shadowOf(network()).setActiveNetworkInfo(null);
        MainActivity main = AppRig.startMain().get();
        Intent ask = next(main, AskUpdateActivity.class);
        assertTrue(ask.getBooleanExtra(AskUpdateActivity.NEED_NETWORK, false));

        ActivityController<AskUpdateActivity> c = Robolectric.buildActivity(AskUpdateActivity.class, ask).setup();
        AskUpdateActivity a = c.get();
        assertEquals(a.getString(R.string.check_need_network), text(a, R.id.tv_prompt));
        assertTrue(shown(a, R.id.bt_exit) && shown(a, R.id.bt_apply));
        // Apply opens the system settings, and regaining focus while still offline keeps the
        // prompt; exit then finishes both screens and kills the process.
        a.findViewById(R.id.bt_apply).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.bt_exit).performClick();
        assertTrue(main.isFinishing() && a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A fresh prompt closes itself on the next focus gain once a connected Wi-Fi network is
        // active.
        AskUpdateActivity again = Robolectric.buildActivity(AskUpdateActivity.class, ask).setup().get();
        shadowOf(network()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        again.onWindowFocusChanged(true);
        assertTrue(again.isFinishing());
    }

    @Test
    public void askUpdatePromptsAndTheirButtons() {
        // CHECK_ENABLE false shows the check-failed prompt with only exit, and back there also
        // ends the process.
        Intent fail = new Intent(AppRig.app(), AskUpdateActivity.class).putExtra(AskUpdateActivity.CHECK_ENABLE, false);
        AskUpdateActivity a = Robolectric.buildActivity(AskUpdateActivity.class, fail).setup().get();
        assertEquals(a.getString(R.string.check_fail), text(a, R.id.tv_prompt));
        assertTrue(shown(a, R.id.bt_exit) && !shown(a, R.id.bt_cancel) && !shown(a, R.id.bt_apply));
        back(a);
        assertTrue(a.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

        UpdateSp sp = UpdateSp.getInstance(AppRig.app());
        sp.setNoticeUpdate(true);
        Intent show = new Intent(AppRig.app(), AskUpdateActivity.class).putExtra(AskUpdateActivity.SHOW_UPDATE, true);
        a = Robolectric.buildActivity(AskUpdateActivity.class, show).setup().get();
        assertEquals(a.getString(R.string.update_or_not), text(a, R.id.tv_prompt));
        // The no-prompt box starts unchecked while notices are on, and each click flips the stored
        // notice flag the other way.
        CheckBox noPrompt = a.findViewById(R.id.cb_no_prompt);
        assertTrue(shown(a, R.id.bt_update) && shown(a, R.id.bt_cancel) && !noPrompt.isChecked());
        noPrompt.performClick();
        assertFalse(sp.getNoticeUpdate());
        noPrompt.performClick();
        assertTrue(sp.getNoticeUpdate());
        a.findViewById(R.id.bt_update).performClick();
        // With nothing to open the store page, update shows the update_fail toast; once a browser
        // entry resolves that URI, the same click starts a view intent for it, and back then only
        // finishes the screen.
        assertEquals(a.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.valnera.app.suncsmart"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, browser);
        a.findViewById(R.id.bt_update).performClick();
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
        back(a);
        assertTrue(a.isFinishing());

        // No extras means the current version is the latest: only cancel shows, labelled confirm,
        // and it closes the screen.
        a = Robolectric.buildActivity(AskUpdateActivity.class).setup().get();
        assertEquals(a.getString(R.string.current_version_is_latest), text(a, R.id.tv_prompt));
        assertEquals(a.getString(R.string.confirm), text(a, R.id.bt_cancel));
        assertTrue(shown(a, R.id.bt_cancel) && !shown(a, R.id.bt_exit) && !shown(a, R.id.bt_update));
        a.findViewById(R.id.bt_cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void mainBackAsksFirstThenExitsWithinTwoSeconds() {
        MainActivity main = AppRig.startMain().get();
        SecurityManager old = System.getSecurityManager();
        // Allows every permission check but turns System.exit into a SecurityException carrying
        // the status, so the exit can be caught; the finally block restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The first back only shows the press-again toast; the task is neither moved back nor
            // finished.
            back(main);
            assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(shadowOf(main).isTaskMovedToBack());
            assertFalse(main.isFinishing());
            // Moving exitTime back 2500 ms makes the earlier press older than the two-second
            // window, so the next back counts as a first press again; the toast reset makes the
            // check see a new toast.
            main.exitTime -= 2500;
            ShadowToast.reset();
            back(main);
            assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
            // A third back inside the window calls System.exit(0), caught here as "exit 0".
            try {
                back(main);
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            System.setSecurityManager(old);
        }
        // The activity was already finishing when exit was reached.
        assertTrue(main.isFinishing());
    }
}
