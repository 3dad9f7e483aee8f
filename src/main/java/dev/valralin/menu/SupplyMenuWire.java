/*
 * Flattens a menu snapshot into one CompoundTag for the client screen. It writes the colony id,
 * name and problem text, then page numbers and has-next flags for the hut, district and route
 * lists under short keys, then one compound row per entry in each list. Routes also include their
 * full item stack and a ready-made display name.
 */
package dev.valralin.menu;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Converts a menu snapshot into NBT for the client screen. */
public final class SupplyMenuWire {
    private SupplyMenuWire() {
    }

    public static CompoundTag write(SupplyMenuModels.MenuSnapshot snapshot, HolderLookup.Provider registry) {
        CompoundTag data = new CompoundTag();
        data.putInt("colony", snapshot.colony());
        data.putString("name", snapshot.name());
        data.putString("problem", snapshot.problem());
        // Short keys: hp, dp and rp hold the current hut, district and route page, and hn, dn and
        // rn say whether a next page exists.
        data.putInt("hp", snapshot.huts().page());
        data.putBoolean("hn", snapshot.huts().hasNext());
        data.putInt("dp", snapshot.districts().page());
        data.putBoolean("dn", snapshot.districts().hasNext());
        data.putInt("rp", snapshot.routes().page());
        data.putBoolean("rn", snapshot.routes().hasNext());
        ListTag huts = new ListTag();
        for (SupplyMenuModels.HutRow row : snapshot.huts().rows()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", row.position().asLong());
            tag.putString("name", row.name());
            tag.putString("district", row.district());
            tag.putString("status", row.status());
            tag.putBoolean("eligible", row.eligible());
            huts.add(tag);
        }
        data.put("huts", huts);
        ListTag districts = new ListTag();
        for (SupplyMenuModels.DistrictRow row : snapshot.districts().rows()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", row.id());
            tag.putString("name", row.name());
            tag.putString("status", row.status());
            tag.putInt("huts", row.huts());
            tag.putBoolean("paused", row.paused());
            districts.add(tag);
        }
        data.put("districts", districts);
        ListTag routes = new ListTag();
        for (SupplyMenuModels.RouteRow row : snapshot.routes().rows()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", row.id());
            tag.putString("source", row.source());
            tag.putString("destination", row.destination());
            // The item is saved through the registry lookup so that the full stack can be rebuilt
            // on the client.
            tag.put("item", row.item().save(registry));
            // The display name is resolved on the server and passed through SupplyMenuModels.text,
            // so the screen needs no lookup to show it.
            tag.putString("itemName", SupplyMenuModels.text(row.item().getHoverName().getString()));
            tag.putInt("target", row.target());
            tag.putInt("reserve", row.reserve());
            tag.putInt("batch", row.batch());
            tag.putBoolean("paused", row.paused());
            tag.putBoolean("disabled", row.disabled());
            tag.putString("status", row.status());
            tag.putInt("cargo", row.cargo());
            tag.putInt("seconds", row.seconds());
            tag.putLong("delivered", row.delivered());
            routes.add(tag);
        }
        data.put("routes", routes);
        return data;
    }
}
