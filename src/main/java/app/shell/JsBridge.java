/*
 * Exposes methods that the web page can call from JavaScript. These calls arrive on a WebView
 * background thread, so any view work is wrapped in a UiActionTask or SavedFileNotifier and posted
 * with runOnUiThread. saveFile first decodes and writes on the calling thread.
 */
package app.shell;

import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.pelralor.babybites.MainActivity;

public final class JsBridge {

        public final MainActivity activity;

        public JsBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String version() {
            return "1.0.0";
        }

        @JavascriptInterface
        public void print() {
            activity.runOnUiThread(new UiActionTask(this, 0));
        }

        @JavascriptInterface
        public void retry() {
            activity.runOnUiThread(new UiActionTask(this, 1));
        }

        @JavascriptInterface
        public void changeServer() {
            // When the lock_server resource is true the request is ignored, so the page cannot
            // start an address change.
            if (activity.getResources().getBoolean(
                    com.pelralor.babybites.R.bool.lock_server)) return;
            activity.runOnUiThread(new UiActionTask(this, 3));
        }

        /** Saves a base64-encoded file to the public Downloads folder. */
        @JavascriptInterface
        public void saveFile(String name, String base64, String mime) {
            try {
                byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                // Every character other than letters, digits, dot, underscore and hyphen becomes
                // an underscore. For example, "my report/1.pdf" is saved as "my_report_1.pdf", so
                // no slash reaches the path.
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                java.io.OutputStream os;
                // From Android 10 the file is added through MediaStore's Downloads collection;
                // older versions write straight into the public Downloads folder and create it if
                // it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, safe);
                    cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
                    android.net.Uri u = activity.getContentResolver().insert(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    os = activity.getContentResolver().openOutputStream(u);
                } else {
                    java.io.File dir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists()) dir.mkdirs();
                    os = new java.io.FileOutputStream(new java.io.File(dir, safe));
                }
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
                activity.runOnUiThread(new SavedFileNotifier(this, safe));
            } catch (Exception e) {
                // Invalid base64 and storage errors all end in the same failure toast, action 2.
                activity.runOnUiThread(new UiActionTask(this, 2));
            }
        }
    }
