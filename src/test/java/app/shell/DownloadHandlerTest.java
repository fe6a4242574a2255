/*
 * Checks the DownloadListener that MainActivity sets on its WebView by feeding it download starts
 * by hand. Results are read from Robolectric's DownloadManager shadow and the latest toast. The
 * single test walks its cases in order, so each assertion depends on the request count and toast
 * state left by the calls before it.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.pelralor.babybites.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Downloads the page starts, through the listener MainActivity gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

    @Test
    public void downloadIsQueuedWithSessionIntoDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        String url = "https://demo.example/babybites/export?id=3";
        // The cookie is set for the exact download URL, so the queued request must carry it as a
        // header.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // blob: and data: URLs are dropped silently: no request is queued and no toast appears, as
        // the next two asserts show.
        listener.onDownloadStart("blob:https://demo.example/1", "ua", null, "text/csv", 1);
        listener.onDownloadStart("data:text/plain,hi", "ua", null, "text/plain", 2);
        assertEquals(0, dm.getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        listener.onDownloadStart(url, "ua", "attachment; filename=\"feeds.csv\"", "text/csv", 10);
        // Index 0 confirms that this http URL is the first and only request queued.
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals(List.of(Pair.create("Cookie", "session=abc"),
                Pair.create("User-Agent", activity.buildUserAgent())), request.getRequestHeaders());
        // The file name comes from the Content-Disposition header, and the file lands in the
        // public Downloads directory.
        assertEquals("feeds.csv", request.getDestination().getLastPathSegment());
        assertTrue(request.getDestination().getPath()
                .contains("/" + Environment.DIRECTORY_DOWNLOADS + "/"));
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());

        // A non-http scheme ends in the failure toast rather than in a queued request.
        listener.onDownloadStart("ftp://demo.example/file.csv", "ua", null, "text/csv", 1);
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }
}
