// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmLinkScreen: asks whether to open a link; the answer
// goes to the callback (a test answers by calling callback.accept).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    public final BooleanConsumer callback;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(Component.translatable("chat.link.confirm"));
        this.callback = callback;
    }
}
