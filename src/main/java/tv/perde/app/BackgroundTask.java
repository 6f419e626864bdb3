/*
 * Runnable whose job is picked by kind, with target cast to the class that job needs. Kind 0 hides
 * the player's controls while playback runs. Kind 1 refreshes position, duration, seek bar and
 * time text, then reposts itself every UI_UPDATE_MS. Any other kind runs the ProxyServer accept
 * loop and hands each socket to the server's pool as a ConnectionTask of kind 2.
 */
package tv.perde.app;

import android.view.View;

import java.net.Socket;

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
                        // If the failure happens while the server is still open and the pool still
                        // runs, the loop waits 50 ms and accepts again, so a repeating error does
                        // not spin the CPU. An interrupt during the wait ends the loop.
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
                if (playerActivity.mediaPlayer != null
                        && playerActivity.mediaPlayer.isPlaying()
                        && !playerActivity.paused) {
                    playerActivity.controls.setVisibility(View.GONE);
                }
                return;
            case 1:
                NativePlayerActivity player = (NativePlayerActivity) target;
                if (player.mediaPlayer != null && !player.isLive) {
                    long current = player.mediaPlayer.getTime();
                    long length = player.mediaPlayer.getLength();
                    // Only positive readings replace positionMs and durationMs, so a zero or
                    // negative value keeps the last known one.
                    if (current > 0) {
                        player.positionMs = current;
                    }
                    if (length > 0) {
                        player.durationMs = length;
                    }

                    if (player.durationMs > 0 && !player.paused) {

                        // Progress is in thousandths of the duration and is skipped while paused
                        // is set by a drag: 30000 ms of 120000 ms gives 250, and min caps it at
                        // 1000 once time passes the duration.
                        player.seekBar.setProgress((int) (Math.min(current, player.durationMs) * 1000 / player.durationMs));
                    }

                    player.timeView.setText(NativePlayerActivity.formatTime(current) + " / "
                            + (player.durationMs > 0 ? NativePlayerActivity.formatTime(player.durationMs) : "--:--"));
                }

                // Reposts itself on every run, even with no player or a live stream, so the tick
                // continues until it is removed from the handler.
                player.handler.postDelayed(this, UI_UPDATE_MS);
        }
    }
}
