/*
 * Keeps navigation to the configured server inside the WebView and sends every other link to an
 * outside app. It also toggles the progress bar around page loads and replaces failed main-frame
 * loads with an inline offline page. The activity's historyLocked flag ties these together:
 * onReceivedError sets it so the offline page appears only once, and onPageStarted clears it for
 * any page except the offline one, as the bridge's retry does.
 */
package app.shell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelralor.babybites.MainActivity;
import com.pelralor.babybites.R;

public final class AppWebViewClient extends WebViewClient {
        public final MainActivity activity;

        public AppWebViewClient(MainActivity activity) {
            this.activity = activity;
        }

        /** Returns false if the link belongs to the server and should load in the WebView. */
        public boolean openExternally(Uri uri) {
            // A link with no scheme gets an empty one, so it always goes to an outside app.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (scheme.equals("http") || scheme.equals("https")) {
                Uri server = Uri.parse(activity.serverUrl);
                boolean sameHost = uri.getHost() != null
                        && uri.getHost().equalsIgnoreCase(server.getHost());
                // The link path must start with the server path. With a server at /app, a
                // same-host link to /app/report stays in the WebView while /other opens outside; a
                // null server path matches every path.
                boolean samePath = uri.getPath() == null
                        || uri.getPath().startsWith(server.getPath() == null ? "" : server.getPath());
                if (sameHost && samePath) return false;
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(activity, "No app can open this link.",
                        Toast.LENGTH_SHORT).show();
            }
            // Returning true stops the WebView from loading the link itself, even when no app
            // could take it.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            return openExternally(req.getUrl());
        }

        /**
         * Older WebView versions call this string overload instead; both overloads go through
         * openExternally.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return openExternally(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap favicon) {
            activity.progressBar.setVisibility(View.VISIBLE);
            // The offline page is loaded under this base URL, so its own start leaves
            // historyLocked set.
            if (!url.startsWith("file:///android_asset/offline")) activity.historyLocked = false;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            activity.progressBar.setVisibility(View.GONE);
            // Flushing writes cookies to storage after every page, so the session outlasts the app
            // process.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Only failures of the top-level page count; a missing image or script leaves the page
            // as it is.
            if (!req.isForMainFrame() || activity.historyLocked || activity.webView == null) return;
            // Show the offline page only once until a real page starts loading again.
            activity.historyLocked = true;
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            // The network state picks the wording: a connected device is told the website did not
            // answer, and a device with no network is told it is offline.
            boolean online = ni != null && ni.isConnected();
            // The buttons call BBApp.retry and BBApp.changeServer, names that match the bridge
            // methods. The change-address link is left out when lock_server is true.
            StringBuilder offline =
                    new StringBuilder(
"<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>")
                            .append("<body style='font-family:sans-serif;background:#fffdfa;")
                            .append("color:#173e30;text-align:center;padding:60px 24px'>")
                            .append("<div style='font-size:54px'>♡</div>")
                            .append("<h2>").append(online
                                    ? "Can’t reach BabyBites" : "You are offline")
                            .append("</h2><p style='color:#66766d'>")
                            .append(online
                                    ? "The website did not answer. Please try again in a moment."
                                    : "Connect to Wi-Fi or mobile data, then tap Try again.")
                            .append("</p><p><button onclick='BBApp.retry()' style='")
                            .append("background:#173e30;color:#fff;border:0;border-radius:24px;")
                            .append("padding:14px 28px;font-size:16px;font-weight:bold'>")
                            .append("Try again</button></p>")
                            .append(activity.getResources().getBoolean(R.bool.lock_server) ? ""
                                    : "<p><a href='#' onclick='BBApp.changeServer();return false' "
                                            + "style='color:#2e654c'>Change website address</a></p>")
                            .append("</body>");
            activity.webView.loadDataWithBaseURL("file:///android_asset/offline", offline.toString(),
                    "text/html", "UTF-8", null);
        }
    }
