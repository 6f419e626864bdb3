/*
 * Full-screen LibVLC video player that takes the stream URL, title, subtitle, live flag, optional
 * user agent, referrer and start offset from its intent, and finishes with position, duration,
 * ended and error extras. onCreate builds the view tree in code, starts playback, posts
 * positionTask and shows the controls. Delayed work runs as BackgroundTask posts on one
 * main-looper handler, and clicks and keys funnel into seekBy, showControls, toggleControls and
 * finishWithResult. Live streams get no seek row, no skip buttons and no start offset, and seekBy
 * ignores them. finishWithResult acts at most once, and onDestroy releases the player and then
 * LibVLC.
 */
package tv.perde.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class NativePlayerActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public VLCVideoLayout videoLayout;
    public LinearLayout controls;
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeView;
    public SeekBar seekBar;
    public ProgressBar progressBar;
    public Button pauseButton;
    /**
     * Main-looper handler shared by both tasks; onDestroy clears everything still queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * BackgroundTask instances built with tags 0 and 1; showControls reposts hideControlsTask with
     * a 4 s delay, and onCreate posts positionTask once playback setup succeeds.
     */
    public final BackgroundTask hideControlsTask = new BackgroundTask(this, 0);
    public final BackgroundTask positionTask = new BackgroundTask(this, 1);
    /**
     * Last known playback position and length in milliseconds, sent back as the pos and dur
     * extras; finishWithResult overwrites them only with positive values from the player.
     */
    public long positionMs;
    public long durationMs;
    public boolean ended;
    /**
     * Set in this class when the URL is missing or player setup throws, and returned as the error
     * extra.
     */
    public boolean hasError;

    public boolean isLive;
    public boolean paused;
    /**
     * Guards finishWithResult so the result is set and finish is called at most once, even when
     * several paths reach it.
     */
    public boolean resultSent;

    /**
     * Builds a single-choice dialog of the player's SPU (subtitle) or audio tracks with the
     * current one checked; TrackSelectListener gets the same track array to apply a pick. Does
     * nothing once the player is gone.
     */
    public static void showTrackDialog(NativePlayerActivity player, boolean isSubtitle) {
        MediaPlayer vlc = player.mediaPlayer;
        if (vlc == null) {
            return;
        }

        MediaPlayer.TrackDescription[] tracks = isSubtitle ? vlc.getSpuTracks() : vlc.getAudioTracks();
        // A missing or empty track list shows a toast instead of an empty dialog.
        if (tracks == null || tracks.length == 0) {
            String message;
            if (isSubtitle) {
                message = "Altyazı yok";
            } else {
                message = "Başka ses yok";
            }
            Toast.makeText(player, MainActivity.localize(message, isSubtitle ? "No subtitles" : "No other audio tracks"), Toast.LENGTH_SHORT).show();
            return;
        }

        int currentTrack = isSubtitle ? vlc.getSpuTrack() : vlc.getAudioTrack();
        String[] labels = new String[tracks.length];
        // Stays -1 when no listed track matches the current id, which leaves the dialog with
        // nothing checked.
        int selectedIndex = -1;

        for (int i = 0; i < tracks.length; i++) {
            MediaPlayer.TrackDescription track = tracks[i];
            String label = track.name != null ? track.name : "";

            // A track id of -1 is shown as the "off" entry
            if (track.id == -1) {
                label = MainActivity.localize("Kapalı", "Off");
            }

            // Unnamed tracks get a 1-based ordinal, so the third entry becomes "#3".
            if (label.isEmpty()) {
                label = "#" + (i + 1);
            }

            labels[i] = label;
            if (tracks[i].id == currentTrack) {
                selectedIndex = i;
            }
        }

        new AlertDialog.Builder(player, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(isSubtitle ? MainActivity.localize("Altyazı", "Subtitles") : MainActivity.localize("Ses", "Audio"))
                .setSingleChoiceItems(labels, selectedIndex, new TrackSelectListener(player, isSubtitle, tracks))
                .show();
    }

    /**
     * Example: 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05"; 65000 ms gives
     * "1:05" with no hour field. A negative input clamps to "0:00".
     */
    public static String formatTime(long ms) {
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive flags hide the status and navigation bars and let them reappear only
        // briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        isLive = intent.getBooleanExtra("live", false);
        
        if (url == null) {
            url = "";
        }
        
        // A missing or empty URL ends the activity at once with the error flag set and no views
        // built.
        if (url.isEmpty()) {
            hasError = true;
            finishWithResult();
            return;
        }
        
        String title = intent.getStringExtra("title");
        String subtitle = intent.getStringExtra("subtitle");
        
        if (title == null) {
            title = "";
        }
        
        if (subtitle == null) {
            subtitle = "";
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER);
        root.addView(progressBar, pl);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(dp(24), dp(18), dp(24), dp(18));
        // The gradient runs from nearly opaque black at the bottom to transparent at the top,
        // keeping the white text readable over video.
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xe6000000, Color.TRANSPARENT}));

        titleView = createTextView(title, 20, Color.WHITE, true);
        subtitleView = createTextView(subtitle, 14, 0xffbdb8ae, false);
        if (subtitle.isEmpty()) {
            subtitleView.setVisibility(View.GONE);
        }
        bar.addView(titleView);
        bar.addView(subtitleView);

        LinearLayout seekRow = new LinearLayout(this);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(this);
        // The scale is fixed at 0 to 1000 whatever the media length.
        seekBar.setMax(1000);
        // For live streams the bar is disabled and unfocusable, and the row holding it is not
        // added at all.
        seekBar.setFocusable(!isLive);
        seekBar.setEnabled(!isLive);
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        seekRow.addView(seekBar, new LinearLayout.LayoutParams(0, dp(40), 1f));
        
        timeView = createTextView("", 14, 0xffe8e2d6, false);
        timeView.setPadding(dp(12), 0, 0, 0);
        seekRow.addView(timeView);
        // timeView lives only in the seek row, so for live streams it is created but never shown.
        if (!isLive) {
            bar.addView(seekRow);
        }

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, dp(6), 0, 0);
        
        // Button order is −10, Pause, +10, Audio, Subtitles, Close, without the skip buttons for
        // live streams; in that order they get PlayerControlListener codes 2, 3, 4, 5, 0 and 1.
        if (!isLive) {
            buttons.addView(createButton("\u221210", new PlayerControlListener(this, 2)));
        }
        
        pauseButton = createButton(MainActivity.localize("Duraklat", "Pause"), new PlayerControlListener(this, 3));
        buttons.addView(pauseButton);
        
        if (!isLive) {
            buttons.addView(createButton("+10", new PlayerControlListener(this, 4)));
        }
        
        buttons.addView(createButton(MainActivity.localize("Ses", "Audio"), new PlayerControlListener(this, 5)));
        buttons.addView(createButton(MainActivity.localize("Altyazı", "Subtitles"), new PlayerControlListener(this, 0)));
        buttons.addView(createButton(MainActivity.localize("Kapat", "Close"), new PlayerControlListener(this, 1)));
        bar.addView(buttons);

        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        controls = bar;

        root.setOnTouchListener(new PlayerTouchListener(this));

        setContentView(root);
        // D-pad focus starts on the pause button.
        pauseButton.requestFocus();

        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("--http-reconnect");
            // Live streams buffer 2000 ms of network data and on-demand streams 3000 ms;
            // --http-reconnect lets VLC reconnect dropped HTTP streams.
            options.add("--network-caching=" + (isLive ? 2000 : 3000));
            options.add("--audio-time-stretch");
            
            libVlc = new LibVLC(this, options);
            mediaPlayer = new MediaPlayer(libVlc);
            // No external display manager, subtitles enabled, and a SurfaceView instead of a
            // TextureView.
            mediaPlayer.attachViews(videoLayout, null, true, false);

            Media media = new Media(libVlc, Uri.parse(url));
            // Hardware decoding is enabled but not forced, so VLC can fall back to software
            // decoding.
            media.setHWDecoderEnabled(true, false);
            
            String ua = intent.getStringExtra("ua");
            String referer = intent.getStringExtra("ref");
            if (ua != null && !ua.isEmpty()) {
                media.addOption(":http-user-agent=" + ua);
            }
            
            if (referer != null && !referer.isEmpty()) {
                media.addOption(":http-referrer=" + referer);
            }
            
            long requestedStartTime = intent.getLongExtra("startMs", 0L);
            if (!isLive && requestedStartTime > 0L) {
                // The offset goes to VLC in seconds with one decimal and a dot separator, so
                // startMs 90500 becomes ":start-time=90.5".
                media.addOption(":start-time=" + String.format(Locale.ROOT, "%.1f", requestedStartTime / 1000.0));
            }
            
            mediaPlayer.setMedia(media);
            // The media is released right after setMedia because the player keeps its own
            // reference to it.
            media.release();
            mediaPlayer.setEventListener(new PlayerEventListener(this));
            mediaPlayer.play();
        } catch (Throwable throwable) {
            hasError = true;
            finishWithResult();
            return;
        }

        // Position updates and the controls' hide timer start only after playback setup succeeds.
        handler.post(positionTask);
        showControls();

        // From API 33, a BackCallback is also registered with the window's back dispatcher through
        // BackDispatchHelper.
        if (Build.VERSION.SDK_INT >= 33) {
            BackDispatchHelper.registerLegacyBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this, 1));
        }
    }

    /**
     * Shows the bar and restarts the 4 s delay of hideControlsTask; removing the pending post
     * first means repeated calls push the delay back rather than queuing several posts.
     */
    public final void showControls() {
        if (controls == null) {
            return;
        }
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 4000);
    }

    /**
     * Back behaviour: while the controls show and video plays, back hides the controls; when they
     * are hidden, or the player is paused, stopped or missing, back closes the player and returns
     * its result.
     */
    public final void toggleControls() {
        if (controls != null && controls.getVisibility() == View.VISIBLE && mediaPlayer != null && mediaPlayer.isPlaying()) {
            controls.setVisibility(View.GONE);
        } else {
            finishWithResult();
        }
    }

    /**
     * Relative seek clamped at 0 and, once a duration is known, at one second before the end. At 8
     * s a −10 s seek goes to 0; with durationMs 60000, a target of 65000 lands on 59000. Live or
     * non-seekable media is ignored.
     */
    public final void seekBy(long deltaMs) {
        if (mediaPlayer == null || isLive) {
            return;
        }
        if (!mediaPlayer.isSeekable()) {
            return;
        }
        
        long newTime = Math.max(0L, mediaPlayer.getTime() + deltaMs);
        if (durationMs > 0L) {
            newTime = Math.min(newTime, durationMs - 1000L);
        }
        
        mediaPlayer.setTime(newTime);
        showControls();
    }

    /**
     * Takes the final time and length from the player only when they are positive, so a player
     * reporting 0 or -1 at the end doesn't wipe the values stored before.
     */
    public final void finishWithResult() {
        if (resultSent) {
            return;
        }
        
        resultSent = true;
        
        if (mediaPlayer != null) {
            long currentTime = mediaPlayer.getTime();
            if (currentTime > 0L) {
                positionMs = currentTime;
            }
            
            long duration = mediaPlayer.getLength();
            if (duration > 0L) {
                durationMs = duration;
            }
        }
        Intent data = new Intent();
        data.putExtra("pos", positionMs);
        data.putExtra("dur", durationMs);
        data.putExtra("ended", ended);
        data.putExtra("error", hasError);
        // RESULT_OK is set on every path, failures included, so the caller reads the error extra
        // to tell them apart.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Builds a pill-shaped, translucent white button 42 dp high with a 10 dp right margin;
     * FocusColorListener receives both the button and its background drawable.
     */
    public final Button createButton(String label, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextSize(15.0f);
        btn.setTextColor(Color.WHITE);
        btn.setMinWidth(dp(64));
        btn.setFocusable(true);
        
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(20));
        bg.setColor(0x33ffffff);
        btn.setBackground(bg);
        
        btn.setOnFocusChangeListener(new FocusColorListener(this, bg, btn));
        
        btn.setOnClickListener(listener);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        lp.setMargins(0, 0, dp(10), 0);
        btn.setLayoutParams(lp);
        btn.setPadding(dp(16), 0, dp(16), 0);
        
        return btn;
    }

    public final TextView createTextView(String text, int size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setSingleLine(true);
        
        if (bold) {
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        }
        
        return tv;
    }

    /**
     * Converts dp to pixels with rounding; 56 dp at density 2.75 gives 154 px.
     */
    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Only key-down events are handled here, and key-ups pass to the default dispatch unchanged.
     * Back, rewind and fast-forward (30 s steps) and the play/pause keys act whatever the state of
     * the controls.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(keyEvent);
        }
        
        boolean controlsVisible = controls != null && controls.getVisibility() == View.VISIBLE;
        int keyCode = keyEvent.getKeyCode();
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toggleControls();
            return true;
        }
        
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekBy(-30000L);
            return true;
        }
        
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekBy(30000L);
            return true;
        }
        
        // The combined play/pause key and the separate play and pause keys all toggle on the
        // player's current state.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (mediaPlayer == null) {
                return true;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
            showControls();
            return true;
        }
        
        // With the controls showing, select and up/down restart the hide delay and still reach the
        // focused view through the default dispatch; left and right fall through to normal focus
        // movement.
        if (controlsVisible) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showControls();
                return super.dispatchKeyEvent(keyEvent);
            }
        } else {
            // With the controls hidden, left and right seek 10 s, and the rest bring the controls
            // back.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seekBy(-10000L);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekBy(10000L);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_ENTER:
                    showControls();
                    if (pauseButton != null) {
                        pauseButton.requestFocus();
                    }
                    return true;
            }
        }
        
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final void onBackPressed() {
        toggleControls();
    }

    /**
     * Pauses only when the activity is not finishing; a finishing player is torn down in onDestroy
     * instead.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (mediaPlayer != null && !isFinishing() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public final void onDestroy() {
        // Drops the pending hide and position tasks so they can't run after teardown.
        handler.removeCallbacksAndMessages(null);
        
        if (mediaPlayer != null) {
            try {
                // The listener is cleared first so no player events reach the activity during
                // teardown; each release step sits in a try so the fields are still nulled and
                // LibVLC still released if one throws.
                mediaPlayer.setEventListener(null);
                mediaPlayer.stop();
                mediaPlayer.detachViews();
                mediaPlayer.release();
            } catch (Throwable throwable) {
            }
            mediaPlayer = null;
        }
        
        // LibVLC is released after the player that was created from it.
        if (libVlc != null) {
            try {
                libVlc.release();
            } catch (Throwable throwable) {
            }
            
            libVlc = null;
        }
        super.onDestroy();
    }
}
