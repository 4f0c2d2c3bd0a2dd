/*
 * Plays short sound effects from app assets through a SoundPool. addSound registers a path and
 * returns the index later passed to playSound. loadSounds then builds the pool and loads every
 * registered path, so sounds added afterwards cannot play until the next load. pauseAll and
 * resumeAll pause and resume playback, and release unloads the sounds and forgets the paths.
 */
package in.bravebex.common.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager
{
    private SoundPool soundPool = null;
    private int[] soundIds = null;
    private ArrayList<String> soundPaths = new ArrayList<>();


    /**
     * For older platforms: at most five streams, on the notification stream, with
     * sample-rate-converter quality 0.
     */
    @SuppressWarnings("deprecation")
    private SoundPool createLegacySoundPool() {
        return new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
    }

    @SuppressWarnings("ObsoleteSdkInt")
    @TargetApi(21)
    private SoundPool createSoundPool() {
        final SoundPool.Builder builder = new SoundPool.Builder();
        builder.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        return builder.build();
    }

    /**
     * Returns the SoundPool stream id, or 0 when nothing is loaded or the index is past the loaded
     * range. A load that threw leaves 0 in its slot, and play reports failure for that slot.
     */
    public int playSound(final int index) {
        return soundIds != null && index < soundIds.length && soundIds[index] >= 0 ? soundPool.play(soundIds[index], 1, 1, 0, 0, 1) : 0;
    }

    public int addSound(final String soundPath) {
        return soundPaths.add(soundPath) ? soundPaths.size() - 1 : -1;
    }

    public void pauseAll() {
        try {
            if(soundPool != null) {
                soundPool.autoPause();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSounds(final Context context) {
        if(soundPool != null) {
            soundPool.release();
        }
        if(Build.VERSION.SDK_INT >= 21) {
            soundPool = createSoundPool();
        } else {
            soundPool = createLegacySoundPool();
        }

        // Slots line up with the indexes returned by addSound.
        soundIds = new int[soundPaths.size()];
        final AssetManager assets = context.getAssets();
        for(int i = 0; i < soundPaths.size(); ++i)
        {
            try (AssetFileDescriptor descriptor = assets.openFd(soundPaths.get(i))) {
                soundIds[i] = soundPool.load(descriptor, 0);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void resumeAll() {
        try {
            if(soundPool != null) {
                soundPool.autoResume();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if(soundIds != null) {
            for (final int soundId : soundIds) {
                if (soundId >= 0) {
                    soundPool.unload(soundId);
                }
            }
        }

        soundIds = null;
        if(soundPool != null) {
            soundPool.release();
        }
        // The paths are cleared, so they must be added again before the next loadSounds.
        soundPaths.clear();
    }
}
