/*
 * Launches MainActivity under Robolectric and checks how it sets up its WebView and layout,
 * normalizes server addresses, answers the page's file chooser, handles back and passes lifecycle
 * events on. Most tests use the launch helper, which runs the full create-start-resume sequence.
 * Saved addresses go through the "bb" shared preferences under server_url, which the activity
 * reads during launch. The back-button test feeds the page's JavaScript answer by hand, because
 * the activity waits for that answer before it decides.
 */
package com.pelralor.babybites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.shell.JsBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Launch, address normalizing, photo upload, back button and lifecycle, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so every field the tests read is already built.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchOpensDemoDashboardWithConfiguredWebView() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        // With no saved address, the activity loads the demo base address followed by /dashboard.
        assertEquals("https://demo.example/babybites/dashboard", web.getLastLoadedUrl());
        WebSettings s = activity.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(activity.buildUserAgent(), s.getUserAgentString());
        // The user agent from buildUserAgent ends with the app marker and the same version that
        // the bridge reports.
        assertTrue(s.getUserAgentString().endsWith(" BabyBitesApp/1.0.0"));
        assertTrue(web.getJavascriptInterface("BBApp") instanceof JsBridge);
        ProgressBar bar = activity.progressBar;
        // The bar's height is 4 dp converted to pixels by dp, so this holds at any screen density.
        assertEquals(activity.dp(4), bar.getLayoutParams().height);
        // The WebView is child 0 and the bar is child 1; the setup screen later takes index 0.
        assertEquals(activity.webView, activity.rootLayout.getChildAt(0));
        assertEquals(bar, activity.rootLayout.getChildAt(1));
        assertEquals(activity.getColor(R.color.brand_light),
                ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
    }

    @Test
    public void launchUsesSavedAddress() {
        // commit writes synchronously, so the activity launched next reads this address.
        RuntimeEnvironment.getApplication().getSharedPreferences("bb", Activity.MODE_PRIVATE)
                .edit().putString("server_url", "http://home.test/bb").commit();
        assertEquals("http://home.test/bb/dashboard",
                shadowOf(launch().webView).getLastLoadedUrl());
    }

    @Test
    public void normalizeUrlAddsSchemeAndStripsSuffixes() {
        // Surrounding spaces and trailing slashes are removed, and https is added when no scheme
        // is given.
        assertEquals("https://example.com/bb", MainActivity.normalizeUrl("  example.com/bb// "));
        // The case of the address is kept and the given scheme is reused, but the /Login suffix is
        // still removed, so the suffix match ignores case.
        assertEquals("HTTP://Example.com/BB", MainActivity.normalizeUrl("HTTP://Example.com/BB/Login"));
        assertEquals("http://e.com/bb", MainActivity.normalizeUrl("http://e.com/bb/dashboard/login"));
        assertEquals("http://e.com/bb/login", MainActivity.normalizeUrl("http://e.com/bb/login/dashboard"));
        // A trailing /index.php is removed as well, and https is added.
        assertEquals("https://e.com/bb", MainActivity.normalizeUrl("e.com/bb/index.php"));
    }

    @Test
    public void photoPickerAnswersThePageOnce() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Opening a second chooser while the first is pending answers the first callback with
        // null, so the page is never left waiting; both calls return true.
        assertTrue(chrome.onShowFileChooser(activity.webView, first::add, null));
        assertTrue(chrome.onShowFileChooser(activity.webView, second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The second started intent is discarded; only the first chooser is inspected.
        shadow.getNextStartedActivityForResult();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        Uri photo = Uri.parse("content://media/photo/7");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // The result goes to the callback that is still pending, and fileCallback is then cleared
        // so it cannot be answered twice.
        assertEquals(photo, second.get(0)[0]);
        assertNull(activity.fileCallback);
        // A cancelled picker still answers, with null.
        chrome.onShowFileChooser(activity.webView, second::add, null);
        // A cancelled result with no data still answers, with a null array.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, second.size());
        assertNull(second.get(1));
    }

    @Test
    public void backClosesOverlayThenWalksHistoryUnlessLocked() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        // Allowing goBack means that only the page's reply and the lock decide what back does.
        web.setCanGoBack(true);
        activity.onBackPressed();
        // Back first asks the page through evaluated JavaScript; the reply "1" means the page
        // closed something itself, so the activity neither goes back nor finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The reply "0" falls through to WebView history.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, web.getGoBackInvocations());
        // While history is locked, back finishes the activity even though the WebView could go
        // back.
        activity.historyLocked = true;
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnSetupScreenIsDefaultAtOnce() {
        MainActivity activity = launch();
        // The setup screen has no WebView to ask, so back finishes at once without a JavaScript
        // round trip.
        activity.showSetupScreen();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndRestoresHistory() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf(controller.get().webView);
        // A history entry gives the saved state something to restore.
        web.pushEntryToHistory("https://demo.example/babybites/report");
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        Bundle state = new Bundle();
        // The saved Bundle carries the WebView's history into a new activity, which shows the
        // report page instead of loading the dashboard again.
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        WebView restored = Robolectric.buildActivity(MainActivity.class).setup(state).get().webView;
        String report = "https://demo.example/babybites/report";
        assertEquals(report, restored.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(report, shadowOf(restored).getLastLoadedUrl()); // no fresh dashboard load
    }
}
