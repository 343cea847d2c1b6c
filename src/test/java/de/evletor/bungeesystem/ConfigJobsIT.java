/*
 * Integration tests that each start their own proxy process through ProxyRun in a fresh temporary
 * folder, because they edit config.yml between runs or pass JVM options. Each test types console
 * and player lines, collects what is printed and checks it with JobsIT.has, and some read the
 * database directly with ProxyRun.query. A run is ended with end inside try-with-resources, so
 * close only forces the process down when end was not reached.
 */
package de.evletor.bungeesystem;

import static de.evletor.bungeesystem.JobsIT.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of shared/JOBS.md that need a run of their own: enable and disable, the update notice, reload and
 * the IP info with saveip switched.
 */
class ConfigJobsIT {

    /**
     * Rewrites one plugin file under the run's data folder by replacing every occurrence of the
     * text; if from is absent the file is written back unchanged, so a mistyped key changes
     * nothing and no error is raised.
     */
    static void edit(Path folder, String file, String from, String to) throws Exception {
        Path path = folder.resolve(ProxyRun.DATA + file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    @Test
    void job01EnableCreatesFilesAndTablesAndEndStoresTheOnlineTime(@TempDir Path folder) throws Exception {
        try (ProxyRun run = new ProxyRun(folder)) {
            assertTrue(has(run.type(), "[console] Loaded ban-reasons: 5"));
            for (String file : List.of("config.yml", "messages.yml", "banreasons.yml", "owncommands.yml")) {
                assertTrue(Files.exists(folder.resolve(ProxyRun.DATA + file)), file);
            }
            // ProxyRun drops the plugin tables before each start, so these three tables must have
            // been created by this enable.
            assertEquals(3L, ProxyRun.query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'bungeesystem'"));
            run.type("join Enid lobby");
            // The player stays about 2.5 seconds so that at least two whole seconds of online time
            // are counted.
            Thread.sleep(2500);
            run.end();
        }
        // The online time is read after end, which the test name ties to the stored value; 2.5
        // seconds online must give at least 2.
        assertTrue((long) ProxyRun.query("SELECT onlinetime FROM bungeesystem_player WHERE name = 'enid'") >= 2);
        // The second run reuses the config.yml written by the first run, so only the password
        // changes and the connection must fail.
        edit(folder, "config.yml", "PASSWORD: nice_plugin", "PASSWORD: wrong");
        try (ProxyRun run = new ProxyRun(folder)) {
            assertTrue(has(run.type(), "[console] Can't connect to MySQL Server"));
            // The empty list means the info command prints nothing before the marker's reply when
            // the database connection failed.
            assertEquals(List.of(), run.type("bungeesystem"));
            run.end();
        }
    }

    @Test
    void job02UpdateNoticeAtEnableAndJoin(@TempDir Path folder) throws Exception {
        Path version = folder.resolve("version.txt");
        Files.writeString(version, "9.9\n");
        // The working folder is a subfolder so version.txt stays outside it; UpdateChecker reads
        // 9.9 from that file, and as long as the plugin's own version is not 9.9 it reports a
        // newer one.
        try (ProxyRun run = new ProxyRun(folder.resolve("proxy"), List.of("-Dbungeesystem.updateurl=" + version.toUri()))) {
            List<String> lines = run.type("join Uma lobby system.notify.update", "join Ugo lobby");
            assertTrue(has(lines, "[console] There is a newer version of the BungeeSystem plugin"));
            assertTrue(has(lines, "[Uma] There is a newer version"));
            // Only Uma holds system.notify.update, so the notice reaching her and not Ugo shows it
            // is gated by that permission.
            assertFalse(has(lines, "[Ugo] There is a newer version"));
            run.end();
        }
    }

    @Test
    void job03InfoAndReloadDropsASwitchedOffModule(@TempDir Path folder) throws Exception {
        try (ProxyRun run = new ProxyRun(folder)) {
            List<String> lines = run.type("bungeesystem", "join Rae lobby", "Rae: /ping");
            assertTrue(has(lines, "[console] BungeeSystem ●» Enabled Commands: 13"));
            assertTrue(has(lines, "[console] BungeeSystem ●» BungeeSystem by ExampleDev"));
            assertTrue(has(lines, "[Rae] BungeeSystem ●» Your Ping: 0ms"));
            // Switching the ping module off and reloading drops the command count from 13 to 12.
            edit(folder, "config.yml", "ping: true", "ping: false");
            lines = run.type("system reload", "system", "Rae: /ping");
            assertTrue(has(lines, "[console] config.yml. messages.yml & modules reloaded"));
            assertTrue(has(lines, "[console] BungeeSystem ●» Enabled Commands: 12"));
            // After the reload /ping is no longer handled and reaches the lobby server as ordinary
            // chat.
            assertTrue(has(lines, "[lobby] Rae: /ping"));
            run.end();
        }
    }

    @Test
    void job15IpInfo(@TempDir Path folder) throws Exception {
        try (ProxyRun run = new ProxyRun(folder)) {
            // The first /ip finds Ike online; after he quits, the second /ip gets the saveip hint
            // because nothing was stored.
            List<String> lines = run.type("join Ida lobby system.ipinfo", "join Ike lobby", "Ida: /ip Ike", "quit Ike", "Ida: /ip Ike");
            assertTrue(has(lines, "[Ida] BungeeSystem ●» The ip of Ike is: 127.0.0.1"));
            assertTrue(has(lines, "[Ida] This player is not online! To always see his ip, please set \"saveip\" to true in config.yml"));
            edit(folder, "config.yml", "saveip: false", "saveip: true");
            // saveip only takes effect after the reload, and Ike must join and quit again so his
            // address is stored; /ipinfo then prints the bare address and an unknown name is
            // reported as not in the database.
            lines = run.type("bungeesystem reload", "join Ike lobby", "quit Ike", "Ida: /ipinfo Ike", "Ida: /ip Nix");
            assertTrue(lines.contains("[Ida] 127.0.0.1"));
            assertTrue(has(lines, "[Ida] BungeeSystem ●» This player was not found in the database!"));
            run.end();
        }
    }
}
