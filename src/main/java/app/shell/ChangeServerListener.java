/*
 * When the address change is confirmed, deletes every WebView cookie, which signs the user out,
 * and then returns the activity to its setup screen.
 */
package app.shell;

import android.content.DialogInterface;
import android.webkit.CookieManager;

public final class ChangeServerListener implements DialogInterface.OnClickListener {
        public final JsBridge bridge;

        public ChangeServerListener(JsBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CookieManager.getInstance().removeAllCookies(null);
            bridge.activity.showSetupScreen();
        }
    }
