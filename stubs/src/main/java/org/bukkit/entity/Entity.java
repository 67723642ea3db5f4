// Stand-in for the Bukkit API (no registry here serves it): something in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Entity {
    protected Location location;
    protected UUID uniqueId = UUID.randomUUID();

    public Location getLocation() {
        return location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    protected void print(String line) {
        location.getWorld().getServer().print(line);
    }
}
