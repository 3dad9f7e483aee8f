/*
 * Defines immutable value records for remote settlements. Their compact constructors validate
 * inputs, copy collections and boxes, and throw IllegalArgumentException on any rule they break. A
 * SiteRequest carries founding parameters and a Budget. A SiteDraft wraps a request with chunks,
 * BuildingPlans and an optional preparation, and cross-checks them against the request's area and
 * level cap. A Development binds a draft to an owner, mode, phase and revision. Package-private
 * helpers apply shared limits to boxes, text, hex digests and message lists.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Remote settlement value model: validated, immutable requests, draft plans and development records. */
public final class RemoteModels {
    private RemoteModels() {}

    /** Operating mode of a remote development. */
    public enum Mode { APPROVAL, AUTOMATIC }

    /** Lifecycle phases of a remote development. */
    public enum Phase { PROPOSED, CLAIMING, STAGING, BUILDING, OPERATING, PAUSED, RECOVERY_NEEDED, CANCELLED }

    /**
     * Non-empty immutable spelling for one item/component pair. Hash and equality
     * intentionally use count 1 while the quantity remains represented elsewhere.
     */
    public static final class ItemKey {
        private final ItemStack item;

        /**
         * Stores a count-1 copy, so stacks of the same item and components but different counts
         * give equal keys, and later changes to the caller's stack do not reach the key.
         */
        public ItemKey(ItemStack stack) {
            if (stack == null || stack.isEmpty()) throw new IllegalArgumentException("Empty budget item");
            this.item = stack.copyWithCount(1);
        }

        /**
         * Returns a copy so callers cannot mutate the stack that equals and hashCode depend on.
         */
        public ItemStack stack() { return item.copy(); }

        @Override
        public boolean equals(Object other) {
            // Compares item and components only, which matches hashItemAndComponents in hashCode,
            // so equal keys always hash alike.
            return other instanceof ItemKey key && ItemStack.isSameItemSameComponents(this.item, key.item);
        }

        @Override
        public int hashCode() { return ItemStack.hashItemAndComponents(item); }
    }

    /** Approved inventory caps and home material reserves. */
    public record Budget(Map<ItemKey, Integer> allowances, Map<ItemKey, Integer> homeReserves) {
        public Budget { allowances = quantities(allowances); homeReserves = quantities(homeReserves); }

        /**
         * Rejects more than 128 entries, and null keys or values, or quantities outside 0 to
         * 1,000,000. For example, -1 or 1,000,001 throws. A null map fails with
         * NullPointerException at size().
         */
        private static Map<ItemKey, Integer> quantities(Map<ItemKey, Integer> source) {
            if (source.size() > 128) throw new IllegalArgumentException("Too many budget items");
            for (Map.Entry<ItemKey, Integer> e : source.entrySet()) {
                if (e.getKey() == null || e.getValue() == null || e.getValue() < 0 || e.getValue() > 1_000_000) throw new IllegalArgumentException("Invalid budget quantity");
            }
            return Map.copyOf(source);
        }
    }

    /** Validated, immutable founding request. */
    public record SiteRequest(int colonyId, String name, BlockPos center, BoundingBox allowedArea, BlockPos homeSupply, List<Integer> citizenIds, int mayorId, int maxBuildingLevel, Budget budget, FoundingRoster.Policy foundingPolicy, Optional<SurveyOrigin> surveyOrigin) {
        /**
         * Defaults to LEGACY_SELECTED with no survey origin.
         */
        public SiteRequest(int colonyId, String name, BlockPos center, BoundingBox allowedArea, BlockPos homeSupply, List<Integer> citizenIds, int mayorId, int maxBuildingLevel, Budget budget) {
            this(colonyId, name, center, allowedArea, homeSupply, citizenIds, mayorId, maxBuildingLevel, budget, FoundingRoster.Policy.LEGACY_SELECTED);
        }

        /**
         * Leaves the survey origin empty, so a RESOURCE_FOUR_V2 policy cannot pass the origin
         * check through this overload.
         */
        public SiteRequest(int colonyId, String name, BlockPos center, BoundingBox allowedArea, BlockPos homeSupply, List<Integer> citizenIds, int mayorId, int maxBuildingLevel, Budget budget, FoundingRoster.Policy foundingPolicy) {
            this(colonyId, name, center, allowedArea, homeSupply, citizenIds, mayorId, maxBuildingLevel, budget, foundingPolicy, Optional.empty());
        }

        public SiteRequest {
            // colonyId must be positive and maxBuildingLevel 1 to 5.
            if (colonyId <= 0 || maxBuildingLevel < 1 || maxBuildingLevel > 5) throw new IllegalArgumentException("Invalid colony or development level");
            name = RemoteModels.text(name, 64); center = Objects.requireNonNull(center).immutable(); homeSupply = Objects.requireNonNull(homeSupply).immutable();
            allowedArea = RemoteModels.copy(allowedArea); citizenIds = List.copyOf(citizenIds); Objects.requireNonNull(budget); Objects.requireNonNull(foundingPolicy); Objects.requireNonNull(surveyOrigin);
            // An origin must be present exactly when the policy is RESOURCE_FOUR_V2.
            // LEGACY_SELECTED with an origin throws, and so does RESOURCE_FOUR_V2 without one.
            if (surveyOrigin.isPresent() != (foundingPolicy == FoundingRoster.Policy.RESOURCE_FOUR_V2)) throw new IllegalArgumentException("Survey founding requires four free settlers");
            // Non-legacy policies need an empty citizen list and mayorId 0. Legacy needs 1 to 32
            // distinct positive ids that include the mayor. For example, [3,3] fails as a
            // duplicate, and [4,7] with mayor 5 fails for the missing mayor.
            if (foundingPolicy != FoundingRoster.Policy.LEGACY_SELECTED) {
                if (!citizenIds.isEmpty() || mayorId != 0) throw new IllegalArgumentException("Free founding intent cannot select existing citizens");
            } else if (citizenIds.isEmpty() || citizenIds.size() > 32 || new HashSet<>(citizenIds).size() != citizenIds.size() || citizenIds.stream().anyMatch(i -> i <= 0) || !citizenIds.contains(mayorId)) throw new IllegalArgumentException("Invalid founding party");
            // Checked against the already copied area, so the stored box is the one validated.
            if (!allowedArea.isInside(center)) throw new IllegalArgumentException("Site outside authorized area");
        }

        /**
         * Hands out a fresh box rather than the stored instance.
         */
        public BoundingBox allowedArea() { return RemoteModels.copy(allowedArea); }
    }

    /**
     * Describes one building to place or upgrade: the hash must be 64 lowercase hex characters,
     * and the anchor must lie in the upgrade volume.
     */
    public record BuildingPlan(UUID operationId, String role, BlockPos anchor, String pack, String blueprint, String hash, RotationMirror transform, BoundingBox upgradeVolume, int targetLevel) {
        public BuildingPlan {
            Objects.requireNonNull(operationId); role = RemoteModels.text(role, 32); anchor = Objects.requireNonNull(anchor).immutable(); pack = RemoteModels.text(pack, 128);
            blueprint = RemoteModels.text(blueprint, 256); hash = RemoteModels.digest(hash); Objects.requireNonNull(transform); upgradeVolume = RemoteModels.copy(upgradeVolume);
            // The blueprint path must be relative, with no "..", backslash or colon. For example,
            // "a/../b" and "C:x" are both rejected.
            if (blueprint.startsWith("/") || blueprint.contains("..") || blueprint.contains("\\") || blueprint.contains(":")) throw new IllegalArgumentException("Invalid blueprint path");
            // The target level must be 1 to 5, and the anchor must sit inside the upgrade volume.
            if (targetLevel < 1 || targetLevel > 5 || !upgradeVolume.isInside(anchor)) throw new IllegalArgumentException("Invalid building plan");
        }

        public BoundingBox upgradeVolume() { return RemoteModels.copy(upgradeVolume); }
    }

    public record SiteDraft(UUID id, SiteRequest request, Set<ChunkPos> chunks, List<BuildingPlan> buildings, String fingerprint, List<String> blockers, Optional<PreparedSite> preparation) {
        public SiteDraft(UUID id, SiteRequest request, Set<ChunkPos> chunks, List<BuildingPlan> buildings, String fingerprint, List<String> blockers) { this(id, request, chunks, buildings, fingerprint, blockers, Optional.empty()); }

        public SiteDraft {
            Objects.requireNonNull(preparation);
            // Prepared terrain must fit both the request's area and the draft's chunk set. These
            // checks use the caller's set, before it is copied.
            if (preparation.isPresent() && !preparation.orElseThrow().terrain().within(request.allowedArea(), chunks)) throw new IllegalArgumentException("Terrain preparation outside approved area");
            if (preparation.isPresent()) {
                PreparedSite p = preparation.orElseThrow();
                // A preparation needs a free-founding request, with its camp inside the area and
                // in a listed chunk.
                if (!FoundingRoster.free(request) || !request.allowedArea().isInside(p.camp()) || !chunks.contains(new ChunkPos(p.camp()))) throw new IllegalArgumentException("Invalid preparation authority");
                // Each arrival and storage position must likewise be inside the area and in a
                // listed chunk.
                for (BlockPos target : Stream.concat(p.arrivals().stream(), p.storage().stream()).toList()) if (!request.allowedArea().isInside(target) || !chunks.contains(new ChunkPos(target))) throw new IllegalArgumentException("Arrival outside approved area");
            }
            Objects.requireNonNull(id); Objects.requireNonNull(request); chunks = Set.copyOf(chunks); buildings = List.copyOf(buildings); fingerprint = RemoteModels.digest(fingerprint); blockers = RemoteModels.messages(blockers);
            // Caps bound the size of a remote footprint.
            if (chunks.size() > 7 * 7 || buildings.size() > 32) throw new IllegalArgumentException("Remote footprint too large");
            // Sets detect repeats across the plans in one pass.
            HashSet<UUID> operations = new HashSet<>(); HashSet<BlockPos> anchors = new HashSet<>();
            for (BuildingPlan b : buildings) {
                // Operation ids and anchors must be unique, and no plan may exceed the request's
                // maxBuildingLevel. For example, two plans on one anchor throw.
                if (!operations.add(b.operationId()) || !anchors.add(b.anchor()) || b.targetLevel() > request.maxBuildingLevel()) throw new IllegalArgumentException("Duplicate or over-level building");
                // For axis-aligned boxes, checking the min and max corners is enough to prove the
                // whole volume is inside.
                if (!RemoteModels.contains(request.allowedArea(), b.upgradeVolume())) throw new IllegalArgumentException("Building outside authorized area");
            }
            // A draft without blockers needs at least one chunk and one building, while a blocked
            // draft may be empty.
            if (blockers.isEmpty() && (chunks.isEmpty() || buildings.isEmpty())) throw new IllegalArgumentException("Empty approved layout");
        }
    }

    /**
     * Revision is limited to 0 through Long.MAX_VALUE - 1, so one increment cannot overflow. The
     * id must also equal the draft's id.
     */
    public record Development(UUID id, UUID owner, SiteDraft draft, Mode mode, Phase phase, long revision) {
        public Development {
            Objects.requireNonNull(id); Objects.requireNonNull(owner); Objects.requireNonNull(draft); Objects.requireNonNull(mode); Objects.requireNonNull(phase);
            if (!id.equals(draft.id()) || revision < 0 || revision == Long.MAX_VALUE) throw new IllegalArgumentException("Invalid remote identity or revision");
        }
    }

    public record StepResult(String stage, List<String> blockers, boolean progressed) {
        /**
         * The stage is limited to 256 characters and the blockers list to the shared message
         * limits.
         */
        public StepResult { stage = RemoteModels.text(stage, 256); blockers = RemoteModels.messages(blockers); }
    }

    /**
     * Rebuilds the box from its six coordinates. A null box throws NullPointerException.
     */
    static BoundingBox copy(BoundingBox b) { Objects.requireNonNull(b); return new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()); }

    /**
     * True only if both corners of b lie in a. For example, a spanning 0..10 contains b spanning
     * 2..5 on every axis.
     */
    static boolean contains(BoundingBox a, BoundingBox b) { return a.isInside(new BlockPos(b.minX(), b.minY(), b.minZ())) && a.isInside(new BlockPos(b.maxX(), b.maxY(), b.maxZ())); }

    /**
     * Rejects null, blank, text longer than max, or text with ISO control characters such as a
     * newline.
     */
    static String text(String s, int max) { if (s == null || s.isBlank() || s.length() > max || s.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid remote text"); return s; }

    /**
     * Requires exactly 64 lowercase hex characters, so uppercase hex is rejected. Used for both
     * plan hashes and draft fingerprints.
     */
    static String digest(String s) { if (s == null || !s.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid blueprint fingerprint"); return s; }

    /**
     * Allows at most 64 messages, each a valid text of up to 512 characters. A null list throws
     * NullPointerException.
     */
    static List<String> messages(List<String> values) { if (values.size() > 64) throw new IllegalArgumentException("Too many blockers"); values.forEach(s -> text(s, 512)); return List.copyOf(values); }
}
