// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client, with its level, player, screen, connection,
// joined server, integrated server, game folder, sounds and the client's queued work. The stand-in host
// (standin.Host) creates it, connects it and ticks it.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final GameRenderer gameRenderer = new GameRenderer(new Camera(this));
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private MinecraftServer singleplayerServer;

    public Minecraft(File gameDirectory, String userName, UUID userId) {
        this.gameDirectory = gameDirectory;
        this.user = new User(userName, userId);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData data) {
        this.currentServer = data;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** Posts ScreenEvent.Opening (also when closing to no screen); a listener may cancel or swap the screen. */
    public void setScreen(Screen next) {
        // Unlike Minecraft, which opens the title screen when closing to no screen without a
        // level, this stub leaves a null screen null. It also calls init without the window width
        // and height.
        Screen old = screen;
        ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, next));
        if (event.isCanceled()) return;
        next = event.getNewScreen();
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null && next != old) next.init(this);
    }

    public void tell(Runnable task) {
        execute(task);
    }

    /** Queued for the client's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
