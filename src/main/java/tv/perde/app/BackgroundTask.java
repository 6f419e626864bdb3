package tv.perde.app;

import android.view.View;

import java.net.Socket;

/**
 * One Runnable for three jobs chosen by kind: 0 hides the player controls, 1 updates the position
 * and reschedules itself, and any other value runs the proxy accept loop.
 */
public final class BackgroundTask
        implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(
            Object target,
            int kind
    ) {
        this.kind = kind;
        this.target = target;
    }
    // Tick period for the position update (ms).
    private static final int UI_UPDATE_MS = 500;
        @Override
    public void run() {
        switch (kind) {
            default:
                ProxyServer server = (ProxyServer) target;
                // Loops until the server socket is cleared or closed; each accepted connection
                // goes to the pool.
                while (server.serverSocket != null && !server.serverSocket.isClosed()) {
                    try {
                        Socket socket = server.serverSocket.accept();
                        try {
                            server.threadPool.execute(new ConnectionTask(server, socket, 2));
                        } catch (RuntimeException e) {
                            // The pool refused the task: close the accepted socket, then let the
                            // handler below decide whether the loop ends.
                            socket.close();
                            throw e;
                        }
                    } catch (Throwable e) {
                        // A closed socket or a shut-down pool ends the loop. Other failures wait
                        // 50 ms so a repeating error does not spin.
                        if (server.serverSocket == null || server.serverSocket.isClosed() || server.threadPool.isShutdown()) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                    }
                }
                return;
            case 0:
                NativePlayerActivity playerActivity = (NativePlayerActivity) target;
                // Controls stay up while paused or not playing. paused is also set while the seek
                // bar is being dragged.
                if (playerActivity.mediaPlayer != null
                        && playerActivity.mediaPlayer.isPlaying()
                        && !playerActivity.paused) {
                    playerActivity.controls.setVisibility(View.GONE);
                }
                return;
            case 1:
                NativePlayerActivity nativeSelf = (NativePlayerActivity) target;
                if (nativeSelf.mediaPlayer != null && !nativeSelf.isLive) {
                    long nCurrent = nativeSelf.mediaPlayer.getTime();
                    long nLength = nativeSelf.mediaPlayer.getLength();
                    // A reading of zero or less keeps the last known value.
                    if (nCurrent > 0) {
                        nativeSelf.positionMs = nCurrent;
                    }
                    if (nLength > 0) {
                        nativeSelf.durationMs = nLength;
                    }

                    if (nativeSelf.durationMs > 0 && !nativeSelf.paused) {

                        // Progress is in thousandths. For example, 30000 of 120000 ms gives 250.
                        // Capping at the duration keeps it at 1000 or below.
                        nativeSelf.seekBar.setProgress((int) (Math.min(nCurrent, nativeSelf.durationMs) * 1000 / nativeSelf.durationMs));
                    }

                    nativeSelf.timeView.setText(NativePlayerActivity.formatTime(nCurrent) + " / "
                            + (nativeSelf.durationMs > 0 ? NativePlayerActivity.formatTime(nativeSelf.durationMs) : "--:--"));
                }

                // Reschedules on every tick, including for live streams and with no player, so the
                // loop runs until the callback is removed from the handler.
                nativeSelf.handler.postDelayed(this, UI_UPDATE_MS);
        }
    }
}
