package com.fenlalix.runtime;

/**
 * Where a death happened: the dimension id and the block position.
 */
public final class DeathLocation {
    private final String dimension;
    private final int x;
    private final int y;
    private final int z;

    public DeathLocation(String dimension, int x, int y, int z) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String dimension() {
        return this.dimension;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public int z() {
        return this.z;
    }

    /**
     * One short line for the checklist header, for example "minecraft:overworld 10 64 -20".
     */
    public String compact() {
        return this.dimension + " " + this.x + " " + this.y + " " + this.z;
    }
}
