// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<? super T> comparator;

    private TicketType(String name, Comparator<? super T> comparator) { this.name = name; this.comparator = comparator; }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator); }
    public Comparator<? super T> getComparator() { return comparator; }
    @Override public String toString() { return name; }
}
