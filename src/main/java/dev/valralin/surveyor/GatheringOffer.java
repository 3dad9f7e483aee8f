/*
 * Holds the terms of one gathering expedition. The constructor fixes ticks at 6000 and bread at 2,
 * bounds count to 1–16 and wear to 0–16, and requires zero wear for HAND. load rebuilds the offer
 * from NBT and then requires it to equal the catalog's current offer for that target.
 */
package dev.valralin.surveyor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Terms of a gather/deliver expedition. */
public record GatheringOffer(ResourceLocation target, int count, int ticks, int bread,
        SurveyResource.Tool tool, int wear) {
    public GatheringOffer {
        // A count of 17, a wear of 17, or a HAND offer with wear 4 is rejected.
        if (target == null || tool == null || count < 1 || count > 16 || ticks != 6000 || bread != 2
                || wear < 0 || wear > 16 || (tool == SurveyResource.Tool.HAND && wear != 0)) {
            throw new IllegalArgumentException("Invalid gathering offer");
        }
    }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag(); tag.putString("target", target.toString());
        tag.putInt("count", count); tag.putInt("ticks", ticks); tag.putInt("bread", bread);
        tag.putString("tool", tool.name()); tag.putInt("wear", wear); return tag;
    }
    public static GatheringOffer load(CompoundTag tag) {
        // Missing numeric keys read as 0 and fail the constructor; an unknown tool name makes
        // valueOf throw.
        var offer = new GatheringOffer(ResourceLocation.parse(tag.getString("target")), tag.getInt("count"),
                tag.getInt("ticks"), tag.getInt("bread"), SurveyResource.Tool.valueOf(tag.getString("tool")), tag.getInt("wear"));
        // The comparison uses record equality, so stored terms that differ from what the catalog
        // now produces are rejected.
        if (GatheringCatalog.find(offer.target()).filter(offer::equals).isEmpty()) {
            throw new IllegalArgumentException("Unknown gathering offer");
        }
        return offer;
    }
}
