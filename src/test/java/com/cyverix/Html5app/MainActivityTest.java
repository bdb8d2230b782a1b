/*
 * Robolectric tests for MainActivity: launch sets the connectivity state and then builds the
 * activity through resume, and the other helpers read its activity and web fields, so launch must
 * run before them. Tests drive it with key events, connectivity broadcasts, WebViewClient
 * callbacks and direct handler messages. They check results through the recording WebView shadow,
 * the envInfo JavaScript bridge, the frame's layout and rotation, and the saved shared preference.
 * Because every loadUrl is kept, a test can check which javascript: calls were made between two
 * steps by reading the list from an earlier size onward.
 */
package com.cyverix.Html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lormetec.jczst.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * Page the tests expect to be loaded whenever the activity starts with a network.
     */
    private static final String PAGE = "http://h5-app.example/88test/lottery.htm";

    /** Keeps every URL the page is given, not only the last one, and whether remote debugging is on. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, so after a relaunch urls() reads the new WebView's list.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * Static because the shadowed WebView method is static, so it is not tied to any one view.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Forwarding to super keeps ShadowWebView's last-loaded URL up to date; later tests
            // read it through getLastLoadedUrl.
            super.loadUrl(url);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi info means online, and a null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void launch(boolean online) {
        setNetwork(online);
        // The launcher intent carries CATEGORY_LAUNCHER, which the first test checks on the
        // activity's intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the page load
        // and receiver registration have already happened.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.xWalkView);
    }

    private List<String> urls() {
        return ((RecordingWebView) Shadow.extract(web)).urls;
    }

    private EnvInfo bridge() {
        // Returns the object the activity registered under the JavaScript name envInfo.
        return (EnvInfo) shadowOf(web).getJavascriptInterface("envInfo");
    }

    private boolean key(int keyCode) {
        // Sends only ACTION_DOWN and returns whether the activity consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            Message msg = new Message();
            msg.what = 1;
            // Calling handleMessage directly with what 1 runs one ticker step synchronously,
            // without waiting on the looper or the clock.
            activity.handler.handleMessage(msg);
        }
    }

    private View tips() {
        return activity.findViewById(R.id.tipsRelativeLayout);
    }

    private View frame() {
        return activity.findViewById(R.id.containerFrameLayout);
    }

    /** Checks a turn to angle; since is how many URLs the page had been given before it. */
    private void assertTurned(float angle, String orientation, int since) {
        Point screen = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        boolean port = orientation.equals("port");
        ViewGroup.LayoutParams param = frame().getLayoutParams();
        // In portrait the frame is sized so that, once rotated, it fits the screen: with a
        // 480-pixel-wide screen, portrait gives 720*480/1280 = 270 wide by 480 high, and landscape
        // gives 480 by 270, using integer division.
        assertEquals(port ? 720 * screen.x / 1280 : screen.x, param.width);
        assertEquals(port ? screen.x : 720 * screen.x / 1280, param.height);
        assertEquals(angle, frame().getRotation(), 0);
        assertEquals(orientation, bridge().getOrientation());
        assertEquals(View.VISIBLE, tips().getVisibility());
        assertEquals(activity.getString(R.string.transform),
                ((TextView) activity.findViewById(R.id.infoTextView)).getText().toString());
        // A default of -1 makes a missing saved angle fail the check.
        assertEquals(angle, activity.getSharedPreferences("mconfig", Context.MODE_PRIVATE).getFloat("mOrientation", -1), 0);
        // Only URLs given since this turn count, so an updateOrientation call from an earlier turn
        // cannot satisfy it.
        assertTrue(urls().subList(since, urls().size()).contains("javascript:updateOrientation()"));
    }

    @Test
    public void launchOnlineShowsThePageFullScreen() {
        launch(true);
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The activity is expected to clear the cache as well as turn caching off.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertTrue(urls().contains(PAGE));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectRelativeLayout).getVisibility());
        assertEquals(0, frame().getRotation(), 0);
        assertEquals("land", bridge().getOrientation());
        assertFalse(RecordingWebView.debugging);
    }

    @Test
    public void launchOfflineShowsTheConnectPanel() {
        launch(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectRelativeLayout).getVisibility());
        assertFalse(urls().contains(PAGE));
    }

    @Test
    public void volumeDownAndMenuTurnClockwiseAndWrap() {
        launch(true);
        // Volume-down and menu keys alternate, and each adds 90 degrees, so the fourth turn wraps
        // 270 back to 0 and orientation alternates between port and land.
        float[] angles = {90, 180, 270, 0};
        for (int i = 0; i < angles.length; i++) {
            int since = urls().size();
            assertTrue(key(i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_MENU));
            assertTurned(angles[i], i % 2 == 0 ? "port" : "land", since);
        }
    }

    @Test
    public void volumeUpTurnsCounterClockwiseAndWraps() {
        launch(true);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        // One counter-clockwise turn from 0 wraps to 270. Passing since as 0 searches the whole
        // URL history.
        assertTurned(270, "port", 0);
        int since = urls().size();
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertTurned(180, "land", since);
    }

    @Test
    public void backKeyTellsThePageThenGoesBack() {
        launch(true);
        // Key down only tells the page through handleQuit. The activity finishes on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:handleQuit()", shadowOf(web).getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkComingUpAsksThePageToLogIn() {
        launch(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connectivity broadcast while still offline must not ask the page to log in.
        assertFalse(urls().contains("javascript:requestLogin()"));
        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast after the network comes up loads the page and hides the connect
        // panel, and only a later broadcast requests login.
        assertTrue(urls().contains(PAGE));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectRelativeLayout).getVisibility());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(urls().contains("javascript:requestLogin()"));
    }

    @Test
    public void pageErrorLoadsTheFallbackAndLinksAreNotFollowed() {
        launch(true);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A return of true means the WebView does not follow the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "not found", PAGE);
        assertEquals("http://203.0.113.10/", shadowOf(web).getLastLoadedUrl());
        int given = urls().size();
        // An error on the fallback page must not load anything more, so the list size is
        // unchanged.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "not found", "http://203.0.113.10/");
        assertEquals(given, urls().size());
    }

    @Test
    public void inputClosingOnThePageLaysOutTheSameAngleAgainOnTheNextTick() {
        launch(true);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The bridge takes the flag as a string. While input is active, a tick keeps the current
        // angle.
        bridge().setHtmlInputActive("true");
        tick(1);
        assertEquals(90, frame().getRotation(), 0);
        bridge().setHtmlInputActive("false");
        int since = urls().size();
        // Once input closes, the next tick lays out the same angle again in full, including
        // another updateOrientation call.
        tick(1);
        assertTurned(90, "port", since);
    }

    @Test
    public void tickerTellsThePageEverySecond() throws InterruptedException {
        launch(true);
        // Uses real time: up to 50 waits of 100 ms, idling the looper, for the activity's own
        // ticker to post.
        for (int i = 0; i < 50 && !urls().contains("javascript:updateInterval()"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(urls().contains("javascript:updateInterval()"));
    }

    @Test
    public void tickerSetsTheAgentFiveTimesAndHidesTipsAfterTenTicks() {
        launch(true);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Four ticks after a turn are not enough for setAgent. Tips stay visible through nine
        // ticks, and the tenth hides them and clears the info text.
        tick(4);
        assertFalse(urls().contains("javascript:setAgent('82')"));
        tick(5);
        assertEquals(View.VISIBLE, tips().getVisibility());
        tick(1);
        assertEquals(View.INVISIBLE, tips().getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.infoTextView)).getText().toString());
        tick(20);
        // After thirty ticks in all, setAgent has been sent exactly five times and no more.
        assertEquals(5, Collections.frequency(urls(), "javascript:setAgent('82')"));
    }

    @Test
    public void newLaunchStartsAtTheSavedAngle() {
        launch(true);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        controller.pause().stop().destroy();
        // The new activity reads the 90 degrees saved by the earlier turn.
        launch(true);
        assertEquals(90, frame().getRotation(), 0);
        assertEquals("port", bridge().getOrientation());
    }

    @Test
    public void closeStopsTickerReceiverAndWebView() {
        launch(true);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        int given = urls().size();
        // After destroy, a ticker step must give the page no more URLs.
        tick(1);
        assertEquals(given, urls().size());
    }

    @Test
    public void macAddressIsTheStartOfEth0sAddress() {
        String expected;
        try {
            // The first 17 characters of the host's eth0 address file, six colon-separated hex
            // pairs. If the file cannot be read, null is expected.
            expected = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address"))).substring(0, 17);
        } catch (IOException e) {
            expected = null;
        }
        // get() without setup only constructs the activity, so getMacAddress must work before
        // onCreate.
        assertEquals(expected, Robolectric.buildActivity(MainActivity.class).get().getMacAddress());
    }

    @Test
    public void loadFileAsStringReadsPastItsBuffer() throws IOException {
        File file = tmp.newFile();
        // 16 characters repeated 200 times gives 3200 characters, so a reader using a fixed buffer
        // must loop over several reads.
        String text = "0123456789abcdef".repeat(200);
        Files.write(file.toPath(), text.getBytes());
        assertEquals(text, MainActivity.loadFileAsString(file.getPath()));
    }
}
