/*
 * Robolectric tests that start Desert as the launcher would and check each of its jobs through
 * what it shows, plays, stores and starts. Before each test, servePublisher serves a fresh
 * temporary folder through PublisherServer and makes it the HTTP proxy, so the app's update and
 * new-app checks read whatever a test writes with publish. AsyncTasks run inline and the main
 * looper is idled after launches and clicks, so dialogs, toasts and notifications from those
 * checks exist when the asserts run. Tests share state through the default preferences, which
 * Setup writes and Desert reads, and through AppRater's own preferences file. Calling noMarket
 * partway through a test makes every later activity start fail, which checks that the app survives
 * having no market.
 */
package gpr.apps.deserteagle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import publisher.PublisherServer;

/** Each job of the app, started as the launcher starts Desert, with stubs/ as the publisher. */
@RunWith(RobolectricTestRunner.class)
public class DesertTest {

    /**
     * Market search that both the new-app popup's OK button and the More apps menu item must open.
     */
    private static final String PUBLISHER_SEARCH = "market://search?q=pub:%22Sample%20Publisher%22";
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, kept long so that multiplying it by
     * a day count does not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * A new empty folder for each test, so files published by one test are never served to
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path site;
    private HttpServer publisher;

    @Before
    public void servePublisher() throws IOException {
        site = folder.getRoot().toPath();
        // Port 0 lets the system pick a free port; useAsProxy reads the chosen port back from the
        // server.
        publisher = PublisherServer.start(site, 0);
        PublisherServer.useAsProxy(publisher);
        // The update and new-app checks run at once, so a test sees what they found.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPublisher() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing its port for
        // the next test.
        publisher.stop(0);
    }

    /**
     * The path is relative to the served folder and equals the URL path, so
     * "apps/updates/desert.txt" answers /apps/updates/desert.txt for any host; missing parent
     * folders are created first.
     */
    private void publish(String path, String body) throws IOException {
        Files.createDirectories(site.resolve(path).getParent());
        Files.write(site.resolve(path), body.getBytes());
    }

    private static ActivityController<Desert> launch() {
        // setup() runs create, start, resume and makes the window visible; idle() then runs work
        // posted to the main looper, such as the rating prompt.
        ActivityController<Desert> gun = Robolectric.buildActivity(Desert.class).setup();
        idle();
        return gun;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * AppRater keeps its keys in a preferences file named after the package, apart from the
     * default preferences.
     */
    private static SharedPreferences raterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gpr.apps.deserteagle", Context.MODE_PRIVATE);
    }

    /** AppRater's saved state: this version used for some launches since some days ago. */
    private static void used(int launches, int days) {
        // For example, used(2, 4) stores a first use 4 × 86,400,000 ms ago and a count of 2; with
        // the launch that follows, the rating tests treat this as three launches over four days.
        raterPrefs().edit().putLong("APPIRATER_FIRST_USE_DATE", System.currentTimeMillis() - days * DAY)
                .putInt("APPIRATER_USE_COUNT", launches).putInt("APPIRATER_CURRENT_VERSION", 1).commit();
    }

    private static void pull(Desert desert) {
        // A single ACTION_DOWN counts as pulling the trigger; no ACTION_UP is sent.
        desert.findViewById(R.id.Gatillo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static int frame(Desert desert) {
        ImageView image = desert.findViewById(R.id.Desert);
        // Reports which drawable resource the shown bitmap was decoded from, so frames compare
        // directly with R.drawable ids.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static ShadowSoundPool sounds(Desert desert) {
        // Reads Desert's private soundPool field by reflection, so renaming that field breaks
        // every sound assertion.
        return shadowOf((SoundPool) ReflectionHelpers.getField(desert, "soundPool"));
    }

    private static int shots(Desert desert, int sound) {
        return sounds(desert).getResourcePlaybacks(sound).size();
    }

    private static void select(Desert desert, int item) {
        // Builds a fresh menu, has Desert inflate its items into it, then selects the item by id
        // as a tap would.
        RoboMenu menu = new RoboMenu(desert);
        desert.onCreateOptionsMenu(menu);
        desert.onOptionsItemSelected(menu.findItem(item));
    }

    private static Intent nextStarted() {
        // Takes the next started activity off the queue and returns null when there is none, as
        // the rating test expects.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Picks item {@code item} of a list preference from its dialog, as a person would. */
    private static void choose(Setup setup, String key, int item) {
        // Clicking the preference opens its list dialog; idling shows it before an item is picked
        // by index.
        setup.findPreference(key).performClick(setup.getPreferenceScreen());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** No app on the device handles market links (or any other intent). */
    private static void noMarket() {
        // With activity checks on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void back(Desert desert) {
        desert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static List<Notification> notices() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void launchShowsTheGrayPistolReadyToFireAndUnmutesTheMusicStream() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume is set to 0 first so that the 5 read after launch can only come from Desert.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Desert desert = launch().get();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.d, frame(desert));
        assertTrue(desert.findViewById(R.id.Gatillo).isEnabled());
        assertFalse(desert.findViewById(R.id.Reload).isEnabled());
    }

    @Test
    public void eightShotsCountTheRoundsThenTheGunClicks() {
        // Written before launch because Desert reads its preferences in onStart.
        prefs().edit().putBoolean("checkshow", true).commit();
        Desert desert = launch().get();
        pull(desert);
        assertEquals(1, shots(desert, R.raw.t));
        assertEquals(100, shadowOf(desert.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(R.drawable.d2, frame(desert));
        assertTrue(desert.findViewById(R.id.Reload).isEnabled());
        // Shots 2 to 8 empty the magazine: eight playbacks of R.raw.t and the last frame,
        // R.drawable.d9.
        for (int shot = 2; shot <= 8; shot++) pull(desert);
        assertEquals(8, shots(desert, R.raw.t));
        assertEquals(R.drawable.d9, frame(desert));
        assertFalse(sounds(desert).wasResourcePlayed(R.raw.sb));
        // A ninth pull must not add a shot and plays R.raw.sb instead.
        pull(desert);
        assertEquals(8, shots(desert, R.raw.t));
        assertTrue(sounds(desert).wasResourcePlayed(R.raw.sb));
    }

    @Test
    public void reloadShowsItsFrameAndFillsTheMagazineAfterASecondAndAHalf() {
        Desert desert = launch().get();
        pull(desert);
        desert.findViewById(R.id.Reload).performClick();
        assertTrue(sounds(desert).wasResourcePlayed(R.raw.recarga));
        assertEquals(R.drawable.d10, frame(desert));
        assertFalse(desert.findViewById(R.id.Gatillo).isEnabled());
        assertFalse(desert.findViewById(R.id.Reload).isEnabled());
        // Moves the looper clock forward 1.5 s, running the delayed refill.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(desert.findViewById(R.id.Gatillo).isEnabled());
        assertEquals(R.drawable.d, frame(desert));
        pull(desert);
        assertEquals(2, shots(desert, R.raw.t));
    }

    @Test
    public void reloadWithAnEmptyMagazineLeavesTheTriggerOn() {
        Desert desert = launch().get();
        // All eight rounds are fired before reloading.
        for (int shot = 1; shot <= 8; shot++) pull(desert);
        desert.findViewById(R.id.Reload).performClick();
        assertTrue(desert.findViewById(R.id.Gatillo).isEnabled());
    }

    private static void accelerate(SensorManager sensors, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void aShakeFiresOneShotAndAPhoneAtRestNone() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer must exist before launch, when Desert registers its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Desert desert = launch().get();
        // At rest: √(0.09 + 0.04 + 98.01) ≈ 9.91, about 1.01 g, well under ShakeEventListener's
        // 2.5 g.
        accelerate(sensors, 0.3f, 0.2f, 9.9f);
        assertEquals(0, shots(desert, R.raw.t));
        // √(784 + 16 + 96.04) ≈ 29.93, about 3.05 g, a shake; the next event gives about 2.76 g,
        // but the clock has not moved, so it is part of the same shake.
        accelerate(sensors, 28f, 4f, 9.8f);
        accelerate(sensors, -25f, -3f, 9.8f);
        assertEquals(1, shots(desert, R.raw.t));
        // Two seconds on the clock puts the next shake past the 1000 ms gap, so it fires a second
        // shot.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        accelerate(sensors, 28f, 4f, 9.8f);
        assertEquals(2, shots(desert, R.raw.t));
    }

    @Test
    public void aShakeDoesNothingWithTheShakeSettingOff() {
        prefs().edit().putBoolean("checkshake", false).commit();
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Desert desert = launch().get();
        accelerate(sensors, 28f, 4f, 9.8f);
        assertEquals(0, shots(desert, R.raw.t));
    }

    @Test
    public void settingsChosenInSetupApplyWhenTheGunStartsAgain() {
        ActivityController<Desert> gun = launch();
        select(gun.get(), R.id.settings);
        Intent settings = nextStarted();
        assertEquals(Setup.class.getName(), settings.getComponent().getClassName());
        // Leaving for settings pauses and stops the gun; restart().resume() makes onStart read the
        // new choices.
        gun.pause().stop();
        Setup setup = Robolectric.buildActivity(Setup.class, settings).setup().get();
        choose(setup, "type", 1);
        choose(setup, "sound", 1);
        setup.findPreference("checkshow").performClick(setup.getPreferenceScreen());
        gun.restart().resume();
        Desert desert = gun.get();
        pull(desert);
        // Item 1 of type and of sound shows frame db2 and plays R.raw.t2.
        assertEquals(R.drawable.db2, frame(desert));
        assertEquals(1, shots(desert, R.raw.t2));
    }

    @Test
    public void autoShootCountsDownThenFiresSevenShots() {
        ActivityController<Desert> gun = launch();
        gun.pause().stop();
        // Item 1 of the time list is stored by Setup's listener as the int 3000 read below.
        choose(Robolectric.buildActivity(Setup.class).setup().get(), "time", 1);
        assertEquals(3000, prefs().getInt("time", 0));
        gun.restart().resume();
        Desert desert = gun.get();
        assertEquals("Auto-shoot in 3", ShadowToast.getTextOfLatestToast());
        assertFalse(desert.findViewById(R.id.Gatillo).isEnabled());
        // Desert sets the delay back to 0 after reading it, so auto-shoot runs for one start only.
        assertEquals(0, prefs().getInt("time", -1));
        // Five seconds covers the countdown and the seven shots.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Fire!", ShadowToast.getTextOfLatestToast());
        assertEquals(7, shots(desert, R.raw.t));
        assertEquals(R.drawable.d9, frame(desert));
        assertTrue(desert.findViewById(R.id.Reload).isEnabled());
    }

    @Test
    public void theRatingPromptComesAfterThreeLaunchesAndThreeDaysAndNoIsKept() {
        used(2, 4);
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please rate Desert Eagle", shadowOf(prompt).getTitle());
        // The positive button is "No": it stores a refusal, and the next launch shows no new
        // dialog and starts nothing.
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(raterPrefs().getBoolean("APPIRATER_DECLINED_TO_RATE", false));
        launch();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStarted());
    }

    @Test
    public void theRatingPromptWaitsForBothThreeLaunchesAndThreeDays() {
        // First four days but one launch too few, then enough launches but only two days; neither
        // shows the prompt.
        used(1, 4);
        launch();
        used(2, 2);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void okOnTheRatingPromptOpensTheMarketPageAndIsKeptWithNoMarketToo() {
        used(2, 4);
        launch();
        // The negative button is OK: it opens the market page and marks this version rated.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Uri.parse("market://details?id=gpr.apps.deserteagle"), nextStarted().getData());
        assertTrue(raterPrefs().getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));
        // The flag is cleared and the market removed to check that OK still marks the version
        // rated without throwing.
        raterPrefs().edit().putBoolean("APPIRATER_RATED_CURRENT_VERSION", false).commit();
        noMarket();
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(raterPrefs().getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));
    }

    @Test
    public void aNewerVersionOnTheServerMakesBackPostTheUpdateNotice() throws IOException {
        // A plain "2" on the server is taken as a newer version; leaving with back posts one
        // notification whose intent opens the market page.
        publish("apps/updates/desert.txt", "2");
        back(launch().get());
        assertEquals(1, notices().size());
        Intent market = shadowOf(notices().get(0).contentIntent).getSavedIntent();
        assertEquals(Uri.parse("market://details?id=gpr.apps.deserteagle"), market.getData());
    }

    @Test
    public void backEndsTheProcessWithNoNoticeForAnAnswerItRejects() throws IOException {
        // The same version with a trailing newline is rejected: back ends the process and posts
        // nothing.
        publish("apps/updates/desert.txt", "2\n");
        back(launch().get());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(notices().isEmpty());
    }

    private void publishNewApp() throws IOException {
        // Publishing newapp.txt first creates the apps folder that the logo copy needs.
        publish("apps/newapp.txt", "1");
        Files.copy(Paths.get("stubs/publisher/apps/logo.png"), site.resolve("apps/logo.png"));
    }

    @Test
    public void theNewAppPopupAfterNoThanksWaitsTenDays() throws IOException {
        publishNewApp();
        launch();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New free app!", shadowOf(popup).getTitle());
        // The positive button is "No thanks"; it stores the time of the check, and a launch within
        // ten days shows no new popup.
        click(popup, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getLong("lastAppCheck", 0) > System.currentTimeMillis() - DAY);
        launch();
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void okOnTheNewAppPopupOpensThePublishersSearch() throws IOException {
        publishNewApp();
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Uri.parse(PUBLISHER_SEARCH), nextStarted().getData());
        assertTrue(prefs().getLong("lastAppCheck", 0) > 0);
        // The check time is removed so the popup returns, this time with no market app to open.
        prefs().edit().remove("lastAppCheck").commit();
        noMarket();
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getLong("lastAppCheck", 0) > 0);
    }

    /** Menu item {@code item} opens {@code page}, and with no market app it does nothing. */
    private static void menuOpens(int item, String page) {
        Desert desert = launch().get();
        select(desert, item);
        assertEquals(Uri.parse(page), nextStarted().getData());
        noMarket();
        // With no market this second selection must not throw.
        select(desert, item);
    }

    @Test
    public void moreAppsOpensThePublishersSearch() {
        menuOpens(R.id.more, PUBLISHER_SEARCH);
    }

    @Test
    public void removeAdsOpensTheAdFreeVersion() {
        menuOpens(R.id.remove, "market://details?id=gpr.apps.desertgold");
    }

    @Test
    public void shareOffersTheEmailAppsOrSaysThereAreNone() {
        Desert desert = launch().get();
        select(desert, R.id.share);
        // Share starts a chooser wrapping a mailto SENDTO intent; with no activities left the app
        // shows a toast instead.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Check out \"Desert Eagle\"", email.getStringExtra(Intent.EXTRA_SUBJECT));
        noMarket();
        select(desert, R.id.share);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
