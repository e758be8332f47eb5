// Stand-in for NeoForge's mod loading (FML): finds the mods through every META-INF/neoforge.mods.toml on the class
// path, builds their @Mod classes for the running dist, registers their @EventBusSubscriber classes, loads their
// configs and posts the mod-bus events. A mod that fails to construct is reported with its message, as NeoForge's
// loading error screen would.
package standin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

public final class Loader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Dist dist;
    private final Map<String, ModFile> files = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, List<ClassNode>> entryClasses = new LinkedHashMap<>();
    private final Map<String, List<ClassNode>> subscribers = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    final Map<PackType, List<Pack>> packs = new LinkedHashMap<>();
    final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    /** The mod files of a mods.toml: a folder or jar root and the mod ids it declares. */
    record ModFile(Path root, List<String> modIds) implements IModFileInfo, IModFile {
        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path findResource(String... path) {
            return root.resolve(String.join("/", path));
        }
    }

    /** Finds the mods on the class path (leaving out the ids in without), builds them for dist and loads their configs. */
    Loader(Dist dist, Set<String> without) {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        NeoForge.resetEventBus();
        ModConfigs.clear();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                Path toml = path(url.toURI());
                List<String> ids = MixinAgent.tomlValues(Files.readAllLines(toml, StandardCharsets.UTF_8), "[[mods]]", "modId").stream()
                        .filter(id -> !without.contains(id)).toList();
                ModFile file = new ModFile(toml.getParent().getParent(), ids);
                for (String id : ids) {
                    files.put(id, file);
                    containers.put(id, new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
                    entryClasses.put(id, new ArrayList<>());
                    subscribers.put(id, new ArrayList<>());
                }
                if (!ids.isEmpty()) scan(file);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods on the class path", e);
        }
        // Class files are walked in no fixed order: classes for every dist come first, then by name.
        entryClasses.values().forEach(l -> l.sort(Comparator.comparing(
                (ClassNode n) -> value(annotation(n, "Lnet/neoforged/fml/common/Mod;"), "dist", null) != null).thenComparing(n -> n.name)));
        subscribers.values().forEach(l -> l.sort(Comparator.comparing(n -> n.name)));
        ModList.of(Map.copyOf(files));
        LOGGER.info("Loading {} mods for {}: {}", files.size(), dist, String.join(", ", files.keySet()));
        for (String modId : containers.keySet()) {
            if (construct(modId)) registerSubscribers(modId);
        }
        ModConfigs.getConfigSet(ModConfig.Type.COMMON).forEach(Loader::load);
        MixinAgent.errors().forEach(e -> errors.add("mixin: " + e));
    }

    private static Path path(URI uri) throws IOException {
        try {
            return Path.of(uri);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
    }

    /** Reads the class files of a mod file for @Mod and @EventBusSubscriber, without loading them. */
    private void scan(ModFile file) throws IOException {
        try (Stream<Path> paths = Files.walk(file.root())) {
            for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                try (InputStream in = Files.newInputStream(p)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
                if (node.visibleAnnotations == null) continue;
                AnnotationNode mod = annotation(node, "Lnet/neoforged/fml/common/Mod;");
                if (mod != null && file.modIds().contains(value(mod, "value", null))) entryClasses.get(value(mod, "value", null)).add(node);
                AnnotationNode sub = annotation(node, "Lnet/neoforged/fml/common/EventBusSubscriber;");
                if (sub != null && subscribers.containsKey(value(sub, "modid", null))) subscribers.get(value(sub, "modid", null)).add(node);
            }
        }
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        for (AnnotationNode a : node.visibleAnnotations) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String name, Object fallback) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return fallback;
    }

    /** Enum array values (e.g. dist) come as {descriptor, name} pairs; absent means every dist. */
    @SuppressWarnings("unchecked")
    private boolean forThisDist(AnnotationNode a, String name) {
        List<String[]> dists = (List<String[]>) value(a, name, null);
        return dists == null || dists.stream().anyMatch(d -> d[1].equals(dist.name()));
    }

    private Class<?> load(ClassNode node) throws ClassNotFoundException {
        return Class.forName(Type.getObjectType(node.name).getClassName(), true, Thread.currentThread().getContextClassLoader());
    }

    /** Builds every @Mod class of the mod for this dist; the constructor may take IEventBus, ModContainer and Dist. */
    private boolean construct(String modId) {
        ModContainer container = containers.get(modId);
        for (ClassNode node : entryClasses.get(modId)) {
            if (!forThisDist(annotation(node, "Lnet/neoforged/fml/common/Mod;"), "dist")) continue;
            try {
                Constructor<?> constructor = null;
                for (Constructor<?> c : load(node).getConstructors()) {
                    if (List.of(IEventBus.class, ModContainer.class, Dist.class).containsAll(List.of(c.getParameterTypes()))) constructor = c;
                }
                if (constructor == null) throw new IllegalStateException("No constructor taking (IEventBus, ModContainer, Dist) in any order");
                Object[] args = new Object[constructor.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = constructor.getParameterTypes()[i];
                    args[i] = t == IEventBus.class ? container.getEventBus() : t == ModContainer.class ? container : dist;
                }
                constructor.newInstance(args);
            } catch (Throwable e) {
                Throwable cause = (e instanceof InvocationTargetException || e instanceof ExceptionInInitializerError) && e.getCause() != null ? e.getCause() : e;
                LOGGER.error("Mod {} failed to construct {}", modId, node.name.replace('/', '.'), cause);
                errors.add(modId + ": " + cause.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Registers the mod's @EventBusSubscriber classes for this dist on the bus each names (GAME by default). The
     * loader does this after the mod's constructor succeeded; a test working behind a failing constructor may call it.
     */
    public void registerSubscribers(String modId) {
        for (ClassNode node : subscribers.get(modId)) {
            AnnotationNode sub = annotation(node, "Lnet/neoforged/fml/common/EventBusSubscriber;");
            if (!forThisDist(sub, "value")) continue;
            String[] bus = (String[]) value(sub, "bus", new String[] {"", "GAME"});
            try {
                (bus[1].equals(EventBusSubscriber.Bus.MOD.name()) ? containers.get(modId).getEventBus() : NeoForge.EVENT_BUS).register(load(node));
            } catch (Throwable e) {
                LOGGER.error("Failed to register event subscriber {} of {}", node.name.replace('/', '.'), modId, e);
                errors.add(modId + ": " + e.getMessage());
            }
        }
    }

    static void load(ModConfig config) {
        if (config.getSpec() instanceof ModConfigSpec spec) spec.load();
    }

    /**
     * Posts the mod-bus events on every mod's bus: RegisterPayloadHandlersEvent, AddPackFindersEvent for each pack type
     * of this dist, and on a client FMLClientSetupEvent (then its enqueued work), RegisterKeyMappingsEvent and
     * RegisterClientReloadListenersEvent.
     */
    void postModEvents(Network network) {
        postEach(new RegisterPayloadHandlersEvent(network::register));
        for (PackType type : dist.isClient() ? PackType.values() : new PackType[] {PackType.SERVER_DATA}) {
            List<Pack> found = packs.computeIfAbsent(type, t -> new ArrayList<>());
            postEach(new AddPackFindersEvent(type, source -> source.loadPacks(found::add)));
        }
        if (!dist.isClient()) return;
        List<Runnable> work = new ArrayList<>();
        postEach(new FMLClientSetupEvent(work::add));
        work.forEach(Runnable::run);
        postEach(new RegisterKeyMappingsEvent());
        postEach(new RegisterClientReloadListenersEvent(reloadListeners::add));
    }

    void postEach(Event event) {
        containers.values().forEach(c -> c.getEventBus().post(event));
    }

    /** "modid: message" for each mod that failed to load (and "mixin: ..." for each mixin that failed to apply). */
    public List<String> errors() {
        return errors;
    }

    public ModContainer container(String modId) {
        return containers.get(modId);
    }
}
