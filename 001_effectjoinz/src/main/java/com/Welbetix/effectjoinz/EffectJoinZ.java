/*
 * Plays a configurable sound, particle burst and fireworks for a player shortly after they join,
 * and cancels firework damage to them while that is happening. onEnable loads config.yml and
 * messages.yml, then registers this object as both the event listener and the executor of
 * /effectjoinz. A join records the player in recentJoiners for a protection window and schedules
 * the three effects after a delay. The damage handler reads recentJoiners and joinFireworks to
 * decide whether to cancel firework damage. The command handler can reload both files or replay
 * the join handler for the sender.
 */
package com.Welbetix.effectjoinz;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EffectJoinZ extends JavaPlugin implements Listener, CommandExecutor {
    
    /**
     * Cached reference to the plugin config; after reloadConfig it must be fetched again, as the
     * reload command does.
     */
    private FileConfiguration config;
    private FileConfiguration messages;
    private Random random = new Random();
    /**
     * Maps a player to the join event that added them, so the removal timer can remove only the
     * entry its own join created.
     */
    private Map<UUID, PlayerJoinEvent> recentJoiners = new HashMap<>();
    /**
     * Fireworks spawned by createFirework, each kept for 100 ticks so the damage handler can
     * recognise it.
     */
    private Set<Firework> joinFireworks = new HashSet<>();
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = getConfig();
        
        // Creating the file before loading means a first start reads the defaults; if creation
        // fails, messages is empty and getMessage returns its fallback text for every key.
        createMessagesFile();
        loadMessages();
        
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("effectjoinz").setExecutor(this);
        
        getLogger().info("EffectJoinZ has been enabled! Join effects are now active.");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("EffectJoinZ has been disabled!");
    }
    
    /**
     * Writes default texts only when messages.yml is absent, so an existing file is never touched
     * and any key it lacks falls back in getMessage.
     */
    private void createMessagesFile() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            try {
                messagesFile.getParentFile().mkdirs();
                messagesFile.createNewFile();
                
                FileConfiguration messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
                
                messagesConfig.set("reload_success", "&aEffectJoinZ configuration reloaded successfully!");
                messagesConfig.set("no_permission", "&cYou don't have permission to use this command!");
                messagesConfig.set("player_only", "&cThis command can only be used by players!");
                messagesConfig.set("effects_triggered", "&aJoin effects have been triggered!");
                messagesConfig.set("unknown_command", "&cUnknown command! Use /effectjoinz for help.");
                messagesConfig.set("help_header", "&6EffectJoinZ Commands:");
                messagesConfig.set("help_reload", "&e/effectjoinz reload - Reload configuration");
                messagesConfig.set("help_test", "&e/effectjoinz test - Test join effects");
                
                messagesConfig.save(messagesFile);
            } catch (IOException e) {
                getLogger().severe("Could not create messages.yml file!");
            }
        }
    }
    
    private void loadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }
    
    /**
     * Turns '&' colour codes into chat colours; a missing key such as "foo" yields a red "Message
     * not found: foo" instead of null.
     */
    private String getMessage(String key) {
        String message = messages.getString(key, "&cMessage not found: " + key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // With effects disabled nothing is recorded or scheduled, so the player also gets no
        // firework damage protection.
        if (!config.getBoolean("effects.enabled", true)) return;
        
        recentJoiners.put(player.getUniqueId(), event);
        // Protection length in ticks; the default of 100 is five seconds at the normal 20 ticks
        // per second.
        long protectionTime = config.getLong("fireworks.damage_protection_time", 100L);
        new BukkitRunnable() {
            @Override
            public void run() {
                // The two-argument remove skips the entry if a newer join replaced it: joins at
                // tick 0 and tick 50 with a 100-tick window keep the player protected until tick
                // 150, not 100.
                recentJoiners.remove(player.getUniqueId(), event);
            }
        }.runTaskLater(this, protectionTime);
        
        // Each toggle is read when the task runs after effects.delay ticks (default 20), so a
        // reload during that delay takes effect.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (config.getBoolean("sound.enabled", true)) {
                    playJoinSound(player);
                }
                
                if (config.getBoolean("particles.enabled", true)) {
                    spawnJoinParticles(player);
                }
                
                if (config.getBoolean("fireworks.enabled", true)) {
                    launchJoinFirework(player);
                }
            }
        }.runTaskLater(this, config.getLong("effects.delay", 20L));
    }
    
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getDamager() instanceof Firework)) return;
        
        Player player = (Player) event.getEntity();
        Firework firework = (Firework) event.getDamager();
        
        // Damage is cancelled for any player hit by one of this plugin's fireworks, and for a
        // recent joiner hit by any firework.
        if (joinFireworks.contains(firework) || recentJoiners.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    private void playJoinSound(Player player) {
        List<String> sounds = config.getStringList("sound.types");
        if (sounds.isEmpty()) return;
        
        // One sound name is picked at random from the list on each join; an empty list plays
        // nothing.
        String soundName = sounds.get(random.nextInt(sounds.size()));
        float volume = (float) config.getDouble("sound.volume", 1.0);
        float pitch = (float) config.getDouble("sound.pitch", 1.0);
        
        try {
            // A name not matching a Sound constant throws IllegalArgumentException, which is
            // logged and the sound is skipped.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            // Broadcast plays the sound at the joiner's location for every online player;
            // otherwise only the joiner hears it.
            if (config.getBoolean("sound.broadcast", false)) {
                for (Player p : getServer().getOnlinePlayers()) {
                    p.playSound(player.getLocation(), sound, volume, pitch);
                }
            } else {
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound: " + soundName);
        }
    }
    
    private void spawnJoinParticles(Player player) {
        // Captured once, one block above the feet, so the particles stay where the player joined
        // even if they move.
        Location loc = player.getLocation().add(0, 1, 0);
        List<String> particleTypes = config.getStringList("particles.types");
        if (particleTypes.isEmpty()) return;
        
        String particleName = particleTypes.get(random.nextInt(particleTypes.size()));
        // count is spread over the run: count / 20 particles per tick, so 50 gives 2 per tick and
        // 120 over the default 60 ticks, while any count below 20 gives none.
        int count = config.getInt("particles.count", 50);
        double spread = config.getDouble("particles.spread", 2.0);
        
        try {
            Particle particle = Particle.valueOf(particleName.toUpperCase());
            
            // Particles that need extra data are refused here because the spawn call below passes
            // none.
            if (particle.getDataType() != Void.class) {
                getLogger().warning("Particle " + particleName + " requires additional data and cannot be used. Please remove it from config.");
                return;
            }
            
            new BukkitRunnable() {
                int ticks = 0;
                
                @Override
                public void run() {
                    // Duration is re-read every tick; the timer cancels itself once ticks reaches
                    // it.
                    if (ticks >= config.getInt("particles.duration", 60)) {
                        this.cancel();
                        return;
                    }
                    
                    for (int i = 0; i < count / 20; i++) {
                        // Each particle lands within spread/2 of the centre horizontally and up to
                        // two blocks above it.
                        double x = loc.getX() + (random.nextDouble() - 0.5) * spread;
                        double y = loc.getY() + random.nextDouble() * 2;
                        double z = loc.getZ() + (random.nextDouble() - 0.5) * spread;
                        
                        Location particleLoc = new Location(loc.getWorld(), x, y, z);
                        try {
                            loc.getWorld().spawnParticle(particle, particleLoc, 1, 0, 0, 0, 0);
                        } catch (IllegalArgumentException e) {
                            // One failed spawn stops the whole timer rather than only that
                            // particle.
                            this.cancel();
                            return;
                        }
                    }
                    
                    ticks++;
                }
            }.runTaskTimer(this, 0L, 1L);
            
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid particle: " + particleName);
        }
    }
    
    private void launchJoinFirework(Player player) {
        Location loc = player.getLocation();
        Location finalLoc = loc;
        
        if (config.getBoolean("fireworks.use_safe_location", true)) {
            finalLoc = findSafeFireworkLocation(loc);
        }
        
        final Location fireworkLoc = finalLoc;
        // Fireworks are staggered 10 ticks apart, so an amount of 3 fires at ticks 0, 10 and 20,
        // all at the same spot.
        int amount = config.getInt("fireworks.amount", 1);
        
        for (int i = 0; i < amount; i++) {
            final int delay = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    createFirework(fireworkLoc);
                }
            }.runTaskLater(this, delay * 10L);
        }
    }
    
    /**
     * A spot is safe when every block from 1 to min_height above it is air; if something solid
     * sits higher, within the indoors scan, allow_indoors decides.
     */
    private boolean isSafeForFireworks(Location loc) {
        int minHeight = config.getInt("fireworks.min_height", 10);
        
        for (int y = 1; y <= minHeight; y++) {
            // Any kind of air counts as clear. The whole column from 1 to min_height blocks
            // above must be air.
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (!block.getType().isAir()) {
                return false;
            }
        }
        
        // Example: with min_height 10 and a roof 15 blocks up, the column passes but the spot
        // counts as indoors, so with the default allow_indoors of false it is rejected.
        if (isPlayerIndoors(loc)) {
            return config.getBoolean("fireworks.allow_indoors", false);
        }
        
        return true;
    }
    
    private boolean isPlayerIndoors(Location loc) {
        // Scans at most 50 blocks and never past the world's top; at or above the top the loop
        // does not run and the spot counts as outdoors.
        int maxCheck = Math.min(50, loc.getWorld().getMaxHeight() - loc.getBlockY());
        
        for (int y = 1; y <= maxCheck; y++) {
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (!block.getType().isAir()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the player's own spot if safe, else the first safe offset in a square of side 2 ×
     * search_radius + 1 at the same height, else a point fallback_height blocks up that is not
     * checked.
     */
    private Location findSafeFireworkLocation(Location playerLoc) {
        if (isSafeForFireworks(playerLoc)) {
            return playerLoc.clone();
        }
        
        int searchRadius = config.getInt("fireworks.search_radius", 5);
        
        // The scan runs from the negative x and z corner, so the result is the first safe spot in
        // that order, not the nearest; the default radius 5 tests 121 spots.
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int z = -searchRadius; z <= searchRadius; z++) {
                Location testLoc = playerLoc.clone().add(x, 0, z);
                if (isSafeForFireworks(testLoc)) {
                    return testLoc;
                }
            }
        }
        
        int fallbackHeight = config.getInt("fireworks.fallback_height", 20);
        return playerLoc.clone().add(0, fallbackHeight, 0);
    }
    
    private void createFirework(Location loc) {
        // Phasing mode spawns no entity at all, only particles and a sound, so nothing can be
        // damaged.
        if (config.getBoolean("fireworks.phase_through_blocks", false)) {
            createPhasingFirework(loc);
            return;
        }
        
        Firework firework = loc.getWorld().spawn(loc.clone().add(0, 1, 0), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        
        Color[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.PURPLE, Color.ORANGE, Color.WHITE};
        // The two colours are drawn independently and may be the same.
        Color color1 = colors[random.nextInt(colors.length)];
        Color color2 = colors[random.nextInt(colors.length)];
        
        FireworkEffect.Type[] types = FireworkEffect.Type.values();
        FireworkEffect.Type type = types[random.nextInt(types.length)];
        
        FireworkEffect effect = FireworkEffect.builder()
            .with(type)
            .withColor(color1)
            .withFade(color2)
            .flicker(random.nextBoolean())
            .trail(random.nextBoolean())
            .build();
            
        meta.addEffect(effect);
        // Power comes from config with a default of 1.
        meta.setPower(config.getInt("fireworks.power", 1));
        firework.setFireworkMeta(meta);
        
        // Tracking for a fixed 100 ticks is separate from damage_protection_time and lets the
        // damage handler cancel this rocket's explosion damage.
        joinFireworks.add(firework);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                joinFireworks.remove(firework);
            }
        }.runTaskLater(this, 100L);
    }
    
    private void createPhasingFirework(Location loc) {
        Location spawnLoc = loc.clone();
        
        // Looks upward for the first air block within 50 blocks and centres on it; if none is
        // found the given location is used unchanged.
        for (int y = 1; y <= 50; y++) {
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (block.getType().isAir()) {
                spawnLoc = block.getLocation().add(0.5, 0, 0.5);
                break;
            }
        }
        
        final Location finalSpawnLoc = spawnLoc;
        
        new BukkitRunnable() {
            @Override
            public void run() {
                // After 20 ticks, 50 random points within a 4-block cube each get one flame and
                // three sparks, followed by an explosion particle and blast sound at the centre.
                for (int i = 0; i < 50; i++) {
                    double x = finalSpawnLoc.getX() + (random.nextDouble() - 0.5) * 4;
                    double y = finalSpawnLoc.getY() + (random.nextDouble() - 0.5) * 4;
                    double z = finalSpawnLoc.getZ() + (random.nextDouble() - 0.5) * 4;
                    
                    Location particleLoc = new Location(finalSpawnLoc.getWorld(), x, y, z);
                    finalSpawnLoc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0, 0, 0.05);
                    finalSpawnLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, particleLoc, 3, 0, 0, 0, 0.1);
                }
                
                finalSpawnLoc.getWorld().spawnParticle(Particle.EXPLOSION, finalSpawnLoc, 3);
                finalSpawnLoc.getWorld().playSound(finalSpawnLoc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.0f);
            }
        }.runTaskLater(this, 20L);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked first, so even the help text is hidden from senders without
        // effectjoinz.admin.
        if (!sender.hasPermission("effectjoinz.admin")) {
            sender.sendMessage(getMessage("no_permission"));
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage(getMessage("help_header"));
            sender.sendMessage(getMessage("help_reload"));
            sender.sendMessage(getMessage("help_test"));
            return true;
        }
        
        // Lower-casing makes subcommands case-insensitive.
        switch (args[0].toLowerCase()) {
            case "reload":
                reloadConfig();
                // reloadConfig replaces the plugin's config object, so the cached field is
                // reassigned; messages.yml is re-read but not recreated if it was deleted.
                config = getConfig();
                loadMessages();
                sender.sendMessage(getMessage("reload_success"));
                break;
            case "test":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // The test event is passed straight to the handler, not fired through the
                    // server, so other listeners never see it, yet it still honours
                    // effects.enabled and grants damage protection.
                    PlayerJoinEvent testEvent = new PlayerJoinEvent(player, "§7Test join message");
                    onPlayerJoin(testEvent);
                    sender.sendMessage(getMessage("effects_triggered"));
                } else {
                    sender.sendMessage(getMessage("player_only"));
                }
                break;
            default:
                sender.sendMessage(getMessage("unknown_command"));
                break;
        }
        
        // Returning true in every case stops the server from printing the command's usage text.
        return true;
    }
}
