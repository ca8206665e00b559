package com.ea.sdksdk;

import android.widget.Toast;

/**
 * Shows a logged warning or error on the UI thread.
 */
class LogMessageTask implements Runnable {

    private final String message;

    LogMessageTask(final String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(TextManager.midlet, message, Toast.LENGTH_SHORT).show();
    }
}
