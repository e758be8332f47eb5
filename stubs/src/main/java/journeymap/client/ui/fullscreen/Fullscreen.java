// Stand-in for JourneyMap's journeymap.client.ui.fullscreen.Fullscreen: the fullscreen map screen; init() refreshes
// the shared map state from the fullscreen properties (the call the ellevan mixin injects after).
package journeymap.client.ui.fullscreen;

import journeymap.client.JourneymapClient;
import journeymap.client.model.map.MapState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Fullscreen extends Screen {
    private static final MapState STATE = new MapState();

    public Fullscreen() {
        super(Component.literal("JourneyMap"));
    }

    public static MapState state() {
        return STATE;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        state().refresh(mc, mc.player, JourneymapClient.getInstance().getFullMapProperties());
    }
}
