// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments, plus appended parts; getString() shows it in English. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent append(Component part) { siblings.add(part); return this; }
    public MutableComponent append(String part) { return append(Component.literal(part)); }

    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : Language.getInstance().format(key, args));
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }

    /**
     * Equal by rendered text here, while Minecraft compares contents, style and siblings.
     */
    @Override public boolean equals(Object o) { return o instanceof MutableComponent c && c.getString().equals(getString()); }
    @Override public int hashCode() { return getString().hashCode(); }
    @Override public String toString() { return getString(); }
}
