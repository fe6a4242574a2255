/*
 * Runs a JsBridge request on the UI thread, chosen by an action code. Code 0 prints the current
 * page, 1 retries by loading the dashboard, 2 shows a save-failure toast, and any other code asks
 * whether to change the website address.
 */
package app.shell;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.pelralor.babybites.MainActivity;

public final class UiActionTask implements Runnable {
    public final int action;
    public final JsBridge bridge;

    public UiActionTask(JsBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                MainActivity activity = bridge.activity;
                android.print.PrintManager pm =
                        (android.print.PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                // Printing is skipped without any notice when there is no print service or no
                // WebView yet.
                if (pm != null && activity.webView != null) {
                    pm.print(activity.getString(
                                    com.pelralor.babybites.R.string.app_name) + " report",
                            activity.webView.createPrintDocumentAdapter(
                                    "BabyBites report"),
                            new android.print.PrintAttributes.Builder().build());
                }
                break;
            case 1:
                // Clearing historyLocked lets AppWebViewClient show the offline page again if this
                // reload also fails.
                bridge.activity.historyLocked = false;
                if (bridge.activity.webView != null) {
                    bridge.activity.webView.loadUrl(bridge.activity.serverUrl + "/dashboard");
                }
                break;
            case 2:
                Toast.makeText(bridge.activity, "Could not save the file.", Toast.LENGTH_LONG).show();
                break;
            default:
                // Choosing Change hands off to ChangeServerListener; Cancel only closes the
                // dialog.
                new AlertDialog.Builder(bridge.activity)
                        .setTitle("Change website address?")
                        .setMessage("You will be signed out of this app.")
                        .setPositiveButton("Change", new ChangeServerListener(bridge))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
        }
    }
}
