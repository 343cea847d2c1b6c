package de.evletor.bungeesystem;

import static de.evletor.bungeesystem.ConfigJobsIT.edit;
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
 * The rules, branches and error paths that the jobs rest on, typed into the stand-in proxy.
 */
class RulesIT {

    /**
     * Builds one entry of the banreasons.yml Reasons map: two spaces before the id key and four
     * before each field. The Reason text joins type and unit so an assertion can tell which entry
     * applied; for example, reason(1, "BAN", "SECONDS", 2) gives Reason: BAN_SECONDS with Time: 2.
     */
    static String reason(int id, String typ, String timeTyp, int time) {
        return "  '" + id + "':\n    DisplayName: '&c" + timeTyp + "'\n    Typ: " + typ + "\n    TimeTyp: " + timeTyp + "\n    Time: " + time
                + "\n    Reason: " + typ + "_" + timeTyp + "\n    Permission: bansystem.reason.test\n";
    }

    @Test
    void reasonDurationsInEveryUnitAndExpiryAtLoginAndChat(@TempDir Path folder) throws Exception {
        // Bans get one reason per unit plus a permanent one, and mutes get seconds and permanent;
        // the permanent entries carry a Time of -1.
        String reasons = "Reasons:\n" + reason(1, "BAN", "SECONDS", 2) + reason(2, "BAN", "MINUTES", 3) + reason(3, "BAN", "HOURS", 5)
                + reason(4, "BAN", "DAYS", 2) + reason(5, "BAN", "PERMANENT", -1) + reason(6, "MUTE", "SECONDS", 2) + reason(7, "MUTE", "PERMANENT", -1);
        // Hands ProxyRun the banreasons.yml path and this text, so the proxy starts with these
        // seven reasons.
        try (ProxyRun run = new ProxyRun(folder, ProxyRun.DATA + "banreasons.yml", reasons)) {
            // Every player joins before being banned, and "ban Name n" applies reason id n to that
            // player.
            run.type("join Dia lobby", "join Dob lobby", "join Dex lobby", "join Dag lobby", "join Dip lobby", "join Dim lobby", "join Dop lobby",
                    "ban Dia 1", "ban Dob 2", "ban Dex 3", "ban Dag 4", "ban Dip 5", "ban Dim 6", "ban Dop 7");
            List<String> lines = run.type("join Dia lobby", "join Dob lobby", "join Dex lobby", "join Dag lobby", "join Dip lobby",
                    "Dim: hello", "Dop: hello");
            assertTrue(has(lines, "[Dia refused] You were banned    Reason: BAN_SECONDS     Unban in: 0 Minutes 1 Seconds "));
            // The countdown shows whole seconds, so a fresh 3-minute ban reads 2 Minutes 59
            // Seconds once any time has passed. A 2-second ban likewise shows 0 Minutes 1 Seconds:
            // Minutes is always printed, but Hours and Days only for longer bans.
            assertTrue(has(lines, "[Dob refused] You were banned    Reason: BAN_MINUTES     Unban in: 2 Minutes 59 Seconds "));
            assertTrue(has(lines, "[Dex refused] You were banned    Reason: BAN_HOURS     Unban in: 4 Hours 59 Minutes 59 Seconds "));
            assertTrue(has(lines, "[Dag refused] You were banned    Reason: BAN_DAYS     Unban in: 1 Days 23 Hours 59 Minutes 59 Seconds "));
            assertTrue(has(lines, "[Dip refused] You were banned forever   Reason: BAN_PERMANENT "));
            assertTrue(has(lines, "[Dim] BungeeSystem ●» You have been temporarily excluded from the chat. Reason: MUTE_SECONDS Unmute in: 0 Minutes 1 Seconds."));
            assertTrue(has(lines, "[Dop] BungeeSystem ●» You have a permanent chatban and cannot write anything in the chat. Reason: MUTE_PERMANENT"));
            // Waiting 2.5 seconds outlasts the two-second ban and mute but none of the others.
            Thread.sleep(2500);
            lines = run.type("join Dia lobby", "join Dip lobby", "Dim: hello again", "Dop: hello again");
            assertFalse(has(lines, "[Dia refused]"));
            // The expired ban is cleared when Dia logs in, so the row's isBanned is false. Player
            // rows are looked up by lower-case name.
            assertEquals(false, ProxyRun.query("SELECT isBanned FROM bungeesystem_player WHERE name = 'dia'"));
            assertTrue(has(lines, "[Dip refused] You were banned forever"));
            assertTrue(has(lines, "[lobby] Dim: hello again"));
            // The permanent mute still holds, so Dop's message never reaches the lobby.
            assertFalse(has(lines, "[lobby] Dop: hello again"));
            run.end();
        }
    }

    @Test
    void reportReasonsFromConfigInAnyCaseAndFirstJoinMessageSwitchedOff(@TempDir Path folder) throws Exception {
        try (ProxyRun run = new ProxyRun(folder)) {
            // Extra words on a join line are permissions, so only Fay may report.
            run.type("join Fay lobby system.report.use", "join Fox lobby");
            // The new list mixes case on purpose; "sPaM" must still match and "skin" must fail
            // because SKIN was dropped.
            edit(folder, "config.yml", "reasons: HACKING;BUGUSING;SKIN;CHAT", "reasons: hacking;Spam");
            edit(folder, "config.yml", "firstjoinmessage: true", "firstjoinmessage: false");
            List<String> lines = run.type("bungeesystem reload", "Fay: /report Fox sPaM", "Fay: /report Fox skin", "join Fin lobby");
            assertTrue(has(lines, "[Fay] BungeeSystem ●» You sent the report against Fox."));
            // The refusal lists the configured reasons upper-cased, whatever case config.yml used.
            assertTrue(has(lines, "[Fay] BungeeSystem ●» Wrong reason! Use one of the following reasons: HACKING, SPAM"));
            // The report stores the matched reason in upper case, while targetName keeps the name
            // as typed.
            assertEquals("SPAM", ProxyRun.query("SELECT reason FROM bungeesystem_report WHERE targetName = 'Fox'"));
            assertFalse(has(lines, "Fin joint the first time"));
            // Fin's login is counted even though the first-join message is off.
            assertEquals(1, ProxyRun.query("SELECT logins FROM bungeesystem_player WHERE name = 'fin'"));
            run.end();
        }
    }

    @Test
    void noUpdateNoticeForTheSameVersionOrWithoutAnAnswer(@TempDir Path folder) throws Exception {
        // A file: URL whose answer is 1.0, for which the test expects no newer-version notice.
        Path version = folder.resolve("version.txt");
        Files.writeString(version, "1.0\n");
        // The second URL points to a file never created, so fetching it fails.
        for (String url : List.of(version.toUri().toString(), folder.resolve("missing.txt").toUri().toString())) {
            // The system property sets the URL the update check reads. Each run uses the proxy
            // subfolder, so version.txt stays outside the proxy's own files.
            try (ProxyRun run = new ProxyRun(folder.resolve("proxy"), List.of("-Dbungeesystem.updateurl=" + url))) {
                List<String> lines = run.type("join Nia lobby system.notify.update");
                assertFalse(has(lines, "There is a newer version"));
                // A failed fetch must log "Could not check for updates" exactly once; a successful
                // fetch logs it zero times.
                assertEquals(url.endsWith("missing.txt") ? 1 : 0, lines.stream().filter(line -> line.contains("Could not check for updates")).count());
                run.end();
            }
        }
    }
}
