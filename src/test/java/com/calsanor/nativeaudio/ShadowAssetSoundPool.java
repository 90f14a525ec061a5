/*
 * Robolectric shadow for SoundPool. It turns an asset file descriptor into a path key, gets an id
 * from the parent shadow's path load, and reports completion on a later main-looper turn. Loaded
 * ids are kept per instance so that unload can say whether the id was known. played is static and
 * shared across instances and tests.
 */
package com.calsanor.nativeaudio;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The device's sound player for tests: loads asset sounds, reports them loaded later, records what plays. */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

    public static final List<Integer> played = new ArrayList<>();
    private final Set<Integer> loaded = new HashSet<>();

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        // The key joins the descriptor's start offset and length, so two descriptors with the same
        // offset and length share a key.
        final String path = "asset@" + afd.getStartOffset() + "+" + afd.getLength();
        int id = load(path, priority);
        loaded.add(id);
        // Posted rather than called directly, so the completion is delivered only when the test
        // idles the main looper.
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, true));
        return id;
    }

    @Implementation
    protected boolean unload(int soundId) {
        // True only for an id that was loaded and not yet unloaded; a second unload of the same id
        // returns false.
        return loaded.remove(soundId);
    }

    @Implementation
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        // Records the id before delegating, so every play that reaches the pool is listed whatever
        // the parent does with it.
        played.add(soundId);
        return super._play(soundId, left, right, priority, loop, rate, playerId);
    }
}
