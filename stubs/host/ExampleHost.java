// Example host (stands in for NeoForge's launcher), not part of the mod: runs the mod and the game in a transforming class loader.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class ExampleHost {
    private ExampleHost() {}

    /** {@code mvn -q compile exec:java -Dexec.args="--world run/world"}: the player's lines come from standard input. */
    public static void main(String[] args) throws IOException {
        // mvn -q sets the simple logger's level to error for the whole JVM; the game's log shows at info.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        Path world = args.length > 1 && args[0].equals("--world") ? Path.of(args[1]) : Path.of("run/world");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        start(world, () -> {
            try { return in.readLine(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }, System.out::println);
    }

    /** Runs a host on the world folder with the given lines and returns what it printed, log lines included. */
    public static String run(Path world, List<String> lines) {
        Iterator<String> it = lines.iterator();
        return capture(world, () -> it.hasNext() ? it.next() : null);
    }

    /**
     * Runs a host on a new temporary world with the given lines; then, inside the started game, calls the named
     * public {@code Callable} class (public no-argument constructor) loaded through the game's loader, so its code
     * sees the mod with its mixins applied. Returns what was printed, with the call's answer as the last line.
     */
    public static String call(List<String> lines, String task) {
        Iterator<String> it = lines.iterator();
        String[] answer = {null};
        try {
            return capture(Files.createTempDirectory("colony-horizons-world"), () -> {
                if (it.hasNext()) return it.next();
                if (answer[0] == null) answer[0] = invoke(task);
                return null;
            }) + answer[0] + "\n";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls the named Callable class through the loader of the game in progress (the thread's context loader). */
    private static String invoke(String task) {
        try {
            Class<?> type = Class.forName(task, true, Thread.currentThread().getContextClassLoader());
            return String.valueOf(((Callable<?>) type.getConstructor().newInstance()).call());
        } catch (Exception e) {
            e.printStackTrace();
            return "Task error: " + e;
        }
    }

    private static String capture(Path world, Supplier<String> in) {
        StringBuilder out = new StringBuilder();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new Tee(err, out), true, StandardCharsets.UTF_8));
        try {
            start(world, in, line -> { synchronized (out) { out.append(line).append('\n'); } });
        } finally {
            System.err.flush();
            System.setErr(err);
        }
        return out.toString();
    }

    /** Runs a host on a new temporary world folder. */
    public static String run(List<String> lines) {
        try { return run(Files.createTempDirectory("colony-horizons-world"), lines); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static synchronized void start(Path world, Supplier<String> in, Consumer<String> out) {
        // The event bus logs through log4j's API; without an implementation it would complain on every start.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Loader loader = new Loader(ExampleHost.class.getClassLoader(), HostMixinService.transformer());
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        HostMixinService.current = loader;
        try {
            loader.loadClass("host.Game").getMethod("run", Path.class, Supplier.class, Consumer.class).invoke(null, world, in, out);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            thread.setContextClassLoader(context);
            HostMixinService.current = ExampleHost.class.getClassLoader();
        }
    }

    /** Child-first loader for the mod and the stand-ins; served libraries come from the parent. */
    static final class Loader extends ClassLoader {
        private final IMixinTransformer transformer;

        Loader(ClassLoader parent, IMixinTransformer transformer) {
            super("colony-horizons-game", parent);
            this.transformer = transformer;
        }

        static boolean game(String name) {
            return name.startsWith("dev.valralin.") || name.startsWith("net.minecraft.") || name.startsWith("com.mojang.")
                || name.startsWith("net.neoforged.") && !name.startsWith("net.neoforged.bus.")
                || name.startsWith("com.minecolonies.") || name.startsWith("com.ldtteam.") || name.startsWith("host.Game");
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!game(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null) c = findClass(name);
                if (resolve) resolveClass(c);
                return c;
            }
        }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = HostMixinService.bytes(name);
            bytes = bytes == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                : transformer.transformClassBytes(name, name, bytes);
            if (bytes == null) throw new ClassNotFoundException(name);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** Copies the standard error stream and adds each of its lines to the output. */
    private static final class Tee extends OutputStream {
        private final PrintStream err;
        private final StringBuilder out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream err, StringBuilder out) { this.err = err; this.out = out; }

        @Override public synchronized void write(int b) {
            err.write(b);
            if (b != '\n') { line.write(b); return; }
            synchronized (out) { out.append(line.toString(StandardCharsets.UTF_8).stripTrailing()).append('\n'); }
            line.reset();
        }
    }
}
