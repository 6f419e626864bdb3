/*
 * Turns a user drag on the seek bar into a seek. While the thumb is held it sets paused, which
 * stops the position tick from moving the bar under the finger.
 */
package tv.perde.app;

import android.widget.SeekBar;

import org.videolan.libvlc.MediaPlayer;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
        public final NativePlayerActivity activity;

        public SeekListener(NativePlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Progress set by the position tick arrives with fromUser false, so it never seeks.
            if (fromUser) {
                MediaPlayer player = activity.mediaPlayer;
                if (player != null && activity.durationMs > 0) {
                    // Reverses the tick's mapping: progress 250 of 120000 ms gives 30000 ms.
                    // durationMs is a long, so the product does not overflow int.
                    long time = activity.durationMs * progress / 1000;

                    player.setTime(time);
                    activity.showControls();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            activity.paused = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            activity.paused = false;
            activity.showControls();
        }
    }
