/*
 * Drives SettingActivity and MainActivity under Robolectric by their visible behaviour. Each test
 * seeds the AppConnect balance and online price with start, then taps list entries and dialog
 * buttons with click, pick and press. It checks preferences, summaries, toasts, pinned shortcuts
 * and AppConnect log lines. MediaPlayer data sources are recorded in played, so a sound is checked
 * by which asset was opened. click and press idle the main looper afterwards, so posted work has
 * run before an assertion.
 */
package com.obbetro.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.waps.AppConnect;
import com.obbetro.lockscreen.ad.AdHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    // What MediaPlayer was given, each asset named by its offset in the apk.
    final List<DataSource> played = new ArrayList<>();
    /**
     * Set by start and read by every helper below, so start must run first in each test.
     */
    ActivityController<SettingActivity> controller;
    SettingActivity activity;

    /**
     * Runs before each test, so played only fills from MediaPlayers prepared after this point.
     */
    @Before
    public void mediaPlayer() {
        // Names a descriptor by its start offset alone, so two opens of the same asset give equal
        // DataSources and asset() below matches what AudioHelper passed.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            // Every source prepares at once with a 300 ms duration, after being logged into
            // played.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /**
     * balance is what getPoints reports; price is the unLockPoints online parameter, where null
     * means unknown. setup takes the activity through create, start and resume.
     */
    void start(int balance, String price) throws InterruptedException {
        AppConnect wall = AppConnect.getInstance(RuntimeEnvironment.getApplication());
        wall.setPoints(balance);
        wall.setConfig("unLockPoints", price);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        // The price comes from a background thread through the main looper.
        for (int i = 0; i < 200 && price != null
                && !price.equals("" + ReflectionHelpers.getField(activity, "unLockPoints")); i++) {
            // The wait is at most 200 × 10 ms, about 2 s. The field is compared as text, so price
            // "50" ends the wait once unLockPoints reads 50. With a null price the loop never
            // runs.
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Runs every task queued on the main looper so far, including what background threads posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the entry in the list.
    void click(String key) {
        // Matches preference keys, not titles; a key not in the list only idles. The click goes
        // through the ListView, so the activity's own item handling runs.
        ListAdapter items = activity.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((Preference) items.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Opens the entry's dialog and taps one list item. The looper is not idled afterwards, and the
     * dialog is returned for list checks.
     */
    AlertDialog pick(String key, int item) {
        click(key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return dialog;
    }

    /**
     * Uses the newest dialog of any kind, so it must follow the dialog it is meant for.
     */
    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    String latestTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    String summary(String key) {
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    /**
     * The default preferences file, the same one SharedPreferencesHelper reads and writes.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    List<String> names() {
        return Arrays.asList(activity.getResources().getStringArray(R.array.shortCutName));
    }

    /**
     * The DataSource that AudioHelper would pass for this asset, comparable with played by equals.
     */
    static DataSource asset(String path) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void startsWithEveryEntryBannerAndBalance() throws Exception {
        start(120, null);
        assertEquals(11, activity.getListView().getAdapter().getCount());
        ViewGroup banner = activity.findViewById(R.id.AdLinearLayout);
        assertEquals("广告", ((TextView) banner.getChildAt(0)).getText().toString());
        // The balance of 120 shows in the points summary and is also stored as text under points.
        assertEquals("我的金币：120", summary("points"));
        assertEquals("120", prefs().getString("points", null));
    }

    @Test
    public void soundAndVibrateSwitchesAreStored() throws Exception {
        start(0, null);
        // audioSelect is enabled only while voice is on.
        assertFalse(activity.findPreference("audioSelect").isEnabled());
        click("voice");
        assertTrue(prefs().getBoolean("voice", false));
        assertTrue(activity.findPreference("audioSelect").isEnabled());
        click("voice");
        assertFalse(prefs().getBoolean("voice", true));
        assertFalse(activity.findPreference("audioSelect").isEnabled());
        click("vibrate");
        assertTrue(prefs().getBoolean("vibrate", false));
    }

    @Test
    public void shortcutNameIsRandomTypedOrRandomWhenEmpty() throws Exception {
        start(0, null);
        // Just opening the entry already stores a name from R.array.shortCutName.
        click("shotCutTitle");
        String stored = prefs().getString("shortCutName", null);
        assertTrue(names().contains(stored));
        assertEquals("随机名字：" + stored, summary("shotCutTitle"));

        EditTextPreference title = (EditTextPreference) activity.findPreference("shotCutTitle");
        title.getEditText().setText("我的锁");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("我的锁", prefs().getString("shortCutName", null));
        assertEquals("起的名字：我的锁", summary("shotCutTitle"));

        click("shotCutTitle");
        title.getEditText().setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the part after the prefix is checked, because the fallback name is random.
        assertTrue(names().contains(summary("shotCutTitle").substring("随机名字：".length())));
    }

    @Test
    public void soundDialogListsSoundsAndPlaysThePick() throws Exception {
        start(0, null);
        click("voice");
        AlertDialog dialog = pick("audioSelect", 1);
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("dong.wav", dialog.getListView().getItemAtPosition(1));
        assertEquals("选择的声音：dong.wav", summary("audioSelect"));
        // Exactly one source was opened, the picked one, so nothing played at start-up.
        assertEquals(Arrays.asList(asset("sound/dong.wav")), played);
    }

    @Test
    public void iconDialogListsIconsAndPickUsesUpTheTrial() throws Exception {
        start(0, null);
        AlertDialog dialog = pick("iconSelect", 1);
        assertEquals(2, dialog.getListView().getCount());
        // The icon list items are maps whose iconSelect value is the drawable id.
        assertEquals(R.drawable.icon_suo2, ((Map<?, ?>) dialog.getListView().getItemAtPosition(1)).get("iconSelect"));
        assertEquals("选择的图标：suo2", summary("iconSelect"));
        assertTrue(prefs().getBoolean("hasTry", false));
        // No price online counts as 0, so after the trial a balance of 0 still opens the choice.
        click("iconSelect");
        assertEquals(activity.getString(R.string.iconSelectTitle), latestTitle());
    }

    @Test
    public void afterTheTrialChoicesNeedThePriceInCoins() throws Exception {
        // A balance of 30 is below the price of 50, and the first icon pick uses up the trial, so
        // both choices then ask for coins.
        start(30, "50");
        click("voice");
        pick("iconSelect", 0);
        click("audioSelect");
        assertTrue(latestTitle().contains("50"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The entry at index 2 comes after initPopAd and initUninstallAd, which start-up logs
        // first.
        assertEquals("showOffers", ShadowLog.getLogsForTag("AppConnect").get(2).msg);
        click("iconSelect");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button answers with the sorry toast.
        assertEquals(activity.getString(R.string.sorry), ShadowToast.getTextOfLatestToast());

        AppConnect.getInstance(activity).setPoints(60);
        // The test relies on pause and resume to have the balance read again; 60 ≥ 50 then opens
        // the sound choice directly.
        controller.pause().resume();
        idle();
        click("audioSelect");
        assertEquals(activity.getString(R.string.audioSelectTitle), latestTitle());
    }

    @Test
    public void createShortcutPinsNameIconAndSound() throws Exception {
        start(0, null);
        click("voice");
        pick("audioSelect", 1);
        pick("iconSelect", 1);
        click("createShortCut");
        assertEquals(activity.getString(R.string.createShortCutOK), ShadowToast.getTextOfLatestToast());
        // The pin carries the random label, the picked icon's id, MainActivity as its target and
        // the sound's asset path under ShortCutHelper.EXTRA_AUDIO.
        ShortcutInfo info = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertTrue(names().contains(info.getShortLabel().toString()));
        assertEquals(R.drawable.icon_suo2, info.getIcon().getResId());
        assertEquals("com.obbetro.lockscreen.MainActivity", info.getIntent().getComponent().getClassName());
        assertEquals("sound/dong.wav", info.getIntent().getStringExtra("audioPath"));

        // commit writes synchronously, so the next click sees the typed name.
        prefs().edit().putString("shortCutName", "我的锁").commit();
        click("createShortCut");
        // The label is part of the shortcut id, so this pin is a second shortcut at index 1.
        assertEquals("我的锁", activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(1).getShortLabel());
    }

    @Test
    public void theShortcutLocksTheScreenWithSoundAndVibrationAsSet() throws Exception {
        start(0, null);
        click("voice");
        pick("audioSelect", 1);
        click("createShortCut");
        // Voice goes off again after the shortcut exists, so the locked run below must stay
        // silent.
        click("voice");
        Intent shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        // Without an active admin, MainActivity asks for device-admin rights and does not lock.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(activity.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(activity, LockAdminReceiver.class));
        // Drops the sound that played when it was picked.
        played.clear();
        main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        // MainActivity finishes at once in either branch.
        assertTrue(main.isFinishing());
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(played.isEmpty());
        assertFalse(shadowOf(vibrator).isVibrating());

        // With voice and vibrate on, the same shortcut now plays dong.wav and vibrates before it
        // locks.
        click("voice");
        click("vibrate");
        Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        assertEquals(Arrays.asList(asset("sound/dong.wav")), played);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void exitAndBackOpenTheQuitPopupWhoseConfirmCloses() throws Exception {
        start(0, null);
        click("exit");
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation recreates the activity, and the popup is expected to be gone afterwards.
        controller.configurationChange(turned);
        assertFalse(quit.isShowing());

        // The back key also opens the popup, and its confirm finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // With is360 set, exit closes at once with no popup. The finally resets the static flag so
        // later tests see the default.
        Constant.is360 = true;
        try {
            start(0, null);
            click("exit");
            assertTrue(activity.isFinishing());
        } finally {
            Constant.is360 = false;
        }
    }

    @Test
    public void adEntriesOpenTheWallsAndHuDongAdLaysABannerAtTheBottom() throws Exception {
        start(0, null);
        click("moreApp");
        click("ourApps");
        click("feedback");
        List<String> asked = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppConnect")) {
            asked.add(item.msg);
        }
        // The first two entries come from start-up; the three clicks then ask for the app wall,
        // the more-apps page and feedback, in that order.
        assertEquals(Arrays.asList("initPopAd", "initUninstallAd", "showAppOffers", "showMore", "showFeedback"), asked);

        AdHelper.showHuDongAd(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals("广告", ((TextView) ((ViewGroup) banner).getChildAt(0)).getText().toString());
        // Laid out at 480 × 800, the banner added last to the content view ends at its bottom
        // edge, 800.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        assertEquals(800, banner.getBottom());
    }
}
