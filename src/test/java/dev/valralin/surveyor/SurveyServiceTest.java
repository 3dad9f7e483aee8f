/*
 * Checks SurveyService.candidate, which maps a hut position and an index from 0 to 31 to a search
 * point at the hut's height.
 */
package dev.valralin.surveyor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class SurveyServiceTest {
    private static final BlockPos HUT = new BlockPos(100, 70, -40);

    /**
     * The distance grows by 112 per index from 512. Index 0 is 512 due east (100 + 512 = 612),
     * index 1 lies about 624.2 away and index 2 about 735.8, hence the tolerance of 1. All 32
     * points differ.
     */
    @Test void candidatesSpiralOutwardFromTheHutAtItsHeight() {
        assertEquals(new BlockPos(612, 70, -40), SurveyService.candidate(HUT, 0));
        assertEquals(new BlockPos(-360, 70, 382), SurveyService.candidate(HUT, 1));
        assertEquals(new BlockPos(164, 70, -773), SurveyService.candidate(HUT, 2));
        Set<BlockPos> seen = new HashSet<>();
        for (int i = 0; i < 32; i++) {
            BlockPos p = SurveyService.candidate(HUT, i);
            assertEquals(512 + 112 * i, Math.hypot(p.getX() - HUT.getX(), p.getZ() - HUT.getZ()), 1.0, "candidate " + i);
            assertEquals(HUT.getY(), p.getY());
            assertTrue(seen.add(p), "candidate " + i);
        }
    }

    @Test void onlyThirtyTwoCandidatesExist() {
        // Indexes outside 0 to 31 are rejected.
        assertThrows(IllegalArgumentException.class, () -> SurveyService.candidate(HUT, -1));
        assertThrows(IllegalArgumentException.class, () -> SurveyService.candidate(HUT, 32));
    }
}
