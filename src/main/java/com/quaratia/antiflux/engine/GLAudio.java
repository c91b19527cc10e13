/*
 * Plays short effects through a SoundPool and up to two long streams through MediaPlayer, slot 0
 * for music and slot 1 for looping ambience. init has to run before load, play or stop, since they
 * use soundPool and context directly; a second init is a no-op. Effects are loaded into numbered
 * sample slots and played by slot index, which play turns into the pool's sample id, while stop
 * takes the stream id that play returned. Effect volume is scaled by soundVolume and the static
 * soundVolumeAdjust, stream volume by musicVolume or ambientVolume and the static
 * musicVolumeAdjust.
 */
package com.quaratia.antiflux.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.quaratia.antiflux.util.FileIO;

import java.io.IOException;

// Audio sub-system -> implemented by android sound pool

public class GLAudio
{

// defines ---------------------------------------------------------------------

public static final int MAX_CHANNELS = 16;
/**
 * Size of soundID; load asserts 0 <= ID < 32.
 */
public static final int MAX_SAMPLES = 32;

public static final int MAX_STREAM_CHANNELS = 2;

// global volume adjustment

static public float musicVolumeAdjust = 0.5f;
static public float soundVolumeAdjust = 0.5f;

// internal components ---------------------------------------------------------

public SoundPool soundPool = null;       // android sound player
/**
 * Maps an engine sample slot to the id SoundPool.load returned; unloaded slots hold 0.
 */
public int[] soundID = new int[MAX_SAMPLES];       // raw sample id's

// streams ---------------------------------------------------------------------

public MediaPlayer[] mediaPlayer = new MediaPlayer[MAX_STREAM_CHANNELS];   // music/voice streams

// volume ----------------------------------------------------------------------

public float soundVolume = 1.0f;
/**
 * Base stream volumes before musicVolumeAdjust: music plays at 0.57 * 0.5 = 0.285 and ambience at
 * 0.64 * 0.5 = 0.32 with the defaults.
 */
public float musicVolume = 0.57f;
public float ambientVolume = 0.64f;

// initialisation --------------------------------------------------------------

private Context context = null;

public void init(Context ctx)
{
    // Keeps the existing pool and its loaded samples if init is called again.
    if (soundPool != null) return;

    // create sound pool

    soundPool = new SoundPool(MAX_CHANNELS, AudioManager.STREAM_MUSIC, 0);

    // clear stream pointers

    for(int i = 0; i < MAX_STREAM_CHANNELS; i++) mediaPlayer[i] = null;

    // store context for later reference
    context = ctx;
}

public void release()
{
    // Nothing to release if init never created a pool.
    if (soundPool == null) return;

    // stop and release the music and ambience streams
    for(int i = 0; i < MAX_STREAM_CHANNELS; i++) playStream(i, null, 0.0f, false);

    soundPool.release();
}

// sound loading / playing -----------------------------------------------------

public void load(int ID, String fileName)
{
    GLUtil._assert(ID >= 0 && ID < MAX_SAMPLES);

    AssetFileDescriptor afd = FileIO.openFileDesc(fileName,context);
    // Priority 1; the returned pool id is what play later passes to the pool.
    soundID[ID] = soundPool.load(afd, 1);

    // SoundPool keeps its own copy of the descriptor.
    try
    {
        afd.close();
    }
    catch(IOException e)
    {
        e.printStackTrace();
    }
}

public int play(int ID, float volume, float pan, boolean loop, float speed)
{
    // Pan runs from -1 to 1: pan 0 gives scale 0.2 and 0.8 on both sides, pan 1 gives 1.0 left and
    // 0.6 right, pan -1 gives 0.6 left and 1.0 right, each times volume, soundVolume and
    // soundVolumeAdjust.
    float scale = 0.4f * ((pan * 0.5f) + 0.5f);
    float volL = (volume * (0.6f + scale)) * soundVolume * soundVolumeAdjust;
    float volR = (volume * (0.6f + 0.4f - scale)) * soundVolume * soundVolumeAdjust;

    // A loop count of -1 repeats until stopped and 0 plays once; SoundPool returns a non-zero
    // stream id, or 0 if playback could not start.
    return soundPool.play(soundID[ID], volL, volR, 0, loop ? -1 : 0, speed);
}

public int play(int ID, float volume, float pan)
{
    return play(ID, volume, pan, false, 1.0f);
}

public int play(int ID, float volume)
{
    return play(ID, volume, 0.0f);
}

public int play(int ID)
{
    // With the default volumes each side plays at 0.87 * 0.8 * 1.0 * 0.5 = 0.348.
    return play(ID, 0.87f);
}

public int playLooped(int ID, float volume)
{
    return play(ID, volume, 0.0f, true, 1.0f);
}

public void stop(int channel)
{
    // The argument is the stream id returned by play, not a sample slot.
    soundPool.stop(channel);
}

public void playStream(int channel, String fileName, float volume, boolean looping)
{
    GLUtil._assert(channel >= 0 && channel < MAX_STREAM_CHANNELS);

    // destroy any current streams

    if (mediaPlayer[channel] != null)
    {
        // Any existing player is torn down first, so a null or empty file name just silences the
        // slot.
        mediaPlayer[channel].stop();
        mediaPlayer[channel].release();
        mediaPlayer[channel] = null;
    }

    // if file is an empty string or nothing, then return

    if (fileName == null || fileName.length() == 0) return;

    // create media player and play stream

    mediaPlayer[channel] = new MediaPlayer();

    try
    {
        AssetFileDescriptor afd = FileIO.openFileDesc(fileName,context);

        mediaPlayer[channel].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closed once setDataSource has returned, as the player has already taken the descriptor
        // range.
        afd.close();

        // prepare is synchronous, so the calling thread waits for the stream to be ready.
        mediaPlayer[channel].prepare();

        mediaPlayer[channel].setVolume(volume, volume);
        mediaPlayer[channel].setLooping(looping);

        mediaPlayer[channel].start();
    }
    catch(Exception e)
    {
        Log.d("AntiFlux", "Failed to load stream file " + fileName);
        e.printStackTrace();

        // On any failure the slot is left null, so the still-playing checks report false and the
        // next call starts fresh.
        mediaPlayer[channel].release();
        mediaPlayer[channel] = null;
    }
}

public void playMusic(String fileName)
{
    playStream(0, fileName, (musicVolume * musicVolumeAdjust), false);
}

public void playAmbience(String fileName)
{
    playStream(1, fileName, (ambientVolume * musicVolumeAdjust), true);
}

public void setMusicVolumeFactor(float volumeFactor)
{
    if(mediaPlayer[0] != null)
    {
        // Factor scales the base level, e.g. 0.5 gives 0.57 * 0.5 * 0.5 = 0.1425; with no music
        // stream nothing changes.
        mediaPlayer[0].setVolume(musicVolume * volumeFactor * musicVolumeAdjust, musicVolume * volumeFactor * musicVolumeAdjust);
    }
}

public void setAmbienceVolumeFactor(float volumeFactor)
{
    if(mediaPlayer[1] != null)
    {
        mediaPlayer[1].setVolume(ambientVolume * volumeFactor * musicVolumeAdjust, ambientVolume * volumeFactor * musicVolumeAdjust);
    }
}

public boolean musicStillPlaying()
{
    // Reports false when no music player exists, as after a failed load or a stop.
    return (mediaPlayer[0] != null) ? mediaPlayer[0].isPlaying() : false;
}

public boolean ambienceStillPlaying()
{
    return (mediaPlayer[1] == null) ? false : mediaPlayer[1].isPlaying();
}

};
