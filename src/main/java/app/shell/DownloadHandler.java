/*
 * Hands each download the WebView reports to the system DownloadManager. It carries over the
 * page's cookies and the app's user agent so the server sees the same session as the WebView, and
 * it saves the file in the public Downloads folder with a notification when it finishes.
 */
package app.shell;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelralor.babybites.MainActivity;

/** Routes WebView downloads through Android's DownloadManager. */
public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // blob: and data: addresses exist only inside the page and DownloadManager fetches over
        // the network, so these are dropped without any message.
        if (url.startsWith("blob:") || url.startsWith("data:")) return;
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", activity.buildUserAgent());
            r.setMimeType(mimetype);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name comes from the Content-Disposition header when one is given, otherwise from
            // the URL and MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(r);
            Toast.makeText(activity, "Downloading…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure while building or enqueuing the request ends here with a short toast,
            // for example an address DownloadManager rejects.
            Toast.makeText(activity, "Download failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
