// Stand-in for the Bukkit API (no registry here serves it): an online player; an op has every permission.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;

    public Player(String name, Location location) {
        this.name = name;
        uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        teleport(location);
    }

    public String getName() {
        return name;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound " + sound + " at " + location + " to " + name + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void sendMessage(String message) {
        print("message to " + name + ": " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // True only for ops, whereas Bukkit also grants a non-op any permission whose default
        // allows it.
        return location.getWorld().getServer().isOp(name);
    }
}
