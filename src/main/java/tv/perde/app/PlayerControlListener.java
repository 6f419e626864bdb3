/*
 * Click handler shared by the player's buttons, with each instance bound to one action number. 2
 * rewinds and 4 skips ahead by 10 s through seekBy, and 3 toggles play and pause. 0 opens the
 * track dialog with true, and any number not listed opens it with false. 1 closes the player
 * through finishWithResult.
 */
package tv.perde.app;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerControlListener implements View.OnClickListener {
        // Indexes of the player's control buttons.
        private static final int REWIND = 2;
        private static final int PLAY_PAUSE = 3;

        public final NativePlayerActivity activity;
        public final int action;

        public PlayerControlListener(NativePlayerActivity activity, int action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            switch (action) {
                case REWIND:
                    activity.seekBy(-10000L);
                    break;
                case PLAY_PAUSE: {
                    MediaPlayer player = activity.mediaPlayer;
                    if (player != null) {
                        if (player.isPlaying()) {
                            // The button label is not changed here; the Playing and Paused events
                            // handled by PlayerEventListener update it.
                            player.pause();
                        } else {
                            player.play();
                        }
                        // Controls are shown only when a player exists, so a click before the
                        // player is ready does nothing visible.
                        activity.showControls();
                    }
                    break;
                }
                case 4:
                    activity.seekBy(10000L);
                    break;
                case 0:
                    NativePlayerActivity.showTrackDialog(activity, true);
                    break;
                case 1:
                    activity.finishWithResult();
                    break;
                default:
                    NativePlayerActivity.showTrackDialog(activity, false);
                    break;
            }
        }
    }
