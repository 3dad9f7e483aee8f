/*
 * Immutable row and page models for the supply menu, plus paging and text-length helpers; page
 * cuts a full row list into sixteen-row pages and rejects any index past the last one.
 */
package dev.valralin.menu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/** Row and page models for the owner's outpost and supply menu. */
public final class SupplyMenuModels {
    private SupplyMenuModels() {}

    private static final int PAGE_SIZE = 16;
    private static final int MAX_TEXT = 256;

    public record Page<T>(List<T> rows, int page, boolean hasNext) {
        public Page {
            // Copying makes the rows unmodifiable and detaches them from the subList view that
            // page passes in.
            rows = List.copyOf(rows);
        }
    }

    public static <T> Page<T> page(List<T> values, int requested) {
        // This is the last valid index, not a count: 17 rows give 16/16 = 1, so pages 0 and 1
        // exist; an empty list gives -1/16 = 0, so page 0 is valid and empty.
        int pages = Math.max(0, (values.size() - 1) / PAGE_SIZE);
        if (requested < 0 || requested > pages) {
            throw new IllegalArgumentException("Page unavailable; refresh the list");
        }
        int start = requested * PAGE_SIZE;
        return new Page<>(values.subList(start, Math.min(start + PAGE_SIZE, values.size())),
            requested, start + PAGE_SIZE < values.size());
    }

    public record HutRow(BlockPos position, String name, String district, String status, boolean eligible) {}
    public record DistrictRow(UUID id, String name, String status, int huts, boolean paused) {}
    public record RouteRow(
        UUID id,
        String source,
        String destination,
        ItemStack item,
        int target,
        int reserve,
        int batch,
        boolean paused,
        boolean disabled,
        String status,
        int cargo,
        int seconds,
        long delivered) {
        public RouteRow {
            // The stack is copied on the way in and out, so no holder can change the row's stack.
            item = item.copy();
        }

        public ItemStack item() {
            return item.copy();
        }
    }

    public record MenuSnapshot(
        int colony,
        String name,
        Page<HutRow> huts,
        Page<DistrictRow> districts,
        Page<RouteRow> routes,
        String problem) {
    }

    public static String text(String value) {
        // Longer values keep 253 characters plus "...", giving exactly MAX_TEXT characters.
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT - 3) + "...";
    }
}
