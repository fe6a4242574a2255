/*
 * Shows a long toast naming the file JsBridge.saveFile just wrote; it runs as a posted task so the
 * toast is made on the UI thread.
 */
package app.shell;

import android.widget.Toast;

public final class SavedFileNotifier implements Runnable {
        public final String fileName;
        public final JsBridge bridge;

        public SavedFileNotifier(JsBridge bridge, String fileName) {
            this.fileName = fileName;
            this.bridge = bridge;
        }

        @Override
        public void run() {
            Toast.makeText(bridge.activity, "Saved to Downloads: " + fileName,
                    Toast.LENGTH_LONG).show();
        }
    }
