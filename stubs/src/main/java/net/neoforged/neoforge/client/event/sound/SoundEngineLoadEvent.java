// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent: the sound engine (re)loaded.
package net.neoforged.neoforge.client.event.sound;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class SoundEngineLoadEvent extends Event implements IModBusEvent {
}
