/*
 * Dialog click listener that applies the chosen audio or subtitle track, according to the subtitle
 * flag, to the activity's player and then closes the dialog.
 */
package tv.perde.app;

import android.content.DialogInterface;

import org.videolan.libvlc.MediaPlayer;

public final class TrackSelectListener implements DialogInterface.OnClickListener {
        public final NativePlayerActivity activity;
        public final boolean subtitle;
        public final MediaPlayer.TrackDescription[] tracks;

        public TrackSelectListener(
                NativePlayerActivity activity,
                boolean subtitle,
                MediaPlayer.TrackDescription[] tracks
        ) {
            this.activity = activity;
            this.subtitle = subtitle;
            this.tracks = tracks;
        }

        // LibVLC track ids are what the selection methods want, not a list index.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MediaPlayer player = activity.mediaPlayer;
            // With no player, the click is ignored and the dialog stays open.
            if (player == null) {
                return;
            }

            if (subtitle) {
                // which is the clicked row, so tracks must be in the same order as the dialog's
                // items.
                player.setSpuTrack(tracks[which].id);
            } else {
                player.setAudioTrack(tracks[which].id);
            }
            dialog.dismiss();
        }
    }
