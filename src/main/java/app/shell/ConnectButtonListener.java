/*
 * Validates the typed address when Connect is pressed. If it is a usable http or https address, it
 * starts a ServerCheckTask on a new thread, and that task later restores the button and shows the
 * outcome.
 */
package app.shell;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelralor.babybites.MainActivity;

public final class ConnectButtonListener implements View.OnClickListener {
        public final MainActivity activity;
        public final EditText addressField;
        public final TextView statusView;
        public final Button connectButton;

        public ConnectButtonListener(MainActivity activity, EditText addressField, TextView statusView,
                                     Button connectButton) {
            this.activity = activity;
            this.addressField = addressField;
            this.statusView = statusView;
            this.connectButton = connectButton;
        }

        @Override
        public void onClick(View v) {
            String url = MainActivity.normalizeUrl(addressField.getText().toString());
            // Blankness is tested on the raw text, so this check does not depend on what
            // normalizeUrl returns for empty input.
            if (addressField.getText().toString().trim().isEmpty()
                    || !android.webkit.URLUtil.isNetworkUrl(url)) {
                statusView.setText("Please enter a valid web address.");
                return;
            }
            // Disabling the button keeps a second check from starting while one is still running;
            // ServerCheckTask re-enables it when it is done.
            connectButton.setEnabled(false);
            connectButton.setText("Checking…");
            statusView.setText("");
            new Thread(new ServerCheckTask(this, url)).start();
        }
    }
