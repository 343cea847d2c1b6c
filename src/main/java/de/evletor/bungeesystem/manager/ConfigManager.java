/*
 * Loads config.yml from the plugin data folder, creating the folder and an empty file when absent,
 * adds any missing default keys and writes the file back on every initConfig call. initConfig must
 * run before any other method, because the loaded Configuration stays null until then.
 * initSettings must run after it to fill the boolean cache that is() reads. The getters read
 * straight from the loaded Configuration, so they see values as of the last initConfig.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Maps;

import de.evletor.bungeesystem.BungeeSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigManager {

    /**
     * Cache of the two flags loaded by initSettings, keyed by their lower-case config path.
     */
    private HashMap<String, Boolean> settings;
    private File file;
    private Configuration config;

    public ConfigManager() {
        this.settings = Maps.newHashMap();
    }

    public void initConfig() {
        try {
            // mkdir creates only the last folder level and its result is not checked, so a failure
            // shows up as an IOException from createNewFile below.
            if(!BungeeSystem.getInstance().getDataFolder().exists()) {
                BungeeSystem.getInstance().getDataFolder().mkdir();
            }
            this.file = new File(BungeeSystem.getInstance().getDataFolder().getPath(), "config.yml");
            if(!file.exists()) {
                file.createNewFile();
            }
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            // Defaults are written only for paths missing from the file, so values an admin
            // changed survive; the port is kept as a string and read through getMySQLData.
            this.addDefault("MySQL.HOST", "localhost");
            this.addDefault("MySQL.PORT", "3306");
            this.addDefault("MySQL.USER", "nice_plugin");
            this.addDefault("MySQL.DATABSE", "bungeesystem");
            this.addDefault("MySQL.PASSWORD", "nice_plugin");
            this.addDefault("saveip", false);
            this.addDefault("firstjoinmessage", true);
            this.addDefault("reportsystem.reasons", "HACKING;BUGUSING;SKIN;CHAT");
            this.addDefault("modules.bansystem", true);
            this.addDefault("modules.report", true);
            this.addDefault("modules.teamchat", true);
            this.addDefault("modules.supportsystem", true);
            this.addDefault("modules.ping", true);
            this.addDefault("modules.broadcast", true);
            this.addDefault("modules.msg", true);
            this.addDefault("modules.onlinetime", true);
            this.addDefault("modules.tablist", true);
            this.addDefault("modules.ipinfo", true);

            // Saved on every call, whether or not a default was added.
            this.saveConfig();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initSettings() {
        this.settings.clear();
        this.settings.put("saveip", this.getBooleanFromConfig("saveip"));
        this.settings.put("firstjoinmessage", this.getBooleanFromConfig("firstjoinmessage"));
    }

    /**
     * Lower-cases the key, so 'SaveIP' finds 'saveip'; only keys stored by initSettings have an
     * entry, and the looked-up Boolean is unboxed to the primitive result.
     */
    public boolean is(String key) {
        key = key.toLowerCase();
        return this.settings.get(key);
    }

    private void addDefault(String path, Object arg) {
        if(!this.config.contains(path)) {
            this.config.set(path, arg);
        }
    }

    /**
     * Upper-cases the field name under the MySQL section, e.g. 'host' reads MySQL.HOST.
     */
    public String getMySQLData(String dateTyp) {
        return this.config.getString("MySQL." + dateTyp.toUpperCase());
    }

    public Boolean getBooleanFromConfig(String path) {
        return this.config.getBoolean(path);
    }

    public String getStringFromConfig(String path) {
        return this.config.getString(path);
    }

    private void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
