/*
 * Hosts a web app inside a full-screen WebView, choosing its address from build-time resources, a
 * saved preference or a built-in demo address, and keeps a native setup form for entering one.
 * onCreate picks the address, then either builds the setup form or calls openWebView, which
 * configures the WebView, attaches helper objects that each receive this activity, and loads the
 * dashboard page or restores saved history. Both screens replace everything in rootLayout, so only
 * one is shown at a time. The lifecycle overrides pass pause, resume, destroy and state saving
 * through to the WebView, and back presses first close page overlays, then walk WebView history.
 */
package com.pelralor.babybites;

import app.shell.ConnectButtonListener;
import app.shell.DownloadHandler;
import app.shell.EnterKeyListener;
import app.shell.FileChooserChromeClient;
import app.shell.JsBridge;
import app.shell.AppWebViewClient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * WebView shell: remembers one server URL, renders it full-screen,
 * and offers a one-time setup screen on first launch.
 */
public class MainActivity extends Activity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Request code that onActivityResult checks before handing a picker result to fileCallback;
     * any other code goes to the default handling.
     */
    public static final int REQ_FILE = 41;

    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout rootLayout;

    /**
     * When true, back presses skip WebView history and fall through to the default back behaviour;
     * this class only reads it.
     */
    public boolean historyLocked;
    /**
     * Pending file-chooser callback; onActivityResult completes it exactly once and then clears
     * it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Stored without a trailing slash, so openWebView can append "/dashboard" directly.
     */
    public String serverUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.brand_light));
        setContentView(rootLayout);

        // The server can be fixed at build time; otherwise the saved address
        // is used, falling back to the demo server.
        SharedPreferences prefs = getSharedPreferences("bb", MODE_PRIVATE);
        String saved = prefs.getString("server_url", "");
        // The || groups before ?:, so the demo address is used whenever the server is locked or
        // nothing is saved; only a non-empty saved value is used as is.
        String configured = getResources().getBoolean(R.bool.lock_server)
                || saved.isEmpty() ? normalizeUrl("https://demo.example/babybites") : saved;

        if (configured.isEmpty()) {
            showSetupScreen();
        } else {
            openWebView(configured, savedInstanceState);
        }
    }

    /** Normalize to scheme://host/app-path, stripping page suffixes. */
    public static String normalizeUrl(String raw) {
        String url = raw.trim();
        if (!url.matches("(?i)^https?://.*")) url = "https://" + url;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        String lower = url.toLowerCase();
        // Each suffix is tested once, in this order, against the lowercased copy while cutting the
        // original, so case is preserved; ".../dashboard/login" loses both parts, but
        // ".../login/dashboard" keeps "/login".
        for (String suffix : new String[]{"/login", "/dashboard", "/index.php"}) {
            if (lower.endsWith(suffix)) {
                url = url.substring(0, url.length() - suffix.length());
                lower = url.toLowerCase();
            }
        }
        return url;
    }

    public final int dp(int value) {
        // Converts density-independent pixels to rounded pixels, e.g. dp(4) at density 2.75 gives
        // 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ------------------------------------------------------------ WebView

    @SuppressWarnings("SetJavaScriptEnabled")
    public final void openWebView(String url, Bundle saved) {
        serverUrl = url;
        // Clears the setup form, if shown, so the WebView becomes the only content.
        rootLayout.removeAllViews();

        webView = new WebView(this);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgressTintList(
                ColorStateList.valueOf(getColor(R.color.accent)));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added after the WebView, so it draws on top as a 4dp strip across the top edge.
        rootLayout.addView(progressBar,
                new FrameLayout.LayoutParams(MATCH_PARENT, dp(4)));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true); // no autoplay without a user gesture
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(buildUserAgent());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);

        // Exposes JsBridge to page scripts under the global name BBApp.
        webView.addJavascriptInterface(new JsBridge(this), "BBApp");
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // restoreState returns null when the bundle holds no usable WebView state; either way the
        // dashboard page is loaded fresh.
        if (saved == null || webView.restoreState(saved) == null) {
            webView.loadUrl(serverUrl + "/dashboard");
        }
    }

    // ------------------------------------------------------------ setup UI

    public final void showSetupScreen() {
        if (webView != null) {
            // Detaches the WebView before destroying it; the second removeAllViews below also
            // covers the case where no WebView existed.
            rootLayout.removeAllViews();
            webView.destroy();
            webView = null;
        }
        rootLayout.removeAllViews();

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(28), dp(48), dp(28), dp(28));
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView brand = new TextView(this);
        brand.setText("\u2661 " + getString(R.string.app_name));
        brand.setTextSize(30);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setTextColor(getColor(R.color.brand));
        box.addView(brand);

        TextView hint = new TextView(this);
        hint.setText("Enter the address of your BabyBites website. You only need to do this once.");
        hint.setTextSize(15);
        hint.setTextColor(0xFF66766D);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(10), 0, dp(24));
        box.addView(hint);

        EditText field = new EditText(this);
        field.setHint("https://example.com/babybites");
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Pre-fills the field with the saved address so a user can correct it rather than retype
        // it.
        field.setText(getSharedPreferences("bb", MODE_PRIVATE).getString("server_url", ""));
        field.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(0xFFFFFFFF);
        fieldBg.setCornerRadius(dp(14));
        fieldBg.setStroke(dp(1), 0xFFE6DCCF);
        field.setBackground(fieldBg);
        box.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView error = new TextView(this);
        error.setTextColor(0xFFB04A4A);
        error.setTextSize(14);
        error.setPadding(0, dp(10), 0, 0);
        box.addView(error);

        Button connect = new Button(this);
        connect.setText("Connect");
        connect.setAllCaps(false);
        connect.setTextSize(16);
        connect.setTextColor(0xFFFFFFFF);
        connect.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(getColor(R.color.brand));
        btnBg.setCornerRadius(dp(26));
        connect.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        btnLp.topMargin = dp(18);
        box.addView(connect, btnLp);

        TextView note = new TextView(this);
        note.setText("Tip: open BabyBites in your phone browser and copy the address"
                + " from the top bar.");
        note.setTextSize(13);
        note.setTextColor(0xFF8A958E);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(18), 0, 0);
        box.addView(note);

        // The same listener instance handles the button and, through EnterKeyListener, the
        // keyboard Go action.
        ConnectButtonListener listener = new ConnectButtonListener(this, field, error, connect);
        connect.setOnClickListener(listener);
        field.setOnEditorActionListener(new EnterKeyListener(listener, connect));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        rootLayout.addView(scroll);
    }

    // ---------------------------------------------------------------- misc

    public final String buildUserAgent() {
        // Marks requests as coming from the app.
        return WebSettings.getDefaultUserAgent(this) + " BabyBitesApp/1.0.0";
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_FILE && fileCallback != null) {
            // Only a single picked URI is passed on; a cancelled or empty result delivers null,
            // which still completes the WebView's pending chooser request.
            Uri[] res = (resultCode == RESULT_OK && data != null && data.getData() != null)
                    ? new Uri[]{data.getData()} : null;
            fileCallback.onReceiveValue(res);
            // Cleared so a later unrelated result cannot reuse a callback that was already
            // answered.
            fileCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onBackPressed() {
        // On the setup screen there is no page to ask, so default back handling runs immediately.
        if (webView == null) { super.onBackPressed(); return; }
        // Close open in-page overlays (drawer / modal) before navigating.
        String js = "(function(){var m=document.querySelector('.bb-modal');"
                + "if(m){m.remove();return 1}"
                + "var s=document.querySelector('.cf-side.open');"
                + "if(s){s.classList.remove('open');return 1}return 0})()";
        // evaluateJavascript returns the script value as a string, so the page's numeric 1 arrives
        // as "1"; the decision happens in this asynchronous callback.
        webView.evaluateJavascript(js, result -> {
            if ("1".equals(result)) return;
            // Goes back in page history only when there is history and it is not locked; otherwise
            // the activity's own back handling runs.
            if (webView.canGoBack() && !historyLocked) webView.goBack();
            else MainActivity.super.onBackPressed();
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Writes the WebView's history into the bundle that onCreate later passes to openWebView
        // for restoreState.
        if (webView != null) webView.saveState(out);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Forces cookies held in memory to storage while the app may be about to be killed.
        CookieManager.getInstance().flush(); // persist the session cookie
        if (webView != null) webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
