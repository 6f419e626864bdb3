/*
 * Starts the local server with MainActivity.startServer and posts the outcome to the UI thread as
 * a ServerStartResultRunnable. Success yields the port, a PortInUseException yields its port as
 * conflictPort, and an IOException yields its message. Values that are not set stay -1 or null.
 */
package tv.perde.app;

import android.content.Context;

import java.io.IOException;

public final class ServerStartTask implements Runnable {
    public final MainActivity activity;
    public final Context context;

    public final boolean forceNewPort;

    public ServerStartTask(
            MainActivity activity,
            Context context,
            boolean forceNewPort
    ) {
        this.activity = activity;
        this.context = context;
        this.forceNewPort = forceNewPort;
    }

    @Override
    public void run() {
        int port = -1;
        int conflictPort = -1;
        String message = null;
        try {
            port = MainActivity.startServer(
                    context,
                    forceNewPort
            );
        } catch (PortInUseException e) {
            conflictPort = e.port;
        } catch (IOException e) {
            message = e.getMessage();
        }
        ServerStartResultRunnable result = new ServerStartResultRunnable(
                this,
                port,
                conflictPort,
                message
        );
        // The result touches the WebView and activity state, so it runs through runOnUiThread.
        activity.runOnUiThread(result);
    }
}
