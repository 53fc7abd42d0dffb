package org.bukkit;

import org.bukkit.block.Block;

import stubs.server.StubWorld;

/** Stand-in for Bukkit's Location: a world and a position. */
public class Location implements Cloneable {
    /**
     * No yaw or pitch is kept, unlike Bukkit's Location.
     */
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public double distanceSquared(Location other) {
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }

    public Block getBlock() { return ((StubWorld) world).getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return "Location{world=" + world + ",x=" + x + ",y=" + y + ",z=" + z + "}"; }
}
