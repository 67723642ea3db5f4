// Stand-in for the Bukkit API (no registry here serves it): sound names.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING, ENTITY_FIREWORK_ROCKET_BLAST
}
