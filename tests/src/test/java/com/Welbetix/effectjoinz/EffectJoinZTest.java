package com.Welbetix.effectjoinz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each part's built classes, plugin.yml and config.yml, loaded and driven by the stand-in server. */
class EffectJoinZTest {
    @Retention(RetentionPolicy.RUNTIME)
    @ParameterizedTest
    @ValueSource(strings = {"001_effectjoinz", "002_effectjoinz"})
    @interface BothParts {
    }

    /** Effects one tick after a join, fireworks only. */
    private static final String QUIET = "effects: {delay: 1}\nsound: {enabled: false}\nparticles: {enabled: false}\n";

    /**
     * JUnit gives each test a new empty directory, so the plug-in's data folder holds only what
     * that test wrote before start.
     */
    @TempDir
    Path root;
    /**
     * Null until start runs; run, lines and hit all need it.
     */
    Server server;

    private Path dataFile(String name) {
        return root.resolve("plugins/EffectJoinZ").resolve(name);
    }

    /**
     * The data folder is created here because a test may write a file before the plug-in has ever
     * been enabled.
     */
    private void write(String name, String yaml) throws Exception {
        Files.createDirectories(dataFile(name).getParent());
        Files.writeString(dataFile(name), yaml);
    }

    /**
     * A null config leaves config.yml absent, so the plug-in must copy its own default; the
     * classes path is relative to the working directory, so each part must already be built into
     * its target/classes.
     */
    private void start(String part, String config) throws Exception {
        if (config != null) {
            write("config.yml", config);
        }
        server = new Server(new File("../" + part + "/target/classes"), root.toFile());
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            server.run(line);
        }
    }

    private List<String> lines(String prefix) {
        return server.output.stream().filter(line -> line.startsWith(prefix)).toList();
    }

    /**
     * Server.run prints the damage verdict as the last line of a hit, so the last output line is
     * that verdict.
     */
    private String hit(String name) throws Exception {
        run("hit " + name);
        return server.output.get(server.output.size() - 1);
    }

    @BothParts
    void enableWritesTheDefaultFilesAndRegistersTheCommand(String part) throws Exception {
        // Nothing is written first, so both data files must come from the plug-in itself.
        start(part, null);
        assertEquals(Files.readString(Path.of("..", part, "src/main/resources/config.yml")),
                Files.readString(dataFile("config.yml")));
        assertTrue(Files.readString(dataFile("messages.yml")).contains("effects_triggered:"));
        assertEquals(List.of("INFO [EffectJoinZ] EffectJoinZ has been enabled! Join effects are now active."), server.output);
        // Traced: index 0 is the enable log, the bare console command prints three lines to the
        // console at indexes 1 to 3, and stop puts the disable log at index 4.
        run("effectjoinz", "stop");
        assertEquals(3, lines("message to CONSOLE: ").size());
        assertEquals("INFO [EffectJoinZ] EffectJoinZ has been disabled!", server.output.get(4));
    }

    @BothParts
    void joinPlaysSoundThenParticlesAndFireworks(String part) throws Exception {
        start(part, """
                effects: {delay: 5}
                sound: {types: [block_note_block_pling], volume: 0.5, pitch: 2.0}
                particles: {types: [FLAME], count: 60, duration: 4}
                fireworks: {amount: 2, power: 3}
                """);
        // With delay 5, four ticks after the join leave only the enable line; the fifth brings the
        // sound, and the lower-case name in the config must still match the sound.
        run("join Steve", "tick 4");
        assertEquals(1, server.output.size());
        run("tick 1");
        assertEquals(List.of("sound BLOCK_NOTE_BLOCK_PLING at 0.50 64.00 0.50 to Steve volume 0.5 pitch 2.0"), lines("sound"));
        run("tick 1");
        assertEquals(1, lines("firework at").size());
        // Eight more ticks give twelve one-particle FLAME lines but still one firework; the second
        // of the two comes on the next tick, both at height 65, one block above the join point.
        run("tick 8");
        assertEquals(12, lines("particle FLAME count 1 at").size());
        assertEquals(1, lines("firework at").size());
        run("tick 1");
        assertEquals(2, lines("firework at 0.50 65.00 0.50 power 3 effects [").size());

        // After disabling effects and reloading, a later join must print nothing at all, even over
        // 100 ticks.
        write("config.yml", "effects: {enabled: false}\n");
        run("effectjoinz reload");
        server.output.clear();
        run("join Alex", "tick 100");
        assertEquals(List.of(), server.output);
    }

    @BothParts
    void broadcastSoundIsHeardByEveryOnlinePlayer(String part) throws Exception {
        start(part, """
                effects: {delay: 1}
                sound: {types: [ENTITY_PLAYER_LEVELUP], broadcast: true}
                particles: {enabled: false}
                fireworks: {enabled: false}
                """);
        // Alex's own join effects finish within one tick and are cleared, so the lines checked
        // next belong to Steve's join only.
        run("join Alex", "tick 1");
        server.output.clear();
        run("join Steve", "tick 1");
        // The broadcast sound goes to each online player in join order, with volume and pitch at
        // 1.0 when the config names neither.
        assertEquals(List.of("sound ENTITY_PLAYER_LEVELUP at 0.50 64.00 0.50 to Alex volume 1.0 pitch 1.0",
                "sound ENTITY_PLAYER_LEVELUP at 0.50 64.00 0.50 to Steve volume 1.0 pitch 1.0"), server.output);
    }

    /**
     * Joins Steve again, which replaces the player of that name, and returns the first firework
     * spawn line; with QUIET's delay of 1 the launch falls within two ticks.
     */
    private String launch() throws Exception {
        server.output.clear();
        run("join Steve", "tick 2");
        return lines("spawn Firework").get(0);
    }

    /**
     * Fills the 3 by 3 square at height 65 around the join column, blocks x and z from -1 to 1.
     */
    private void setAround(String material) throws Exception {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                run("block " + x + " 65 " + z + " " + material);
            }
        }
    }

    @BothParts
    void fireworkStartsFromAClearColumn(String part) throws Exception {
        String config = QUIET + "fireworks: {min_height: 3, search_radius: 1, allow_indoors: %s}\n";
        start(part, config.formatted(false));
        // Stone right above the join block rules out the player's own column, so the expected
        // spawn is the column at block -1, -1, centred at -0.50.
        run("block 0 65 0 STONE");
        assertEquals("spawn Firework at -0.50 65.00 -0.50", launch());

        // With every column of the square blocked at 65, the expected spawn is back in the
        // player's column at height 85.00.
        setAround("STONE");
        assertEquals("spawn Firework at 0.50 85.00 0.50", launch());

        setAround("AIR");
        // Stone at 68, three above the launch height of 65, again rules out the player's column
        // under min_height 3; once allow_indoors is true, that column is accepted.
        run("block 0 68 0 STONE");
        assertEquals("spawn Firework at -0.50 65.00 -0.50", launch());
        write("config.yml", config.formatted(true));
        run("effectjoinz reload");
        assertEquals("spawn Firework at 0.50 65.00 0.50", launch());
    }

    @BothParts
    void phasingFireworkIsAParticleBurstWithTheBlastSound(String part) throws Exception {
        start(part, QUIET + "fireworks: {phase_through_blocks: true}\n");
        // After 21 ticks only the enable line exists; the burst comes on tick 22.
        run("join Steve", "tick 21");
        assertEquals(1, server.output.size());
        run("tick 1");
        Map<String, Long> burst = lines("particle ").stream()
                .collect(Collectors.groupingBy(line -> line.split(" ")[1], Collectors.counting()));
        // The parts draw different bursts: part 001 prints fifty FLAME and fifty ELECTRIC_SPARK
        // lines plus one EXPLOSION, part 002 thirty FIREWORK lines.
        assertEquals(part.startsWith("001")
                ? Map.of("FLAME", 50L, "ELECTRIC_SPARK", 50L, "EXPLOSION", 1L)
                : Map.of("FIREWORK", 30L), burst);
        assertEquals(List.of("sound ENTITY_FIREWORK_ROCKET_BLAST at 0.50 65.00 0.50 to all volume 1.0 pitch 1.0"),
                lines("sound"));
    }

    @BothParts
    void fireworkDamageIsCancelledWhileProtectedOrTracked(String part) throws Exception {
        String config = QUIET + "fireworks: {enabled: %s, damage_protection_time: %d}\n";
        // Fireworks are off, so any cancelled firework damage here comes only from the 40-tick
        // protection after a join.
        start(part, config.formatted(false, 40));
        run("join Steve", "join Alex");
        // Damage from a player rather than a firework must stay uncancelled, even inside the
        // protection window.
        EntityDamageByEntityEvent punch = new EntityDamageByEntityEvent(server.getPlayer("Alex"), server.getPlayer("Steve"));
        server.getPluginManager().callEvent(punch);
        assertFalse(punch.isCancelled());
        // A hit spawns a firework only when none exists, so the first hit creates one that later
        // hits reuse; 39 ticks after the join is still protected, 40 is not.
        run("tick 39");
        assertEquals("firework damage to Steve cancelled", hit("Steve"));
        run("tick 1");
        assertEquals("firework damage to Steve not cancelled", hit("Steve"));

        write("config.yml", config.formatted(true, 1));
        // Protection is now 1 tick, so after 2 ticks Bob's hit is cancelled only because hit picks
        // the last firework in the world, one the plug-in launched.
        run("effectjoinz reload", "join Bob", "tick 2");
        assertEquals("firework damage to Bob cancelled", hit("Bob"));
        List<Entity> entities = server.getWorld().getEntities();
        // Entity 0 is the firework the earlier hit spawned and entity 1 one launched for Bob, so a
        // tracked firework damaging a non-player must not be cancelled.
        EntityDamageByEntityEvent onFirework = new EntityDamageByEntityEvent(entities.get(1), entities.get(0));
        server.getPluginManager().callEvent(onFirework);
        assertFalse(onFirework.isCancelled());
        // After 100 ticks the launched firework no longer counts as tracked.
        run("tick 100");
        assertEquals("firework damage to Bob not cancelled", hit("Bob"));
    }

    @BothParts
    void commandsNeedThePermissionAndDoTheirJob(String part) throws Exception {
        start(part, null);
        run("join Steve", "tick 100");
        server.output.clear();
        // Traced: Steve first lacks the permission, is made op, gets the three-line help, then an
        // unknown subcommand; the console's test is refused because it is not a player.
        run("as Steve effectjoinz", "op Steve", "as Steve effectjoinz", "as Steve effectjoinz what", "effectjoinz test");
        assertEquals(List.of("message to Steve: §cYou don't have permission to use this command!",
                "message to Steve: §6EffectJoinZ Commands:",
                "message to Steve: §e/effectjoinz reload - Reload configuration",
                "message to Steve: §e/effectjoinz test - Test join effects",
                "message to Steve: §cUnknown command! Use /effectjoinz for help.",
                "message to CONSOLE: §cThis command can only be used by players!"), server.output);

        server.output.clear();
        // The message comes at once, but under the default config the sound waits 20 ticks: none
        // after 19, one after the 20th.
        run("as Steve effectjoinz test", "tick 19");
        assertEquals(List.of("message to Steve: §aJoin effects have been triggered!"), server.output);
        run("tick 1");
        assertEquals(1, lines("sound ").size());

        // These 100 ticks let the earlier run end before the files change.
        run("tick 100");
        write("config.yml", "effects: {delay: 1}\nsound: {types: [BLOCK_NOTE_BLOCK_PLING]}\n");
        write("messages.yml", "reload_success: '&dReloaded'\neffects_triggered: '&dGo'\n");
        server.output.clear();
        // One reload reads both files: the console sees the new reload text, and the test message
        // and sound follow the new settings after one tick, with &d turned into §d.
        run("effectjoinz reload", "as Steve effectjoinz test", "tick 1");
        assertEquals(List.of("message to CONSOLE: §dReloaded", "message to Steve: §dGo",
                "sound BLOCK_NOTE_BLOCK_PLING at 0.50 64.00 0.50 to Steve volume 1.0 pitch 1.0"), server.output);
    }

    @BothParts
    void messagesTranslateColoursAndNameAMissingKey(String part) throws Exception {
        // Written before start, so the plug-in keeps this file instead of its default; help_header
        // is missing from it, and the fallback message must name it.
        write("messages.yml", "no_permission: '&bNo &lway'\n");
        start(part, null);
        run("join Steve", "as Steve effectjoinz", "op Steve", "as Steve effectjoinz");
        assertEquals(List.of("message to Steve: §bNo §lway", "message to Steve: §cMessage not found: help_header"),
                lines("message").subList(0, 2));
    }

    @BothParts
    void unknownOrMissingSoundAndParticleNamesPlayNothing(String part) throws Exception {
        String config = """
                effects: {delay: 1}
                sound: {types: %s}
                particles: {types: %s}
                fireworks: {enabled: false}
                """;
        // Each unknown name gives one warning per join, and nothing is played.
        start(part, config.formatted("[NO_SUCH_SOUND]", "[NO_SUCH_PARTICLE]"));
        server.output.clear();
        run("join Steve", "tick 5");
        assertEquals(List.of("WARNING [EffectJoinZ] Invalid sound: NO_SUCH_SOUND",
                "WARNING [EffectJoinZ] Invalid particle: NO_SUCH_PARTICLE"), server.output);

        // Empty lists must play nothing and log nothing.
        write("config.yml", config.formatted("[]", "[]"));
        run("effectjoinz reload");
        server.output.clear();
        run("join Steve", "tick 5");
        assertEquals(List.of(), server.output);
    }

    @Test
    void part001RefusesAParticleThatNeedsData() throws Exception {
        start("001_effectjoinz", """
                effects: {delay: 1}
                sound: {enabled: false}
                particles: {types: [DUST]}
                fireworks: {enabled: false}
                """);
        server.output.clear();
        run("join Steve", "tick 1");
        // DUST needs colour data, so part 001 must log this once, at the first effect tick, and
        // print nothing more over the next 20 ticks.
        List<String> warning = List.of("WARNING [EffectJoinZ] Particle DUST requires additional data and cannot be used."
                + " Please remove it from config.");
        assertEquals(warning, server.output);
        run("tick 20");
        assertEquals(warning, server.output);
    }
}
