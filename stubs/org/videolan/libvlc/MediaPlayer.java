// Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-all 3.6.0): it decodes nothing. It keeps
// the media, the playing state, the time and the tracks, and sends Playing and Paused events to
// its listener. A test sets length, seekable and the tracks as one sets a device's state.
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public final LibVLC libVLC;
    public Media media;
    public EventListener listener;
    public VLCVideoLayout videoLayout;
    public boolean playing;
    public boolean released;
    public boolean seekable = true;
    public long time;
    public long length;
    public TrackDescription[] audioTracks;
    public TrackDescription[] spuTracks;
    public int audioTrack = -1;
    public int spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = surfaceFrame;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Sends Playing at once, on the caller's thread, where libVLC reports it later from playback.
     */
    public void play() {
        playing = true;
        send(Event.Playing);
    }

    public void pause() {
        playing = false;
        send(Event.Paused);
    }

    /**
     * Sends no event, unlike libVLC, which reports Stopped.
     */
    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * Takes any index and always returns true, where libVLC reports whether the track was set.
     */
    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type, 0f));
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        public Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }
}
