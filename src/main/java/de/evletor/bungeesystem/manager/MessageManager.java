/*
 * Loads messages.yml, adds every missing default text and saves the file only when something was
 * added, then copies the texts into an in-memory map under dotted lower-case keys with & color
 * codes translated. Callers run initConfig, then initMessages, then read texts through getMessage,
 * which expands %prefix% and %nextline% on each call, or through getUsage, which reads the Usage
 * section straight from the loaded file. The constructor publishes the object for the static
 * getInstance. Both init methods can be run again to reload; each clears its own state first.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Maps;

import de.evletor.bungeesystem.BungeeSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MessageManager {

    /**
     * Texts keyed by lower-case dotted names such as 'bansystem.error.notfound', stored with
     * colors translated but placeholders still in place.
     */
    private HashMap<String, String> messages;
    /**
     * Set by every constructor call, so the most recently built manager is the one getInstance
     * returns.
     */
    static MessageManager instance;
    private File file;
    private Configuration config;
    /**
     * Counts defaults added during the current initConfig call; a non-zero value means the file
     * must be saved.
     */
    private int changes = 0;

    public MessageManager() {
        this.messages = Maps.newHashMap();
        MessageManager.instance = this;
    }

    public void initConfig() {
        // Reset first so that a reload saves only when this run added keys.
        this.changes = 0;
        try {
            // The data folder is not created here, so it must already exist, as
            // ConfigManager.initConfig makes sure of; otherwise createNewFile throws and the
            // config stays unloaded.
            this.file = new File(BungeeSystem.getInstance().getDataFolder().getPath(), "messages.yml");
            if(!file.exists()) {
                file.createNewFile();
            }
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            // Each default is written only when its path is missing, leaving edited texts
            // untouched. The prefix is a message of its own and also the value substituted for
            // %prefix% in the others.
            this.addDefault("prefix", "&bBungeeSystem &8●»");
            this.addDefault("noperms", "%prefix% &cYou do not have enough permissions for this command.");
            this.addDefault("notonline", "%prefix% &cThis player is not online!");
            // Placeholders other than %prefix%, %nextline% and %player% are left in the text for
            // the calling code to replace; for example, %usage% is filled by getUsageFormat.
            this.addDefault("usage", "%prefix% &7Please use: &e%usage%");
            this.addDefault("ipinfo", "%prefix% &7The ip of &e%player% is: &c%ip%");
            this.addDefault("ipinfo_player_not_found", "%prefix% &cThe ip of this player could not be found.");
            this.addDefault("firstjoinmessage", "%prefix% &9%player% &bjoint the first time on the server.");
            this.addDefault("ping", "%prefix% &7Your Ping: &e%ping%ms");
            this.addDefault("broadcast", "%prefix% &cBROADCAST: &c%message%");
            this.addDefault("onlinetime", "%prefix% &7Your &7Onlinetime: &e%onlinetime% Hours&7.");
            // %nextline% splits the tablist header and footer into lines once replacePlaceholders
            // turns it into a newline.
            this.addDefault("tablist_header", "&bYour&aServer.de %nextline% %nextline%&7Online: &c%onlineplayers% %nextline% %nextline%");
            this.addDefault("tablist_footer",  " %nextline%&7Join now on our TeamSpeak: §cYourServer.de %nextline% %nextline%&7Server: &c%server%");
            this.addDefault("msg_format_send","&7[&eMSG&7] &8- &cYou &8-> &e%receiver%&8: &e%message%");
            this.addDefault("msg_format_receive","&7[&eMSG&7] &8- &c%sender% &8-> &eYou&8: &e%message%");
            this.addDefault("msg_error_selfplayer","%prefix% &cYou can't send a MSG to your self.");
            this.addDefault("teamchat_message","&eTEAMCHAT &8| &c%player% &8- &7%message%");
            this.addDefault("report_receivemessage","%prefix% &c%target% &7was reported by &e%reporter%&7. Click on the message to accept the report.");
            this.addDefault("report_sendreport","%prefix% &aYou sent the report against &e%target%&a. Thanks for your help.");
            this.addDefault("report_successfully_accepted","%prefix% &aYou have successfully accepted the report.");
            this.addDefault("report_error_wrong_reason_syntax","%prefix% &cWrong reason! Use one of the following reasons: %reasons%");
            this.addDefault("report_error_already_edited","%prefix% &cThis report has already been adopted.");
            this.addDefault("report_error_self_player","%prefix% &cYou can't report yourself.");
            this.addDefault("bansystem_playerinfo","&cName: &e%name% %nextline%&cUUID: &e%uuid% %nextline%&cIs banned: &e%isbanned% %nextline%&cIs muted: &e%ismuted% %nextline%&cReports: &e%reports% %nextline%&cLogins: &e%logins% %nextline%&cFirstlogin: &e%firstlogin% %nextline%&cLastlogin: &e%lastlogin%");
            this.addDefault("bansystem_successfuly_banned","%prefix% &aYou have successfully banned &b%player% &abecause of &e%reason%!");
            this.addDefault("bansystem_successfuly_muted","%prefix% &aYou have successfully muted &b%player% &abecause of &e%reason%!");
            this.addDefault("bansystem_successfuly_unbanned","%prefix% &aYou have successfully unbanned &e%player%&a.");
            this.addDefault("bansystem_successfuly_unmuted","%prefix% &aYou have successfully unmuted &e%player%&a.");
            this.addDefault("bansystem_kickmessage_perma","&cYou were banned forever%nextline% %nextline%&eReason: %reason% %nextline% %nextline%&7You can apply for a release on our Teamspeak.");
            this.addDefault("bansystem_kickmessage_temp","&cYou were banned %nextline% %nextline%&eReason: %reason% %nextline% %nextline% &aUnban in: &7%time% %nextline% %nextline%&7You can apply for a release on our Teamspeak.");
            this.addDefault("bansystem_error_player_is_not_banned","%prefix% &cThis player is not banned or muted.");
            this.addDefault("bansystem_player_ismuted_perma","%prefix% &cYou have a permanent chatban and cannot write anything in the chat. Reason: &7%reason%");
            this.addDefault("bansystem_player_ismuted_temp","%prefix% &cYou have been temporarily excluded from the chat. Reason: &7%reason% &cUnmute in: &7%time%&c.");
            this.addDefault("bansystem_error_self_player","%prefix% &cYou can't ban yourself.");
            this.addDefault("bansystem_error_notfound","%prefix% &cThis player was not found in the database!");
            this.addDefault("bansystem_error_reason_not_found","%prefix% &cThe reason with the id %id% does not exist");
            this.addDefault("bansystem_error_already_banned","%prefix% &cThis player is already banned.");
            this.addDefault("bansystem_history_format","&c%typ% &8- &c%reason% &8- &cBy %banner% &8- &cTime: %time% &8- &cID: %id% ");
            // Plain unit words with no color codes, cached under bansystem.time.*.
            this.addDefault("bansystem_time_seconds","Seconds");
            this.addDefault("bansystem_time_minutes","Minutes");
            this.addDefault("bansystem_time_hours","Hours");
            this.addDefault("bansystem_time_days","Days");
            this.addDefault("supportsystem_enterqueue","%prefix% &aYou have successfully entered the support queue. Please wait until a supporter accepts your request.");
            this.addDefault("supportsystem_accepted","%prefix% &9%supporter% &7has accepted your support request. You can now write with him via the chat. If you are finished use &e/support finish&7.");
            this.addDefault("supportsystem_messageformat_receiver","&7[&9Supportchat&7] &9%sender% &8-> &cYou &8- &7%message%");
            this.addDefault("supportsystem_messageformat_sender","&7[&9Supportchat&7] &cYou &8-> &9%receiver% &8- &7%message%");
            this.addDefault("supportsystem_already_in_queue","%prefix% &cYou already entered the support queue!");
            this.addDefault("supportsystem_already_in_support","%prefix% &cYou already in a support conversation.");
            this.addDefault("supportsystem_not_in_queue","%prefix% &cThis player is not in the queue!");
            this.addDefault("supportsystem_start","%prefix% &aYou are now in a support conversation with %player%");
            this.addDefault("supportsystem_not_in_support","%prefix% &cYou are not in a Support conversation!");
            this.addDefault("supportsystem_finished","%prefix% &7The support conversation was finished by &e%finisher%&7.");
            this.addDefault("supportsystem_new_player_in_queue","%prefix% &9%player% &7entered the support queue. Use &e%command%&7, to accept his support request.");
            this.addDefault("console_noplayer","%prefix% &cYou must be a player to use this command.");
            // The Usage section is not copied into the message map; getUsage reads it directly,
            // without color translation.
            this.addDefault("Usage.ban","/ban <Player> <banID>");
            this.addDefault("Usage.unban","/unban <Player>");
            this.addDefault("Usage.report","/report <Player> <Reason>");
            this.addDefault("Usage.teamchat","/teamchat <Message>");
            this.addDefault("Usage.broadcast","/broadcast <Message>");
            this.addDefault("Usage.msg","/msg <Player> <Message>");
            this.addDefault("Usage.onlinetime","/onlinetime");
            this.addDefault("Usage.history","/history <Player>");
            this.addDefault("Usage.playerinfo","/playerinfo <Player>");
            this.addDefault("Usage.support","/support");
            this.addDefault("Usage.ipinfo","/ipinfo <Player>");

            // Because the file is written back only on additions, an unchanged file is left
            // untouched across reloads.
            if(this.changes > 0) {
                this.saveConfig();
            }

        } catch (IOException e) {
            // An IOException can only come from creating or loading the file, and it ends the
            // method before any default is added or saved.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the map from the loaded config, so initConfig must have run. Each config key with
     * underscores is stored under a dotted lower-case key; for example,
     * 'report_error_already_edited' becomes 'report.alreadyedited'. getStringFromConfig translates
     * colors while reading, so the stored texts already carry section-sign codes.
     */
    public void initMessages() {
        // Cleared first so a reload starts from an empty map.
        this.messages.clear();
        this.messages.put("prefix", this.getStringFromConfig("prefix"));
        this.messages.put("usage", this.getStringFromConfig("usage"));
        this.messages.put("broadcast", this.getStringFromConfig("usage"));
        this.messages.put("noperms", this.getStringFromConfig("noperms"));
        this.messages.put("ipinfo", this.getStringFromConfig("ipinfo"));
        this.messages.put("ipinfo.player.notfound", this.getStringFromConfig("ipinfo_player_not_found"));
        this.messages.put("firstjoinmessage", this.getStringFromConfig("firstjoinmessage"));
        this.messages.put("noplayer", this.getStringFromConfig("console_noplayer"));
        this.messages.put("notonline", this.getStringFromConfig("notonline"));
        this.messages.put("ping", this.getStringFromConfig("ping"));
        this.messages.put("broadcast", this.getStringFromConfig("broadcast"));
        this.messages.put("onlinetime", this.getStringFromConfig("onlinetime"));
        this.messages.put("tablist.header", this.getStringFromConfig("tablist_header"));
        this.messages.put("tablist.footer", this.getStringFromConfig("tablist_footer"));
        this.messages.put("teamchat.message", this.getStringFromConfig("teamchat_message"));
        this.messages.put("msg.receive", this.getStringFromConfig("msg_format_receive"));
        this.messages.put("msg.send", this.getStringFromConfig("msg_format_send"));
        this.messages.put("msg.error.selfplayer", this.getStringFromConfig("msg_error_selfplayer"));
        this.messages.put("report.receive", this.getStringFromConfig("report_receivemessage"));
        this.messages.put("report.wrongreasonsyntax", this.getStringFromConfig("report_error_wrong_reason_syntax"));
        this.messages.put("report.sendreport", this.getStringFromConfig("report_sendreport"));
        this.messages.put("report.alreadyedited", this.getStringFromConfig("report_error_already_edited"));
        this.messages.put("report.selfplayer", this.getStringFromConfig("report_error_self_player"));
        this.messages.put("report.accepted", this.getStringFromConfig("report_successfully_accepted"));
        this.messages.put("bansystem.error.notfound", this.getStringFromConfig("bansystem_error_notfound"));
        this.messages.put("bansystem.error.selfplayer", this.getStringFromConfig("bansystem_error_self_player"));
        this.messages.put("bansystem.error.alreadybanned", this.getStringFromConfig("bansystem_error_already_banned"));
        this.messages.put("bansystem.error.reason.notfound", this.getStringFromConfig("bansystem_error_reason_not_found"));
        this.messages.put("bansystem.error.notbanned", this.getStringFromConfig("bansystem_error_player_is_not_banned"));
        this.messages.put("bansystem.kickmessage.perma", this.getStringFromConfig("bansystem_kickmessage_perma"));
        this.messages.put("bansystem.kickmessage.temp", this.getStringFromConfig("bansystem_kickmessage_temp"));
        this.messages.put("bansystem.ismuted.perma", this.getStringFromConfig("bansystem_player_ismuted_perma"));
        this.messages.put("bansystem.ismuted.temp", this.getStringFromConfig("bansystem_player_ismuted_temp"));
        this.messages.put("bansystem.time.seconds", this.getStringFromConfig("bansystem_time_seconds"));
        this.messages.put("bansystem.time.minutes", this.getStringFromConfig("bansystem_time_minutes"));
        this.messages.put("bansystem.time.hours", this.getStringFromConfig("bansystem_time_hours"));
        this.messages.put("bansystem.time.days", this.getStringFromConfig("bansystem_time_days"));
        this.messages.put("bansystem.successfully.banned", this.getStringFromConfig("bansystem_successfuly_banned"));
        this.messages.put("bansystem.successfully.muted", this.getStringFromConfig("bansystem_successfuly_muted"));
        this.messages.put("bansystem.successfully.unbanned", this.getStringFromConfig("bansystem_successfuly_unbanned"));
        this.messages.put("bansystem.successfully.unmuted", this.getStringFromConfig("bansystem_successfuly_unmuted"));
        this.messages.put("bansystem.history.format", this.getStringFromConfig("bansystem_history_format"));
        this.messages.put("bansystem.playerinfo", this.getStringFromConfig("bansystem_playerinfo"));
        this.messages.put("supportsystem.enterqueue", this.getStringFromConfig("supportsystem_enterqueue"));
        this.messages.put("supportsystem.messageformat.receiver", this.getStringFromConfig("supportsystem_messageformat_receiver"));
        this.messages.put("supportsystem.messageformat.sender", this.getStringFromConfig("supportsystem_messageformat_sender"));
        this.messages.put("supportsystem.alreadyinqueue", this.getStringFromConfig("supportsystem_already_in_queue"));
        this.messages.put("supportsystem.alreadyinsupport", this.getStringFromConfig("supportsystem_already_in_support"));
        this.messages.put("supportsystem.notinqueue", this.getStringFromConfig("supportsystem_not_in_queue"));
        this.messages.put("supportsystem.start", this.getStringFromConfig("supportsystem_start"));
        this.messages.put("supportsystem.newplayerinqueue", this.getStringFromConfig("supportsystem_new_player_in_queue"));
        this.messages.put("supportsystem.notinsupport", this.getStringFromConfig("supportsystem_not_in_support"));
        this.messages.put("supportsystem.finished", this.getStringFromConfig("supportsystem_finished"));
        this.messages.put("supportsystem.accepted", this.getStringFromConfig("supportsystem_accepted"));
        // The global prefix is set last. getMessage('prefix') expands %prefix% with whatever
        // prefix was current before this call, and the default prefix text carries no such
        // placeholder. Because texts are expanded on each read, all later lookups use the new
        // prefix.
        BungeeSystem.setPrefix(this.getMessage("prefix"));
    }

    /**
     * Lower-cases the key before the lookup, so any casing of a dotted key works; unknown keys
     * give null. Example: with prefix '§bBungeeSystem §8●»', 'NoPerms' returns '§bBungeeSystem
     * §8●» §cYou do not have enough permissions for this command.'
     */
    public String getMessage(String key) {
        key = key.toLowerCase();
        if(this.messages.containsKey(key)) {
            return this.replacePlaceholders(this.messages.get(key));
        }
        return null;
    }

    /**
     * Same lookup as getMessage, then also replaces %player% with the given player's name; the
     * player is only touched when the key exists.
     */
    public String getMessage(String key, ProxiedPlayer player) {
        key = key.toLowerCase();
        if(this.messages.containsKey(key)) {
            return this.replacePlaceholders(this.messages.get(key)).replaceAll("%player%", player.getName());
        }
        return null;
    }

    /**
     * Reads the raw Usage entry for a lower-cased command name; for example, 'Ban' reads Usage.ban
     * and returns '/ban <Player> <banID>'. Any & codes in it are not translated.
     */
    public String getUsage(String commandName) {
        return this.config.getString("Usage." + commandName.toLowerCase());
    }

    /**
     * Only missing paths are set and counted, so changes stays zero when the file already holds
     * every key.
     */
    private void addDefault(String path, Object object) {
        if(!this.config.contains(path)) {
            this.changes++;
            this.config.set(path, object);
        }
    }

    /**
     * The %...% tokens contain no regular-expression metacharacters, so replaceAll matches them
     * literally; %nextline% becomes a real newline, splitting chat or tablist text into lines.
     */
    private String replacePlaceholders(String message) {
        return message.replaceAll("%prefix%", BungeeSystem.prefix).replaceAll("%nextline%", "\n");
    }

    /**
     * Fills %usage% in the generic usage text. For example, getUsageFormat(getUsage('msg')) yields
     * the prefix followed by '§7Please use: §e/msg <Player> <Message>'. The 'usage' entry must
     * already be loaded, or getMessage returns null.
     */
    public String getUsageFormat(String usage) {
        return this.getMessage("usage").replaceAll("%usage%", usage);
    }

    private String getStringFromConfig(String path) {
        // Translates '&' followed by a valid color or format code into the section-sign form; for
        // example, '&c' becomes '§c'.
        return ChatColor.translateAlternateColorCodes('&', this.config.getString(path));
    }

    /**
     * Failures are printed and not passed on, so initConfig completes either way.
     */
    private void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until a MessageManager has been constructed.
     */
    public static MessageManager getInstance() {
        return instance;
    }
}
