/*
 * Runs one test per job on default settings against a single proxy process shared by the whole
 * class, started once before all tests and ended after them. Each test types console and player
 * lines through ProxyRun.type, checks the returned output with has or an exact match, and reads
 * database rows with ProxyRun.query where the effect is stored. Because the proxy and database
 * persist across tests, each test uses its own player names and most quit their players at the end
 * so later tests start with no leftovers.
 */
package de.evletor.bungeesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of shared/JOBS.md that runs on the default settings, typed into one run of the
 * stand-in proxy as a user types it; each test uses its own player names.
 */
class JobsIT {

    @TempDir
    static Path temp;

    /**
     * Shared by all tests; state left by one test, such as players still online, is seen by the
     * next, which job20 allows for by reading the online count itself.
     */
    static ProxyRun proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyRun(temp.resolve("shared"));
        // An empty type waits for the first marker reply, so all startup output is consumed before
        // the first test reads.
        proxy.type();
    }

    @AfterAll
    static void stop() throws Exception {
        // end asserts a clean exit with code 0; close afterwards only forces the process down if
        // it is still alive.
        proxy.end();
        proxy.close();
    }

    /**
     * Substring match on any line; tests use lines.contains where the whole line must match
     * exactly.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void job04TeamChatReachesHoldersOnly() throws Exception {
        // Only the two system.teamchat holders see the message, and /teamchat without text shows
        // the usage; the double space after the dash is part of the expected text.
        List<String> lines = proxy.type("join Tara lobby system.teamchat", "join Tom lobby system.teamchat", "join Tim lobby",
                "Tara: /tc hello team", "Tom: /teamchat");
        assertTrue(has(lines, "[Tara] TEAMCHAT | Tara -  hello team"));
        assertTrue(has(lines, "[Tom] TEAMCHAT | Tara -  hello team"));
        assertFalse(has(lines, "[Tim] TEAMCHAT"));
        assertTrue(has(lines, "[Tom] BungeeSystem ●» Please use: /teamchat <Message>"));
        proxy.type("quit Tara", "quit Tom", "quit Tim");
    }

    @Test
    void job05ReportAndAccept() throws Exception {
        // Rob holds system.report.receive and gets the notice; the later lines cover reporting
        // oneself, an unknown reason and an offline target.
        List<String> lines = proxy.type("join Rex lobby system.report.use", "join Ria game",
                "join Rob lobby system.report.use,system.report.receive,system.report.accpet",
                "Rex: /report Ria hacking", "Rex: /report Rex hacking", "Rex: /report Ria fun", "Rex: /report Nix hacking");
        // The report id is generated by the plugin, so it is read back from the table and used in
        // the expected click command and in accept.
        String id = (String) ProxyRun.query("SELECT id FROM bungeesystem_report WHERE targetName = 'Ria'");
        assertTrue(has(lines, "[Rob] BungeeSystem ●» Ria was reported by Rex. Click on the message to accept the report. {click: /report accept " + id + " Ria}"));
        assertTrue(has(lines, "[Rex] BungeeSystem ●» You sent the report against Ria."));
        assertTrue(has(lines, "[Rex] BungeeSystem ●» You can't report yourself."));
        assertTrue(has(lines, "[Rex] BungeeSystem ●» Wrong reason! Use one of the following reasons: HACKING, BUGUSING, SKIN, CHAT"));
        assertTrue(has(lines, "[Rex] BungeeSystem ●» This player is not online!"));
        // The short pause lets Rex's reports counter be written before it is queried.
        Thread.sleep(500);
        assertEquals(1, ProxyRun.query("SELECT reports FROM bungeesystem_player WHERE name = 'rex'"));
        // A second accept of the same id is refused as already adopted, and Rob's chat line then
        // appears on game, the server Ria joined.
        lines = proxy.type("Rob: /report accept " + id + " Ria", "Rob: /report accept " + id + " Ria", "Rob: moved?");
        assertTrue(has(lines, "[Rob] BungeeSystem ●» You have successfully accepted the report."));
        assertTrue(has(lines, "[Rob] BungeeSystem ●» This report has already been adopted."));
        assertTrue(has(lines, "[game] Rob: moved?"));
        // An accepted report is removed from bungeesystem_report, so the lookup by its id finds no
        // row.
        assertEquals(null, ProxyRun.query("SELECT id FROM bungeesystem_report WHERE id = ?", id));
        assertEquals(1, ProxyRun.query("SELECT reports_edited FROM bungeesystem_player WHERE name = 'rob'"));
        // Roy holds system.report.accept and accepts a fresh report on Ria, whose new id is read
        // back again.
        proxy.type("join Roy lobby system.report.use,system.report.accept", "Rex: /report Ria skin");
        id = (String) ProxyRun.query("SELECT id FROM bungeesystem_report WHERE targetName = 'Ria'");
        assertTrue(has(proxy.type("Roy: /report accept " + id + " Ria"), "[Roy] BungeeSystem ●» You have successfully accepted the report."));
        proxy.type("quit Rex", "quit Ria", "quit Rob", "quit Roy");
    }

    @Test
    void job06PingIsEachPlayersOwn() throws Exception {
        // The number after the server in a join line sets that player's ping, 35 and 120, and the
        // bare console line ping covers the non-player branch.
        List<String> lines = proxy.type("join Pia lobby 35", "join Pat lobby 120", "Pia: /ping", "Pat: /ping", "ping");
        assertTrue(has(lines, "[Pia] BungeeSystem ●» Your Ping: 35ms"));
        assertTrue(has(lines, "[Pat] BungeeSystem ●» Your Ping: 120ms"));
        assertTrue(has(lines, "[console] BungeeSystem ●» You must be a player to use this command."));
        proxy.type("quit Pia", "quit Pat");
    }

    @Test
    void job07BanAndMute() throws Exception {
        // Bea may use only the chat and hacking reasons, so the list from /ban shows ids 1 and 2
        // and no line for id 3.
        List<String> lines = proxy.type("join Bea lobby bansystem.use,bansystem.reason.chat,bansystem.reason.hacking", "join Ben lobby",
                "join Bix lobby", "Bea: /ban", "Bea: /ban Ben 1", "Bea: /ban Ben 1", "Bea: /mute Bix 2", "Bea: /mute Bix 2", "Bea: /ban Bea 1",
                "Bea: /ban Nix 1", "Bea: /ban Bix 5", "Bea: /ban Bix one", "join Ben lobby");
        assertTrue(has(lines, "[Bea] 1 | Hacking - BAN - 30 DAYS"));
        assertTrue(has(lines, "[Bea] 2 | Chat - MUTE - 20 MINUTES"));
        assertFalse(has(lines, "[Bea] 3 |"));
        // The remaining time is 30 days or one second less, depending on whether a second passes
        // between the ban and the kick.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[Ben kicked] You were banned    Reason: HACKING     Unban in: "
                + "(29 Days 23 Hours 59 Minutes 59|30 Days 0 Hours 0 Minutes 0) Seconds .*")));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» You have successfully banned Ben because of HACKING!"));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» This player is already banned."));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» You have successfully muted Bix because of CHAT!"));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» You can't ban yourself."));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» This player was not found in the database!"));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» The reason with the id 5 does not exist"));
        assertTrue(has(lines, "[Bea] BungeeSystem ●» Please use: /ban <Player> <banID>"));
        // Ben's final join is refused because his ban is still stored.
        assertTrue(has(lines, "[Ben refused] You were banned"));
        // Ban rows are stored under lower-case names, so both the ban of Ben and the mute of Bix
        // are counted.
        assertEquals(2L, ProxyRun.query("SELECT COUNT(*) FROM bungeesystem_bansystem WHERE targetName IN ('ben', 'bix')"));
        assertEquals(true, ProxyRun.query("SELECT isMuted FROM bungeesystem_player WHERE name = 'bix'"));
        proxy.type("quit Bea", "quit Bix");
    }

    @Test
    void job08UnbanAndUnmute() throws Exception {
        // The console uses reason ids: 1 bans Una and 2 mutes Uli, so after unmute the unban of
        // Uli finds nothing to lift.
        proxy.type("join Una lobby", "join Uli lobby", "ban una 1", "ban uli 2");
        List<String> lines = proxy.type("unban Una", "unmute Uli", "unban Uli", "unban Nix");
        assertTrue(has(lines, "[console] BungeeSystem ●» You have successfully unbanned Una."));
        assertTrue(has(lines, "[console] BungeeSystem ●» You have successfully unmuted Uli."));
        assertTrue(has(lines, "[console] BungeeSystem ●» This player is not banned or muted."));
        assertTrue(has(lines, "[console] BungeeSystem ●» This player was not found in the database!"));
        // Una may join again and Uli's chat reaches the lobby, so both lifts took effect.
        lines = proxy.type("join Una lobby", "Uli: free again");
        assertFalse(has(lines, "[Una refused]"));
        assertTrue(has(lines, "[lobby] Uli: free again"));
        proxy.type("quit Una", "quit Uli");
    }

    @Test
    void job09BroadcastReachesEveryone() throws Exception {
        // The same broadcast must reach players on both servers whether sent by a player or the
        // console, and the $5 text checks that a dollar sign reaches players unchanged.
        List<String> lines = proxy.type("join Cal lobby system.broadcast", "join Cid game", "Cal: /bc hello all", "broadcast from console", "Cal: /bc only $5");
        for (String name : List.of("Cal", "Cid")) {
            assertTrue(has(lines, "[" + name + "] BungeeSystem ●» BROADCAST:  hello all"));
            assertTrue(has(lines, "[" + name + "] BungeeSystem ●» BROADCAST:  from console"));
            assertTrue(has(lines, "[" + name + "] BungeeSystem ●» BROADCAST:  only $5"));
        }
        proxy.type("quit Cal", "quit Cid");
    }

    @Test
    void job10PrivateMessages() throws Exception {
        // /msg max in lower case still reaches Max; the later lines cover messaging oneself, an
        // offline target, a missing message and the console.
        List<String> lines = proxy.type("join Mia lobby", "join Max game", "Mia: /msg max hi there", "Mia: /msg Max it costs $5", "Mia: /msg Mia hi",
                "Mia: /msg Nix hi", "Mia: /msg Max", "msg Max hi");
        assertTrue(has(lines, "[Mia] [MSG] - You -> Max:  hi there"));
        assertTrue(has(lines, "[Max] [MSG] - Mia -> You:  hi there"));
        assertTrue(has(lines, "[Max] [MSG] - Mia -> You:  it costs $5"));
        assertTrue(has(lines, "[Mia] BungeeSystem ●» You can't send a MSG to your self."));
        assertTrue(has(lines, "[Mia] BungeeSystem ●» This player is not online!"));
        assertTrue(has(lines, "[Mia] BungeeSystem ●» Please use: /msg <Player> <Message>"));
        assertTrue(has(lines, "[console] BungeeSystem ●» You must be a player to use this command."));
        proxy.type("quit Mia", "quit Max");
    }

    @Test
    void job11OnlineTimeIsCountedStoredAndShown() throws Exception {
        proxy.type("join Ora lobby");
        Thread.sleep(2500);
        proxy.type("quit Ora");
        // About 2.5 seconds online must be stored as at least 2 once Ora quits.
        assertTrue((long) ProxyRun.query("SELECT onlinetime FROM bungeesystem_player WHERE name = 'ora'") >= 2);
        // 3719 seconds is 1 hour, 1 minute and 59 seconds; after the 3-second wait the total
        // passes 1 hour 2 minutes, which the expected reply writes as 1.02 Hours.
        ProxyRun.update("UPDATE bungeesystem_player SET onlinetime = 3719 WHERE name = 'ora'");
        proxy.type("join Ora lobby", "join Oli lobby");
        Thread.sleep(3000);
        List<String> lines = proxy.type("Ora: /ot", "Oli: /onlinetime");
        // The replies may come after the marker's reply, so a further empty type collects late
        // lines before the exact match.
        Thread.sleep(1000);
        lines.addAll(proxy.type());
        assertTrue(lines.contains("[Ora] BungeeSystem ●» Your Onlinetime: 1.02 Hours."));
        assertTrue(lines.contains("[Oli] BungeeSystem ●» Your Onlinetime: 0.00 Hours."));
        proxy.type("quit Ora", "quit Oli");
    }

    @Test
    void job12History() throws Exception {
        // Hux mutes Hal with reason 2, the console unmutes him and then bans him with reason 3,
        // and /history must list both entries.
        List<String> lines = proxy.type("join Hux lobby bansystem.use,bansystem.reason.*,bansystem.unban,bansystem.history", "join Hal lobby",
                "Hux: /mute Hal 2", "unmute Hal", "ban Hal 3", "Hux: /history Hal", "Hux: /listbans Nix");
        // Each entry shows the staff name, a time starting with a four-digit year and an
        // eight-character id.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[Hux] MUTE - CHAT - By hux - Time: \\d{4}-.* - ID: \\w{8} ")));
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[Hux] BAN - RACISM - By Console - Time: \\d{4}-.* - ID: \\w{8} ")));
        assertTrue(has(lines, "[Hux] BungeeSystem ●» This player was not found in the database!"));
        proxy.type("quit Hux");
    }

    @Test
    void job13PlayerInfo() throws Exception {
        List<String> lines = proxy.type("join Ivo lobby", "quit Ivo", "join Ivo lobby", "check Ivo", "playerinfo Nix");
        // The expected UUID is the name-based UUID of "OfflinePlayer:Ivo", and two joins give
        // Logins: 2; the last argument prints all lines if the match fails.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[console] Name: ivo  UUID: " + UUID.nameUUIDFromBytes("OfflinePlayer:Ivo".getBytes())
                + "  Is banned: false  Is muted: false  Reports: 0  Logins: 2  Firstlogin: \\d{4}-.*  Lastlogin: \\d{4}-.*")),
                String.join("\n", lines));
        assertTrue(has(lines, "[console] BungeeSystem ●» This player was not found in the database!"));
        proxy.type("quit Ivo");
    }

    @Test
    void job14SupportQueueAndChat() throws Exception {
        // Sue and Sam queue, Sid accepts Sue, and the later lines cover a second accept, the list,
        // queueing while in a conversation, conversation chat and finishing twice.
        List<String> lines = proxy.type("join Sue lobby system.supportsystem.use", "join Sam lobby system.supportsystem.use",
                "join Sid lobby system.supportsystem.use,system.supportsystem.notify,supportsystem.accept,supportsystem.list,system.supporter",
                "Sue: /support", "Sam: /support", "Sue: /support", "Sid: /support list", "Sid: /support accept Sue", "Sid: /support accept Sue",
                "Sid: /support list", "Sue: /support", "Sue: I need help", "Sid: how can I help", "Sam: hello", "Sid: /support finish", "Sid: /support finish");
        assertTrue(has(lines, "[Sue] BungeeSystem ●» You have successfully entered the support queue."));
        assertTrue(has(lines, "[Sid] BungeeSystem ●» Sue entered the support queue. Use /support accept Sue, to accept his support request."));
        assertTrue(has(lines, "[Sue] BungeeSystem ●» You already entered the support queue!"));
        // The queue is listed in join order; after Sue is accepted only Sam remains.
        assertTrue(has(lines, "[Sid] BungeeSystem ●» Sue, Sam"));
        assertTrue(has(lines, "[Sue] BungeeSystem ●» Sid has accepted your support request."));
        assertTrue(has(lines, "[Sid] BungeeSystem ●» You are now in a support conversation with Sue"));
        assertTrue(has(lines, "[Sid] BungeeSystem ●» This player is not in the queue!"));
        assertTrue(has(lines, "[Sid] BungeeSystem ●» Sam"));
        assertTrue(has(lines, "[Sue] BungeeSystem ●» You already in a support conversation."));
        assertTrue(has(lines, "[Sue] [Supportchat] You -> Sid - I need help"));
        assertTrue(has(lines, "[Sid] [Supportchat] Sue -> You - I need help"));
        assertTrue(has(lines, "[Sue] [Supportchat] Sid -> You - how can I help"));
        // Chat from a player in a conversation goes only to the partner and not to the lobby,
        // while Sam's chat is unaffected.
        assertFalse(has(lines, "[lobby] Sue: I need help"));
        assertTrue(has(lines, "[lobby] Sam: hello"));
        assertTrue(has(lines, "[Sue] BungeeSystem ●» The support conversation was finished by Sid."));
        assertTrue(has(lines, "[Sid] BungeeSystem ●» You are not in a Support conversation!"));
        // Sam lacks the list permission and is refused.
        assertTrue(has(proxy.type("Sam: /support list"), "[Sam] BungeeSystem ●» You do not have enough permissions for this command."));
        proxy.type("quit Sue", "quit Sam", "quit Sid");
    }

    @Test
    void job16OwnCommands() throws Exception {
        // /test needs owncommands.test, so Odo is refused; /youtube needs no permission and puts
        // the player's name into its text.
        List<String> lines = proxy.type("join Oda lobby owncommands.test", "join Odo game", "Oda: /test", "Odo: /test", "Odo: /youtube");
        assertTrue(has(lines, "[Oda] BungeeSystem ●» This is a test Command you can change it in the owncommand.yml!"));
        assertTrue(has(lines, "[Odo] BungeeSystem ●» You do not have enough permissions for this command."));
        assertTrue(has(lines, "[game] Odo: /test 123"));
        assertTrue(has(lines, "[Odo] BungeeSystem ●» Hey Odo,  for the Youtuber rank you need 5000+ Subscriber"));
        proxy.type("quit Oda", "quit Odo");
    }

    @Test
    void job17BannedLoginIsRefused() throws Exception {
        // Reason 99 bans for good; reason 3 bans Lou, and with a few seconds gone the refusal
        // shows 19 hours 59 minutes left. Lea and Lou are refused at login, so nothing is quit at
        // the end.
        proxy.type("join Lea lobby", "join Lou lobby", "ban Lea 99", "ban Lou 3");
        List<String> lines = proxy.type("join Lea lobby", "join Lou lobby");
        assertTrue(has(lines, "[Lea refused] You were banned forever   Reason: The Ban Hammer has Spoken"));
        assertTrue(has(lines, "[Lou refused] You were banned    Reason: RACISM     Unban in: 19 Hours 59 Minutes"));
    }

    @Test
    void job18JoinRegistersAndCountsLogins() throws Exception {
        List<String> lines = proxy.type("join Jay lobby", "join Joy lobby");
        // The first-join notice goes to every online player, including the one who joined.
        assertTrue(has(lines, "[Jay] BungeeSystem ●» Joy joint the first time on the server."));
        assertTrue(has(lines, "[Joy] BungeeSystem ●» Joy joint the first time on the server."));
        // lastjoin is read as a long and must grow after Jay joins again.
        long first = (long) ProxyRun.query("SELECT lastjoin FROM bungeesystem_player WHERE name = 'jay'");
        lines = proxy.type("quit Jay", "join Jay lobby");
        assertFalse(has(lines, "Jay joint the first time"));
        // The second join raises logins to 2 without a new first-join notice.
        assertEquals(2, ProxyRun.query("SELECT logins FROM bungeesystem_player WHERE name = 'jay'"));
        assertTrue((long) ProxyRun.query("SELECT lastjoin FROM bungeesystem_player WHERE name = 'jay'") > first);
        proxy.type("quit Jay", "quit Joy");
    }

    @Test
    void job19MutedChatIsBlocked() throws Exception {
        // Reason 2 mutes Kai: his chat is blocked with about 19 minutes left, while his /ping
        // still works and Kim's chat still reaches the lobby.
        List<String> lines = proxy.type("join Kai lobby", "join Kim lobby", "ban Kai 2", "Kai: hello", "Kai: /ping", "Kim: hello");
        assertTrue(has(lines, "[Kai] BungeeSystem ●» You have been temporarily excluded from the chat. Reason: CHAT Unmute in: 19 Minutes 5"));
        assertFalse(has(lines, "[lobby] Kai: hello"));
        assertTrue(has(lines, "[Kai] BungeeSystem ●» Your Ping: 0ms"));
        assertTrue(has(lines, "[lobby] Kim: hello"));
        proxy.type("quit Kai", "quit Kim");
    }

    @Test
    void job20TabListOnConnectSwitchAndLeave() throws Exception {
        List<String> lines = proxy.type("join Zoe lobby", "join Zed lobby", "switch Zed game", "quit Zed");
        // The online count is taken from the last tab line Zia receives, so the checks hold
        // whatever players earlier tests left online.
        int online = Integer.parseInt(proxy.type("join Zia lobby").stream().filter(line -> line.startsWith("[Zia tab]"))
                .reduce((a, b) -> b).orElseThrow().replaceAll(".*Online: (\\d+).*", "$1"));
        // With n players left from earlier tests, Zoe's join shows n+1, and Zed's join and switch
        // show n+2, the same as Zia sees after Zed quits; so Zed's lines use online and Zoe's use
        // online - 1.
        assertTrue(lines.contains("[Zed tab] YourServer.de    Online: " + online + "     |   Join now on our TeamSpeak: YourServer.de    Server: lobby"));
        assertTrue(lines.contains("[Zed tab] YourServer.de    Online: " + online + "     |   Join now on our TeamSpeak: YourServer.de    Server: game"));
        assertTrue(lines.contains("[Zoe tab] YourServer.de    Online: " + (online - 1) + "     |   Join now on our TeamSpeak: YourServer.de    Server: lobby"));
        proxy.type("quit Zoe", "quit Zia");
    }

    @Test
    void job21QuitStoresTimeAndLeavesSupport() throws Exception {
        // Qin accepts Qia, so Qia is in a conversation and Qed waits in the queue.
        proxy.type("join Qia lobby system.supportsystem.use", "join Qed lobby system.supportsystem.use",
                "join Qin lobby system.supportsystem.use,supportsystem.accept,supportsystem.list,system.supporter", "Qia: /support", "Qed: /support",
                "Qin: /support accept Qia");
        // The pause gives Qia at least one second of online time before she quits.
        Thread.sleep(1500);
        // Quitting ends Qia's conversation for Qin and removes Qed from the queue, so the list
        // prints only the prefix and Qin's chat reaches the lobby again.
        List<String> lines = proxy.type("quit Qia", "quit Qed", "Qin: /support list", "Qin: still here");
        assertTrue(has(lines, "[Qin] BungeeSystem ●» The support conversation was finished by Qia."));
        assertTrue(lines.contains("[Qin] BungeeSystem ●» "));
        assertTrue(has(lines, "[lobby] Qin: still here"));
        assertTrue((long) ProxyRun.query("SELECT onlinetime FROM bungeesystem_player WHERE name = 'qia'") >= 1);
        proxy.type("quit Qin");
    }
}
