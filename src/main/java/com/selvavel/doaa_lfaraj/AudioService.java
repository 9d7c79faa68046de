/*
 * Bound and started service that owns one MediaPlayer, wrapped in a MediaController, and plays its
 * Playlist's current track. Commands come as start intents or as direct calls from bound screens,
 * and each new track goes through playCurrentTrack, which takes the audio focus, resets the
 * player, sets the source and prepares it asynchronously before onPrepared starts playback. Every
 * state change passes through setState, which drives the player, copies the state onto the
 * playlist and broadcasts it. Completion moves on or stops, errors stop, and focus changes pause
 * and, after a passing loss, resume.
 */
package com.selvavel.doaa_lfaraj;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player service the audio screens bind and command. It plays the current track of its
 * playlist through a MediaPlayer while it holds audio focus, shows the track in its notification
 * and broadcasts its state, track, position, now-playing text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped means no track is held; Preparing covers the time from prepareAsync to onPrepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum AudioFocus { NoFocus, Focused }

	private static final String PREFIX = "com.selvavel.doaa_lfaraj.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * This class changes it only through setState, so the player, the playlist and the broadcasts
	 * stay in step.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * Updated by ensureReady, the focus listener and abandonFocus; playback starts only while it
	 * is Focused.
	 */
	AudioFocus audioFocus = AudioFocus.NoFocus;
	FocusHandler focusHandler;
	MediaController mediaController;
	/** Where the next prepared track starts, in ms. */
	int startIndex;
	/** Set when a passing loss of focus paused the player, so that it resumes with the focus. */
	private boolean autoplay;
	private Playlist playlist;
	/** The track the player holds; null while stopped. */
	private AudioItem currentItem;

	@Override
	public void onCreate() {
		super.onCreate();
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		mediaController = new MediaController(player);
		focusHandler = new FocusHandler();
		// Notification channels exist from API 26 on, so the channel is created before any
		// startForeground can use CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// stop resets the player first, and release comes last because a released player cannot be
		// used again.
		stop();
		mediaController.player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound screens get a binder holding this service and call its methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;
		// START and PLAY both play; PAUSE toggles, since pause(true) resumes a paused track.
		if (getPlayAction().equals(action) || (PREFIX + "audio.action.START").equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		// After being killed the service is not recreated unless commands are still pending.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	/** The PLAYER_TYPE of state broadcasts while a track plays from the device. */
	int getLocalType() {
		return 0;
	}

	/** The PLAYER_TYPE of state broadcasts while a track plays from the network. */
	int getRemoteType() {
		return 1;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** The list the player leaves no longer plays. */
	void setPlaylist(Playlist playlist) {
		// Passing in the same list again keeps its state.
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playbackState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
	}

	void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		// Title of the held track, or empty while stopped.
		return currentItem != null ? currentItem.title : "";
	}

	boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** In ms; -1 while no track is prepared. */
	int getCurrentPosition() {
		// Only Playing and Paused read the player; Stopped and Preparing answer -1 without
		// touching it.
		return isPlaying() || isPaused() ? mediaController.player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no track is prepared. */
	int getDuration() {
		return isPlaying() || isPaused() ? mediaController.player.getDuration() : -1;
	}

	void seekTo(int ms) {
		if (mediaController.supports(MediaController.Action.SEEK_TO)) {
			mediaController.seekTo(ms);
			// Broadcasts the requested position rather than one read back from the player.
			onProgressUpdate(currentItem.uri, ms);
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at the intent's TRACK_INDEX (the current one without it, the first one
	 * without a current one). The track the player holds goes on playing, or resumes if paused.
	 */
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		// With no TRACK_INDEX extra and no current track, index comes back as -1 and becomes 0,
		// the first track.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
		if (index == -1) {
			index = 0;
		}
		// An unplayable index leaves the player and the playlist as they were.
		if (!playlist.isPlayable(index)) {
			return;
		}
		// Asking again for the held track does not restart it: a paused one resumes, and a
		// preparing or playing one carries on.
		if (!isStopped() && playlist.isCurrentIndex(index) && playlist.getItem(index).isSameTrack(currentItem)) {
			if (isPaused()) {
				resume();
			}
			return;
		}
		// The playlist is moved first, since playCurrentTrack reads its current item.
		playlist.setCurrentIndex(index);
		playCurrentTrack();
	}

	/** Pauses a playing track; a paused one resumes when resumeIfPaused is set. */
	void pause(boolean resumeIfPaused) {
		if (isPlaying()) {
			setState(PlaybackState.Paused);
			refreshNotification();
		} else if (resumeIfPaused && isPaused()) {
			resume();
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	void skip() {
		if (playlist != null && playlist.size() > 0) {
			// MANUAL is passed here and COMPLETED in onCompletion, so the playlist can tell a skip
			// from a finished track.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			// Starts the new track even when the player was paused or stopped.
			playCurrentTrack();
		}
	}

	void rewind() {
		if (playlist != null && playlist.size() > 0) {
			playlist.moveToPrevious();
			playCurrentTrack();
		}
	}

	void stop() {
		if (isStopped()) {
			return;
		}
		// onTrackStop, reached through setState, reads currentItem.uri, so currentItem is cleared
		// only afterwards.
		setState(PlaybackState.Stopped);
		currentItem = null;
		focusHandler.abandonFocus();
		// true also removes the notification.
		stopForeground(true);
		stopSelf();
	}

	/** Plays the URL in the intent's data: the playlist's track of that URI, or a list of that one track. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			return;
		}
		int index = playlist != null ? playlist.indexOfUri(url) : -1;
		if (index == -1) {
			// A URL not in the current list replaces it with a one-track list, without going
			// through setPlaylist.
			playlist = new Playlist();
			// Any URL starting with "http" (https as well) is treated as a remote file and
			// anything else as local; the last path segment becomes the title.
			playlist.add(new AudioItem(url, url.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.LOCAL,
					Uri.parse(url).getLastPathSegment(), ""));
			index = 0;
		}
		playlist.setCurrentIndex(index);
		playCurrentTrack();
	}

	/** Takes the audio focus if it is not held. */
	void ensureReady() {
		// Focus is requested only when not already held; a refused request leaves NoFocus, and the
		// callers then do not play.
		if (audioFocus != AudioFocus.Focused && focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			audioFocus = AudioFocus.Focused;
		}
	}

	/** Sets the player and its playlist to the state, runs its hook and broadcasts the state. */
	void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		MediaPlayer player = mediaController.player;
		// The short-circuit keeps currentItem from being read in Stopped and Preparing; live
		// streams are never seekable.
		mediaController.seekable = (isPlaying() || isPaused()) && !currentItem.source.isLiveStream();
		if (state == PlaybackState.Playing) {
			// Playing and Paused drive the player; Preparing changes nothing in it beyond the
			// broadcast.
			player.start();
			onTrackStart();
		} else if (state == PlaybackState.Paused) {
			player.pause();
			onTrackPause();
		} else if (state == PlaybackState.Stopped) {
			// reset returns the player to its idle state, so a new source can be set.
			player.reset();
			onTrackStop();
		}
		// PLAYER_TYPE is 1 for a REMOTE or STREAM track and 0 for any other; while stopping,
		// currentItem is still set, so the type reflects the track being stopped.
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", isStreaming() ? getRemoteType() : getLocalType()));
	}

	/** Puts the service in the foreground with a notification of the text. */
	void showNotification(String text) {
		// Every call replaces the same foreground notification, since the id never changes.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true).build());
	}

	/** Shows the track and whether it plays or is paused. */
	void refreshNotification() {
		if (isPlaying() || isPaused()) {
			// The text reads as the title followed by the playing or paused word in brackets;
			// while stopped or preparing the notification is left as it is.
			showNotification(getNowPlayingText() + " (" + getString(isPlaying()
					? R.string.audio_notification_playing : R.string.audio_notification_paused) + ")");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(PlaybackState.Playing);
		// For example, a startIndex of 30000 seeks 30 s in once the track is prepared; it is reset
		// to 0 so the next track starts at its beginning.
		if (startIndex > 0) {
			seekTo(startIndex);
			startIndex = 0;
		}
		// Refreshed after setState, so the text already reads as playing.
		refreshNotification();
	}

	/** Moves on by the playlist's repeat mode: the same track, the next one, or none (stop). */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reported before advancing, while currentItem still names the finished track.
		onTrackComplete();
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		// -1 means the playlist has no next track to play.
		if (playlist.getCurrentIndex() == -1) {
			stop();
		} else {
			playCurrentTrack();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Built before stop, because stop clears currentItem and the title in the message would
		// then be empty.
		Intent intent = new Intent(PREFIX + "broadcast.ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
		stop();
		broadcast(intent);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	protected void onProgressUpdate(String url, long position) {
		// The long position is narrowed to an int of milliseconds.
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", (int) position));
	}

	protected void onTrackStart() {
		onProgressUpdate(currentItem.uri, getCurrentPosition());
	}

	protected void onTrackPause() {
		onProgressUpdate(currentItem.uri, getCurrentPosition());
	}

	protected void onTrackStop() {
		onProgressUpdate(currentItem.uri, 0);
	}

	protected void onTrackComplete() {
		onProgressUpdate(currentItem.uri, 0);
	}

	protected void onSourceChanged(String name) {
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", name));
	}

	/** Prepares the playlist's current track once the audio focus is held. */
	private void playCurrentTrack() {
		ensureReady();
		// Without the focus nothing plays, and the current state and player are left untouched.
		if (audioFocus != AudioFocus.Focused) {
			return;
		}
		AudioItem item = playlist.getCurrentItem();
		MediaPlayer player = mediaController.player;
		// reset comes before setDataSource, which a MediaPlayer accepts only when idle.
		player.reset();
		currentItem = item;
		// Preparing is broadcast before the track-change broadcasts and before prepareAsync, so
		// onPrepared always comes after it.
		setState(PlaybackState.Preparing);
		onSourceChanged(item.title);
		try {
			if (item.isAsset()) {
				// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; with an empty
				// folder the uri is opened as it is.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has already returned, so the descriptor can be closed here.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened takes the same path as a player error: a stop, then
			// an ERROR broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void resume() {
		ensureReady();
		// Without the focus a paused track stays paused.
		if (audioFocus == AudioFocus.Focused) {
			setState(PlaybackState.Playing);
			refreshNotification();
		}
	}

	private void broadcast(Intent intent) {
		// Limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** Asks the system for the audio focus and follows its changes. */
	class FocusHandler implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * Built when onCreate creates the handler, after super.onCreate, so the system service
		 * lookup has a context.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
			// The field is reset here directly, so the next ensureReady asks for the focus again.
			audioFocus = AudioFocus.NoFocus;
		}

		/** A passing loss pauses until the focus comes back; a lasting loss pauses for good. */
		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.Focused;
				if (autoplay && isPaused()) {
					resume();
				}
				// Cleared on every gain, so only the first gain after a passing loss resumes
				// playback.
				autoplay = false;
			} else {
				audioFocus = AudioFocus.NoFocus;
				if (isPlaying()) {
					pause(false);
					// Any change other than a lasting LOSS sets autoplay; since only a playing
					// track reaches this line, a track the user had already paused is not resumed
					// by the returning focus.
					autoplay = change != AudioManager.AUDIOFOCUS_LOSS;
				}
			}
		}
	}
}
