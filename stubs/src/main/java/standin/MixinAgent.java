// Stand-in for NeoForge's Mixin launch (FML + ModLauncher): a java agent that applies the mixin configs named
// by every META-INF/neoforge.mods.toml on the class path, with sponge-mixin on a minimal IMixinService.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Mixin service, class/bytecode provider, global properties and class file transformer in one. */
@SuppressWarnings("deprecation")
public class MixinAgent extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService, ClassFileTransformer {
    private static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Object> PROPERTIES = Collections.synchronizedMap(new HashMap<>());
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/gson/", "standin/"};
    private static IMixinTransformerFactory factory;
    private static IConsumer<Phase> phases;
    private static IMixinTransformer transformer;

    public static void premain(String args, Instrumentation inst) throws Exception {
        System.setProperty("mixin.service", MixinAgent.class.getName());
        MixinBootstrap.init();
        // NeoForge sets the Mixin side from the running dist, client or dedicated server, while
        // this stub always sets CLIENT.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                tomlValues(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList(), "[[mixins]]", "config").forEach(Mixins::addConfiguration);
            }
        }
        phases.accept(Phase.DEFAULT);
        transformer = factory.createTransformer();
        inst.addTransformer(new MixinAgent());
    }

    /** The quoted value of each key = "..." in the [[table]]s of a mods.toml (the Loader's too); comments and ''' strings are skipped. */
    static List<String> tomlValues(List<String> lines, String table, String key) {
        List<String> values = new ArrayList<>();
        String section = "";
        boolean inString = false;
        for (String line : lines) {
            String s = line.strip();
            // Unlike the TOML parser the real loader uses, this reads line by line: any line with
            // an odd count of ''' is skipped whole, and a value is cut at its first inner quote,
            // so escapes, single-quoted strings and inline tables are not read.
            if ((s.split("'''", -1).length - 1) % 2 == 1) {
                inString = !inString;
                continue;
            }
            if (inString || s.startsWith("#")) continue;
            if (s.startsWith("[")) section = s;
            else if (section.equals(table) && s.matches(key + "\\s*=\\s*\"[^\"]+\".*")) values.add(s.split("\"")[1]);
        }
        return values;
    }

    /** Warnings and errors Mixin logged or threw while transforming (the JVM would load such a class unmixed). */
    public static List<String> errors() {
        return ERRORS;
    }

    /** Makes Mixin force-load every target not yet loaded; returns the warnings and errors so far and each named mixin not applied. */
    public static List<String> auditAll(String... mixins) {
        MixinEnvironment.getCurrentEnvironment().audit();
        List<String> failures = new ArrayList<>(ERRORS);
        for (String mixin : mixins) if (Mixins.getMixinsForClass(mixin).isEmpty()) failures.add(mixin + " not applied");
        return failures;
    }

    private static void record(String message, Throwable t) {
        for (; t != null; t = t.getCause()) message += " <- " + t;
        ERRORS.add(message);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null) return null;
        for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
        try {
            byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // In NeoForge a failure inside the Mixin transformer escapes class loading; here it is
            // recorded and null is returned, so the JVM loads the class with its original bytes.
            record(name, t);
            t.printStackTrace();
            return null;
        }
    }

    // IMixinService
    @Override public String getName() { return "standin"; }
    @Override public boolean isValid() { return true; }
    @Override public void offer(IMixinInternal internal) { if (internal instanceof IMixinTransformerFactory f) factory = f; }
    @Override public void wire(Phase phase, IConsumer<Phase> consumer) { phases = consumer; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterAbstract(name) {
            @Override public String getType() { return "stderr"; }
            @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
            @Override public <T extends Throwable> T throwing(T t) { return t; }
            @Override public void log(Level level, String message, Object... params) {
                FormattedMessage m = new FormattedMessage(message, params);
                log(level, m.getMessage(), m.getThrowable());
            }
            @Override public void log(Level level, String message, Throwable t) {
                // Mixin under NeoForge logs every level through Log4j, but this logger drops
                // everything below WARN and prints the rest to stderr after recording it in
                // ERRORS.
                if (level.compareTo(Level.WARN) > 0) return;
                record(message, t);
                System.err.println("[mixin/" + level + "] " + message);
                if (t != null) t.printStackTrace();
            }
        };
    }

    // IClassProvider
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, false); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, ClassLoader.getSystemClassLoader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }

    // IClassBytecodeProvider
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException { return getClassNode(name, transform, 0); }
    @Override
    public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, flags);
            return node;
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    // IGlobalPropertyService
    record Key(String name) implements IPropertyKey {}
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(((Key) key).name()); }
    @Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(((Key) key).name(), value); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) PROPERTIES.getOrDefault(((Key) key).name(), def); }
    @Override public String getPropertyString(IPropertyKey key, String def) { Object v = PROPERTIES.get(((Key) key).name()); return v == null ? def : v.toString(); }
}
