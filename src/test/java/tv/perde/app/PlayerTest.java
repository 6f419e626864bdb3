/*
 * Drives NativePlayerActivity with intents of the kind MainActivity starts for native playback,
 * then inspects the libVLC MediaPlayer the activity creates, its on-screen controls and the result
 * it finishes with. The helpers build a VOD or live intent and start the activity keeping its
 * media player. They also advance the main looper for timed control hiding, send key events and
 * pick buttons from the last row of the controls. The tests follow the path from the page's
 * playNative call to the PerdeNative callback, then check option building, play/pause, clamped
 * seeking, control visibility, track dialogs, and end and error results.
 */
package tv.perde.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

/** NativePlayerActivity on the libVLC stand-in, started with the intent that NativePlayerRunnable builds. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    NativePlayerActivity player;
    MediaPlayer vlc;

    @After
    public void tearDown() {
        Apps.reset();
    }

    /**
     * For a non-live intent, startMs 90500 becomes start-time=90.5 seconds in the media options;
     * live intents get no start time.
     */
    static Intent intent(String url, boolean live) {
        return new Intent().putExtra("url", url).putExtra("title", "Film").putExtra("subtitle", "")
                .putExtra("ua", "UA/1").putExtra("ref", "https://site/").putExtra("startMs", 90500L).putExtra("live", live);
    }

    void start(Intent intent) {
        player = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        vlc = player.mediaPlayer;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void key(int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Buttons come by index from the controls' last child; in these tests index 0 seeks back, 2
     * seeks forward, 3 opens audio tracks, 4 opens subtitles and 5 closes.
     */
    Button button(int index) {
        return (Button) ((LinearLayout) player.controls.getChildAt(player.controls.getChildCount() - 1)).getChildAt(index);
    }

    Intent result() {
        return shadowOf(player).getResultIntent();
    }

    @Test
    public void closingReachesThePageWithPositionAndDuration() {
        MainActivity main = Apps.launch().get();
        // The bridge is the object registered under the PerdeAndroid JavaScript name, so the call
        // goes the way the page's call would.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(main.webView).getJavascriptInterface("PerdeAndroid");
        assertTrue(bridge.playNative("{\"url\":\"https://cdn.test/a.m3u8\",\"title\":\"Film\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // playNative starts the player for a result; the same intent is used both to start it here
        // and to route its result back to MainActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        start(intent);
        vlc.length = 60000;
        vlc.time = 12000;
        button(5).performClick();
        assertTrue(player.isFinishing());
        // Delivering the result makes MainActivity call PerdeNative in the page with the position
        // and length the player had when it closed.
        shadowOf(main).receiveResult(intent, shadowOf(player).getResultCode(), result());
        assertEquals("window.PerdeNative&&PerdeNative({\"event\":\"closed\",\"pos\":12000,\"dur\":60000,\"ended\":false,\"error\":false})",
                shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void screenAndMediaFollowTheIntent() {
        start(intent("https://cdn.test/a.m3u8", false));
        assertEquals("Film", player.titleView.getText().toString());
        assertEquals(View.GONE, player.subtitleView.getVisibility());
        assertEquals("https://cdn.test/a.m3u8", vlc.media.uri.toString());
        assertEquals("[:http-user-agent=UA/1, :http-referrer=https://site/, :start-time=90.5]", vlc.media.options.toString());
        assertTrue(vlc.libVLC.options.contains("--network-caching=3000"));
        assertTrue(vlc.isPlaying());
        assertEquals(6, ((LinearLayout) button(0).getParent()).getChildCount());

        // A live intent uses 2000 instead of 3000 ms of network caching, detaches the seek bar,
        // leaves four buttons instead of six and ignores fast-forward.
        start(intent("rtsp://cam.test/live", true));
        assertTrue(vlc.libVLC.options.contains("--network-caching=2000"));
        assertFalse(vlc.media.options.toString().contains("start-time"));
        assertNull(player.seekBar.getParent().getParent());
        assertEquals(4, ((LinearLayout) button(0).getParent()).getChildCount());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(0, vlc.time);

        // An intent with no url finishes at once with error set in its result.
        player = Robolectric.buildActivity(NativePlayerActivity.class, new Intent()).setup().get();
        assertTrue(player.isFinishing());
        assertTrue(result().getBooleanExtra("error", false));
    }

    @Test
    public void playPauseByButtonAndMediaKeys() {
        start(intent("https://cdn.test/a.mp4", false));
        assertEquals("Pause", player.pauseButton.getText().toString());
        player.pauseButton.performClick();
        assertFalse(vlc.isPlaying());
        assertEquals("Play", player.pauseButton.getText().toString());
        // While paused, the controls stay visible past the delay that hides them during playback.
        idleFor(5000);
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(vlc.isPlaying());
        assertEquals("Pause", player.pauseButton.getText().toString());
    }

    @Test
    public void seekingIsClampedByButtonsKeysAndTheBar() {
        start(intent("https://cdn.test/a.mp4", false));
        vlc.length = 60000;
        vlc.time = 55000;
        // Idling 500 ms lets the player's scheduled update refresh the time text and bar. The bar
        // runs from 0 to 1000, so 55000 of 60000 gives 916 after truncation.
        idleFor(500);
        assertEquals("0:55 / 1:00", player.timeView.getText().toString());
        assertEquals(916, player.seekBar.getProgress());
        // Forward from 55000 stops at 59000, short of the 60000 length. Back then goes 10 seconds
        // to 49000, and the rewind key goes 30 seconds to 19000.
        button(2).performClick();
        assertEquals(59000, vlc.time);
        button(0).performClick();
        assertEquals(49000, vlc.time);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(19000, vlc.time);
        idleFor(4000);
        assertEquals(View.GONE, player.controls.getVisibility());
        // With the controls hidden, D-pad left and right still seek by 10 seconds.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(9000, vlc.time);
        idleFor(4000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(19000, vlc.time);
        // Only changes from the user seek: 250 of 1000 on a 60000 length seeks to 15000, while a
        // non-user change to 500 leaves the time alone.
        new SeekListener(player).onProgressChanged(player.seekBar, 250, true);
        assertEquals(15000, vlc.time);
        new SeekListener(player).onProgressChanged(player.seekBar, 500, false);
        assertEquals(15000, vlc.time);
    }

    @Test
    public void controlsHideTapBackAndFocus() {
        start(intent("https://cdn.test/a.mp4", false));
        // Controls hide between 3900 and 4100 ms after start, and a tap on the root shows them
        // again.
        idleFor(3900);
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, player.controls.getVisibility());
        View root = (View) player.controls.getParent();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        Button close = button(5);
        // Gaining focus changes a button's text color, and losing it sets the color back.
        close.getOnFocusChangeListener().onFocusChange(close, true);
        assertEquals(0xFF160D02, close.getCurrentTextColor());
        close.getOnFocusChangeListener().onFocusChange(close, false);
        assertEquals(0xFFFFFFFF, close.getCurrentTextColor());
        // The first Back only hides the visible controls; the second finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, player.controls.getVisibility());
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void trackDialogsPickByIdOrSayThereAreNone() {
        start(intent("https://cdn.test/a.mp4", false));
        // With no tracks, the subtitle and audio buttons only show a toast.
        button(4).performClick();
        assertEquals("No subtitles", ShadowToast.getTextOfLatestToast());
        button(3).performClick();
        assertEquals("No other audio tracks", ShadowToast.getTextOfLatestToast());
        // Track ids are -1, 4 and 7. The dialog labels -1 as Off whatever its name, uses the name
        // when present and #3 when it is null. It checks the row whose id matches the current
        // track, and picking a row sets the track by id, not by position.
        vlc.spuTracks = new MediaPlayer.TrackDescription[] {
                new MediaPlayer.TrackDescription(-1, "Disable"), new MediaPlayer.TrackDescription(4, "English"),
                new MediaPlayer.TrackDescription(7, null)};
        vlc.spuTrack = 4;
        button(4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Off, English, #3]", java.util.Arrays.toString(shadowOf(dialog).getItems()));
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(7, vlc.spuTrack);
    }

    @Test
    public void endAndErrorCloseWithTheirResultOnce() {
        start(intent("https://cdn.test/a.mp4", false));
        // EndReached sets ended, and a later error leaves the result with error false, so the
        // first outcome wins.
        vlc.listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached, 0f));
        assertTrue(result().getBooleanExtra("ended", false));
        vlc.listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError, 0f));
        assertFalse(result().getBooleanExtra("error", true));

        // For a live stream, EndReached is not reported as ended.
        start(intent("udp://@239.0.0.1:1234", true));
        vlc.listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached, 0f));
        assertFalse(result().getBooleanExtra("ended", true));

        start(intent("https://cdn.test/a.mp4", false));
        // Buffering shows the progress bar; an error with no end before it sets error in the
        // result.
        vlc.listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.Buffering, 40f));
        assertEquals(View.VISIBLE, player.progressBar.getVisibility());
        vlc.listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError, 0f));
        assertTrue(result().getBooleanExtra("error", false));
    }
}
