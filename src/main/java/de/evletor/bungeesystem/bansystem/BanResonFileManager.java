/*
 * Reads and seeds banreasons.yml in the plugin data folder, and fills the owning BanManager's
 * reason list from it. initConfig must run before initReasons, because it sets the file and config
 * fields that initReasons reads. Each reason is stored under Reasons.<id> with the keys
 * DisplayName, Typ, TimeTyp, Time, Reason and Permission, and getReason reads them back into a
 * BanReason.
 */
package de.evletor.bungeesystem.bansystem;

import com.google.common.collect.Maps;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.BanManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BanResonFileManager {

    private HashMap<String, Boolean> settings = Maps.newHashMap();
    private File file;
    private Configuration config;

    private BanManager banManager;

    public BanResonFileManager(BanManager banManager) {
        this.banManager = banManager;
    }

    public void initConfig() {
        try {
            if (!BungeeSystem.getInstance().getDataFolder().exists())
                BungeeSystem.getInstance().getDataFolder().mkdir();

            this.file = new File(BungeeSystem.getInstance().getDataFolder().getPath(), "banreasons.yml");
            // The existence check is taken before createNewFile because it decides below whether
            // defaults are written. A file that already existed, even an empty one, never gets the
            // defaults.
            boolean exists = this.file.exists();
            if (!exists) {
                this.file.createNewFile();
            }

            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.file);
            if (exists) return;

            // These defaults are only staged in memory here; the single saveConfig call at the end
            // writes them to disk.
            this.addReason(1, "HACKING", BanTyp.BAN, 30, BanTimes.DAYS, "bansystem.reason.hacking", "&cHacking");
            this.addReason(2, "CHAT", BanTyp.MUTE, 20, BanTimes.MINUTES, "bansystem.reason.chat", "&bChat");
            this.addReason(3, "RACISM", BanTyp.BAN, 20, BanTimes.HOURS, "bansystem.reason.racism", "&4Racism");
            this.addReason(4, "BUGUSING", BanTyp.BAN, 100, BanTimes.SECONDS, "bansystem.reason.bugusing", "&dBugusing");
            // The time is ignored for PERMANENT, since BanReason.getTimeMillis returns -1 for that
            // unit.
            this.addReason(99, "The Ban Hammer has Spoken", BanTyp.BAN, -1, BanTimes.PERMANENT, "bansystem.reason.permanant", "&4Permanent");
            this.saveConfig();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initReasons() {
        // Every key under Reasons must parse as an int. Otherwise Integer.valueOf throws
        // NumberFormatException and stops the loop. A reason that could not be loaded is left out.
        for (String key : this.config.getSection("Reasons").getKeys()) {
            BanReason reason = this.getReason(Integer.valueOf(key));
            if (reason != null) {
                this.banManager.getReasons().add(reason);
            }
        }
        ProxyServer.getInstance().getConsole().sendMessage("§aLoaded ban-reasons: " + this.banManager.getReasons().size());
    }

    private void addReason(int id, String reason, BanTyp banTyp, long time, BanTimes banTimes, String permission, String displayName) {
        this.config.set("Reasons."+id+".DisplayName", displayName);
        this.config.set("Reasons."+id+".Typ", banTyp.toString());
        this.config.set("Reasons."+id+".TimeTyp", banTimes.toString());
        this.config.set("Reasons."+id+".Time", time);
        this.config.set("Reasons."+id+".Reason", reason);
        // The permission is lowercased on write and again on read, so the loaded reason carries a
        // lowercase node even if the file was edited by hand.
        this.config.set("Reasons."+id+".Permission", permission.toLowerCase());
    }

    private BanReason getReason(int id) {
        try {
            // Typ and TimeTyp must match enum constant names exactly, e.g. MUTE or MINUTES.
            // valueOf rejects other spellings, and the BanTimes aliases are not consulted here.
            // Any missing or invalid field lands in the catch, which logs the ID and returns null.
            BanTyp banTyp = BanTyp.valueOf(this.config.getString("Reasons." + id + ".Typ"));
            BanTimes banTimes = BanTimes.valueOf(this.config.getString("Reasons." + id + ".TimeTyp"));
            long time = this.config.getLong("Reasons." + id + ".Time");
            String reason = this.config.getString("Reasons." + id + ".Reason");
            String permission = this.config.getString("Reasons." + id + ".Permission").toLowerCase();
            // Color codes prefixed with & in the display name are converted to section-sign codes
            // here.
            String displayName = ChatColor.translateAlternateColorCodes('&', this.config.getString("Reasons." + id + ".DisplayName"));
            return new BanReason(time, reason, banTyp, banTimes, id, permission, displayName);
        }catch (Exception e) {
            e.printStackTrace();
            ProxyServer.getInstance().getConsole().sendMessage("§cThe banreason with the ID " + id + " could not be loaded.");
            return null;
        }
    }

    private void saveConfig() throws IOException {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
    }

}
