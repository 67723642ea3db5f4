// Stand-in for the Bukkit API (no registry here serves it): block types.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, STONE;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }
}
