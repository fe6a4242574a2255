/*
 * Reaches the setup screen the way a user does: a saved address, the bridge's changeServer, then
 * confirming the dialog. Each test then types an address and triggers Connect against real
 * loopback HTTP servers or raw sockets. The check runs off the main thread, so awaitCheck polls
 * until Connect is enabled again, idling the main looper so the posted result can reach the views.
 * Outcomes are read from the error text, the saved preference and the WebView's last loaded URL.
 */
package com.pelralor.babybites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.shell.JsBridge;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import webapp.WebAppServer;

/** The setup screen, reached as the app reaches it, checking addresses against real sockets. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    /**
     * A numeric loopback address is used so that the https and closed-port cases need no name
     * lookup.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private MainActivity activity;
    private EditText field;
    private TextView error;
    private Button connect;

    @Before
    public void openSetupScreen() {
        // The seeded address both pre-fills the field and serves as a baseline to show that failed
        // checks leave it unchanged.
        RuntimeEnvironment.getApplication().getSharedPreferences("bb", Activity.MODE_PRIVATE)
                .edit().putString("server_url", "http://old.test/bb").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("BBApp")).changeServer();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field, error text and button are found by child position (2, 3 and 4), so reordering
        // the setup layout breaks these casts.
        LinearLayout box = (LinearLayout) ((ScrollView) activity.rootLayout.getChildAt(0)).getChildAt(0);
        field = (EditText) box.getChildAt(2);
        error = (TextView) box.getChildAt(3);
        connect = (Button) box.getChildAt(4);
    }

    private String saved() {
        return activity.getSharedPreferences("bb", Activity.MODE_PRIVATE).getString("server_url", "");
    }

    @Test
    public void webAppAddressIsCheckedSavedAndOpened() throws Exception {
        // The field opens filled with the saved address.
        assertEquals("http://old.test/bb", field.getText().toString());
        try (WebAppServer server = new WebAppServer(0, "/babybites")) {
            // Port 0 gives the server a free port; the trailing /dashboard/ must be removed before
            // the address is checked and saved.
            field.setText(server.url() + "/dashboard/");
            connect.performClick();
            // While the check runs, the button is disabled and relabelled, which is the signal
            // awaitCheck polls for.
            assertFalse(connect.isEnabled());
            assertEquals("Checking…", connect.getText().toString());
            awaitCheck();
            // The saved address is the normalized base, and the WebView then opens that base with
            // /dashboard.
            assertEquals(server.url(), saved());
            assertEquals(server.url() + "/dashboard", shadowOf(activity.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void keyboardGoActsAsConnect() throws Exception {
        // An address of only spaces is rejected at once with no network check, so no wait is
        // needed.
        field.setText("   ");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Please enter a valid web address.", error.getText().toString());
        try (WebAppServer server = new WebAppServer(0, "/babybites")) {
            // The keyboard's Go action takes the same path as the button, and the /login suffix is
            // removed before saving.
            field.setText(server.url() + "/login");
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            awaitCheck();
            assertEquals(server.url(), saved());
        }
    }

    @Test
    public void failedChecksSayWhyAndKeepTheSetupScreen() throws Exception {
        try (WebAppServer server = new WebAppServer(0, "/babybites")) {
            // The server answers its 401 JSON only under /babybites, so a base of /other gets a
            // 404 and the check reports the wrong kind of site.
            connectTo(server.url().replace("/babybites", "/other"));
            assertTrue(error.getText().toString()
                    .startsWith("This address does not look like a BabyBites website."));
        }
        // A socket that answers a TLS hello in plain text fails the secure connection at once.
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection and replies in plain HTTP; the TLS handshake cannot read that
            // reply and fails.
            new Thread(() -> {
                try (Socket s = plain.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("HTTP/1.1 200 OK\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // the test asserts on what the app says
                }
            }).start();
            connectTo("https://" + LOOPBACK + ":" + plain.getLocalPort());
            assertTrue(error.getText().toString().startsWith("Secure connection failed."));
        }
        // A port is bound and then released, so nothing listens there and the connection is
        // refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        connectTo("http://" + LOOPBACK + ":" + closedPort);
        assertTrue(error.getText().toString().startsWith("Could not connect."));
        // After all three failures the saved address is unchanged and the setup screen is still
        // shown, with no WebView.
        assertEquals("http://old.test/bb", saved());
        assertNull(activity.webView);
    }

    /** Types the address, taps Connect and waits for the check to report back. */
    private void connectTo(String address) throws InterruptedException {
        field.setText(address);
        connect.performClick();
        awaitCheck();
    }

    /**
     * Waits at most 400 × 50 ms, about 20 s, idling the looper each round; the final asserts fail
     * the test if the check never reported back and the label was not restored.
     */
    private void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 400 && !connect.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(connect.isEnabled());
        assertEquals("Connect", connect.getText().toString());
    }
}
