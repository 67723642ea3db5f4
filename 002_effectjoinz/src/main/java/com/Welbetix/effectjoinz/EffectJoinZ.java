/*
 * Plays a sound, a particle swirl and fireworks when a player joins a Bukkit server, and cancels
 * firework damage to those players. onPlayerJoin records the join and schedules the effects to run
 * after a delay. The damage handler reads two shared collections, recentJoiners and joinFireworks,
 * which later scheduled tasks empty again. A launch point for fireworks is chosen by scanning
 * block columns for open air, and real rockets can be replaced by a particle burst. The command
 * reloads config.yml and messages.yml or replays the join path for the sender.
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

/**
 * One instance acts as the plugin, the event listener and the command executor, so onEnable
 * registers it with itself for both roles.
 */
public class EffectJoinZ extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Cached reference that the reload command reassigns; scheduled tasks read this field when
     * they run, so they see values loaded after the join that scheduled them.
     */
    private FileConfiguration config;
    /**
     * Null until loadMessages runs in onEnable; getMessage depends on it.
     */
    private FileConfiguration messages;
    private Random random = new Random();
    /**
     * Stores the join event itself rather than a timestamp, so each expiry task can remove only
     * the entry it created, using the two-argument remove.
     */
    private Map<UUID, PlayerJoinEvent> recentJoiners = new HashMap<>();
    /**
     * Rocket entities spawned by createFirework, each dropped again 100 ticks after it was
     * spawned.
     */
    private Set<Firework> joinFireworks = new HashSet<>();

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        // Read after saveDefaultConfig, so on a first run the bundled defaults are already on
        // disk.
        config = getConfig();
        
        // Create messages file
        createMessagesFile();
        // Must follow createMessagesFile so the first run reads the freshly written defaults; if
        // creation failed, every lookup falls back to the placeholder in getMessage.
        loadMessages();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register command
        getCommand("effectjoinz").setExecutor(this);
        
        getLogger().info("EffectJoinZ has been enabled! Join effects are now active.");
    }

    @Override
    public void onDisable() {
        getLogger().info("EffectJoinZ has been disabled!");
    }

    /**
     * Writes default texts only when messages.yml is absent, so edits made by admins survive
     * restarts; mkdirs covers a data folder that does not exist yet.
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
     * A missing key yields a red placeholder naming the key; '&' codes become colour codes, so
     * "&aDone" is shown as green "Done".
     */
    private String getMessage(String key) {
        String message = messages.getString(key, "&cMessage not found: " + key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Also called directly by the test command with an event it builds itself. When effects are
     * disabled, nothing is recorded, so no damage protection applies either.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check if effects are enabled
        if (!config.getBoolean("effects.enabled", true)) {
            return;
        }
        
        // Add player to recent joiners for damage protection
        recentJoiners.put(player.getUniqueId(), event);
        
        // Remove from recent joiners after configured time, unless a later join has replaced this one
        long protectionTime = config.getLong("fireworks.damage_protection_time", 100);
        // Protection time is in ticks, default 100, which is five seconds at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Example: a join at tick 0 and a rejoin at tick 60 replace the entry; the first
                // task at tick 100 finds a different event and leaves it, and the second task
                // removes it at tick 160.
                recentJoiners.remove(player.getUniqueId(), event);
            }
        }.runTaskLater(this, protectionTime);
        
        // Schedule effects with delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Each toggle is read when the task runs, after effects.delay ticks (default 20),
                // not at join time.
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
        }.runTaskLater(this, config.getLong("effects.delay", 20));
    }
    
    /**
     * Cancels firework damage to a player when the rocket is one of ours or when the player is
     * still inside the protection window; during that window it also cancels damage from any other
     * firework.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getDamager() instanceof Firework)) return;
        
        Player player = (Player) event.getEntity();
        Firework firework = (Firework) event.getDamager();
        
        // Check if this is a join firework or if player recently joined
        if (joinFireworks.contains(firework) || recentJoiners.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Picks one name at random from sound.types; an empty list plays nothing. Names are
     * upper-cased before lookup, and a name with no matching constant is only logged. With
     * broadcast on, every online player hears it at the joiner's position.
     */
    private void playJoinSound(Player player) {
        List<String> sounds = config.getStringList("sound.types");
        if (sounds.isEmpty()) return;
        
        String soundName = sounds.get(random.nextInt(sounds.size()));
        float volume = (float) config.getDouble("sound.volume", 1.0);
        float pitch = (float) config.getDouble("sound.pitch", 1.0);
        
        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            
            if (config.getBoolean("sound.broadcast", false)) {
                // Play sound for all players
                for (Player p : getServer().getOnlinePlayers()) {
                    p.playSound(player.getLocation(), sound, volume, pitch);
                }
            } else {
                // Play sound only for joining player
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound: " + soundName);
        }
    }
    
    /**
     * The centre is captured once, one block above the feet, so the swirl stays where the player
     * joined. An empty type list or an unknown name spawns nothing.
     */
    private void spawnJoinParticles(Player player) {
        Location loc = player.getLocation().add(0, 1, 0);
        List<String> particleTypes = config.getStringList("particles.types");
        if (particleTypes.isEmpty()) return;
        
        String particleName = particleTypes.get(random.nextInt(particleTypes.size()));
        int count = config.getInt("particles.count", 50);
        double spread = config.getDouble("particles.spread", 2.0);
        
        try {
            Particle particle = Particle.valueOf(particleName.toUpperCase());
            
            // Create particle effect around player
            new BukkitRunnable() {
                // Counts how many times the timer has run; the timer runs every tick starting
                // immediately.
                int ticks = 0;
                
                @Override
                public void run() {
                    // Duration is re-read on each tick, so a reload can shorten or extend a swirl
                    // that is already running.
                    if (ticks >= config.getInt("particles.duration", 60)) {
                        cancel();
                        return;
                    }
                    
                    // Integer division spreads the count over ticks: 50 gives 2 particles per
                    // tick, or 120 over the default 60 ticks, and any count below 20 gives none.
                    for (int i = 0; i < count / 20; i++) {
                        // Horizontal offsets fall within half the spread on either side, while the
                        // height rises from 0 to 2 blocks above the centre.
                        double x = loc.getX() + (random.nextDouble() - 0.5) * spread;
                        double y = loc.getY() + random.nextDouble() * 2;
                        double z = loc.getZ() + (random.nextDouble() - 0.5) * spread;
                        
                        Location particleLoc = new Location(loc.getWorld(), x, y, z);
                        loc.getWorld().spawnParticle(particle, particleLoc, 1, 0, 0, 0, 0);
                    }
                    
                    ticks++;
                }
            }.runTaskTimer(this, 0L, 1L);
            
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid particle: " + particleName);
        }
    }
    
    /**
     * The launch point is chosen once and shared by every rocket; rockets go off 10 ticks apart,
     * so an amount of 3 fires at ticks 0, 10 and 20, and an amount of zero or less fires none.
     */
    private void launchJoinFirework(Player player) {
        // Check for safe location to spawn firework
        Location loc = player.getLocation();
        Location finalLoc = loc;
        
        if (config.getBoolean("fireworks.use_safe_location", true)) {
            finalLoc = findSafeFireworkLocation(loc);
        }
        
        // A second variable is needed because finalLoc is reassigned and so cannot be captured by
        // the anonymous runnable.
        Location fireworkLoc = finalLoc; // Effectively final for the runnable
        
        int amount = config.getInt("fireworks.amount", 1);
        for (int i = 0; i < amount; i++) {
            final int delay = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    createFirework(fireworkLoc);
                }
            }.runTaskLater(this, delay * 10L); // 10 ticks delay between fireworks
        }
    }
    
    /**
     * Requires every block from 1 to min_height above to be air; any non-air block such as glass
     * counts as blocking. Example with min_height 10 and a roof at 15: the first loop passes, the
     * indoor check finds the roof, and the result is allow_indoors, false by default.
     */
    private boolean isSafeForFireworks(Location loc) {
        // Check if there's enough space above for firework to fly
        int minHeight = config.getInt("fireworks.min_height", 10);
        
        // Every block from 1 to min_height above must be air. After that, a roof further up makes
        // the result depend on allow_indoors.
        for (int y = 1; y <= minHeight; y++) {
            // Offsets are taken from the block containing the location, so fractional coordinates
            // are floored.
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (!block.getType().isAir()) {
                return false;
            }
        }
        
        // Check if player is indoors (has solid blocks above)
        if (isPlayerIndoors(loc)) {
            return config.getBoolean("fireworks.allow_indoors", false);
        }
        
        return true;
    }
    
    /**
     * Scans at most 50 blocks up and no higher than the world limit: at Y 300 with a limit of 320
     * it checks 20 blocks, and at or above the limit it checks none and reports outdoors.
     */
    private boolean isPlayerIndoors(Location loc) {
        // Check if there are solid blocks above the player (indicating indoor location)
        int maxCheck = Math.min(50, loc.getWorld().getMaxHeight() - loc.getBlockY());
        
        for (int y = 1; y <= maxCheck; y++) {
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (!block.getType().isAir()) {
                return true; // Found solid block above, player is indoors
            }
        }
        
        return false; // No solid blocks found above, player is outdoors
    }
    
    /**
     * The square is scanned row by row from the corner at minus radius, so the first column found
     * is the first in that order, not the one nearest the player; a radius of 5 tests up to 121
     * columns, all at the player's own height.
     */
    private Location findSafeFireworkLocation(Location playerLoc) {
        // First try at player location
        if (isSafeForFireworks(playerLoc)) {
            return playerLoc.clone();
        }
        
        // Try nearby locations in a square around the player
        int searchRadius = config.getInt("fireworks.search_radius", 5);
        
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int z = -searchRadius; z <= searchRadius; z++) {
                Location testLoc = playerLoc.clone().add(x, 0, z);
                if (isSafeForFireworks(testLoc)) {
                    return testLoc;
                }
            }
        }
        
        // If no safe location found, launch from high altitude
        return playerLoc.clone().add(0, config.getInt("fireworks.fallback_height", 20), 0);
    }
    
    /**
     * In phasing mode no entity is spawned, so nothing is added to joinFireworks.
     */
    private void createFirework(Location loc) {
        // Check if we want to create a phasing firework (not damage players)
        if (config.getBoolean("fireworks.phase_through_blocks", false)) {
            createPhasingFirework(loc);
            return;
        }
        
        Firework firework = loc.getWorld().spawn(loc.clone().add(0, 1, 0), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        
        // Create random firework effect
        Color[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.PURPLE, Color.ORANGE, Color.WHITE};
        // The two colours are drawn separately and can be the same.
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
        meta.setPower(config.getInt("fireworks.power", 1));
        
        // The meta must be written back to the entity for the effect and power to apply.
        firework.setFireworkMeta(meta);
        
        // Add to tracking set to prevent damage
        joinFireworks.add(firework);
        
        // Remove from tracking after firework explodes (prevents memory leak)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 100 ticks after spawning; after this the damage handler only protects
                // through recentJoiners.
                joinFireworks.remove(firework);
            }
        }.runTaskLater(this, 100L); // Remove after 5 seconds (100 ticks)
    }
    
    /**
     * Makes a burst of particles and a blast sound with no entity, so nothing can cause damage. It
     * fires 20 ticks after the call, on top of effects.delay and the 10-tick stagger, so with
     * defaults the second burst appears 50 ticks after the join.
     */
    private void createPhasingFirework(Location loc) {
        // Create a spectacular visual effect without using actual fireworks that could damage
        
        // Find the first air block above the location
        Location spawnLoc = loc.clone();
        // The search looks for the first air block up to 50 above. If none is found, the burst
        // stays at the given location and is not centred.
        for (int y = 1; y <= 50; y++) {
            // The search starts one block above, so the block at the location itself is never
            // chosen.
            Block block = loc.getBlock().getRelative(0, y, 0);
            if (block.getType().isAir()) {
                // A block's location is its corner; adding 0.5 centres the burst horizontally
                // while the height stays at the bottom of the block.
                spawnLoc = block.getLocation().add(0.5, 0, 0.5); // Center in block
                break;
            }
        }
        
        // Create spectacular particle explosion effect
        final Location finalSpawnLoc = spawnLoc;
        new BukkitRunnable() {
            @Override
            public void run() {
                // Create particle explosion
                for (int i = 0; i < 30; i++) {
                    // Each of the 30 particles is placed up to 2 blocks from the centre on every
                    // axis; the last argument gives them a small speed so they spread outward.
                    double x = finalSpawnLoc.getX() + (random.nextDouble() - 0.5) * 4;
                    double y = finalSpawnLoc.getY() + (random.nextDouble() - 0.5) * 4;
                    double z = finalSpawnLoc.getZ() + (random.nextDouble() - 0.5) * 4;
                    
                    Location particleLoc = new Location(finalSpawnLoc.getWorld(), x, y, z);
                    // Use FIREWORK particle with moving velocity for explosion effect
                    finalSpawnLoc.getWorld().spawnParticle(Particle.FIREWORK, particleLoc, 1, 0, 0, 0, 0.1);
                }
                
                // Play firework sound
                finalSpawnLoc.getWorld().playSound(finalSpawnLoc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.0f);
            }
        }.runTaskLater(this, 20L); // Delay for 1 second
    }

    /**
     * Permission is checked before anything else, including the help text. Returning true in every
     * branch stops Bukkit from printing the command's usage text; only the first argument is read.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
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

        switch (args[0].toLowerCase()) {
            case "reload":
                // reloadConfig creates a new configuration object, so the cached field has to be
                // reassigned; messages are reread from disk but createMessagesFile is not run
                // again.
                reloadConfig();
                config = getConfig();
                loadMessages();
                sender.sendMessage(getMessage("reload_success"));
                break;
            case "test":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    
                    // Create a dummy PlayerJoinEvent for testing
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

        return true;
    }
}
