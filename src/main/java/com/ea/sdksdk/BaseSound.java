package com.ea.sdksdk;

import java.util.Vector;

/**
 * Base sound player: keeps a small cache of loaded players and tracks the
 * sound currently playing. Platform subclasses do the actual playback.
 */
public class BaseSound {
	/**
	 * 100.
	 */
	protected static final int maxSoundId = Constants.hundredValue();

	/**
	 * Always a MediaSound, created when the class initialises. Its constructor reads
	 * SDKMIDlet.instance, so that must be set before BaseSound is first used.
	 */
	private static final BaseSound instance = new MediaSound();
	protected int soundId = maxSoundId;

	protected boolean paused = false;
	protected int playingId = -1;
	protected int loopCount = 1;
	protected int playbackMode = 0;
	private boolean enabled = true;
	/**
	 * Entries are Object[]{Integer id, player}, oldest first.
	 */
	private Vector loadedSounds = new Vector();
	private ResourceLoader loader = null;

	protected final String logTag;

	protected BaseSound() {
		logTag = "SDKSound";
	}

	/**
	 * Returns the shared sound instance.
	 */
	public final static BaseSound getInstance() {
		return instance;
	}

	/**
	 * Linear search by resource id; returns -1 when the id is not loaded.
	 */
	private int indexOfSound(int rsId) {
		int size = loadedSounds.size();
		for(int i = 0; i < size; i++) {
			if(((Integer) ((Object[]) loadedSounds.elementAt(i))[0]).intValue() == rsId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Creates a player for the sound.
	 * @param resId The id of the resource.
	 */
	protected Object createPlayer(int resId) {
		return null;
	};

	/**
	 * Plays the sound, according to the loop count.
	 * @param repeat specifies the repeat count of the sound; -1 loops the sound forever.
	 */
	public final void play(int resourceId, int repeat) {
		playSound(resourceId, repeat);
	};

	/**
	 * Sets the resource loader.
	 * @param loader
	 */
	public void setLoader(ResourceLoader loader) {
		this.loader = loader;
	};

	/**
	 * Stops the current sound and sets the flag to no longer play sounds
	 * @see BaseSound#isEnabled
	 * @param b sound enabled boolean
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		// Disabling also stops the current sound. Enabling again does not resume it.
		if(!b) {
			stopCurrent();
		}
	};

	protected boolean isPlaying() {
		return false;
	};

	protected void startPlayback(int resId) {
	};

	/**
	 * Plays a sound.
	 * @param rsId The sound to play.
	 * @param repeat specifies the repeat count of the sound; -1 loops the sound forever.
	 */
	protected void playSound(int rsId, int repeat) {
		if(DebugFlags.isDebug()) {
			TextManager.logMessage("SDKSound Try to start the playback for sound :" + rsId, 1);
		}

		// Requests are dropped while sounds are disabled.
		if(!enabled) {
			return;
		}
		// playback mode 1 ignores new requests while a sound is playing
		if((isPlaying()) && (playbackMode == 1)) {
			if(DebugFlags.isDebug()) {
				TextManager.logMessage("SDKSound The request of playing sound : " + rsId + "is ignored .The sound configuration is set to IGNORE", 1);
			}
			return;
		}

		// Stop the current playback.
		stopPlayback(playingId);
		// Order matters here. The loop count must be set before startPlayback reads it, and
		// loadSound must cache the player before startPlayback looks it up.
		setLoopCount(repeat);
		loadSound(rsId);
		startPlayback(rsId);
	};

	public void stopCurrent() {
		if(playingId != -1) {
			stop(playingId);
		}
	};

	/**
	 * Stops the sound playback.
	 * @param rsId the id of the sound to stop
	 */
	protected void stopPlayback(int rsId) {
	};

	/**
	 * Vibrates the device, if supported.
	 * @param msec the time in milliseconds the phone should vibrate
	 */
	public void vibrate(int msec) {
	};

	/**
	 * @return if sounds are enabled for playback
	 */
	public boolean isEnabled() {
		return enabled;
	};

	/**
	 * Sets the playback mode; mode 1 ignores play requests while a sound is playing.
	 * @param mode
	 */
	public void setPlaybackMode(int mode) {
		playbackMode = mode;
	};

	/**
	 * Sets the loop playback to loop (a value) times. A value of -1 will cause the
	 * sound to play forever.
	 * @param loop the loopcount for the current sound
	 */
	public void setLoopCount(int loop) {
		if((DebugFlags.isDebug())
				&& (loop < 1)
				&& (loop != -1)) {
			TextManager.logMessage("SDKSound::setCurrentLoop::count: " + loop + " will result in undefined behavior", 4);
		}
		loopCount = loop;
	};

	/**
	 * Creates and caches a player for the given resource id unless it is already loaded
	 * or playing. The oldest entry is dropped when the cache is full.
	 * @param rsId the id that maps which sound should be loaded
	 */
	public void loadSound(int rsId) {
		if(DebugFlags.isDebug()) {
			TextManager.logMessage("SDKSound Loading the sound with the resource Id :" + rsId, 1);
		}
		if(indexOfSound(rsId) != -1) {
			if(DebugFlags.isDebug()) {
				TextManager.logMessage("SDKSound Sound ID :" + rsId + "is already loaded(the request is ignored)", 1);
			}
			return;
		}
		// A sound that is playing is not loaded again.
		if(playingId == rsId) {
			if(DebugFlags.isDebug()) {
				TextManager.logMessage("SDKSound Sound ID :" + rsId + "is already loaded(the request is ignored)", 1);
			}
			return;
		}
		Object[] soundInfo = new Object[2];
		soundInfo[0] = new Integer(rsId);
		soundInfo[1] = createPlayer(rsId);

		// The cache holds at most 7 entries, so an eighth distinct sound drops the first one
		// loaded. The sound that playingId names is kept, and a dropped player is released.
		if(loadedSounds.size() == DebugFlags.getMaxLoadedSounds()) {
			int oldest = indexOfSound(playingId) == 0 ? 1 : 0;
			releasePlayer(((Object[]) loadedSounds.elementAt(oldest))[1]);
			loadedSounds.removeElementAt(oldest);
		}
		loadedSounds.addElement(soundInfo);
	};

	/**
	 * Stops the playback of the given sound.
	 *
	 * @see #stopPlayback(int) , which is the implementation
	 */
	public final void stop(int resId) {
		stopPlayback(resId);
	};

	/**
	 * Frees a player that is dropped from the cache.
	 */
	protected void releasePlayer(Object player) {
	};

	/**
	 * Stops the current sound and frees every loaded player.
	 */
	public void unload() {
		stopCurrent();
		playingId = -1;
		for(int i = 0; i < loadedSounds.size(); i++) {
			releasePlayer(((Object[]) loadedSounds.elementAt(i))[1]);
		}
		loadedSounds.removeAllElements();
	}

	protected Object getPlayer(int soundId) {
		int i = indexOfSound(soundId);
		// The sound must be loaded. Otherwise the index is -1 and elementAt throws.
		return ((Object[]) loadedSounds.elementAt(i))[1];
	}

}
