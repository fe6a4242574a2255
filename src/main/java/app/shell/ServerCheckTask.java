/*
 * Checks on a worker thread whether an address answers like the expected server, then reports back
 * on the main thread. It requests the address plus /api/auth/me and reads only the start of the
 * reply. Any mismatch or connection error becomes a message in listener.statusView. On success it
 * stores the address under "server_url" in the "bb" preferences and opens the web view. Either way
 * it re-enables the Connect button that the listener disabled.
 */
package app.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class ServerCheckTask implements Runnable {
        public final ConnectButtonListener listener;
        public final String url;

        public ServerCheckTask(ConnectButtonListener listener, String url) {
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void run() {
            String problem = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url + "/api/auth/me").openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", listener.activity.buildUserAgent());
                // Error statuses are read as well, so a signed-out reply such as status 401 with
                // body {"user":null} still passes the check below.
                InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                StringBuilder body = new StringBuilder();
                if (is != null) {
                    byte[] buf = new byte[2048];
                    int n;
                    // Appending stops once the text reaches 4096 characters, which is enough to
                    // inspect the start of a JSON reply.
                    while ((n = is.read(buf)) > 0 && body.length() < 4096) {
                        body.append(new String(buf, 0, n, "UTF-8"));
                    }
                    is.close();
                }
                // A BabyBites server answers with a JSON object containing a "user" key.
                String b = body.toString();
                if (!b.contains("\"user\"") || !b.trim().startsWith("{")) {
                    problem = "This address does not look like a BabyBites website. "
                            + "Check the address (it usually ends with /babybites).";
                }
            } catch (UnknownHostException e) {
                // The catches run from most to least specific: unknown host, then TLS failure,
                // then every other error, including timeouts after 12 seconds.
                problem = "Website not found. Check the address and your internet connection.";
            } catch (SSLException e) {
                problem = "Secure connection failed. Try the address with http:// or ask your "
                        + "administrator to fix the SSL certificate.";
            } catch (Exception e) {
                problem = "Could not connect. Check your internet connection and try again.";
            } finally {
                if (c != null) c.disconnect();
            }

            // problem is reassigned above, so a final copy is needed for the anonymous Runnable to
            // capture it.
            final String result = problem;
            // Views may only be changed on the main thread, hence the post to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.connectButton.setEnabled(true);
                    listener.connectButton.setText("Connect");
                    if (result != null) {
                        listener.statusView.setText(result);
                    } else {
                        listener.activity.getSharedPreferences("bb", Context.MODE_PRIVATE)
                                .edit().putString("server_url", url).apply();
                        listener.activity.openWebView(url, null);
                    }
                }
            });
        }
    }
