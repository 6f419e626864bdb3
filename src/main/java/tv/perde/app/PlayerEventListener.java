/*
 * Maps LibVLC player events onto the player screen. When playback starts it hides the spinner,
 * labels the button Pause and shows the controls. On pause it labels the button Play and keeps the
 * controls up. Buffering below 100 percent shows the spinner.
 */
package tv.perde.app;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventListener implements MediaPlayer.EventListener {
        public final NativePlayerActivity activity;

        public PlayerEventListener(NativePlayerActivity activity) {
            this.activity = activity;
        }

        // End of media and playback errors close the player.
        @Override
        public void onEvent(MediaPlayer.Event mediaEvent) {
            // Event types not listed here pass through the switch without effect.
            switch (mediaEvent.type) {
                case MediaPlayer.Event.Playing:

                    activity.progressBar.setVisibility(View.GONE);
                    activity.pauseButton.setText(MainActivity.localize("Duraklat", "Pause"));
                    activity.showControls();
                    break;

                case MediaPlayer.Event.Paused:

                    activity.pauseButton.setText(MainActivity.localize("Oynat", "Play"));
                    activity.controls.setVisibility(View.VISIBLE);
                    // Removing the pending hide keeps the controls visible for as long as playback
                    // stays paused.
                    activity.handler.removeCallbacks(activity.hideControlsTask);
                    break;

                case MediaPlayer.Event.Buffering:

                    activity.progressBar.setVisibility(mediaEvent.getBuffering() < 100.0f ? View.VISIBLE : View.GONE);
                    break;

                case MediaPlayer.Event.EndReached:


                    // For a live stream ended stays false, even when the end is reached.
                    activity.ended = !activity.isLive;
                    activity.finishWithResult();
                    break;

                case MediaPlayer.Event.EncounteredError:

                    activity.hasError = true;
                    activity.finishWithResult();
                    break;
            }
        }
    }
