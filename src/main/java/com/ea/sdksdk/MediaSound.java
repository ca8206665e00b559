/*
 * Plays sound resources through Android MediaPlayer and drives the vibrator, filling in
 * BaseSound's playback hooks. Each player it creates gets this object as its completion listener.
 * Finite repeats are counted in remainingLoops and replayed in onCompletion, while -1 hands
 * looping to MediaPlayer. playingId, shared with BaseSound, is set by startPlayback and cleared by
 * stopPlayback.
 */
package com.ea.sdksdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Plays sounds through MediaPlayer and vibrates the device.
 *
 * @see BaseSound
 */
public class MediaSound extends BaseSound implements MediaPlayer.OnCompletionListener {
    private Vibrator vibrator;
    private int remainingLoops;

    MediaSound() {
        super();
        // SDKMIDlet.instance must already be set when BaseSound builds its static instance,
        // because that is what runs this constructor.
        vibrator = (Vibrator) SDKMIDlet.instance.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected Object createPlayer(int resId) {
        MediaPlayer mediaplayer = MediaPlayer.create(TextManager.midlet, resId);
        // A null player is still returned and cached by loadSound, and startPlayback then does
        // nothing for that id.
        if(mediaplayer == null) {
            if(DebugFlags.isDebug()) {
                TextManager.logMessage("SDKSound::createPlayer::MediaPlayer.create returned null for resId: " + resId, 4);
            }
        } else {
            mediaplayer.setOnCompletionListener(this);
        }
        return mediaplayer;
    }

    @Override
    protected boolean isPlaying() {
        return playingId != -1
                ? ((MediaPlayer) getPlayer(playingId)).isPlaying()
                : false;
    };

    @Override
    protected void startPlayback(int soundId) {
        MediaPlayer mediaPlayer = (MediaPlayer) getPlayer(soundId);
        if(mediaPlayer != null) {
            if(loopCount == -1) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
                // With loopCount 2, onCompletion restarts the player twice, so the sound is heard
                // three times.
                remainingLoops = loopCount;
            }
            mediaPlayer.start();
            playingId = soundId;
        }
    };

    @Override
    protected void stopPlayback(int soundId) {
        if(isPlaying()) {
            MediaPlayer mediaPlayer = (MediaPlayer) getPlayer(soundId);
            if(mediaPlayer != null) {
                mediaPlayer.pause();
                // Rewinding after the pause makes a later start play from the beginning.
                mediaPlayer.seekTo(0);
                playingId = -1;
            }
        }
    };

    @Override
    protected void releasePlayer(Object player) {
        if(player != null) {
            ((MediaPlayer) player).release();
        }
    };

    @Override
    public void vibrate(int duration) {
        // A duration of zero cancels any running vibration instead of starting one.
        if(duration == 0) {
            vibrator.cancel();
        } else {
            vibrator.vibrate(duration);
        }
    };

    @Override
    public void onCompletion(MediaPlayer player) {
        if(loopCount != -1) {
            if(remainingLoops > 0) {
                player.seekTo(0);
                player.start();
                remainingLoops--;
            } else {
                // After the last repeat the player is only rewound, and playingId keeps the id.
                player.seekTo(0);
            }
        }
    };

    @Override
    public void setLoader(ResourceLoader loader) {
        //warn & ignore
        if(DebugFlags.isDebug()) {
            TextManager.logMessage("SDKSound::setLoader::ResourceLoader not yet supported on Android;"
                    + "+ you should use SDKSoundManager with resource ids taken from R.java (Android resource ids)", 4);
        }
    };

}
