// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.blueprints.v1;

import com.ldtteam.structurize.api.RotationMirror;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A box of block states (palette indices stored [y][z][x]) with optional block entity data and an anchor. */
public class Blueprint {
    private short sizeX, sizeY, sizeZ;
    final List<BlockState> palette = new ArrayList<>();
    private short[][][] structure;
    private CompoundTag[][][] tileEntities;
    private BlockPos primaryOffset;
    private String name, fileName, packName;
    private Path filePath;

    public Blueprint(short sizeX, short sizeY, short sizeZ, HolderLookup.Provider registries) {
        this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
        structure = new short[sizeY][sizeZ][sizeX];
        tileEntities = new CompoundTag[sizeY][sizeZ][sizeX];
        palette.add(Blocks.AIR.defaultBlockState());
    }

    public short getSizeX() { return sizeX; }
    public short getSizeY() { return sizeY; }
    public short getSizeZ() { return sizeZ; }
    public CompoundTag[][][] getTileEntities() { return tileEntities; }

    public BlockState getBlockState(BlockPos pos) { return palette.get(structure[pos.getY()][pos.getZ()][pos.getX()]); }

    public void addBlockState(BlockPos pos, BlockState state) {
        int index = palette.indexOf(state);
        if (index < 0) { index = palette.size(); palette.add(state); }
        structure[pos.getY()][pos.getZ()][pos.getX()] = (short) index;
    }

    /**
     * Here an anchor that was never set gives BlockPos.ZERO, whereas Structurize works it out from
     * the blueprint's anchor block when none is cached.
     */
    public BlockPos getPrimaryBlockOffset() { return primaryOffset == null ? BlockPos.ZERO : primaryOffset; }
    public void setCachePrimaryOffset(BlockPos offset) { primaryOffset = offset; }

    public String getName() { return name; }
    public Blueprint setName(String name) { this.name = name; return this; }
    public String getFileName() { return fileName; }
    public Blueprint setFileName(String fileName) { this.fileName = fileName; return this; }
    public Path getFilePath() { return filePath; }
    public Blueprint setFilePath(Path filePath) { this.filePath = filePath; return this; }
    public String getPackName() { return packName; }
    public Blueprint setPackName(String packName) { this.packName = packName; return this; }

    /** Mirrors along x, then turns clockwise around y; block positions, entities and the anchor move, states keep their facing. */
    public void rotateWithMirror(RotationMirror transform) {
        // Palette states are left unchanged here, unlike Structurize's own rotateWithMirror, which
        // also mirrors and rotates each palette state.
        boolean odd = transform.turns % 2 == 1;
        short nx = odd ? sizeZ : sizeX, nz = odd ? sizeX : sizeZ;
        short[][][] blocks = new short[sizeY][nz][nx];
        CompoundTag[][][] entities = new CompoundTag[sizeY][nz][nx];
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            BlockPos to = transform(transform, x, y, z);
            blocks[y][to.getZ()][to.getX()] = structure[y][z][x];
            entities[y][to.getZ()][to.getX()] = tileEntities[y][z][x];
        }
        BlockPos anchor = getPrimaryBlockOffset();
        primaryOffset = transform(transform, anchor.getX(), anchor.getY(), anchor.getZ());
        structure = blocks; tileEntities = entities; sizeX = nx; sizeZ = nz;
    }

    private BlockPos transform(RotationMirror transform, int x, int y, int z) {
        int sx = sizeX, sz = sizeZ;
        if (transform.mirrored) x = sx - 1 - x;
        for (int i = 0; i < transform.turns; i++) {
            int turned = sz - 1 - z;
            z = x; x = turned;
            int swap = sx; sx = sz; sz = swap;
        }
        return new BlockPos(x, y, z);
    }
}
