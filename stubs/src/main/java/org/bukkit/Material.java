// Stand-in for the Bukkit API (no registry here serves it): block types.
package org.bukkit;

public enum Material { AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, GLASS }
