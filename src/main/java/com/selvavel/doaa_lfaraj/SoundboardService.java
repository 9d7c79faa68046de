/*
 * Adapts AudioService to short sound clips by supplying its own action strings and type codes, and
 * by leaving the progress and track callbacks empty. Start commands are matched against literal
 * action strings and routed to playback methods such as play, pause, skip and rewind. When the
 * player reports it is prepared, the state becomes Playing and a notification is posted. Audio
 * focus is requested as a transient, duckable gain. A play request that arrives during playback
 * first seeks the current sound back to zero.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getLocalType() {
        // Fixed codes handed to the base class: 1 for the local type and 2 for the remote type.
        return 1;
    }

    @Override
    final int getRemoteType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares against these same literals rather than calling the getters, so
        // each string must match it exactly.
        return "com.selvavel.doaa_lfaraj.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.selvavel.doaa_lfaraj.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.selvavel.doaa_lfaraj.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.selvavel.doaa_lfaraj.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.selvavel.doaa_lfaraj.soundboard.action.REWIND";
    }

    /**
     * All the progress and track callbacks are empty, so these events cause no extra work in this
     * service.
     */
    @Override
    protected final void onProgressUpdate(String url, long position) {
    }

    @Override
    protected final void onTrackStart() {
    }

    @Override
    protected final void onTrackPause() {
    }

    @Override
    protected final void onTrackStop() {
    }

    @Override
    protected final void onTrackComplete() {
    }

    @Override
    protected final void onSourceChanged(String name) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);

        // The text is the now-playing text followed by the localized playing label in parentheses,
        // for example "X (Y)" for text X and label Y.
        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selvavel.doaa_lfaraj.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.selvavel.doaa_lfaraj.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void ensureReady() {
        // Focus is requested only when it is not already held and a handler exists; if the request
        // is refused, audioFocus stays unchanged, so the next call tries again.
        if (audioFocus != AudioFocus.Focused && focusHandler != null) {
            // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus and lets other audio
            // keep playing at a lowered volume.
            if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing.
        if (this.state == AudioService.PlaybackState.Playing && mediaController != null && mediaController.supports(MediaController.Action.SEEK_TO))
            mediaController.seekTo(0);

        // The base play runs in every case; the seek only happens before it when the controller
        // supports SEEK_TO.
        super.play(intent);
    }
}
