// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: no audio device; it keeps what plays. A one-shot
// sound plays for ONE_SHOT_TICKS ticks, a tickable one until it stops itself or is stopped; delayed sounds start later.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private static final int ONE_SHOT_TICKS = 20;
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    private final Map<SoundInstance, Integer> delayed = new LinkedHashMap<>();

    public void play(SoundInstance sound) {
        playing.put(sound, 0);
    }

    public void playDelayed(SoundInstance sound, int ticks) {
        delayed.put(sound, ticks);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        delayed.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** Sounds playing now, oldest first. */
    public List<SoundInstance> playing() {
        return new ArrayList<>(playing.keySet());
    }

    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing.keySet())) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(sound);
            } else if (playing.merge(sound, 1, Integer::sum) >= ONE_SHOT_TICKS) {
                playing.remove(sound);
            }
        }
        delayed.replaceAll((sound, ticks) -> ticks - 1);
        delayed.entrySet().removeIf(e -> {
            if (e.getValue() > 0) return false;
            play(e.getKey());
            return true;
        });
    }
}
