/*
 * Makes any editor action in the address field, such as Enter or the keyboard's Go key, act
 * exactly like a tap on Connect.
 */
package app.shell;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
        public final View.OnClickListener clickListener;
        public final Button connectButton;

        public EnterKeyListener(ConnectButtonListener clickListener, Button connectButton) {
            this.clickListener = clickListener;
            this.connectButton = connectButton;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
            clickListener.onClick(connectButton);
            // Returns true for every action id, so each one is treated as handled.
            return true;
        }
    }
