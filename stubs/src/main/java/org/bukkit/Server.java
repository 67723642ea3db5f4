// Stand-in for the game server (none can be had here): loads one plug-in by its plugin.yml, holds the
// world, players, scheduler and plugin manager, and runs console lines. Every line it prints is kept in
// output too.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final List<String> output = new ArrayList<>();
    private final World world = new World(this);
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("message to CONSOLE: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Loads the plug-in jar or classes folder and enables it, with its data folder under root/plugins. */
    @SuppressWarnings("unchecked")
    public Server(File pluginFile, File root) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<Object, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new Command());
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin.jar PLUGIN_JAR");
            System.exit(2);
        }
        Server server = new Server(new File(args[0]), new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.run("stop");
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player player = new Player(words[1], new Location(world, 0.5, 64, 0.5));
                // Players go into this map only, not into the world's entity list, unlike Bukkit,
                // where World.getEntities also holds online players.
                players.put(words[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player, words[1] + " joined the game"));
            }
            case "op" -> ops.add(words[1]);
            case "block" -> world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3])).setType(Material.valueOf(words[4].toUpperCase()));
            case "tick" -> scheduler.tick(Integer.parseInt(words[1]));
            case "hit" -> {
                Player player = getPlayer(words[1]);
                Entity firework = null;
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Firework) {
                        firework = entity;
                    }
                }
                if (firework == null) {
                    firework = world.spawn(player.getLocation(), Firework.class);
                }
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(firework, player);
                pluginManager.callEvent(event);
                print("firework damage to " + player.getName() + (event.isCancelled() ? " cancelled" : " not cancelled"));
            }
            case "as" -> dispatch(getPlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> dispatch(console, words);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            print("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Throws for a name that is not online, unlike Bukkit, where getPlayer returns null.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }
}
