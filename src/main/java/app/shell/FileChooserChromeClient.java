/*
 * Answers the page's file-input requests with a system picker limited to images, and copies page
 * load progress into the activity's progress bar.
 */
package app.shell;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelralor.babybites.MainActivity;

public final class FileChooserChromeClient extends WebChromeClient {
        public final MainActivity activity;

        public FileChooserChromeClient(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // An earlier callback that is still waiting gets null first, since WebView expects
            // each callback to get exactly one reply.
            if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
            activity.fileCallback = callback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                activity.startActivityForResult(Intent.createChooser(intent, "Choose a photo"),
                        MainActivity.REQ_FILE);
                return true;
            } catch (android.content.ActivityNotFoundException e) {
                // When no picker app is installed, the stored callback is dropped and returning
                // false tells WebView that no chooser was shown.
                activity.fileCallback = null;
                return false;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            activity.progressBar.setProgress(progress);
        }
    }
