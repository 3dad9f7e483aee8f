/*
 * Verifies that every mixin listed in valralin.mixins.json names targets that the game's class
 * loader can load. LoadTargets runs inside a started game through ExampleHost.call. It reads the
 * config, parses each mixin class with ASM while skipping method code, collects the targets from
 * its @Mixin annotation and loads each target without initialising it. Any failure replaces the
 * summary with one line per failure, so the pattern check then fails.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

class MixinConfigTest {
    @Test void everyMixinOfTheConfigAppliesToItsTarget() {
        String out = ExampleHost.call(List.of(), LoadTargets.class.getName());
        // Takes only the last output line, since the host prints its own lines first.
        String answer = out.strip().lines().reduce((a, b) -> b).orElse("");
        assertTrue(answer.matches("Loaded \\d+ targets of \\d+ mixins"), out);
    }

    /** Inside a started game: loads the target classes of every mixin of valralin.mixins.json through the game's loader. */
    public static final class LoadTargets implements Callable<String> {
        @Override public String call() throws Exception {
            // The thread's context loader is the game's loader, which can see the mod's resources
            // and classes.
            ClassLoader game = Thread.currentThread().getContextClassLoader();
            JsonObject config;
            try (InputStream in = game.getResourceAsStream("valralin.mixins.json")) {
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            List<String> mixins = new ArrayList<>();
            // Both the common and client lists are checked.
            for (String side : List.of("mixins", "client")) config.getAsJsonArray(side).forEach(e -> mixins.add(e.getAsString()));
            List<String> failures = new ArrayList<>();
            int targets = 0;
            for (String mixin : mixins) {
                ClassNode node = new ClassNode();
                // The class file path is the config's package plus the mixin name, with dots
                // turned into slashes. For example, package a.b and mixin c.D give a/b/c/D.class.
                try (InputStream in = game.getResourceAsStream((config.get("package").getAsString() + "." + mixin).replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                for (String target : targets(node)) {
                    targets++;
                    // Passing false loads the class without running its static initialisers, and
                    // catching Throwable also records linkage errors.
                    try { Class.forName(target, false, game); }
                    catch (Throwable e) { failures.add(mixin + " -> " + target + ": " + e); }
                }
            }
            return failures.isEmpty() ? "Loaded " + targets + " targets of " + mixins.size() + " mixins" : String.join("\n", failures);
        }

        private static List<String> targets(ClassNode node) {
            List<String> found = new ArrayList<>();
            // @Mixin is kept in the class file but not at run time, so ASM lists it among the
            // invisible annotations. The field is null when a class has none.
            for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                // ASM stores annotation values as alternating name and value entries, hence the
                // step of 2. A "value" entry holds Type objects, while "targets" holds names
                // written with slashes.
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (a.values.get(i).equals("value") || a.values.get(i).equals("targets")) for (Object v : (List<?>) a.values.get(i + 1))
                        found.add(v instanceof Type t ? t.getClassName() : ((String) v).replace('/', '.'));
                }
            }
            return found;
        }
    }
}
