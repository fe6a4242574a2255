/*
 * Drives the WebViewClient and WebChromeClient that MainActivity installs on its WebView, with
 * each test starting from a freshly set-up activity. Requests are built by hand and passed
 * straight to the client callbacks. Results are read back through Robolectric shadows: the next
 * started activity for link routing, the progress bar for loading, and the last
 * loadDataWithBaseURL call for the offline page. The offline-page test depends on call order,
 * because it follows the activity's historyLocked flag as page starts and errors alternate.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.pelralor.babybites.MainActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Link routing, load progress and the offline page, on the WebView that MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {

    /**
     * Reassigned in launch before every test, so no state carries over between tests.
     */
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so webView and progressBar exist before any
        // callback is fed in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        // The client is read from the shadow, so these tests exercise exactly the instance the
        // activity registered.
        client = web.getWebViewClient();
    }

    /**
     * Only the URL and the main-frame flag vary; gesture, method, redirect and headers are fixed
     * so they cannot steer the client's decision.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void serverLinksStayAndOthersGoToAnOutsideApp() {
        // The upper-case host still stays in the WebView, so hosts are matched without regard to
        // case; false means the WebView loads the link itself, and both overloads are covered.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                "https://DEMO.example/babybites/report"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                request("http://demo.example/babybites/dashboard", true)));
        // Links kept in the WebView start no outside activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The three outside cases are the same host outside the base path, another host under the
        // same path, and a non-http scheme.
        String[] outside = {"https://demo.example/other", "https://elsewhere.example/babybites",
                "mailto:nurse@example.com"};
        for (String url : outside) {
            // The URL doubles as the failure message, so a broken case names itself; true means
            // the client took the load away from the WebView and handed it to an ACTION_VIEW
            // intent.
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
    }

    @Test
    public void outsideLinkWithNoAppSaysSo() {
        // With checkActivities on, starting an intent that nothing resolves throws, which is how
        // the no-app branch is reached.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/"));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressStripFollowsTheLoad() {
        // The bar is shown by the WebViewClient, but its value comes from the WebChromeClient, so
        // the test needs both clients.
        client.onPageStarted(activity.webView, "https://demo.example/babybites/dashboard", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        client.onPageFinished(activity.webView, "https://demo.example/babybites/dashboard");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void failedMainFrameShowsOfflinePageOnceUntilARealPageStarts() {
        // A failed sub-resource (isForMainFrame false) loads nothing; the error object is null
        // throughout, so the client decides without reading it.
        client.onReceivedError(activity.webView, request("https://demo.example/x.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        client.onReceivedError(activity.webView, request("https://demo.example/babybites", true), null);
        // The offline page is loaded as data under an asset base URL, and its buttons call back
        // into BBApp's retry and changeServer.
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/offline", page.baseUrl);
        assertTrue(page.data.contains("Can’t reach BabyBites"));
        assertTrue(page.data.contains("BBApp.retry()"));
        assertTrue(page.data.contains("BBApp.changeServer()"));
        // The lock stops the back button from walking into the failed page; MainActivityTest shows
        // that back finishes the activity while it is set.
        assertTrue(activity.historyLocked);

        // The offline page's own start keeps it locked; a second failure is not shown again.
        client.onPageStarted(activity.webView, page.baseUrl, null);
        client.onReceivedError(activity.webView, request("https://demo.example/babybites", true), null);
        // The assertion compares against the same recorded call, which shows that the second
        // failure triggered no new loadDataWithBaseURL.
        assertEquals(page, web.getLastLoadDataWithBaseURL());

        // A start on a real URL clears the lock, so the next failure shows the page again.
        client.onPageStarted(activity.webView, "https://demo.example/babybites/dashboard", null);
        assertFalse(activity.historyLocked);
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page switches to offline wording; the earlier failures ran
        // with Robolectric's default network present.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onReceivedError(activity.webView, request("https://demo.example/babybites", true), null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("You are offline"));
    }
}
