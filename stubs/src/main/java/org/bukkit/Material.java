// Stand-in for the Bukkit API (no registry here serves it): block types.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, GLASS;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }
}
