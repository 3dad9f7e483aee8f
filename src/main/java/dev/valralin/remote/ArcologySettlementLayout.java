/*
 * Lays out a founding settlement around a request's centre. It first checks the roster size, and
 * checks that the arcology catalog has the expected entry count and only tolerated diagnostics. It
 * then picks one of three fixed role lists, each with a matching offset list. For each slot it
 * resolves a blueprint path and lifts the anchor by the level-one anchor height. It unions the
 * boxes of every level up to the requested maximum into an upgrade envelope and rejects any
 * overlap with earlier slots. Each plan gets a name-based operation id from the development and
 * slot index, plus a hash over all its level blueprints computed by sha.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;

import dev.valralin.integration.ArcologyCatalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ArcologySettlementLayout {
	private ArcologySettlementLayout() {}

	public static List<RemoteModels.BuildingPlan> plan(UUID development, RemoteModels.SiteRequest request,
			ArcologyCatalog.Inspection catalog) {
		// A non-free request must carry four or five citizen ids; five selects the warehouse-first
		// layout below.
		if (!FoundingRoster.free(request) && request.citizenIds().size() != 4 && request.citizenIds().size() != 5) {
			throw new IllegalArgumentException("Forestry founding requires a Mayor, builder and two foresters");
		}
		Optional<ProductionProfile> profile = request.surveyOrigin().map(SurveyOrigin::profile);
		// A profile whose hut role is not lumberjack raises the expected catalog size from 25 to
		// 30 entries.
		int expected = profile.filter(p -> !p.hutRole().equals("lumberjack")).isPresent() ? 30 : 25;
		if (catalog.entries().size() != expected
				|| catalog.diagnostics().stream().anyMatch(s -> !s.startsWith("Missing optional route terminal"))) {
			throw new IllegalArgumentException("Arcology pack is incomplete or incompatible");
		}
		boolean free = FoundingRoster.free(request);
		boolean warehouseFirst = free || request.citizenIds().size() == 5;
		// Each role list has the same length as the offset list chosen by the same condition: 8
		// when free, 10 for five citizens, 7 for four.
		List<String> roles = free
				? List.of("builder", "warehouse", "deliveryman",
							profile.map(ProductionProfile::hutRole).orElse("lumberjack"), "citizen", "citizen",
							"citizen", "citizen")
				: warehouseFirst
						? List.of("builder", "warehouse", "deliveryman", "lumberjack", "lumberjack", "citizen",
							"citizen", "citizen", "citizen", "citizen")
						: List.of("builder", "lumberjack", "lumberjack", "citizen", "citizen", "citizen", "citizen");
		List<BlockPos> offsets = free
				? List.of(new BlockPos(-32, 0, -24), new BlockPos(0, 0, -24), new BlockPos(32, 0, -24),
							new BlockPos(-24, 0, 0), new BlockPos(-32, 0, 32), new BlockPos(-16, 0, 32),
							new BlockPos(0, 0, 32), new BlockPos(16, 0, 32))
				: warehouseFirst
						? List.of(new BlockPos(-32, 0, -24), new BlockPos(0, 0, -24), new BlockPos(32, 0, -24),
							new BlockPos(-24, 0, 0), new BlockPos(24, 0, 0), new BlockPos(-32, 0, 32),
							new BlockPos(-16, 0, 32), new BlockPos(0, 0, 32), new BlockPos(16, 0, 32),
							new BlockPos(32, 0, 32))
						: List.of(new BlockPos(-24, 0, 0), new BlockPos(-8, 0, 0), new BlockPos(8, 0, 0),
								new BlockPos(-24, 0, 24), new BlockPos(-8, 0, 24), new BlockPos(8, 0, 24),
								new BlockPos(24, 0, 24));
		var result = new ArrayList<RemoteModels.BuildingPlan>();
		for (int i = 0; i < roles.size(); i++) {
			// Slot 3 takes the profile's blueprint prefix whenever a profile is present, whatever
			// role the list holds there; otherwise warehouse and deliveryman sit under
			// craftsmanship/storage/ and every other role under fundamentals/.
			String path = profile.isPresent() && i == 3
					? profile.orElseThrow().blueprintPrefix()
					: (Set.of("warehouse", "deliveryman").contains(roles.get(i))
					? "craftsmanship/storage/" : "fundamentals/") + roles.get(i);
			var base = catalog.entries().stream()
					.filter(e -> e.relativePath().equals(path + "1.blueprint")).findFirst().orElseThrow();
			// Example: centre (100, 64, 100), offset (-32, 0, -24) and a level-one anchor Y of 2
			// give an anchor of (68, 66, 76).
			var anchor = request.center().offset(offsets.get(i)).above(base.anchor().getY());
			BoundingBox envelope = null;
			StringBuilder hashes = new StringBuilder();
			for (int level = 1; level <= request.maxBuildingLevel(); level++) {
				String target = path + level + ".blueprint";
				var e = catalog.entries().stream()
						.filter(b -> b.relativePath().equals(target)).findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Missing " + target));
				// Each level is placed so its own anchor lands on the shared anchor; with anchor
				// (68, 66, 76), entry anchor (4, 2, 5) and size (9, 7, 11), the box runs from (64,
				// 64, 71) to (72, 70, 81) inclusive.
				var origin = anchor.subtract(e.anchor());
				var b = new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
						origin.getX() + e.size().getX() - 1, origin.getY() + e.size().getY() - 1,
						origin.getZ() + e.size().getZ() - 1);
				if (envelope == null) envelope = b; else envelope.encapsulate(b);
				hashes.append(target).append(':').append(e.sha256()).append(';');
			}
			// Slots are checked in list order, so each envelope is compared only with the
			// envelopes already accepted.
			for (var old : result) {
				if (old.upgradeVolume().intersects(envelope)) {
					throw new IllegalArgumentException("Arcology upgrade envelopes overlap");
				}
			}
			// The id depends only on the development and the index, so planning the same
			// development again yields the same ids.
			UUID operation = UUID.nameUUIDFromBytes((development + ":" + i)
				.getBytes(StandardCharsets.UTF_8));
			result.add(new RemoteModels.BuildingPlan(operation,
				roles.get(i).equals("citizen") ? "home"
					: roles.get(i).equals("deliveryman") ? "courier" : roles.get(i),
				anchor, catalog.packName(), path + "1.blueprint", sha(hashes.toString()),
				RotationMirror.NONE, envelope, 1));
		}
		return List.copyOf(result);
	}

	/**
	 * Returns the lowercase hex SHA-256 of the UTF-8 text, 64 characters; SHA-256 is a required
	 * algorithm on every Java platform, so the catch is not expected to run.
	 */
	static String sha(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
