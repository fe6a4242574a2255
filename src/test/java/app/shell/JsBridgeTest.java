/*
 * Calls the JsBridge object that MainActivity registers as BBApp straight from Java, as the page's
 * script would. Each test then checks the effect on the activity, the WebView, cookies, dialogs,
 * toasts or MediaStore. Printing is observed through a custom shadow. After each changeServer
 * dialog button is clicked, the main looper is idled so that posted work runs before the asserts.
 */
package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.ScrollView;

import com.pelralor.babybites.MainActivity;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page bridge BBApp as the page reaches it on the WebView that MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast fails if anything other than a JsBridge is registered under that name.
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("BBApp");
    }

    @Test
    public void versionIsTheAppVersion() {
        // The same version string is the suffix of the user agent that MainActivityTest checks.
        assertEquals("1.0.0", bridge.version());
    }

    /** Records what reaches the system print service, which the host lacks. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read it after the call; the print test clears it first so a
         * value from another test cannot pass the check.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes a) {
            lastJob = name;
            // Returning null is enough here, because the test only reads the job name.
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsThePageToThePrintService() {
        RecordingPrintManager.lastJob = null;
        bridge.print();
        assertEquals("BabyBites report", RecordingPrintManager.lastJob);
    }

    @Test
    public void retryReloadsDashboardAndUnlocksOfflinePage() {
        // Recreates the offline-page state: history locked and the WebView showing something other
        // than the dashboard.
        activity.historyLocked = true;
        activity.webView.loadUrl("about:blank");
        bridge.retry();
        assertFalse(activity.historyLocked);
        // retry clears the lock and loads the saved base address with /dashboard; here that is the
        // built-in demo address.
        assertEquals("https://demo.example/babybites/dashboard",
                shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void changeServerAsksThenSignsOutAndOpensSetup() {
        CookieManager.getInstance().setCookie("https://demo.example", "session=1");
        bridge.changeServer();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Change website address?", shadowOf(dialog).getTitle().toString());
        // Cancel only closes the dialog; the WebView survives, so nothing is signed out.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotNull(activity.webView);

        bridge.changeServer();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the cookies, drops the webView field to null and puts the setup
        // screen, a ScrollView, at root index 0.
        assertNull(CookieManager.getInstance().getCookie("https://demo.example"));
        assertNull(activity.webView);
        assertTrue(activity.rootLayout.getChildAt(0) instanceof ScrollView);
    }

    @Test
    public void saveFileWritesToDownloadsUnderASafeName() throws Exception {
        // The space and the slash in the name each become an underscore; the Base64 text decodes
        // to the five bytes of "hello".
        bridge.saveFile("my report/1.pdf", "aGVsbG8=", "application/pdf");
        assertEquals("Saved to Downloads: my_report_1.pdf", ShadowToast.getTextOfLatestToast());
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = activity.getContentResolver().query(downloads,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                null, null, null)) {
            // The saved row and its bytes are read back through the content resolver, so the check
            // covers both the display name and the content.
            assertTrue(c.moveToFirst());
            assertEquals("my_report_1.pdf", c.getString(1));
            try (InputStream in = activity.getContentResolver()
                    .openInputStream(ContentUris.withAppendedId(downloads, c.getLong(0)))) {
                assertArrayEquals("hello".getBytes(), in.readAllBytes());
            }
        }
    }

    @Test
    public void saveFileWithBadBase64Fails() {
        // A decoding failure is reported by a toast rather than by an exception reaching the page.
        bridge.saveFile("a.txt", "not base64!", "text/plain");
        assertEquals("Could not save the file.", ShadowToast.getTextOfLatestToast());
    }
}
