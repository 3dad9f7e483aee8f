/*
 * Works out which four citizens found a remote development and what job each takes. Legacy
 * requests derive roles from the selection order and the approved party's entity ids, while the
 * free policies use the roster stored in the development data as is. member, citizenIds and
 * mayorId build on resolve. validate checks rosters built elsewhere or read back by load, and
 * validatePolicy adds the policy's production role on top of it.
 */
package dev.valralin.remote;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class FoundingRoster {
    private FoundingRoster() {
    }

    public enum Policy { LEGACY_SELECTED, FREE_FOUR_V1, RESOURCE_FOUR_V2 }

    public enum Role {
        MAYOR,
        BUILDER,
        COURIER,
        FORESTER,
        PRODUCER
    }

    public record Member(Role role, int citizenId, UUID entityId) {
        /**
         * Citizen ids must be positive, which lets mayorId use 0 to mean that no mayor was found.
         */
        public Member {
            Objects.requireNonNull(role);
            Objects.requireNonNull(entityId);
            if (citizenId <= 0) throw new IllegalArgumentException("Invalid founder identity");
        }
    }

    public static boolean free(RemoteModels.SiteRequest request) {
        return request.foundingPolicy() != Policy.LEGACY_SELECTED;
    }

    public static Role productionRole(RemoteModels.SiteRequest request) {
        return request.foundingPolicy() == Policy.RESOURCE_FOUR_V2 ? Role.PRODUCER : Role.FORESTER;
    }

    /**
     * On top of validate, the roster must hold the policy's production role, so a RESOURCE_FOUR_V2
     * roster with a forester instead of a producer is rejected.
     */
    static void validatePolicy(RemoteModels.SiteRequest request, List<Member> roster) {
        validate(roster);
        if (roster.stream().noneMatch(m -> m.role() == productionRole(request))) {
            throw new IllegalArgumentException("Founder role does not match founding policy");
        }
    }

    /**
     * True for both free policies and for a legacy party of five. FoundingSupplies uses it to
     * decide whether each forester also gets a hoe.
     */
    public static boolean warehouseFirst(RemoteModels.Development development) {
        return free(development.draft().request())
                || development.draft().request().citizenIds().size() == 5;
    }

    /**
     * Legacy rosters are rebuilt on each call. Ids missing from the approved party are skipped,
     * and the result is not run through validate. Example: ids [7,3,9,4,5] with mayor 7 give
     * workers [3,9,4,5], so 3 builds, 5 is courier, and 9 and 4 are foresters. With [7,3,9,4]
     * there are only three workers, so there is no courier and there are two foresters.
     */
    public static List<Member> resolve(RemoteDevelopmentData data, UUID development) {
        var record = data.find(development).orElseThrow();
        RemoteModels.SiteRequest request = record.draft().request();
        if (free(request)) return data.founderRoster(development);
        var party = data.approvedParty(development);
        var workers = request.citizenIds().stream()
                .filter(id -> id != request.mayorId()).toList();
        var result = new ArrayList<Member>();
        // Legacy parties derive roles from selection order: first worker builds, the last of four couriers.
        for (int id : request.citizenIds()) {
            if (!party.containsKey(id)) continue;
            result.add(new Member(
                    id == request.mayorId() ? Role.MAYOR
                            : id == workers.getFirst() ? Role.BUILDER
                            : workers.size() == 4 && id == workers.getLast() ? Role.COURIER
                            : Role.FORESTER,
                    id,
                    party.get(id)));
        }
        return List.copyOf(result);
    }

    public static Optional<Member> member(RemoteDevelopmentData data, UUID development, Role role) {
        return resolve(data, development).stream()
                .filter(member -> member.role() == role).findFirst();
    }

    /**
     * Legacy requests return the selection itself, including any citizen that resolve skips for
     * lacking a party entry.
     */
    public static List<Integer> citizenIds(RemoteDevelopmentData data, UUID development) {
        RemoteModels.SiteRequest request =
                data.find(development).orElseThrow().draft().request();
        return free(request)
                ? resolve(data, development).stream().map(Member::citizenId).toList()
                : request.citizenIds();
    }

    /**
     * Legacy requests report the selected mayor without checking the approved party.
     */
    public static int mayorId(RemoteDevelopmentData data, UUID development) {
        RemoteModels.SiteRequest request =
                data.find(development).orElseThrow().draft().request();
        return free(request)
                ? member(data, development, Role.MAYOR).map(Member::citizenId).orElse(0)
                : request.mayorId();
    }

    /**
     * Needs exactly four members with distinct roles, citizen ids and entity ids. Three of them
     * must be mayor, builder and courier, so the fourth is forester or producer. Returns a new
     * list sorted by Role declaration order, not the input order.
     */
    static List<Member> validate(List<Member> roster) {
        Set<Role> roles = roster.stream().map(Member::role).collect(Collectors.toSet());
        if (!roles.containsAll(Set.of(Role.MAYOR, Role.BUILDER, Role.COURIER))
                || roster.size() != 4
                || roster.stream().map(Member::role).distinct().count() != 4
                || roster.stream().map(Member::citizenId).distinct().count() != 4
                || roster.stream().map(Member::entityId).distinct().count() != 4) {
            throw new IllegalArgumentException("Four distinct founding roles and identities required");
        }
        return roster.stream().sorted(Comparator.comparing(Member::role)).toList();
    }

    /**
     * Writes members in list order without checking them. load finds the list only under a parent
     * tag's founderRoster key, so callers must store it there.
     */
    static net.minecraft.nbt.ListTag save(List<Member> roster) {
        var list = new net.minecraft.nbt.ListTag();
        for (Member member : roster) {
            var tag = new net.minecraft.nbt.CompoundTag();
            tag.putString("role", member.role().name());
            tag.putInt("citizen", member.citizenId());
            tag.putUUID("entity", member.entityId());
            list.add(tag);
        }
        return list;
    }

    /**
     * Needs a founderRoster list of exactly four compounds, each with role, citizen and entity. An
     * unknown role name or a non-positive citizen id also ends in IllegalArgumentException, thrown
     * from Role.valueOf or Member, before validate checks the roster as a whole.
     */
    static List<Member> load(net.minecraft.nbt.CompoundTag tag) {
        if (!tag.contains("founderRoster", net.minecraft.nbt.Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Invalid founder roster");
        }
        var raw = tag.getList("founderRoster", net.minecraft.nbt.Tag.TAG_COMPOUND);
        if (raw.size() != 4) throw new IllegalArgumentException("Incomplete founder roster");
        var result = new ArrayList<Member>();
        for (var value : raw) {
            var member = (net.minecraft.nbt.CompoundTag) value;
            if (!member.contains("role", net.minecraft.nbt.Tag.TAG_STRING)
                    || !member.contains("citizen", net.minecraft.nbt.Tag.TAG_INT)
                    || !member.hasUUID("entity")) throw new IllegalArgumentException("Invalid founder receipt");
            result.add(new Member(Role.valueOf(member.getString("role")),
                    member.getInt("citizen"), member.getUUID("entity")));
        }
        return validate(result);
    }
}
